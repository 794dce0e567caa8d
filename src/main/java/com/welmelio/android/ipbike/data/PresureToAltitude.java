/*
 * Turns barometric pressure readings, or GPS altitude when no pressure sensor is in use, into an
 * altitude and a smoothed altitude, and calibrates the sea level pressure against known altitudes.
 * Sensor events are averaged in onSensorChanged, then doPressureEvent converts the average through
 * calcAltitude, stores it in a ring buffer and clamps the filtered altitude into that buffer's
 * min/max window. Calibration runs through initAltitude, which tries a local CSV cache of
 * lat,lon,altitude lines, then an elevation web service, then the GPS altitude corrected by a
 * stored offset. The sea level pressure, last pressure, GPS offset and last good fix time persist
 * in the "IpBikePrefs" preferences. The static mApp must be set through setmApp before isOnline,
 * and so initAltitude or lookupAltitude, is called.
 */
package com.welmelio.android.ipbike.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts barometric pressure to altitude. The pressure gives the change in
 * altitude rather than the altitude above sea level, so the sea level pressure
 * is calibrated against a known altitude and kept in the preferences.
 *
 * <pre>
 * h = (1 - (P/Po)^0.19028) * (T + 273.15) / 0.0065
 *
 * P  = pressure at current elevation          (what we get)
 * Po = pressure at sea level                  (what we keep calibrated)
 * T  = temperature in degrees Celsius
 * </pre>
 *
 * Without a pressure sensor the GPS altitude is used.
 */
public class PresureToAltitude implements SensorEventListener {

	public PresureToAltitude( Context context ) {
		// The start values of 50 m put the altitude, filtered altitude and old altitude at one
		// level, so the first min/max pass has zero range.
		mCtxt = context;
		
		mTemperatureValue = IpBikeApplication.sAltitudeTemperature;
		mAltitude = 50.0f;
		mAltitudeMmFiltered = 50.0f;
		mAltitudeOld = 50.0f;
		mAltitudeMmRange = 0.0f;
		mFirstPresure = true;
		mLastSampleTime = System.currentTimeMillis();

		// The preferences are read before StartSensor because its log header prints mBarSea,
		// mPresureValue, mGpsOffset and mLastGoodFixTime.
		SharedPreferences settings = mCtxt.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
		
		mBarSea = settings.getFloat( "bar_sea", 1000.0f );
		mPresureValue = settings.getFloat( "mPresureValue", 1000.0f );
		mGpsOffset = settings.getInt( "mGpsOffset", 0 );
		mLastGoodFixTime = settings.getLong( "mLastGoodFixTime", 0);

		StartSensor();

		mTotal = 0;
		mSampleCount = 0;
		// GPS mode is chosen only when StartSensor got no sensor, either because none exists or
		// because the pressure sensor is turned off in the settings.
		mUseGpsAltitude = (mPressureSensor==null);
		mDebugPrintCount = 20;
	}
	public boolean ismUseGpsAltitude() {
		return mUseGpsAltitude;
	}
	public void setmUseGpsAltitude(boolean mUseGpsAltitude) {
		this.mUseGpsAltitude = mUseGpsAltitude;
	}

