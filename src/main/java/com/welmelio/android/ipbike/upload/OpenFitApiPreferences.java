/*
 * Holds the user id, password and base URL for one named upload site. They are stored in the
 * default SharedPreferences under keys built as "key_" + site name + a suffix, so site "foo" uses
 * "key_foo_user_id", "key_foo_user_password" and "key_foo_site_base_url". The constructor loads
 * the values, and setters change only the fields until saveSettings writes them back. The Add
 * methods build a nested preference screen whose entries carry the same keys, so edits made in a
 * PreferenceActivity are stored straight under the keys that loadSettings reads.
 */
package com.welmelio.android.ipbike.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.EditText;

import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.LongSummaryCheckBoxPreference;
import com.welmelio.android.utils.LongSummaryEditTextPreference;
import com.welmelio.android.utils.SharedPreferencesCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenFitApiPreferences {
    private final static Logger Logger = LoggerFactory.getLogger(OpenFitApiPreferences.class);

    /**
     * KEY starts every key. KEY_DELETE becomes "key_delete_upload_target_", and the site name
     * follows it directly for the delete check box.
     */
    public final static String KEY = "key_";

    private final static String DELETE_SITE = "delete_upload_target_";

    private final static String USER_ID = "_user_id";

    private final static String USER_PASSWORD = "_user_password";

    private final static String SITE_BASE_URL = "_site_base_url";

    public final static String KEY_DELETE = KEY+DELETE_SITE;

    /**
     * mSiteName is part of every key, so changing it through setSiteName points later load and
     * save calls at another site's entries.
     */
    protected String mSiteName;

    protected String mUserId;
    protected String mUserPassword;
    protected String mSiteBaseUrl;

    Context mCtxt;

    public OpenFitApiPreferences( Context ctxt,String name ) {
        mSiteName = name;
        mCtxt = ctxt;
        loadSettings();
        Logger.trace("OpenFitApiPreferences::constructor :" + this.toString());
    }

    @Override
    public String toString() {
        // Leaves out the password, which also keeps it out of the trace line written by the
        // constructor.
        return mSiteName + " a :" + mSiteBaseUrl + " u :" + mUserId;
    }

    public void loadSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtxt);
        // Missing keys read as empty strings, so a new site starts with an empty id, password and
        // URL.
        mUserId=settings.getString(KEY+mSiteName+USER_ID, "");
        mUserPassword=settings.getString(KEY+mSiteName+USER_PASSWORD, "");
        mSiteBaseUrl=settings.getString(KEY+mSiteName+SITE_BASE_URL, "");
    }

    public void saveSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtxt);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY+mSiteName+USER_ID, mUserId);
        editor.putString(KEY+mSiteName+USER_PASSWORD, mUserPassword);
        editor.putString(KEY+mSiteName+SITE_BASE_URL, mSiteBaseUrl);
        // Writes all three values in one edit, committed through SharedPreferencesCompat.apply.
        SharedPreferencesCompat.apply(editor);
    }

    public void AddUserIdPreference(final PreferenceScreen pref,final PreferenceActivity act) {
        LongSummaryEditTextPreference name_pref = new LongSummaryEditTextPreference(act, null);
        String user_id_title = act.getString(R.string.title_openfitapi_site_user_id,mSiteName);
        name_pref.setDialogTitle(user_id_title);
        name_pref.setKey(KEY+mSiteName+USER_ID);
        name_pref.setTitle(user_id_title);
        // The summary embeds the user id held when the entry is built; it is set once, here.
        name_pref.setSummary(act.getString(R.string.summary_openfitapi_site_user_id,mSiteName,mUserId));
        name_pref.setDefaultValue("");
        pref.addPreference(name_pref);
    }

    public void AddPasswordPreference(final PreferenceScreen pref,final PreferenceActivity act) {
        LongSummaryEditTextPreference password_pref = new LongSummaryEditTextPreference(act, null);
        String user_password_title = act.getString(R.string.title_openfitapi_site_user_password,mSiteName);
        password_pref.setDialogTitle(user_password_title);
        password_pref.setKey(KEY+mSiteName+USER_PASSWORD);
        password_pref.setTitle(user_password_title);
        password_pref.setSummary(act.getString(R.string.summary_openfitapi_site_user_password,mSiteName));
        password_pref.setDefaultValue("");
        EditText et = password_pref.getEditText();
        // The password input type masks the typed characters in the edit dialog.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pref.addPreference(password_pref);
    }

    public void AddBaseAddressPreference(final PreferenceScreen pref,final PreferenceActivity act) {
        LongSummaryEditTextPreference address_pref = new LongSummaryEditTextPreference(act, null);
        String site_address_title = act.getString(R.string.title_openfitapi_site_base_url,mSiteName);
        address_pref.setDialogTitle(site_address_title);
        address_pref.setKey(KEY+mSiteName+SITE_BASE_URL);
        address_pref.setTitle(site_address_title);
        // The summary embeds the base URL held when the entry is built.
        address_pref.setSummary(act.getString(R.string.summary_openfitapi_site_base_url,mSiteName,mSiteBaseUrl));
        address_pref.setDefaultValue("");
        EditText et = address_pref.getEditText();
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        pref.addPreference(address_pref);
    }

    public void AddDeletePreference(final PreferenceScreen pref,final PreferenceActivity act) {
        LongSummaryCheckBoxPreference delete_pref = new LongSummaryCheckBoxPreference(act,null);
        String delete_site_title = act.getString(R.string.title_openfitapi_site_delete,mSiteName);
        // Here the site name comes last in the key, unlike the other entries, where a suffix
        // follows it.
        delete_pref.setKey(KEY_DELETE+mSiteName);
        delete_pref.setTitle(delete_site_title);
        // Starts unchecked, with a default value of false.
        delete_pref.setChecked(false);
        delete_pref.setSummary(act.getString(R.string.summary_openfitapi_site_delete,mSiteName));
        delete_pref.setDefaultValue(false);
        pref.addPreference(delete_pref);
    }

    public void AddPreference(final PreferenceScreen screen,final PreferenceActivity act) {
        // Creates a child screen keyed "key_" + site name. The id, password, base URL and delete
        // entries are added to it in that order before it is attached to the parent screen.
        PreferenceScreen thisscreen = screen.getPreferenceManager().createPreferenceScreen(act);
        String site_title = act.getString(R.string.title_openfitapi_site_preferences,mSiteName);
        thisscreen.setKey(KEY+mSiteName);
        thisscreen.setTitle(site_title);
        thisscreen.setSummary(act.getString(R.string.summary_openfitapi_site_preferences,mSiteName));

        AddUserIdPreference(thisscreen,act);
        AddPasswordPreference(thisscreen, act);
        AddBaseAddressPreference(thisscreen, act);
        AddDeletePreference(thisscreen,act);

        screen.addPreference(thisscreen);
    }

    public String getSiteName() {
        return mSiteName;
    }

    public void setSiteName(String siteName) {
        mSiteName = siteName;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserPassword() {
        return mUserPassword;
    }

    public void setUserPassword(String userPassword) {
        mUserPassword = userPassword;
    }

    public String getSiteBaseUrl() {
        return mSiteBaseUrl;
    }

    public void setSiteBaseUrl(String siteBaseUrl) {
        mSiteBaseUrl = siteBaseUrl;
    }
}
