/* Working replacement for the toolkit's reaction (beldetia.struc.RxnMolecule), written from its callers in beldetia SSS. */
package beldetia.struc;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A reaction: reactant, product and agent molecules. As a graph it is the union of the components: reactants,
 * then products, then agents (the same atom objects; each atom's parent is its component).
 */
public class RxnMolecule extends Molecule {

    /** Component type of the reactants. */
    private static final int REACTANTS = 0;
    /** Component type of the products. */
    private static final int PRODUCTS = 1;
    /** Component type of the agents. */
    private static final int AGENTS = 2;

    private final ArrayList<Molecule> reactants = new ArrayList<Molecule>();
    private final ArrayList<Molecule> products = new ArrayList<Molecule>();
    private final ArrayList<Molecule> agents = new ArrayList<Molecule>();
    private Molecule[] parts;

    /** Creates an empty reaction. */
    public RxnMolecule() {
    }

    @Override
    public Molecule newInstance() {
        return new RxnMolecule();
    }

    @Override
    protected Molecule[] getParts() {
        if (parts != null) {
            return parts;
        }
        ArrayList<Molecule> list = new ArrayList<Molecule>(reactants);
        list.addAll(products);
        list.addAll(agents);
        parts = list.toArray(new Molecule[list.size()]);
        return parts;
    }

    private ArrayList<Molecule> list(int type) {
        switch (type) {
            case REACTANTS: return reactants;
            case PRODUCTS: return products;
            case AGENTS: return agents;
            default: throw new IllegalArgumentException("component type must be 0, 1 or 2: " + type);
        }
    }

    /**
     * Adds a component.
     * @param m the component molecule
     * @param type 0 reactant, 1 product, 2 agent
     */
    public void addComponent(Molecule m, int type) {
        list(type).add(m);
        if (m.getDim() > super.getDim()) {
            super.setDim(m.getDim());
        }
        parts = null;
        structureChanged();
    }

    /** @return the reactants */
    public MoleculeGraph[] getReactants() {
        return reactants.toArray(new MoleculeGraph[reactants.size()]);
    }

    /** @return the products */
    public MoleculeGraph[] getProducts() {
        return products.toArray(new MoleculeGraph[products.size()]);
    }

    /** @return the agents */
    public MoleculeGraph[] getAgents() {
        return agents.toArray(new MoleculeGraph[agents.size()]);
    }

    /** @param dim the dimension of the reaction and its components */
    @Override
    public void setDim(int dim) {
        super.setDim(dim);
        for (Molecule m : getParts()) {
            m.setDim(dim);
        }
    }

    /**
     * Atoms belong to the components: add them to a component.
     * @param a the atom
     */
    @Override
    public void add(MolAtom a) {
        throw new UnsupportedOperationException("add: atoms of a reaction are added to its components");
    }

    /** Adds a bond to the component holding its first atom. */
    @Override
    public void add(MolBond b) {
        Molecule p = partContaining(b.getAtom1());
        if (p == null) {
            throw new IllegalArgumentException("add: the bond's atoms are in no component");
        }
        p.add(b);
    }

    /** Removes all components and S-groups. */
    @Override
    public void removeAll() {
        reactants.clear();
        products.clear();
        agents.clear();
        sgroups.clear();
        parts = null;
        structureChanged();
    }

    /**
     * Copies this reaction; a reaction destination gets copies of the components, another destination the copy
     * of the union graph.
     * @param dst the destination
     */
    @Override
    public void clonecopy(MoleculeGraph dst) {
        if (!(dst instanceof RxnMolecule)) {
            super.clonecopy(dst);
            return;
        }
        RxnMolecule r = (RxnMolecule) dst;
        r.reactants.clear();
        r.products.clear();
        r.agents.clear();
        Map<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
        for (int t = 0; t < 3; t++) {
            for (Molecule m : list(t)) {
                r.list(t).add(copyPart(m, map));
            }
        }
        r.parts = null;
        structureChanged();
        copyMoleculeData(r, map);
    }
}