	/**
	 * Sets up the optional detail log, looks up the pressure sensor and sizes the altitude
	 * history. It also resets the failure countdown, so checkPressureSensorWorking can restart it
	 * through StopSensor and StartSensor.
	 */
	private void StartSensor() {
		if ( IpBikeApplication.sLogP2ADetails ) {
			initLogging();
		}
		 mSensorManager = (SensorManager) mCtxt.getSystemService(Context.SENSOR_SERVICE);
		if ( IpBikeApplication.sUsePressureSensorForAltitude ) {
			 mPressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		} else {
			mPressureSensor=null;
		}

		mFailCountDown = PRESSURE_FAILURE_RETRY_COUNT;
		mSeenEvent = false;
		if (mPressureSensor != null) {
			// In pressure mode the history holds SAMPLES_PER_SEC averaged readings per second, so
			// 30 configured seconds give 120 slots. In GPS mode it holds one slot per configured
			// second.
			mAltHistCount = IpBikeApplication.sAltMinMaxSecs * SAMPLES_PER_SEC;
			mAltHist = new float[mAltHistCount];
			IpBikeApplication.setPressureAvailable(true);

			Logger.info( "pressure pressureSensor :{} vendor :{} version :{} power :{} mAltHistCount :{}", mPressureSensor.getName(), mPressureSensor.getVendor(), mPressureSensor.getVersion(), mPressureSensor.getPower(), mAltHistCount );
			// A failed registration is only logged and reported, and the sensor reference is kept.
			// No events then arrive, so checkPressureSensorWorking counts down and retries.
			if ( ! mSensorManager.registerListener(this, mPressureSensor, IpBikeApplication.sPressureSensorDelay )) {
				Logger.error( "pressure pressureSensor registerListener failed.");
				AnaliticsWrapper.genericError("PressureToAltitude", "StartSensor failure",
						new String[] {	"name "+mPressureSensor.getName(),"vendor "+mPressureSensor.getVendor(),"version "+mPressureSensor.getVersion(), "power "+mPressureSensor.getPower() }, 4 );
			} else {

				HashMap<String, String> therapy = new HashMap<String, String>();
				therapy.clear();
				therapy.put("name", ""+mPressureSensor.getName() );
				therapy.put("vendor", mPressureSensor.getVendor() );
				therapy.put("version", ""+mPressureSensor.getVersion() );
				therapy.put("power", ""+mPressureSensor.getPower() );
				therapy.put("resolution", ""+mPressureSensor.getResolution() );
				therapy.put("maximumRange", ""+mPressureSensor.getMaximumRange() );
				AnaliticsWrapper.logEvent("Pressure_sensor_type", therapy, 1 );

				if ( mAllWriter != null ) {
					mAllWriter.format( "name: %s, vendor: %s, Version: %s, power: %s, MinMaxSecs: %s, AltHist Count: %s, BarSea: %s, Pressure: %s, gps offset: %s, last good timestamp: %s\n",mPressureSensor.getName(), mPressureSensor.getVendor(), mPressureSensor.getVersion(), mPressureSensor.getPower(), IpBikeApplication.sAltMinMaxSecs, mAltHistCount, mBarSea, mPresureValue, mGpsOffset, mLastGoodFixTime  );
					mAllWriter.format( "label, timestamp, pressure, temperature, raw altitude, sample count, updated, min, max, range, min max filtered\n"  );
				}
			}
		} else {
			int sSecs = IpBikeApplication.sAltMinMaxSecs;
			mAltHistCount = sSecs;
			mAltHist = new float[mAltHistCount];

			Logger.info( "pressure using gps mAltHistCount :{}", sSecs );
			if ( mAllWriter != null ) {
				mAllWriter.format( "gps based altitude, MinMaxSecs: %s, AltHist Count: %s, BarSea: %s, Pressure: %s, gps offset: %s, last good timestamp: %s\n", IpBikeApplication.sAltMinMaxSecs, mAltHistCount, mBarSea, mPresureValue, mGpsOffset, mLastGoodFixTime  );
				mAllWriter.format( "label, timestamp, pressure, temperature, raw altitude, sample count, updated, min, max, range, min max filtered\n"  );
			}
		}
	}

	/**
	 * Opens a fresh detail CSV and truncates it, because append is false. If the file cannot be
	 * had or opened, mAllWriter stays null, and every write in the class checks for that.
	 */
	public void initLogging( ) {
		BufferedOutputStream bos;
		mAllFile = IpBikeApplication.GetNewTempFile(".csv", "pressure2altitude_detail" );
		bos = null;
		if ( mAllFile != null ) {
			try {
				FileOutputStream out = new FileOutputStream( mAllFile, false );
				bos = new BufferedOutputStream(out);
				Logger.debug("PresureToAltitude :{}", mAllFile.getPath() );
			} catch (IOException ex) {
				Logger.error("File error :{}", mAllFile.getPath(), ex );
				AnaliticsWrapper.caughtExceptionHandeler(  ex, "PresureToAltitude", "allfile error open", new String [] { "mAllFile.getPath :"+mAllFile.getPath() } );
			}
		}
		mAllWriter = null;
		if ( bos != null ) {
			mAllWriter = new PrintWriter( bos );
		}
	}

