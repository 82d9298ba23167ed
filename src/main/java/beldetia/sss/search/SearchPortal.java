/*
 * Creates searcher implementations from fixed class names by reflection, only when first asked
 * for. Each enum constant caches its Class object after the first lookup but builds a new instance
 * on every call. Any loading or instantiation failure becomes a RuntimeException.
 * getReactingCenterComparator turns that failure into null, while getReactionSearch lets it
 * propagate.
 */
package beldetia.sss.search;

/**
 *
 * A class to load the search classes on first request
 *
 */
public class SearchPortal {

    enum SearcherStore {
        REACTION_SEARCH("beldetia.sss.search.ReactionSearch"),
        REACTING_CENTER_COMPARATOR("beldetia.sss.search.ReactingCenterComparator");

        private String className;
        private Class<?> loadedClass;

        SearcherStore(String className) {
            this.className = className;
        }

        private void loadClass() throws ClassNotFoundException {
            this.loadedClass = Class.forName(className);
        }

        public Object getInstance() {
            try {
                if (loadedClass == null) {
                    loadClass();
                }
                // Only the Class lookup is cached; every call returns a fresh instance.
                return loadedClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("can't load: " + className, e);
            }
        }
    }

    public static ExtendedSearcherBase getReactionSearch() {
        return (ExtendedSearcherBase)SearcherStore.REACTION_SEARCH.getInstance();
    }

    public static MolComparator getReactingCenterComparator() {
        try {
            return (MolComparator)SearcherStore.REACTING_CENTER_COMPARATOR.getInstance();
        } catch (Exception e) {
            // A class that cannot be loaded or instantiated yields null here, so callers must
            // check the result.
            return null;
        }
    }
}
