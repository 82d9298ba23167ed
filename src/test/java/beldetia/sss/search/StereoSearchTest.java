package beldetia.sss.search;

import static beldetia.sss.search.Searches.hits;
import static beldetia.sss.search.Searches.matches;
import static beldetia.sss.search.Searches.mol;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.StringWriter;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Writer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Stereo substructure search: tetrahedral, cis/trans, enhanced stereo groups, allene, cumulene and atropisomer stereo,
 * the stereo search types and models and the ignore flags. Stereoisomers are written as SMILES, or as molfiles with
 * 2D coordinates and wedges (laid out by CDK, then read by MolImporter; the mirror image has its x coordinates negated).
 */
public class StereoSearchTest {

    private static final String R_BUTANOL = "C[C@@H](O)CC";
    private static final String S_BUTANOL = "C[C@H](O)CC";
    private static final String RR = "C[C@H](N)[C@H](O)C";
    private static final String SS = "C[C@@H](N)[C@@H](O)C";
    private static final String RS = "C[C@H](N)[C@@H](O)C";

    private static MolSearchOptions options(int stereoSearchType, boolean absolute) {
        MolSearchOptions o = new MolSearchOptions(2);
        o.setStereoSearchType(stereoSearchType);
        o.setQueryAbsoluteStereo(absolute);
        o.setTargetAbsoluteStereo(absolute);
        return o;
    }

    private static boolean abs(int type, String q, String t) throws Exception {
        return matches(options(type, true), mol(q), mol(t));
    }

    /** A V2000 (or V3000) molfile of a SMILES with 2D coordinates and wedges; wedge: a bond to mark up, or -1. */
    private static String molfile(String smiles, int wedge, boolean v3000) throws Exception {
        IAtomContainer c = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
        new StructureDiagramGenerator().generateCoordinates(c);
        if (wedge >= 0) {
            c.getBond(wedge).setStereo(IBond.Stereo.UP);
        }
        StringWriter s = new StringWriter();
        if (v3000) {
            new MDLV3000Writer(s).write(c);
        } else {
            new MDLV2000Writer(s).write(c);
        }
        return s.toString();
    }

    private static Molecule drawn(String smiles) throws Exception {
        return MolImporter.importMol(molfile(smiles, -1, false));
    }

    private static Molecule mirror(Molecule m) {
        Molecule c = m.cloneMolecule();
        for (int i = 0; i < c.getAtomCount(); i++) {
            c.getAtom(i).setXYZ(-c.getAtom(i).getX(), c.getAtom(i).getY(), 0);
        }
        return c;
    }

    @Test
    public void tetrahedralFromSmilesWithImplicitAndExplicitH() throws Exception {
        assertTrue(abs(0, "N[C@@H](O)C", "N[C@@H](O)CC"));
        assertFalse(abs(0, "N[C@@H](O)C", "N[C@H](O)CC"));
        // the same centres written from another atom and with an explicit hydrogen, in query and target
        assertTrue(abs(0, "N[C@@H](O)C", "CC[C@@H](N)O"));
        assertFalse(abs(0, "N[C@@H](O)C", "CC[C@H](N)O"));
        assertTrue(abs(0, R_BUTANOL, "CC[C@@H](C)O"));
        assertFalse(abs(0, R_BUTANOL, "CC[C@H](C)O"));
        assertTrue(abs(0, R_BUTANOL, "C[C@@]([H])(O)CC"));
        assertFalse(abs(0, R_BUTANOL, "C[C@]([H])(O)CC"));
        assertTrue(abs(0, "C[C@@]([H])(O)CC", R_BUTANOL));
        assertFalse(abs(0, "C[C@@]([H])(O)CC", S_BUTANOL));
    }

    @Test
    public void tetrahedralFromMolfileWedges() throws Exception {
        Molecule r = drawn(R_BUTANOL);
        assertTrue(matches(options(0, true), r, mol(R_BUTANOL)));
        assertFalse(matches(options(0, true), r, mol(S_BUTANOL)));
        assertTrue(matches(options(0, true), mol(S_BUTANOL), mirror(r)));
        assertFalse(matches(options(0, true), mol(R_BUTANOL), mirror(r)));
    }

