package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app reads IpBike's settings through content://com.welmelio.android.ipbikeprefs. */
@RunWith(RobolectricTestRunner.class)
public class IpBikePrefsProviderTest {

    /**
     * A null cursor comes back as null, which is how a key that is not set shows up. The column
     * type decides the rest: an integer column gives a Long and anything else a String, so int and
     * boolean settings compare as Long values such as 4711L.
     */
    private static Object read(ContentResolver resolver, String uri) {
        Cursor cur = resolver.query(Uri.parse(uri), null, null, null, null);
        if (cur == null) {
            return null;
        }
        // A returned cursor must hold a row; an empty one fails here instead of reading past the
        // end.
        assertTrue(cur.moveToFirst());
        Object value = cur.getType(0) == Cursor.FIELD_TYPE_INTEGER ? (Object) cur.getLong(0) : cur.getString(0);
        cur.close();
        return value;
    }

    @Test
    public void otherAppReadsUserAndInternalPreferences() {
        Context app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the value is written before the provider is queried.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_rider_weight", "72").commit();
        app.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE).edit().putInt("sWheelRevs", 4711).commit();
        ContentResolver resolver = app.getContentResolver();

        assertEquals("72", read(resolver, "content://com.welmelio.android.ipbikeprefs/user/key_rider_weight"));
        // An int stored as 4711 is read through getLong, so it compares as 4711L.
        assertEquals(4711L, read(resolver, "content://com.welmelio.android.ipbikeprefs/internal/sWheelRevs"));
    }

    @Test
    public void booleansMissingKeysAndOtherUris() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_disable_hints", true).commit();
        ContentResolver resolver = app.getContentResolver();

        // A boolean reads as 1, a key not set gives no cursor, and the internal file is not the user one.
        assertEquals(1L, read(resolver, "content://com.welmelio.android.ipbikeprefs/user/key_disable_hints"));
        assertNull(read(resolver, "content://com.welmelio.android.ipbikeprefs/user/key_no_such_thing"));
        // key_disable_hints is set only in the user file, so the internal table has no value for
        // it.
        assertNull(read(resolver, "content://com.welmelio.android.ipbikeprefs/internal/key_disable_hints"));
        try {
            // The table segment "other" names neither file, and the query must throw
            // IllegalArgumentException.
            resolver.query(Uri.parse("content://com.welmelio.android.ipbikeprefs/other/key_disable_hints"), null,
                    null, null, null);
            fail("unknown table answered");
        } catch (IllegalArgumentException expected) {
        }
        // Read only: another app can't write a setting.
        try {
            ContentValues values = new ContentValues();
            values.put(IpBikePrefsProvider.VALUE, false);
            // The insert must throw SQLException; the read of 1 afterwards confirms that nothing
            // changed.
            resolver.insert(IpBikePrefsProvider.CONTENT_URI_PREFS_USER, values);
            fail("insert accepted");
        } catch (android.database.SQLException expected) {
        }
        assertEquals(1L, read(resolver, "content://com.welmelio.android.ipbikeprefs/user/key_disable_hints"));
    }
}
