package beldetia.sss.search;

import static beldetia.sss.search.Searches.hits;
import static beldetia.sss.search.Searches.matches;
import static beldetia.sss.search.Searches.mol;
import static beldetia.sss.search.Searches.pipeline;
import static beldetia.sss.search.Searches.resource;
import static beldetia.sss.search.Searches.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Reaction search: each role of the query is searched in the same role of the target, hits combine the roles
 * and are numbered over the reaction graphs (reactants, products, agents).
 */
public class ReactionSearchTest {

    private static final SearchSettings.SearchHitMode HITS = SearchSettings.SearchHitMode.HITS;

    private static String found(int type, String query, String target) throws Exception {
        return str(hits(new MolSearchOptions(type), mol(query), mol(target)));
    }

    private static String found(SearchSettings s, String query, int[] qExclude, String target, int[] tExclude)
            throws Exception {
        return str(hits(pipeline(s, mol(query), qExclude, mol(target), tExclude)));
    }

    private static String str(List<int[]> hits) {
        List<String> res = new ArrayList<String>();
        for (int[] h : hits) {
            res.add(Arrays.toString(h));
        }
        return res.toString();
    }

    @Test
    public void reactionQueryMatchesRoleToRole() throws Exception {
        assertEquals("[[0, 1, 2, 3, 4, 5]]", found(2, "CC=O>>CCO", "CC=O>>CCO"));
        // the same molecules with reactants and products swapped
        assertFalse(matches(2, "CCO>>CC=O", "CC=O>>CCO"));
        // a molecule is no reaction, even if it holds every component
        assertFalse(matches(2, "C=O>>CO", "OCC=O"));
    }

    @Test
    public void hitsAreNumberedOverTheReactionGraphs() throws Exception {
        // target: reactants O 0, C 1-3, O 4; products O 5, C 6-8; agent Na 9
        assertEquals("[[3, 4, 6, 5]]", found(2, "C=O>>CO", "O.CCC=O>[Na+]>OCCC"));
        assertEquals("[[3, 4, 6, 9], [3, 4, 7, 9], [3, 4, 8, 9]]", found(2, "C=O>[Na+]>C", "O.CCC=O>[Na+]>OCCC"));
        // an implicit hydrogen of product atom 5
        assertEquals("[[2, -5, 5]]", found(2, "O>>[H]O", "CC=O>>CCO"));
    }

    @Test
    public void everyCombinationOfRoleHitsUntilStopped() throws Exception {
        assertEquals("[[0, 1, 3, 4], [0, 1, 4, 5], [1, 2, 3, 4], [1, 2, 4, 5]]", found(2, "CC>>CC", "CCC>>CCC"));
        BaseMolSearchPipelineElement p = pipeline(settings(new MolSearchOptions(2), HITS), mol("CC>>CC"), null,
                mol("CCC>>CCC"), null);
        assertNotNull(p.findNextHit());
        p.stop();
        assertNull(p.findNextHit());
        p.reset();
        assertEquals(4, hits(p).size());
    }

    @Test(expected = SearchTimeoutException.class)
    public void timeLimitEndsAReactionSearch() throws Exception {
        // an odd ring never fits into a bipartite square lattice: the reactant search is long and finds nothing
        Molecule lattice = Searches.squareLattice(12);
        RxnMolecule target = new RxnMolecule();
        target.addComponent(lattice, 0);
        target.addComponent(mol("C"), 1);
        MolSearchOptions options = new MolSearchOptions(2);
        options.setTimeoutLimitMilliseconds(1);
        hits(pipeline(settings(options, HITS), mol("C1CCCCCCCCCC1>>C"), null, target, null));
    }

