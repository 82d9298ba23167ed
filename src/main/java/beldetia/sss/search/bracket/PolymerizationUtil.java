/*
 * Converts monomer sgroups into repeating-unit sgroups with star atoms at their ends and records
 * how the changed molecule's atoms relate to its atoms before the change. polymerize saves the
 * atom array, replaces each eligible sgroup by locating two end atoms, either a terminal carbon
 * double-bonded to carbon or a chlorine end paired with a nitrogen, sulfur or oxygen end, and then
 * builds the mapping. getMap and getOrigAtomNum read that saved state, so they are meaningful only
 * after polymerize.
 */
package beldetia.sss.search.bracket;

import beldetia.common.util.ArrayTools;
import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.google.common.primitives.Ints;

public class PolymerizationUtil {

	/**
	 * Mapping from molecule atom indices to original atom indices.
	 */
	
	private int mapping[] = null;
	
	/**
	 * Snapshot of the atoms before polymerization; its order defines the original indexes that
	 * getMap returns.
	 */
	MolAtom atoms[] = null;


	public PolymerizationUtil() {}


	public void polymerize(Molecule molecule) {
		
		// Clearing the cached mapping makes the getMap call at the end rebuild it for this
		// molecule.
		mapping = null;
		saveAtomArray(molecule);
		
		for (int i = 0; i < molecule.getSgroupCount(); i++) {
			Sgroup sgroup = molecule.getSgroup(i);
			if(!isPolymerizableSgroup(sgroup))
				continue;			
			// The replacement is appended at the end and the original sgroup is ungrouped, so the
			// same index is examined again.
			if (polymerizeSgroup(molecule, i))
				i--;
		}
		
		getMap(molecule);
	}


	private boolean isPolymerizableSgroup(Sgroup sg) {
		
		// Type 3 is always eligible; types 11 and 2 only when they have no crossing bonds.
		if(sg.getType() == 3) {
			return true;
		}
		
		int type = sg.getType();
		if((type != 11 && type != 2) 
				|| sg.findCrossingBonds().length != 0) { 
			return false;
		}
		
		return true;
	}

	
	
	/**
	 * Returns the mapping of the atoms of the molecule.
	 *
	 * @return [i] = original index of the i-th molecule atom
	 */
	public int[] getMap(Molecule molecule) {

	    // The first mapping built is cached and returned for every later call, whatever molecule
	    // is passed.
	    if (mapping != null) {
	      return mapping;
	    }

	    mapping = ArrayTools.createArray(molecule.getAtomCount(), SearchConstants.HIT_UNMAPABLE);
	    if (atoms == null) {
	      return mapping;
	    }

	    // Atoms removed during polymerization get no entry, and added star atoms keep
	    // HIT_UNMAPABLE. For example, if saved atom 4 now sits at index 2, mapping[2] = 4.
	    for (int i = 0; i < atoms.length; i++) {
	      int ind = molecule.indexOf(atoms[i]);
	      if (ind != -1) {
	        mapping[ind] = i;
	      }
	    }
	    return mapping;
	  }


	private void saveAtomArray(Molecule molecule) {
		atoms  = molecule.getAtomArray();
	}

	
	
	/**
	 * Find a sgroups termainal atom and add star atoms .
	 * 
	 * @param sgroupIndex
	 *            sgroup index
	 */
	private boolean polymerizeSgroup(Molecule molecule, int sgroupIndex) {

		boolean change = false;
		Sgroup sgroup = molecule.getSgroup(sgroupIndex);

		// The double-bond rule is tried first; the halide endpoint search runs only when it finds
		// nothing.
		MolAtom matoms[] = findDoubleBondedCarbons(sgroup);

		if (matoms == null)
			matoms = findEndpointAtoms(molecule, sgroup);

		if (matoms != null) {
			replaceWithRepeatingUnit(molecule, sgroupIndex);
			change = true;
			// The new repeating unit is the last sgroup because replaceWithRepeatingUnit appended
			// it.
			addStarAtoms(molecule, molecule.getSgroupCount() - 1, matoms);
		}

		return change;
	}

	
	private void replaceWithRepeatingUnit(Molecule molecule, int sgroupIndex) {
		Sgroup sgroup = molecule.getSgroup(sgroupIndex);

		RepeatingUnitSgroup rusgroup = new RepeatingUnitSgroup(molecule,
				2);
		
		// The replacement keeps the old connectivity and parent link and gets subscript "n" and
		// the same atoms.
		rusgroup.setConnectivity(sgroup.getConnectivity());
		rusgroup.setSubscript("n");
		
		for (int s = 0; s < sgroup.getAtomCount(); s++) {
			rusgroup.add(sgroup.getAtom(s));
		}
		
		if (sgroup.getParentSgroup() != null) {
			sgroup.getParentSgroup().addChildSgroup(rusgroup);
		}

		molecule.addSgroup(rusgroup, true);
		molecule.ungroupSgroup(sgroup);
	}


	
	/**
	 * Adds a star atom bonded to each of the given end atoms. The star atoms are
	 * added to the parent sgroup if there is one.
	 * @param index
	 * @param matoms Molatoms at the ends
	 */
	private void addStarAtoms(Molecule molecule, int index, MolAtom[] matoms) {
		
		Sgroup sg = molecule.getSgroup(index);
		Sgroup parent = null;
		if(sg.getParentSgroup() != null) 
			parent = sg.getParentSgroup();
		
		
		// One star atom is bonded to each end atom, so two ends produce two stars.
		int star_atno = MolAtom.numOf("*");

		for(int i = 0;i < matoms.length;i ++) {
			MolAtom star = new MolAtom(star_atno);
			MolBond star_bond = new MolBond(star, matoms[i]);
			molecule.add(star);
			molecule.add(star_bond);
			if(parent != null) {
				parent.add(star);
			}
		}
	}