	/**
	 * Exceptions from unregistering are swallowed so the writer is still closed. A later
	 * StartSensor reopens logging only when sLogP2ADetails is set.
	 */
	public void StopSensor() {
		Logger.debug("Stop pressureSensor");
		if (mPressureSensor != null) {
			try {
				mSensorManager.unregisterListener(this, mPressureSensor);
			} catch (Exception e) {
			}
		}
		if ( mAllWriter != null ) {
			mAllWriter.close();
			mAllWriter = null;
		}
	}

	// Sensor listener stuff
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy changes are only logged and have no effect on the readings.
		if (sensor.equals(mPressureSensor)) {
			Logger.debug("pressure Accuracy changed on Pressure Sensor {}", accuracy);
		} else {
			Logger.debug("pressure Accuracy changed on Other Sensor, :{} Acuracy :{}",sensor,accuracy);
		}
	}

	/**
	 * Sums the raw readings and publishes their mean once more than MIN_DELAY_TIME (250 ms) has
	 * passed since the last mean. At 20 events per second that averages about 5 readings.
	 * doPressureEvent runs before the sum and count are reset, so its log row shows how many
	 * samples went into the mean. It shares this object's monitor with the synchronized
	 * doPressureEvent.
	 */
	@Override
	public void onSensorChanged(final SensorEvent event) {
		synchronized (this) {
			mTotal += event.values[0];
			++mSampleCount;

			mSeenEvent = true;

			long t =  System.currentTimeMillis();
			if ( t > (mLastSampleTime +MIN_DELAY_TIME)) {
				mPresureValue = mTotal/mSampleCount;
				if ( mDebugPrintCount > 0 ) {
					Logger.trace("Presure : {} SampleCount: {}", mPresureValue, mSampleCount );
					--mDebugPrintCount;
				}
				mLastSampleTime = t;

				doPressureEvent();

				mSampleCount = 0;
				mTotal = 0;
			}
			// Any pressure event, averaged or not, switches back from GPS mode to pressure mode.
			mUseGpsAltitude = false;
			IpBikeApplication.setAltitudeAvailable(true);
		}

	}
	/**
	 * Expected to be called at a steady interval. Each call without a sensor event since the
	 * previous call decrements the countdown, and any event restores it to
	 * PRESSURE_FAILURE_RETRY_COUNT. So five silent calls in a row restart the sensor.
	 */
	public void checkPressureSensorWorking( ) {
		if ( mPressureSensor != null ) {
				if ( ! mSeenEvent ) {
					--mFailCountDown;
				} else {
					mFailCountDown = PRESSURE_FAILURE_RETRY_COUNT;
				}
				if ( mFailCountDown <= 0 ) {
					AnaliticsWrapper.genericError("PressureToAltitude", "checkPressureSensorWorking restarting",
							new String[] {	"name "+mPressureSensor.getName(),"vendor "+mPressureSensor.getVendor(),"version "+mPressureSensor.getVersion(), "power "+mPressureSensor.getPower() }, 4 );
					Logger.info( "checkPressureSensorWorking restarting");
					StopSensor();
					StartSensor();
					// StartSensor reallocated the history, so it is refilled with the filtered altitude.
					java.util.Arrays.fill(mAltHist, mAltitudeMmFiltered);
				}
		}
		// Cleared on every call so the next call only sees events that arrived after this one.
		mSeenEvent = false;
	}
	
	/**
	 * Sets the pressure directly and enters pressure mode. The altitude is only recalculated on
	 * the next doPressureEvent.
	 */
	public void FakePressureSet( float v ) {
		mPresureValue = v;
		mUseGpsAltitude = false;
		IpBikeApplication.setAltitudeAvailable(true);
	}
	public void SetGpsAltitude( double d ) {
		mGpsAltitude = d;
		IpBikeApplication.setAltitudeAvailable(true);
	}
	/**
	 * When temperature use is turned off, the constant sAltitudeTemperature from the constructor
	 * stays in the formula.
	 */
	public void SetTemperature( double d ) {
		if ( IpBikeApplication.sAltitudeUseTemp ) {
			mTemperatureValue = d;
		}
	}

	/**
	 * Computes the altitude, reseeds the history after a calibration or start-up, stores the value
	 * in the ring buffer and updates the min/max filter. The filtered altitude only moves when it
	 * leaves the range of the recent history. Example: with a history spanning 100 to 103 and a
	 * filtered value of 101, nothing changes, but once the old samples roll out and the minimum
	 * becomes 102, the filtered value is pulled up to 102.
	 */
	public synchronized void doPressureEvent() {
		mAltitude = (float) calcAltitude();


		if ( mFirstPresure ) {
			initAltitudeReading();
			mFirstPresure = false;
		}

		// The position is wrapped both before and after the write, so an index left past the end,
		// for example after the history was reallocated, cannot overflow the array.
		if ( mAltPos >= mAltHist.length ) {
			mAltPos=0;
		}
		mAltHist[mAltPos] = mAltitude;
		++mAltPos;
		if ( mAltPos >= mAltHist.length ) {
			mAltPos=0;
		}
		if ( mAllWriter != null ) {
			long t = System.currentTimeMillis();
			// The row is left open here, and the min/max columns plus the newline are appended
			// after the filter below.
			mAllWriter.format( "PE,%s,%s,%s,%s,%s",  t, mPresureValue, mTemperatureValue, mAltitude, mSampleCount );
		}

		// min and max over the altitude history
		float min = mAltitude;
		float max = mAltitude;
		for ( int i=0; i < mAltHistCount; i++ ) {
			if ( mAltHist[i] < min ) {
				min = mAltHist[i];
			}
			if ( mAltHist[i] > max ) {
				max = mAltHist[i];
			}
		}
		// Records for the log whether the clamp moved the filtered altitude on this sample.
		boolean filterUpdate = false;

		if (mAltitudeMmFiltered < min) {
			filterUpdate = true;
			mAltitudeMmFiltered = min;
		}
		if (mAltitudeMmFiltered > max) {
			filterUpdate = true;
			mAltitudeMmFiltered = max;
		}
		// The range is the spread of the whole history window, including the current sample.
		mAltitudeMmRange = max - min;
		if ( mAllWriter != null ) {
			
			int fu = 0;
			if ( filterUpdate ) fu = 1;
			mAllWriter.format( ",%s,%s,%s,%s,%s\n", fu, min, max, mAltitudeMmRange, mAltitudeMmFiltered );
		}
	}

	/**
	 * Fills every history slot with the current altitude, so min, max and filtered all start equal
	 * with zero range, and old readings from before a calibration cannot stretch the window.
	 */
	private void initAltitudeReading() {

		mAltitude = (float) calcAltitude();
		mAltitudeOld = mAltitude;
		
		mAltitudeMmFiltered = mAltitude;
		mAltitudeMmRange = 0.0f;

		mAltPos = 0; 

		for ( int i=0; i< mAltHistCount; i++ )  {
			mAltHist[i] = mAltitude ;
			++mAltPos;
		}
		mAltPos=0; 

	}
	/**
	 * Applies the barometric formula in the class comment, or returns the last GPS altitude in GPS
	 * mode. Example: P = 900, Po = 1000 and T = 15 give 1 - 0.9^0.19028 ≈ 0.01985, times
	 * 288.15/0.0065 ≈ 44331, so about 880 m.
	 */
	private double calcAltitude( ) {
		if ( mUseGpsAltitude ) {
			return mGpsAltitude;
		}
		double a = ( mPresureValue/(double)mBarSea);
		double e = 0.19028;
		double b = Math.pow( a, e );
		b = 1-b;
		double c = ((mTemperatureValue+273.15d)/0.0065d);
		return (b*c);
	}
	/**
	 * Adjusts mBarSea step by step until the integer part of the computed altitude equals the
	 * wanted value. Near sea level one hPa of sea level pressure moves the altitude by about 8.4
	 * m, so the 0.12 hPa-per-metre step cancels roughly the whole error each pass. For example,
	 * wanting 100 m while reading 50 m adds 6 hPa.
	 */
	public void setAltitude( int wanted ) {
		if ( mUseGpsAltitude ) {
			return;
		}
		// change mBarSea so calcAltitude() = wanted
		mAltitude = (float) calcAltitude();
		float init_bar_sea = mBarSea;
		Logger.trace("setAltitude({}) current :{} init_bar_sea:{}", wanted, mAltitude, init_bar_sea );

		int loops = 10;
		while ( (wanted!=(int)mAltitude) && (loops > 0) ) {
			--loops;
			mBarSea += 0.12f*(wanted-(int)mAltitude);
			mAltitude = (float) calcAltitude();
			Logger.trace("setAltitude({}) trying bar_sea:{} got {}", wanted, mBarSea, mAltitude );
		}
		// Failure is judged by the counter reaching zero. In that case the old mBarSea is restored
		// and nothing is saved.
		if ( loops <= 0 ) {
			if ( mAllWriter != null ) {
				mAllWriter.format( "CAL_FAIL,%s,%s,%s,%s\n",  wanted, mPresureValue, init_bar_sea,  mBarSea );
			}
			mBarSea = init_bar_sea;
		} else {
			SharedPreferences settings = mCtxt.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat("bar_sea", mBarSea);
			SharedPreferencesCompat.apply( editor );
			Logger.debug("setAltitude final bar_sea:{}", mBarSea );
			if ( mAllWriter != null ) {
				mAllWriter.format( "CAL_OK,%s,%s,%s,%s,%s\n",  wanted, mPresureValue, init_bar_sea,  mBarSea, 10-loops );
			} 
		}
		// Forces the next doPressureEvent to reseed the history at the new calibrated level, so
		// the filter does not climb slowly from the old one.
		mFirstPresure = true;
	}
	/**
	 * Persists the last mean pressure, which the constructor reads back as its start value.
	 */
	public void savePressure() {
		SharedPreferences settings = mCtxt.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("mPresureValue", (float)mPresureValue);
		SharedPreferencesCompat.apply( editor );
		Logger.debug( "savePressure mPresureValue:{}", mPresureValue );
	}

	public float getmAltitudeOld() {
		return mAltitudeOld;
	}
	public void setmAltitudeOld(float mAltitudeOld) {
		this.mAltitudeOld = mAltitudeOld;
	}
	
	public float getmPresureValue() {
		return (float) mPresureValue;
	}
	public float getmAltitude() {
		return mAltitude;
	}

	public float getmAltitudeMmFiltered() {
		return mAltitudeMmFiltered;
	}

	public float getmAltitudeMmRange() {
		return mAltitudeMmRange;
	}

	public boolean ismFirstPresure() {
		return mFirstPresure;
	}

	public void setFirstPresure() {
		this.mFirstPresure = true;
	}
	
	/**
	 * Calibrates from the cache first, then the web service, then GPS. A result equal to the value
	 * passed in is treated as a miss, because both lookups return their action argument unchanged
	 * when they find nothing. Only web results are written to the cache, through setAltitude with
	 * cache set to true.
	 */
	public void initAltitude( Location loc ) {
		if ( ! mUseGpsAltitude ) {
			double action = mGpsAltitude;
			if ( loc.hasAltitude() ) {
				action = loc.getAltitude();
			}
			double cache_alt = checkAltitudeCache(loc,action);
			if ( cache_alt == action ) {
				
				if ( isOnline() ) {
					double net = getAltitudeFromNet(action, loc);
					if ( net == action ) {
						// fall back to the GPS altitude if the last good fix is more than 12 hours old
						if ( ( System.currentTimeMillis() - mLastGoodFixTime ) > 43200000L ) {
							// The stored offset turns the GPS altitude into an estimate of the
							// true altitude. Example: an offset of 30 measured at calibration and
							// a GPS altitude of 230 give 200.
							setAltitude( (int)action - mGpsOffset );
							if ( mAllWriter != null ) {
								mAllWriter.format( "CAL_GPS,%s\n",  mGpsOffset );
							}
						}
					} else {
						action = net;
						setAltitude( (int)action, loc, true );
						if ( mAllWriter != null ) {
							mAllWriter.format( "CAL_ONLINE,%s\n",  mGpsOffset );
						}
					}
				}
			} else {
				action = cache_alt;
				setAltitude( (int)action, loc, false );
				if ( mAllWriter != null ) {
					mAllWriter.format( "CAL_CACHE,%s\n",  mGpsOffset );
				} 
			}
		}
	}
	/**
	 * Static lookup without calibration. It returns the cached or web altitude, or -9999 when both
	 * fail or the device is offline, and it caches any web result.
	 */
	public static double lookupAltitude( Location loc ) {
		double action = -9999.0;
		double cache_alt = checkAltitudeCache(loc,action);
		if ( cache_alt == action ) {
			
			if ( isOnline() ) {
				double net = getAltitudeFromNet(action, loc);
				if ( net != action ) {
					action = net;
					addToAltCache( loc, action ); 
				}
			}
		} else {
			action = cache_alt;
		}
		return action;
	}
	
	/**
	 * Scans the cache file line by line and returns the altitude of the first point within
	 * MAX_CACHE_DISTANCE (50 m). It returns action unchanged when the file is missing or
	 * unreadable, or when no point matches.
	 */
	private static double checkAltitudeCache( Location loc, double action ) {
		GeoPoint geo = new GeoPoint( loc.getLatitude(), loc.getLongitude() ); 
		File cache = IpBikeApplication.GetLoggingFile(".csv", "altitude_location_cache", false );
		if ( cache != null ) {
			if ( cache.exists() ) {
				BufferedReader br = null;
				String line = null;
				boolean eof = false;
				try {
					FileInputStream in = new FileInputStream(cache);
					br = new BufferedReader(new InputStreamReader(in),2048);
					while (!eof) {
						try {
							line = br.readLine();
						} catch (EOFException e) {
							eof = true;
						}
						if (line != null) {
							String[] values;
							// lines are lat,lon,altitude; a bad line ends the search
							values = line.split(",");
							double lat = Double.valueOf(values[0]);
							double lon = Double.valueOf(values[1]);
							double alt = Double.valueOf(values[2]);
							GeoPoint cachePoint = new GeoPoint(lat,lon);
							if ( geo.distanceToAsDouble(cachePoint) < MAX_CACHE_DISTANCE ) {
								Logger.info( "checkAltitudeCache found it :{} distance :{}",line,geo.distanceToAsDouble(cachePoint));
								action = alt;
								eof = true;
							}
						} else {
							eof = true;
						}
					}
				} catch (NumberFormatException e) {
					Logger.warn("checkAltitudeCache csv NumberFormatException line :{}",line);
				} catch (IOException ex) {
					Logger.warn("checkAltitudeCache .csv error :" , ex );
				} finally {
		
					if ( br != null ) {
						try {
							br.close();
						} catch (IOException e) {
							Logger.warn("checkAltitudeCache File close error csv :", e );
						}
					}
				}
			}
		}
		
		return action;
	}
		
	/**
	 * Asks an elevation web service for the altitude at the location, with 5 second connect and
	 * read timeouts. It reads the whole response, then parses the text between the elevation tags,
	 * skipping the 11 characters of the opening tag. net_alt starts at -100000, so any value above
	 * -1000 means a parsed answer. Otherwise action is returned.
	 */
	public static  double getAltitudeFromNet( double action, Location loc ) {
		Logger.trace("Looking up net altitude");
		BasicHttpParams myHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myHttpParams, 5000);
		HttpConnectionParams.setSoTimeout(myHttpParams, 5000);

		HttpClient httpClient = new DefaultHttpClient(myHttpParams);
		HttpContext localContext = new BasicHttpContext();

		String lookup = "https://maps.googleapis.com/maps/api/elevation/xml?" +
				"locations="+String.valueOf(loc.getLatitude()) + "," + String.valueOf(loc.getLongitude())+
				"&sensor=true&key=YOUR_API_KEY";
				
		HttpGet httpGet = new HttpGet(lookup);
		HttpResponse response;
		double net_alt = -100000.0;
		try {
			response = httpClient.execute(httpGet, localContext);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				// read the XML response
				InputStream instream = entity.getContent();
				StringBuffer buf = new StringBuffer();
				int ch;
				while((ch = instream.read()) != -1) {
					buf.append((char) ch);
				}
				if ( buf.indexOf("<elevation>") != -1 ) {
					net_alt = Double.parseDouble(buf.substring(buf.indexOf( "<elevation>" ) + 11,
											buf.indexOf("</elevation>")));
				} else {
					Logger.error("getAltitudeFromNet failed to find tagOpen in response got '{}'", buf.toString());
				}
				instream.close();
			} else {
				Logger.error("getAltitudeFromNet response entity null");
			}
		} catch (ClientProtocolException e) {
			Logger.warn("Looking up net altitude ClientProtocolException", e);
		} catch (IOException e) {
			Logger.warn("Looking up net altitude IOException", e);
		} finally {
			// The connection manager is shut down on every path, because a new client is built for
			// each lookup.
			httpClient.getConnectionManager().shutdown();
		}
		Logger.info( "got net altitude {}",(int)net_alt);
		if ( net_alt  > -1000 ) {
			return net_alt;
		} else {
			return action;
		}		
	}
	
	/**
	 * Rebuilds the cache into a separate file and then replaces the old one. Each old line within
	 * MAX_CACHE_DISTANCE_SIMILAR (25 m) of the location is dropped, and the first of them is
	 * replaced by the new entry. Other lines are copied and unparsable lines are dropped. If no
	 * line was near, the entry is appended at the end.
	 */
	private static void addToAltCache(Location loc, double action ) {
		File cache = IpBikeApplication.GetLoggingFile(".csv", "altitude_location_cache_new", false );
		File cache_old = IpBikeApplication.GetLoggingFile(".csv", "altitude_location_cache", false );

		if ( cache != null ) {	
			BufferedReader br = null;
			BufferedOutputStream bos = null;
			String line = null;
			boolean eof = false;
			boolean found = false;

			try {
				FileOutputStream out = new FileOutputStream(cache,true);
				bos = new BufferedOutputStream(out);
				if ( cache_old != null && cache_old.exists() ) {
					FileInputStream in = new FileInputStream(cache_old);
					br = new BufferedReader(new InputStreamReader(in),2048);
					while (!eof) {
						try {
							line = br.readLine();
							eof |= ( line == null );
						} catch (EOFException e) {
							eof = true;
						}
						if ( line != null ) {
							String[] values;
							try {
								// lets see if it a good line by looking for the , then move on
								values = line.split(",");
								double lat = Double.valueOf(values[0]);
								double lon = Double.valueOf(values[1]);
								Location loc_old = new Location(LocationManager.GPS_PROVIDER);
								loc_old.setLatitude( lat );
								loc_old.setLongitude( lon );

								float distance = loc.distanceTo(loc_old);
								if ( distance < MAX_CACHE_DISTANCE_SIMILAR ) {
									if ( ! found ) {
										String w_line = loc.getLatitude() + "," + loc.getLongitude() + ","+ action +"\n";
										bos.write(w_line.getBytes());
										Logger.info( "addToAltCache rewriting :{}", w_line);
										found = true;
									} else {
										Logger.trace( "addToAltCache deleting :{}",line );
									}
								} else {
									Logger.trace( "addToAltCache copying :{}",line );										
									bos.write(line.getBytes());
									bos.write("\n".getBytes());
								}

							} catch (NumberFormatException e) {
								// don't copy lines with no location.
								Logger.info( "addToAltCache deleting :'{}' after format exception",line );		
							}
						}
					}
				}
				if (!found) {
					String w_line = loc.getLatitude() + "," + loc.getLongitude() + ","+ action +"\n";
					bos.write(w_line.getBytes());
					Logger.info( "addToAltCache adding :{}", w_line);
				}
					
			} catch (IOException ex) {
				Logger.warn("addToAltCache .csv error :" , ex );
			} finally {
	
				if ( bos != null ) {
					try {
						bos.close();
					} catch (IOException e) {
						Logger.warn("addToAltCache File close error csv :", e );
					}
				}
				if ( br != null ) {
					try {
						br.close();
					} catch (IOException e) {
						Logger.warn("addToAltCache File close error csv :", e );
					}
				}
				
			}


		}
		
		// The old file is deleted before the rename, which lets the new file take its name.
		if ( cache_old != null ) {
			if (!cache_old.delete()) {
				// Failed to delete file
				Logger.error("alt_cache_old.delete failed");
			}
		}
		if ( (cache != null) && ( cache_old != null ) && cache.renameTo(cache_old) ) {
			Logger.trace("rename good");
		} else {
			// Failed to rename file
			Logger.error("alt_cache_new.renameTo failed");
		}
	}
	/**
	 * Counts a network that is still connecting as online. It needs mApp to have been set through
	 * setmApp.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = 
				(ConnectivityManager)mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				    return true;
				}
				return false;	
	}
	
	/**
	 * Records the GPS offset, which is the GPS altitude minus the known altitude, so that later
	 * GPS-only calibrations can subtract it. Example: GPS 130 and known 100 store 30. It then
	 * recalibrates mBarSea. In GPS mode it skips the cache and offset and goes straight to
	 * setAltitude, which then returns at once.
	 */
	public void setAltitude( int wanted, Location loc, boolean cache  ) {
		if ( ! mUseGpsAltitude ) {
			if ( cache ) {
				addToAltCache( loc, wanted );
			}
			if (loc.hasAltitude()) {
				mGpsOffset = (int) (loc.getAltitude() - (double) wanted);
				mLastGoodFixTime = System.currentTimeMillis();
				SharedPreferences settings = mCtxt.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("mGpsOffset", mGpsOffset );
				editor.putLong("mLastGoodFixTime", mLastGoodFixTime );
				SharedPreferencesCompat.apply( editor );
			}
		}
		
		setAltitude( wanted );
	}

	public static IpBikeApplication getmApp() {
		return mApp;
	}

	public static void setmApp(IpBikeApplication mApp) {
		PresureToAltitude.mApp = mApp;
	}

	private static final Logger Logger = LoggerFactory.getLogger( PresureToAltitude.class );
	/**
	 * Minimum milliseconds between averaged pressure values.
	 */
	private static final long MIN_DELAY_TIME = 250;
	/**
	 * Radius in metres within which a cached altitude is used for a location.
	 */
	private static final float MAX_CACHE_DISTANCE = 50;
	/**
	 * Radius in metres within which cache entries count as the same place and are merged, which is
	 * half the lookup radius.
	 */
	private static final float MAX_CACHE_DISTANCE_SIMILAR = MAX_CACHE_DISTANCE/2.0f;

	private final static int SAMPLES_PER_SEC = 4;
	/**
	 * Number of consecutive checkPressureSensorWorking calls without an event before the sensor is
	 * restarted.
	 */
	private static int PRESSURE_FAILURE_RETRY_COUNT = 5;
	private static IpBikeApplication mApp = null;

	/**
	 * Sum of raw pressure readings since the last average, divided by mSampleCount in
	 * onSensorChanged.
	 */
	private double mTotal;
	private double mPresureValue; // last pressure
	private double mGpsAltitude; // lastest GPS altitude
	private int mGpsOffset; // offset from gps at calibration
	private long mLastGoodFixTime; // time of last good gps fix
	private boolean mUseGpsAltitude; // use the GPS altitude instead of the pressure
	private double mTemperatureValue;

	private int mSampleCount;
	private long mLastSampleTime = 0L;
	private float mBarSea; // calibrated sea level air pressure

	private float mAltitude;
	private float mAltitudeOld;

	private float mAltitudeMmRange;

	private float mAltitudeMmFiltered;
	// values for altitude min/max
	private float[] mAltHist;
	/**
	 * Number of slots in mAltHist, which the min/max loops and initAltitudeReading iterate over.
	 */
	private int mAltHistCount;
	/**
	 * Next write slot in the mAltHist ring buffer.
	 */
	private int mAltPos;
	private int mFailCountDown;

	/**
	 * When true, the next doPressureEvent reseeds the history through initAltitudeReading.
	 */
	private boolean mFirstPresure;
	/**
	 * Set by any sensor event and cleared by each checkPressureSensorWorking call.
	 */
	private boolean mSeenEvent;

	private SensorManager mSensorManager;
	private Sensor mPressureSensor;

	private Context mCtxt;
	
	private File mAllFile = null;
	private PrintWriter mAllWriter = null;
	
	/**
	 * Limits the trace output to the first 20 averaged pressures.
	 */
	private int mDebugPrintCount = 20;
}
