package beldetia.sss.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.List;

import org.junit.Test;

/**
 * Markush target search (MarkushSGSearch over a Supergraph), Markush duplicate search (MarkushPerfectSearch) and Markush MCS
 * search (MarkushMcsSearch), through the pipeline BaseMolSearch builds.
 */
public class MarkushSearchTest {

    /** Root with R atoms labelled R1 and an R-group 1 of the given members, each attached at its first atom. */
    private static RgMolecule rgroup(String root, String... members) throws Exception {
        RgMolecule rg = new RgMolecule();
        rg.setRoot(Searches.mol(root));
        for (String s : members) {
            rg.addRgroupMember(1, member(s));
        }
        return rg;
    }

    private static Molecule member(String smiles) throws Exception {
        Molecule m = Searches.mol(smiles);
        MolAtom a = m.getAtom(0);
        a.addRgroupAttachmentPoint(1, 1);
        a.valenceCheck();
        return m;
    }

    /** A molecule whose atom i becomes an atom list of the given elements. */
    private static Molecule atomList(String smiles, int i, int... elements) throws Exception {
        Molecule m = Searches.mol(smiles);
        m.getAtom(i).setAtno(128);
        m.getAtom(i).setList(elements);
        return m;
    }

    private static MolSearchOptions markush(int type) {
        MolSearchOptions o = new MolSearchOptions(type);
        o.setMarkushEnabled(true);
        return o;
    }

    private static boolean matches(int type, String query, Molecule target) throws Exception {
        return Searches.matches(markush(type), Searches.mol(query), target);
    }

    @Test
    public void plainQueryMatchesThroughMember() throws Exception {
        RgMolecule target = rgroup("c1ccccc1* |$;;;;;;R1$|", "Cl", "O");
        List<int[]> hits = Searches.hits(markush(2), Searches.mol("Oc1ccccc1"), target);
        assertEquals(1, hits.size());
        // graph union: ring 0-5, R atom 6, Cl 7 and its attachment point 8, O 9
        assertEquals(9, hits.get(0)[0]);
        assertFalse(matches(2, "Nc1ccccc1", target));
    }

    @Test
    public void alternativesExcludeEachOtherPerOccurrence() throws Exception {
        RgMolecule twoSites = rgroup("*c1ccccc1* |$R1;;;;;;;R1$|", "Cl", "O");
        // each R1 occurrence chooses its own member
        assertTrue(matches(2, "Oc1ccccc1Cl", twoSites));
        assertTrue(matches(4, "Oc1ccccc1Cl", twoSites));
        assertFalse(matches(2, "Oc1cccc(Cl)c1", twoSites));
        // two members of one occurrence never occur together
        assertFalse(Searches.matches(markush(2), Searches.smarts("O[#6]Cl"), rgroup("c1ccccc1* |$;;;;;;R1$|", "Cl", "O")));
        // full search: no enumerated structure is phenol alone
        assertFalse(matches(4, "Oc1ccccc1", twoSites));
    }

    @Test
    public void nestedRgroups() throws Exception {
        RgMolecule nested = rgroup("c1ccccc1* |$;;;;;;R1$|", "C* |$;R2$|");
        nested.addRgroupMember(2, member("N"));
        nested.addRgroupMember(2, member("O"));
        List<int[]> hits = Searches.hits(markush(2), Searches.mol("NCc1ccccc1"), nested);
        assertEquals(1, hits.size());
        assertFalse(matches(2, "SCc1ccccc1", nested));
        assertFalse(matches(2, "Nc1ccccc1", nested));
    }

