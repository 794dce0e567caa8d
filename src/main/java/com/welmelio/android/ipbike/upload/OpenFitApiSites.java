/*
 * Keeps the user's list of upload site names, stored as one colon-joined string in the default
 * SharedPreferences, plus one OpenFitApiPreferences object per name. The constructor reads the
 * string into mSiteNames and then builds mItems from it, so the two lists stay parallel by index.
 * addSite and removeSite change both lists together and rewrite the stored string at once.
 * loadSettings, saveSettings and AddPreferences forward the call to each held object in list
 * order.
 */
package com.welmelio.android.ipbike.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.welmelio.android.utils.SharedPreferencesCompat;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenFitApiSites {

    private static final Logger Logger = LoggerFactory.getLogger(OpenFitApiSites.class);

    private static final String SPLIT_CHARACTER = ":";


    private static final String KEY_OPENFITAPI_SITES_LIST = "key_openfitapi_sites_list";

    private Context mCtxt;
    /**
     * Parallel to mSiteNames: the item at index i belongs to the name at index i, which getSite,
     * removeSite and saveSites rely on.
     */
    private ArrayList<OpenFitApiPreferences> mItems;
    private ArrayList<String> mSiteNames;

    public OpenFitApiSites(Context ctxt) {
        super();
        mCtxt = ctxt;
        initSites();
        mItems = new ArrayList<OpenFitApiPreferences>(mSiteNames.size());
        for (int i = 0; i < mSiteNames.size(); i++) {
            mItems.add(new OpenFitApiPreferences(mCtxt, mSiteNames.get(i)));
        }
    }

    private void initSites() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtxt);

        String list = settings.getString(KEY_OPENFITAPI_SITES_LIST, "");

        // Empty parts are dropped below, so an unset key ("" splits to [""]) yields no sites, and
        // "a::b" yields just a and b.
        String[] sites = list.split(SPLIT_CHARACTER);
        mSiteNames = new ArrayList<String>(sites.length);
        for (int i = 0; i < sites.length; i++) {
            String site = sites[i];
            if(site.length() >= 1) {
                // The logged number is the position in the split array, so it also counts skipped
                // empty parts.
                Logger.info("adding site no :{} '{}'",i,site);
                mSiteNames.add(site);
            }
        }
    }

    public void addSite(String where) {
        Logger.info("OpenFitApiSites::addSite :{}", where);

        // The name must not contain ':', or the next load splits it into several sites; duplicates
        // are accepted, but indexOf lookups then find only the first one.
        mSiteNames.add(where);
        mItems.add(new OpenFitApiPreferences(mCtxt, where));
        saveSites();
    }

    public void removeSite(String name) {

        Logger.info("removeSite :{}", name);

        // The name must be present: a missing name gives -1, and remove(-1) throws before either
        // list or the stored string changes.
        int i = mSiteNames.indexOf(name);

        mItems.remove(i);
        mSiteNames.remove(i);

        saveSites();
    }

    private void saveSites() {
        // Save to preferences.
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(mCtxt).edit();

        StringBuilder str = new StringBuilder();
        // Joins the names with ':' and no trailing separator, e.g. [a, b] gives "a:b"; an empty
        // list stores "", which loads back as no sites.
        for(int i = 0;i<mItems.size();i++) {
            str.append(mSiteNames.get(i));
            if(i<mItems.size()-1) {
                str.append(SPLIT_CHARACTER);
            }
        }
        String siteslist = str.toString();

        Logger.debug("OpenFitApiSites::saveSites :{}", siteslist);

        settings.putString(KEY_OPENFITAPI_SITES_LIST, siteslist);

        SharedPreferencesCompat.apply(settings);
    }

    /**
     * Returns the live list rather than a copy, so adding or removing through it breaks the
     * pairing with mSiteNames.
     */
    public ArrayList<OpenFitApiPreferences> getAll() {
        return mItems;
    }

    public OpenFitApiPreferences getSite(String where) {
        int i = mSiteNames.indexOf(where);
        if(i>=0) {
            return mItems.get(i);
        } else {
            return null;
        }
    }

    public OpenFitApiPreferences getSite(int where) {
        return mItems.get(where);
    }

    public void loadSettings() {
        for(int i = 0;i<mItems.size();i++) {
            mItems.get(i).loadSettings();
        }
    }

    public void saveSettings() {
        for(int i = 0;i<mItems.size();i++) {
            mItems.get(i).saveSettings();
        }
    }

    public void AddPreferences(PreferenceScreen destParent, PreferenceActivity activity) {
        for(int i = 0;i<mItems.size();i++) {
            mItems.get(i).AddPreference(destParent,activity);
        }
    }

    public int getCount() {
        return mItems.size();
    }

    public String getSiteName(int where) {
        return mSiteNames.get(where);
    }


}
