/*
 * Stores an access token, refresh token, scope and expiry for one site in a shared
 * SharedPreferences. Every key is the site string given at construction followed by the field
 * name, so several sites can share one file; for example, where "siteA" gives "siteAaccess_token".
 */
package com.welmelio.android.ipbike.upload;

import android.content.SharedPreferences;

import com.welmelio.android.utils.SharedPreferencesCompat;

public class SharedPreferencesCredentialStore implements CredentialStore {

    private static final String EXPIRES_IN = "expires_in";
    private static final String SCOPE = "scope";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String ACCESS_TOKEN = "access_token";
    private SharedPreferences prefs;
    private String mWhere;

    public SharedPreferencesCredentialStore(SharedPreferences prefs,String where) {
        this.prefs = prefs;
        mWhere = where;
    }

    public void clearCredentials() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(mWhere+ACCESS_TOKEN);
        editor.remove(mWhere+EXPIRES_IN);
        editor.remove(mWhere+REFRESH_TOKEN);
        editor.remove(mWhere+SCOPE);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * A null token, refresh or scope leaves the stored value unchanged, but expires is always
     * overwritten, even when the other fields are skipped.
     */
    public void write(String token, long expires, String refresh, String scope) {
        SharedPreferences.Editor editor = prefs.edit();
        if (token != null) {
            editor.putString(mWhere+ACCESS_TOKEN, token);
        }
        editor.putLong(mWhere+EXPIRES_IN, expires);
        if (refresh != null) {
            editor.putString(mWhere+REFRESH_TOKEN, refresh);
        }
        if (scope != null) {
            editor.putString(mWhere+SCOPE, scope);
        }
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * The getters return "" or 0 when nothing is stored, for example after clearCredentials, so
     * callers test for empty rather than null.
     */
    public String getToken() {
        return prefs.getString(mWhere+ACCESS_TOKEN, "");
    }

    public long getExpires() {
        return prefs.getLong(mWhere+EXPIRES_IN, 0L);
    }

    public String getRefresh() {
        return prefs.getString(mWhere+REFRESH_TOKEN, "");
    }

    public String getScope() {
        return prefs.getString(mWhere+SCOPE, "");
    }
}