	// ////////////////////////////////////////////////////////////////
	// //
	//
	// Methods for locating the terminal atoms of monomers.
	//
	//
	// //////////////////////////////////////////////////////////////////

	
	private MolAtom[] findEndpointAtoms(Molecule molecule, Sgroup sgroup) {

		// cl monomer
		MolAtom terminal_atom_cl = findTerminalAtom(sgroup, true, null);
		if (terminal_atom_cl == null) {
			return null;
		}
		// n or s monomer
		MolAtom terminal_atom_ns = findTerminalAtom(sgroup, false,
				terminal_atom_cl);

		if (terminal_atom_ns == null) {
			// Fallback: a nitrogen with at least one implicit hydrogen that is not the first end.
			terminal_atom_ns = findNitrogenNeighbour(sgroup, terminal_atom_cl);
			if (terminal_atom_ns == null || terminal_atom_ns == terminal_atom_cl) {
				return null;
			}
		}

		// The chlorine atom is removed and its single neighbour becomes the second end, so the
		// result is the other end atom and the chlorine's neighbour.
		MolAtom oAtom = terminal_atom_cl.getBond(0).getOtherAtom(terminal_atom_cl);
		molecule.removeAtom(terminal_atom_cl);
		return new MolAtom[] { terminal_atom_ns, oAtom };
	}

	
	private MolAtom findNitrogenNeighbour(Sgroup sgroup, MolAtom terminal_cl) {
		int terminals[] = new int[] { 7 };
		for (int i = 0; i < sgroup.getAtomCount(); i++) {
			MolAtom ma = sgroup.getAtom(i);
			if (!Ints.contains(terminals, ma.getAtno())) {
				continue;
			}
			if (ma.getImplicitHcount() >= 1 && ma != terminal_cl) {
				return ma;
			}
		}
		return null;
	}


	/**
	 * First looks for chlorine, or nitrogen and sulfur, with exactly one bond of type 1; failing
	 * that, any such oxygen. otherTerminalAtom is excluded so the two ends differ.
	 */
	private MolAtom findTerminalAtom(Sgroup sgroup, boolean chlorine, MolAtom otherTerminalAtom) {

		int cl_n = 17;
		int[] chlorine_terminal = new int[] { cl_n };

		int n_n = 7;
		int sulfur_n = 16;
		int[] sulfur_oxygen_terminal = new int[] { n_n, sulfur_n };

		int terminals[] = (chlorine) ? chlorine_terminal : sulfur_oxygen_terminal; 
				
		for (int i = 0; i < sgroup.getAtomCount(); i++) {
			MolAtom ma = sgroup.getAtom(i);
			if (!Ints.contains(terminals, ma.getAtno())) {
				continue;
			}
			if (ma.getBondCount() == 1 && ma.getBond(0).getType() == 1 && ma != otherTerminalAtom) {
				return ma;
			}
		}
		
		for (int i = 0; i < sgroup.getAtomCount(); i++) {
			MolAtom terminal_trial = sgroup.getAtom(i);
			if (terminal_trial.getAtno() == 8	&& terminal_trial.getBondCount() == 1
					&& terminal_trial.getBond(0).getType() == 1
					&& terminal_trial != otherTerminalAtom) 
				return terminal_trial;
		}
		
		return null;
	}


	private MolAtom[] findDoubleBondedCarbons(Sgroup sgroup) {
		
		for (int i = 0; i < sgroup.getAtomCount(); i++) {
			MolAtom ma = sgroup.getAtom(i);
			
			if (ma.getAtno() != 6 || ma.getBondCount() != 1) {
				continue;
			}

			MolBond mb = ma.getBond(0);
			// The bond is changed to type 1 before returning, so the molecule is modified once a
			// match is found.
			if (mb.getType() == 2) {
				MolAtom other_atom = mb.getOtherAtom(ma);
				if (other_atom.getAtno() == 6) {
					mb.setType(1);
					return new MolAtom[] { mb.getAtom1(),	mb.getAtom2() };
				}
			}
		}

		return null;
	}
	
	
	public int getOrigAtomNum() {
		if(atoms == null) 
			return 0;
		return atoms.length;
	}
	
	
}
