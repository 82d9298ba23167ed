package beldetia.sss.search;

import static beldetia.sss.search.Searches.hits;
import static beldetia.sss.search.Searches.matches;
import static beldetia.sss.search.Searches.mol;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.Molecule;

import java.util.Arrays;

import org.junit.Test;

/**
 * Polymer, mixture and data S-group matching through the pipeline, on S-groups read from V2000 molfiles.
 */
public class SgroupMatchingTest {

    /**
     * A V2000 molfile.
     * @param atoms the atom symbols
     * @param bonds the bonds as {atom1, atom2, type} (1-based)
     * @param extra the property lines before M  END
     */
    private static Molecule molfile(String[] atoms, int[][] bonds, String... extra) throws Exception {
        StringBuilder sb = new StringBuilder("\n  test\n\n");
        sb.append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000%n", atoms.length, bonds.length));
        for (int i = 0; i < atoms.length; i++) {
            sb.append(String.format("%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0%n", 1.5 * i, 0.0, 0.0,
                    atoms[i]));
        }
        for (int[] b : bonds) {
            sb.append(String.format("%3d%3d%3d  0%n", b[0], b[1], b[2]));
        }
        for (String l : extra) {
            sb.append(l).append('\n');
        }
        sb.append("M  END\n");
        return MolImporter.importMol(sb.toString(), "mol");
    }

    /** A V3000 molfile: atom symbols, bonds as {atom1, atom2, type} (1-based) and the lines of its SGROUP block. */
    private static Molecule v3000(String[] atoms, int[][] bonds, String... sgroups) throws Exception {
        StringBuilder sb = new StringBuilder("\n  test\n\n  0  0  0     0  0            999 V3000\n");
        sb.append("M  V30 BEGIN CTAB\n");
        sb.append(String.format("M  V30 COUNTS %d %d %d 0 0%nM  V30 BEGIN ATOM%n", atoms.length, bonds.length,
                sgroups.length));
        for (int i = 0; i < atoms.length; i++) {
            sb.append(String.format("M  V30 %d %s %d 0 0 0%n", i + 1, atoms[i], 2 * i));
        }
        sb.append("M  V30 END ATOM\nM  V30 BEGIN BOND\n");
        for (int i = 0; i < bonds.length; i++) {
            sb.append(String.format("M  V30 %d %d %d %d%n", i + 1, bonds[i][2], bonds[i][0], bonds[i][1]));
        }
        sb.append("M  V30 END BOND\nM  V30 BEGIN SGROUP\n");
        for (String l : sgroups) {
            sb.append("M  V30 ").append(l).append('\n');
        }
        return MolImporter.importMol(sb.append("M  V30 END SGROUP\nM  V30 END CTAB\nM  END\n").toString(), "mol");
    }

    /** S-group lines: type, atoms (1-based), and for a polymer its subscript and connectivity. */
    private static String[] sgroup(int index, String type, int... atoms) {
        StringBuilder sal = new StringBuilder(String.format("M  SAL %3d%3d", index, atoms.length));
        for (int a : atoms) {
            sal.append(String.format(" %3d", a));
        }
        return new String[] {String.format("M  STY  1 %3d %s", index, type), sal.toString()};
    }

    private static String[] lines(String[]... parts) {
        String[] all = new String[0];
        for (String[] p : parts) {
            all = Arrays.copyOf(all, all.length + p.length);
            System.arraycopy(p, 0, all, all.length - p.length, p.length);
        }
        return all;
    }

    private static String[] sru(int index, String connectivity, int... atoms) {
        return lines(sgroup(index, "SRU", atoms), new String[] {String.format("M  SMT %3d n", index),
                String.format("M  SCN  1 %3d %s", index, connectivity)});
    }

    /** A data S-group: field name, query operator (may be empty) and data, on the given atoms. */
    private static String[] data(int index, String field, String op, String value, int... atoms) {
        String[] sg = sgroup(index, "DAT", atoms);
        if (atoms.length == 0) {
            sg = new String[] {sg[0]};
        }
        return lines(sg, new String[] {
            String.format("M  SDT %3d %-30s%-2s%-20s%-2s%s", index, field, "T", "", op.isEmpty() ? "" : "mq", op),
            String.format("M  SED %3d %s", index, value)});
    }

