/*
 * Streams a ride's position to a live tracking web service from its own background HandlerThread.
 * The constructor starts that thread, builds the tracking URL through CheckPermissions and then
 * runs mFileUploader, a runnable that reposts itself. On each pass liveUpdate writes the buffered
 * records to a JSON file, the newest position goes into the request URL, and the request is sent
 * with a growing delay between failed tries. Records arrive through addRecord, while doStartTrip,
 * doStopTrip and doShutdown only post work or set flags for the handler thread. Upload counts,
 * sizes and timings are kept for the getters and for a CSV log.
 */
package com.welmelio.android.ipbike.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Messenger;
import android.os.Process;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeMainService;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * This handles the upload thread used for live updates to the gpsies.com site.
 */
public class GpsiesLiveUpdater implements LiveUpdater {
	private static final org.slf4j.Logger Logger = LoggerFactory
			.getLogger(GpsiesLiveUpdater.class);

	/**
	 * Endpoint and credentials are static, so every instance shares them and setCustom sets them.
	 * CheckPermissions reads them when it builds the URL, so setCustom has to run first.
	 */
	protected static String BASE_NAME = null;
	protected static String user_name = null;
	protected static String password = null;

	/**
	 * Handler bound to mHT's looper; state changes are made through it. shutdown sets it to null,
	 * after which the public do* methods do nothing.
	 */
	protected Handler mHandler = null;
	protected HandlerThread mHT = null;
	protected boolean mOk = true; // Live update connection good to go
	protected boolean mInitalised = false;
	protected boolean mDoneStart = false;
	protected boolean mDoneEnd = false;
	/**
	 * Read by mFileUploader: while true, the loop reposts after mWaitTime instead of the normal
	 * interval.
	 */
	protected boolean mEndPending = false;
    /**
     * Set by doAbort or doShutdown; the next mFileUploader pass that has nothing to retry posts
     * shutdown instead of scheduling another pass.
     */
    protected boolean mNeedShutdown = false;

	protected Context mCtxt = null;
	protected IpBikeMainService mService = null;
	
	protected HttpHelper mHttpHelper = null;
	
	protected String mAurtherization = null;

	protected String mError = null;
	protected JSONObject mUserResp = null;
	
	/**
	 * Fixed part of the upload URL, made by CheckPermissions; checkFileUpload puts the position
	 * parameters between it and mLiveFinalBitUri.
	 */
	protected String mLiveActivityUrl = null;
    protected String mLiveFinalBitUri = null;
    
    protected RecordItem mLastRi;

    /**
     * Temp JSON file made once and then rewritten on each update. mGpsiesTrackingUpdateFile points
     * to it only while a fresh update waits for checkFileUpload to take it.
     */
    protected File mGpsiesTrackingUpdateBaseFile = null;

    protected File mGpsiesTrackingUpdateFile = null;

    /**
     * Position of the newest record when the last JSON file was written; these values go into the
     * upload URL, and doOk sets them back to zero.
     */
    protected double mLastLatitude = 0d;
    protected double mLastLongitude = 0d;
    protected long mLastTimestamp = 0;
    protected double mLastElev = 0d;

	/**
	 * These three fields describe the upload in progress. fileUpload sends something only when
	 * mUploadFile is non-null, and doOk or doAbort clear all three.
	 */
	protected String mUploadUrl = null;
	protected String mContentType = null;
	protected File mUploadFile = null;
    protected int mFails = 0;
    protected static final int NO_INTERNET_DELAY = 10;
    protected IppActivity mData = null;

    /**
     * Seconds before the next retry, where 0 means repost at once. Failures grow it as w*2+1,
     * giving 0, 1, 3, 7, 15 seconds, and a lost connection sets it to NO_INTERNET_DELAY.
     */
    protected int mWaitTime = 0;
    
	/**
	 * Attempts allowed per pending file. checkFileUpload resets mRetryCount to this for each new
	 * file, and doAbort is called once it reaches zero or less.
	 */
	protected static final int RETRY_COUNT = 10;
    protected int mRetryCount = RETRY_COUNT;

    protected long mTripId = 0;

    protected int mTotalUploads = 0;
    protected int mTotalUploadsFails = 0;
    protected int mTotalUploadSize = 0;
    protected int mLastTimeMs = 0;
    protected long mTotalTimeMs = 0;

