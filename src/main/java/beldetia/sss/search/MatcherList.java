package beldetia.sss.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The ordered list of the molecule matchers a structure search consults.
 */
class MatcherList implements Iterable<MoleculeMatcher> {

    private final ArrayList<MoleculeMatcher> matchers = new ArrayList<MoleculeMatcher>();

    /**
     * Appends a matcher.
     *
     * @param matcher the matcher to add
     */
    void add(MoleculeMatcher matcher) {
        matchers.add(matcher);
    }

    /**
     * Appends all the given matchers, in their iteration order.
     *
     * @param list the matchers to add
     */
    void addAll(Collection<? extends MoleculeMatcher> list) {
        matchers.addAll(list);
    }

    /** {@inheritDoc} */
    @Override
    public Iterator<MoleculeMatcher> iterator() {
        return matchers.iterator();
    }
}
