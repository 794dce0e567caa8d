/*
 * Checks how OpenFitApiSites stores the user's sites. The site list is kept in default shared
 * preferences as names joined by a colon under key_openfitapi_sites_list. Each site's own settings
 * are read from keys built from its name, such as key_b_site_base_url, so a fresh instance
 * rebuilds the same sites.
 */
package com.welmelio.android.ipbike.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's own upload sites, as the preferences screen adds and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class OpenFitApiSitesTest {

    @Test
    public void sitesAddedAndRemovedAreSavedAndKeepTheirOwnSettings() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The base URLs are written before the sites exist, and the count of 0 shows that setting
        // keys alone add no site.
        prefs.edit().putString("key_b_site_base_url", "http://b.example")
                .putString("key_c_site_base_url", "http://c.example").commit();
        OpenFitApiSites sites = new OpenFitApiSites(app);
        assertEquals(0, sites.getCount());

        sites.addSite("a");
        sites.addSite("b");
        sites.addSite("c");
        sites.removeSite("a");

        // After a, b and c are added and a is removed, only b and c remain in their order of
        // addition.
        assertEquals("b:c", prefs.getString("key_openfitapi_sites_list", null));
        OpenFitApiSites reloaded = new OpenFitApiSites(app);
        assertEquals(2, reloaded.getCount());
        assertNull(reloaded.getSite("a"));
        assertEquals("http://b.example", reloaded.getSite("b").getSiteBaseUrl());
        // The first instance still serves c's settings after the changes, not only the reloaded
        // one.
        assertEquals("http://c.example", sites.getSite("c").getSiteBaseUrl());
    }
}
