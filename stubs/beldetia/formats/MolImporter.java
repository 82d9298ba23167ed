/* Working replacement for the toolkit's molecule importer (beldetia.formats.MolImporter), written from its callers in
   beldetia SSS. SMILES and reaction SMILES through CDK's SmilesParser, SMARTS through an own reader, MDL V2000 molfiles,
   SD files, rxn files and R-group files through an own V2000 reader, V3000 molfiles (with enhanced stereo, R-groups and position
   variation bonds) through CDK's MDLV3000Reader, V3000 rxn files through its MDLRXNV3000Reader; the model perceives the stereo
   parities of molecules with coordinates through CDK. */
package beldetia.formats;

import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.io.MDLRXNV3000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.stereo.ExtendedCisTrans;
import org.openscience.cdk.stereo.ExtendedTetrahedral;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads molecules from a stream: SMILES (with CXSMILES extensions), reaction SMILES, SMARTS, MDL molfiles and SD files
 * (V2000), rxn files and R-group files. The format is the one the {@link MolInputStream} names ("smiles", "smarts", or
 * "mol" for the MDL files), else it is detected from the content: a molfile if the record starts with $RXN, $MDL or $RGP or holds
 * a V2000/V3000 counts line or M  END, otherwise a SMILES line (a reaction SMILES if it contains '&gt;').
 */
public class MolImporter {

    private final BufferedReader reader;
    private final String format;

    /**
     * Creates an importer reading the given stream.
     * @param is the stream; a {@link MolInputStream} may name the format
     * @throws MolFormatException never: the format is checked while reading
     */
    public MolImporter(InputStream is) throws MolFormatException {
        this.reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        this.format = is instanceof MolInputStream ? ((MolInputStream) is).getFormat() : null;
    }

    /**
     * Sets query mode. SMARTS and query molfiles are always read with their query features, so the mode changes nothing.
     * @param queryMode true to read queries
     * @throws MolFormatException never
     */
    public void setQueryMode(boolean queryMode) throws MolFormatException {
        // every format is read with its query features
    }

