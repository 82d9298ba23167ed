package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SearchOptionsTest {

    @Test
    public void optionStringsSetReadAndListNonDefaults() {
        MolSearchOptions options = new MolSearchOptions(2);
        assertTrue(options.toList().isEmpty());
        options.setOption("queryAbsoluteStereo", "n");
        options.setOption("hitIndexType", "i");
        assertEquals("n", options.getOption("queryAbsoluteStereo"));
        assertEquals("i", options.getOption("hitIndexType"));
        assertFalse(options.isQueryAbsoluteStereo());
        assertTrue(options.toList().contains("queryAbsoluteStereo:n"));
        assertTrue(options.toList().contains("hitIndexType:i"));
    }

    @Test
    public void clonecopyKeepsTheSearchTypeAndClonecopyOptionsDoesNot() {
        MolSearchOptions source = new MolSearchOptions(4);
        source.setQueryAbsoluteStereo(false);
        source.setStereoSearchType(3);

        MolSearchOptions copy = new MolSearchOptions(2);
        source.clonecopy(copy);
        assertEquals(4, copy.getSearchType());
        assertFalse(copy.isQueryAbsoluteStereo());
        assertEquals(3, copy.getStereoSearchType());

        MolSearchOptions optionsOnly = new MolSearchOptions(2);
        source.clonecopyOptions(optionsOnly);
        assertEquals(2, optionsOnly.getSearchType());
        assertFalse(optionsOnly.isQueryAbsoluteStereo());
        assertEquals(3, optionsOnly.getStereoSearchType());
        assertFalse(optionsOnly.toList().isEmpty());
    }
}
