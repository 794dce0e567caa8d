/*
 * Runs each save or upload request on the IntentService worker thread, one at a time.
 * onHandleIntent reads the target and loads the ride and its IppActivity. It then writes a file in
 * the format named by EXTRA_TYPE for FILE_SAVE, posts the ride's JSON to a configured OpenFitApi
 * site, or reports the target as unavailable. saveFile picks the exporter by extension. succeed
 * and fail send the outcome as an ordered broadcast limited to this app's package, and the ride
 * history is cleared at the end of the handler.
 */
package com.welmelio.android.ipbike.upload;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welmelio.android.ipbike.FileSelector;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.IppActivity;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Saves a ride to a file or uploads it to a site, one request at a time, as the ride lists and
 * the ride editor ask. The ride is the intent's data, or EXTRA_CONTENT_URI when the data is the
 * output location. Each upload is recorded in the uploads table, and the result goes out as the
 * ordered broadcast UPLOADER_RESULT_OK or UPLOADER_RESULT_FAIL that UploadReceiver shows.
 */
public class Uploader extends IntentService {
	private static final Logger Logger = LoggerFactory.getLogger(Uploader.class);
	/**
	 * Prefix joined to every action and extra name this service reads and sends.
	 */
	private static final String EXTRA = "com.welmelio.android.ipbike.";