    @Test
    public void atomListTarget() throws Exception {
        // the ring atom para to the methyl is C or N: aromatic for both choices
        Molecule list = atomList("CC1=CC=CC=C1", 4, 6, 7);
        assertTrue(matches(2, "Cc1ccncc1", list));
        assertTrue(matches(2, "Cc1ccccc1", list));
        assertFalse(matches(2, "Cc1ccccn1", list));
        assertFalse(matches(2, "c1cnccn1", list));
        // NOT lists cannot be expanded: the target is refused
        Molecule notList = atomList("c1ccccc1", 0, 7);
        notList.getAtom(0).setAtno(129);
        try {
            matches(2, "c1ccccc1", notList);
            fail("a NOT list target is not searchable");
        } catch (SearchException e) {
            assertTrue(e.getMessage().contains("not searchable"));
        }
    }

    @Test
    public void ambiguousAromaticRingIsCheckedByNestedSearch() throws Exception {
        // furan for O, cyclopentadiene for C: the aromatic query hit is re-checked on the expanded hit by a nested search
        Molecule ambiguous = atomList("C1=CC=CO1", 4, 8, 6);
        try {
            matches(2, "c1ccoc1", ambiguous);
            fail("the nested search of the ambiguous aromatic check needs the licence");
        } catch (LicenseException e) {
            // refused in the nested search
        }
    }

    @Test
    public void unsaturationQueryBesideAnAmbiguousAromaticRing() throws Exception {
        // S~CH2 (single or double) on a furan or cyclopentadiene ring: the sulfur is unsaturated only when doubly bonded
        Molecule target = atomList("S=CC1=CC=CO1", 6, 8, 6);
        target.getBond(0).setType(5);
        Molecule q = Searches.mol("SC");
        q.getAtom(0).setQProp("u", 1);
        assertFalse(Searches.matches(markush(2), q, target));
    }

    /** One pipeline searches an atom list target with its queries in turn: a D property query leaves the list as it was. */
    @Test
    public void explicitConnectionQueryLeavesTheAtomListForTheNextQuery() throws Exception {
        for (int d = 1; d <= 2; d++) {
            Molecule q = Searches.mol("c1ccncc1");
            q.getAtom(3).setQProp("D", d);
            BaseMolSearchPipelineElement search = Searches.pipeline(Searches.settings(markush(2),
                    SearchSettings.SearchHitMode.MATCHING), q, null, atomList("CC1=CC=CC=C1", 4, 6, 7), null);
            assertEquals(d == 2, search.findNextHit() != null);
            // the list atom para to the methyl may still be C
            search.setQueryMolStack(Searches.stack(Searches.mol("Cc1ccccc1")));
            search.reset();
            assertNotNull(search.findNextHit());
        }
    }

    @Test
    public void valenceQueryOnBondListIsCheckedByPartialEnumeration() throws Exception {
        // S~O single or double: the sulfur is S(II) or S(IV), never S(VI)
        Molecule bondList = Searches.mol("CS=O");
        bondList.getBond(1).setType(5);
        Molecule q = Searches.mol("CS");
        q.getAtom(1).setValenceProp(4);
        assertTrue(Searches.matches(markush(2), q, bondList));
        q.getAtom(1).setValenceProp(2);
        assertTrue(Searches.matches(markush(2), q, bondList));
        q.getAtom(1).setValenceProp(6);
        assertFalse(Searches.matches(markush(2), q, bondList));
    }

    @Test
    public void unsaturationQueriesWithExplicitHydrogens() throws Exception {
        // [H]-CH2-C(CH3)~CH2, the last bond single or double: the middle carbon is unsaturated when it is double
        Molecule bondList = Searches.mol("[H]CC(C)=C");
        bondList.getBond(3).setType(5);
        Molecule q = Searches.mol("CC");
        q.getAtom(1).setQProp("u", 1);
        assertTrue(Searches.matches(markush(2), q, bondList));
        // the query carbon marked unsaturated bears an explicit hydrogen
        q = Searches.mol("[H]CC");
        q.getAtom(1).setQProp("u", 1);
        assertTrue(Searches.matches(markush(2), q, bondList));
    }

