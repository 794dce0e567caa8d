/*
 * Tests two ride-history behaviours. In the first, swiping the ride editor finishes it with a next
 * or previous result code only when the list has a ride in that direction, and the list then opens
 * that neighbour. In the second, the unlock menu item shows the key dialog when there is no key
 * app, the dialog closes on its neutral button, and the unlock item stays in the menu. swipe()
 * sends a down, move and up touch sequence to the activity. open() builds the editor from the
 * intent the list started for a result.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Stepping through rides by swiping the ride editor; the unlock dialog on a phone without the key app. */
@RunWith(RobolectricTestRunner.class)
public class SwipeKeyTest {

    /** A quick horizontal swipe across the screen: to the left (next) or to the right (previous). */
    static void swipe(Activity activity, boolean toLeft) {
        // All three events share the down time t and span 40 ms along y = 300; e.g. a swipe to the
        // left goes from x 600 through 350 to 100.
        long t = SystemClock.uptimeMillis();
        float from = toLeft ? 600 : 100;
        float to = toLeft ? 100 : 600;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 300, 0));
    }

    /**
     * The editor is handed back through editor[0] and the started intent is returned, so the
     * caller can pass the editor's result back to the list for that request.
     */
    static ShadowActivity.IntentForResult open(Activity list, RideEditor[] editor) {
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        editor[0] = Robolectric.buildActivity(RideEditor.class, edit.intent).setup().get();
        return edit;
    }

    @Test
    public void swipeStepsToTheNextOrPreviousRideOnlyWhereThereIsOne() {
        IpBikeApplication app = RideHistoryTest.app();
        long older = RideHistoryTest.newRide(app, "Older");
        long newer = RideHistoryTest.newRide(app, "Newer");
        Activity list = Robolectric.buildActivity(RideHistoryList.class, new Intent(app, RideHistoryList.class)).setup().get();
        RideEditor[] editor = new RideEditor[1];

        // The newest ride, first in the list: nothing before it, so a swipe back does nothing.
        shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
        // The list holds Newer first, so the first row's editor is for the newer id.
        ShadowActivity.IntentForResult edit = open(list, editor);
        assertTrue(edit.intent.getDataString().endsWith("/" + newer));
        swipe(editor[0], false);
        assertFalse(editor[0].isFinishing());

        // Swiping on shows the next ride, which can go back.
        swipe(editor[0], true);
        assertTrue(editor[0].isFinishing());
        assertEquals(IpBikeBaseList.RESULT_CODE_NEXT, shadowOf(editor[0]).getResultCode());
        // Returning RESULT_CODE_NEXT to the list is expected to make it start the editor for the
        // following row, the older ride.
        shadowOf(list).receiveResult(edit.intent, shadowOf(editor[0]).getResultCode(), null);
        edit = open(list, editor);
        assertTrue(edit.intent.getDataString().endsWith("/" + older));
        // Older is the last ride, so a swipe to the left does not finish the editor.
        swipe(editor[0], true);
        assertFalse(editor[0].isFinishing());
        swipe(editor[0], false);
        assertEquals(IpBikeBaseList.RESULT_CODE_PREVIOUS, shadowOf(editor[0]).getResultCode());
        shadowOf(list).receiveResult(edit.intent, shadowOf(editor[0]).getResultCode(), null);
        // RESULT_CODE_PREVIOUS brings the list back to the newer ride.
        assertTrue(open(list, editor).intent.getDataString().endsWith("/" + newer));
    }

    @Test
    public void unlockShowsTheKeyDialogAndUnlocksNothing() {
        IpBikeApplication app = RideHistoryTest.app();
        Activity bikes = Robolectric.buildActivity(BikesList.class).setup().get();
        shadowOf(bikes).clickMenuItem(R.id.menu_unlock);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof KeyDialog);
        assertTrue(dialog.isShowing());
        // It says what it offers, the key app, and asks once to install it.
        assertEquals("Unlocking needs the IpBike Key app, a separate app from the app store. Please install IpBike Key.",
                shadowOf((AlertDialog) dialog).getMessage().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the dismissal complete before isShowing is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // Still locked: the menu still offers the unlock.
        assertFalse(app.checkKeyPresent());
        // A new menu is filled by onCreateOptionsMenu after the dialog has closed, so the check
        // reflects the lock state at this point.
        Menu menu = new RoboMenu(bikes);
        bikes.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_unlock));
    }
}
