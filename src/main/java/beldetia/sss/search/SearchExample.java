package beldetia.sss.search;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Runs one search from the command line: a query and a target (each a SMILES string or a molfile path) and
 * an optional search type name from {@link SearchConstants#SEARCH_TYPE_NAMES} (SUBSTRUCTURE by default).
 * Prints each hit, or the reason the search was refused.
 */
public class SearchExample {

    private static final String USAGE =
            "usage: SearchExample <query SMILES or molfile> <target SMILES or molfile> [search type: "
            + String.join("|", SearchConstants.SEARCH_TYPE_NAMES) + "]";

    /**
     * Runs the search.
     * @param args query, target and optional search type name
     */
    public static void main(String[] args) {
        int searchType = args.length > 2 ? Arrays.asList(SearchConstants.SEARCH_TYPE_NAMES).indexOf(args[2]) : SearchConstants.SUBSTRUCTURE;
        Molecule query;
        Molecule target;
        try {
            query = args.length > 1 && searchType >= 0 ? read(args[0]) : null;
            target = query != null ? read(args[1]) : null;
        } catch (IOException e) {
            System.err.println("Cannot read the input: " + e.getMessage());
            query = null;
            target = null;
        }
        if (query == null || target == null) {
            System.err.println(USAGE);
            System.exit(2);
            return;
        }
        BaseMolSearch search = new BaseMolSearch(new MolSearchOptions(searchType));
        search.setQuery(query);
        search.setTarget(target);
        try {
            SearchHit[] hits = search.findAllHits();
            System.out.println((hits == null ? 0 : hits.length) + " hit(s)");
            for (int i = 0; hits != null && i < hits.length; i++) {
                System.out.println(hits[i]);
            }
        } catch (LicenseException e) {
            System.out.println("Search refused: " + e.getMessage());
        } catch (SearchException e) {
            System.out.println("Search failed: " + e.getMessage());
            System.exit(1);
        }
    }

    private static Molecule read(String arg) throws IOException {
        File file = new File(arg);
        if (!file.isFile()) {
            return MolImporter.importMol(arg);
        }
        MolImporter importer = new MolImporter(new FileInputStream(file));
        try {
            return importer.read();
        } finally {
            importer.close();
        }
    }
}