    @Test
    public void valenceQueryOnAMarkushTargetWithAnExplicitHydrogen() throws Exception {
        // [H]-CH2-S~O, S~O single or double: the carbon has valence 4 whatever the bond
        Molecule bondList = Searches.mol("[H]CS=O");
        bondList.getBond(2).setType(5);
        Molecule q = Searches.mol("CS");
        q.getAtom(0).setValenceProp(4);
        assertTrue(Searches.matches(markush(2), q, bondList));
        q.getAtom(0).setValenceProp(1);
        assertFalse(Searches.matches(markush(2), q, bondList));
    }

    @Test
    public void connectionAndHydrogenCountQueriesOnAMarkushTargetWithAnExplicitHydrogen() throws Exception {
        // [H]-CH2-C(CH3)2-CH~O, C~O single or double: the quaternary carbon has four explicit connections and no hydrogen
        Molecule bondList = Searches.mol("[H]CC(C)(C)C=O");
        bondList.getBond(4).setType(5);
        Molecule q = Searches.mol("CC");
        q.getAtom(1).setQProp("D", 4);
        assertTrue(Searches.matches(markush(2), q, bondList));
        q = Searches.mol("CC(C)(C)C");
        q.getAtom(1).setQProp("H", 0);
        assertTrue(Searches.matches(markush(2), q, bondList));
    }

    @Test
    public void ringBondCountAcrossRgroupBorder() throws Exception {
        // the R atom closes the root ring only through a member bonded at both attachment points
        Molecule closing = member("C");
        closing.getAtom(0).addRgroupAttachmentPoint(2, 1);
        RgMolecule ring = rgroup("*1CCCC1 |$R1$|");
        ring.addRgroupMember(1, closing);
        RgMolecule open = rgroup("*1CCCC1 |$R1$|", "O");
        Molecule rb2 = Searches.mol("CCC");
        rb2.getAtom(1).setQProp("rb", 2);
        assertTrue(Searches.matches(markush(2), rb2, ring));
        assertFalse(Searches.matches(markush(2), rb2, open));
        Molecule oRing = Searches.mol("O");
        oRing.getAtom(0).setQProp("rb", 0);
        assertTrue(Searches.matches(markush(2), oRing, open));
        oRing.getAtom(0).setQProp("rb", 2);
        assertFalse(Searches.matches(markush(2), oRing, open));
    }

    @Test
    public void ringBondCountOfRepeatedUnitsInRings() throws Exception {
        // tetrahydrofuran with a ring carbon repeated 1 to 3 times, and a ring of a repeating unit of three carbons: the bonds
        // between the copies are ring bonds, so every carbon has two
        Molecule link = Searches.mol("C1CCOC1");
        link.getAtom(0).setMaxRepetitions(3);
        Molecule sru = Searches.mol("C1CCCCO1");
        RepeatingUnitSgroup unit = new RepeatingUnitSgroup(sru, 2);
        unit.add(sru.getAtom(2));
        unit.add(sru.getAtom(3));
        unit.add(sru.getAtom(4));
        unit.setSubscript("1-2");
        sru.addSgroup(unit);
        for (Molecule ring : new Molecule[] {link, sru}) {
            Molecule c = Searches.mol("C");
            c.getAtom(0).setQProp("rb", 2);
            assertTrue(Searches.matches(markush(2), c, ring));
            c.getAtom(0).setQProp("rb", 1);
            assertFalse(Searches.matches(markush(2), c, ring));
        }
    }

    /** O-C-N with the carbon a link node repeated 1 to 3 times (M  LIN). */
    private static final String LINK_NODE_MOLFILE = "\n  test\n\n"
            + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.0000    0.0000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "  2  3  1  0  0  0  0\n"
            + "M  LIN  1   2   3   1   3\n"
            + "M  END\n";

