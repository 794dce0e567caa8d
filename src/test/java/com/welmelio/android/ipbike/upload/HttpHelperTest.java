/*
 * Drives HttpHelper against a local StandInWebServer over real sockets. A GET with the accepted
 * Authorization value and a JSON POST both pass CheckResponseError, while a GET with a refused
 * value fails it and leaves the site's error body in getLastError. Once the server is stopped,
 * getProtectedPage returns null, and CheckResponseError rejects that as well. setUserDefinedClient
 * is called before any request, and shutdown is called after the last one.
 */
package com.welmelio.android.ipbike.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInWebServer;

/** HttpHelper.CheckResponseError on real answers of a site (the stand-in on loopback). */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    @Test
    public void successCodesPassRefusalsKeepTheSiteErrorAndNoAnswerFails() throws Exception {
        StandInWebServer server = new StandInWebServer("rider", "secret");
        String user = server.getBaseUrl() + "/user";
        HttpHelper http = new HttpHelper();
        http.setUserDefinedClient();
        try {
            HttpResponse ok = http.getProtectedPage(user, "Basic cmlkZXI6c2VjcmV0", null);
            assertTrue(http.CheckResponseError("login", ok, false));
            // The response body is read after the check, so CheckResponseError on a success leaves
            // the body for getPageFromResponse.
            assertEquals("{\"user\":{\"id\":1}}", http.getPageFromResponse(ok));
            HttpResponse created = http.PostData(server.getBaseUrl() + "/fitnessActivities.json", "{}",
                    "application/json", null, "Basic cmlkZXI6c2VjcmV0");
            assertTrue(http.CheckResponseError("upload", created, false));
            // The POST body is never read, so TidyResponse releases the response before the next
            // request uses the client.
            http.TidyResponse(created);

            HttpResponse refused = http.getProtectedPage(user, "Basic d3Jvbmc6d3Jvbmc=", null);
            assertFalse(http.CheckResponseError("login", refused, false));
            assertEquals("{\"error\":\"unauthorized\"}", http.getLastError().toString());
        } finally {
            server.stop();
        }
        // The server has already stopped, so the connection fails, and the helper reports this as
        // a null response instead of throwing.
        HttpResponse none = http.getProtectedPage(user, "Basic cmlkZXI6c2VjcmV0", null);
        assertNull(none);
        assertFalse(http.CheckResponseError("login", none, false));
        http.shutdown();
    }
}
