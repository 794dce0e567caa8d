/*
 * Checks the purchase gate two ways. With no key app installed, the application reports no key,
 * and the ride screen opens the key dialog for a rider whose stored wheel count is past the limit,
 * then moves the next target up. A key package whose signature differs from the app's own still
 * reports no key.
 */
package com.welmelio.android.ipbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.welmelio.android.ipbike.display.DisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Without the key app the program stays locked and the ride screen asks for it (the menu and
 * preference gates are in SwipeKeyTest and PreferencesTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckTest {

    @Test
    public void lockedWithoutKeyApp() {
        IpBikeApplication app = CoreTestEnv.phone();
        assertFalse(app.checkKeyPresent());

        // A rider past 1,000,000 wheel revolutions: the ride screen asks for the key.
        app.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE).edit().putInt("sWheelRevs", 1000001).commit();
        // The count is written straight into the preferences file, so global state is reloaded
        // before the ride screen is built and sees the new count.
        app.loadGlobalState();
        Robolectric.buildActivity(DisplayActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof KeyDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The next target moves 100,000 revolutions past the current count: 1,000,001 + 100,000 =
        // 1,100,001.
        assertEquals(1100001, app.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE)
                .getInt("sWheelRevsNextTarget", 0));
    }

    @Test
    public void keyAppSignedBySomeoneElseUnlocksNothing() {
        IpBikeApplication app = CoreTestEnv.phone();
        // The key package is present by its expected name but signed differently from the app, so
        // only the signature can make the check fail.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("0102030405") };
        PackageInfo impostor = new PackageInfo();
        impostor.packageName = "com.welmelio.android.ipbikekey";
        impostor.signatures = new Signature[] { new Signature("0a0b0c0d0e") };
        shadowOf(app.getPackageManager()).installPackage(impostor);

        assertFalse(app.checkKeyPresent());
    }
}
