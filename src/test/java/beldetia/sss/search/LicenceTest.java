package beldetia.sss.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;

import org.junit.Test;

public class LicenceTest {

    @Test
    public void everySearchIsRefusedWhileTheLicenceIsRefused() throws Exception {
        BaseMolSearch search = new BaseMolSearch(new MolSearchOptions(2));
        search.setQuery(MolImporter.importMol("c1ccccc1O"));
        search.setTarget(MolImporter.importMol("Cc1ccccc1O"));
        assertFalse(search.isLicensed());
        for (int call = 0; call < 2; call++) {
            try {
                search.findFirstHit();
                fail("search " + call + " ran without a licence");
            } catch (LicenseException expected) {
                // refused on the first call and on the next
            }
        }
        try {
            search.isMatching();
            fail("match test ran without a licence");
        } catch (LicenseException expected) {
            // refused as well
        }
    }
}
