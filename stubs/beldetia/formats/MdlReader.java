/* Working replacement for the toolkit's MDL molfile reader (part of beldetia.formats.MolImporter), written from the callers
   of MolImporter in beldetia SSS. Reads V2000 connection tables with their query features; rxn files and R-group files are
   put together from them in MolImporter. */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import org.openscience.cdk.config.Isotopes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one V2000 connection table into a molecule: atoms, charges, isotopes, radicals, coordinates, bonds with query types,
 * ring/chain topology (a SMARTS bond expression: the type and "@" or "!@") and wedges, atom lists (128, NOT lists 129),
 * A (131), Q (132), R# (134 with its R-group number), aliases and other
 * pseudo atoms (136), query properties (H from the atom block, "rb" from M  RBC, "s" from M  SUB, "u" from M  UNS; 0 is off,
 * -1 becomes 0 and -2, "as drawn", is kept for the search to resolve) and the
 * chiral flag, and the S-groups the search reads (superatom, multiple group, polymer, mixture and data S-groups, see
 * {@link #readSgroupLine}). R-group attachment points (M  APO) and R-logic (M  LOG) are collected for the R-group file reader;
 * the attachment order of the ligands of an R atom (M  AAL) is set on the atom.
 * Implicit hydrogens follow the MDL valence model.
 */
final class MdlReader {

    /** The molecule read. */
    Molecule mol;
    /** M  APO entries: {atom index, attachment value 1, 2 or 3}. */
    final List<int[]> attachments = new ArrayList<int[]>();
    /** M  LOG entries: {rgroup, if-then rgroup, restH, occurrence}. */
    final List<String[]> logic = new ArrayList<String[]>();
    /** The index of the line after M  END. */
    int next;
    /** M  CRS entries: S-group index to its crossing bond correspondence (bond numbers, 1-based). */
    private final Map<Integer, int[]> correspondence = new HashMap<Integer, int[]>();

    private MdlReader() {
    }

    /**
     * Reads a molfile: three header lines, then the connection table.
     * @param lines the lines
     * @param start the index of the first header line
     * @return the reader holding the molecule
     * @throws MolFormatException if the connection table is not valid
     */
    static MdlReader readMolfile(List<String> lines, int start) throws MolFormatException {
        if (lines.size() < start + 4) {
            throw new MolFormatException("molfile too short");
        }
        MdlReader r = readCtab(lines, start + 3);
        String name = lines.get(start).trim();
        if (!name.isEmpty()) {
            r.mol.setName(name);
        }
        String program = lines.get(start + 1);
        if (program.length() >= 22 && program.substring(20, 22).equals("3D") && r.mol.getDim() == 2) {
            r.mol.setDim(3);
        }
        return r;
    }

    /**
     * Reads a connection table from its counts line to M  END.
     * @param lines the lines
     * @param countsLine the index of the counts line
     * @return the reader holding the molecule
     * @throws MolFormatException if the connection table is not valid
     */
    static MdlReader readCtab(List<String> lines, int countsLine) throws MolFormatException {
        MdlReader r = new MdlReader();
        try {
            r.parse(lines, countsLine);
        } catch (RuntimeException e) {
            throw new MolFormatException("invalid molfile: " + e, e);
        }
        return r;
    }

    private void parse(List<String> lines, int countsLine) throws MolFormatException {
        String counts = lines.get(countsLine);
        if (counts.contains("V3000")) {
            throw new MolFormatException("V3000 molfiles: not supported");
        }
        int natoms = intAt(counts, 0, 3);
        int nbonds = intAt(counts, 3, 6);
        int nlists = intAt(counts, 6, 9);
        boolean chiral = intAt(counts, 12, 15) == 1;
        mol = new Molecule();
        int line = countsLine + 1;
        int[] valenceField = new int[natoms];
        int[] massDiff = new int[natoms];
        boolean hasCoords = false;
        boolean hasZ = false;
        for (int i = 0; i < natoms; i++) {
            String l = lines.get(line++);
            double x = Double.parseDouble(l.substring(0, 10).trim());
            double y = Double.parseDouble(l.substring(10, 20).trim());
            double z = Double.parseDouble(l.substring(20, 30).trim());
            hasCoords |= x != 0 || y != 0 || z != 0;
            hasZ |= z != 0;
            String sym = field(l, 31, 34);
            MolAtom a = new MolAtom(atomicNumber(sym), x, y, z);
            if (sym.equals("D") || sym.equals("T")) {
                a.setMassno(sym.equals("D") ? 2 : 3);
            } else if (a.getAtno() == 136) {
                a.setAliasstr(sym);
            }
            massDiff[i] = intAt(l, 34, 36);
            int chg = intAt(l, 36, 39);
            if (chg == 4) {
                a.setRadical(1);
            } else if (chg >= 1 && chg <= 7) {
                a.setCharge(4 - chg);
            }
            int hcount = intAt(l, 42, 45);
            if (hcount > 0) {
                a.setQProp("H", hcount - 1);
            }
            valenceField[i] = intAt(l, 48, 51);
            if (valenceField[i] != 0) {
                a.setValenceProp(valenceField[i] == 15 ? 0 : valenceField[i]);
            }
            mol.add(a);
        }
        for (int i = 0; i < nbonds; i++) {
            String l = lines.get(line++);
            MolAtom a1 = mol.getAtom(intAt(l, 0, 3) - 1);
            MolAtom a2 = mol.getAtom(intAt(l, 3, 6) - 1);
            int type = intAt(l, 6, 9);
            int stereo = intAt(l, 9, 12);
            MolBond b = new MolBond(a1, a2, type == 8 ? 0 : type);
            b.setReactingCenter(intAt(l, 18, 21));
            setTopology(b, type, intAt(l, 15, 18));
            if (type == 1) {
                if (stereo == 1) {
                    b.setFlags(0x10);
                } else if (stereo == 6) {
                    b.setFlags(0x20);
                } else if (stereo == 4) {
                    b.setFlags(0x30);
                }
            } else if (type == 2 && stereo == 3) {
                b.setFlags(0x30);
            }
            mol.add(b);
        }
        for (int i = 0; i < nlists; i++) {
            // old style atom list block: aaa kSSSSn 111 222 ...
            String[] t = lines.get(line++).trim().split("\\s+");
            int n = Integer.parseInt(t[2]);
            int[] list = new int[n];
            for (int k = 0; k < n; k++) {
                list[k] = Integer.parseInt(t[3 + k]);
            }
            setList(mol.getAtom(Integer.parseInt(t[0]) - 1), list, t[1].equals("T"));
        }
        boolean chargesReset = false;
        boolean[] isotopeSet = new boolean[natoms];
        Map<Integer, List<Integer>> alsLists = new HashMap<Integer, List<Integer>>();
        Map<Integer, Sgroup> sgroups = new TreeMap<Integer, Sgroup>();
        Map<Integer, StringBuilder> sgroupData = new HashMap<Integer, StringBuilder>();
        while (true) {
            if (line >= lines.size()) {
                throw new MolFormatException("M  END missing");
            }
            String l = lines.get(line++);
            if (l.startsWith("M  END")) {
                break;
            }
            if (l.startsWith("A  ")) {
                MolAtom a = mol.getAtom(Integer.parseInt(l.substring(3).trim()) - 1);
                String alias = lines.get(line++).trim();
                if (a.getAtno() == 136 || a.getAtno() == 131 || a.getAtno() == 134 && a.getRgroup() == 0) {
                    a.setAtno(136);
                }
                a.setAliasstr(alias);
                continue;
            }
            if (!l.startsWith("M  ")) {
                continue;
            }
            String key = l.substring(3, Math.min(6, l.length()));
            String[] t = l.trim().split("\\s+");
            if (key.equals("CHG") || key.equals("RAD")) {
                if (!chargesReset) {
                    for (int i = 0; i < natoms; i++) {
                        mol.getAtom(i).setCharge(0);
                        mol.getAtom(i).setRadical(0);
                    }
                    chargesReset = true;
                }
            }
            if (key.equals("ALS")) {
                // M  ALS aaannn e 11112222...
                int atom = intAt(l, 7, 10) - 1;
                int n = intAt(l, 10, 13);
                boolean not = l.charAt(14) == 'T';
                int[] list = new int[n];
                for (int k = 0; k < n; k++) {
                    int from = 16 + 4 * k;
                    list[k] = PeriodicSystem.getAtomicNumber(l.substring(from, Math.min(from + 4, l.length())).trim());
                }
                setList(mol.getAtom(atom), list, not);
                continue;
            }
            if (key.startsWith("S") && !key.equals("SUB") || key.equals("CRS")) {
                readSgroupLine(key, l, t, sgroups, sgroupData);
                continue;
            }
            if (key.equals("LIN")) {
                // M  LIN  n aaa vvv bb1 bb2 ...: link atom, maximum repetitions, its two outer neighbours
                for (int k = 0; 6 + 4 * k < t.length; k++) {
                    mol.getAtom(Integer.parseInt(t[3 + 4 * k]) - 1).setMaxRepetitions(Integer.parseInt(t[4 + 4 * k]));
                }
                continue;
            }
            if (key.equals("AAL")) {
                // M  AAL aaa nnn lll vvv ...: the ligands of R atom aaa, each with its attachment order
                MolAtom[] ligands = new MolAtom[Integer.parseInt(t[3])];
                for (int k = 0; k < ligands.length; k++) {
                    ligands[Integer.parseInt(t[5 + 2 * k]) - 1] = mol.getAtom(Integer.parseInt(t[4 + 2 * k]) - 1);
                }
                mol.getAtom(Integer.parseInt(t[2]) - 1).setLigandOrder(ligands);
                continue;
            }
            if (key.equals("LOG")) {
                // M  LOG  1 rrr iii hhh ooo...
                String occurrence = l.length() > 22 ? l.substring(22).trim() : "";
                logic.add(new String[] {t[3], t[4], t[5], occurrence});
                continue;
            }
            if (t.length < 3 || !t[2].matches("\\d+")) {
                continue;
            }
            int n = Integer.parseInt(t[2]);
            for (int k = 0; k < n && 4 + 2 * k < t.length; k++) {
                int idx = Integer.parseInt(t[3 + 2 * k]) - 1;
                int v = Integer.parseInt(t[4 + 2 * k]);
                MolAtom a = mol.getAtom(idx);
                if (key.equals("CHG")) {
                    a.setCharge(v);
                } else if (key.equals("RAD")) {
                    // MDL codes 1 singlet, 2 doublet, 3 triplet: the model counts unpaired electrons, as CDK reads them
                    a.setRadical(v == 2 ? 1 : v == 1 || v == 3 ? 2 : 0);
                } else if (key.equals("ISO")) {
                    a.setMassno(v);
                    isotopeSet[idx] = true;
                } else if (key.equals("RGP")) {
                    a.setAtno(134);
                    a.setRgroup(v);
                } else if (key.equals("RBC") && v != 0) {
                    a.setQProp("rb", v == -1 ? 0 : v);
                } else if (key.equals("SUB") && v != 0) {
                    a.setQProp("s", v == -1 ? 0 : v);
                } else if (key.equals("UNS")) {
                    if (v == 1) {
                        a.setQProp("u", 1);
                    }
                } else if (key.equals("APO")) {
                    attachments.add(new int[] {idx, v});
                }
            }
        }
        next = line;
        for (Map.Entry<Integer, Sgroup> e : sgroups.entrySet()) {
            StringBuilder data = sgroupData.get(e.getKey());
            if (data != null) {
                ((DataSgroup) e.getValue()).setData(data.toString().trim());
            }
            int[] corr = correspondence.get(e.getKey());
            if (corr != null && e.getValue() instanceof RepeatingUnitSgroup) {
                MolBond[] pairs = new MolBond[corr.length];
                for (int k = 0; k < corr.length; k++) {
                    pairs[k] = mol.getBond(corr[k] - 1);
                }
                setFlipping((RepeatingUnitSgroup) e.getValue(), pairs);
            }
            mol.addSgroup(e.getValue());
        }
        for (int i = 0; i < natoms; i++) {
            MolAtom a = mol.getAtom(i);
            if (massDiff[i] != 0 && !isotopeSet[i] && a.getAtno() >= 1 && a.getAtno() <= 108) {
                try {
                    a.setMassno(Isotopes.getInstance().getMajorIsotope(a.getAtno()).getMassNumber() + massDiff[i]);
                } catch (IOException e) {
                    throw new MolFormatException("isotope data not available", e);
                }
            }
        }
        for (int i = 0; i < natoms; i++) {
            MolAtom a = mol.getAtom(i);
            a.setImplicitHcount(implicitH(a, valenceField[i]));
        }
        mol.setDim(hasZ ? 3 : hasCoords ? 2 : 0);
        mol.setAbsStereo(chiral);
    }

    /**
     * Reads an S-group line: M  STY (SUP 1, MUL 0, SRU 2, MON 3, COP 11, DAT 10, COM 12, MIX 13, FOR 14; other types are
     * not read), SAL atoms, SCN connectivity (HH 1, HT 2, EU 3), SST subtype (ALT 1, RAN 2, BLK 3), SNC component number,
     * CRS crossing bond correspondence (see {@link #setFlipping}), SMT subscript, SPL parent, SDS EXP expanded state, SDT
     * field name and query operator, SCD and SED data. Other S-group lines and lines of S-groups not read are skipped.
     */
    private void readSgroupLine(String key, String l, String[] t, Map<Integer, Sgroup> sgroups,
            Map<Integer, StringBuilder> sgroupData) {
        if (key.equals("STY")) {
            for (int k = 3; k + 1 < t.length; k += 2) {
                Sgroup sg = newSgroup(t[k + 1]);
                if (sg != null) {
                    sgroups.put(Integer.valueOf(t[k]), sg);
                }
            }
        } else if (key.equals("SCN") || key.equals("SPL") || key.equals("SST") || key.equals("SNC")) {
            for (int k = 3; k + 1 < t.length; k += 2) {
                Sgroup sg = sgroups.get(Integer.valueOf(t[k]));
                if (sg == null) {
                    continue;
                }
                if (key.equals("SCN")) {
                    sg.setConnectivity(code(t[k + 1], "HH", "HT", "EU"));
                } else if (key.equals("SST")) {
                    sg.setSubType(code(t[k + 1], "ALT", "RAN", "BLK"));
                } else if (key.equals("SNC")) {
                    sg.setComponentNumber(Integer.parseInt(t[k + 1]));
                } else {
                    Sgroup parent = sgroups.get(Integer.valueOf(t[k + 1]));
                    if (parent != null) {
                        parent.addChildSgroup(sg);
                    }
                }
            }
        } else if (key.equals("SDS")) {
            for (int k = 4; k < t.length && t[2].equals("EXP"); k++) {
                Sgroup sg = sgroups.get(Integer.valueOf(t[k]));
                if (sg != null) {
                    sg.setXState(1);
                }
            }
        } else {
            Sgroup sg = t.length > 2 && t[2].matches("\\d+") ? sgroups.get(Integer.valueOf(t[2])) : null;
            if (sg == null) {
                return;
            }
            if (key.equals("SAL")) {
                for (int k = 4; k < t.length; k++) {
                    sg.add(mol.getAtom(Integer.parseInt(t[k]) - 1));
                }
            } else if (key.equals("CRS")) {
                int[] bonds = new int[t.length - 4];
                for (int k = 4; k < t.length; k++) {
                    bonds[k - 4] = Integer.parseInt(t[k]);
                }
                correspondence.put(Integer.valueOf(t[2]), bonds);
            } else if (key.equals("SMT")) {
                sg.setSubscript(field(l, 11, l.length()));
            } else if (key.equals("SDT") && sg instanceof DataSgroup) {
                ((DataSgroup) sg).setFieldName(field(l, 11, 41));
                String op = field(l, 65, 80);
                ((DataSgroup) sg).setQueryOp(op.isEmpty() ? null : op);
            } else if ((key.equals("SCD") || key.equals("SED")) && sg instanceof DataSgroup) {
                StringBuilder data = sgroupData.get(Integer.valueOf(t[2]));
                if (data == null) {
                    data = new StringBuilder();
                    sgroupData.put(Integer.valueOf(t[2]), data);
                }
                data.append(l.length() > 11 ? l.substring(11) : "");
            }
        }
    }

    /**
     * Reads the SGROUP block of a V3000 connection table into the S-groups the V2000 lines make: the type, ATOMS,
     * SUBTYPE, CONNECT, LABEL or MULT (subscript), PARENT, COMPNO, ESTATE=E (expanded), XBCORR (crossing bond
     * correspondence), FIELDNAME, QUERYOP and FIELDDATA. Crossing bonds (XBONDS) follow from the atoms, as in the model.
     * Atoms and bonds are referred to by their ids in the ATOM and BOND blocks.
     * @param mol the molecule of the connection table, with its atoms and bonds in the order of the file
     * @param text the molfile with its continuation lines joined
     */
    static void readV3000Sgroups(Molecule mol, String text) {
        String block = v3000Block(text, "SGROUP");
        if (block.isEmpty()) {
            return;
        }
        Map<String, Integer> atoms = v3000Ids(text, "ATOM");
        Map<String, Integer> bonds = v3000Ids(text, "BOND");
        MdlReader r = new MdlReader();
        r.mol = mol;
        Map<Integer, Sgroup> sgroups = new TreeMap<Integer, Sgroup>();
        Map<Sgroup, Integer> parents = new HashMap<Sgroup, Integer>();
        Pattern keyword = Pattern.compile("(\\w+)=(\\([^)]*\\)|\"(?:[^\"]|\"\")*\"|\\S+)");
        for (String l : block.split("\n")) {
            // M  V30 index type external-index keywords
            String[] t = l.substring(6).trim().split("\\s+", 4);
            Sgroup sg = r.newSgroup(t[1]);
            if (sg == null) {
                continue;
            }
            sgroups.put(Integer.valueOf(t[0]), sg);
            StringBuilder data = new StringBuilder();
            MolBond[] pairs = null;
            Matcher f = keyword.matcher(t.length > 3 ? t[3] : "");
            while (f.find()) {
                String key = f.group(1);
                String v = f.group(2);
                String[] list = v.startsWith("(") ? v.substring(1, v.length() - 1).trim().split("\\s+") : new String[0];
                if (v.startsWith("\"")) {
                    v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
                }
                if (key.equals("ATOMS")) {
                    for (int k = 1; k < list.length; k++) {
                        sg.add(mol.getAtom(atoms.get(list[k])));
                    }
                } else if (key.equals("XBCORR")) {
                    pairs = new MolBond[list.length - 1];
                    for (int k = 1; k < list.length; k++) {
                        pairs[k - 1] = mol.getBond(bonds.get(list[k]));
                    }
                } else if (key.equals("SUBTYPE")) {
                    sg.setSubType(code(v, "ALT", "RAN", "BLK"));
                } else if (key.equals("CONNECT")) {
                    sg.setConnectivity(code(v, "HH", "HT", "EU"));
                } else if (key.equals("LABEL") || key.equals("MULT")) {
                    sg.setSubscript(v);
                } else if (key.equals("PARENT")) {
                    parents.put(sg, Integer.valueOf(v));
                } else if (key.equals("COMPNO")) {
                    sg.setComponentNumber(Integer.parseInt(v));
                } else if (key.equals("ESTATE") && v.equals("E")) {
                    sg.setXState(1);
                } else if (key.equals("FIELDNAME") && sg instanceof DataSgroup) {
                    ((DataSgroup) sg).setFieldName(v);
                } else if (key.equals("QUERYOP") && sg instanceof DataSgroup) {
                    ((DataSgroup) sg).setQueryOp(v.isEmpty() ? null : v);
                } else if (key.equals("FIELDDATA") && sg instanceof DataSgroup) {
                    data.append(v);
                }
            }
            if (sg instanceof DataSgroup && data.length() > 0) {
                ((DataSgroup) sg).setData(data.toString().trim());
            }
            if (pairs != null && sg instanceof RepeatingUnitSgroup) {
                setFlipping((RepeatingUnitSgroup) sg, pairs);
            }
        }
        for (Sgroup sg : sgroups.values()) {
            Sgroup parent = parents.containsKey(sg) ? sgroups.get(parents.get(sg)) : null;
            if (parent != null) {
                parent.addChildSgroup(sg);
            }
            mol.addSgroup(sg);
        }
    }

    /**
     * Reads the reacting center marks (RXCTR) of the bond lines of a V3000 connection table.
     * @param mol the molecule of the connection table, with its bonds in the order of the file
     * @param text the connection table with its continuation lines joined
     */
    static void readV3000ReactingCenters(MoleculeGraph mol, String text) {
        String[] lines = v3000Lines(text, "BOND");
        for (int i = 0; i < lines.length; i++) {
            Matcher m = Pattern.compile("RXCTR=(-?\\d+)").matcher(lines[i]);
            if (m.find()) {
                mol.getBond(i).setReactingCenter(Integer.parseInt(m.group(1)));
            }
        }
    }

    /**
     * Reads the query features of the atom and bond lines of a V3000 connection table, as the V2000 lines give them: A, Q,
     * atom lists and NOT lists, RBCNT, SUBST, UNSAT, HCOUNT (-1 is H0) and VAL (-1 is 0) of the atoms, the query bond types
     * (5 to 8) and TOPO of the bonds. The atoms of aromatic and query bonds, which CDK gives no hydrogens, get the implicit
     * hydrogens of the MDL valence model.
     * @param mol the molecule of the connection table, with its atoms and bonds in the order of the file
     * @param text the connection table with its continuation lines joined
     */
    static void readV3000Queries(MoleculeGraph mol, String text) {
        String[] lines = v3000Lines(text, "ATOM");
        for (int i = 0; i < lines.length; i++) {
            MolAtom a = mol.getAtom(i);
            Matcher m = Pattern.compile("^ *\\d+ +(NOT )?(\\[(.*)\\]|A|Q) ").matcher(lines[i].substring(6));
            if (m.find()) {
                a.setAliasstr(null);
                if (m.group(3) == null) {
                    a.setAtno(m.group(2).equals("A") ? 131 : 132);
                } else {
                    String[] symbols = m.group(3).split(",");
                    int[] list = new int[symbols.length];
                    for (int k = 0; k < list.length; k++) {
                        list[k] = PeriodicSystem.getAtomicNumber(symbols[k].trim());
                    }
                    setList(a, list, m.group(1) != null);
                }
            }
            m = Pattern.compile(" (RBCNT|SUBST|UNSAT|HCOUNT|VAL)=(-?\\d+)").matcher(lines[i]);
            while (m.find()) {
                int v = Integer.parseInt(m.group(2));
                String key = m.group(1);
                if (key.equals("VAL") && v != 0) {
                    a.setValenceProp(v == -1 ? 0 : v);
                } else if (key.equals("UNSAT") && v == 1) {
                    a.setQProp("u", 1);
                } else if (!key.equals("UNSAT") && v != 0) {
                    a.setQProp(key.equals("RBCNT") ? "rb" : key.equals("SUBST") ? "s" : "H", v == -1 ? 0 : v);
                }
            }
        }
        lines = v3000Lines(text, "BOND");
        for (int i = 0; i < lines.length; i++) {
            int type = Integer.parseInt(lines[i].substring(6).trim().split("\\s+")[1]);
            if (type >= 5) {
                mol.getBond(i).setType(type == 8 ? 0 : type);
            }
            for (int k = 0; type >= 4 && k < 2; k++) {
                MolAtom a = k == 0 ? mol.getBond(i).getAtom1() : mol.getBond(i).getAtom2();
                int val = a.getValenceProp();
                a.setImplicitHcount(implicitH(a, val < 0 ? 0 : val == 0 ? 15 : val));
            }
            Matcher m = Pattern.compile(" TOPO=(\\d)").matcher(lines[i]);
            setTopology(mol.getBond(i), type, m.find() ? Integer.parseInt(m.group(1)) : 0);
        }
    }

    /**
     * Sets the ring (1) or chain (2) topology of a query bond as its SMARTS bond expression: the molfile bond type and
     * "@" or "!@".
     */
    private static void setTopology(MolBond b, int type, int topology) {
        if (topology == 1 || topology == 2) {
            String[] smarts = {"~", "-", "=", "#", ":", "-,=", "-,:", "=,:", "~"};
            b.setQuerystr(smarts[type] + (topology == 1 ? ";@" : ";!@"));
        }
    }

    /**
     * The text between the first "M  V30 BEGIN name" line and its "M  V30 END name" line.
     * @param text V3000 text with its continuation lines joined
     * @param name the block name (ATOM, BOND, SGROUP, REACTANT, ...)
     * @return the lines of the block, "" if there is none
     */
    static String v3000Block(String text, String name) {
        Matcher block = Pattern.compile("M  V30 BEGIN " + name + "\n(.*?)M  V30 END " + name, Pattern.DOTALL).matcher(text);
        return block.find() ? block.group(1) : "";
    }

    /** The lines of the first V3000 block of that name, none if there is no such block. */
    private static String[] v3000Lines(String text, String name) {
        String block = v3000Block(text, name);
        return block.isEmpty() ? new String[0] : block.split("\n");
    }

    /** The ids of the lines of a V3000 block (ATOM or BOND) to their 0-based positions. */
    private static Map<String, Integer> v3000Ids(String text, String name) {
        Map<String, Integer> ids = new HashMap<String, Integer>();
        for (String l : v3000Lines(text, name)) {
            ids.put(l.substring(6).trim().split("\\s+")[0], ids.size());
        }
        return ids;
    }

    /** The 1-based position of a code among the given names (case ignored), 0 if it is none of them. */
    private static int code(String value, String... names) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(value)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Records the flip state of a ladder-type repeating unit from its crossing bond correspondence, given as (head bond,
     * tail bond) pairs: flipped if the first head bond of the unit pairs with its second tail bond.
     */
    private static void setFlipping(RepeatingUnitSgroup sg, MolBond[] pairs) {
        MolBond head = sg.getHeadCrossingBonds()[0];
        MolBond tail = sg.getTailCrossingBonds()[1];
        for (int k = 0; k + 1 < pairs.length; k += 2) {
            if (pairs[k] == head && pairs[k + 1] == tail || pairs[k] == tail && pairs[k + 1] == head) {
                sg.setFlipping(1);
            }
        }
    }

    private Sgroup newSgroup(String type) {
        if (type.equals("SRU")) {
            return new RepeatingUnitSgroup(mol, 2);
        } else if (type.equals("DAT")) {
            return new DataSgroup(mol);
        }
        String[] names = {"MUL", "SUP", "MON", "COP", "COM", "MIX", "FOR"};
        int[] codes = {0, 1, 3, 11, 12, 13, 14};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(type)) {
                return new Sgroup(mol, codes[i]);
            }
        }
        return null;
    }

    private static void setList(MolAtom a, int[] list, boolean not) {
        a.setAtno(not ? 129 : 128);
        a.setList(list);
    }

    /**
     * The atom number of a molfile atom symbol.
     */
    private static int atomicNumber(String sym) {
        if (sym.equals("L")) {
            return 128;
        } else if (sym.equals("A") || sym.equals("*")) {
            return 131;
        } else if (sym.equals("Q")) {
            return 132;
        } else if (sym.equals("R#") || sym.equals("R")) {
            return 134;
        } else if (sym.equals("LP")) {
            return 130;
        } else if (sym.equals("D") || sym.equals("T")) {
            return 1;
        }
        int atno = sym.matches("[A-Z][a-z]?") ? PeriodicSystem.getAtomicNumber(sym) : 0;
        return atno > 0 ? atno : 136;
    }

    /**
     * Implicit hydrogens by the MDL valence model: the valence field if set, else the lowest default valence of the
     * (charge shifted) element that covers the bonds. Query and pseudo atoms have none.
     */
    private static int implicitH(MolAtom a, int valenceField) {
        int atno = a.getAtno();
        if (atno < 1 || atno > 108) {
            return 0;
        }
        int bonds = 0;
        boolean aromatic = false;
        for (int i = 0; i < a.getBondCount(); i++) {
            int type = a.getBond(i).getType();
            if (type == 2 || type == 3) {
                bonds += type;
            } else {
                bonds += 1;
                aromatic |= type == 4;
            }
        }
        if (aromatic) {
            bonds++;
        }
        int radical = a.getRadical();
        if (valenceField != 0) {
            return valenceField == 15 ? 0 : Math.max(0, valenceField - bonds - radical);
        }
        int[] valences = defaultValences(atno, a.getCharge());
        for (int v : valences) {
            if (v >= bonds + radical) {
                return v - bonds - radical;
            } else if (aromatic) {
                // an aromatic atom takes no higher valence: the S of thiophene has no hydrogen
                break;
            }
        }
        return 0;
    }

    private static int[] defaultValences(int atno, int charge) {
        if (atno == 1) {
            return charge == 0 ? new int[] {1} : new int[0];
        }
        int col = PeriodicSystem.getColumn(atno);
        if (col == 1 || col == 2) {
            return charge == 0 || col == 2 && charge == 1 ? new int[] {col - charge} : new int[0];
        }
        if (col < 13 || col > 17) {
            return new int[0];
        }
        boolean secondPeriod = atno <= 10;
        int c = col - charge;
        switch (c) {
            case 11:
                return col == 13 && atno < 81 ? new int[] {1} : new int[0];
            case 12:
                return atno <= 14 ? new int[] {2} : new int[0];
            case 13:
                return atno == 81 ? new int[] {1, 3} : new int[] {3};
            case 14:
                return atno <= 34 ? new int[] {4} : new int[] {2, 4};
            case 15:
                return secondPeriod ? new int[] {3} : new int[] {3, 5};
            case 16:
                return secondPeriod ? new int[] {2} : new int[] {2, 4, 6};
            case 17:
                return secondPeriod ? new int[] {1} : new int[] {1, 3, 5, 7};
            default:
                return new int[0];
        }
    }

    private static String field(String l, int from, int to) {
        if (l.length() <= from) {
            return "";
        }
        return l.substring(from, Math.min(to, l.length())).trim();
    }

    private static int intAt(String l, int from, int to) {
        String f = field(l, from, to);
        return f.isEmpty() ? 0 : Integer.parseInt(f);
    }
}
