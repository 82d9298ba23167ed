package beldetia.sss.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.SearchSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Homology search: homology groups (pseudo atoms such as Alkyl or Aryl) in the query, matched by a group of
 * target atoms, and homology groups in a Markush target, matched by a part of a plain query.
 */
public class HomologySearchTest {

    private static final String PH_ALKYL = "c1ccccc1* |$;;;;;;Alkyl$|";
    private static final String PH_ARYL = "c1ccccc1* |$;;;;;;Aryl$|";

    /** The group hits (one target atom array per query atom) of every hit. */
    private static List<int[][]> groupHits(MolSearchOptions options, String query, String target) throws Exception {
        BaseMolSearchPipelineElement pipeline = Searches.pipeline(
                Searches.settings(options, SearchSettings.SearchHitMode.HITS), Searches.mol(query), null,
                Searches.mol(target), null);
        List<int[][]> hits = new ArrayList<int[][]>();
        for (SearchHit hit = pipeline.findNextHit(); hit != null; hit = pipeline.findNextHit()) {
            hits.add(hit.getGroupHit());
        }
        return hits;
    }

    private static int[] sorted(int[] a) {
        int[] s = a.clone();
        Arrays.sort(s);
        return s;
    }

    private static boolean markush(String query, String target) throws Exception {
        MolSearchOptions options = new MolSearchOptions(2);
        options.setMarkushEnabled(true);
        return Searches.matches(options, Searches.mol(query), Searches.mol(target));
    }

    @Test
    public void alkylQueryHitsTheWholeChain() throws Exception {
        List<int[][]> hits = groupHits(new MolSearchOptions(2), PH_ALKYL, "CCc1ccccc1");
        assertEquals(1, hits.size());
        assertArrayEquals(new int[] {3, 4, 5, 6, 7, 2}, Arrays.copyOf(flatFirsts(hits.get(0)), 6));
        assertArrayEquals(new int[] {0, 1}, sorted(hits.get(0)[6]));
        // aryl, hetero, alkenyl and cycloalkyl substituents are no alkyl
        assertFalse(Searches.matches(2, PH_ALKYL, "c1ccccc1-c1ccccc1"));
        assertFalse(Searches.matches(2, PH_ALKYL, "Oc1ccccc1"));
        assertFalse(Searches.matches(2, PH_ALKYL, "C=Cc1ccccc1"));
        assertFalse(Searches.matches(2, PH_ALKYL, "C1CC1c1ccccc1"));
    }

    private static int[] flatFirsts(int[][] group) {
        int[] res = new int[group.length];
        for (int i = 0; i < group.length; i++) {
            res[i] = group[i][0];
        }
        return res;
    }

    @Test
    public void alkylGroupStopsAtOtherQueryAtomsAndUnsaturation() throws Exception {
        // butyric acid: the carboxyl carbon belongs to the query, the propyl chain to the group
        List<int[][]> hits = groupHits(new MolSearchOptions(2), "OC(=O)* |$;;;Alkyl$|", "CCCC(=O)O");
        assertEquals(1, hits.size());
        assertArrayEquals(new int[] {0, 1, 2}, sorted(hits.get(0)[3]));
        // a branched chain is one group
        hits = groupHits(new MolSearchOptions(2), PH_ALKYL, "CC(C)Cc1ccccc1");
        assertArrayEquals(new int[] {0, 1, 2, 3}, sorted(hits.get(0)[6]));
        assertFalse(Searches.matches(2, "OC(=O)* |$;;;Alkyl$|", "OC(=O)c1ccccc1"));
        // full search: the group covers the chain, but not a further substituent
        assertTrue(Searches.matches(4, PH_ALKYL, "CCc1ccccc1"));
        assertFalse(Searches.matches(4, PH_ALKYL, "CCc1ccccc1C"));
    }

    @Test
    public void ringGroupsNeedTheirRingType() throws Exception {
        List<int[][]> hits = groupHits(new MolSearchOptions(2), PH_ARYL, "c1ccccc1-c1ccccc1");
        assertEquals(1, hits.size());
        assertEquals(6, hits.get(0)[6].length);
        assertFalse(Searches.matches(2, PH_ARYL, "CCc1ccccc1"));
        assertFalse(Searches.matches(2, PH_ARYL, "c1ccccc1-c1ccncc1"));
        String heteroaryl = "c1ccccc1* |$;;;;;;Heteroaryl$|";
        assertTrue(Searches.matches(2, heteroaryl, "c1ccccc1-c1ccncc1"));
        assertFalse(Searches.matches(2, heteroaryl, "c1ccccc1-c1ccccc1"));
        String cycloalkyl = "c1ccccc1* |$;;;;;;Cycloalkyl$|";
        assertTrue(Searches.matches(2, cycloalkyl, "C1CCCCC1c1ccccc1"));
        assertFalse(Searches.matches(2, cycloalkyl, "CCc1ccccc1"));
        String alkenyl = "c1ccccc1* |$;;;;;;Alkenyl$|";
        assertTrue(Searches.matches(2, alkenyl, "C=CCc1ccccc1"));
        assertFalse(Searches.matches(2, alkenyl, "CCCc1ccccc1"));
    }