    @Test
    public void fullSearchTypesHoldPerRole() throws Exception {
        assertTrue(matches(4, "CC=O>>CCO", "CC=O>>CCO"));
        assertFalse(matches(4, "CC=O>>CCO", "CC=O.O>>CCO"));
        assertFalse(matches(4, "CC=O>>CCO", "CC=O>[Na+]>CCO"));
        assertEquals("[[0, 1, 2, 4, 5, 6]]", found(7, "CC=O>>CCO", "CC=O.O>>CCO"));
        assertTrue(matches(7, "CC=O>>CCO", "CC=O>[Na+]>CCO"));
        assertFalse(matches(7, "CC=O>>CCO", "CCC=O>>CCO"));
    }

    @Test
    public void stereoPreMatchAndExclusionsReachTheRoles() throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        o.setStereoSearchType(0);
        o.setQueryAbsoluteStereo(true);
        o.setTargetAbsoluteStereo(true);
        assertTrue(matches(o, mol("CC>>C/C=C/C"), mol("CC>>C/C=C/C")));
        assertFalse(matches(o, mol("CC>>C/C=C/C"), mol("CC>>C/C=C\\C")));
        assertTrue(matches(o, mol("C>>C[C@H](N)O"), mol("C>>C[C@H](N)O")));
        assertFalse(matches(o, mol("C>>C[C@H](N)O"), mol("C>>C[C@@H](N)O")));
        // centres in the CXSMILES ABS group, numbered over reactants, agents and products: absolute under relative options
        o.setQueryAbsoluteStereo(false);
        o.setTargetAbsoluteStereo(false);
        assertTrue(matches(o, mol("C>O>C[C@H](O)[C@H](C)O"), mol("C>O>C[C@@H](O)[C@@H](C)O")));
        assertFalse(matches(o, mol("C>O>C[C@H](O)[C@H](C)O |a:3,5|"), mol("C>O>C[C@@H](O)[C@@H](C)O |a:3,5|")));

