package beldetia.sss.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HomologySearchTest {
    @Test
    public void scratch() throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        System.out.println(Searches.hits(o, Searches.mol("c1ccccc1* |$;;;;;;Alkyl$|"), Searches.mol("CCc1ccccc1")).size());
    }
}
