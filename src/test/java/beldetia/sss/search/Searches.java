package beldetia.sss.search;

import beldetia.formats.MolImporter;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;

/**
 * Runs searches behind the licence check: the pipeline and the molecule stacks are made by BaseMolSearch's own
 * buildPipeline and createStack, and driven with reset/findNextHit as BaseMolSearch drives them.
 */
final class Searches {

    private Searches() {
    }

    static Molecule mol(String smiles) throws IOException {
        return MolImporter.importMol(smiles);
    }

    static Molecule smarts(String smarts) throws IOException {
        return MolImporter.importMol(smarts, "smarts");
    }

    /** The pipeline BaseMolSearch builds for these settings, with the query and the target set. */
    /** The text of a test resource; a name without a leading slash is looked up beside this class. */
    static String resource(String name) {
        return new Scanner(Searches.class.getResourceAsStream(name), "UTF-8").useDelimiter("\\A").next();
    }

    static BaseMolSearchPipelineElement pipeline(SearchSettings settings, Molecule query, int[] queryExclude,
            Molecule target, int[] targetExclude) throws Exception {
        BaseMolSearch owner = new BaseMolSearch();
        BaseMolSearchPipelineElement pipeline =
                (BaseMolSearchPipelineElement) call(owner, "buildPipeline", new Class<?>[] {SearchSettings.class}, settings);
        Class<?>[] stackArgs = {Molecule.class, int[].class};
        pipeline.setQueryMolStack((MolStack) call(owner, "createStack", stackArgs, query, queryExclude));
        pipeline.setTargetMolStack((MolStack) call(owner, "createStack", stackArgs, target, targetExclude));
        pipeline.setPreMatcher(settings.preMatcher);
        pipeline.reset();
        return pipeline;
    }

    /** A stack made as BaseMolSearch.createStack makes it, for the next query or target of a pipeline. */
    static MolStack stack(Molecule mol) throws Exception {
        return (MolStack) call(new BaseMolSearch(), "createStack", new Class<?>[] {Molecule.class, int[].class}, mol, null);
    }

    static SearchSettings settings(MolSearchOptions options, SearchSettings.SearchHitMode mode) {
        SearchSettings settings = new SearchSettings(options);
        settings.searchHitMode = mode;
        return settings;
    }

    /** Every hit of the query in the target, as single hits. */
    static List<int[]> hits(MolSearchOptions options, Molecule query, Molecule target) throws Exception {
        return hits(pipeline(settings(options, SearchSettings.SearchHitMode.HITS), query, null, target, null));
    }

    static List<int[]> hits(BaseMolSearchPipelineElement pipeline) throws SearchException {
        List<int[]> hits = new ArrayList<int[]>();
        for (SearchHit hit = pipeline.findNextHit(); hit != null; hit = pipeline.findNextHit()) {
            hits.add(hit.getSingleHit());
        }
        return hits;
    }

    /** Whether the query matches the target, asked in matching mode as BaseMolSearch.isMatching asks. */
    static boolean matches(MolSearchOptions options, Molecule query, Molecule target) throws Exception {
        return pipeline(settings(options, SearchSettings.SearchHitMode.MATCHING), query, null, target, null)
                .findNextHit() != null;
    }

    static boolean matches(int searchType, String query, String target) throws Exception {
        return matches(new MolSearchOptions(searchType), mol(query), mol(target));
    }

    /** An n x n square lattice of carbons: bipartite, so no odd ring fits into it, and a search for one is long. */
    static Molecule squareLattice(int n) {
        Molecule lattice = new Molecule();
        MolAtom[] a = new MolAtom[n * n];
        for (int i = 0; i < a.length; i++) {
            a[i] = new MolAtom(6);
            lattice.add(a[i]);
            if (i % n > 0) {
                lattice.add(new MolBond(a[i - 1], a[i], 1));
            }
            if (i >= n) {
                lattice.add(new MolBond(a[i - n], a[i], 1));
            }
        }
        return lattice;
    }

    /**
     * A BaseMolSearch that searches through {@link #pipeline}, behind the licence check: it stands for the nested
     * searcher of a class under test, which then gets the hits its nested search would return.
     */
    static BaseMolSearch nested(final MolSearchOptions options) {
        return new BaseMolSearch(options) {
            private Molecule query;
            private Molecule target;
            private int[] queryExclude;
            private int[] targetExclude;
            private BaseMolSearchPipelineElement run;

            @Override
            public void setQuery(Molecule mol, int[] exclude) {
                super.setQuery(mol, exclude);
                query = mol;
                queryExclude = exclude;
                run = null;
            }

            @Override
            public void setTarget(Molecule mol, int[] exclude) {
                super.setTarget(mol, exclude);
                target = mol;
                targetExclude = exclude;
                run = null;
            }

            @Override
            public void addMatch(int queryAtom, int targetAtom) {
                super.addMatch(queryAtom, targetAtom);
                run = null;
            }

            @Override
            public SearchHit findFirstHit() throws SearchException {
                run = null;
                return findNextHit();
            }

            @Override
            public SearchHit findNextHit() throws SearchException {
                try {
                    if (run == null) {
                        settings.searchHitMode = SearchSettings.SearchHitMode.HITS;
                        run = pipeline(settings, query, queryExclude, target, targetExclude);
                    }
                } catch (SearchException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return run.findNextHit();
            }

            @Override
            public Hashtable<String, Boolean> getStereoMatchingDirections(int[] queryAtoms) {
                return run.getStereoMatchingDirections(queryAtoms);
            }
        };
    }

    /** Sets a private field of an object, to hand a class under test its nested searcher. */
    static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Reads a private field of an object, to reach the nested searcher of a part of a class under test. */
    static Object getField(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = BaseMolSearch.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(owner, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
}