    protected long mStartUpload = 0;
    protected long mEndUpload = 0;

    protected static final String GpsiesTRACKING_BASE_NAME = "www.gpsies.com";
	protected static final String GpsiesTRACKING_API_ACCESS = "http://";
	protected static final String GpsiesTRACKING_API_USER = "/liveTracking.do";
    private static final String GpsiesTRACKING_UPDATE = "/write?db=";

    /**
     * if true then use HttpClient, if false then use HttpURLConnection.
     */

    protected boolean mUseHttpClient = true;

	/**
	 * Seconds between normal mFileUploader passes; values of 1 or less fall back to one second.
	 */
	protected static int intervalUsed = 10;
	  
    /**
     * CSV log of uploads; doOk and doAbort append a success (1) or failure (0) flag, the finish
     * time, the fail count and the total size.
     */
    private File mLiveLog = null;
    private PrintWriter mLiveWriter = null;
    
    public boolean mLogonOk = false;

	
	/**
	 * Takes custom settings from IpBikeApplication, or the built-in defaults with a 10 second
	 * interval. Only the static fields change, so a URL that CheckPermissions has already built
	 * keeps the old values.
	 */
	public static void setCustom(boolean custom) {
		if (custom) {
			BASE_NAME = IpBikeApplication.sCustomLivetrackingBaseName;
			user_name = IpBikeApplication.sCustomLivetrackingUsername;
			password = IpBikeApplication.sCustomLivetrackingPassword;
			intervalUsed = IpBikeApplication.sCustomLivetrackingUsed;
		} else {
            BASE_NAME = "http://" + GpsiesTRACKING_BASE_NAME;
			user_name = "example_user";
			password = "PIN_PLACEHOLDER";
			intervalUsed = 10;
		}
	}
	public GpsiesLiveUpdater(IpBikeMainService context,long start_time) {
        mCtxt = context;
		mService = context;
		Logger.trace("Logging started.");
		// Background priority thread that runs all network work; it must be started before its
		// looper can be read.
		mHT = new HandlerThread("GpsiesTracking_Handler", Process.THREAD_PRIORITY_BACKGROUND);
		mHT.start();
		// wait for thread to be running
		mHandler = new Handler();
		// Polls again while getLooper still returns null, so the handler below is bound to a live
		// looper.
		Looper l = mHT.getLooper();
		while(null == l){
			try {
				mHT.wait(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			l = mHT.getLooper();
		}

        // Handler running on the updater thread
        mHandler = new Handler(l);
        mMessenger = new Messenger(mHandler);

        // Buffer for records waiting to go out; addRecord fills it and liveUpdate writes it to
        // JSON.
        mData = new IppActivity();
		mData.initForLive();

        mNeedShutdown = false;
        mTotalUploads = 0;
        mTotalUploadsFails = 0;
        mTotalUploadSize = 0;

    	// If the log file cannot be made or opened, mLiveWriter stays null and every log write is
    	// skipped.
    	mLiveLog = IpBikeApplication.GetNewTempFile(".csv","GpsiesTracking_log"); // Live update log file
		mLastLatitude = 0d;
        mLastLongitude = 0d;
        mLastTimestamp = 0;
        mLastElev = 0d;

		FileOutputStream fout = null;
		BufferedOutputStream bout = null;
		if (null != mLiveLog) {
			try {				
    			fout = new FileOutputStream(mLiveLog,false); 
    			bout = new BufferedOutputStream(fout);
    			Logger.info("OpenLoggingFile :{}",mLiveLog.getPath());	
            } catch (IOException e) {
            	Logger.error("File error :{}",mLiveLog.getPath(),e);	
            	AnaliticsWrapper.caughtExceptionHandeler(e, "GpsiesTrackingUpdater", "logfile error open", new String[] { "mLiveFile.getPath :" + mLiveLog.getPath() });
            }
		}
		mLiveWriter = null;
		if (null != bout) {
			mLiveWriter = new PrintWriter(bout);
			mLiveWriter.format("time file written, number of records, interval between records, mask, file length, good or bad, File upload finished time, fails before success, total_size\n" );
		}
		
   		// Runs on the handler thread, so network setup never blocks the caller. It prepares either
   		// HttpHelper or the plain HttpURLConnection path, then checks the account, and on success
   		// starts the upload loop. If the check fails with HttpClient, it turns mUseHttpClient off
   		// and tries once more before it reports the error and shuts down.
   		mHandler.post(new Runnable(){
			public void run() {	
		    	Logger.trace("thread started.");
		        if (mUseHttpClient) {
			        mHttpHelper = new HttpHelper();
			        mHttpHelper.setUserDefinedClient();
		        } else {
			        disableConnectionReuseIfNecessary();
		        }
		        boolean b = CheckPermissions();
				if ( b ) {
					// The flags are set before mFileUploader is posted, because the loop and
					// doShutdown read them.
					mDoneStart = true;
					mInitalised = true;
					mDoneEnd = false;
					mEndPending = false;
					mHandler.post(mFileUploader);
				} else {
			        if (mUseHttpClient) {
						mUseHttpClient = false;
						if (null != mHttpHelper) {
							mHttpHelper.shutdown();
							mHttpHelper = null;
						}
				        disableConnectionReuseIfNecessary();
						Logger.info("CheckPermissions failed with HttpClient trying urlConnection instead.");
						b = CheckPermissions();
						if ( b ) {
							mDoneStart = true;
							mInitalised = true;
							mDoneEnd = false;
							mEndPending = false;
							mHandler.post(mFileUploader);
						} else {
					    	mOk = false;
					    	mInitalised = false;
					    	Logger.warn("GpsiesTracking user check error :{}",mError);
					    	mService.sendErrorNoSupport("GpsiesTracking",mError);
						    shutdown(); // stop anything it may have started.
						}				
			        } else {
				    	mOk = false;
				    	mInitalised = false;
				    	Logger.warn("GpsiesTracking user check error :{}",mError);
				    	mService.sendErrorNoSupport("GpsiesTracking",mError);
					    shutdown(); // stop anything it may have started.
			        }
				}
			}
		});

	}

	/**
	 * Uploads any contents of mUploadFile. If successful sets mUploadFile to null.
	 * If it fails counts down mRetryCount. If <=0 kill whole upload.
	 * @return true if the upload should be retried
	 */
	protected boolean fileUpload() {
		// With nothing pending there is nothing to send, so the method returns false and
		// mFileUploader waits the normal interval.
		if ( mUploadFile != null ) {
			// With no connection the attempt does not count against mRetryCount; the next try
			// waits NO_INTERNET_DELAY (10) seconds.
			if (HttpHelper.haveInternetConnection(mCtxt)) {
		        if (mUseHttpClient) {
					HttpResponse result = mHttpHelper.getPage(mUploadUrl);
					// A true result from CheckResponseError is taken as success.
					if (mHttpHelper.CheckResponseError("GpsiesTracking update", result, false)) {
						doOk();
					} else {
						mFails++;
						mTotalUploadsFails++;
						if (null != result) {
							int status = result.getStatusLine().getStatusCode();
							Logger.warn("fileUpload bad code :{} ",status);
							// A 4xx reply uses up one retry and keeps the delay. A 5xx reply also
							// grows the delay, so 3 becomes 7 seconds. Any other code counts as a
							// fail but uses up no retry.
							if ((status >= 400 ) && (status <= 499 ) ) { // client error
								Logger.info("Aurth bad with HttpClient url was :{}", mUploadUrl);
								mHttpHelper.dumpInfoHeaders(result);
								mRetryCount--;
							} else if ((status >= 500 ) && (status <= 599 ) ) { // server error be patient and retry a bit.
								mRetryCount--;
								mWaitTime = mWaitTime * 2 + 1;
							}
						} else {
							Logger.warn("fileUpload null");
							// A null response uses up a retry only while the connection still
							// looks up; either way the next try waits 10 seconds.
							if (HttpHelper.haveInternetConnection(mCtxt)) {
								mRetryCount--;							
							}
							mWaitTime = NO_INTERNET_DELAY;
						}
						// With RETRY_COUNT at 10, the tenth counted failure brings mRetryCount to
						// 0 and aborts. Otherwise true asks mFileUploader to retry after
						// mWaitTime.
						if ( mRetryCount <= 0 ) {
				            doAbort();
						} else {
							Logger.info("GpsiesTracking file upload failed :{} retry count :{} delay :{}", new Object[] { mUploadFile.getName(), mRetryCount,mWaitTime });
							return true;
						}
					}
				} else { // using raw connection need to detect errors.
					// Sends the file as a POST body, copied line by line as UTF-8 with each line
					// ended by the writer's newline, then reads the status.
					HttpURLConnection conn = null;
				    try {
				        URL url = new URL(mUploadUrl);
				        conn = (HttpURLConnection) url.openConnection();
				        conn.setReadTimeout(15000);
				        conn.setConnectTimeout(20000);
				        conn.setDoInput(false);
				        conn.setDoOutput(true);
				        conn.setChunkedStreamingMode(0);
				        conn.addRequestProperty("User-Agent", "IpBike");
				        
	                    conn.setRequestProperty("Authorization", mAurtherization);
	                    conn.setRequestProperty("Content-Type", mContentType);
				        
				        conn.setRequestMethod("POST");
				        
					    OutputStream os = conn.getOutputStream();
					    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

				        FileInputStream fis  = new FileInputStream(mUploadFile);
				        try {
				        	BufferedReader breader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
				        	String l = null;
				        	while ( ( l = breader.readLine()) != null ) {
				        		writer.append(l);
				        		writer.newLine();
				        	}
				        	breader.close();
				        } finally {
				        	fis.close();
				        }
				        
				        writer.flush();
				        writer.close();
				        os.close();
				        
				        conn.connect();
	                    
	                    int response = conn.getResponseCode();
					    
						// 200, 201 and 204 count as success.
						if ( ( response == HttpStatus.SC_OK) || ( response == HttpStatus.SC_CREATED) || ( response == HttpStatus.SC_NO_CONTENT)) {
				        	doOk();
				        } else { // Not ok
							mFails++;
							mTotalUploadsFails++;
							Logger.warn("fileUpload bad code :{}",response);
							String data = "";
							// On this path a 4xx reply, or any other non-negative code that is not
							// 5xx, aborts at once by setting mRetryCount to -1. Only 5xx replies
							// grow the delay and use up one retry. A negative code, which
							// HttpURLConnection returns when the reply is not valid HTTP, also
							// aborts.
							if ((response >= 400 ) && (response <= 499 ) ) { // client error give up.
								// readResponse gives an empty result when there is no error
								// stream.
								data = readResponse( conn.getErrorStream()).toString();
								Logger.error("fileUpload error aborting status :{} reponce page :{}",response,data);
								mRetryCount = -1;
							} else if ((response >= 500 ) && (response <= 599 ) ) { // server error be patient and retry a bit.
								data = readResponse( conn.getErrorStream()).toString();
								mRetryCount--;
								mWaitTime = mWaitTime * 2 + 1;
								Logger.error("fileUpload error retrying :{} wait :{} status :{} reponce page :{}",mRetryCount,mWaitTime,response,data);
							} else if ( response >= 0 ) {
								data = readResponse( conn.getErrorStream()).toString();
								Logger.error("fileUpload error aborting unhandled status :{} reponce page :{}",response,data);
								mRetryCount = -1;
							} else {
								Logger.error("fileUpload error aborting unhandled status :{} reponce page :{}",response,data);
								mRetryCount = -1;								
							}
							if ( mRetryCount <= 0 ) {
					            doAbort();
							} else {
								Logger.info("GpsiesTracking file upload failed :{} retry count :{} delay :{}", new Object[] { mUploadFile.getName(), mRetryCount,mWaitTime });
								return true;
							}
				        }
				    } catch (MalformedURLException e) {
				    	// A bad URL or protocol cannot improve by retrying, so both abort.
				    	Logger.error("fileUpload MalformedURLException",e);				
			            doAbort();
				    } catch (ProtocolException e) {
				    	Logger.error("fileUpload ProtocolException",e);				
			            doAbort();
				    } catch (IOException e) {
				    	// Other I/O errors grow the delay but do not lower mRetryCount, so they
				    	// are retried for as long as they keep happening.
				    	Logger.error("fileUpload IOException",e);				
				        mWaitTime = mWaitTime * 2 + 1;
				        return true;
				    } finally {
				        // Runs on every path, including success and abort.
				        if (conn != null) {
				            conn.disconnect();
				        }
				    }
				}
			} else {
				mWaitTime = NO_INTERNET_DELAY;
				return true;
			}
		} // mUploadFile
		// false means no retry: nothing was pending, the upload succeeded, or it was aborted.
		return false;
	}
	
	/**
	 * Takes the time from mStartUpload, which liveUpdate set when it wrote the file, up to now. It
	 * adds that time and the file size to the totals, then clears the pending upload so
	 * checkFileUpload can take the next file.
	 */
	protected void doOk() {
        mEndUpload = System.currentTimeMillis();
        mLastTimeMs = (int) ( mEndUpload - mStartUpload );
        mTotalTimeMs = mTotalTimeMs + mLastTimeMs;
        mTotalUploads ++;
        mTotalUploadSize = (int) ( mTotalUploadSize + mUploadFile.length() );
    	Logger.trace("fileUpload ok :{}",mUploadFile.getName() + " Size :" + mUploadFile.length());
    	// Logs every 16th upload: the low four bits are zero at 16, 32, 48 and so on.
    	if ( ( mTotalUploads & 0x0f ) == 0 ) {
			Logger.info("upload :{} total size :{} Size :{}", new Object[] { mTotalUploads, mTotalUploadSize, mUploadFile.length() });
    	}
		if (null != mLiveWriter) {
			mLiveWriter.format(",1,%s,%s,%s\n","" + mEndUpload,""+mFails,""+mTotalUploadSize);			
		}
		// Clearing mUploadFile marks the upload as done for checkFileUpload.
		mUploadFile = null;
		mContentType = null;
		mUploadUrl = null;
		mFails = 0;
		mWaitTime = 0;
        mLastLatitude = 0d;
        mLastLongitude = 0d;
        mLastTimestamp = 0;
        mLastElev = 0d;
	}
	
	/**
	 * Drops the pending upload but still adds its time to the totals. It reports an unrecoverable
	 * error to the service and sets mNeedShutdown, so the same mFileUploader pass posts shutdown.
	 */
	protected void doAbort() {
        mUploadFile = null;
        mContentType = null;
        mUploadUrl = null;
		if (null != mLiveWriter) {
			mLiveWriter.format(",0,%s,%s,%s\n",""+System.currentTimeMillis(),""+mFails,""+mTotalUploadSize);	
		}
	    mFails = 0;
        mEndUpload = System.currentTimeMillis();
        mLastTimeMs = (int) ( mEndUpload - mStartUpload );
        mTotalTimeMs = mTotalTimeMs + mLastTimeMs;

        mError = mCtxt.getString(R.string.unrecoverable_live_update_error);
        mService.sendErrorNoSupport("GpsiesTracking",mError);
        mNeedShutdown = true;
        Logger.error("fileUpload Failed giving up.");

	}
	
	/**
	 * Does file upload lifting {@link #liveUpdate()} if need be.
	 * Called by mFileUploader.
	 * @return boolean
	 */
	
	protected boolean checkFileUpload() {

		// Starts as true so that a pending upload from an earlier pass gets retried.
		boolean ok_to_retry = true;

		if ( mUploadFile == null ) {
			// A new JSON file is made only when no earlier one is waiting and there are records in
			// the buffer.
			if ((mGpsiesTrackingUpdateFile == null) && (mData.getRecordCount() > 0)) {
				liveUpdate();
			}
			if ( mGpsiesTrackingUpdateFile != null ) {
                mContentType = "application/json";
            	mUploadFile = mGpsiesTrackingUpdateFile;
            	// The position comes from the last liveUpdate. For example, 51.5, -0.12 and a
            	// height of 35.7 give "&latitude=51.5&longitude=-0.12&...&ele=35", because the
            	// height is cut to a whole number.
            	mUploadUrl = mLiveActivityUrl + "&latitude=" + mLastLatitude + "&longitude=" + mLastLongitude +
                        "&requestTimestamp=" + mLastTimestamp + "&ele=" + (int)mLastElev + mLiveFinalBitUri;
            	mRetryCount = RETRY_COUNT;
            	// Clearing this lets the next liveUpdate hand over a new file.
            	mGpsiesTrackingUpdateFile = null; // so liveUpdate de-blocks
                mFails = 0;
			} else {
            	// false tells mFileUploader to wait the normal interval, since there is nothing to
            	// send.
            	ok_to_retry = false;
			}
		}
		return ok_to_retry;
	}

	private void liveUpdate() {

	    if (mGpsiesTrackingUpdateBaseFile == null) {
            mGpsiesTrackingUpdateBaseFile = IpBikeApplication.GetNewTempFile(".json", "GpsiesTrackingUpdateFile");

            if (mGpsiesTrackingUpdateBaseFile != null) {
                Logger.info("GpsiesTracking mGpsiesTrackingUpdateBaseFile: {}", mGpsiesTrackingUpdateBaseFile.getName());
            } else {
                Logger.error("GpsiesTracking mGpsiesTrackingUpdateBaseFile: null");
            }
        }

 	    // The buffered records are written to the file, and the log writer is passed along. Only
 	    // if this reports success is the newest record's position kept and the file handed to
 	    // checkFileUpload.
 	    if (mData.saveLivetrackingJsonFile(mGpsiesTrackingUpdateBaseFile, mLiveWriter)) {
            // Coordinates are held as whole millionths of a degree, so 51500000 becomes 51.5.
            mLastLatitude = (double)mLastRi.getLat() / 1E6d;
            mLastLongitude = (double)mLastRi.getLon() / 1E6d;
            // The start time is in seconds, since startTrip divides by 1000, and the record's
            // timestamp is added to it.
            mLastTimestamp = mData.getStartTime() + mLastRi.getTimeStamp();
            mLastElev = mLastRi.getAltitude();

            // Upload timing starts here, so mLastTimeMs includes any retries between writing the
            // file and a successful send.
            mStartUpload = System.currentTimeMillis();
            mGpsiesTrackingUpdateFile = mGpsiesTrackingUpdateBaseFile;
		} else {
			mGpsiesTrackingUpdateFile = null;
		}

	}
	
	/**
	 * This reposts a delayed mFileUploader runnable when done.
	 */
    protected Runnable mFileUploader = new Runnable(){
		// Each pass, checkFileUpload prepares a file, and fileUpload sends it only if
		// checkFileUpload returned true. If both return true, or mEndPending is set, the pass
		// reposts after mWaitTime. Otherwise it posts shutdown when mNeedShutdown is set, or waits
		// the normal interval, which is 10 seconds when intervalUsed is 10.
		public void run() {
			int delay = 1;
			if ( ( checkFileUpload() && fileUpload() ) || mEndPending ) {
				// Retry
				if ( mWaitTime == 0 ) {
	    			mHandler.post(mFileUploader);
	            	Logger.trace("mFileUploader done post retry immediate");
				} else {
	    			mHandler.postDelayed(mFileUploader, mWaitTime * 1000 );
	            	Logger.trace("mFileUploader done post retry at :{}",mWaitTime);
				}
			} else {
                if (mNeedShutdown) {
                    Logger.info("mFileUploader done post shutdown");
                    // Posted rather than called directly, so shutdown runs after this pass ends
                    // and after any runnables already queued.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            shutdown(); // stop anything it may have started.
                        }
                   });
                } else {
                    if ( intervalUsed > 1 ) { // interval in seconds
                        delay = intervalUsed;
                    }
                    mHandler.postDelayed(mFileUploader, delay * 1000 );
                    Logger.debug("mFileUploader done post next at :{}",delay );
                }
			}
		}	  
    };

    /**
     * Called by the mFileUploader thread done at the end.
     */
    protected void shutdown() {
		// Stops the helper, quits the looper and nulls the handler, so later do* calls do nothing.
		// It then closes the log and reports the totals; for example, 3 uploads of 1500 bytes in
		// all give an average size of 500.
		if (null != mHttpHelper) {
			mHttpHelper.shutdown();
			mHttpHelper = null;
		}
    	mHT.quit();
        mHT = null;
        mHandler = null;
        
		if (null != mLiveWriter) {
			mLiveWriter.close();
			mLiveWriter = null;
		}
		Logger.info("GpsiesTracking Live Shutdown.");
		int ave_size = 0;
		if (mTotalUploads > 0 ) {
			ave_size = mTotalUploadSize / mTotalUploads;
		}
		Logger.info("uploads :{} total size :{} average size :{} fails :{}", new Object[] { mTotalUploads, mTotalUploadSize, ave_size, mTotalUploadsFails });
    }
    
	/**
	 * Thread safe external request to shutdown updater. Sets up a post at end of any pending Runnable.
	 */
    public void doShutdown() {
    	// Once doStopTrip has run (mDoneEnd), shutdown is queued behind any pending work. During a
    	// trip only flags are set: mRetryCount of 0 makes the current upload abort on its next
    	// counted failure, and mNeedShutdown makes the next pass without a retry post shutdown.
    	if (null != mHandler) {
			if (mDoneEnd) {
    			Logger.debug("GpsiesTracking live posting shutdown");
		        mHandler.post(new Runnable(){
					public void run() {
						shutdown(); // stop anything it may have started.
					}
		        });
			} else {
				Logger.debug("GpsiesTracking live setting needshutdown");
                mRetryCount = 0;
                mNeedShutdown = true;
			}
    	}
    }
	
	/**
	 * Builds the live tracking url parts from the user name, pin and local time zone offset.
	 * Always returns true.
	 */	
	public boolean CheckPermissions() {
	    // The user name and pin go into the URL as query parameters, and the URL is used for every
	    // upload.
	    mLiveActivityUrl = BASE_NAME + GpsiesTRACKING_API_USER + "?username=" + user_name +
                "&pin=" + password;

        // The Calendar only supplies the current instant; the offset text comes from the
        // formatter, which uses the device's default time zone.
        final Calendar MyCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date local_now =  MyCal.getTime();
        final SimpleDateFormat FH_FORMAT = new SimpleDateFormat("ZZZZZ",Locale.getDefault());
        final String offset = FH_FORMAT.format(local_now);

        // Added at the end of every upload URL.
        mLiveFinalBitUri = "&offset=" + offset;

        Logger.info("mLiveFinalBitUri :{}", offset );

        return true;
	}
	
	/**
	 * Joins the lines of the stream with no separators; a null stream gives an empty result.
	 */
	private static StringBuilder readResponse( InputStream is) throws IOException,NullPointerException {
		if (is == null) {
			return new StringBuilder();
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
	    while((line = reader.readLine()) != null ) {
	        sb.append(line);
	     }
	    return sb;
	}
	
	/**
	 * Thread safe call from UI setup a post to the updater thread.
	 * @param activity
	 * @param trip_id
	 * @param start_time
	 */
	public void doStartTrip( final String activity, long trip_id, final long start_time) {
    	// The trip id is stored on the calling thread, while the start time is set on the handler
    	// thread.
    	if (null != mHandler) {
    		mTripId = trip_id;
    		Logger.info("doStartTrip Activity :{} id :{}",activity,trip_id);
			mHandler.post(new Runnable(){
				public void run() {
					startTrip(activity, start_time);	
				}
			});
    	} 	
	}
	/**
	 * Executed on the handler thread as a result of the doStart call.
	 * Sets the start time in seconds.
	 */
	protected void startTrip(String activity, long start_time) {
		// start_time is given in milliseconds and stored in seconds, so 90500 becomes 90 and the
		// fraction is dropped.
		Logger.info("startTrip set to :{}",start_time/1000);
		mData.setStartTime(start_time/1000);
		mDoneEnd = false;		
	}
	
	/**
	 * Thread safe call from UI setup a post to the updater thread
	 */
	public void doStopTrip() {
    	if (null != mHandler) {
			mHandler.post(new Runnable(){
				public void run() {
					stopTrip();	
				}
			});
    	} 	
	}
	/**
	 * Executed on the handler thread as a result of the doStop call.
	 */
	protected void stopTrip() {
		// Marks the trip as ended so that doShutdown can post shutdown at once.
		mDoneEnd = true;
	}

	/**
	 * Call to add records to the live data
	 */
	public void addRecord(RecordItem ri) {
		// Runs on the caller's thread and is not posted. mLastRi is the record whose position
		// liveUpdate puts into the next URL.
		mData.addLive(ri);
		mLastRi = ri;
	}

	@Override
	public void addUploadDetails(long time, String mimeType, String filename, String tag) {
	}
	@Override
	public int getTotalSize() {
		return mTotalUploadSize;
	}
	@Override
	public int getLastTimeMs() {
		return mLastTimeMs;
	}
	@Override
	public int getAverageTimeMs() {
		int ret = 0;
		if ( mTotalUploads > 0 ) {
			// The time of all uploads, aborted ones included, divided by the number of successful
			// uploads; 4500 ms over 3 uploads gives 1500. Before any success the result is 0.
			ret = (int)(mTotalTimeMs/mTotalUploads);
		}
		return ret;
	}

	protected Messenger mMessenger;
  	private void disableConnectionReuseIfNecessary() {
	}
}
