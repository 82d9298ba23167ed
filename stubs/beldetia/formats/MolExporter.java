/* Working replacement for the toolkit's molecule exporter (beldetia.formats.MolExporter), written from its callers in
   beldetia SSS. CXSMILES through CDK's SmilesGenerator; SMARTS written from the model's query strings. Other
   formats are not supported. */
package beldetia.formats;

import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RxnMolecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes molecules as text: "cxsmiles", "smarts" and "cxsmarts" (the same SMARTS).
 */
public class MolExporter {

    private MolExporter() {
    }

    /**
     * Writes a molecule in the given format.
     * @param mol the molecule
     * @param fmt "cxsmiles", "smarts" or "cxsmarts"
     * @return the text
     * @throws IOException if the format is not supported or the molecule cannot be written in it
     */
    public static String exportToFormat(Molecule mol, String fmt) throws IOException {
        if (fmt.equals("cxsmiles")) {
            int flavor = SmiFlavor.Isomeric | SmiFlavor.UseAromaticSymbols | SmiFlavor.CxSmiles;
            if (mol instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule) mol;
                return smiles(rxn.getReactants(), flavor) + ">" + smiles(rxn.getAgents(), flavor) + ">"
                        + smiles(rxn.getProducts(), flavor);
            }
            return smiles(new MoleculeGraph[] {mol}, flavor);
        }
        if (fmt.equals("smarts") || fmt.equals("cxsmarts")) {
            if (mol instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule) mol;
                return smarts(rxn.getReactants()) + ">" + smarts(rxn.getAgents()) + ">" + smarts(rxn.getProducts());
            }
            return new SmartsWriter(mol).write();
        }
        throw new IOException("format not supported: " + fmt);
    }

    private static String smiles(MoleculeGraph[] parts, int flavor) throws IOException {
        StringBuilder sb = new StringBuilder();
        SmilesGenerator gen = new SmilesGenerator(flavor);
        for (MoleculeGraph g : parts) {
            if (g.getAtomCount() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            try {
                sb.append(gen.create(CDKConverter.toCDK(g)));
            } catch (CDKException e) {
                throw new IOException("SMILES cannot be written: " + e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    private static String smarts(MoleculeGraph[] parts) {
        StringBuilder sb = new StringBuilder();
        for (MoleculeGraph g : parts) {
            if (g.getAtomCount() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(new SmartsWriter(g).write());
        }
        return sb.toString();
    }

    /**
     * Writes a SMARTS by a depth first walk: atom and bond query strings where present, else expressions built from the
     * atoms and bond types.
     */
    private static final class SmartsWriter {

        private final MoleculeGraph mol;
        private final int n;
        private final int[] order;
        private final List<List<MolBond>> children = new ArrayList<List<MolBond>>();
        private final List<List<MolBond>> closures = new ArrayList<List<MolBond>>();
        private final List<MolBond> openRings = new ArrayList<MolBond>();
        private final StringBuilder sb = new StringBuilder();
        private int counter;

        SmartsWriter(MoleculeGraph mol) {
            this.mol = mol;
            this.n = mol.getAtomCount();
            this.order = new int[n];
            for (int i = 0; i < n; i++) {
                order[i] = -1;
                children.add(new ArrayList<MolBond>());
                closures.add(new ArrayList<MolBond>());
            }
        }

        String write() {
            for (int i = 0; i < n; i++) {
                if (order[i] < 0) {
                    walk(i, null);
                    if (sb.length() > 0) {
                        sb.append('.');
                    }
                    writeAtom(i);
                }
            }
            return sb.toString();
        }

        private void walk(int i, MolBond from) {
            order[i] = counter++;
            MolAtom a = mol.getAtom(i);
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                if (b == from) {
                    continue;
                }
                int j = mol.indexOf(b.getOtherAtom(a));
                if (j < 0) {
                    continue;
                }
                if (order[j] < 0) {
                    children.get(i).add(b);
                    walk(j, b);
                } else if (order[j] < order[i] && !closures.get(j).contains(b)) {
                    closures.get(j).add(b);
                    closures.get(i).add(b);
                }
            }
        }

        private void writeAtom(int i) {
            MolAtom a = mol.getAtom(i);
            sb.append(atomExpression(a));
            for (MolBond b : closures.get(i)) {
                int ring = openRings.indexOf(b);
                if (ring < 0) {
                    ring = openRings.indexOf(null);
                    if (ring < 0) {
                        ring = openRings.size();
                        openRings.add(b);
                    } else {
                        openRings.set(ring, b);
                    }
                    sb.append(bondExpression(b));
                } else {
                    openRings.set(ring, null);
                }
                int number = ring + 1;
                sb.append(number < 10 ? String.valueOf(number) : "%" + number);
            }
            List<MolBond> ch = children.get(i);
            for (int k = 0; k < ch.size(); k++) {
                MolBond b = ch.get(k);
                boolean branch = k < ch.size() - 1;
                if (branch) {
                    sb.append('(');
                }
                sb.append(bondExpression(b));
                writeAtom(mol.indexOf(b.getOtherAtom(a)));
                if (branch) {
                    sb.append(')');
                }
            }
        }

        private static boolean isAromatic(MolAtom a) {
            for (int k = 0; k < a.getBondCount(); k++) {
                if (a.getBond(k).getType() == 4) {
                    return true;
                }
            }
            return false;
        }

        private static String atomExpression(MolAtom a) {
            String q = a.getQuerystr();
            if (q != null) {
                return q.matches("Cl|Br|[BCNOPSFIbcnops*Aa]") ? q : "[" + q + "]";
            }
            int atno = a.getAtno();
            if (atno == 128 || atno == 129) {
                StringBuilder e = new StringBuilder("[");
                int[] list = a.getList();
                for (int k = 0; list != null && k < list.length; k++) {
                    if (k > 0) {
                        e.append(atno == 128 ? "," : ";");
                    }
                    e.append(atno == 128 ? "#" : "!#").append(list[k]);
                }
                return e.append(']').toString();
            }
            if (atno == 132) {
                return "[!#6;!#1]";
            }
            String sym = PeriodicSystem.getSymbol(atno);
            if (sym == null) {
                return "*";
            }
            boolean aromatic = isAromatic(a);
            if (aromatic) {
                sym = sym.toLowerCase();
            }
            int charge = a.getCharge();
            if (charge == 0 && a.getMassno() == 0 && sym.matches("Cl|Br|[BCNOPSFIbcnops]")) {
                return sym;
            }
            StringBuilder e = new StringBuilder("[");
            if (a.getMassno() != 0) {
                e.append(a.getMassno());
            }
            e.append(atno == 1 ? "#1" : sym);
            if (charge != 0) {
                e.append(charge > 0 ? "+" : "-").append(Math.abs(charge));
            }
            return e.append(']').toString();
        }

        private static String bondExpression(MolBond b) {
            String q = b.getQuerystr();
            if (q != null) {
                return q;
            }
            switch (b.getType()) {
                case 1:
                    return isAromatic(b.getAtom1()) || isAromatic(b.getAtom2()) ? "-" : "";
                case 2:
                    return "=";
                case 3:
                    return "#";
                case 4:
                    return b.getAtom1().getQuerystr() == null && b.getAtom2().getQuerystr() == null ? "" : ":";
                case 5:
                    return "-,=";
                case 6:
                    return "-,:";
                case 7:
                    return "=,:";
                default:
                    return "~";
            }
        }
    }
}