        SearchSettings s = settings(new MolSearchOptions(2), HITS);
        assertEquals("[[0, 3], [1, 3]]", found(s, "C>>C", null, "CC>>CC", new int[] {2}));
        int ex = SearchConstants.HIT_EXCLUDEDQ;
        assertEquals("[[0, 2, " + ex + "], [0, 3, " + ex + "], [1, 2, " + ex + "], [1, 3, " + ex + "]]",
                found(s, "C>>CO", new int[] {2}, "CC>>CC", null));
        s.preMatcher.addMatch(1, 2);
        assertEquals("[[0, 2], [1, 2]]", found(s, "C>>C", null, "CC>>CC", null));
        s.preMatcher.clearMatch();
        // a product query atom paired with a reactant
        s.preMatcher.addMatch(1, 0);
        assertEquals("[]", found(s, "C>>C", null, "CC>>CC", null));
    }

    @Test
    public void reactingCentresMatchByTheirMarks() throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        o.addUserComparator(SearchPortal.getReactingCenterComparator());
        String ester = resource("RxEster.rxn");
        // the product's C-O bond that is formed, marked "no change" instead of "made"
        int formed = ester.lastIndexOf("  2  4  1  0  0  0  4");
        String unchanged = ester.substring(0, formed) + "  2  4  1  0  0  0  2" + ester.substring(formed + 21);
        assertTrue(matches(o, mol(resource("RxEsterQ.rxn")), mol(ester)));
        assertFalse(matches(o, mol(resource("RxEsterQ.rxn")), mol(unchanged)));
        // a counts line padded with blanks where the agent count may stand
        assertTrue(matches(o, mol(resource("RxEsterQ.rxn")), mol(ester.replaceFirst("\n  2  2\n", "\n  2  2   \n"))));
        // a query without marks
        String plain = str(hits(new MolSearchOptions(2), mol("CC(=O)O.OC>>CC(=O)OC"), mol(unchanged)));
        assertEquals(plain, str(hits(o, mol("CC(=O)O.OC>>CC(=O)OC"), mol(unchanged))));
        // a comparator of the options checks the hits of each role searcher bound to that searcher
        MolSearchOptions c = new MolSearchOptions(2);
        c.addUserComparator(new MolComparator() {
            @Override
            public boolean compareHit(int[] hit, int hitid) {
                return target.getAtom(getOrigTargetAtom(hit[hitid - 1] - 1)).getAtno() == 6;
            }
        });
        assertEquals("[[0, 5], [1, 5], [2, 5]]", found(settings(c, HITS), "C>>C", null, "CCC>>OOC", null));
    }

    @Test
    public void theChiralFlagOfAComponentMakesItsCentresAbsolute() throws Exception {
        // butane-2,3-diol (R,R) and its enantiomer, each with the chiral flag, as the reactant of a V2000 rxn file
        String[] diol = new String[2];
        for (int k = 0; k < 2; k++) {
            diol[k] = "$MOL\n\n\n\n  6  5  0  0  1  0  0  0  0  0999 V2000\n";
            double[][] xy = {{-1.3, -0.75}, {0, 0}, {0, 1.5}, {1.3, -0.75}, {1.3, -2.25}, {2.6, 0}};
            for (int i = 0; i < 6; i++) {
                diol[k] += String.format("%10.4f%10.4f    0.0000 %s   0  0  0  0  0  0  0  0  0  0  0  0\n",
                        xy[i][0], xy[i][1], i == 2 || i == 4 ? "O" : "C");
            }
            String w = k == 0 ? "1" : "6";
            diol[k] += "  1  2  1  0\n  2  3  1  " + w + "\n  2  4  1  0\n  4  5  1  " + w + "\n  4  6  1  0\nM  END\n";
        }
        String methane = "$MOL\n\n\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n";
        MolSearchOptions o = new MolSearchOptions(2);
        o.setStereoSearchType(0);
        o.setQueryAbsoluteStereo(false);
        o.setTargetAbsoluteStereo(false);
        Molecule rr = mol("$RXN\n\n\n\n  1  1\n" + diol[0] + methane);
        Molecule ss = mol("$RXN\n\n\n\n  1  1\n" + diol[1] + methane);
        assertTrue(matches(o, rr, rr));
        assertFalse(matches(o, rr, ss));
        // a molecule query in a reaction target: the component's own flag
        Molecule query = mol(diol[0].substring(5));
        assertTrue(matches(o, query, rr));
        assertFalse(matches(o, query, ss));
    }

    @Test
    public void v3000ReactionFilesAreRead() throws Exception {
        // reactant C=O, product C-O
        Molecule rxn = mol(resource("RxV3.rxn"));
        assertEquals("[[0, 1, 2, 3]]", str(hits(new MolSearchOptions(2), mol("C=O>>CO"), rxn)));
        assertTrue(matches(new MolSearchOptions(4), rxn, mol("C=O>>CO")));
        assertFalse(matches(new MolSearchOptions(2), rxn, mol("CO>>C=O")));
        // its product bond is marked "order changes"
        MolSearchOptions o = new MolSearchOptions(2);
        o.addUserComparator(SearchPortal.getReactingCenterComparator());
        assertTrue(matches(o, rxn, mol(resource("RxV3.rxn"))));
        assertFalse(matches(o, rxn, mol(resource("RxV3.rxn").replace("RXCTR=8", "RXCTR=2"))));
        // benzene in both roles, drawn with aromatic bonds: its atoms keep their hydrogens
        StringBuilder ring = new StringBuilder("M  V30 BEGIN CTAB\nM  V30 COUNTS 6 6 0 0 0\nM  V30 BEGIN ATOM\n");
        for (int i = 1; i <= 6; i++) {
            ring.append("M  V30 ").append(i).append(" C ").append(i).append(" ").append(i % 2).append(" 0 0\n");
        }
        ring.append("M  V30 END ATOM\nM  V30 BEGIN BOND\n");
        for (int i = 1; i <= 6; i++) {
            ring.append("M  V30 ").append(i).append(" 4 ").append(i).append(" ").append(i % 6 + 1).append("\n");
        }
        ring.append("M  V30 END BOND\nM  V30 END CTAB\n");
        Molecule benzene = mol("$RXN V3000\n\n\n\nM  V30 COUNTS 1 1\nM  V30 BEGIN REACTANT\n" + ring
                + "M  V30 END REACTANT\nM  V30 BEGIN PRODUCT\n" + ring + "M  V30 END PRODUCT\nM  END\n");
        assertTrue(matches(new MolSearchOptions(5), benzene, mol("c1ccccc1>>c1ccccc1")));
        // a NOT list in the reactant
        Molecule notList = mol(resource("RxV3.rxn").replaceFirst("2 O ", "2 NOT [N,S] "));
        assertTrue(matches(new MolSearchOptions(2), notList, mol("C=O>>CO")));
        assertFalse(matches(new MolSearchOptions(2), notList, mol("C=S>>CO")));
        // a repeating unit in the reactant
        String polymer = resource("RxV3.rxn").replaceFirst("M  V30 END CTAB", "M  V30 BEGIN SGROUP\n"
                + "M  V30 1 SRU 0 ATOMS=(1 1) CONNECT=HT LABEL=n\nM  V30 END SGROUP\nM  V30 END CTAB");
        assertTrue(matches(new MolSearchOptions(5), mol(polymer), mol(polymer)));
        assertFalse(matches(new MolSearchOptions(5), mol(polymer), rxn));
        // butan-2-ol, drawn with a wedge and without the chiral flag: no centre is put into an AND group
        String butanol = "M  V30 BEGIN CTAB\nM  V30 COUNTS 5 4 0 0 0\nM  V30 BEGIN ATOM\nM  V30 1 C 1.3 -0.75 0 0\n"
                + "M  V30 2 C 0 0 0 0\nM  V30 3 O 0 1.5 0 0\nM  V30 4 C -1.3 -0.75 0 0\nM  V30 5 C -2.6 0 0 0\n"
                + "M  V30 END ATOM\nM  V30 BEGIN BOND\nM  V30 1 1 1 2\nM  V30 2 1 2 3 CFG=1\nM  V30 3 1 2 4\n"
                + "M  V30 4 1 4 5\nM  V30 END BOND\nM  V30 END CTAB\n";
        Molecule chiral = mol("$RXN V3000\n\n\n\nM  V30 COUNTS 1 1\nM  V30 BEGIN REACTANT\n" + butanol
                + "M  V30 END REACTANT\nM  V30 BEGIN PRODUCT\n" + butanol + "M  V30 END PRODUCT\nM  END\n");
        assertTrue(matches(new MolSearchOptions(5), chiral, mol("C[C@H](O)CC>>C[C@H](O)CC")));
        assertFalse(matches(new MolSearchOptions(5), chiral, mol("C[C@@H](O)CC>>C[C@H](O)CC")));
        // with the chiral flag, under options that leave unflagged centres relative: the enantiomer is another compound
        MolSearchOptions relative = new MolSearchOptions(2);
        relative.setStereoSearchType(0);
        relative.setQueryAbsoluteStereo(false);
        relative.setTargetAbsoluteStereo(false);
        String flagged = butanol.replace("COUNTS 5 4 0 0 0", "COUNTS 5 4 0 0 1");
        String head = "$RXN V3000\n\n\n\nM  V30 COUNTS 1 1\nM  V30 BEGIN REACTANT\n";
        String tail = "M  V30 END REACTANT\nM  V30 BEGIN PRODUCT\n" + butanol + "M  V30 END PRODUCT\nM  END\n";
        assertTrue(matches(relative, mol(head + butanol + tail), mol(head + butanol.replace("CFG=1", "CFG=3") + tail)));
        assertFalse(matches(relative, mol(head + flagged + tail), mol(head + flagged.replace("CFG=1", "CFG=3") + tail)));
    }
}
