/*
 * Downloads one file over HTTP in a background IntentService and can then extract it as a zip
 * archive, reporting each stage back to the caller. A caller builds a DownloadRequest, wraps it
 * with a listener through FileDownloader.getInstance and calls download, which starts the service
 * with both objects as intent extras. onHandleIntent repeats download up to the attempt limit,
 * resuming with a byte Range header from what earlier attempts wrote, then optionally unzips and
 * deletes the archive. Progress, size, start, completion and failure travel as single-key Bundles
 * through the ResultReceiver, whose onReceiveResult runs on the main thread and calls the
 * OnDownloadStatusListener. The fields mError and mCount are shared by onHandleIntent, download
 * and unzip during one request.
 */
package com.welmelio.android.ipbike.upload;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.welmelio.android.ipbike.IpBikeApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As an IntentService, queued requests run one after another on a single worker thread, and the
 * service stops itself when the queue is empty.
 */
public class FileDownloadService extends IntentService {
	private static final Logger Logger = LoggerFactory.getLogger(FileDownloadService.class);
	/**
	 * Intent extra keys for the receiver and the request; onHandleIntent drops any intent lacking
	 * either.
	 */
	private static final String DOWNLOADER_RECEIVER = "downloader_receiver";
	private static final String DOWNLOAD_DETAILS = "download_details";

	/**
	 * Bundle keys for status messages; each send helper puts exactly one of these, and
	 * onReceiveResult tests them in a fixed order to pick the listener call.
	 */
	private static final String DOWNLOAD_PROGRESS = "download_progress";
	private static final String DOWNLOAD_STARTED = "download_started";
	private static final String DOWNLOAD_COMPLETED = "download_completed";
	private static final String DOWNLOAD_FAILED = "download_failed";
	
	private static final String UNZIPFILE_PROGRESS = "unzipfile_progress";
	private static final String UNZIPFILE_NAME = "unzipfile_name";
	private static final String DOWNLOAD_SIZE = "download_size";
	/**
	 * Result codes for ResultReceiver.send; only downloadFailed uses STATUS_FAILED, every other
	 * message uses STATUS_OK.
	 */
	private static int STATUS_OK = 100;
	private static int STATUS_FAILED = 200;

	private IpBikeApplication mApp;
	/**
	 * Last error text for the current request; download and unzip write it and onHandleIntent
	 * passes it to downloadFailed, so it is reset before each phase.
	 */
	private String mError;
	/**
	 * Retry limit: the loop in onHandleIntent stops once mCount exceeds it, allowing at most 21
	 * attempts.
	 */
	private static final int MAX_COUNT = 20;
	/**
	 * Attempt counter for the current request; download sets it to MAX_COUNT+1 to stop retries on
	 * errors another attempt cannot help, which also sends onHandleIntent down its failure branch.
	 */
	private int mCount;
	
	public FileDownloadService() {
		super("FileDownloadService");
	}

	/**
	 * Parcelable description of one download, carried to the service as an intent extra.
	 */
	public static class DownloadRequest implements Parcelable {

		/**
		 * Reads fields in the same order writeToParcel writes them; changing one order without the
		 * other mixes up the values.
		 */
		protected DownloadRequest(Parcel in) {
			requiresUnzip = in.readByte() != 0;
			serverFilePath = in.readString();
			localFilePath = in.readString();
			unzipAtFilePath = in.readString();
			deleteZipAfterExtract = in.readByte() != 0;
			deleteCurrentOnConflict = in.readByte() != 0;
		}

		public static final Creator<DownloadRequest> CREATOR = new Creator<DownloadRequest>() {
			@Override
			public DownloadRequest createFromParcel(Parcel in) {
				return new DownloadRequest(in);
			}

			@Override
			public DownloadRequest[] newArray(int size) {
				return new DownloadRequest[size];
			}
		};

		private boolean requiresUnzip;
		private String  serverFilePath;
		private String  localFilePath;
		private String  unzipAtFilePath;
		private String tag;
		
		/**
		 * These defaults apply to requests built by the public constructor; the parcel constructor
		 * overwrites both from the parcel.
		 */
		private boolean deleteZipAfterExtract = true;
		private boolean deleteCurrentOnConflict = true;
		