    private static String[] parent(int child, int parent) {
        return new String[] {String.format("M  SPL  1 %3d %3d", child, parent)};
    }

    /** -[CH2-CH2]n- between star atoms, with the given connectivity. */
    private static Molecule polyethylene(String connectivity, String... extra) throws Exception {
        return molfile(new String[] {"*", "C", "C", "*"}, new int[][] {{1, 2, 1}, {2, 3, 1}, {3, 4, 1}},
                lines(sru(1, connectivity, 2, 3), extra));
    }

    private static MolSearchOptions options(int type, int attachedDataMatch) {
        MolSearchOptions o = new MolSearchOptions(type);
        o.setAttachedDataMatch(attachedDataMatch);
        return o;
    }

    @Test
    public void polymerQueryMatchesPolymerTarget() throws Exception {
        Molecule query = polyethylene("HT");
        // the star atoms are taken off for the search and come back unmapped
        int u = SearchConstants.HIT_UNMAPABLE;
        assertEquals(Arrays.toString(new int[] {u, 1, 2, u}),
                Arrays.toString(hits(options(2, 0), query, polyethylene("HT")).get(0)));
        for (int type : new int[] {2, 4}) {
            assertTrue(matches(options(type, 0), query, polyethylene("HT")));
            assertFalse(matches(options(type, 0), query, polyethylene("HH")));
        }
        // a plain chain has no repeating unit for the polymer query
        assertFalse(matches(options(2, 0), query, mol("CCCC")));
        // without polymer matching the brackets are not compared
        MolSearchOptions off = options(2, 0);
        off.setPolymerMatching(false);
        assertTrue(matches(off, query, polyethylene("HH")));
    }

    @Test
    public void endGroupsMatchWhicheverWayTheCrossingBondsAreWritten() throws Exception {
        Molecule query = polyethylene("HT");
        // CH3-[CH2-CH2]n-CH3 with its end bonds written from inside and from outside the unit
        int[][][] ways = {{{1, 2, 1}, {2, 3, 1}, {3, 4, 1}}, {{2, 1, 1}, {2, 3, 1}, {3, 4, 1}},
            {{1, 2, 1}, {2, 3, 1}, {4, 3, 1}}, {{2, 1, 1}, {2, 3, 1}, {4, 3, 1}}};
        for (int[][] bonds : ways) {
            Molecule target = molfile(new String[] {"C", "C", "C", "C"}, bonds, sru(1, "HT", 2, 3));
            assertTrue(matches(options(2, 0), query, target));
        }
    }

    /** Substructure search: polyethylene is found in polyethylene written with a unit of four carbons. */
    @Test
    public void twoAtomUnitIsFoundInALongerUnit() throws Exception {
        Molecule doubled = molfile(new String[] {"*", "C", "C", "C", "C", "*"},
                new int[][] {{1, 2, 1}, {2, 3, 1}, {3, 4, 1}, {4, 5, 1}, {5, 6, 1}}, sru(1, "HT", 2, 3, 4, 5));
        assertTrue(matches(options(2, 0), polyethylene("HT"), doubled));
        assertFalse(matches(options(2, 0), polyethylene("HT"), mol("CCCCCC")));
    }

    /** A one-atom repeating unit has no other border atom to pair its crossing bond with. */
    @Test
    public void oneAtomUnitMatchesItself() throws Exception {
        Molecule polymethylene = molfile(new String[] {"*", "C", "*"}, new int[][] {{1, 2, 1}, {2, 3, 1}},
                sru(1, "HT", 2));
        assertTrue(matches(options(2, 0), polymethylene, polymethylene));
        assertTrue(matches(options(4, 0), polymethylene, polymethylene));
    }

    /** One pipeline searches its targets in turn, as BaseMolSearch does after setTarget. */
    @Test
    public void polymerQueryIsMatchedAgainstEachNewTarget() throws Exception {
        BaseMolSearchPipelineElement search = Searches.pipeline(Searches.settings(options(2, 0),
                SearchSettings.SearchHitMode.MATCHING), polyethylene("HT"), null, polyethylene("HT"), null);
        StringBuilder found = new StringBuilder();
        for (Molecule target : new Molecule[] {polyethylene("HH"), polyethylene("HT"), mol("CCCC"), polyethylene("HH")}) {
            search.setTargetMolStack(Searches.stack(target));
            search.reset();
            found.append(search.findNextHit() != null).append(' ');
        }
        assertEquals("false true false false ", found.toString());
    }

