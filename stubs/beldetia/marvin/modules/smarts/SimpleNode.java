/* Working replacement for the toolkit's SMARTS tree node (beldetia.marvin.modules.smarts.SimpleNode), written from its callers in beldetia SSS. */
package beldetia.marvin.modules.smarts;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a SMARTS atom or bond expression tree. Inner nodes are
 * operators (1 AND, 2 OR, 4 NOT), leaves carry the text of a primitive
 * in their value.
 */
public class SimpleNode {

    private final int id;
    private final String value;
    private SimpleNode parent;
    private final List<SimpleNode> children = new ArrayList<SimpleNode>();

    /**
     * Creates a node.
     *
     * @param id    node id
     * @param value text of the primitive, or null for an operator
     */
    SimpleNode(int id, String value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Appends a child and sets its parent to this node.
     */
    void addChild(SimpleNode child) {
        child.parent = this;
        children.add(child);
    }

    /**
     * Returns the node id.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the text of the primitive, or null for an operator node.
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the number of children.
     */
    public int jjtGetNumChildren() {
        return children.size();
    }

    /**
     * Returns the child at the given index.
     */
    public SimpleNode jjtGetChild(int i) {
        return children.get(i);
    }

    /**
     * Returns the parent node, or null at the root.
     */
    public SimpleNode jjtGetParent() {
        return parent;
    }

    /**
     * Returns the subtree in prefix form, e.g. <code>AND(C, H2)</code> for an
     * operator or the value for a leaf.
     */
    public String toString() {
        if (children.isEmpty()) {
            return value != null ? value : String.valueOf(id);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(id == 1 ? "AND" : id == 2 ? "OR" : id == 4 ? "NOT" : String.valueOf(id));
        sb.append('(');
        for (int i = 0; i < children.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(children.get(i));
        }
        sb.append(')');
        return sb.toString();
    }
}