    @Test
    public void linkNodeQueryIsEnumerated() throws Exception {
        Molecule query = MolImporter.importMol(LINK_NODE_MOLFILE, "mol");
        assertTrue(Searches.matches(new MolSearchOptions(2), query, Searches.mol("OCCN")));
        assertTrue(Searches.matches(new MolSearchOptions(4), query, Searches.mol("OCCCN")));
        assertFalse(Searches.matches(new MolSearchOptions(2), query, Searches.mol("OCCCCN")));
        // the repetition range of a repeating unit is enumerated the same way
        Molecule sru = Searches.mol("OCCN");
        RepeatingUnitSgroup unit = new RepeatingUnitSgroup(sru, 2);
        unit.add(sru.getAtom(1));
        unit.add(sru.getAtom(2));
        unit.setSubscript("2-3");
        sru.addSgroup(unit);
        assertTrue(Searches.matches(new MolSearchOptions(4), sru, Searches.mol("OCCCCN")));
        assertFalse(Searches.matches(new MolSearchOptions(4), sru, Searches.mol("OCCN")));
    }

    @Test
    public void linkNodeAndRepetitionRangeTargets() throws Exception {
        Molecule link = MolImporter.importMol(LINK_NODE_MOLFILE, "mol");
        assertTrue(matches(2, "OCCN", link));
        assertTrue(matches(4, "OCCCN", link));
        assertFalse(matches(4, "OCCCCN", link));
        // the oxygen is bonded to the first copy of each count, but the counts exclude each other
        assertFalse(matches(2, "COC", link));
        Molecule sru = Searches.mol("NCCO");
        RepeatingUnitSgroup unit = new RepeatingUnitSgroup(sru, 2);
        unit.add(sru.getAtom(1));
        unit.add(sru.getAtom(2));
        unit.setSubscript("1,3");
        sru.addSgroup(unit);
        assertTrue(matches(4, "NCCCCCCO", sru));
        assertFalse(matches(4, "NCCCCO", sru));
    }

    @Test
    public void rgroupsBesideRepeatedUnits() throws Exception {
        // R1 {Ph, Cl} beside -[CH2]1-3-OH as a link node and as a repeating unit 1-2; R1 {-[CH2]1-3-OH, Cl} on benzene
        Molecule link = rgfile("mk_r_beside_link.rgf");
        assertTrue(matches(4, "OCCc1ccccc1", link));
        assertTrue(matches(4, "OCCCl", link));
        assertTrue(matches(2, "ClC", link));
        assertFalse(matches(4, "CCCO", link));
        Molecule sru = rgfile("mk_r_beside_sru12.rgf");
        assertTrue(matches(4, "OCc1ccccc1", sru));
        assertTrue(matches(4, "OCCCl", sru));
        Molecule linkInMember = rgfile("mk_link_in_member.rgf");
        assertTrue(matches(4, "OCCc1ccccc1", linkInMember));
        assertFalse(matches(4, "c1ccccc1", linkInMember));
        assertTrue(matches(4, "OCCCc1ccccc1", rgfile("mk_sru_in_member.rgf")));
    }

    @Test
    public void tetrahedralStereoOfMarkushTargets() throws Exception {
        // CH3-CH(OH)-R1 drawn (S) with the chiral flag, R1 = CH2Cl or CH2Br; the same with a [Cl,Br] list on the CH2
        for (String file : new String[] {"mk_rg_chiral.rgf", "mk_list_chiral.mol"}) {
            Molecule target = rgfile(file);
            for (int type : new int[] {2, 4}) {
                assertTrue(matches(type, "C[C@H](O)CCl", target));
                assertTrue(matches(type, "C[C@H](O)CBr", target));
                assertFalse(matches(type, "C[C@@H](O)CCl", target));
                assertFalse(matches(type, "C[C@@H](O)CBr", target));
                assertTrue(matches(type, "CC(O)CBr", target));
            }
            MolSearchOptions stereo = markush(2);
            stereo.setStereoSearchType(1);
            assertTrue(Searches.matches(stereo, Searches.mol("C[C@@H](O)CBr"), target));
            // enantiomer search takes the mirror image too; exact search wants the centre unspecified when the query's is
            stereo.setStereoSearchType(4);
            assertTrue(Searches.matches(stereo, Searches.mol("C[C@@H](O)CBr"), target));
            stereo.setStereoSearchType(2);
            assertFalse(Searches.matches(stereo, Searches.mol("CC(O)CBr"), target));
        }
        // a member atom without stereo, reached through its attachment point, is no match for a stereocentre, as in plain search
        RgMolecule member = rgroup("CC* |$;;R1$|", "C(F)Cl");
        assertFalse(matches(2, "CC[C@@H](F)Cl", member));
        assertTrue(matches(2, "CCC(F)Cl", member));
    }

