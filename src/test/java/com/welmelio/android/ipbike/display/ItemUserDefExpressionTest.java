/*
 * Exercises the user item expression language through ItemUserDef.ceval. It either parses a string
 * into an Item.Expression or throws, leaving the error code, offending text and position in static
 * fields. Evaluation passes no ride data, so these expressions use only numbers, functions and
 * variables kept in the map given to eval.
 */
package com.welmelio.android.ipbike.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemUserDefExpressionTest {

    /**
     * Variable store handed to every eval; setUp gives each test an empty one.
     */
    private Map<String, Double> mVars;

    @Before
    public void setUp() throws Exception {
        DisplayTestEnv.app();
        mVars = new HashMap<String, Double>();
    }

    private double eval(String expr) {
        return ItemUserDef.ceval(expr).eval(null, 0, 0, null, false, mVars);
    }

    /**
     * A bad expression must throw from ceval, and the static error fields are then checked; the
     * value is compared through toString, with null allowed.
     */
    private void assertBad(String expr, int code, String value, int pos) {
        try {
            ItemUserDef.ceval(expr);
            fail("parsed bad expression '" + expr + "'");
        } catch (RuntimeException e) {
            assertEquals(expr, code, ItemUserDef.sErrorCode);
            assertEquals(expr, value, ItemUserDef.sErrorValue == null ? null : ItemUserDef.sErrorValue.toString());
            assertEquals(expr, pos, ItemUserDef.sErrorPos);
        }
    }

    @Test
    public void operatorsKeepPrecedenceAndAssociativity() {
        assertEquals(7, eval("1 + 2*3"), 0);
        assertEquals(9, eval("(1+2)*3"), 0);
        assertEquals(3, eval("10-4-3"), 0);
        assertEquals(2, eval("8/2/2"), 0);
        assertEquals(1, eval("7 % 3"), 0);
        // Powers group from the right, 2^(3^2) = 512, and unary minus applies after the power, so
        // -2^2 = -4. Comparisons group from the left: (3>2)>1 is 1>1, which is 0.
        assertEquals(512, eval("2^3^2"), 0);
        assertEquals(-4, eval("-2^2"), 0);
        assertEquals(1, eval("1+2 > 2"), 0);
        assertEquals(0, eval("3 > 2 > 1"), 0);
        assertEquals(1, eval("(2<=2) + (2>=3) + (2==2) - (2!=2) - (1<2) + (1>2)"), 0);
        // The result is 0, so & does not bind tighter than |; it is evaluated as (1|0)&0.
        assertEquals(0, eval("1 | 0 & 0"), 0);
        assertEquals(1, eval("!0"), 0);
        assertEquals(0, eval("!5"), 0);
        assertEquals(2, eval("1 ? 2 : 3"), 0);
        // The second ?: nests on the false side: 0 is false, the next 0 is false too, giving 5.
        assertEquals(5, eval("0 ? 2 : 0 ? 4 : 5"), 0);
    }

    @Test
    public void functionsTakeDegreesAndTheFollowingFactor() {
        assertEquals(4, eval("sqrt 16"), 0);
        // A function takes only the factor after it, with angles in degrees, so this is sin(30)+1
        // = 1.5. The factor can start with a minus, as abs -3 shows.
        assertEquals(1.5, eval("sin 30 + 1"), 1e-9);
        assertEquals(0.5, eval("cos 60"), 1e-9);
        assertEquals(1, eval("tan 45"), 1e-9);
        assertEquals(30, eval("asin 0.5"), 1e-9);
        assertEquals(60, eval("acos 0.5"), 1e-9);
        assertEquals(45, eval("atan 1"), 1e-9);
        assertEquals(3, eval("abs -3"), 0);
        assertEquals(-3, eval("floor -2.5"), 0);
        assertEquals(3, eval("round 2.5"), 0);
        assertEquals(3, eval("ceil 2.1"), 0);
        // int cuts toward zero (-2.7 to -2), while floor goes down (-2.5 to -3).
        assertEquals(-2, eval("int -2.7"), 0);
        assertEquals(3, eval("log10 1000"), 1e-9);
        assertEquals(2, eval("log exp 2"), 1e-9);
    }

    @Test
    public void variablesSequencesLoopsAndArrays() {
        assertEquals(6, eval("#a=2, a*3"), 0);
        // s is declared inside the loop and starts at 0; it sums 0+1+2, and the loop yields its
        // last value, 3.
        assertEquals(3, eval("for(#i=0; i<3; i=i+1) #s=s+i;"), 0);
        // The index 2.7 reaches the element stored at 2, so indices are cut to whole numbers.
        assertEquals(6, eval("#x[2]=5, #x[2.7]+1"), 0);
        // variables live on in the item's map from one evaluation to the next
        mVars.clear();
        Item.Expression counter = ItemUserDef.ceval("#n=n+1");
        counter.eval(null, 0, 0, null, false, mVars);
        // The first eval sets n to 1 in the cleared map, so the second gives 2.
        assertEquals(2, counter.eval(null, 0, 0, null, false, mVars), 0);
    }

    @Test
    public void badExpressionsReportCodePositionAndSuggestions() {
        // The position is the end of input here. It falls just past the name for unknown functions
        // and items, and just past the stray 2 in "1 2", but on the @ itself in "2*@".
        assertBad("1+", ItemUserDef.UNEXPECTED_END_OF_INPUT, null, 2);
        assertBad("(1+2", ItemUserDef.MISSING_CHAR, ")", 4);
        assertBad("1?2", ItemUserDef.MISSING_CHAR, ":", 3);
        assertBad("1 2", ItemUserDef.UNKNOWN_CHAR_AT_END, "2", 3);
        assertBad("2*@", ItemUserDef.UNKNOWN_CHAR, "@", 2);
        assertBad("#v=1, foo 2", ItemUserDef.UNKNOWN_FUNCTION, "foo", 9);
        assertTrue(ItemUserDef.sSugestions.toString(), ItemUserDef.sSugestions.toString().contains("Variables {v}"));
        assertBad("$powe", ItemUserDef.UNKNOWN_ITEM, "powe", 5);
        assertTrue(ItemUserDef.sSugestions.toString(), ItemUserDef.sSugestions.toString().contains("power"));
        // a good parse clears the last error
        ItemUserDef.ceval("1");
        assertEquals(ItemUserDef.NO_ERROR, ItemUserDef.sErrorCode);
    }
}
