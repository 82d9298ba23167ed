/*
 * Holds an ordered stack of molecule layers, each a transformed form of the one before it, and
 * translates atom indexes between any two named layers. Layers are appended at the end with
 * optional index maps: the forward map goes on the layer that was on top, the backward map on the
 * new layer, and a missing map means indexes pass through unchanged. getIndexes walks the layers
 * one step at a time between two positions, applying each layer's map in the direction of travel.
 * Mappers bind a source and target pair; getMapper caches precomputed ones, and removing layers
 * clears that cache.
 */
package beldetia.sss.search.molstack;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps leveled molecule transformations
 *
 */
public class MolStack {

    /**
     * Layers in the order added; index 0 is the first layer and the last entry is the current top
     * that new layers attach to.
     */
    private List<MoleculeLayer> layers = new ArrayList<>();

    /**
     * Maps each layer name to its position in layers; get is overridden in the constructor to
     * throw IllegalArgumentException for an unknown name, while containsKey keeps plain HashMap
     * behaviour.
     */
    private Map<LayerName, Integer> layerIndexes;
    /**
     * Keyed by a two-element list [source, target], so A to B and B to A are cached separately.
     */
    private HashMap<List<LayerName>, MolStackMapper> mapperCache;
    /**
     * Holds one value per label; adding under an existing label replaces it.
     */
    private Map<HauledLabel, Object> junkByLabel = new HashMap<>();

    private enum Direction {
        /**
         * The sign is added to the layer position on each step of getIndexes, and the constant
         * also picks which map a layer applies.
         */
        FORWARD(1), BACKWARD(-1);

        private final int sign;

        Direction(int sign) {
            this.sign = sign;
        }

        public Integer intValue() {
            return sign;
        }
    }

    public enum LayerName {
        BASEMOLSEARCH_INPUT,
        SUPERSTRUCTURE_SWITCHED_INPUT,
        SGROUP_EXPANDED,
        ENUMERATION_INPUT,
        MARKUSH_ENUMERATED,
        ENUMERATION_OUTPUT,
        BASEMOLSEARCH_CORE_INPUT,
        TRANSFORMED,
        GENERIC_TAUTOMER,
        REPLACED,
        SEARCHER_ORIG_INPUT,
        SEARCHER_INPUT,
        TRANSFORMED_POLYMER,
        TRANSFORMED_HOMOLOGY,
        MARKUSH_SUPERGRAPH,
        ATOM_REARRANGED,
        SEARCH_INTERNAL
    }

    /**
     * One level of the stack: forwardMap sends this layer's atom indexes to the next layer and
     * backwardMap sends them to the previous one; a null map acts as identity.
     */
    class MoleculeLayer {

        private final Molecule molecule;
        private int[] forwardMap;
        private int[] backwardMap;
        private LayerName layerName;
        private final int atomCount;

        public MoleculeLayer(Molecule molecule, LayerName layerName, int[] backwardMap) {
            this.molecule = molecule;
            // The atom count is read once here and used later by getAtom and getMolSize; a null
            // molecule gives zero.
            this.atomCount = molecule != null ? molecule.getGraphUnion().getAtomCount() : 0;
            this.backwardMap = backwardMap;
            this.layerName = layerName;
        }

        public LayerName getLayerName() {
            return layerName;
        }

        public void setLayerName(LayerName layerName) {
            this.layerName = layerName;
        }

        public void setForwardMap(final int[] forwardMap) {
            this.forwardMap = forwardMap;
        }

        public int map(final int src, final Direction direction) {
            final int[] map;
            if (direction == Direction.FORWARD) {
                map = forwardMap;
            } else {
                map = backwardMap;
            }
            // No map means identity: the index comes back as is, even if negative or beyond the
            // molecule.
            if (map == null) {
                return src;
            }
            // With a map, an index outside it becomes -1, for example src 4 on a map of length 3.
            if (src < 0 || src >= map.length) {
                return -1;
            }
            return map[src];
        }

        public MolAtom getAtom(final int i) {
            // Bounds come from the cached count, so a -1 from a failed mapping yields null rather
            // than an exception.
            if (i < 0 || i >= atomCount) {
                return null;
            }
            return molecule.getAtom(i);
        }

        public Molecule getMolecule() {
            return molecule;
        }