    /**
     * Reads the next molecule.
     * @return the molecule (an RgMolecule for R-group files, an RxnMolecule for reactions), null at the end of the input
     * @throws MolFormatException if the record cannot be read
     * @throws IOException if the stream cannot be read
     */
    public Molecule read() throws MolFormatException, IOException {
        String fmt = format;
        reader.mark(1 << 16);
        List<String> head = new ArrayList<String>();
        String line;
        while (head.size() < 5 && (line = reader.readLine()) != null) {
            head.add(line);
        }
        reader.reset();
        if (head.isEmpty()) {
            return null;
        }
        if (fmt == null) {
            fmt = isMolfile(head) ? "mol" : "smiles";
        }
        if (fmt.equals("smiles") || fmt.equals("smarts")) {
            while ((line = reader.readLine()) != null && line.trim().isEmpty()) {
                // skip empty lines
            }
            if (line == null) {
                return null;
            }
            return fmt.equals("smarts") ? readSmarts(line) : readSmiles(line.trim());
        }
        List<String> record = new ArrayList<String>();
        boolean mdl = head.get(0).startsWith("$MDL");
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("$$$$")) {
                break;
            }
            record.add(line);
            if (mdl && line.startsWith("$END MOL")) {
                break;
            }
        }
        boolean blank = true;
        for (String l : record) {
            blank &= l.trim().isEmpty();
        }
        if (blank) {
            return null;
        }
        return readMdlRecord(record);
    }

    /**
     * Closes the stream.
     * @throws MolFormatException never
     * @throws IOException if closing fails
     */
    public void close() throws MolFormatException, IOException {
        reader.close();
    }

    /**
     * Reads a molecule from a string, detecting the format (molfile or SMILES; SMARTS is not guessed).
     * @param s the molecule
     * @return the molecule
     * @throws MolFormatException if the string cannot be read
     */
    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, null);
    }

    /**
     * Reads a molecule from a string in the given format.
     * @param s the molecule
     * @param format "smiles", "smarts", "mol" (the MDL files), or null to detect the format
     * @return the molecule
     * @throws MolFormatException if the string cannot be read
     */
    public static Molecule importMol(String s, String format) throws MolFormatException {
        try {
            MolImporter mi = new MolImporter(new MolInputStream(
                    new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), format));
            Molecule mol = mi.read();
            mi.close();
            if (mol == null) {
                throw new MolFormatException("no molecule in \"" + s + "\"");
            }
            return mol;
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.toString(), e);
        }
    }

    private static boolean isMolfile(List<String> head) {
        String first = head.get(0);
        if (first.startsWith("$RXN") || first.startsWith("$MDL") || first.startsWith("$RGP")) {
            return true;
        }
        for (String l : head) {
            if (l.contains("V2000") || l.contains("V3000") || l.startsWith("M  END")) {
                return true;
            }
        }
        return false;
    }

    private static Molecule readSmarts(String line) throws MolFormatException {
        String s = line.trim();
        int space = s.indexOf(' ');
        if (space < 0) {
            space = s.indexOf('\t');
        }
        Molecule mol = SmartsReader.read(space < 0 ? s : s.substring(0, space));
        if (space >= 0) {
            mol.setName(s.substring(space + 1).trim());
        }
        return mol;
    }

    /**
     * Reads a SMILES or reaction SMILES line through CDK. A molecule with allene or cumulene stereo gets a 2D layout, from
     * which that stereo is perceived.
     */
    private static Molecule readSmiles(String line) throws MolFormatException {
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        try {
            String smiles = line.split("\\s", 2)[0];
            if (smiles.indexOf('>') >= 0) {
                IReaction rxn = sp.parseReactionSmiles(line);
                for (IAtomContainer part : ReactionManipulator.getAllAtomContainers(rxn)) {
                    singleChainBonds(part);
                }
                RxnMolecule rm = fromReaction(rxn);
                // the CXSMILES atom numbers run over the reactants, agents and products, as written
                List<MolAtom> atoms = new ArrayList<MolAtom>();
                for (MoleculeGraph[] role : new MoleculeGraph[][] {rm.getReactants(), rm.getAgents(), rm.getProducts()}) {
                    for (MoleculeGraph c : role) {
                        atoms.addAll(Arrays.asList(c.getAtomArray()));
                    }
                }
                setAbsGroup(atoms, line);
                String title = rxn.getProperty("cdk:Title");
                if (title != null && !title.isEmpty()) {
                    rm.setName(title);
                }
                return rm;
            }
            IAtomContainer c = sp.parseSmiles(line);
            singleChainBonds(c);
            for (IStereoElement se : c.stereoElements()) {
                if (se instanceof ExtendedTetrahedral || se instanceof ExtendedCisTrans) {
                    new StructureDiagramGenerator().generateCoordinates(c);
                    break;
                }
            }
            Molecule mol = fromSmiles(c);
            setAbsGroup(Arrays.asList(mol.getAtomArray()), line);
            return mol;
        } catch (InvalidSmilesException e) {
            throw new MolFormatException("invalid SMILES \"" + line + "\": " + e.getMessage(), e);
        } catch (CDKException e) {
            throw new MolFormatException("no layout for SMILES \"" + line + "\": " + e.getMessage(), e);
        }
    }

    /**
     * Unflags the aromatic bonds outside rings: an unwritten bond between aromatic atoms of two rings (biphenyl) is single.
     */
    private static void singleChainBonds(IAtomContainer c) {
        Cycles.markRingAtomsAndBonds(c);
        for (IBond b : c.bonds()) {
            if (b.isAromatic() && !b.isInRing()) {
                b.setIsAromatic(false);
            }
        }
    }

    /**
     * A CDK reaction as a reaction of the model: its reactants, products and agents in their order.
     */
    private static RxnMolecule fromReaction(IReaction rxn) {
        RxnMolecule rm = new RxnMolecule();
        for (IAtomContainer c : rxn.getReactants().atomContainers()) {
            rm.addComponent(fromSmiles(c), 0);
        }
        for (IAtomContainer c : rxn.getProducts().atomContainers()) {
            rm.addComponent(fromSmiles(c), 1);
        }
        for (IAtomContainer c : rxn.getAgents().atomContainers()) {
            rm.addComponent(fromSmiles(c), 2);
        }
        return rm;
    }

    /**
     * Marks the atoms of the CXSMILES ABS group ("a:" field, which the CDK parser does not keep) with stereo group type 1.
     */
    private static void setAbsGroup(List<MolAtom> atoms, String line) {
        int bar = line.indexOf('|');
        if (bar < 0) {
            return;
        }
        Matcher m = Pattern.compile("[|,]a:([0-9]+(?:,[0-9]+)*)").matcher(line.substring(bar));
        while (m.find()) {
            for (String idx : m.group(1).split(",")) {
                atoms.get(Integer.parseInt(idx)).setStereoGroupType(1);
            }
        }
    }

    private static Molecule fromSmiles(IAtomContainer c) {
        Molecule mol = CDKConverter.fromCDK(c);
        for (IStereoElement se : c.stereoElements()) {
            int grp = se.getGroupInfo();
            if (grp != 0 && se instanceof ITetrahedralChirality) {
                int type = (grp & IStereoElement.GRP_TYPE_MASK) == IStereoElement.GRP_REL ? 2 : 3;
                MolAtom a = mol.getAtom(c.indexOf(((ITetrahedralChirality) se).getChiralAtom()));
                a.setStereoGroupType(type);
                a.setStereoGroupNumber((grp & IStereoElement.GRP_NUM_MASK) >> IStereoElement.GRP_NUM_SHIFT);
            }
        }
        String title = c.getTitle();
        if (title != null && !title.isEmpty()) {
            mol.setName(title);
        }
        return mol;
    }

    /**
     * Reads a molfile record: a molfile, an rxn file or an R-group file.
     */
    private static Molecule readMdlRecord(List<String> lines) throws MolFormatException {
        String first = lines.get(0);
        if (first.startsWith("$RXN")) {
            return first.contains("V3000") ? readRxnV3000(lines) : readRxn(lines);
        }
        if (lines.size() > 3 && lines.get(3).contains("V3000")) {
            return readV3000Rgroups(lines);
        }
        MdlReader root;
        int i;
        if (first.startsWith("$MDL")) {
            i = indexOf(lines, "$HDR", 0);
            int ctab = indexOf(lines, "$CTAB", 0);
            root = MdlReader.readCtab(lines, countsLine(lines, ctab + 1));
            if (i >= 0 && i + 1 < lines.size() && !lines.get(i + 1).trim().isEmpty()) {
                root.mol.setName(lines.get(i + 1).trim());
            }
            i = root.next;
        } else {
            root = MdlReader.readMolfile(lines, 0);
            i = root.next;
        }
        if (indexOf(lines, "$RGP", i) < 0 && !hasRgroupAtom(root.mol)) {
            return root.mol;
        }
        RgMolecule rg = rgroupMolecule(root.mol);
        while ((i = indexOf(lines, "$RGP", i)) >= 0) {
            int rgroupId = Integer.parseInt(lines.get(i + 1).trim());
            i += 2;
            while (i < lines.size() && lines.get(i).startsWith("$CTAB")) {
                MdlReader member = MdlReader.readCtab(lines, countsLine(lines, i + 1));
                for (int[] apo : member.attachments) {
                    addAttachmentPoints(member.mol.getAtom(apo[0]), apo[1]);
                }
                rg.addRgroupMember(rgroupId, member.mol);
                i = member.next;
                if (i < lines.size() && lines.get(i).startsWith("$END CTAB")) {
                    i++;
                }
            }
        }
        for (String[] log : root.logic) {
            rg.setRlogic(Integer.parseInt(log[0]), Integer.parseInt(log[1]), Integer.parseInt(log[2]) == 1, log[3]);
        }
        return rg;
    }

    /**
     * Reads a V3000 molfile through CDK, with its enhanced stereo groups (STEABS, STERACn, STERELn), its chiral flag and
     * its S-groups (read as the V2000 reader reads them, see {@link MdlReader#readV3000Sgroups}) and its query features
     * (see {@link MdlReader#readV3000Queries}).
     */
    private static Molecule readV3000(List<String> lines) throws MolFormatException {
        String record = join(lines);
        IAtomContainer c;
        try {
            // the chiral flag is read below: CDK, told it is set, puts no centre outside the collections into an AND group;
            // CDK reads no NOT lists: they are read as lists, and made NOT lists with the other query features
            MDLV3000Reader reader = new MDLV3000Reader(new StringReader(record.replace(" NOT [", " [")
                    .replaceFirst("(?<head>M  V30 COUNTS +\\d+ +\\d+ +\\d+ +\\d+ +)\\d+", "${head}1")));
            c = reader.read(SilentChemObjectBuilder.getInstance().newAtomContainer());
            reader.close();
        } catch (CDKException e) {
            throw new MolFormatException("invalid V3000 molfile: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new MolFormatException("invalid V3000 molfile: " + e.getMessage(), e);
        }
        Molecule mol = fromSmiles(c);
        String text = record.replace("-\nM  V30 ", "");
        Matcher m = Pattern.compile("M  V30 COUNTS +\\d+ +\\d+ +\\d+ +\\d+ +(\\d+)").matcher(text);
        mol.setAbsStereo(m.find() && m.group(1).equals("1"));
        MdlReader.readV3000Sgroups(mol, text);
        MdlReader.readV3000ReactingCenters(mol, text);
        MdlReader.readV3000Queries(mol, text);
        m = Pattern.compile("MDLV30/STEABS ATOMS=\\(\\d+((?: +\\d+)*)\\)").matcher(text);
        while (m.find()) {
            for (String idx : m.group(1).trim().split(" +")) {
                mol.getAtom(Integer.parseInt(idx) - 1).setStereoGroupType(1);
            }
        }
        // a bond with ENDPTS=(n a1 ... an) ATTACH=ANY: its * end (137) is the central atom of a multicentre S-group of the end points
        m = Pattern.compile("M  V30 \\d+ \\d+ (\\d+) (\\d+) [^\\n]*ENDPTS=\\(\\d+((?: +\\d+)*)\\) +ATTACH=ANY").matcher(text);
        while (m.find()) {
            MolAtom central = mol.getAtom(Integer.parseInt(m.group(1)) - 1);
            if (central.getAtno() != MolAtom.ANY) {
                central = mol.getAtom(Integer.parseInt(m.group(2)) - 1);
            }
            central.setAtno(137);
            MulticenterSgroup sg = new MulticenterSgroup(mol, 15);
            sg.setCentralAtom(central);
            for (String idx : m.group(3).trim().split(" +")) {
                sg.add(mol.getAtom(Integer.parseInt(idx) - 1));
            }
            mol.addSgroup(sg);
        }
        return mol;
    }

    /**
     * Reads a V3000 molfile; one with R atoms or RGROUP blocks into an RgMolecule as an R-group file is read: the connection
     * table before the blocks is the root, each connection table of a block a member of its R-group, RLOGIC its if-then
     * R-group, rest H and occurrence.
     */
    private static Molecule readV3000Rgroups(List<String> lines) throws MolFormatException {
        int i = indexOf(lines, "M  V30 BEGIN RGROUP", 4);
        Molecule root = readV3000Part(lines, 4, i < 0 ? lines.size() : i);
        if (i < 0 && !hasRgroupAtom(root)) {
            return root;
        }
        RgMolecule rg = rgroupMolecule(root);
        for (int id = 0; i >= 0 && i < lines.size(); i++) {
            String l = lines.get(i);
            if (l.startsWith("M  V30 BEGIN RGROUP")) {
                id = Integer.parseInt(l.substring(19).trim());
            } else if (l.startsWith("M  V30 RLOGIC")) {
                String[] t = l.substring(13).trim().split("\\s+", 3);
                rg.setRlogic(id, Integer.parseInt(t[0]), t[1].equals("1"), t.length > 2 ? t[2].replace("\"", "") : "");
            } else if (l.startsWith("M  V30 BEGIN CTAB")) {
                int end = indexOf(lines, "M  V30 END CTAB", i) + 1;
                rg.addRgroupMember(id, readV3000Part(lines, i, end));
                i = end - 1;
            }
        }
        return rg;
    }

    /**
     * Reads the V3000 lines from the index "from" to the index "to" (exclusive) under the header of the record, with the
     * R-group of the R atoms (RGROUPS) and the attachment points of a member's atoms (ATTCHPT: 1, 2, or both as 3 or -1).
     */
    private static Molecule readV3000Part(List<String> lines, int from, int to) throws MolFormatException {
        List<String> part = new ArrayList<String>(lines.subList(0, 4));
        part.addAll(lines.subList(from, to));
        part.add("M  END");
        Molecule mol = readV3000(part);
        String[] atoms = MdlReader.v3000Block(join(part).replace("-\nM  V30 ", ""), "ATOM").split("\n");
        for (int k = 0, n = mol.getAtomCount(); k < n; k++) {
            MolAtom a = mol.getAtom(k);
            Matcher m = Pattern.compile(" RGROUPS=\\(\\d+ (\\d+)").matcher(atoms[k]);
            if (m.find()) {
                a.setRgroup(Integer.parseInt(m.group(1)));
            }
            m = Pattern.compile(" ATTCHPT=(-?\\d+)").matcher(atoms[k]);
            addAttachmentPoints(a, m.find() ? Integer.parseInt(m.group(1)) : 0);
        }
        return mol;
    }

    private static Molecule readRxn(List<String> lines) throws MolFormatException {
        RxnMolecule rm = new RxnMolecule();
        String name = lines.size() > 1 ? lines.get(1).trim() : "";
        if (!name.isEmpty()) {
            rm.setName(name);
        }
        String counts = lines.get(4);
        int nr = Integer.parseInt(counts.substring(0, 3).trim());
        int np = Integer.parseInt(counts.substring(3, 6).trim());
        String agents = counts.length() >= 9 ? counts.substring(6, 9).trim() : "";
        int na = agents.isEmpty() ? 0 : Integer.parseInt(agents);
        int i = 5;
        for (int k = 0; k < nr + np + na; k++) {
            i = indexOf(lines, "$MOL", i);
            if (i < 0) {
                throw new MolFormatException("rxn file: component " + (k + 1) + " missing");
            }
            MdlReader r = MdlReader.readMolfile(lines, i + 1);
            rm.addComponent(r.mol, k < nr ? 0 : k < nr + np ? 1 : 2);
            i = r.next;
        }
        return rm;
    }

    /**
     * Reads a V3000 rxn file through CDK.
     */
    private static Molecule readRxnV3000(List<String> lines) throws MolFormatException {
        String record = join(lines);
        RxnMolecule rm;
        try {
            // as in readV3000: the chiral flag set, so that CDK puts no centre into an AND group
            MDLRXNV3000Reader reader = new MDLRXNV3000Reader(new StringReader(record.replace(" NOT [", " [")
                    .replaceAll("(?<head>M  V30 COUNTS +\\d+ +\\d+ +\\d+ +\\d+ +)\\d+", "${head}1")));
            rm = fromReaction(reader.read(SilentChemObjectBuilder.getInstance().newReaction()));
            reader.close();
        } catch (CDKException e) {
            throw new MolFormatException("invalid V3000 rxn file: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new MolFormatException("invalid V3000 rxn file: " + e.getMessage(), e);
        }
        // the chiral flags, reacting center marks, query features and S-groups, which the CDK reader skips, and the implicit
        // hydrogens of the atoms of aromatic bonds, from the connection tables of each role in file order
        String text = record.replace("-\nM  V30 ", "");
        String[] roles = {"REACTANT", "PRODUCT", "AGENT"};
        MoleculeGraph[][] parts = {rm.getReactants(), rm.getProducts(), rm.getAgents()};
        for (int r = 0; r < roles.length; r++) {
            Matcher ctab = Pattern.compile("M  V30 BEGIN CTAB\n(.*?)M  V30 END CTAB", Pattern.DOTALL)
                    .matcher(MdlReader.v3000Block(text, roles[r]));
            for (int k = 0; k < parts[r].length && ctab.find(); k++) {
                Matcher chiral = Pattern.compile("M  V30 COUNTS +\\d+ +\\d+ +\\d+ +\\d+ +(\\d+)").matcher(ctab.group(1));
                ((Molecule) parts[r][k]).setAbsStereo(chiral.find() && chiral.group(1).equals("1"));
                MdlReader.readV3000ReactingCenters(parts[r][k], ctab.group(1));
                MdlReader.readV3000Queries(parts[r][k], ctab.group(1));
                MdlReader.readV3000Sgroups((Molecule) parts[r][k], ctab.group(1));
            }
        }
        String name = lines.size() > 1 ? lines.get(1).trim() : "";
        if (!name.isEmpty()) {
            rm.setName(name);
        }
        return rm;
    }

    /** An R-group molecule of that root, with its name and absolute stereo flag. */
    private static RgMolecule rgroupMolecule(Molecule root) {
        RgMolecule rg = new RgMolecule();
        rg.setRoot(root);
        rg.setAbsStereo(root.isAbsStereo());
        rg.setName(root.getName());
        return rg;
    }

    /**
     * Makes the member atom attachment point 1, 2 or both (the bits of the value) with an any bond, since the file gives
     * the bond's type only at the R atom of the root; each takes one implicit hydrogen.
     */
    private static void addAttachmentPoints(MolAtom a, int value) {
        for (int order = 1; order <= 2; order++) {
            if ((value & order) != 0) {
                a.addRgroupAttachmentPoint(order, 0);
                a.setImplicitHcount(Math.max(0, a.getImplicitHcount() - 1));
            }
        }
    }

    /** The lines of a record as one text, each ended by a newline. */
    private static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            sb.append(l).append('\n');
        }
        return sb.toString();
    }

    private static boolean hasRgroupAtom(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == 134 && mol.getAtom(i).getRgroup() > 0) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(List<String> lines, String prefix, int from) {
        for (int i = from; i < lines.size(); i++) {
            if (lines.get(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The counts line of a ctab block: the first line holding V2000, else the block's first line.
     */
    private static int countsLine(List<String> lines, int from) {
        for (int i = from; i < lines.size() && i < from + 4; i++) {
            if (lines.get(i).contains("V2000") || lines.get(i).contains("V3000")) {
                return i;
            }
        }
        return from;
    }
}
