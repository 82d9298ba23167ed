package beldetia.sss.search;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import beldetia.util.search.MolSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Base class of standard search implementations.
 */
public abstract class Search implements SearchConstants, StereoConstants, MolSearcher {

    /** A <code>MolSearchOptions</code> object holding search options. */
    protected final MolSearchOptions searchOptions;

    /** A map storing atoms to be matched in the initial step of the search. */
    protected Map<Integer, Integer> preMatchMap;

    /** Logger level on which MRV files will be logged. */
    protected static final Level MRV_OUTPUT_LEVEL = Level.FINE;

    /**
     * Default constructor.
     */
    public Search() {
        // New searches default to SUBSTRUCTURE. setSearchOptions copies over this same final
        // object rather than replacing it.
        this.searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
        // Keyed by query atom. A later pair for the same query atom overwrites the earlier one.
        this.preMatchMap = new HashMap<Integer, Integer>();
    }

    /**
     * Sets the target molecule to be searched.
     * 
     * @param mol target molecule to set
     */
    public abstract void setTarget(Molecule mol);

    public abstract void setTarget(Molecule mol, int[] aligns);

    /**
     * Returns the target molecule which was set most recently.
     * 
     * @return target molecule
     */
    public abstract Molecule getTarget();

    /**
     * Sets the query molecule which is searched for in the target molecule.
     * 
     * @param mol query molecule to set.
     */
    public abstract void setQuery(Molecule mol);
    public abstract void setQuery(Molecule mol, int[] aligns);

    /**
     * Returns the query molecule which was set most recently.
     * 
     * @return query molecule
     */
    public abstract Molecule getQuery();

    /**
     * Checks whether the current query molecule is contained in the target
     * molecule (is subgraph) by isomorphism; the two molecules are compared
     * according to the search options.
     * 
     * @return true / false
     * @throws SearchException
     */
    public abstract boolean isMatching() throws SearchException;
    
    //-------------------------------------------------------------------------
    // Methods for finding hits
    //-------------------------------------------------------------------------

    /**
     * Finds the first matching subgraph according to the search options. A
     * convenient method when the matching subgraphs are accessed as integer
     * arrays. In case of read-only access to the hit returning a SearchHit
     * object is recommended.
     * 
     * @return the first hit as an integer array or null if no hit is found.
     * @throws SearchException
     */
    public final int[] findFirst() throws SearchException
    {
        // findFirstHit restarts enumeration, so findFirst may be called again to begin over.
        SearchHit hit = findFirstHit();
        return (hit != null)? hit.getSingleHit(): null;
    }

    /**
     * Finds the next matching subgraph according to the search options.
     * Needs to be preceded by a call to findFirst(), otherwise
     * the result is undefined. A convenient method when the hits are accessed
     * as integer arrays. In case of read-only access to the hit returning SearchHit[]
     * is recommended.
     * 
     * @return the next hit as an integer array or null if no more hits are found
     * @throws SearchException
     */
    public final int[] findNext() throws SearchException
    {
        SearchHit hit = findNextHit();
        return (hit != null)? hit.getSingleHit(): null;
    }

    /**
     * Calls findFirst() and findNext() repeatedly, and returns all the found
     * hits as integer arrays. In case of read-only access to the hits 
     * SearchHit is the recommended return type.
     * 
     * @return all found hits as integer arrays or null if no hits are found
     * @throws SearchException
     */
    public final int[][] findAll() throws SearchException
    {
        // No hits gives null, not an empty array. Callers must check for it.
        SearchHit[] hits = findAllHits();
        if(hits == null)
        {
            return null;
        }
        int[][] results = new int[hits.length][];
        for(int i = 0; i < hits.length; ++i) {
            results[i] = hits[i].getSingleHit();
        }
        return results;
    }

    /**
     * Finds the first matching subgraph according to the search options. A
     * convenient method when the matching subgraphs are accessed as 2D integer
     * arrays. In case of read-only access to the hit returning a SearchHit
     * object is recommended.
     * 
     * @return the first hit as a 2D integer array or null if no hit is found.
     * @throws SearchException
     */
    public final int[][] findFirstGroup() throws SearchException
    {
        SearchHit hit = findFirstHit();
        return (hit != null)? hit.getGroupHit(): null;
    }

    /**
     * Finds the next matching subgraph according to the search options.
     * Needs to be preceded by a call to findFirstGroup(), otherwise
     * the result is undefined. A convenient method when the hits are accessed
     * as 2D integer arrays. In case of read-only access to the hit returning SearchHit[]
     * is recommended.
     * 
     * @return the next hit as a 2D integer array or null if no more hits are found
     * @throws SearchException
     */
    public final int[][] findNextGroup() throws SearchException
    {
        SearchHit hit = findNextHit();
        return (hit != null)? hit.getGroupHit(): null;
    }