    @Test
    public void atomGroups() throws Exception {
        // query metal and any atom groups become atom lists and any atoms
        assertTrue(Searches.matches(2, "CC(=O)O* |$;;;;Metal$|", "CC(=O)O[Na]"));
        assertFalse(Searches.matches(2, "CC(=O)O* |$;;;;Metal$|", "CC(=O)OC"));
        assertTrue(Searches.matches(2, "c1ccccc1* |$;;;;;;Any Atom$|", "c1ccccc1O"));
        // target metal groups are matched by the atomic matchers
        assertTrue(markush("CC(=O)O[Na]", "CC(=O)O* |$;;;;Metal$|"));
        assertFalse(markush("CC(=O)OC", "CC(=O)O* |$;;;;Metal$|"));
        assertFalse(markush("CC(=O)O[Fe]", "CC(=O)O* |$;;;;Alkali Metal$|"));
        // a query metal group (an atom list) on a target metal group that shares some of its elements
        assertTrue(markush("CC(=O)O* |$;;;;Metal$|", "CC(=O)O* |$;;;;Metal$|"));
        assertTrue(markush("CC(=O)O* |$;;;;Alkali Metal$|", "CC(=O)O* |$;;;;Metal$|"));
        assertFalse(markush("CC(=O)O* |$;;;;Transition Metal$|", "CC(=O)O* |$;;;;Alkali Metal$|"));
    }

    @Test
    public void metalGroupBesideAnotherGroup() throws Exception {
        // the metal group becomes an atom list, which the Supergraph of the query keeps as one atom
        assertTrue(Searches.matches(2, "*OC(*)=O |$Metal;;;Alkyl;$|", "[Na]OC(CC)=O"));
        assertFalse(Searches.matches(2, "*OC(*)=O |$Metal;;;Alkyl;$|", "COC(CC)=O"));
        assertTrue(Searches.matches(2, "*OC(*)=O |$Alkali Metal;;;Alkyl;$|", "[K]OC(CC)=O"));
        assertFalse(Searches.matches(2, "*OC(*)=O |$Alkali Metal;;;Alkyl;$|", "[Fe]OC(CC)=O"));
        assertTrue(Searches.matches(2, "*OC(*)=O |$Metal;;;Aryl;$|", "[Na]OC(=O)c1ccccc1"));
    }

    @Test
    public void markushTargetGroupCoversAQueryPart() throws Exception {
        MolSearchOptions options = new MolSearchOptions(2);
        options.setMarkushEnabled(true);
        List<int[][]> hits = groupHits(options, "CCCc1ccccc1", PH_ALKYL);
        assertEquals(1, hits.size());
        // the three chain carbons are all paired with the alkyl group
        assertArrayEquals(new int[] {6, 6, 6, 5, 4, 3, 2, 1, 0}, flatFirsts(hits.get(0)));
        assertFalse(markush("Oc1ccccc1", PH_ALKYL));
        assertFalse(markush("c1ccccc1-c1ccccc1", PH_ALKYL));
        assertTrue(markush("c1ccccc1-c1ccccc1", PH_ARYL));
        // a query group matches a target group of its own type or of a subtype
        assertTrue(markush("c1ccccc1* |$;;;;;;Carbon Tree$|", PH_ALKYL));
        assertFalse(markush(PH_ALKYL, PH_ARYL));
    }

    @Test
    public void fullSearchMatchesAWholeTargetGroup() throws Exception {
        // in full search the query part paired with a target group is the whole group, which must be of its type
        MolSearchOptions options = new MolSearchOptions(4);
        options.setMarkushEnabled(true);
        assertTrue(Searches.matches(options, Searches.mol("C=Cc1ccccc1"), Searches.mol("c1ccccc1* |$;;;;;;Alkenyl$|")));
        assertFalse(Searches.matches(options, Searches.mol("CCc1ccccc1"), Searches.mol("c1ccccc1* |$;;;;;;Alkenyl$|")));
        assertFalse(Searches.matches(options, Searches.mol("CC(Cl)CC"), Searches.mol("Cl* |$;Cycloalkyl$|")));
    }

