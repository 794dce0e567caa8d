/*
 * Contract for saving, reading back and clearing a token together with its expiry, refresh value
 * and scope.
 */
package com.welmelio.android.ipbike.upload;

public interface CredentialStore {
    public void write(String token, long expires, String refresh, String scope);
    public void clearCredentials();
    public long getExpires();
    public String getToken();
    public String getRefresh();
    public String getScope();
}