    /** One pipeline searches a polymer target with its queries in turn. */
    @Test
    public void polymerTargetIsMatchedAgainstEachNewQuery() throws Exception {
        BaseMolSearchPipelineElement search = Searches.pipeline(Searches.settings(options(2, 0),
                SearchSettings.SearchHitMode.MATCHING), polyethylene("HT"), null, polyethylene("HT"), null);
        StringBuilder found = new StringBuilder();
        for (Molecule query : new Molecule[] {polyethylene("HH"), polyethylene("HT"), mol("CC"), polyethylene("HT")}) {
            search.setQueryMolStack(Searches.stack(query));
            search.reset();
            found.append(search.findNextHit() != null).append(' ');
        }
        assertEquals("false true true true ", found.toString());
    }

    /** Ethanol (and water) in component S-groups 1 (and 2) under a mixture (MIX) or formulation (FOR) S-group. */
    private static Molecule mixture(String type, boolean water, String... extra) throws Exception {
        if (!water) {
            return molfile(new String[] {"C", "C", "O"}, new int[][] {{1, 2, 1}, {2, 3, 1}},
                    lines(sgroup(1, "COM", 1, 2, 3), sgroup(2, type, 1, 2, 3), parent(1, 2), extra));
        }
        return molfile(new String[] {"C", "C", "O", "O"}, new int[][] {{1, 2, 1}, {2, 3, 1}},
                lines(sgroup(1, "COM", 1, 2, 3), sgroup(2, "COM", 4), sgroup(3, type, 1, 2, 3, 4), parent(1, 3),
                        parent(2, 3), extra));
    }

    @Test
    public void mixtureComponentsMatchByNesting() throws Exception {
        Molecule query = mixture("MIX", false);
        assertEquals("[[0, 1, 2]]", Arrays.deepToString(hits(options(2, 0), query, mixture("MIX", true)).toArray()));
        // the component sits in a formulation, not in a mixture
        assertFalse(matches(options(2, 0), query, mixture("FOR", true)));
        // the same atoms without components
        assertFalse(matches(options(2, 0), query, mol("CCO.O")));
        // full search: the water component is left over
        assertFalse(matches(options(4, 0), query, mixture("MIX", true)));
        assertTrue(matches(options(4, 0), query, mixture("MIX", false)));
    }

    /** Ethanol and water as the given components of a formulation. */
    private static Molecule formulation(int ethanol, int water) throws Exception {
        return mixture("FOR", true, String.format("M  SNC  2   1 %3d   2 %3d", ethanol, water));
    }

    /** -[CH2-CH2]-[CH2-CH(CH3)]- repeating units in a copolymer of the given subtype. */
    private static Molecule copolymer(String subtype) throws Exception {
        return molfile(new String[] {"*", "C", "C", "C", "C", "C", "*"},
                new int[][] {{1, 2, 1}, {2, 3, 1}, {3, 4, 1}, {4, 5, 1}, {5, 6, 1}, {5, 7, 1}},
                lines(sru(1, "HT", 2, 3), sru(2, "HT", 4, 5, 6), sgroup(3, "COP", 2, 3, 4, 5, 6), parent(1, 3),
                        parent(2, 3), new String[] {"M  SST  1   3 " + subtype, "M  SCN  1   3 HT"}));
    }

    /** A ladder-type repeating unit of two strands, with its crossing bond correspondence (bond pairs). */
    private static Molecule ladder(String correspondence) throws Exception {
        return molfile(new String[] {"*", "C", "C", "*", "*", "C", "C", "*"},
                new int[][] {{1, 2, 1}, {2, 3, 1}, {3, 4, 1}, {5, 6, 1}, {6, 7, 1}, {7, 8, 1}, {2, 6, 1}, {3, 7, 1}},
                lines(sru(1, "HT", 2, 3, 6, 7), new String[] {"M  CRS   1  4 " + correspondence}));
    }