	public Uploader() {
		super("Uploader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String target = intent.getStringExtra(EXTRA + "EXTRA_TARGET");
		// Notify defaults to true; when false a success sends no broadcast, but failures are still
		// broadcast.
		boolean notify = intent.getBooleanExtra(EXTRA + "EXTRA_NOTIFY", true);
		Uri contentUri = intent.getParcelableExtra(EXTRA + "EXTRA_CONTENT_URI");
		// With EXTRA_CONTENT_URI set, the ride comes from that extra and the intent data is
		// instead the output folder tree used below.
		Uri rideUri = (contentUri != null) ? contentUri : intent.getData();
		IpBikeApplication app = (IpBikeApplication) getApplication();
		Logger.info("Uploader target :{} ride :{}", target, rideUri);

		BikeAccDate ride = new BikeAccDate(this, app, rideUri);
		IppActivity activity = new IppActivity(IpBikeApplication.GetLoggingFile(".ipp", ride.getFileName(), false), rideUri, app);
		// Looked up for every target but only used when the target is not FILE_SAVE; null means no
		// configured site has that name.
		OpenFitApiPreferences site = IpBikeApplication.getOpenFitApiSites().getSite(target);
		if ("FILE_SAVE".equals(target)) {
			String type = intent.getStringExtra(EXTRA + "EXTRA_TYPE");
			String dir = intent.getStringExtra(EXTRA + "EXTRA_DIR");
			// Writing into a picked folder goes through a temporary file that is copied out below.
			// Otherwise the file is written directly as dir plus user file name plus extension;
			// for example, dir "/rides", name "ride1" and type ".gpx" give /rides/ride1.gpx.
			File file = (contentUri != null) ? IpBikeApplication.GetNewTempFile(type, ride.getUserFileName())
					: new File(dir, ride.getUserFileName() + type);
			if (!saveFile(activity, file, type)) {
				fail(target, getString(R.string.upload_failed));
			} else if (contentUri != null) {
				try {
					// The data is the picked folder's tree: each ride gets its own document under it.
					Uri doc = DocumentsContract.createDocument(getContentResolver(), DocumentsContract.buildDocumentUriUsingTree(intent.getData(),
							DocumentsContract.getTreeDocumentId(intent.getData())), FileSelector.getMimeTypeFromExtention(type), file.getName());
					// Copies the temporary file into the new document and then deletes the
					// temporary file; the success broadcast carries the document uri, not the
					// file.
					IpBikeApplication.copyFileToOutStream(file, getContentResolver().openOutputStream(doc));
					file.delete();
					if (notify) {
						succeed(doc);
					}
				} catch (FileNotFoundException e) {
					Logger.error("Uploader save to {}", intent.getData(), e);
					fail(target, e.getMessage());
				}
			} else if (notify) {
				// A direct save reports the file's own uri.
				succeed(Uri.fromFile(file));
			}
		} else if (site != null) {
			uploadOpenFitApi(activity, ride, site, notify);
		} else {
			fail(target, getString(R.string.upload_site_not_available, target));
		}
		IppActivity.clearRideHistory();
	}

	/**
	 * Maps the extension, dot included, to its exporter. An unlisted extension such as ".json"
	 * returns false, and the caller then reports a failure. GPX and TCX exports also take the
	 * global spoof flag.
	 */
	private boolean saveFile(IppActivity activity, File file, String ext) {
		if (ext.equals(".csv")) {
			return activity.saveCsvFile(file, this);
		} else if (ext.equals(".gpx")) {
			return activity.saveGpsTrackFileQuick(file, IpBikeApplication.sStravaSpoofGarmin);
		} else if (ext.equals(".tcx")) {
			return activity.saveTcxTrackFile(file, this, IpBikeApplication.sStravaSpoofGarmin);
		} else if (ext.equals(".fit")) {
			return activity.saveFitFile(file, this);
		} else if (ext.equals(".ipp")) {
			return activity.saveIppFile(file);
		} else if (ext.equals(".pwx")) {
			return activity.savePwxFile(file, this);
		} else if (ext.equals(".dat")) {
			return activity.saveRrFile(file, this);
		}
		return false;
	}

	/**
	 * POSTs the ride's OpenFitApi JSON to the site's fitnessActivities.json with Basic auth; the
	 * site answers with the new activity's URI.
	 */
	private void uploadOpenFitApi(IppActivity activity, BikeAccDate ride, OpenFitApiPreferences site, boolean notify) {
		String name = site.getSiteName();
		try {
			File json = IpBikeApplication.GetNewTempFile(".json", ride.getUserFileName());
			if (!activity.saveOpenFitApiJsonFile(json, false, false)) {
				fail(name, getString(R.string.upload_failed));
				return;
			}
			// The exporter writes the JSON to a temporary file, which is read back whole as UTF-8
			// for the request body and then deleted.
			String body = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
			json.delete();
			// The Basic auth value is Base64 of "userId:password" in UTF-8, with NO_WRAP so no
			// line break lands inside the header.
			String auth = "Basic " + Base64.encodeToString((site.getUserId() + ":" + site.getUserPassword()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
			// Trailing slashes are stripped so the join below has a single slash; "site/api//"
			// becomes "site/api" and the post goes to "site/api/fitnessActivities.json".
			String base = site.getSiteBaseUrl().replaceAll("/+$", "");
			HttpHelper http = new HttpHelper();
			http.setUserDefinedClient();
			HttpResponse response = http.PostData(base + "/fitnessActivities.json", body, "application/json", "application/json", auth);
			// When the check returns false, the helper's last error becomes the failure message.
			if (!http.CheckResponseError(name, response, false)) {
				fail(name, http.getLastError().toString());
				return;
			}
			JsonObject result = JsonParser.parseString(http.getPageFromResponse(response)).getAsJsonObject();
			// The first entry of the reply's uris array names the new activity. A uri starting
			// with http is kept as is; any other is appended to the base.
			String uri = result.getAsJsonArray("uris").get(0).getAsString();
			String url = uri.startsWith("http") ? uri : base + uri;
			ContentValues values = new ContentValues();
			values.put("trip", ride.getId());
			values.put("site", name);
			values.put("url", url);
			// The upload id is the last path segment with .json removed;
			// "/fitnessActivities/42.json" gives "42".
			values.put("upload_id", uri.replaceAll(".*/", "").replace(".json", ""));
			// One row per upload links the trip to the site and the activity's url.
			getContentResolver().insert(IpBikeDbProvider.CONTENT_URI_UPLOADS, values);
			if (notify) {
				succeed(Uri.parse(url));
			}
		} catch (Exception e) {
			// Any exception from writing the file, the request, or a reply without uris ends here
			// and is broadcast as a failure carrying the exception's text.
			Logger.error("Uploader {} failed", name, e);
			fail(name, e.toString());
		}
	}

	/**
	 * The broadcast's data is the saved document, the file or the activity url; setPackage keeps
	 * it inside this app.
	 */
	private void succeed(Uri data) {
		Intent result = new Intent(EXTRA + "UPLOADER_RESULT_OK", data);
		result.setPackage(getPackageName());
		sendOrderedBroadcast(result, null);
	}

	/**
	 * The title names the target or site, so the receiver can say which one failed.
	 */
	private void fail(String title, String error) {
		Logger.warn("Uploader {} failed :{}", title, error);
		Intent result = new Intent(EXTRA + "UPLOADER_RESULT_FAIL");
		result.setPackage(getPackageName());
		result.putExtra(EXTRA + "EXTRA_ERROR", error);
		result.putExtra(EXTRA + "EXTRA_TITLE", title);
		sendOrderedBroadcast(result, null);
	}
}