    /**
     * Calls findFirstGroup() and findNextGroup() repeatedly, and returns all the 
     * found hits as a 3D integer array. In case of read-only access to the hits 
     * SearchHit is the recommended return type.
     * 
     * @return all found hits as a 3D integer array or null if no hits are found
     * @throws SearchException
     */
    public final int[][][] findAllGroups() throws SearchException
    {
        // As in findAll, no hits gives null rather than an empty array.
        SearchHit[] hits = findAllHits();
        if(hits == null)
        {
            return null;
        }
        int[][][] results = new int[hits.length][][];
        for(int i = 0; i < hits.length; ++i) {
            results[i] = hits[i].getGroupHit();
        }
        return results;
    }   
    
    protected abstract SearchHit findFirstHit() throws SearchException;
    
    protected abstract SearchHit findNextHit() throws SearchException;
    
    /**
     * Shared by findAll and findAllGroups. It returns null when the first hit is null, and an
     * array of at least one hit otherwise.
     */
    protected SearchHit[] findAllHits() throws SearchException
    {
        SearchHit hit = findFirstHit();
        if(hit == null)
        {
            return null;
        }
        List<SearchHit> hits = new ArrayList<SearchHit>();
        while (hit != null)
        {
            hits.add(hit);
            hit = findNextHit();
        }
        
        return hits.toArray(new SearchHit[hits.size()]);
    }  
    
    /**
     * Adds matches from query atoms to target atoms which will be preserved by
     * the search process. The first {@code count} elements of the two arrays are
     * paired and stored in the pre-match map.
     * 
     * @param queryAtoms indices of the query atoms
     * @param targetAtoms indices of the target atoms
     * @param count the number of pairs to add
     */
    public void addMatch(int[] queryAtoms,
            int[] targetAtoms, int count) {
        // A count larger than either array throws ArrayIndexOutOfBoundsException. Pairs stored
        // before that point remain in the map.
        for (int k = 0; k < count; k++) {
            preMatchMap.put(queryAtoms[k], targetAtoms[k]);
        }
    }

    /**
     * Clears all previousely added matches which was added using
     * {@link #addMatch(int[], int[], int)} method 
     */
    public void clearMatch() {
        preMatchMap.clear();
    }
    
    /**
     * Checks whether the number of possible hits of the current query
     * molecule in the current target molecule are in the requested relation.<br>
     * Compares matching subgraphs according to the current search options.
     * 
     * <p>
     * Warning: this method can be slow for low-symmetry queries, and infinite
     * for symmetric highly-symmetric queries.
     * 
     * @param relationOperator relation operator, i.e. one of the following:<br>
     *  = , < , &lt;= , > , >=
     * @param matchCountToCheck the match count to check against
     * @return true / false
     * @throws SearchException
     */
    public final boolean isMatchCountInRelation(String relationOperator,
            int matchCountToCheck) throws SearchException
    {
        int matchCount = 0;
        // Enumerates every hit with no cap, so the cost grows with the total number of hits.
        for (SearchHit hit = findFirstHit(); hit != null; hit = findNextHit())
        {
            matchCount++;
        }
        return isMatchCountInRelation(relationOperator, matchCountToCheck, matchCount);
    }
     
    /**
     * Checks whether the given actual number of hits is in the requested
     * relation with the match count to check against.
     * 
     * @param relationOperator relation operator, i.e. one of the following:<br>
     *  = , < , &lt;= , > , >=
     * @param matchCountToCheck the match count to check against
     * @param matchCount actual number of hits
     * @return true / false
     * @throws SearchException
     */
    public static boolean isMatchCountInRelation(String relationOperator, int matchCountToCheck, int matchCount) throws SearchException {
        // The operator must match one of the five strings exactly. Any other text, including
        // surrounding spaces, throws IllegalArgumentException rather than SearchException.
        if (relationOperator.equals("="))
        {
            return matchCount == matchCountToCheck;
        }
        else if (relationOperator.equals("<"))
        {
            return matchCount < matchCountToCheck;
        }
        else if (relationOperator.equals("<="))
        {
            return matchCount <= matchCountToCheck;
        }
        else if (relationOperator.equals(">"))
        {
            return matchCount > matchCountToCheck;
        }
        else if (relationOperator.equals(">="))
        {
            return matchCount >= matchCountToCheck;
        }
        else
        {
            throw new IllegalArgumentException("Illegal relation: "
                    + relationOperator);
        }
    }
    
