/* Working replacement for the toolkit's data S-group (beldetia.struc.sgroup.DataSgroup), written from its callers in beldetia SSS. */
package beldetia.struc.sgroup;

import java.util.Map;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A data S-group (type 10): a named data field attached to atoms, with a query operator for query data.
 */
public class DataSgroup extends Sgroup {

    private String fieldName;
    private String data;
    private String queryOp;

    /**
     * Creates a data S-group (type 10).
     * @param parent the molecule it belongs to
     */
    public DataSgroup(Molecule parent) {
        super(parent, 10);
    }

    @Override
    protected Sgroup newInstance(Molecule parent) {
        return new DataSgroup(parent);
    }

    @Override
    protected void copySpecial(Sgroup s, Map<MolAtom, MolAtom> map) {
        DataSgroup d = (DataSgroup) s;
        fieldName = d.fieldName;
        data = d.data;
        queryOp = d.queryOp;
    }

    /** @return the field name, null if none */
    public String getFieldName() {
        return fieldName;
    }

    /** @param fieldName the field name */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** @return the data, null if none */
    public String getData() {
        return data;
    }

    /** @param data the data */
    public void setData(String data) {
        this.data = data;
    }

    /** @return the query operator (e.g. "=", "<", "like"), null if none */
    public String getQueryOp() {
        return queryOp;
    }

    /** @param queryOp the query operator, null or empty for equality */
    public void setQueryOp(String queryOp) {
        this.queryOp = queryOp;
    }
}