    /** Atoms with z coordinates give 3D stereo, also where the header line has no dimension code. */
    @Test
    public void tetrahedralFrom3DCoordinates() throws Exception {
        String atom = "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n";
        Molecule r = MolImporter.importMol("(R)-butan-2-ol\n\n\n  5  4  0  0  0  0  0  0  0  0999 V2000\n"
                + atom.replace("    0.0000    0.0000    0.0000", "   -1.0000   -0.5000    0.3000") + atom
                + atom.replace("    0.0000    0.0000", "    0.0000    1.4000").replace('C', 'O')
                + atom.replace("    0.0000    0.0000    0.0000", "    1.0000   -0.5000    0.3000")
                + atom.replace("    0.0000    0.0000", "    2.2000    0.0000")
                + "  1  2  1  0\n  2  3  1  0\n  2  4  1  0\n  4  5  1  0\nM  END\n");
        assertTrue(matches(options(0, true), mol(R_BUTANOL), r));
        assertFalse(matches(options(0, true), mol(S_BUTANOL), r));
    }

    @Test
    public void cisTransFromSmilesAnd2D() throws Exception {
        assertTrue(abs(0, "C/C=C/C", "CC/C=C/CC"));
        assertFalse(abs(0, "C/C=C/C", "CC/C=C\\CC"));
        assertFalse(abs(0, "C/C=C/C", "CCC=CCC"));
        assertTrue(abs(0, "CC=CC", "CC/C=C\\CC"));
        Molecule trans = drawn("C/C=C/C");
        assertTrue(matches(options(0, true), trans, mol("CC/C=C/CC")));
        assertFalse(matches(options(0, true), trans, mol("CC/C=C\\CC")));
        assertFalse(matches(options(0, true), mol("C/C=C\\C"), trans));
        // a double bond in a small ring has no cis/trans stereo
        assertTrue(matches(options(0, true), drawn("ClC1=CC=CC=C1"), mol("ClC1=CC=CC=C1")));
        // mode 2 checks no double bond, mode 1 only marked ones (none here)
        for (int mode = 1; mode <= 2; mode++) {
            MolSearchOptions o = options(0, true);
            o.setDoubleBondStereoMatchingMode(mode);
            assertTrue(matches(o, trans, mol("C/C=C\\C")));
        }
    }

    @Test
    public void aDoubleBondInASmallRingOfASmilesTargetIsCis() throws Exception {
        assertTrue(matches(2, "C/C=C\\C", "C1=CCCCC1"));
        assertFalse(matches(2, "C/C=C/C", "C1=CCCCC1"));
    }

    @Test
    public void ignoreTetrahedralAndDoubleBondStereo() throws Exception {
        MolSearchOptions o = options(0, true);
        o.setIgnoreTetrahedralStereo(true);
        assertTrue(matches(o, mol(R_BUTANOL + "/C=C/C"), mol(S_BUTANOL + "/C=C/C")));
        assertFalse(matches(o, mol(R_BUTANOL + "/C=C/C"), mol(S_BUTANOL + "/C=C\\C")));
        o = options(0, true);
        o.setIgnoreDoubleBondStereo(true);
        assertTrue(matches(o, mol(R_BUTANOL + "/C=C/C"), mol(R_BUTANOL + "/C=C\\C")));
        assertFalse(matches(o, mol(R_BUTANOL + "/C=C/C"), mol(S_BUTANOL + "/C=C\\C")));
    }

    @Test
    public void stereoSearchTypes() throws Exception {
        // ignore: every stereoisomer and the unspecified structure match
        for (String t : new String[] {SS, RS, "CC(N)C(O)C", "C/C=C\\C"}) {
            assertTrue(abs(1, t.equals("C/C=C\\C") ? "C/C=C/C" : RR, t));
        }
        // exact: the centres must be specified alike
        assertTrue(abs(2, RR, RR));
        assertFalse(abs(2, RR, SS));
        assertTrue(abs(0, "CC(N)C(O)C", RR));
        assertFalse(abs(2, "CC(N)C(O)C", RR));
        assertFalse(abs(2, "CC=CC", "C/C=C/C"));
        // diastereomer: any configuration of the specified centres
        assertTrue(abs(3, RR, RS));
        assertFalse(abs(3, RR, "C[C@H](N)C(O)C"));
        // enantiomer: the query or its mirror image, even with absolute flags
        assertTrue(abs(4, RR, SS));
        assertTrue(abs(4, RR, RR));
        assertFalse(abs(4, RR, RS));
    }

