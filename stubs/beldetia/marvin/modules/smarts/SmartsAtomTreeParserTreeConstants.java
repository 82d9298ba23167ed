/* Working replacement for the toolkit's SMARTS tree constants (beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants), written from its callers in beldetia SSS; they use the node ids as literals, so it names none. */
package beldetia.marvin.modules.smarts;

/**
 * Marks users of the SMARTS atom trees. The node ids, as returned by
 * {@link SimpleNode#getId()}, are:
 * 1 AND, 2 OR, 4 NOT, 5 atom property, 6 atom, 7 chirality,
 * 8 recursive SMARTS, 9 atom map.
 */
public interface SmartsAtomTreeParserTreeConstants {
}
