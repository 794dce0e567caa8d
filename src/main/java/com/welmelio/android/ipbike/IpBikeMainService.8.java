package com.welmelio.android.ipbike;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.garmin.fit.LapTrigger;
import com.welmelio.android.ipbike.data.BikeData;
import com.welmelio.android.ipbike.data.LocationFilter;
import com.welmelio.android.ipbike.data.RecordItem;
import com.welmelio.android.ipbike.display.DisplayActivity;
import com.welmelio.android.ipbike.display.Group;
import com.welmelio.android.ipbike.display.Screen;
import com.welmelio.android.ipbike.map.RouteHolder;
import com.welmelio.android.ipbike.upload.LiveUpdater;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Foreground service that records the ride. It turns GPS fixes into wheel-speed broadcasts when no
 * speed sensor is set, writes per-second records, and drives notification and spoken feedback.
 */
public class IpBikeMainService extends Service {
	private static final Logger Logger = LoggerFactory.getLogger(IpBikeMainService.class);

	private int mFushCounter;
	IpBikeApplication mApp;
	IpBikeMainService mCtx;
	private BikeData mData;

	Location mLastLocation;
	protected LiveUpdater mLiveUpdater;
	Messenger mMessenger;

	NotificationManager mNM;
	Notification mNotification = null;

	boolean mThreadAlive = false;
	int mAccDateToShow = 0;

	// fake pressure to altitude
	private float m_pressure = 1000;

	private int mTimeTick = 0;

	DataOutputStream mIppFile = null;
	FileOutputStream mIppFilStream = null;
	int mIppCount;

	public int mSpeedId = 0;
	public int mRDId = 0;

	boolean m_sensors_going = false;
	boolean m_paused = true;
	boolean m_was_paused = false;

	// used in fake mode
	Random mRandom = null;

	// gps performance csv file
	private PrintWriter mGpsWriter = null;

	boolean mGotGoodFix = false;
	boolean mGpsWasGood = false;
	boolean mWasRetrying = false;
	int mGpsLastFixTime = 0;
	int mGpsFixCount = 0;

	float mGpsToSpeedDistance = 0.0f;
	float mFilteredSpeed = 0.0f;

	// last gps date
	double mGpsLatitude = 0.0f;
	double mGpsLongitude = 0.0f;
	double mGpsAltitude = 0.0f;
	float mGpsSpeed = 0.0f;
	float mGpsBearing = 0.0f;
	float mGpsAccuracy = 0.0f;
	int mGpsSatteliteCount = 0;
	long mGpsTime = 0;

	// trip route
	RouteHolder mRoute;

	// position lap state
	protected Location mPositionLapPosition = null;
	protected float mLastPositionLapDistance = 1000.0f;
	protected boolean mJustDoneLap = false;

	protected LocationFilter mLocFilter = null;

	// app time messages
	protected int[] mMessageTimers = null;

	// tts feedback
	protected int mTtsTargetDistance = Integer.MAX_VALUE;
	protected int mNextFeedBack = 0;
	Screen m_tts_screen = null;
	int m_tts_group_number = 0;

	// /////////////////////
	// logging file
	// /////////////////////
	private DataOutputStream OpenLoggingFileBin(String path) {
		DataOutputStream stream = null;
		File file = null;
		if (mData != null) {
			file = IpBikeApplication.GetLoggingFile(path, mData.getLogFileName(), false);
			Logger.info("OpenLoggingFileBin using filename '{}'", mData.getLogFileName());
		} else {
			Logger.warn("OpenLoggingFileBin mData is null");
		}
		if (file != null) {
			try {
				// The raw stream is kept so the file can be reached under the 8 KB buffer.
				// Buffered records reach disk only when flushed.
				mIppFilStream = new FileOutputStream(file, true);
				stream = new DataOutputStream(new BufferedOutputStream(mIppFilStream, 8192));
				Logger.debug("OpenLoggingFileBin :{}", file.getPath());
			} catch (IOException e) {
				Logger.error("File error :{}", file.getPath(), e);
				AnaliticsWrapper.caughtExceptionHandeler(e, "IpBikeMainService", "OpenLoggingFileBin File error",
						new String[] { "fi.getPath :" + file.getPath() });
			}
		}
		return stream;
	}