        @Override
        public String toString() {
            return layerName.toString();
        }
    }

    /**
     * Constructor.
     * Adds the first layer with a default layer name.
     *
     * @param molecule the first layer
     */
    public MolStack(final Molecule molecule) {
        this(molecule, LayerName.SUPERSTRUCTURE_SWITCHED_INPUT);
    }

    public MolStack(final Molecule molecule, LayerName layerName) {
        layerIndexes = new HashMap<LayerName, Integer>() {
            private static final long serialVersionUID = -4372846948691078026L;

            @Override
            public Integer get(Object key) {
                final Integer res = super.get(key);
                if (res == null) {
                    throw new IllegalArgumentException("Unknown MolStack Layer: " + key);
                }
                return res;
            }
        };
        // The first layer has no backward map; its forward map is set only when a second layer is
        // added.
        layers.add(new MoleculeLayer(molecule, layerName, null));
        layerIndexes.put(layerName, layers.size() - 1);
        mapperCache = new HashMap<>();
    }

    public MolAtom getAtom(LayerName sourceLayerName, LayerName targetLayerName, int at) {
        // The index is mapped from source to target first; an atom that does not map ends as -1
        // and gives null.
        at = getIdx(sourceLayerName, targetLayerName, at);
        return layers.get(layerIndexes.get(targetLayerName)).getAtom(at);
    }

    public int getIdx(LayerName sourceLayerName, LayerName targetLayerName, int id) {
        int[] internalIds = new int[]{id};
        internalIds = getIndexes(sourceLayerName, targetLayerName, internalIds);
        return internalIds[0];
    }

    public int[] getIndexes(LayerName sourceLayerName, LayerName targetLayerName, int[] ids) {
        int fromLevel = layerIndexes.get(sourceLayerName);
        int toLevel = layerIndexes.get(targetLayerName);
        // Works on a copy so the caller's array is left unchanged.
        ids = ids.clone();
        Direction step;
        // Equal positions choose BACKWARD, but then the loop never runs and the ids come back
        // unchanged.
        if (fromLevel < toLevel) {
            step = Direction.FORWARD;
        } else {
            step = Direction.BACKWARD;
        }
        // Going forward from position 1 to 3 applies the forward maps of layers 1 and 2; going
        // back from 3 to 1 applies the backward maps of layers 3 and 2, so each layer's map covers
        // exactly one step.
        for (; fromLevel != toLevel; fromLevel += step.intValue()) {
            final MoleculeLayer layer = layers.get(fromLevel);
            for (int i = 0; i < ids.length; i++) {
                // Once an id becomes -1 it stays -1 for the rest of the walk.
                if (ids[i] == -1) {
                    continue;
                }
                ids[i] = layer.map(ids[i], step);
            }
        }
        return ids;
    }

    /**
     * Adds new layer with atom mapping
     *
     * @param layerName    name of the new layer
     * @param molecule     of the new layer
     * @param forwardMap   for the preceding layer
     * @param backwardMap  for the new layer
     * @throws IllegalArgumentException if layerName was already defined
     */
    public void addLayer(final LayerName layerName, final Molecule molecule, final int[] forwardMap, final int[] backwardMap) {
        int[] fMap = null;
        int[] bMap = null;
        // If neither map has an entry other than -1, both are dropped and the step becomes
        // identity, so an all -1 map with a null partner means identity. An empty array counts as
        // mapped. If either map qualifies, both are kept as given, and a null one still means
        // identity in its direction.
        if (isMapped(forwardMap) || isMapped(backwardMap)) {
            bMap = backwardMap;
            fMap = forwardMap;
        }
        assert layers.size() > 0;
        // The duplicate check comes before any change, so a rejected call leaves the stack as it
        // was.
        if (layerIndexes.containsKey(layerName)) {
            throw new IllegalArgumentException("layer: " + layerName + " is already defined");
        }
        // The forward map belongs to the current top because it maps that layer's indexes onto the
        // new one; any earlier forward map there is overwritten.
        layers.get(layers.size() - 1).setForwardMap(fMap);
        layers.add(new MoleculeLayer(molecule, layerName, bMap));
        layerIndexes.put(layerName, layers.size() - 1);
    }