    /**
     * Checks whether the number of possible hits of the current query
     * molecule in the current target molecule falls between two given
     * values.
     * <p>
     * Compares matching subgraphs according to the current search options.
     * With a finite upper bound the hit enumeration stops after
     * {@code maxOfRange+1} hits.
     * 
     * @param minOfRange minimal number of hits
     * @param includeMin if true, accept hit number range starting with
     * {@code minOfRange}, otherwise accept range starting with
     * {@code minOfRange+1}
     * @param maxOfRange maximal number of hits (use Integer.MAX_VALUE for no
     * upper bound)
     * @param includeMax if true, accept hit number range ending with
     * {@code maxOfRange}, otherwise accept range ending with
     * {@code maxOfRange-1} 
     * @return true / false
     * @throws SearchException
     */
    public final boolean isMatchCountBetween(int minOfRange,
            boolean includeMin, int maxOfRange, boolean includeMax)
            throws SearchException {
        int matchCount = 0;
        // Exclusive bounds are turned into inclusive ones. For example, (2, false, 5, false)
        // becomes the range 3..4.
        if (!includeMin) {
            minOfRange++;
        }
        // Integer.MAX_VALUE marks an unbounded range and is never decremented, so includeMax has
        // no effect there.
        if (!includeMax && maxOfRange != Integer.MAX_VALUE) {
            maxOfRange--;
        }
        // An empty range returns false without running any search.
        if (minOfRange > maxOfRange) {
            return false;
        }
        // With no upper bound, every hit must be counted.
        if (maxOfRange == Integer.MAX_VALUE) {
            return isMatchCountInRelation(">=", minOfRange);
        }
        // One hit past the maximum is enough to reject. For range 0..2 the loop stops at 3 hits
        // and returns false. The sum cannot overflow because MAX_VALUE was handled above.
        int countLimit = maxOfRange + 1;
        // Goes through findFirst and findNext, which convert each hit to int[] even though only
        // the count is used.
        for (int[] hit = findFirst(); hit != null && matchCount < countLimit;
                hit = findNext()) {
            matchCount++;
        }
        return (minOfRange <= matchCount && matchCount <= maxOfRange);
    }
    
    /**
     * Returns the number of possible hits of the current query
     * molecule in the current target molecule.
     * 
     * <p>
     * Compares matching subgraphs according to the current search options.
     * 
     * <p>
     * Warning: this method can be slow for low-symmetry queries, and infinite
     * for symmetric highly-symmetric queries.
     * 
     * @return number of hits
     * @throws SearchException
     */
    public final int getMatchCount() throws SearchException {
        // Enumerates every hit with no cap, as isMatchCountInRelation does.
        int matchCount = 0;
        for (SearchHit hit = findFirstHit(); hit != null; hit = findNextHit()) {
            matchCount++;
        }
        return matchCount;
    }
    
    /**
     * Returns the verbose flag of the search options.
     * 
     * @return true / false
     */
    public boolean isVerbose() {
        return searchOptions.verbose;
    }

    /**
     * Sets the verbose flag of the search options.
     * @param verbose the new verbose flag
     */
    public void setVerbose(boolean verbose) {
        searchOptions.setVerbose(verbose);
    }
    
    /**
     * Stops any searching that may be running. When the search is stopped
     * this way, there is no guarantee the object will be left in a reusable
     * state.
     */
    public abstract void stop();

    /**
     * Always returns null in this class.
     */
    Hashtable<String, Boolean> buildFlagTable(int[] optionFlags) {
        return null;
    }
    
    /** Returns the query. Can be overridden in subclasses.
     * @return a Molecule object
     */
    public Molecule getMatchingQuery() {
        return getQuery();
    }

    /** Returns the target. Can be overridden in subclasses.
     * @return a Molecule object
     */
    public Molecule getMatchingTarget() {
        return getTarget();
    }

    /**
     * Gets a <code>MolSearchOptions</code> object holding search options.
     * 
     * @return a <code>MolSearchOptions</code> object
     */
    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    /**
     * Copies the content of <code>SearchOptions</code> into the
     * current <code>MolSearchOptions</code> objects to sets its
     * search options.
     * 
     * @param searchOptions a <code>SearchOptions</code> object
     */
    public void setSearchOptions(SearchOptions searchOptions) {
        // The copy runs from the argument into this object's options. The parameter name shadows
        // the field.
        searchOptions.clonecopy(this.searchOptions);
    }

    /**
     * Returns the query molecule to print.
     * 
     * @return the query molecule
     */
    protected Molecule getQueryToPrint() {
        return getQuery();
    }

    /**
     * Returns the target molecule to print; a supergraph target is replaced
     * by its molecule.
     * 
     * @return the target molecule
     */
    protected Molecule getTargetToPrint() {
        Molecule target = getTarget();
        // A Supergraph target is printed as its underlying molecule.
        if (target instanceof Supergraph) {
            target = ((Supergraph) target).getMolecule();
        }
        return target;
    }

    /**
     * A null molecule yields the text "null". A failed cxsmiles export falls back to MRV on a new
     * line. An MRV IOException is rethrown as IllegalArgumentException.
     */
    protected static String getTargetAsString(Molecule mol) {
        if (mol == null) {
            return "null";
        }
        String str;
        try {
            str = MolExporter.exportToFormat(mol, "cxsmiles");
        } catch (Exception e) {
            try {
                str = "\n" + MolExporter.exportToFormat(mol, "mrv");
            } catch (IOException e1) {
                throw new IllegalArgumentException(e1);
            }
        }
        return str;
    }

    /**
     * Same fallback as getTargetAsString, but tries cxsmarts first for the query.
     */
    protected static String getQueryAsString(Molecule mol) {
        if (mol == null) {
            return "null";
        }
        String str;
        try {
            str = MolExporter.exportToFormat(mol, "cxsmarts");
        } catch (Exception e) {
            try {
                str = "\n" + MolExporter.exportToFormat(mol, "mrv");
            } catch (IOException e1) {
                throw new IllegalArgumentException(e1);
            }
        }
        return str;
    }
}