    @Test
    public void queryStereocentreInsideATargetGroup() throws Exception {
        // the query stereocentre (unspecified here) lies inside the target group, which has no stereo to compare
        assertTrue(markush("CC(Cl)CC", "Cl* |$;Alkyl$|"));
        assertTrue(markush("ClC1CCC(Cl)CC1", "Cl*Cl |$;Cycloalkyl;$|"));
    }

    @Test
    public void queryGroupWithTwoAttachmentsCoversAChain() throws Exception {
        assertTrue(Searches.matches(2, "Cl*Cl |$;Alkyl;$|", "ClCCl"));
        assertTrue(Searches.matches(2, "Cl*Cl |$;Alkyl;$|", "ClCCCl"));
        assertTrue(Searches.matches(2, "OC(=O)*N |$;;;Alkyl;$|", "NCC(=O)O"));
        assertTrue(Searches.matches(2, "OC(=O)*N |$;;;Alkyl;$|", "NCCC(=O)O"));
        assertFalse(Searches.matches(2, "Cl*Cl |$;Alkyl;$|", "ClC=CCl"));
    }

    @Test
    public void fusedHeteroIsJudgedOverTheRingSystem() throws Exception {
        String fusedHetero = "c1ccccc1* |$;;;;;;Fused Hetero$|";
        assertTrue(Searches.matches(2, fusedHetero, "c1ccccc1-c1cc2ccccc2[nH]1"));
        assertTrue(Searches.matches(2, fusedHetero, "c1ccc2[nH]c(-c3ccccc3)cc2c1"));
        assertFalse(Searches.matches(2, fusedHetero, "c1ccccc1-c1ccc2ccccc2c1"));
    }

    @Test
    public void ringGroupCoversTheWholeFusedRingSystem() throws Exception {
        String fusedHetero = "c1ccccc1* |$;;;;;;Fused Hetero$|";
        String indolyl = "c1ccccc1-c1cc2ccccc2[nH]1";
        String naphthyl = "c1ccccc1-c1ccc2ccccc2c1";
        assertTrue(Searches.matches(4, fusedHetero, indolyl));
        assertTrue(Searches.matches(4, PH_ARYL, naphthyl));
        assertArrayEquals(new int[] {6, 7, 8, 9, 10, 11, 12, 13, 14},
                sorted(groupHits(new MolSearchOptions(2), fusedHetero, indolyl).get(0)[6]));
        assertArrayEquals(new int[] {6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
                sorted(groupHits(new MolSearchOptions(2), PH_ARYL, naphthyl).get(0)[6]));
    }

    @Test
    public void completeHomologyGroupOptionRuns() throws Exception {
        MolSearchOptions options = new MolSearchOptions(2);
        options.setCompleteHG(true);
        assertTrue(Searches.matches(options, Searches.mol("Cl*Cl |$;Alkyl;$|"), Searches.mol("ClCCl")));
        assertTrue(Searches.matches(options, Searches.mol("Cl*Cl |$;Alkyl;$|"), Searches.mol("ClCCCl")));
        assertTrue(Searches.matches(options, Searches.mol("OC(=O)*N |$;;;Alkyl;$|"), Searches.mol("NCC(=O)O")));
        assertTrue(Searches.matches(options, Searches.mol("OC(=O)*N |$;;;Alkyl;$|"), Searches.mol("NCCC(=O)O")));
        assertFalse(Searches.matches(options, Searches.mol("Cl*Cl |$;Alkyl;$|"), Searches.mol("ClC=CCl")));
    }

    /** Without translation a query group matches a Markush target group of its own type only, not of a subtype. */
    @Test
    public void translationOptionsOnMarkushTargets() throws Exception {
        MolSearchOptions options = new MolSearchOptions(2);
        options.setMarkushEnabled(true);
        options.setOption("homologyBroadTranslation", "n");
        options.setOption("homologyNarrowTranslation", "n");
        assertTrue(Searches.matches(options, Searches.mol(PH_ALKYL), Searches.mol(PH_ALKYL)));
        assertFalse(Searches.matches(options, Searches.mol("c1ccccc1* |$;;;;;;Carbon Tree$|"), Searches.mol(PH_ALKYL)));
    }
}