    private boolean isMapped(final int[] map) {
        if (map == null) {
            return false;
        }
        if (map.length == 0) {
            return true;
        }
        for (int i = 0; i < map.length; i++) {
            if (map[i] != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds new layer without atom mapping.
     *
     * @param layerName name of the new layer
     * @param molecule  of the new layer
     */
    public void addLayer(final LayerName layerName, final Molecule molecule) {
        addLayer(layerName, molecule, null, null);
    }

    /**
     * Adds new layer that is identical to the current one, if the layer is not already defined.
     *
     * @param layerName name of the new layer
     */
    public void amendLayer(final LayerName layerName) {
        assert layers.size() > 0;
        // An existing name is silently kept, unlike addLayer, which throws.
        if (layerIndexes.containsKey(layerName)) {
            return;
        }
        // The new layer shares the top layer's Molecule object and has identity maps in both
        // directions.
        addLayer(layerName, layers.get(layers.size() - 1).getMolecule());
    }

    /**
     * Each call goes back to the stack and walks the layers again, so results follow the stack as
     * it is at call time.
     */
    public class MolStackMapper {

        private final LayerName sourceName;
        private final LayerName targetName;

        public MolStackMapper(LayerName sourceName, LayerName targetName) {
            this.sourceName = sourceName;
            this.targetName = targetName;
        }

        public MolAtom getAtom(int at) {
            return MolStack.this.getAtom(sourceName, targetName, at);
        }

        public int getIdx(int at) {
            return MolStack.this.getIdx(sourceName, targetName, at);
        }

        public int[] getIdx(int[] ids) {
            final int[] result = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                result[i] = getIdx(ids[i]);
            }
            return result;
        }

        /**
         * Moves values to target positions: ans[getIdx(i)] = data[i]. Example: data [7,8,9] whose
         * indexes map to 1, -1 and 0, with a target of size 3 and default 0, gives [9,7,0].
         * Unmapped sources are dropped, target slots with no source keep defaultValue, a later
         * source overwrites an earlier one at the same slot, and the loop runs over data's length.
         */
        public int[] rearrange(int[] data, int defaultValue) {
            final int[] ans = new int[getTargetLayerSize()];
            Arrays.fill(ans, defaultValue);
            for (int i = 0; i < data.length; i++) {
                int idx = getIdx(i);
                if (idx >= 0) {
                    ans[idx] = data[i];
                }
            }
            return ans;
        }

        public int getSourceLayerSize() {
            return MolStack.this.getMolSize(sourceName);
        }

        public int getTargetLayerSize() {
            return MolStack.this.getMolSize(targetName);
        }

    }

    /**
     * getIdx skips the stack entirely; the inherited getAtom still goes through the stack, where
     * equal source and target make the walk a no-op.
     */
    public class IdentityMapper extends MolStackMapper {

        public IdentityMapper(LayerName level) {
            super(level, level);
        }

        @Override
        public int getIdx(int at) {
            return at;
        }
    }

    /**
     * Computes where every source index lands once, at construction, and answers lookups from that
     * array, so layers added or removed afterwards are not reflected.
     */
    public class PreCalculatingMapper extends MolStackMapper {

        private int[] indexes;

        public PreCalculatingMapper(LayerName sourceName, LayerName targetName) {
            super(sourceName, targetName);
            int sz = MolStack.this.getMolSize(sourceName);
            int[] identity = new int[sz];
            for (int i = 0; i < sz; i++) {
                identity[i] = i;
            }
            this.indexes = MolStack.this.getIndexes(sourceName, targetName, identity);

        }

        /**
         * Builds the inverse of correspondingMapper's array; it is a true inverse when that mapper
         * goes from this target to this source. Example: [2,-1,0] with source size 3 gives
         * [2,-1,0]: entry 0 stores 0 at slot 2, entry 2 stores 2 at slot 0, slot 1 stays -1. A
         * later entry overwrites an earlier one at the same slot, and a value at or beyond the
         * source size throws ArrayIndexOutOfBoundsException.
         */
        public PreCalculatingMapper(LayerName sourceName, LayerName targetName, PreCalculatingMapper correspondingMapper) {
            super(sourceName, targetName);

            int sz = MolStack.this.getMolSize(sourceName);

            int[] identity = correspondingMapper.indexes;
            this.indexes = new int[sz];
            Arrays.fill(indexes, -1);
            for (int i = 0; i < identity.length; i++) {
                if (identity[i] == -1) {
                    continue;
                }
                indexes[identity[i]] = i;
            }
        }

        @Override
        public int getIdx(int atomIdx) {
            // Indexes outside the precomputed range give -1 instead of throwing.
            if (atomIdx < 0 || atomIdx >= indexes.length) {
                return -1;
            }
            return indexes[atomIdx];
        }

        @Override
        public String toString() {
            return Arrays.toString(indexes);
        }
    }

    /**
     * The first request for a pair builds a PreCalculatingMapper; later requests return that same
     * instance until a layer-removal method clears the cache.
     */
    public MolStackMapper getMapper(LayerName level1, LayerName level2) {
        ArrayList<LayerName> key = getLayerKey(level1, level2);
        MolStackMapper rc = mapperCache.get(key);
        if (rc == null) {
            rc = new PreCalculatingMapper(level1, level2);
            mapperCache.put(key, rc);
        }
        return rc;
    }

    public ArrayList<LayerName> getLayerKey(LayerName level1, LayerName level2) {
        ArrayList<LayerName> fromKey = new ArrayList<>();
        fromKey.add(level1);
        fromKey.add(level2);
        return fromKey;
    }

    public boolean isLayerDefined(final LayerName layerName) {
        return layerIndexes.keySet().contains(layerName);
    }

    /**
     * Keeps the named layer and removes every layer after it; an undefined name does nothing.
     */
    public void dropLayersBelow(final LayerName layerName) {
        if (!isLayerDefined(layerName)) {
            return;
        }

        Integer layerIdx = layerIndexes.get(layerName);
        while (layers.size() > layerIdx + 1) {
            removeLastLayer();
        }

        // Cached mappers hold index arrays computed through layers that may now be gone, so the
        // cache is emptied.
        mapperCache.clear();
    }

    public void deleteLayers(final LayerName levelName) {
        if (!isLayerDefined(levelName)) {
            return;
        }

        Integer layerIdx = layerIndexes.get(levelName);
        // This uses >=, so unlike dropLayersBelow the named layer itself is removed too.
        while (layers.size() >= layerIdx + 1) {
            removeLastLayer();
        }

        // Flush mapper cache
        mapperCache.clear();
    }

    private void removeLastLayer() {
        int idx = layers.size() - 1;
        assert idx > 0;
        assert layerIndexes.containsKey(layers.get(idx).getLayerName());
        assert layerIndexes.get(layers.get(idx).getLayerName()) == idx;
        layerIndexes.remove(layers.get(idx).getLayerName());
        layers.remove(idx);
        // The new top's forward map pointed into the removed layer, so it is cleared; getMolSize
        // then stops reading its length and a later addLayer sets a fresh one.
        if (idx > 0) {
            layers.get(idx - 1).forwardMap = null;
        }
    }

    public Molecule getMol(LayerName ln) {
        if (ln == LayerName.SEARCH_INTERNAL) {
            throw new IllegalArgumentException("Input molecule is not specified for the search internal layer.");
        }
        return layers.get(layerIndexes.get(ln)).getMolecule();
    }

    public int getMolSize(final LayerName layerName) {
        final MoleculeLayer layer = layers.get(layerIndexes.get(layerName));
        // Size comes from the backward map length first, then the forward map length, then the
        // cached atom count; a layer with a backward map of length 5 reports 5 whatever its
        // molecule holds. A null molecule with neither map throws.
        if (layer.backwardMap != null) {
            return layer.backwardMap.length;
        }
        if (layer.forwardMap != null) {
            return layer.forwardMap.length;
        }
        if (layer.molecule != null) {
            return layer.atomCount;
        }
        throw new IllegalArgumentException("Molecule size cannot be determined.");
    }

    public enum HauledLabel {
        EXCLUDE_LIST;
    }

    public void addJunk(HauledLabel label, Object junk) {
        junkByLabel.put(label, junk);
    }

    /**
     * Returns null when nothing was stored under the label.
     */
    public Object getJunk( HauledLabel label) {
        return junkByLabel.get(label);
    }

    /**
     * @return the molecule of the last layer
     */
    public Molecule peekMol() {
        return layers.get(layers.size()-1).getMolecule();
    }

}