    @Test
    public void cisTransOfMarkushTargetsHoldsForEveryMember() throws Exception {
        // F-CH=CH-R1 drawn trans, R1 = Cl or Br
        Molecule target = rgfile("mk_rg_trans.rgf");
        assertTrue(matches(2, "F/C=C/Cl", target));
        assertTrue(matches(2, "F/C=C/Br", target));
        assertFalse(matches(2, "F/C=C\\Cl", target));
        assertFalse(matches(2, "F/C=C\\Br", target));
        // a double bond inside a member
        RgMolecule member = rgroup("c1ccccc1* |$;;;;;;R1$|", "C/C=C/F");
        assertTrue(matches(2, "c1ccccc1C/C=C/F", member));
        assertFalse(matches(2, "c1ccccc1C/C=C\\F", member));
    }

    @Test
    public void excludedAtomsOfAMarkushTarget() throws Exception {
        // graph union: ring 0-5, R atom 6, Cl 7 and its attachment point 8, O 9
        RgMolecule target = rgroup("c1ccccc1* |$;;;;;;R1$|", "Cl", "O");
        SearchSettings settings = Searches.settings(markush(2), SearchSettings.SearchHitMode.MATCHING);
        assertNull(Searches.pipeline(settings, Searches.mol("Oc1ccccc1"), null, target, new int[] {9}).findNextHit());
        assertNotNull(Searches.pipeline(settings, Searches.mol("Oc1ccccc1"), null, target, new int[] {7}).findNextHit());
    }

    @Test
    public void queryAtomListOnAMarkushTarget() throws Exception {
        RgMolecule target = rgroup("c1ccccc1* |$;;;;;;R1$|", "Cl", "O");
        assertTrue(Searches.matches(markush(2), atomList("Clc1ccccc1", 0, 17, 35), target));
        assertFalse(Searches.matches(markush(2), atomList("Clc1ccccc1", 0, 9, 35), target));
    }

    private static Molecule rgfile(String name) throws Exception {
        return MolImporter.importMol(Searches.resource(name), "mol");
    }

