package com.welmelio.android.ipbike.display;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Common start for the display tests: storage mounted so the app's files go to this test's own
 * directory, the ride service not bound, and the item and style lists read again from the files.
 */
final class DisplayTestEnv {

    static IpBikeApplication app() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IpBikeApplication app = (IpBikeApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, IpBikeMainService.class));
        IpBikeApplication.CheckSdCard();
        app.CheckUserDefinedItemDirectory();
        IpBikeApplication.sBikeData = null;
        reloadItems();
        reloadStyles();
        UnitsHelperBase.initStrings();
        return app;
    }

    /** Makes the next item lookup build the item list again, user items read from their files. */
    static void reloadItems() {
        Item.s_item_list = null;
        Item.s_item_indexes = null;
        ItemUserDef.s_user_def_items = null;
        ItemUserDef.s_first_user_def_item_index = -1;
    }

    /** Makes the next ItemSlotStyle.getStylesList() read the style files again. */
    static void reloadStyles() throws Exception {
        for (String name : new String[] {"sStylesList", "sDefaultStyle"}) {
            Field f = ItemSlotStyle.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
