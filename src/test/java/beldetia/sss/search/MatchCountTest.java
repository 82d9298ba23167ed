package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchCountTest {

    @Test
    public void relationOperatorsCompareTheHitCount() throws SearchException {
        assertTrue(Search.isMatchCountInRelation("=", 2, 2));
        assertFalse(Search.isMatchCountInRelation("=", 2, 3));
        assertTrue(Search.isMatchCountInRelation("<", 3, 2));
        assertFalse(Search.isMatchCountInRelation("<", 2, 2));
        assertTrue(Search.isMatchCountInRelation("<=", 2, 2));
        assertFalse(Search.isMatchCountInRelation("<=", 2, 3));
        assertTrue(Search.isMatchCountInRelation(">", 2, 3));
        assertFalse(Search.isMatchCountInRelation(">", 2, 2));
        assertTrue(Search.isMatchCountInRelation(">=", 2, 2));
        assertFalse(Search.isMatchCountInRelation(">=", 3, 2));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownRelationIsRejected() throws SearchException {
        Search.isMatchCountInRelation("!=", 1, 1);
    }

    @Test
    public void occurenceStringsTestRangesAndRelations() {
        OccurenceParser parser = new OccurenceParser();
        parser.setOccurenceString("3, 6-8 ,>18, <2");
        boolean[] expected = new boolean[21];
        for (int i : new int[] {0, 1, 3, 6, 7, 8, 19, 20}) {
            expected[i] = true;
        }
        for (int i = 0; i < expected.length; i++) {
            assertEquals("occurence " + i, expected[i], parser.test(i));
        }
        // a new string replaces the ranges of the old one
        parser.setOccurenceString("2");
        assertTrue(parser.test(2));
        assertFalse(parser.test(3));
    }

    @Test(expected = IllegalArgumentException.class)
    public void openRangeIsRejected() {
        OccurenceParser parser = new OccurenceParser();
        parser.setOccurenceString("2-");
        parser.test(1);
    }

    @Test
    public void matchCountOptionsKnowWhetherZeroHitsQualify() {
        assertTrue(new MatchCountOptions("<", 1).isMatchCountIncludesZero());
        assertFalse(new MatchCountOptions(">", 0).isMatchCountIncludesZero());
        assertTrue(new MatchCountOptions(0, true, 5, false).isMatchCountIncludesZero());
        assertFalse(new MatchCountOptions(0, false, Integer.MAX_VALUE, true).isMatchCountIncludesZero());
    }
}