    @Test
    public void componentOrderSubtypeAndFlipCountInDuplicateSearch() throws Exception {
        assertFalse(matches(options(5, 0), formulation(1, 2), formulation(2, 1)));
        assertFalse(matches(options(5, 0), formulation(2, 1), formulation(1, 2)));
        assertTrue(matches(options(5, 0), formulation(1, 2), formulation(1, 2)));
        assertTrue(matches(options(5, 0), formulation(2, 1), formulation(2, 1)));
        assertFalse(matches(options(5, 0), copolymer("ALT"), copolymer("RAN")));
        assertTrue(matches(options(5, 0), copolymer("ALT"), copolymer("ALT")));
        assertFalse(matches(options(5, 0), ladder("  1   3   4   6"), ladder("  1   6   4   3")));
        assertTrue(matches(options(5, 0), ladder("  1   6   4   3"), ladder("  1   6   4   3")));
    }

    /** Duplicate search: a plain query is no duplicate of the same atoms in mixture or polymer S-groups. */
    @Test
    public void plainQueryIsNoDuplicateOfAMixtureOrPolymer() throws Exception {
        Molecule butane = molfile(new String[] {"C", "C", "C", "C"}, new int[][] {{1, 2, 1}, {2, 3, 1}, {3, 4, 1}});
        Molecule polymer = molfile(new String[] {"C", "C", "C", "C"}, new int[][] {{1, 2, 1}, {2, 3, 1}, {3, 4, 1}},
                sru(1, "HT", 2, 3));
        assertFalse(matches(options(5, 0), mol("CCO.O"), mixture("MIX", true)));
        assertFalse(matches(options(5, 0), butane, polymer));
        assertTrue(matches(options(5, 0), polymer, polymer));
        assertTrue(matches(options(2, 0), mol("CCO.O"), mixture("MIX", true)));
    }

    /** Acetic acid, optionally with data S-groups. */
    private static Molecule aceticAcid(String... extra) throws Exception {
        return molfile(new String[] {"C", "C", "O", "O"}, new int[][] {{1, 2, 1}, {2, 3, 2}, {2, 4, 1}}, extra);
    }

    @Test
    public void dataSgroupsMatchByFieldDataAndOperator() throws Exception {
        Molecule below5 = aceticAcid(data(1, "pKa", "<", "5", 4));
        Molecule acid = aceticAcid(data(1, "pKa", "", "4.76", 4));
        Molecule weak = aceticAcid(data(1, "pKa", "", "9.8", 4));
        // general: the operator of the query applies to the target data
        assertTrue(matches(options(2, 1), below5, acid));
        assertFalse(matches(options(2, 1), below5, weak));
        assertFalse(matches(options(2, 1), below5, aceticAcid(data(1, "logP", "", "4.76", 4))));
        assertFalse(matches(options(4, 1), below5, weak));
        // ignored by default
        assertTrue(matches(options(2, 0), below5, weak));
        // exact: same operator and data; target data the query lacks count too
        assertTrue(matches(options(2, 2), acid, aceticAcid(data(1, "pKa", "", "4.76", 4))));
        assertFalse(matches(options(2, 2), below5, acid));
        assertTrue(matches(options(2, 1), mol("CC(=O)O"), acid));
        assertFalse(matches(options(2, 2), mol("CC(=O)O"), acid));
        // every target datum needs a query one, also after a datum the target has twice
        Molecule abc = aceticAcid(lines(data(1, "A", "", "1", 4), data(2, "B", "", "2", 4), data(3, "C", "", "3", 4)));
        String[] cc = lines(data(1, "C", "", "3", 4), data(2, "C", "", "3", 4));
        String[] ab = lines(data(4, "A", "", "1", 4), data(5, "B", "", "2", 4));
        assertTrue(matches(options(2, 2), abc, aceticAcid(lines(cc, data(3, "C", "", "3", 4), ab))));
        assertFalse(matches(options(2, 2), abc, aceticAcid(lines(cc, data(3, "X", "", "9", 4), ab))));
        // a molecule-level data field of the query (no atoms) that the target lacks
        Molecule withComment = aceticAcid(lines(data(1, "Comment", "", "measured", new int[0]),
                data(2, "pKa", "<", "5", 4)));
        assertTrue(matches(options(2, 1), withComment, acid));
    }

    /** General matching: a data S-group without data (no SED line) matches only one without data. */
    @Test
    public void dataSgroupWithoutDataMatchesOnlyMissingData() throws Exception {
        Molecule empty = aceticAcid("M  STY  1   1 DAT", "M  SAL   1  1   4", "M  SDT   1 pKa");
        Molecule acid = aceticAcid(data(1, "pKa", "", "4.76", 4));
        assertTrue(matches(options(2, 1), empty, empty));
        assertFalse(matches(options(2, 1), empty, acid));
        assertFalse(matches(options(2, 1), aceticAcid(data(1, "pKa", "contains", "4", 4)), empty));
    }