		/**
		 * Leaves unzipAtFilePath null, in which case onHandleIntent unzips into the local file's
		 * parent directory.
		 */
		public DownloadRequest(String serverFilePath,
							   String localFilePath) {
			this.serverFilePath = serverFilePath;
			this.localFilePath = localFilePath;
			this.requiresUnzip = requiresUnzip;
		}
		
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Write order must match the read order in the parcel constructor.
			dest.writeByte((byte) (requiresUnzip ? 1 : 0));
			dest.writeString(serverFilePath);
			dest.writeString(localFilePath);
			dest.writeString(unzipAtFilePath);
			dest.writeByte((byte) (deleteZipAfterExtract ? 1 : 0));
			dest.writeByte((byte) (deleteCurrentOnConflict ? 1 : 0));
		}

		
		public boolean isRequiresUnzip() {
			return requiresUnzip;
		}


		public void setRequiresUnzip(boolean requiresUnzip) {
			this.requiresUnzip = requiresUnzip;
		}


		public boolean isDeleteCurrentOnConflict() {
			return deleteCurrentOnConflict;
		}


		public void setDeleteCurrentOnConflict(boolean deleteCurrentOnConflict) {
			this.deleteCurrentOnConflict = deleteCurrentOnConflict;
		}


		public String getServerFilePath() {
			return serverFilePath;
		}


		public void setServerFilePath(String serverFilePath) {
			this.serverFilePath = serverFilePath;
		}


		public String getLocalFilePath() {
			return localFilePath;
		}


		public void setLocalFilePath(String localFilePath) {
			this.localFilePath = localFilePath;
		}


		public static Creator<DownloadRequest> getCreator() {
			return CREATOR;
		}


		public String getUnzipAtFilePath() {
			return unzipAtFilePath;
		}


		public void setUnzipAtFilePath(String unzipAtFilePath) {
			this.unzipAtFilePath = unzipAtFilePath;
		}


		public String getTag() {
			return tag;
		}


		public void setTag(String tag) {
			this.tag = tag;
		}


		public boolean isDeleteZipAfterExtract() {
			return deleteZipAfterExtract;
		}


