/*
 * Runs the download path end to end under Robolectric, with files served by a local
 * StandInWebServer. A view link is resolved to DownloadActivity, and its Download now button
 * queues an intent for FileDownloadService. The test then runs that intent by hand and idles the
 * main looper, so the screen's status and the next activity can be checked. Other tests cover a
 * plain file kept as fetched, a truncated archive that ends as Failed, an HTTPS link trusted
 * through a swapped JVM-wide socket factory, and how unzip treats each entry. Storage is mounted
 * before every test, because the download directories depend on it.
 */
package com.welmelio.android.ipbike.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.welmelio.android.ipbike.ErrorMessage;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.SetMapsForgeFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import standin.StandInWebServer;

/** A map-theme link opened in DownloadActivity, fetched and unzipped by FileDownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The application of the Robolectric sandbox, cast to the app's own class so its static
     * directory helpers and shadow can be used.
     */
    private final IpBikeApplication mApp = (IpBikeApplication) RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. External storage is marked mounted first, so CheckSdCard sees mounted
     * storage before any test asks for a theme or maps directory.
     */
    @Before
    public void mountStorage() {
        // The screen binds to the main service, which plays no part in a download.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, IpBikeMainService.class));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IpBikeApplication.CheckSdCard();
    }

    /**
     * Builds an in-memory zip from alternating name and text arguments. Even indexes are entry
     * names and odd indexes are their UTF-8 contents, so zip("a.xml", "<x/>") makes one entry, and
     * an odd argument count throws at i + 1.
     */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        // The bytes are read only after try-with-resources has closed the stream, because closing
        // writes the central directory that a reader needs.
        return bytes.toByteArray();
    }

    @Test
    public void themeLinkIsDownloadedAndUnzippedIntoTheThemeDirectory() throws Exception {
        // The user name and password are the credentials the server accepts. This server speaks
        // plain HTTP, because the third argument used in the HTTPS test is absent.
        StandInWebServer server = new StandInWebServer("rider", "secret");
        server.serveFile("Elevate.zip", zip("Elevate.xml", "<rendertheme/>", "ele_res/park.svg", "<svg/>"));
        try {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBaseUrl() + "/files/Elevate.zip"));
            // Proves the manifest routes an ACTION_VIEW of this URL to DownloadActivity, so a
            // tapped link reaches the screen under test.
            assertEquals(DownloadActivity.class.getName(), mApp.getPackageManager().resolveActivity(link, 0).activityInfo.name);
            DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, link).setup().get();
            activity.findViewById(R.id.bt_download_now).performClick();

            // The click only starts the service. Robolectric records the start without running it,
            // and this call hands back the recorded intent.
            Intent start = shadowOf(mApp).getNextStartedService();
            // onHandleIntent is called on the test thread, so the whole fetch and unzip has
            // finished before the next line.
            Robolectric.buildService(FileDownloadService.class, start).create().get().onHandleIntent(start);
            // Runs whatever the service posted back to the main thread; without it the status text
            // and the next started activity would not be updated yet.
            shadowOf(Looper.getMainLooper()).idle();

            // The theme directory is named after the archive's base name, Elevate, and is the
            // place the entries must land.
            File theme = IpBikeApplication.GetNewThemeDirectory("Elevate", false);
            assertEquals("<rendertheme/>", new String(Files.readAllBytes(new File(theme, "Elevate.xml").toPath()), "UTF-8"));
            // An entry inside a folder keeps its subdirectory under the theme directory.
            assertTrue(new File(theme, "ele_res/park.svg").exists());
            assertEquals("Completed", ((TextView) activity.findViewById(R.id.download_status)).getText().toString());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SetMapsForgeFileActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("theme_from_downloader", next.getDataString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aDownloadWithoutUnzipKeepsTheFile() throws Exception {
        StandInWebServer server = new StandInWebServer("rider", "secret");
        server.serveFile("route.gpx", "<gpx/>".getBytes("UTF-8"));
        try {
            File local = new File(IpBikeApplication.GetMapsDirectory(), "route.gpx");
            // download only queues the service start, so the recorded intent is run next, just as
            // the button does it.
            FileDownloadService.FileDownloader.getInstance(new FileDownloadService.DownloadRequest(
                    server.getBaseUrl() + "/files/route.gpx", local.getPath()), null).download(mApp);
            Intent start = shadowOf(mApp).getNextStartedService();
            Robolectric.buildService(FileDownloadService.class, start).create().get().onHandleIntent(start);
            assertEquals("<gpx/>", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
        } finally {
            server.stop();
        }
    }

    /** The link opened, Download now tapped and the service run: the status the screen shows. */
    private String download(StandInWebServer server, DownloadActivity[] shown) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBaseUrl() + "/files/Elevate.zip"));
        // shown is a one-slot array so the caller can inspect the activity while this method
        // returns the status text.
        shown[0] = Robolectric.buildActivity(DownloadActivity.class, link).setup().get();
        shown[0].findViewById(R.id.bt_download_now).performClick();
        Intent start = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(FileDownloadService.class, start).create().get().onHandleIntent(start);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) shown[0].findViewById(R.id.download_status)).getText().toString();
    }

    @Test
    public void aDamagedArchiveIsReportedAsFailed() throws Exception {
        StandInWebServer server = new StandInWebServer("rider", "secret");
        // Only the first 40 bytes are kept. A zip local header is 30 bytes plus the 11-byte name
        // Elevate.xml, so the data ends inside the first entry's header and no entry can be read.
        server.serveFile("Elevate.zip", Arrays.copyOf(zip("Elevate.xml", "<rendertheme/>"), 40));
        DownloadActivity[] shown = new DownloadActivity[1];
        try {
            assertEquals("Failed", download(server, shown));
            // After a failure, no theme activity is started.
            assertNull(shadowOf(shown[0]).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anHttpsLinkIsFetchedOverHttps() throws Exception {
        // The third argument makes the server answer over HTTPS with its own certificate.
        StandInWebServer server = new StandInWebServer("rider", "secret", true);
        server.serveFile("Elevate.zip", zip("Elevate.xml", "<rendertheme/>"));
        // The default factory is JVM-wide, so the old one is kept and restored in finally;
        // otherwise later tests would keep trusting only this server.
        SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty key store, which must happen before a
            // certificate entry can be added.
            trusted.load(null, null);
            trusted.setCertificateEntry("standin", server.getCertificate());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            // The service's HttpsURLConnection picks up this factory, which trusts just the
            // server's certificate, so the handshake succeeds.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            assertEquals("Completed", download(server, new DownloadActivity[1]));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(old);
            server.stop();
        }
    }

    @Test
    public void userGuideIsNoDownload() {
        // No browser on this phone: the menu's User guide ends in the app's toast.
        shadowOf(mApp).checkActivities(true);
        shadowOf(Robolectric.buildActivity(ErrorMessage.class).setup().get()).clickMenuItem(R.id.menu_user_guide);
        // The toast is shown from the main looper, so it is idled before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.error_no_web_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unzipKeepsEveryEntryInsideTheDestinationAndSkipsPoiAndDb() throws Exception {
        File base = new File(mApp.getFilesDir(), "unzip");
        File dest = new File(base, "Theme");
        File zipFile = new File(base, "t.zip");
        base.mkdirs();
        // The files directory is …/files/unzip/Theme, so ../../evil.xml resolves to
        // …/files/evil.xml, which the assert at the end checks is absent. The .poi and .db entries
        // are placed between the valid ones.
        Files.write(zipFile.toPath(), zip("ok.xml", "ok", "../../evil.xml", "evil",
                "berlin.poi", "poi", "store.db", "db", "res/last.xml", "last"));

        FileDownloadService service = Robolectric.buildService(FileDownloadService.class).create().get();
        service.unzip(zipFile.getPath(), dest.getPath(), null);

        String[] unzipped = dest.list();
        // File.list gives no defined order, so the names are sorted before they are compared.
        Arrays.sort(unzipped);
        assertArrayEquals(new String[] { "ok.xml", "res" }, unzipped);
        // The entry that comes after the skipped ones is still written, so a skipped entry does
        // not end extraction.
        assertTrue(new File(dest, "res/last.xml").exists());
        assertFalse(new File(mApp.getFilesDir(), "evil.xml").exists());
    }
}
