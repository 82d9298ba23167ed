package beldetia.sss.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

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
    public void markushDuplicate() throws Exception {
        RgMolecule target = rgroup("c1ccccc1* |$;;;;;;R1$|", "Cl", "O");
        List<int[]> hits = Searches.hits(new MolSearchOptions(5), rgroup("c1ccccc1* |$;;;;;;R1$|", "Cl", "O"), target);
        assertEquals(1, hits.size());
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, hits.get(0));
        assertFalse(Searches.matches(new MolSearchOptions(5), rgroup("c1ccccc1* |$;;;;;;R1$|", "Cl", "N"), target));
        assertFalse(Searches.matches(new MolSearchOptions(5), Searches.mol("Clc1ccccc1"), target));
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
        // no member has O-CH2: those two query atoms stay unmapped, the ring maps
        best = Searches.hits(markush(8), Searches.mol("OCc1ccccc1"), target).get(0);
        assertTrue(best[0] < 0 && best[1] < 0);
        for (int i = 2; i < best.length; i++) {
            assertTrue(best[i] >= 0 && best[i] < 6);
        }
    }
}