	/**
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	// /////////////////////////
	// notifications
	// /////////////////////////
	private void showNotification() {
		String text = "";
		// Both thread and sensors needed for notification
		if (mThreadAlive && m_sensors_going) {
			if (m_paused) {
				if (mTimeTick != 0) {
					text = getString(R.string.paused);
				} else {
					text = getString(R.string.idle);
				}
			} else {
				text = getString(R.string.active);
			}
			Logger.debug("Service_showNotification {}", text);

			// The PendingIntent to launch our activity if the user selects this
			// notification
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, DisplayActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

			// Set the info for the views that show in the notification panel.
			int icon = R.drawable.ic_stat_notify_ipbike_colour; // the icon to show in
			// the status bar
			CharSequence tickerText = text;
			// Built once and reused afterwards. Later calls only repeat startForeground with the
			// same id.
			if ( mNotification == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					String NOTIFICATION_CHANNEL_ID = createChannel();

					mNotification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setContentTitle(getString(R.string.app_name)).setSmallIcon(icon)
							.setContentText(tickerText).setContentIntent(contentIntent).build();

				} else {
					mNotification = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.app_name)).setSmallIcon(icon)
							.setContentText(tickerText).setContentIntent(contentIntent).build();
				}
			}
			startForeground(R.string.app_name, mNotification);
		} else {
			Logger.debug("Service_showNotification Thread not alive or sensors not going.");
			// stopForeground is called only once the notification manager has been obtained.
			if (mNM != null) {
				Logger.debug("canceling notification.");
				stopForeground(true);
			}
		}
	}

	@RequiresApi(Build.VERSION_CODES.O)
	@NonNull
	private synchronized String createChannel() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		String name = getString(R.string.main_service_notification_name);


		String NOTIFICATION_CHANNEL_ID = "IpBikeMainService";
		@SuppressLint("WrongConstant") NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

		// Configure the notification channel.
		mChannel.enableLights(false);
		if ( mNotificationManager != null ) {
			mNotificationManager.createNotificationChannel(mChannel);
		}
		return NOTIFICATION_CHANNEL_ID;
	}

	// //////////////////
	// update data
	// //////////////////
	public synchronized void doSecondTick(int seconds) {
		 // Elapsed time and BikeData advance even when the step is rejected below.
		 mTimeTick += seconds;
		 mData.TimeEvent(seconds);

		// Only steps of 1 to 4 seconds are written as records. A larger jump, such as after the
		// thread stalled, is logged and not recorded.
		if ((seconds >= 1) && (seconds < 5)) {
			RecordItem item = new RecordItem();
			item.initFrom(mData);
			 if (mIppFile != null) {
			
					if (item.WriteToIppFile(mIppFile, 0, 0) == false) {
						Logger.error("Ipp file write error");
					}
					// write ipp to plot file
					mIppCount++;
					mData.setPlotPoint(mIppCount);
			
				}
			
			
				// Tell live server to update if needed
				if ( mLiveUpdater != null ) {
					if ( !m_paused ) {
						mLiveUpdater.addRecord(item);
					}
				}

				// Counts calls, not seconds. Because it starts at 0, the first accepted tick
				// flushes, and after that every 60th tick does.
				mFushCounter--;
				if (mFushCounter <= 0) {
			
					mFushCounter = 60;
			
					flushData();
			
				}
			
				// check for auto pause due to inactivity
				AutoStopTimeCheck(seconds);

				// app time messages
				for (int i = 0; i < 3; i++) {
					if (IpBikeApplication.sTimerEnable[i]) {
						mMessageTimers[i] -= seconds;
						// The pre-warning fires only when the countdown lands exactly on 6. A step
						// larger than 1 second can skip over it.
						if (mMessageTimers[i] == 6) {
							if ((mData != null) && (mData.mWorkoutFeedback != null)) {
								mData.mWorkoutFeedback.doMessageTimerFeedback();
							}
						}
						if (mMessageTimers[i] <= 0) {
							// Adding the interval instead of assigning it keeps the phase. For
							// example, with interval 300, a value of -1 becomes 299.
							mMessageTimers[i] += IpBikeApplication.sTimerInterval[i];
							mApp.talkingToastNoFlush(IpBikeApplication.sTimerMesg[i], false);
						}
					} // end if
				} // end for

			// Tts feedback if needed
			if (mTtsTargetDistance < mData.mAccDate[1].mOrd.getDistanceInt()) {
				// switch the tts source between all data simple and per screen modes
				doTtsFeedback();

				// new distance
				checkTtsNeeded();
			}
		} else {
			Logger.info("doSecondTick out of good range({}) at: {}", seconds, mTimeTick);
		}
	}

	// ///////////////////////
	// fake mode stuff
	// ///////////////////////
	private void FakeInit() {
		// Starting pressure falls in (995, 1000].
		m_pressure = 1000 - mRandom.nextFloat() * 5.0f;
		mData.mPressureToAltitude.FakePressureSet(m_pressure);

		setBikeRandom();
		IpBikeApplication.setAvalible(true);
		Logger.debug("Service FakeInit setAvalible(true)");

	}

	private void FakeEvents() {
		if (mData.mBikeActive > 0) {
			// fake altitude
			m_pressure += mRandom.nextFloat() * 0.1f - 0.05f;
		}
		mData.mPressureToAltitude.FakePressureSet(m_pressure);
	}

	// ////////////////////////////
	// Gps speed updateing
	// ////////////////////////////
	private void gpsSpeedInit() {
		// Setup starup gps records

		mGpsToSpeedDistance = 0.0f;
		mFilteredSpeed = 0.0f;
	}

	public void myOnLocationChanged(Location location) {
		if (IpBikeApplication.sDebugGpsIssuesEnable) {
			Logger.info("GPS_IDE myOnLocationChanged location {} mGpsFixCount {} mGpsLastFixTime {}", location, mGpsFixCount, mGpsLastFixTime);
		}

		// The fix count is incremented below this check, so the first fix never sets mGpsWasGood.
		// The second one does.
		if (!mGpsWasGood) {
			if (mGpsFixCount >= 1) {
				Logger.info("First gps fix received");
				mGpsWasGood = true;
				if (mWasRetrying) {
					Logger.info("Got Gps fix after retry.");
					mApp.talkingToastNoFlush(R.string.gps_good_message, false);
					mWasRetrying = false;
				}
			}
		}

		float location_distance = 0.0f;

		mGpsFixCount++;

		// gps fixed OK
		mGpsLastFixTime = 0;
		extractGpsLocationDate(location);

		float distance_speed = mGpsSpeed;
		if (mRDId != 0) {
			Intent sendIntent = new Intent("com.welmelio.android.IpAntMan.action.SET_RD_SPEED");
			sendIntent.putExtra("bd_id", mRDId);
			sendIntent.putExtra("value", distance_speed);
			startIpSensorManService(this, sendIntent);
		}
		if (!mGotGoodFix) {
			if ((location.hasAccuracy()) && (location.getAccuracy() < IpBikeApplication.sInitalGpsAccuracy)) {
				// got good Gps fix
				if (mData != null) {
					// Altitude is reset from GPS only on a fresh start, not when resuming from a
					// pause.
					if (!m_was_paused) {
						Logger.trace("Setting Altitude");

						if ((mData != null) && (mData.mPressureToAltitude != null)) {
							mData.mPressureToAltitude.initAltitude(location);
						}
					}

					Logger.info("Got good Gps fix accuracy was {}", location.getAccuracy());
					m_was_paused = false;
					mGotGoodFix = true;
					mApp.talkingToast(R.string.gps_good_message, false);
					IpBikeApplication.setGpsAvailable(true);

					send(53);
				}
			} else {
				float accuracy = -1.0f;
				if (location.hasAccuracy()) {
					accuracy = location.getAccuracy();
				}
				Logger.trace("Waiting for better gps fix accuracy {}m need {}m", accuracy, IpBikeApplication.sInitalGpsAccuracy);
				// Until one fix beats sInitalGpsAccuracy, every fix is dropped here, and no
				// distance, route point or lap is recorded.
				return;
			}
		}

		// Without a speed sensor, GPS distance is converted into wheel revolutions and broadcast
		// as if a sensor had sent it.
		if (mSpeedId == 0) {
			if ((location != null) && (mLastLocation != null)) {
				mLocFilter.insert(location.getLatitude(), location.getLongitude(), distance_speed, true);
				location_distance = (float) mLocFilter.getFilteredDistance();
			}

			// A single step of 1000 or more is treated as a jump and discarded.
			if (location_distance < 1000) {
				// accumulate distances
				mGpsToSpeedDistance += location_distance;
			}

			mFilteredSpeed = (float) mLocFilter.getFilteredSpeed();
			float wheel_size_km = IpBikeApplication.getBikeWheelSizeMm() / 1000.0f;
			// Worked example with a 2096 mm wheel: 2.096 per revolution, so a distance of 10.5
			// gives 5 revolutions, 10.48 sent, and 0.02 carried into the next fix.
			int wheel_count = (int) (mGpsToSpeedDistance / wheel_size_km);
			float distance_count = wheel_count * wheel_size_km;
			mGpsToSpeedDistance -= distance_count;
			// time in 1024 ticks
			int time;
			if (mFilteredSpeed > 0.0f) {
				if (wheel_count > 0) {
					// Time is in 1/1024 units. For example, 10.48 / 5.0 * 1024 gives 2146.
					time = (int) ((distance_count / mFilteredSpeed) * 1024.0);
				} else {
					// With no whole revolution yet, this reports the time one revolution would
					// take at the current speed.
					time = (int) (((float) wheel_size_km / mFilteredSpeed) * 1024.0);
				}
			} else {
				// Placeholder time used when the filtered speed is zero.
				time = 10000;
			}

			// asynchronous send to speedMan
			Intent sendIntent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
			sendIntent.putExtra("count", wheel_count);
			sendIntent.putExtra("time", time);
			sendIntent.putExtra("bd_id", 0);
			mCtx.sendBroadcast(sendIntent);

		} // end if sSpeedId == 0

		mLastLocation = location;
		// keep a copy in a static place
		IpBikeApplication.sLastLocation = location;
		// Stored as integer microdegrees. For example, 51.5 becomes 51500000.
		IpBikeApplication.sLastLat = (int) (location.getLatitude() * 1E6);
		IpBikeApplication.sLastLon = (int) (location.getLongitude() * 1E6);

		mRoute.add(IpBikeApplication.sLastLat, IpBikeApplication.sLastLon);

		if (mData != null) {
			mData.GpsEvent((int) mGpsAccuracy, mGpsSatteliteCount, (int) (mGpsLatitude * 1E6), (int) (mGpsLongitude * 1E6));
		}

		// position lap, lap mode 3
		if ((IpBikeApplication.getLapMode() == 3) && (IpBikeApplication.getMainState() == IpBikeApplication.MyMainState.TRIP_ACTIVE)) {
			// mPositionLapPosition must already be set whenever lap mode 3 is active with a trip
			// running.
			float distance = mLastLocation.distanceTo(mPositionLapPosition);
			if (distance < 30.0f) {
				// A lap fires at the closest approach: inside 30 m, once the distance starts
				// growing again. mJustDoneLap blocks repeats until the rider leaves the 30 m
				// circle. The starting value of 1000 keeps the first in-range fix from counting.
				if ((distance > mLastPositionLapDistance) && (!mJustDoneLap) && (mData != null)) {
					Logger.info("Doing position lap distance {} last distance {}", distance, mLastPositionLapDistance);
					mData.DoLap(LapTrigger.POSITION_LAP);
					mJustDoneLap = true;
				}
			} else {
				mJustDoneLap = false;
			}
			mLastPositionLapDistance = distance;
		}

		if ((mData != null) && (mData.mPressureToAltitude != null)) {
			mData.mPressureToAltitude.SetGpsAltitude(mGpsAltitude);
		}

		// send positions
		sendValues(300, (int) (mGpsLatitude * 1E6), (int) (mGpsLongitude * 1E6));
		// Heading is sent only when both speed and bearing are non-zero.
		if ((mGpsSpeed != 0.0f) && (mGpsBearing != 0.0f)) {
			if (IpBikeApplication.sDebugGpsIssuesEnable) {
				Logger.info("GPS_IDE sending Heading lat {} lon {} speed {} bearing {}", (int) (mGpsLatitude * 1E6), (int) (mGpsLongitude * 1E6), mGpsSpeed, mGpsBearing);
			}
			sendValues(301, mGpsSpeed, mGpsBearing);
		}

		if (mGpsWriter != null) {
			float bearing = 0;
			float accuracy = 0;
			double altitude = 0;

			if (location.hasAccuracy()) {
				accuracy = location.getAccuracy();
			}
			if (location.hasBearing()) {
				bearing = location.getBearing();
			}
			if (location.hasAltitude()) {
				altitude = location.getAltitude();
			}

			// <time utc>,<latitude>,<longitude>,<altitude>,<bearing>,<accuracy>,<location_distance>,<speed>,<filtered_speed>,<satellites>
			mGpsWriter
					.format("GPS,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", location.getTime(), location.getLatitude(), location.getLongitude(), altitude, bearing, accuracy, location_distance, distance_speed, mFilteredSpeed, mGpsSatteliteCount);

		}
	}

	/**
	 * Fields the location does not carry keep their previous values.
	 */
	private void extractGpsLocationDate(Location location) {
		// keep a live copy
		mGpsLatitude = location.getLatitude();
		mGpsLongitude = location.getLongitude();
		mGpsTime = location.getTime();
		if (location.hasAltitude()) {
			mGpsAltitude = location.getAltitude();
		}

		if (location.hasBearing()) {
			mGpsBearing = location.getBearing();
		}

		if (location.hasSpeed()) {
			mGpsSpeed = location.getSpeed();
		}

		if (location.hasAccuracy()) {
			mGpsAccuracy = location.getAccuracy();
		}

		if (IpBikeApplication.sLastLocation != null) {
			if (IpBikeApplication.sLastLocation.getExtras() != null) {
				mGpsSatteliteCount = IpBikeApplication.sLastLocation.getExtras().getInt("satellites", 0);
			}
		}
	}