    @Test
    public void attachedDataOfPolymersMatchWithTheOption() throws Exception {
        Molecule query = polyethylene("HT", lines(data(2, "MW", ">", "1000", new int[0]), parent(2, 1)));
        Molecule heavy = polyethylene("HT", lines(data(2, "MW", "", "5000", new int[0]), parent(2, 1)));
        Molecule light = polyethylene("HT", lines(data(2, "MW", "", "500", new int[0]), parent(2, 1)));
        assertTrue(matches(options(2, 1), query, heavy));
        assertFalse(matches(options(2, 1), query, light));
        assertTrue(matches(options(2, 0), query, light));
    }

    @Test
    public void v3000SgroupsAreReadAsV2000Ones() throws Exception {
        String[] star = {"*", "C", "C", "*"};
        int[][] chain = {{1, 2, 1}, {2, 3, 1}, {3, 4, 1}};
        Molecule pe = v3000(star, chain, "1 SRU 0 ATOMS=(2 2 3) XBONDS=(2 1 3) CONNECT=HT LABEL=n");
        assertFalse(matches(options(2, 0), pe, molfile(star, chain)));
        assertTrue(matches(options(5, 0), pe, polyethylene("HT")));
        assertTrue(matches(options(5, 0), polyethylene("HT"), pe));
        Molecule below5 = v3000(new String[] {"C", "C", "O", "O"}, new int[][] {{1, 2, 1}, {2, 3, 2}, {2, 4, 1}},
                "1 DAT 0 ATOMS=(1 4) FIELDNAME=pKa QUERYTYPE=mq QUERYOP=\"<\" FIELDDATA=5");
        assertFalse(matches(options(2, 1), below5, aceticAcid(data(1, "pKa", "", "9.8", 4))));
        assertTrue(matches(options(5, 2), below5, aceticAcid(data(1, "pKa", "<", "5", 4))));
        assertTrue(matches(options(5, 2), aceticAcid(data(1, "pKa", "<", "5", 4)), below5));
        // component order numbers and parents; copolymer subtype
        Molecule ordered = v3000(new String[] {"C", "C", "O", "O"}, new int[][] {{1, 2, 1}, {2, 3, 1}},
                "1 COM 0 ATOMS=(3 1 2 3) PARENT=3 COMPNO=1", "2 COM 0 ATOMS=(1 4) PARENT=3 COMPNO=2",
                "3 FOR 0 ATOMS=(4 1 2 3 4)");
        assertTrue(matches(options(5, 0), ordered, formulation(1, 2)));
        assertFalse(matches(options(5, 0), ordered, formulation(2, 1)));
        Molecule alternating = v3000(new String[] {"*", "C", "C", "C", "C", "C", "*"},
                new int[][] {{1, 2, 1}, {2, 3, 1}, {3, 4, 1}, {4, 5, 1}, {5, 6, 1}, {5, 7, 1}},
                "1 SRU 0 ATOMS=(2 2 3) PARENT=3 CONNECT=HT LABEL=n",
                "2 SRU 0 ATOMS=(3 4 5 6) PARENT=3 CONNECT=HT LABEL=n",
                "3 COP 0 ATOMS=(5 2 3 4 5 6) SUBTYPE=ALT CONNECT=HT");
        assertTrue(matches(options(5, 0), alternating, copolymer("ALT")));
        assertFalse(matches(options(5, 0), alternating, copolymer("RAN")));
    }

    @Test
    public void contractedSuperatomIsSearchedExpanded() throws Exception {
        // acetic acid with its COOH drawn as a contracted superatom
        Molecule query = aceticAcid(lines(sgroup(1, "SUP", 2, 3, 4), new String[] {"M  SMT   1 COOH"}));
        assertEquals(1, query.getSgroup(0).getType());
        assertEquals("[[3, 1, 2, 0]]", Arrays.deepToString(hits(options(2, 0), query, mol("OC(=O)C")).toArray()));
        assertEquals(0, query.getSgroup(0).getXState());
        assertFalse(matches(options(2, 0), query, mol("CC(=O)C")));
    }
}