		public void setDeleteZipAfterExtract(boolean deleteZipAfterExtract) {
			this.deleteZipAfterExtract = deleteZipAfterExtract;
		}
	}

	/**
	 * Result receiver that passes the service status on to the listener on
	 * the UI thread.
	 */
	public static class FileDownloader extends ResultReceiver {
		/**
		 * Request sent with the intent by download.
		 */
		private DownloadRequest downloadDetails;

		private OnDownloadStatusListener onDownloadStatusListener;

		/**
		 * Binds the receiver to a Handler on the main looper, so onReceiveResult and thus every
		 * listener call run on the UI thread although the service sends from its worker thread.
		 */
		public static FileDownloader getInstance(DownloadRequest downloadDetails,
				OnDownloadStatusListener onDownloadStatusListener) {
			Handler mHandler = new Handler(Looper.getMainLooper());
			FileDownloader downloader = new FileDownloader(mHandler);
			downloader.setDownloadDetails(downloadDetails);
			downloader.setOnDownloadStatusListener(onDownloadStatusListener);
			return downloader;
		}

		/**
		 * Starts the service only when isOnline reports a connected network; otherwise it returns
		 * without any listener callback.
		 */
		public void download(Context context) {
			if (isOnline(context)) {
				Intent intent = new Intent(context, FileDownloadService.class);
				// The receiver itself is Parcelable, so the service gets a handle through which
				// send reaches this instance.
				intent.putExtra(DOWNLOADER_RECEIVER, this);

				intent.putExtra(DOWNLOAD_DETAILS, downloadDetails);
				context.startService(intent);
			}
		}

		private FileDownloader(Handler handler) {
			super(handler);
		}

		/**
		 * Dispatches one status message to the listener; with a null listener the message is
		 * dropped.
		 */
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			if (onDownloadStatusListener == null) {
				return;
			}

			// For STATUS_OK the first key found decides the call; a started or completed flag that
			// is false falls through to the later checks.
			if (resultCode == STATUS_OK) {
				if (resultData.containsKey(DOWNLOAD_STARTED)
						&& resultData.getBoolean(DOWNLOAD_STARTED)) {
					onDownloadStatusListener.onDownloadStarted();
				} else if (resultData.containsKey(DOWNLOAD_COMPLETED)
						&& resultData.getBoolean(DOWNLOAD_COMPLETED)) {
					onDownloadStatusListener.onDownloadCompleted();
				} else if (resultData.containsKey(DOWNLOAD_PROGRESS)) {
					int progress = resultData.getInt(DOWNLOAD_PROGRESS);
					onDownloadStatusListener.onDownloadProgress(progress);
				} else if (resultData.containsKey(UNZIPFILE_PROGRESS)) {
					int progress = resultData.getInt(UNZIPFILE_PROGRESS);
					onDownloadStatusListener.onUnzipProgress(progress);
				} else if (resultData.containsKey(UNZIPFILE_NAME)) {
					String fileName = resultData.getString(UNZIPFILE_NAME);
					onDownloadStatusListener.onUnzipFile(fileName);
				} else if (resultData.containsKey(DOWNLOAD_SIZE)) {
					long size = resultData.getLong(DOWNLOAD_SIZE);
					onDownloadStatusListener.onDownloadSize(size);
				}
			} else if (resultCode == STATUS_FAILED) {
				// A failure bundle without the key is reported with an empty message.
				String err = "";
				if (resultData.containsKey(DOWNLOAD_FAILED)) {
					err = resultData.getString(DOWNLOAD_FAILED);
				}
				onDownloadStatusListener.onDownloadFailed(err);
			}
		}

		public DownloadRequest getDownloadDetails() {
			return downloadDetails;
		}

		public void setDownloadDetails(DownloadRequest downloadDetails) {
			this.downloadDetails = downloadDetails;
		}

		public OnDownloadStatusListener getOnDownloadStatusListener() {
			return onDownloadStatusListener;
		}

		public void setOnDownloadStatusListener(
				OnDownloadStatusListener onDownloadStatusListener) {
			this.onDownloadStatusListener = onDownloadStatusListener;
		}
	}

	/**
	 * The request is done as an IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time.
		mApp = (IpBikeApplication) this.getApplication();

		Bundle extras = intent.getExtras();
		// Without both extras there is no receiver to report to, so the intent is only logged.
		if (extras == null || !extras.containsKey(DOWNLOADER_RECEIVER)
				|| !extras.containsKey(DOWNLOAD_DETAILS)) {
			Logger.error("FileDownloadService Intent has not got the right extras");
			return;
		}
		ResultReceiver receiver = (ResultReceiver) extras
				.getParcelable(DOWNLOADER_RECEIVER);
		DownloadRequest downloadDetails = (DownloadRequest) extras
				.getParcelable(DOWNLOAD_DETAILS);

		mError = "";

		// delete any old local file before starting
		String filePath = downloadDetails.getLocalFilePath();
		// Because the local file is removed here, the Range resume in download only continues
		// bytes written by earlier attempts of this same intent.
		File oldLocal = new File(filePath);
		if(oldLocal.exists()) {
			Logger.info("Deleting old file :{}",downloadDetails.getLocalFilePath());
			oldLocal.delete();
		}

		try {
			boolean success = false;
			
			// retry count
			mCount = 0;
			
			// Each false return retries; a true return ends the loop even on failure, and mCount
			// is then used to tell success from an aborted attempt.
			do {
				mCount += 1;
				success = download(receiver, downloadDetails);
			} while ( (!success)&&(mCount<=MAX_COUNT));

			// mCount is still within the limit when an attempt returned true without setting the
			// abort value, including the 416 case where the file is taken as already complete.
			if (mCount<=MAX_COUNT) {
				filePath = downloadDetails.getLocalFilePath();

				if (downloadDetails.isRequiresUnzip()) {
					String unzipPath = downloadDetails.getUnzipAtFilePath();
					if (unzipPath == null) {
						// derive unzip path from local path
						File temp = new File(filePath);
						// For example a local path of /sdcard/maps/a.zip unzips into /sdcard/maps.
						unzipPath = temp.getParentFile().getAbsolutePath();
					}

					// The existing directory is removed only when the caller gave an explicit
					// unzip path; the derived parent directory is never deleted here.
					if (downloadDetails.isDeleteCurrentOnConflict() && downloadDetails.getUnzipAtFilePath() != null) {
						File oldUnzip = new File(unzipPath);
						if(oldUnzip.exists()) {
							mApp.DeleteDirectory(oldUnzip);
						}
					}
					mError = "";
					// unzip reports errors only through mError, so it is cleared just before and
					// checked just after.
					unzip(filePath, unzipPath, receiver);
					if (mError.length() > 0) {
						downloadFailed(mError, receiver);
						return;
					}

				}
				// On an unzip error the method has already returned, so the zip file is kept in
				// that case.
				downloadCompleted(receiver);
				// The downloaded file is deleted once it has been unzipped, when this flag is set
				// (true by default).
				if(downloadDetails.isRequiresUnzip() && downloadDetails.isDeleteZipAfterExtract()) {
					File temp = new File(filePath);
					temp.delete();
				}
			} else {
				// Reached after too many attempts or an abort from download; the partial file is
				// removed so a later request starts from zero.
				Logger.error("Retry time out on file {}", downloadDetails.getServerFilePath());
				downloadFailed(mError, receiver);
				File badLocal = new File(downloadDetails.getLocalFilePath());
				// delete the probably bad file
				if (badLocal.exists()) {
					Logger.info("Deleting bad file :{}", downloadDetails.getLocalFilePath());
					badLocal.delete();
				}
			}
		} catch (Exception e) {
			// Any exception from the steps above becomes a failure message carrying the exception
			// text.
			Logger.error("Exception onHandleIntent", e);
			mError = e.toString();
			downloadFailed(mError, receiver);
		}
	}

	/**
	 *  async struct to send results back
	 * @param progress
	 * @param receiver
	 */

	public void sendProgress(int progress, ResultReceiver receiver) {
		// Sends a download percentage; like the helpers below, it wraps one key in a new Bundle.
		Bundle args = new Bundle();
		args.putInt(DOWNLOAD_PROGRESS, progress);
		receiver.send(STATUS_OK, args);
	}

	public void downloadStarted(ResultReceiver receiver) {
		Bundle args = new Bundle();
		args.putBoolean(DOWNLOAD_STARTED, true);
		receiver.send(STATUS_OK, args);
	}

	public void downloadCompleted(ResultReceiver receiver) {
		Bundle args = new Bundle();
		args.putBoolean(DOWNLOAD_COMPLETED, true);
		receiver.send(STATUS_OK, args);
	}

	public void downloadFailed(String err, ResultReceiver receiver) {
		Bundle args = new Bundle();
		args.putString(DOWNLOAD_FAILED, err);
		receiver.send(STATUS_FAILED, args);
	}

	public void sendDownloadSize(long size, ResultReceiver receiver) {
		Bundle args = new Bundle();
		args.putLong(DOWNLOAD_SIZE, size);
		receiver.send(STATUS_OK, args);
	}

	public void sendUnzipProgress(int progress, ResultReceiver receiver) {
		Bundle args = new Bundle();
		args.putInt(UNZIPFILE_PROGRESS, progress);
		receiver.send(STATUS_OK, args);
	}

	public void sendUnzipFilename(String name, ResultReceiver receiver) {
		Bundle args = new Bundle();
		args.putString(UNZIPFILE_NAME, name);
		receiver.send(STATUS_OK, args);

	}

	/**
	 * Do the fetch
	 * 
	 * @param receiver
	 *            the result receiver to push status back to the ui
	 * @param downloadDetails
	 *            the details of the request to play with
	 * @return true when no retry is wanted
	 */

	public boolean download(ResultReceiver receiver,
			DownloadRequest downloadDetails) {
		// Returns false to ask for another attempt (I/O error, redirect, stream not opened) and
		// true to stop, either after a full read, a 416 response, or an abort that sets mCount
		// past the limit and fills mError.
		URLConnection connection = null;
		long contentLength;
		InputStream in = null;
		int count;
		BufferedInputStream bin = null;
		FileOutputStream fos = null;
		BufferedOutputStream bout = null;
		long usableSpace;
		boolean ok = true;
		File file;
		int status = 0;
		
		try {
			// download the file
			URL url = new URL(downloadDetails.getServerFilePath());
			// The later casts to HttpURLConnection need an http or https URL; another scheme
			// throws ClassCastException, which reaches the catch in onHandleIntent.
			connection = url.openConnection();

			String filePath = downloadDetails.getLocalFilePath();
			long downloaded = 0;
			// bytes received in this attempt
			long received = 0;
			file = new File(filePath);
			Logger.info("Download attempt {} to '{}' from '{}'",mCount,filePath,downloadDetails.getServerFilePath());
			
			// An existing file here was written by an earlier attempt; its length becomes the
			// Range start.
			if (file.exists()) {
				downloaded = file.length();
				Logger.info("File exists and is size :{} bytes will try and continue",downloaded);
			}
			if (downloaded == 0) {
				connection.connect();
			} else {
				// For example 4096 bytes on disk sends "bytes=4096-", asking only for the rest.
				connection.setRequestProperty("Range", "bytes=" + downloaded
						+ "-");
				connection.connect();
			}
			try {
				// If this throws, status stays 0 and the status checks below all pass by.
				status = ((HttpURLConnection) connection).getResponseCode();
				Logger.debug("Responce code = :{}",status);
			} catch (IOException ds) {
				Logger.warn("IOException from getResponseCode",ds);
				mError = "download: "+ds.toString();
			}


			// 416 means the requested range starts past the end, taken to mean the file on disk is
			// already complete.
			if (status==416) {
				Logger.debug("responseCode hopefully done");
				return true;
			}
			
			// A 301 with a Location header replaces the server path and returns false, so the next
			// attempt fetches the new URL and counts against the limit.
			if(status == 301) {
				String newUrl = connection.getHeaderField("Location");
				Logger.info("301 response new Location '{}'",newUrl);
				if ((newUrl!=null)&&(newUrl.length()>=0)) {
					downloadDetails.setServerFilePath(newUrl);
					((HttpURLConnection) connection).disconnect();
					mError = "download: 301 redirect";
					return false;
				}
			}
			
			// Any other status of 300 or above is reported with the server's message and aborts
			// without retry.
			if (status>=300) {
				Logger.info("Responce code = :{}", status);
				try {

					Map<String, List<String>> map = connection.getHeaderFields();
					for (Map.Entry<String, List<String>> entry : map.entrySet()) {
						Logger.info("Key : {} ,Value : {}", entry.getKey(), entry.getValue());
					}
					String responseMessage = ((HttpURLConnection) connection).getResponseMessage();
					Logger.error("{}",responseMessage);
					if ((responseMessage!=null)&&(responseMessage.length()>0)) {
						mError = "download: code "+ status + " : "+responseMessage;
					} else {
						mError = "download: response code "+ status ;
					}
				} catch (Exception e) {
					Logger.error("Exception dealing with error response {}",status,e);
					mError = "download: response code "+ status ;
				}
				// no point retrying
				mCount=MAX_COUNT+1;
				return true;
			}
			// getContentLength gives -1 when unknown, and for a 206 reply it is the length of the
			// remaining bytes, not of the whole file.
			contentLength = connection.getContentLength();

			usableSpace = file.getAbsoluteFile().getParentFile().getUsableSpace();
			Logger.info("'{}' length: {} usable {} downloaded {}"
					,downloadDetails.getServerFilePath(),contentLength,usableSpace,downloaded);

			// getUsableSpace returns 0 when the size cannot be found, for instance when the
			// directory does not exist yet, and then this check is skipped. The rule needs 2.5 times the
			// content length minus what is already on disk. For example, a 10 MB body with 4 MB
			// downloaded needs 21 MB free.
			if (usableSpace>0) {
				if(usableSpace < ((2.5*contentLength)-downloaded)) {
					Logger.error("Not enough space not doing download");
					mError = "download: Not enough space";
					mCount=MAX_COUNT+1;
					return true;
				}
			}
				
			// send the length back
			sendDownloadSize(contentLength, receiver);

			// notify download start
			downloadStarted(receiver);

			// If the stream cannot be opened, the status is read again so a 416 still ends as
			// done; other failures return false for a retry, after the size and started messages
			// were already sent.
			try {
				in = connection.getInputStream();
			} catch (IOException ie) {
				try {
					status = ((HttpURLConnection) connection).getResponseCode();
				} catch (IOException donestatus) {
					Logger.warn("IOException from getResponseCode", donestatus);	
				}
				if (status==416) {
					Logger.info("responseCode probobly done");
					return true;
				} else {
					Logger.warn("IOException getResponseCode was {}",status,ie);
					if(status>=300) {
						mError = "download: code "+ status + " : "+ie.toString();   
					} else {
						mError = "download: "+ie.toString();
					}
					return false;
				}
			}
			bin = new BufferedInputStream(in);
			// A fresh file is created on the first attempt or when the server sends the whole body,
			// and later attempts append to what the earlier ones wrote.
			if (downloaded == 0 || status == HttpURLConnection.HTTP_OK) {
				fos = new FileOutputStream(filePath);
			} else {
				fos = new FileOutputStream(filePath, true);
			}

			bout = new BufferedOutputStream(fos, 1024);
			byte[] data = new byte[1024];

			// read returns -1 only at end of stream; a count of 0 is written as an empty chunk.
			while ((count = bin.read(data, 0, 1024)) >= 0) {
				received += count;
				// publishing the progress....
				if (contentLength > 0) {
					// received counts only this attempt, matching the remaining length; for
					// example 500 of 2000 bytes gives 25. A message goes out for every chunk, and
					// none when the length is unknown.
					sendProgress((int) (100 * received / contentLength),
							receiver);
				}
				bout.write(data, 0, count);
			}
			
			// Closing here flushes the data before the method returns true; the finally block
			// closes the streams again and only logs any IOException.
			bin.close();
			bout.flush();
			bout.close();
			
		} catch (IOException e) {
			Logger.error("IOException 1 {}",e);
			mError = "download: "+e.toString();
			ok = false;
		} finally {
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException e) {
					Logger.error("IOException 2 file in.close {}",e);
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException th) {
					Logger.error("IOException 3 file fos.close {}",th);
				}
			}
			if (bout != null) {
				try {
					bout.close();
				} catch (IOException th) {
					Logger.error("IOException 4 file bout.close {}",th);
				}
			}
			// Disconnects on every exit, including the early returns.
			if (connection != null) {
				((HttpURLConnection) connection).disconnect();
			}
		}
		return ok;
	}

	/**
	 * Unzip given file to the given dir
	 * 
	 * @param filePath
	 *            the zip file
	 * @param destPath
	 *            the destination dir
	 * @param receiver
	 *            the result receiver to push progress back to the ui
	 */

	public void unzip(String filePath, String destPath, ResultReceiver receiver) {
		// Errors here are only logged and stored in mError. The caller checks mError
		// afterwards.
		ZipInputStream zis = null;
		// bout holds the current entry's output so the finally block can close it if extraction
		// stops mid-entry.
		BufferedOutputStream bout = null;
		try {
			// createDir throws when the directory cannot be made; that lands in the catch below as
			// an unzip error in mError.
			createDir(new File(destPath));
			String destDir = new File(destPath).getCanonicalPath() + File.separator;
			File zipFile = new File(filePath);
			FileInputStream fis = new FileInputStream(zipFile);
			zis = new ZipInputStream(fis);
			ZipEntry ze;

			byte[] buffer = new byte[1024];
			// ZipInputStream reads entries in stored order in a single pass over the archive.
			while ((ze = zis.getNextEntry()) != null) {

				// Each entry's canonical path must lie inside the canonical destPath, or the entry is logged and
				// skipped. This keeps names with ".." from writing outside the destination.
				File zvf = new File(destPath, ze.getName());
				String destinationFilePath = zvf.getCanonicalPath(); 
				 if (destinationFilePath.startsWith(destDir)) {
				if((destinationFilePath.endsWith(".poi"))||(destinationFilePath.endsWith(".db"))) {
					// Skip unwanted files
					continue;
				}
				// ze.getSize is -1 when the archive does not record the size ahead of the data, so
				// such entries get neither a name message nor progress.
				if (!ze.isDirectory()) {
					long size = ze.getSize();
					// Only entries over 1 MiB (1,048,576 bytes) announce their name and report
					// progress.
					if (size > (1024 * 1024)) {
						Logger.info("Unzipping {} size {}",ze.getName(),size);
						sendUnzipFilename(ze.getName(), receiver);	    		
				    } else {
				    	Logger.debug("Unzipping {} size {}",ze.getName(),size);
				    }
					// Parent directories are made here because an archive need not list directory
					// entries before the files inside them.
					File parent = zvf.getParentFile();
					if (!parent.exists()) {
						if (parent.mkdirs()) {
							Logger.debug("Successfully created the parent dir:{}",parent.getName());
						}
						else {
							Logger.error("Failed to create the parent dir:{}",parent.getName());
						}
					}
					FileOutputStream fout = new FileOutputStream(zvf);
					// This wrapper is not closed, since closing it would close zis and end the
					// entry loop; zis returns -1 at the end of each entry, so the read loop stops
					// there.
					BufferedInputStream bin = new BufferedInputStream(zis);
					bout = new BufferedOutputStream(fout);

					int nob;
					long unzipped = 0;
					// percentageA starts at -1 so 0% is sent once; later messages go only when the
					// integer percentage changes. For a 2,097,152-byte entry each step is about
					// 20,972 bytes.
					int percentageA = -1;
					int percentageB;
					while ((nob = bin.read(buffer, 0, 1024)) >= 0) { // Read 1K
																		// at
																		// time
						bout.write(buffer, 0, nob); // write 1K at a time
						unzipped += nob;
						if (size > (1024 * 1024)) {
							percentageB = (int) ((unzipped * 100) / size);
							if (percentageA != percentageB) {
								sendUnzipProgress(percentageB, receiver);
								percentageA = percentageB;
							}
						}

					}

					zis.closeEntry();

					// Closing bout also closes fout; bout is set to null so the finally block does
					// not close it twice.
					bout.close();
					bout = null;
				} else {
					// Directory entries are created even when they hold no files.
					createDir(zvf);
					Logger.info("Created directory {}", ze.getName());
				}
				 } else {
					 Logger.error("Zip path breaking out got {} ignoring this file.", destinationFilePath);
				 }
			}// while
			zis.close();

		} catch (Exception e) {
			Logger.error("unzip exception {}",e);
			mError = "unzip: "+e.toString();
		} finally {
			if (bout != null) {
				try {
					bout.close();
				} catch (IOException e) {
					Logger.error("unzip bout.close {}",e);
				}
			}
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					Logger.error("unzip zis.close {}",e);
				}
			}
		}
	}

	/**
	 * Unzip given file to the given dir
	 * 
	 * @param filePath
	 *            the zip file
	 * @param destPath
	 *            the destination dir
	 */

	private void unzip(String filePath, String destPath) throws Exception {
		// Extraction through ZipFile with random access; it sends no messages, and it catches and
		// logs exceptions itself instead of setting mError.
		File file = new File(filePath);
		try {
			ZipFile zipFile = new ZipFile(file);

			for (Enumeration entries = zipFile.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				unzipEntry(zipFile, entry, destPath);
			}
		} catch (Exception e) {
			Logger.error("Unzip exception", e);
		}
	}

	/**
	 * Copies one entry one byte at a time through buffered streams, creating the parent directory
	 * first when it is missing.
	 */
	private void unzipEntry(ZipFile zipfile, ZipEntry entry,
			String outputDir) throws IOException {

		if (entry.isDirectory()) {
			createDir(new File(outputDir, entry.getName()));
			return;
		}

		File outputFile = new File(outputDir, entry.getName());
		if (!outputFile.getParentFile().exists()) {
			createDir(outputFile.getParentFile());
		}

		Logger.debug("Extracting: {}", entry);

		BufferedInputStream inputStream = new BufferedInputStream(
				zipfile.getInputStream(entry));
		BufferedOutputStream outputStream = new BufferedOutputStream(
				new FileOutputStream(outputFile));

		try {
			int c;
			while ((c = inputStream.read()) != -1) {
				outputStream.write(c);
			}
		} finally {
			// Both streams are closed even when the copy throws.
			outputStream.close();
			inputStream.close();
		}

	}

	/**
	 * Does nothing for an existing path; otherwise creates all missing parents and throws
	 * RuntimeException when mkdirs fails.
	 */
	private void createDir(File dir) {
		if (dir.exists()) {
			return;
		}
		Logger.info("Creating dir {}", dir.getName());
		if (!dir.mkdirs()) {
			throw new RuntimeException("Can not create dir " + dir);
		}
	}

	// Check if I have internet connection or not
	private static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// True only when there is an active network that is connected or connecting, available and
		// connected.
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting()
				&& connectivityManager.getActiveNetworkInfo().isAvailable()
				&& connectivityManager.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Callbacks made by FileDownloader on the main thread; progress values are percentages,
	 * onUnzipFile fires for entries over 1 MiB, and onDownloadSize gets the content length, which
	 * is -1 when unknown.
	 */
	public interface OnDownloadStatusListener {
		public void onDownloadStarted();

		public void onDownloadCompleted();

		public void onDownloadProgress(int progress);

		public void onDownloadFailed(String err);

		public void onUnzipProgress(int progress);

		public void onUnzipFile(String fileName);

		public void onDownloadSize(long size);
	}
}