    /** Ignore stereo search: SMARTS bond directions match every cis/trans isomer, as SMARTS chiralities do. */
    @Test
    public void ignoreStereoSearchTypeIgnoresSmartsBondDirections() throws Exception {
        assertTrue(matches(options(1, true), Searches.smarts("F/C=C/F"), mol("F/C=C\\F")));
        assertTrue(matches(options(1, true), Searches.smarts("F/C=C/F"), mol("FC=CF")));
        assertTrue(matches(options(1, true), Searches.smarts("F[C@H](Cl)Br"), mol("F[C@@H](Cl)Br")));
    }

    /** Exact stereo search: a SMARTS chirality matches alike with four written ligands and with an implicit hydrogen. */
    @Test
    public void exactStereoSearchReadsSmartsChiralityOfFourLigands() throws Exception {
        assertTrue(matches(options(2, true), Searches.smarts("F[C@](Cl)(Br)I"), mol("F[C@](Cl)(Br)I")));
        assertTrue(matches(options(2, true), Searches.smarts("[H][C@](C)(N)O"), mol("C[C@@H](N)O")));
        assertFalse(matches(options(2, true), Searches.smarts("[H][C@](C)(N)O"), mol("C[C@H](N)O")));
    }

    /** Exact stereo search: the cis/trans stereo of a SMARTS query is written with bond directions, as in SMILES. */
    @Test
    public void exactStereoSearchReadsSmartsBondDirections() throws Exception {
        assertTrue(matches(options(2, true), Searches.smarts("F/C=C/F"), mol("F/C=C/F")));
        assertFalse(matches(options(2, true), Searches.smarts("F/C=C/F"), mol("F/C=C\\F")));
        assertFalse(matches(options(2, true), Searches.smarts("FC=CF"), mol("F/C=C/F")));
    }

    @Test
    public void duplicateSearchComparesStereoExactly() throws Exception {
        String[][] pairs = {{"CC(N)CC", "C[C@@H](N)CC"}, {"CC=CC(=O)O", "C/C=C/C(=O)O"}, {S_BUTANOL, S_BUTANOL + " |&1:1|"}};
        for (String[] p : pairs) {
            assertFalse(p[0], matches(5, p[0], p[1]));
            assertFalse(p[1], matches(5, p[1], p[0]));
            assertTrue(p[1], matches(5, p[1], p[1]));
            assertTrue(p[0], matches(2, p[0], p[1]));
        }
    }

    /** A drawn double bond with two equal ligands on one end has no cis/trans stereo: it needs none in the other side. */
    @Test
    public void aDrawnDoubleBondWithEqualLigandsOnOneEndIsNoStereoBond() throws Exception {
        for (String smiles : new String[] {"CC(C)=CC", "CC=C1CCCCC1", "CC(C)=NO"}) {
            assertTrue(smiles, matches(new MolSearchOptions(5), mol(smiles), drawn(smiles)));
            assertTrue(smiles, matches(new MolSearchOptions(5), drawn(smiles), mol(smiles)));
        }
        assertTrue(matches(new MolSearchOptions(2), drawn("CC(C)=CC"), mol("CC(C)=CCC")));
        // such a target bond takes either relation, by the equal ligand the query's is mapped to
        for (String query : new String[] {"C/C=C/C", "C/C=C\\C"}) {
            assertTrue(query, matches(new MolSearchOptions(2), mol(query), drawn("CC(C)=CC")));
            assertTrue(query, matches(new MolSearchOptions(2), mol(query), mol("CC(C)=CC")));
        }
        assertTrue(matches(new MolSearchOptions(5), mol("C/C(C)=C/C"), mol("CC(C)=CC")));
    }

