/* Working replacement for the toolkit's R-group molecule (beldetia.struc.RgMolecule), written from its callers in beldetia SSS. */
package beldetia.struc;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * An R-group query or Markush molecule: a root structure and R-group definitions, each with an id, member
 * molecules and logic (occurrence range, rest H, if-then dependency).
 * <p>
 * As a graph it is the union of the root and the members: the root atoms first, then the atoms of every member
 * in R-group and member order (the same objects; each atom's parent is its root or member molecule).
 */
public class RgMolecule extends Molecule {

    private static class Rgroup {
        int id;
        String range = ">0";
        boolean restH;
        int dependency;
        final ArrayList<Molecule> members = new ArrayList<Molecule>();
    }

    private Molecule root = new Molecule();
    private final ArrayList<Rgroup> rgroups = new ArrayList<Rgroup>();
    private Molecule[] parts;

    /** Creates an R-group molecule with an empty root. */
    public RgMolecule() {
    }

    @Override
    public Molecule newInstance() {
        return new RgMolecule();
    }

    @Override
    protected Molecule[] getParts() {
        if (parts != null) {
            return parts;
        }
        ArrayList<Molecule> list = new ArrayList<Molecule>();
        list.add(root);
        for (Rgroup rg : rgroups) {
            list.addAll(rg.members);
        }
        parts = list.toArray(new Molecule[list.size()]);
        return parts;
    }

    /** @return the root structure */
    public Molecule getRoot() {
        return root;
    }

    /** @param root the root structure */
    public void setRoot(Molecule root) {
        this.root = root;
        parts = null;
        structureChanged();
    }

    /**
     * Adds a member to the R-group with the given id; the R-group is created (kept in ascending id order) if
     * it does not exist.
     * @param id R-group id
     * @param member the member molecule, null to create the R-group only
     */
    public void addRgroupMember(int id, Molecule member) {
        int i = findRgroupIndex(id);
        if (i < 0) {
            Rgroup rg = new Rgroup();
            rg.id = id;
            i = 0;
            while (i < rgroups.size() && rgroups.get(i).id < id) {
                i++;
            }
            rgroups.add(i, rg);
        }
        if (member != null) {
            rgroups.get(i).members.add(member);
        }
        parts = null;
        structureChanged();
    }

    /** @return the number of R-group definitions */
    public int getRgroupCount() {
        return rgroups.size();
    }

    /**
     * @param i R-group index
     * @return its id
     */
    public int getRgroupId(int i) {
        return rgroups.get(i).id;
    }

    /**
     * @param id R-group id
     * @return its index, -1 if there is no such R-group
     */
    public int findRgroupIndex(int id) {
        for (int i = 0; i < rgroups.size(); i++) {
            if (rgroups.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param i R-group index
     * @return the number of members
     */
    public int getRgroupMemberCount(int i) {
        return rgroups.get(i).members.size();
    }

    /**
     * @param i R-group index
     * @param j member index
     * @return the member molecule
     */
    public Molecule getRgroupMember(int i, int j) {
        return rgroups.get(i).members.get(j);
    }

    /**
     * @param i R-group index
     * @return the occurrence range, ">0" by default
     */
    public String getRlogicRange(int i) {
        return rgroups.get(i).range;
    }

    /**
     * @param i R-group index
     * @return true if unmatched R atoms of the R-group must be hydrogens (rest H)
     */
    public boolean getRlogicRestH(int i) {
        return rgroups.get(i).restH;
    }

    /**
     * @param i R-group index
     * @return the id of the R-group this one depends on (if-then), 0 if none
     */
    public int getRlogicIfThen(int i) {
        return rgroups.get(i).dependency;
    }

    /**
     * Sets the logic of an R-group (created if it does not exist).
     * @param id R-group id
     * @param ifThen the id of the R-group this one depends on, 0 for none
     * @param restH the rest H flag
     * @param range the occurrence range (">0" if null or empty)
     */
    public void setRlogic(int id, int ifThen, boolean restH, String range) {
        addRgroupMember(id, null);
        Rgroup rg = rgroups.get(findRgroupIndex(id));
        rg.dependency = ifThen;
        rg.restH = restH;
        rg.range = range == null || range.trim().isEmpty() ? ">0" : range.trim();
    }

    /**
     * @param a an atom of this molecule
     * @return -1 for a root atom (or an unknown one); for a member atom (R-group index &lt;&lt; 32) | member index
     */
    public long getRgroupMemberID(MolAtom a) {
        for (int i = 0; i < rgroups.size(); i++) {
            ArrayList<Molecule> members = rgroups.get(i).members;
            for (int j = 0; j < members.size(); j++) {
                if (members.get(j).indexOf(a) >= 0) {
                    return ((long) i << 32) | j;
                }
            }
        }
        return -1L;
    }

    /** @return the root if there are no R-group definitions, else this molecule */
    @Override
    public Molecule getSimplifiedMolecule() {
        return rgroups.isEmpty() ? root : this;
    }

    /** @return the dimension of the root */
    @Override
    public int getDim() {
        return root.getDim();
    }

    /** @param dim the dimension of the root and the members */
    @Override
    public void setDim(int dim) {
        root.setDim(dim);
        for (Rgroup rg : rgroups) {
            for (Molecule m : rg.members) {
                m.setDim(dim);
            }
        }
    }

    /** Adds an atom to the root. */
    @Override
    public void add(MolAtom a) {
        root.add(a);
    }

    /** Adds a bond to the part holding its first atom (the root if none). */
    @Override
    public void add(MolBond b) {
        Molecule p = partContaining(b.getAtom1());
        (p == null ? root : p).add(b);
    }

    /** Removes the atoms, bonds, S-groups and R-group definitions. */
    @Override
    public void removeAll() {
        root.removeAll();
        rgroups.clear();
        sgroups.clear();
        parts = null;
        structureChanged();
    }

    /**
     * Copies this molecule; an R-group molecule destination gets copies of the root, the members, the logic and
     * the S-groups, another destination the copy of the union graph.
     * @param dst the destination
     */
    @Override
    public void clonecopy(MoleculeGraph dst) {
        if (!(dst instanceof RgMolecule)) {
            super.clonecopy(dst);
            return;
        }
        RgMolecule r = (RgMolecule) dst;
        Map<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
        r.root = copyPart(root, map);
        r.rgroups.clear();
        for (Rgroup rg : rgroups) {
            Rgroup c = new Rgroup();
            c.id = rg.id;
            c.range = rg.range;
            c.restH = rg.restH;
            c.dependency = rg.dependency;
            for (Molecule m : rg.members) {
                c.members.add(copyPart(m, map));
            }
            r.rgroups.add(c);
        }
        r.parts = null;
        structureChanged();
        copyMoleculeData(r, map);
    }
}