    @Test
    public void markushDuplicate() throws Exception {
        RgMolecule target = rgroup("c1ccccc1* |$;;;;;;R1$|", "Cl", "O");
        List<int[]> hits = Searches.hits(new MolSearchOptions(5), rgroup("c1ccccc1* |$;;;;;;R1$|", "Cl", "O"), target);
        assertEquals(1, hits.size());
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, hits.get(0));
        assertFalse(Searches.matches(new MolSearchOptions(5), rgroup("c1ccccc1* |$;;;;;;R1$|", "Cl", "N"), target));
        assertFalse(Searches.matches(new MolSearchOptions(5), Searches.mol("Clc1ccccc1"), target));
        // R1 = N-C-O joined at N (1) and O (2): the first ligand of the R atom, Cl or Br, takes the N
        String[] roots = {"Cl*Br |$;R1;$|", "Br*Cl |$;R1;$|", "Cl*Br |$;R1;$|"};
        RgMolecule[] bridged = new RgMolecule[roots.length];
        for (int i = 0; i < roots.length; i++) {
            Molecule nco = member("NCO");
            nco.getAtom(2).addRgroupAttachmentPoint(2, 1);
            bridged[i] = rgroup(roots[i]);
            bridged[i].addRgroupMember(1, nco);
        }
        assertTrue(Searches.matches(new MolSearchOptions(5), bridged[0], bridged[2]));
        assertFalse(Searches.matches(new MolSearchOptions(5), bridged[0], bridged[1]));
    }

    @Test
    public void largeMarkushDuplicateComparesMembersByNestedSearch() throws Exception {
        StringBuilder chain = new StringBuilder("*");
        for (int i = 0; i < 1000; i++) {
            chain.append('C');
        }
        String root = chain + " |$R1$|";
        try {
            Searches.matches(new MolSearchOptions(5), rgroup(root, "Cl", "O"), rgroup(root, "Cl", "O"));
            fail("the member by member comparison needs the licence");
        } catch (LicenseException e) {
            // refused in the nested search
        }
    }

    @Test
    public void markushMcs() throws Exception {
        RgMolecule target = rgroup("c1ccccc1* |$;;;;;;R1$|", "Cl", "O");
        // the best hit comes first: phenol maps whole, its O on the O member
        int[] best = Searches.hits(markush(8), Searches.mol("Oc1ccccc1"), target).get(0);
        assertEquals(9, best[0]);
        // no member has O-CH2: the O goes on the O member, the CH2 on the ring atom that bears it, one ring atom stays unmapped
        best = Searches.hits(markush(8), Searches.mol("OCc1ccccc1"), target).get(0);
        assertEquals(9, best[0]);
        assertEquals(1, unmapped(best));
    }

    private static int unmapped(int[] hit) {
        int n = 0;
        for (int t : hit) {
            n += t < 0 ? 1 : 0;
        }
        return n;
    }

    /** Ph-[OCH2CH2]0-2-Cl: a repeating unit with the repetition range 0-2 (mk_sru.mol). */
    private static final String SRU_MOLFILE = "mk sru\n"
            + "  SSSda\n"
            + "\n"
            + " 10 10  0  0  0  0  0  0  0  0999 V2000\n"
            + "    1.5000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.8105    1.2622    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -0.6242    1.3639    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.4850    0.2117    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -0.9805   -1.1352    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.4255   -1.4384    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.4403   -0.4191    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.1309    0.9855    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -0.2183    1.4840    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.3667    0.6182    0.0000 Cl  0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  2  0  0  0  0\n"
            + "  2  3  1  0  0  0  0\n"
            + "  3  4  2  0  0  0  0\n"
            + "  4  5  1  0  0  0  0\n"
            + "  5  6  2  0  0  0  0\n"
            + "  6  1  1  0  0  0  0\n"
            + "  1  7  1  0  0  0  0\n"
            + "  7  8  1  0  0  0  0\n"
            + "  8  9  1  0  0  0  0\n"
            + "  9 10  1  0  0  0  0\n"
            + "M  STY  1   1 SRU\n"
            + "M  SAL   1  3   7   8   9\n"
            + "M  SMT   1 0-2\n"
            + "M  SCN  1   1 HT \n"
            + "M  END\n";

    @Test
    public void repetitionRangeWithZero() throws Exception {
        Molecule sru = MolImporter.importMol(SRU_MOLFILE, "mol");
        assertTrue(matches(4, "Clc1ccccc1", sru));
        assertTrue(matches(4, "ClCCOc1ccccc1", sru));
        assertTrue(matches(4, "ClCCOCCOc1ccccc1", sru));
        assertFalse(matches(4, "ClCCCOc1ccccc1", sru));
        // no count puts the oxygen and the chlorine on one ring carbon
        assertFalse(matches(2, "OC(Cl)", sru));
    }

    @Test
    public void markushDuplicateComparesRepetitionRanges() throws Exception {
        String sru12 = SRU_MOLFILE.replace("M  SMT   1 0-2", "M  SMT   1 1-2");
        MolSearchOptions duplicate = new MolSearchOptions(5);
        assertFalse(Searches.matches(duplicate, MolImporter.importMol(sru12, "mol"), MolImporter.importMol(SRU_MOLFILE, "mol")));
        assertFalse(Searches.matches(duplicate, MolImporter.importMol(SRU_MOLFILE, "mol"), MolImporter.importMol(sru12, "mol")));
        assertTrue(Searches.matches(duplicate, MolImporter.importMol(SRU_MOLFILE, "mol"), MolImporter.importMol(SRU_MOLFILE, "mol")));
        assertTrue(Searches.matches(duplicate, MolImporter.importMol(sru12, "mol"), MolImporter.importMol(sru12, "mol")));
    }

    @Test
    public void markushDuplicateLeavesMoleculesUnchanged() throws Exception {
        MolSearchOptions duplicate = new MolSearchOptions(5);
        Molecule sru12 = MolImporter.importMol(SRU_MOLFILE.replace("M  SMT   1 0-2", "M  SMT   1 1-2"), "mol");
        Molecule sru = MolImporter.importMol(SRU_MOLFILE, "mol");
        assertFalse(Searches.matches(duplicate, sru12, sru));
        assertEquals(0, Searches.hits(duplicate, sru12, sru).size());
        Molecule mc = MolImporter.importMol(MULTICENTRE_MOLFILE, "mol");
        assertTrue(Searches.matches(duplicate, mc, mc));
        assertTrue(matches(4, "Clc1ccccc1", mc));
    }

    @Test
    public void markushMcsWithNeighboursOnTheExtraNode() throws Exception {
        List<int[]> hits = Searches.hits(markush(8), Searches.mol("Oc1ccccc1"), Searches.mol("Oc1ccccc1"));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6}, hits.get(0));
        // mk_rg_simple: R1 is Cl, O or C; either the O or one ring atom of benzyl alcohol stays unmapped
        RgMolecule simple = rgroup("c1ccccc1* |$;;;;;;R1$|", "Cl", "O", "C");
        assertEquals(1, unmapped(Searches.hits(markush(8), Searches.mol("OCc1ccccc1"), simple).get(0)));
        // the propyl group maps on the Alkyl group
        hits = Searches.hits(markush(8), Searches.mol("CCCc1ccccc1"), Searches.mol("c1ccccc1* |$;;;;;;Alkyl$|"));
        assertArrayEquals(new int[] {6, 6, 6, 5, 0, 1, 2, 3, 4}, hits.get(0));
    }

    /** MCS: a query stereocentre with a ligand left unmapped is compared with the target ligand left over in its place. */
    @Test
    public void markushMcsStereocentreWithAnUnmappedLigand() throws Exception {
        int[] best = Searches.hits(markush(8), Searches.mol("C[C@H](N)O"), Searches.mol("C[C@H](F)O")).get(0);
        assertEquals(1, unmapped(best));
        assertTrue(best[2] < 0);
        assertTrue(Searches.hits(markush(8), Searches.mol("C[C@H](N)O"), Searches.mol("C[C@@H](F)O")).isEmpty());
        best = Searches.hits(markush(8), Searches.mol("C[C@H](N)O"), Searches.mol("CCO")).get(0);
        assertTrue(best[2] < 0);
    }

    @Test
    public void v3000RgroupTarget() throws Exception {
        // benzene with R1 {Cl, OH} in V3000 RGROUP blocks
        Molecule rg = rgfile("mk_v3000_rgroup.mol");
        assertTrue(matches(4, "Oc1ccccc1", rg));
        assertTrue(matches(4, "Clc1ccccc1", rg));
        assertFalse(matches(4, "Nc1ccccc1", rg));
        // an R atom of no R-group: no member stands for it
        assertFalse(matches(2, "Clc1ccccc1", Searches.mol("c1ccccc1* |$;;;;;;R1$|")));
    }

    /** Benzene with a Cl bonded through ENDPTS=(3 2 3 4) ATTACH=ANY to ring atoms 2-4 (mk_v3000_mc.mol). */
    private static final String MULTICENTRE_MOLFILE = "mk v3000 multicentre\n"
            + "  SSSda\n"
            + "\n"
            + "  0  0  0     0  0            999 V3000\n"
            + "M  V30 BEGIN CTAB\n"
            + "M  V30 COUNTS 8 8 0 0 0\n"
            + "M  V30 BEGIN ATOM\n"
            + "M  V30 1 C 0 1.5 0 0\n"
            + "M  V30 2 C 1.3 0.75 0 0\n"
            + "M  V30 3 C 1.3 -0.75 0 0\n"
            + "M  V30 4 C 0 -1.5 0 0\n"
            + "M  V30 5 C -1.3 -0.75 0 0\n"
            + "M  V30 6 C -1.3 0.75 0 0\n"
            + "M  V30 7 * 1.0 0 0 0\n"
            + "M  V30 8 Cl 2.5 0 0 0\n"
            + "M  V30 END ATOM\n"
            + "M  V30 BEGIN BOND\n"
            + "M  V30 1 2 1 2\n"
            + "M  V30 2 1 2 3\n"
            + "M  V30 3 2 3 4\n"
            + "M  V30 4 1 4 5\n"
            + "M  V30 5 2 5 6\n"
            + "M  V30 6 1 6 1\n"
            + "M  V30 7 1 7 8 ENDPTS=(3 2 3 4) ATTACH=ANY\n"
            + "M  V30 END BOND\n"
            + "M  V30 END CTAB\n"
            + "M  END\n";

    @Test
    public void positionVariation() throws Exception {
        Molecule mc = MolImporter.importMol(MULTICENTRE_MOLFILE, "mol");
        assertTrue(matches(4, "Clc1ccccc1", mc));
        assertFalse(matches(4, "c1ccccc1", mc));
        assertFalse(matches(4, "Clc1ccccc1Cl", mc));
        // full fragment search: the chlorine is in the benzene's fragment, so benzene alone does not cover it
        assertTrue(matches(7, "Clc1ccccc1", mc));
        assertFalse(matches(7, "c1ccccc1", mc));
        assertTrue(Searches.matches(new MolSearchOptions(5), MolImporter.importMol(MULTICENTRE_MOLFILE, "mol"), mc));
        // as a query (Kekule, without its coordinates) it is enumerated: the Cl at each end point, in place of its hydrogen
        Molecule query = MolImporter.importMol(MULTICENTRE_MOLFILE, "mol");
        query.setDim(0);
        assertTrue(Searches.matches(new MolSearchOptions(4), query, Searches.mol("ClC1=CC=CC=C1")));
        assertFalse(Searches.matches(new MolSearchOptions(4), query, Searches.mol("ClC1=CC=CC=C1Cl")));
    }

    /**
     * Adds a multicentre atom coordinated to the metal (added after it unless it is in already), standing for a bond to the
     * ring atoms first..first+5.
     */
    private static void coordinated(Molecule m, int first, MolAtom metal) {
        MolAtom central = new MolAtom(137);
        m.add(central);
        m.add(metal);
        m.add(new MolBond(central, metal, 9));
        MulticenterSgroup sg = new MulticenterSgroup(m, 15);
        sg.setCentralAtom(central);
        for (int i = first; i < first + 6; i++) {
            sg.add(m.getAtom(i));
        }
        m.addSgroup(sg);
    }

    @Test
    public void markushDuplicateOfCoordinatedMulticentreAtoms() throws Exception {
        // bis(benzene)chromium: the two ring centres coordinated to Cr follow each other, or have Cr between them
        Molecule adjacent = Searches.mol("c1ccccc1.c1ccccc1.[Cr]");
        coordinated(adjacent, 0, adjacent.getAtom(12));
        coordinated(adjacent, 6, adjacent.getAtom(12));
        Molecule apart = Searches.mol("c1ccccc1.c1ccccc1");
        MolAtom cr = new MolAtom(24);
        coordinated(apart, 0, cr);
        coordinated(apart, 6, cr);
        assertTrue(Searches.matches(new MolSearchOptions(5), adjacent, apart));
        assertTrue(Searches.matches(new MolSearchOptions(5), apart, adjacent));
    }
}