    @Test
    public void absoluteFlagsAndChiralFlag() throws Exception {
        // without absolute configuration the centres are relative: the enantiomer matches, the diastereomer does not
        assertTrue(matches(options(0, false), mol(RR), mol(SS)));
        assertFalse(matches(options(0, false), mol(RR), mol(RS)));
        assertFalse(matches(options(0, true), mol(RR), mol(SS)));
        // the chiral flag of a molfile makes both absolute
        Molecule q = drawn(RR);
        Molecule t = mirror(q);
        q.setAbsStereo(false);
        t.setAbsStereo(false);
        assertTrue(matches(options(0, false), q, t));
        q.setAbsStereo(true);
        t.setAbsStereo(true);
        assertFalse(matches(options(0, false), q, t));
        assertTrue(matches(options(0, false), q, q));
    }

    @Test
    public void stereoModels() throws Exception {
        // a query centre in a target atom that is no stereocentre (pentan-3-ol): both ways (comprehensive), as drawn
        // (local), never (global)
        int[] expected = {1, 2, 0, 2};
        for (int model = 0; model <= 3; model++) {
            MolSearchOptions o = options(0, true);
            o.setStereoModel(model);
            assertEquals("model " + model, expected[model], hits(o, mol(R_BUTANOL), mol("CC[C@@H](O)CC")).size());
        }
    }

    @Test
    public void enhancedStereoGroupsFromCxsmiles() throws Exception {
        // OR: one of the two enantiomers
        assertTrue(abs(0, RR + " |o1:1,3|", SS));
        assertFalse(abs(0, RR + " |o1:1,3|", RS));
        assertTrue(abs(0, RR + " |o1:1,o2:3|", RS));
        assertFalse(abs(2, RR + " |o1:1,3|", RR));
        // AND: a mixture, matched by mixtures only
        assertTrue(abs(0, RR + " |&1:1,3|", SS + " |&1:1,3|"));
        assertFalse(abs(0, RR + " |&1:1,3|", RS + " |&1:1,3|"));
        assertFalse(abs(0, RR + " |&1:1,3|", RR));
        assertTrue(abs(0, RR, RR + " |&1:1,3|"));
        // ABS: absolute even when the options say relative
        assertTrue(matches(options(0, false), mol(RR + " |a:1,3|"), mol(RR + " |a:1,3|")));
        assertFalse(matches(options(0, false), mol(RR + " |a:1,3|"), mol(SS + " |a:1,3|")));
    }

    /** An absolute query centre matches a target AND group as drawn or inverted, the whole group together. */
    @Test
    public void absoluteQueryAgainstAndGroupTarget() throws Exception {
        assertTrue(abs(0, "N[C@H](C)C(=O)O", "N[C@@H](C)C(=O)O |&1:1|"));
        assertTrue(abs(0, "N[C@H](C)C(=O)O", "N[C@H](C)C(=O)O |&1:1|"));
        assertTrue(abs(0, "C[C@H](O)[C@H](C)O", "C[C@@H](O)[C@@H](C)O |&1:1,3|"));
        assertFalse(abs(0, "C[C@@H](O)[C@H](C)O", "C[C@@H](O)[C@@H](C)O |&1:1,3|"));
    }

    @Test
    public void enhancedStereoGroupsFromV3000Molfile() throws Exception {
        String v3 = molfile(RR, -1, true);
        Molecule or = MolImporter.importMol(v3.replace("M  V30 END CTAB",
                "M  V30 BEGIN COLLECTION\nM  V30 MDLV30/STEREL1 ATOMS=(2 2 4)\nM  V30 END COLLECTION\nM  V30 END CTAB"));
        Molecule and = MolImporter.importMol(v3.replace("M  V30 END CTAB",
                "M  V30 BEGIN COLLECTION\nM  V30 MDLV30/STERAC1 ATOMS=(2 2 4)\nM  V30 END COLLECTION\nM  V30 END CTAB"));
        assertTrue(matches(options(0, false), or, mol(SS)));
        assertFalse(matches(options(0, false), or, mol(RS)));
        assertTrue(matches(options(0, false), and, mol(SS + " |&1:1,3|")));
        assertFalse(matches(options(0, false), and, mol(SS)));
        // without the chiral flag the centres are in no group, as in a V2000 molfile: the options make them absolute or relative
        Molecule plain = MolImporter.importMol(v3.replace("COUNTS 6 5 0 0 1", "COUNTS 6 5 0 0 0"));
        assertTrue(matches(options(0, true), plain, mol(RR)));
        assertFalse(matches(options(0, true), mol(SS), plain));
        assertTrue(matches(options(0, false), plain, mol(SS)));
        assertFalse(matches(options(0, false), plain, mol(RS)));
    }

