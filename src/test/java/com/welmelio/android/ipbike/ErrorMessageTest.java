/*
 * Checks the error screen by starting ErrorMessage with the title, error and no-support extras
 * that the ride screen sends, then reading its views and clicking its buttons. show builds that
 * intent and runs the activity through setup(), so its views are filled before the tests read
 * them. text reads one view. Each test then checks what a button click starts and whether the
 * screen finishes.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An error from the ride service or an upload is shown to the rider with its title. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMessageTest {

    /**
     * The activity controller's setup() drives create, start and resume, so the returned activity
     * is already showing the extras passed here.
     */
    private static ErrorMessage show(String title, String error, boolean noSupport) {
        IpBikeApplication app = CoreTestEnv.phone();
        // As the ride screen starts it for the service's error message.
        Intent intent = new Intent(Intent.ACTION_VIEW, null).setClass(app, ErrorMessage.class);
        intent.putExtra("com.welmelio.android.ipbike.EXTRA_ERROR", error);
        intent.putExtra("com.welmelio.android.ipbike.EXTRA_TITLE", title);
        intent.putExtra("com.welmelio.android.ipbike.EXTRA_NO_SUPPORT", noSupport);
        return Robolectric.buildActivity(ErrorMessage.class, intent).setup().get();
    }

    /**
     * The cast means the id must name a TextView in ErrorMessage's layout; any other view type
     * throws ClassCastException.
     */
    private static String text(ErrorMessage e, int id) {
        return ((TextView) e.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTitleAndErrorAndLeadsToSupport() {
        ErrorMessage e = show("Sensor error", "The heart rate strap has a flat battery.", false);
        assertEquals("Sensor error", text(e, R.id.error_title));
        assertEquals("The heart rate strap has a flat battery.", text(e, R.id.error_message));

        e.findViewById(R.id.button_support).performClick();
        // Holds the intent the support click started, or null if none was started, in which case
        // the next line throws NullPointerException.
        Intent support = shadowOf(e).getNextStartedActivity();
        assertEquals(PreferencesFromXml.class.getName(), support.getComponent().getClassName());
        assertEquals("key_support_preferences", support.getAction());
        assertTrue(e.isFinishing());
    }

    @Test
    public void htmlErrorWithoutTitleOrSupport() {
        // An empty title, HTML markup and noSupport true: the screen should show the title
        // "Error", drop the tags and hide the support button.
        ErrorMessage e = show("", "<html><b>Upload failed</b> try later</html>", true);
        assertEquals("Error", text(e, R.id.error_title));
        // The trim makes the comparison ignore whitespace that the rendered HTML may leave around
        // the text.
        assertEquals("Upload failed try later", text(e, R.id.error_message).trim());
        assertEquals(View.GONE, e.findViewById(R.id.button_support).getVisibility());
        e.findViewById(R.id.button_ok).performClick();
        assertTrue(e.isFinishing());
    }
}
