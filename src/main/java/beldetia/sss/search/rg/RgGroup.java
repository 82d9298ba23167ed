package beldetia.sss.search.rg;

import java.util.ArrayList;
import java.util.List;

/**
 * An R-group definition of an R-group query: its members and its logic
 * (occurrence, rest H, if-then dependency).
 */
public class RgGroup {

    /** The members of the R-group. */
    public List<RgMember> members = new ArrayList<RgMember>();

    /** The occurrence rule, for example ">0"; "" means no rule. */
    public String occurrence = "";

    /** True if the unoccupied sites of the attachment atoms may carry only hydrogens. */
    public boolean restH = false;

    /** The R-group number this R-group depends on ("if this then that"), 0 if none. */
    public int dependency = 0;

    /**
     * Adds a member.
     *
     * @param member the member
     */
    public void addMember(RgMember member) {
        members.add(member);
    }

    /**
     * @return the occurrence rule, "" if none
     */
    public String getDefinition() {
        return occurrence;
    }

    /**
     * @return the R-group number this R-group depends on, 0 if none
     */
    public int getParentId() {
        return dependency;
    }

    /**
     * @return true if the rest H condition applies to the attachment atoms
     */
    public boolean hasAttachmentCondition() {
        return restH;
    }
}