    @Test
    public void alleneCumuleneAndAtropisomer() throws Exception {
        Molecule allene = drawn("CC=[C@]=CC");
        assertTrue(matches(options(0, true), allene, allene));
        assertFalse(matches(options(0, true), allene, mirror(allene)));
        MolSearchOptions o = options(0, true);
        o.setIgnoreAxialStereo(true);
        assertTrue(matches(o, allene, mirror(allene)));

        Molecule trans = drawn("C/C=C=C=C/C");
        assertTrue(matches(options(0, true), trans, trans));
        assertFalse(matches(options(0, true), trans, drawn("C/C=C=C=C\\C")));
        o = options(0, true);
        o.setIgnoreAlleneStereo(true);
        assertTrue(matches(o, trans, drawn("C/C=C=C=C\\C")));

        // 2-(2-amino-6-methylphenyl)phenol with a wedge at the axis
        Molecule atrop = MolImporter.importMol(molfile("OC1=CC=CC=C1C1=C(C)C=CC=C1N", 6, false));
        assertTrue(matches(options(0, true), atrop, atrop));
        assertFalse(matches(options(0, true), atrop, mirror(atrop)));
        o = options(0, true);
        o.setIgnoreAxialStereo(true);
        o.setIgnoreAlleneStereo(true);
        assertTrue(matches(o, atrop, mirror(atrop)));
    }

    /** A wavy bond to a ligand of a double bond makes it either, also when the wavy bond begins at the ligand. */
    @Test
    public void wavyBondFromALigandMakesTheDoubleBondEither() throws Exception {
        Molecule wavy = MolImporter.importMol(molfile("C/C=C/C", -1, false).replace("  1  2  1  0", "  1  2  1  4"));
        assertFalse(matches(options(0, true), mol("C/C=C/C"), wavy));
        assertTrue(matches(options(0, true), wavy, mol("C/C=C/C")));
        assertTrue(matches(options(0, true), wavy, mol("C/C=C\\C")));
    }

    /** 2-butene drawn trans or cis (y of the last carbon), its double bond with the given V2000 bond stereo. */
    private static Molecule butene(String y4, int stereo) throws Exception {
        return MolImporter.importMol("2-butene\n  SSS      2D\n\n  4  3  0  0  0  0  0  0  0  0999 V2000\n"
                + "   -0.5000    0.8660    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.5000   " + y4 + "    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n  2  3  2  " + stereo + "  0  0  0\n  3  4  1  0  0  0  0\nM  END\n");
    }

    /**
     * A crossed double bond (V2000 bond stereo 3) is either: E and Z queries miss it, as a query it finds both. Allene and
     * cumulene stereo written in SMILES is kept.
     */
    @Test
    public void crossedDoubleBondFromMolfile() throws Exception {
        Molecule e = butene("-0.8660", 0);
        Molecule z = butene(" 0.8660", 0);
        Molecule x = butene("-0.8660", 3);
        MolSearchOptions o = new MolSearchOptions(2);
        assertFalse(matches(o, e, x));
        assertFalse(matches(o, z, x));
        assertTrue(matches(o, x, e));
        assertTrue(matches(o, x, z));
        // allene and cumulene stereo written in SMILES
        assertTrue(abs(0, "CC=[C@]=CC", "CC=[C@]=CC"));
        assertFalse(abs(0, "CC=[C@]=CC", "CC=[C@@]=CC"));
        assertTrue(abs(0, "C/C=C=C=C/C", "C/C=C=C=C/C"));
        assertFalse(abs(0, "C/C=C=C=C/C", "C/C=C=C=C\\C"));
    }
}