	public int getSpeedId() {
		return mSpeedId;
	}

	// //////////////////////////////////////////////////////////////
	// send tts audio feedback
	// //////////////////////////////////////////////////////////////
	public void doTtsFeedback() {
		if (mData != null) {
			String words = null;
			String contents = "";


			// screen based tts feedback
			if (IpBikeApplication.sTtsScreenFeedbackEnable) {

				// do we need to load the screen file
				if (m_tts_screen == null) {
					if (IpBikeApplication.sTtsScreenFile.length() > 0) {
						File dataFile = new File(IpBikeApplication.sTtsScreenFile);

						if (dataFile.exists()) {
							m_tts_screen = new Screen(null, dataFile, mApp);
							m_tts_group_number = 0;
							Logger.info("doTtsFeedback loaded screen file :{}", IpBikeApplication.sTtsScreenFile);
						}
					}
				}

				// Walks the groups round-robin until one yields text. After a full round of empty
				// groups, a single space is spoken so the loop ends.
				if ((m_tts_screen != null) && (m_tts_screen.mGroups.size() > 0)) {
					int senor_status = IpBikeApplication.getSenorFlags();
					int rounds = 0;
					while (contents.length() <= 0) {
						if (m_tts_group_number >= m_tts_screen.mGroups.size()) {
							m_tts_group_number = 0;
						}
						Group tts_group = m_tts_screen.mGroups.get(m_tts_group_number);

						StringBuilder line = new StringBuilder(100);
						tts_group.getTtsString(line, mApp, senor_status);
						contents = line.toString();

						if (contents.length() == 0) {
							m_tts_group_number++;
							rounds++;
							if (rounds >= m_tts_screen.mGroups.size()) {
								// something must have gone wrong to to get a
								// completely blank screen.
								contents = " ";
							}
						}

					}

					Logger.debug("Screen based feedback :{}", contents);
					mApp.talk(contents);

					// The next call starts at the following group, so successive feedback cycles
					// through the screen.
					m_tts_group_number++;
				} else {
					Logger.warn("Failing to do screen based tts feedback");
				}
			} else {

				// all in one event queued
				if (IpBikeApplication.sTtsFeedbackAllData) {
					if (IpBikeApplication.sTtsFeedbackSpeed) {
						words = " " + getString(R.string.speed) + " " + mData.getmSpeed().getShortPaceOrSpeed(IpBikeApplication.isPaceNotSpeed());
					} else {
						words = "";
					}

					if (IpBikeApplication.sTtsFeedbackHr) {
						if (IpBikeApplication.isHrAvailable()) {
							words += " " + getString(R.string.heart_rate) + " " + mData.getmHr().getRateString();
						}
					}

					if (IpBikeApplication.sTtsFeedbackPower) {
						if (IpBikeApplication.isPowerAvailable()) {
							words += " " + getString(R.string.power) + " " + mData.getPowerStyleString(IpBikeApplication.sPowerStyle);
						}
					}

					if (IpBikeApplication.sTtsFeedbackCadence) {
						if (IpBikeApplication.isCadenceAvailable()) {
							words += " " + getString(R.string.cadence) + " " + mData.getmCadence().getRateString();
						}
					}

					if (IpBikeApplication.sTtsFeedbackDistance) {
						words += " " + getString(R.string.distance) + " " + mData.mAccDate[mAccDateToShow].mOrd.getShortDistanceString();
					}

					if (IpBikeApplication.sTtsFeedbackTime) {
						words += " " + getString(R.string.active_time) + " " + mData.mAccDate[mAccDateToShow].mActiveTime.getTimeStringTalk(this);
					}
					// end all in one
				} else {
					// one item per call, label in contents and value in words
					contents = null;
					// Up to seven passes visit each of the six slots at least once. If none is
					// enabled or available, both strings stay null.
					int rounds = 6;
					while ((words == null) && (rounds >= 0) && (mData != null)) {
						// Order is speed (0 and default), heart rate, power, cadence, distance and
						// active time, then back to speed. Each pass moves on, so an unavailable
						// item is skipped until the next cycle.
						switch (mNextFeedBack) {
						case 1:
							if (IpBikeApplication.sTtsFeedbackHr) {
								if (IpBikeApplication.isHrAvailable()) {
									contents = getString(R.string.heart_rate);
									words = mData.getmHr().getRateString();
								}
							}
							mNextFeedBack++;
						break;
						case 2:
							if (IpBikeApplication.sTtsFeedbackPower) {
								if (IpBikeApplication.isPowerAvailable()) {
									contents = getString(R.string.power);
									words = "" + mData.getPowerStyleString(IpBikeApplication.sPowerStyle);
								}
							}
							mNextFeedBack++;
						break;
						case 3:
							if (IpBikeApplication.sTtsFeedbackCadence) {
								if (IpBikeApplication.isCadenceAvailable()) {
									contents = getString(R.string.cadence);
									words = mData.getmCadence().getRateString();
								}
							}
							mNextFeedBack++;
						break;
						case 4:
							if (IpBikeApplication.sTtsFeedbackDistance) {
								contents = getString(R.string.distance);
								words = mData.mAccDate[mAccDateToShow].mOrd.getShortDistanceString();
							}
							mNextFeedBack++;
						break;
						case 5:
							if (IpBikeApplication.sTtsFeedbackTime) {
								contents = getString(R.string.active_time);
								words = mData.mAccDate[mAccDateToShow].mActiveTime.getTimeStringTalk(this);
							}
							mNextFeedBack = 0;
						break;
						default:
							if (IpBikeApplication.sTtsFeedbackSpeed) {
								contents = getString(R.string.speed);
								words = mData.getmSpeed().getShortPaceOrSpeed(IpBikeApplication.isPaceNotSpeed());
							}
							mNextFeedBack++;
						break;
						} // end switch
						--rounds;
					} // end while
				}
				// The label goes through talk and the value through talkNoFlush, in that order. In
				// all-in-one mode the label is the empty string.
				mApp.talk(contents);
				mApp.talkNoFlush(words);
			}
		}
	}

}
