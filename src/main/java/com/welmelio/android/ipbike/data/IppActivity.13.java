package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.welmelio.android.ipbike.BikesList;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.utils.AnaliticsWrapper;

import d0.b3;
import d0.c5;
import d0.e2_2;
import d0.k2_2;
import d0.l2;
import d0.m1_2;
import d0.n0_2;
import d0.o2;
import d0.o6;
import d0.q_2;
import d0.r0_2;
import d0.t0_2;
import d0.u5;
import d0.v6;
import d0.y0_2;

import d1.a_2;

import g2.b_2;
import g2.c_2;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class IppActivity implements a_2 {
	static final b_2 logger = c_2.c(IppActivity.class);

	private final static String[] runSubtypeKeywords = new String[] {
			"hashing",
			"hills",
			"intervals",
			"orienteering",
			"race",
			"road",
			"snowshoe",
			"speed",
			"stair",
			"track",
			"trail",
			"treadmill"
	};

	private final static String[] nonCyclingTypes = new String[] {
			"alpine",
			"nordic",
			"roller",
			"snowboard"
	};

	private final static String[] paddleSubtypeKeywords = new String[] {
			"canoe",
			"kayak",
			"kitesurf",
			"ocean kayak",
			"rafting",
			"rowing machine",
			"sailing",
			"standup padeling",
			"windsurf"
	};

	private final static String[] CARDIO_MACHINE_ACTIVITY_NAMES = new String[] {
			"aerobics",
			"elliptical",
			"plyometrics",
			"rowing machine",
			"spinning",
			"stair climber",
			"stationary bike",
			"strength",
			"stretching",
			"treadmill",
			"yoga"
	};

	private final static String[] cyclingKeywords2 = new String[] {
			"ride",
			"bike",
			"biking",
			"cycle",
			"cycling",
			"Rennrad fahren",
			"ciclismo",
			"\u587e\u621a\u9069\u5143",
			"bicicleta de estrada",
			"\u0432\u0435\u043b\u043e\u0441\u0438\u043f\u0435\u0434",
			"V\u00e9lo route"
	};

	private final static String[] trackCyclingKeywords = new String[] {
			"track cycling"
	};

	private final static String[] flexibilityKeywords = new String[] {
			"flexibility training",
			"flexibility"
	};

	boolean hasRadar;
	boolean hasPedalDynamics;
	boolean gotPowerPhase;
	boolean hasPedalCenterOffset;
	boolean gotRiderPosition;
	boolean hasRunningDynamics;
	boolean gotStryd;
	boolean hasCoreTemp;
	boolean hasTirePressure;
	boolean isIndoor;
	int messageIndex;
	int lapStartRecord;
	long lastTimestamp;
	int currentIndex;
	boolean loading;
	boolean hasPosition;
	boolean hasAltitude;
	boolean hasHeartRate;
	boolean hasCadence;
	boolean isRunning;
	boolean hasPower;
	boolean hasTemperature;
	boolean hasPedalBalance;
	boolean hasTorqueEffectiveness;
	boolean hasPedalSmoothness;
	boolean gotMo;
	boolean hasSpeed;
	boolean hasGears;
	public IpBikeApplication application;
	ArrayList records;
	RecordItem lastRecord;
	BikeAccDate accDate;
	Cursor lapCursor;

	/**
	 * Checks that the laps cover the records without gaps: the first lap starts at record 0, each
	 * lap starts where the previous one ended, and the last lap reaches at least the
	 * second-to-last record. Returns true without checking when there is no lap cursor or only one
	 * lap. The log argument is not read.
	 */
	public boolean validateLapsDataHasAllRecords(boolean log) {
		getLaps();
		boolean res = true;
		if ((lapCursor != null) && (lapCursor.moveToFirst()) && (lapCursor.getCount()>1)) {
			long lapId = lapCursor.getLong(0);
			Uri lapUri = ContentUris.withAppendedId(
					IpBikeDbProvider.CONTENT_URI_LAPS,
					lapId);
			BikeAccDate curBAD = new BikeAccDate(application, application, lapUri);
			if (curBAD.startIndex != 0) {
				logger.info("First lap start point not 0 start : {} size : {}",curBAD.startIndex,records.size());
				res = false;
			}
			if (curBAD.endIndex >= records.size()) {
				logger.info("First lap end point past size : {} end : {}",records.size(),curBAD.endIndex);
				res = false;
			}
			int lapCount = 1;
			while (lapCursor.moveToNext()) {
				lapId = lapCursor.getLong(0);
				lapUri = ContentUris.withAppendedId(
						IpBikeDbProvider.CONTENT_URI_LAPS,
						lapId);
				BikeAccDate nextBAD = new BikeAccDate(application, application, lapUri);
				if (curBAD.endIndex != nextBAD.startIndex) {
					logger.info("Lap({}) start point not matched to endpoint got :{} expected :{}",
								lapCount,
								curBAD.endIndex,
								nextBAD.startIndex);
					res = false;
				}
				if ((nextBAD.endIndex > records.size())) {
					logger.info("Lap({}) endpoint >= size got :{} size :{}",
							lapCount,
							nextBAD.endIndex,
							records.size());
					res = false;
				}
				lapCount++;
				curBAD = nextBAD;
			}
			if (curBAD.endIndex < (records.size() -1)) {
				logger.info("last Lap endpoint < size-1 got :{} size :{}",
						curBAD.endIndex,
						records.size());
				res = false;
			}
			// The lap cursor is shared with saveFitFile, which reads laps from the first row, so
			// it has to be left on the first row here.
			lapCursor.moveToFirst(); // return to start.
		}
		return res;
	}

	/**
	 * Writes this activity to a FIT file: header and developer field definitions, optional bike
	 * profile, one record per sample with gear, standing and pause events mixed in, laps, then
	 * device, session and activity summaries. Returns false if there are no records or no accDate,
	 * or if an o2 is thrown. Synchronized because it rewinds and walks the shared lapCursor and
	 * sets lapStartRecord and messageIndex.
	 */
	public synchronized boolean saveFitFile(File fi, Context context,boolean useDistance, boolean useLapless, boolean useAutoPause) {
		boolean res = false;
		if (records != null) {
			if (accDate == null) {
				return false;
			}

			long startTime = accDate.getTime();
			Date accStart = new Date(startTime);
			// The end time is start plus elapsed seconds × 1000. Example: an elapsed time of 3600
			// gives an end one hour after the start.
			Date accEnd = new Date(accDate.elapsedTime.getTime() * 1000L + startTime);

			int versionCode;
			try {
				PackageManager pm = context.getPackageManager();
				versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				logger.error("IppActivity saveFitFile pm error :", e);
				AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "savefitFile File pm error", new String[] {
					"fi.getPath :" + fi.getPath()
				});
				// If the version cannot be found, the file is still written with version 0.
				versionCode = 0;
			}

			// loop counter, after the record loop it holds the number of records written
			int index = 0;
			try {
				k2_2 lFitWriter;
				// The second argument is 2 only when radar, Stryd or tire pressure developer
				// fields will be written.
				if ((IpBikeApplication.saveRadarToFit && hasRadar) || gotStryd || hasTirePressure) {
					lFitWriter = new k2_2(fi, 2);
				} else {
					lFitWriter = new k2_2(fi, 1);
				}

				logger.debug("IppActivity saveFitFile :{}",fi.getName());

				// Make a file id mesg which is composed of common fields.
				l2 file_id_mesg = new l2();
				file_id_mesg.t(54, 1, 0, 65535);
				file_id_mesg.t(1, 2, 0, 65535);
				long version = versionCode;
				file_id_mesg.t(version, 3, 0, 65535);
				file_id_mesg.z(4);
				file_id_mesg.y("IpBike");

				Date now_time = new Date(System.currentTimeMillis());
				file_id_mesg.t(new n0_2(now_time).c(), 4, 0, 65535);

				lFitWriter.d(file_id_mesg);

				// developer data ids and field descriptions for radar, Stryd and tire pressure
				r0_2 radarDeveloperId = new r0_2();
				r0_2 strydDeveloperId = new r0_2();
				r0_2 tireDeveloperId = new r0_2();
				e2_2 rangeField = new e2_2();
				e2_2 speedField = new e2_2();
				e2_2 currentField = new e2_2();
				e2_2 totalField = new e2_2();
				e2_2 airPowerField = new e2_2();
				e2_2 formPowerField = new e2_2();
				e2_2 legSpringField = new e2_2();
				e2_2 tireField1 = new e2_2();
				e2_2 tireField2 = new e2_2();

				if ((IpBikeApplication.saveRadarToFit && hasRadar) || gotStryd || hasCoreTemp || hasTirePressure) {

					if (IpBikeApplication.saveRadarToFit && hasRadar) {
						final byte creatorId_0[] = { 54, 0, 1, 0,
								(byte) (versionCode & 0xff),
								(byte) (versionCode >> 8 & 0xff),
								(byte) (versionCode >> 16 & 0xff),
								(byte) (versionCode >> 24 & 0xff),
								'I', 'p', 'B', 'i', 'k', 'e', 0x00, 0x00};
						for (index = 0; index < 16; index++) {
							radarDeveloperId.t(creatorId_0[index], 1, index, 65535);
						}
						radarDeveloperId.t((short) 0, 3, 0, 65535);
						radarDeveloperId.x();
						radarDeveloperId.w(version);
						lFitWriter.d(radarDeveloperId);

						rangeField.w((short) 0);
						rangeField.x((short) 0);
						rangeField.z((short) 131);
						rangeField.y("radar_ranges");
						rangeField.A("m");
						rangeField.t((short) 7, 4, 0, 65535);
						lFitWriter.d(rangeField);

						speedField.w((short) 0);
						speedField.x((short) 1);
						speedField.z((short) 131);
						speedField.y("radar_speeds");
						speedField.A("m/s");
						speedField.t((short) 7, 4, 0, 65535);
						lFitWriter.d(speedField);

						currentField.w((short) 0);
						currentField.x((short) 3);
						currentField.z((short) 132);
						currentField.y("radar_current");
						lFitWriter.d(currentField);

						totalField.w((short) 0);
						totalField.x((short) 2);
						totalField.z((short) 132);
						totalField.y("radar_total");
						lFitWriter.d(totalField);
					} else {
						// Keeps the counter at 0 when no radar id is written, so the count logged
						// at the end does not take the value left by a creator id loop.
						index = 0;
					}

					if (gotStryd) {
						final byte creatorId_1[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
						for (index = 0; index < 16; index++) {
							strydDeveloperId.t(creatorId_1[index], 1, index, 65535);
						}
						strydDeveloperId.t((short) 1, 3, 0, 65535);
						lFitWriter.d(strydDeveloperId);

						airPowerField.w((short) 1);
						airPowerField.x((short) 11);
						airPowerField.z((short) 132);
						airPowerField.y("Air Power");
						airPowerField.A("Watts");
						lFitWriter.d(airPowerField);

						formPowerField.w((short) 1);
						formPowerField.x((short) 8);
						formPowerField.z((short) 132);
						formPowerField.y("Form Power");
						formPowerField.A("Watts");
						lFitWriter.d(formPowerField);

						legSpringField.w((short) 1);
						legSpringField.x((short) 9);
						legSpringField.z((short) 136);
						legSpringField.y("Leg Spring Stiffness");
						legSpringField.A("KN/m");
						lFitWriter.d(legSpringField);
					}

					if (hasTirePressure) {
						final byte creatorId_2[] = { 54, 0, 1, 0,
								(byte) (versionCode & 0xff),
								(byte) (versionCode >> 8 & 0xff),
								(byte) (versionCode >> 16 & 0xff),
								(byte) (versionCode >> 24 & 0xff),
								'I', 'p', 'B', 'i', 'k', 'e', 0x00, 0x00};
						for (index = 0; index < 16; index++) {
							tireDeveloperId.t(creatorId_2[index], 1, index, 65535);
						}
						tireDeveloperId.t((short) 2, 3, 0, 65535);
						lFitWriter.d(tireDeveloperId);

						tireField1.w((short) 2);
						tireField1.x((short) 12);
						tireField1.z((short) 136);
						tireField1.y("Tire Pressure 0");
						tireField1.A("bar");
						lFitWriter.d(tireField1);

						tireField2.w((short) 2);
						tireField2.x((short) 12);
						tireField2.z((short) 136);
						tireField2.y("Tire Pressure 1");
						tireField2.A("bar");
						lFitWriter.d(tireField2);
					}
				}

				q_2 bikeProfileMesg = new q_2();

				float powerWeight = 0.0f;
				String bikeName = null;
				boolean indoorBike = false;
				int bikeWheelCircumference = 2070;
				int bikeTotalsId = 0;
				int bikeFlags = 0;
				int gearing = 0;

				int bikeId = accDate.bikeId;
				if (bikeId > 0) {
					try {
						Uri urlToItem = ContentUris.withAppendedId(
								IpBikeDbProvider.CONTENT_URI_BIKES,
								bikeId);
						Cursor bikeCursor = application.getContentResolver().query(
								urlToItem,
								BikesList.BIKES_PROJECTION,
								null,
								null,
								null);
						if ((bikeCursor != null) && (bikeCursor.moveToFirst())) {
							bikeFlags = bikeCursor.getInt(20);
							// Bit 0x02 of the bike flags marks an indoor bike. Bit 0x20 is tested
							// below together with gearing to decide whether bins are written.
							indoorBike = 2 == (bikeFlags & 2);
							bikeTotalsId = bikeCursor.getInt(8);
							bikeName = bikeCursor.getString(1);
							String bwc = bikeCursor.getString(2);
							// With no circumference stored, the 2070 default is kept. A value that
							// cannot be parsed throws into the catch below, and any fields already
							// read keep their values.
							if (bwc != null)
								bikeWheelCircumference = Integer.parseInt(bwc);
							powerWeight = bikeCursor.getFloat(16);
							gearing = bikeCursor.getInt(24);
							bikeCursor.close();
						}
					} catch(Exception e) {
						logger.error("Save .fit getting bike data",e);
					}
				}

				AllBinHandelers binHandelers = null;
				if (IpBikeApplication.saveBikeProfileToFit && (bikeTotalsId > 0)) {
					BikeAccDate bikeTotals = new BikeAccDate(application);
					bikeTotals.LoadFromId(bikeTotalsId);
					// Example: 2070 is written as 2.07.
					bikeProfileMesg.x(bikeWheelCircumference / 1000.0f);
					bikeProfileMesg.A(bikeName);
					bikeProfileMesg.w(powerWeight);
					bikeProfileMesg.B((float) bikeTotals.distance.getDistance());

					// Gear bins are written only when the bike has gearing or flag 0x20 is set.
					// binHandelers stays null otherwise, which also turns off the per-record gear
					// events.
					if ((gearing > 0) || ((bikeFlags & 0x20) == 0x20)) {
						binHandelers = new AllBinHandelers(application, accDate.getId(), accDate.binConfig);
						bikeProfileMesg.z((short) (binHandelers.frontBins.binCount - 1));
						for (int bin = 0; bin < (binHandelers.frontBins.binCount - 1); bin++) {
							bikeProfileMesg.y(bin, (short) (int) binHandelers.frontBins.getBinMax(bin));
						}

						// rear bins are written in reverse order
						int binCount = binHandelers.rearBins.binCount - 2;
						bikeProfileMesg.D((short) binCount);
						for (int bin = 0; bin < (binHandelers.rearBins.binCount - 1); bin++) {
							bikeProfileMesg.C(bin, (short) (int) binHandelers.rearBins.getBinMax(binCount - bin));
						}
					}
					lFitWriter.d(bikeProfileMesg);
				}

				getLaps();
				lapStartRecord = 0;
				messageIndex = 0;
				boolean hasLaps;
				int numLaps;
				if (lapCursor != null) {
					if (lapCursor.getCount() > 1) {
						numLaps = lapCursor.getCount();
						hasLaps = true;
					} else {
						freeLaps();
						hasLaps = false;
						numLaps = 1;
					}
				} else {
					hasLaps = false;
					numLaps = 1;
				}

				RecordItem.resetRrPatching();
				int samples = records.size();
				Date dTime = new Date();
				boolean writeAltitude = !isIndoor || hasAltitude;

				int lastRearGear = -1;
				int lastFrontGear = -1;
				byte lastStanding = -1;
				boolean skipRrPatching = false;
				boolean autoPause = false;
				int lastRrTime = 0;
				boolean checkDistanceChange = false;
				boolean checkPositionChange = false;
				int standing_count = 0;
				int radar_pass_count = 0;
				BikeAccDate curLap = null;
				RecordItem prev_details = null;

				// From index 1 on, prev_details is always the previous item. That is why the
				// position and distance checks are only turned on at index 1 and not at index 0.
				for (index = 0; index < samples; index++) {
					if (index == 1) {
						checkDistanceChange = useDistance;
						checkPositionChange = checkDistanceChange;
					}
					RecordItem item = (RecordItem) records.get(index);

					if (IpBikeApplication.saveHrvToFit) {
						int rrTime = item.rrTime;
						int rrGap = rrTime - lastRrTime;
						// When a record has no RR data, the next record's RR data is inserted now
						// and skipRrPatching is set so that record is not inserted a second time
						// on its own turn.
						if (!skipRrPatching) {
							RecordItem.insertRrPatching(item.rrData, rrGap);
							if (item.rrData == 0L) {
								int next = index + 1;
								if (next < samples) {
									RecordItem nextItem = (RecordItem) records.get(next);
									RecordItem.insertRrPatching(nextItem.rrData, nextItem.rrTime - rrTime);
									skipRrPatching = true;
								}
							}
						} else {
							skipRrPatching = false;
						}
						b3 hrv = RecordItem.getRrPatchedFitMesg(rrGap);
						if (hrv != null) {
							lFitWriter.d(hrv);
						}
						lastRrTime = rrTime;
					}

					dTime.setTime(startTime + item.getTimeStamp() * 1000);

					try {
						if (hasGears && binHandelers != null && binHandelers.rearBins != null
								&& binHandelers.frontBins != null && item.isGearAvalible()) {
							int front = item.getFrontGear();
							int rear = item.getRearGear();
							// Example: rear index 3 with 15 rear teeth and front index 1 with 50
							// front teeth packs to 0x32020F04. The rear bins are read from the end
							// (binCount - 2 - rear) because they are stored in reverse order.
							NewBinHandeler rearBins = binHandelers.rearBins;
							// rear teeth, rear gear, front gear and front teeth packed into one value
							long gearData = ((int) rearBins.getBinMax(rearBins.binCount - 2 - rear) << 8)
									| (rear + 1)
									| ((front + 1) << 16)
									| ((int) binHandelers.frontBins.getBinMax(front) << 24);
							if (front != lastFrontGear) {
								m1_2 event_mesg = new m1_2();
								event_mesg.d(new n0_2(dTime));
								event_mesg.w(31);
								event_mesg.e(4);
								event_mesg.t(gearData, 3, 0, 65535);
								lFitWriter.d(event_mesg);
								lastFrontGear = front;
							}
							if (rear != lastRearGear) {
								m1_2 event_mesg = new m1_2();
								event_mesg.d(new n0_2(dTime));
								event_mesg.w(32);
								event_mesg.e(4);
								event_mesg.t(gearData, 3, 0, 65535);
								lFitWriter.d(event_mesg);
								lastRearGear = rear;
							}
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						logger.error("saveFitFile exception with gearing disabeling",e);
						hasGears = false;
					}

					try {
						if (gotRiderPosition) {
							byte standing = item.getStanding();
							if (standing != lastStanding) {
								standing_count++;
								m1_2 event_mesg = new m1_2();
								event_mesg.d(new n0_2(dTime));
								event_mesg.w(33);
								event_mesg.e(4);
								if (standing == 1) {
									event_mesg.x(2);
								} else {
									event_mesg.x(1);
								}
								lFitWriter.d(event_mesg);
								lastStanding = standing;
							}
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						logger.error("saveFitFile exception with standing", e);
					}

					// The threshold is 0.25. The stop event goes with the first slow record, and
					// that record is then not written because autoPause is already set. The record
					// that ends the pause is written.
					if (useAutoPause) {
						if (autoPause) {
							if (item.getSpeed() >= 0.25f) {
								m1_2 event_mesg = new m1_2();
								event_mesg.d(new n0_2(dTime));
								event_mesg.w(1);
								event_mesg.e(1);
								event_mesg.t((short) 0, 4, 0, 65535);
								event_mesg.y();
								lFitWriter.d(event_mesg);
								autoPause = false;
							}
						} else if (item.getSpeed() < 0.25f) {
							m1_2 event_mesg = new m1_2();
							event_mesg.d(new n0_2(dTime));
							event_mesg.w(1);
							event_mesg.e(5);
							event_mesg.t((short) 0, 4, 0, 65535);
							event_mesg.y();
							lFitWriter.d(event_mesg);
							autoPause = true;
						}
					}

					c5 record_mesg = new c5();
					record_mesg.d(new n0_2(dTime));
					if (writeAltitude) {
						record_mesg.w(item.getAltitude());
						record_mesg.A(item.getIncline());
						record_mesg.W(item.getClimbRate());
					}

					// With checking on, a position equal to the previous record's is left out.
					// With checking off it is always sent.
					boolean sendPositionChange = !(checkPositionChange
							&& item.getLat() == prev_details.getLat()
							&& item.getLon() == prev_details.getLon());
					// With checking on, distance and speed are written only when the distance has
					// changed. With checking off they are written whenever the activity has speed.
					boolean sendDistanceChange = checkDistanceChange
							? item.getDistance() != prev_details.getDistance()
							: hasSpeed;
					// An indoor save without laps never writes a position.
					if (useLapless && isIndoor) {
						sendPositionChange = false;
					}

					int fieldFlags;
					// Example: a stored latitude of 1,000,000 is written as 11,930,464, because
					// the int cast truncates.
					if (hasPosition && sendPositionChange) {
						// scale the stored position to semicircles
						record_mesg.G((int) (item.getLat() * 11.930464711111112));
						record_mesg.H((int) (item.getLon() * 11.930464711111112));
						fieldFlags = 1;
					} else {
						fieldFlags = 0;
					}
					if (sendDistanceChange) {
						record_mesg.z((float) item.getDistance());
						record_mesg.N(item.getSpeed());
						fieldFlags |= 2;
					}

					if (hasHeartRate)
						record_mesg.B(item.getHr());
					if (hasCadence)
						record_mesg.x(item.getCadence());
					if (hasPower)
						record_mesg.I((int) item.getPower());
					if (hasTemperature) {
						float temp = item.getTemp();
						// Only readings strictly between -50 and 70 are written. The cast
						// truncates toward zero, so 23.7 becomes 23.
						if ((temp > -50.0f) && (temp < 70.0f))
							record_mesg.S((byte) (int) item.getTemp());
					}
					if (hasPedalBalance) {
						short pbRaw = item.getPbRaw();
						// If bit 0x80 is clear, the value is flipped to the other side and bit
						// 0x80 is set. Example: raw 40 becomes (100 - 40) | 0x80 = 188. Values
						// that already have 0x80 set are written unchanged.
						if ((pbRaw & 0x80) != 0x80) {
							pbRaw = (short) (100 - (pbRaw & 0x7f) | 0x80);
						}
						record_mesg.E(pbRaw);
					}
					if (hasTorqueEffectiveness) {
						float lte = item.getLeftTorqueEffectiveness();
						float rte = item.getRightTorqueEffectiveness();
						// A negative value means there is no reading, so that field is left unset.
						if ( lte >= 0.0f ) record_mesg.F(lte);
						if ( rte >= 0.0f ) record_mesg.L(rte);
					}
					if (hasPedalSmoothness) {
						float ps = item.getCombinedPedalSmoothness();
						float lps = item.getLeftPedalSmoothness();
						float rps = item.getRightPedalSmoothness();
						if ( ps >= 0.0f ) record_mesg.y(ps);
						if ( lps >= 0.0f ) record_mesg.D(lps);
						if ( rps >= 0.0f ) record_mesg.K(rps);
					}
					if (gotMo) {
						// moxy
						float hc = item.getHeCon();
						float sp = item.getSatPercent();
						// A zero value is treated as no reading and is not written.
						if (hc != 0.0f) {
							record_mesg.T(hc);
						}
						if (sp != 0.0f) {
							record_mesg.M(sp);
						}
					}
					if (hasPedalDynamics) {
						if (gotPowerPhase) {
							record_mesg.t(item.getLeftStartAngle(), 69, 0, 65535);
							record_mesg.t(item.getLeftEndAngle(), 69, 1, 65535);
							record_mesg.t(item.getLeftStartPeakAngle(), 70, 0, 65535);
							record_mesg.t(item.getLeftEndPeakAngle(), 70, 1, 65535);
							record_mesg.t(item.getRightStartAngle(), 71, 0, 65535);
							record_mesg.t(item.getRightEndAngle(), 71, 1, 65535);
							record_mesg.t(item.getRightStartPeakAngle(), 72, 0, 65535);
							record_mesg.t(item.getRightEndPeakAngle(), 72, 1, 65535);
						}
						if (hasPedalCenterOffset) {
							record_mesg.C(item.getLeftPco());
							record_mesg.J(item.getRightPco());
						}
					}
					if (hasRunningDynamics) {
						record_mesg.Q(item.getStanceTime());
						record_mesg.P(item.getGroundContactBalance());
						record_mesg.O((float) item.getGroundContactTime());
						record_mesg.R(item.getStepLength());
						record_mesg.U(item.getVerticlOsc());
						record_mesg.V(item.getVerticleRatio());
					}

					if (gotStryd) {
						t0_2 airPowerMsg = new t0_2(
								strydDeveloperId,
								airPowerField);
						t0_2 formPowerMsg = new t0_2(
								strydDeveloperId,
								formPowerField);
						t0_2 legSpringMsg = new t0_2(
								strydDeveloperId,
								legSpringField);

						record_mesg.g(airPowerMsg);
						record_mesg.g(formPowerMsg);
						record_mesg.g(legSpringMsg);

						airPowerMsg.l(item.getStrydAp());
						formPowerMsg.l(item.getStrydFp());
						legSpringMsg.l(item.getStrydLss());
					}

					if (hasCoreTemp) {
						FitSaveHelper.setCoreTemperature(record_mesg, item.coreTempData);
					}

					if (hasTirePressure) {
						t0_2 prsMsg1 = new t0_2(
								tireDeveloperId,
								tireField1);
						t0_2 prsMsg2 = new t0_2(
								tireDeveloperId,
								tireField2);

						record_mesg.g(prsMsg1);
						record_mesg.g(prsMsg2);

						prsMsg1.l(item.tirePressure0);
						prsMsg2.l(item.tirePressure1);
					}

					if (IpBikeApplication.saveRadarToFit && hasRadar) {
						t0_2 rangeDataMsg = new t0_2(
								radarDeveloperId,
								rangeField);
						t0_2 speedDataMsg = new t0_2(
								radarDeveloperId,
								speedField);
						t0_2 currDataMsg = new t0_2(
								radarDeveloperId,
								currentField);
						record_mesg.g(rangeDataMsg);
						record_mesg.g(speedDataMsg);
						record_mesg.g(currDataMsg);

						// Seven threat slots are written on every record, whether or not they are
						// in use.
						for (int slot = 0; slot < 7; slot++) {
							rangeDataMsg.k(slot, item.getRadarThreatDistance(slot));
							speedDataMsg.k(slot, item.getRadarThreatSpeed(slot));
						}

						currDataMsg.l(item.getRadarThreatCount());
						// a drop in the threat count means a vehicle has passed
						if (prev_details != null && item.getRadarThreatCount() < prev_details.getRadarThreatCount()) {
							radar_pass_count++;
						}
					}

					record_mesg.u(fieldFlags + 5);

					// Records are not written while auto pause is active. Events written above
					// still go out.
					if (!autoPause) {
						lFitWriter.d(record_mesg);
					}

					// Laps are read one at a time. When the last row is taken, the cursor is
					// closed and set to null, so the check never reads past the end.
					if ((lapCursor != null) && (curLap == null) && (lapCursor.getCount() > 0)) {
						long lapId = lapCursor.getLong(0);
						Uri lapUri = ContentUris.withAppendedId(
								IpBikeDbProvider.CONTENT_URI_LAPS,
								lapId);
						curLap = new BikeAccDate(application, application, lapUri);
						if (!lapCursor.moveToNext()) {
							lapCursor.close();
							lapCursor = null;
						}
					}

					if (curLap != null) {
						long lapStart = curLap.getTime();
						// A lap is closed at the first record whose absolute time reaches the lap
						// end, where the lap end is lap start plus elapsed seconds × 1000.
						if (curLap.elapsedTime.getTime() * 1000L + lapStart
								<= item.getTimeStamp() * 1000L + startTime) {
							saveFitLap(
									lFitWriter,
									curLap,
									false);
							curLap = null;
						}
					}

					prev_details = item;
				}

				// The last lap may not have been reached by any record before the loop ended. It
				// is written here so it is not lost.
				if (curLap != null) {
					saveFitLap(lFitWriter,
							curLap, false);
				}

				// When there is one lap or none, the whole activity is written as a single lap.
				if (!hasLaps) {
					saveFitLap(lFitWriter,
							accDate, false);
				}

				y0_2 device_info_mesg = new y0_2();
				device_info_mesg.x();
				device_info_mesg.y();
				device_info_mesg.A(version);
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				device_info_mesg.w("IpBike_" + manufacturer + "_" + model);
				device_info_mesg.d(new n0_2(accEnd));
				device_info_mesg.B((float) versionCode);
				device_info_mesg.z("IpBike_" + manufacturer + "_" + model);
				lFitWriter.d(device_info_mesg);

				u5 session_mesg = new u5();
				session_mesg.d(new n0_2(accEnd));
				session_mesg.g0(new n0_2(accStart));
				session_mesg.o0((float) accDate.elapsedTime.getTime());

				o6 sport = getFitSport(accDate.activityType);
				session_mesg.e0(sport);
				if (sport == o6.CYCLING) {
					// An indoor bike takes priority over any cycling subtype found in the activity
					// type.
					if (indoorBike) {
						session_mesg.h0(v6.INDOOR_CYCLING);
					} else {
						v6 cycling_sport = getFitCyclingSubSport(accDate.activityType);
						if (cycling_sport != v6.GENERIC) {
							session_mesg.h0(cycling_sport);
						}
					}
				} else if (sport == o6.RUNNING) {
					// A running subtype found by keyword replaces the indoor running subtype set
					// just above.
					if (indoorBike) {
						session_mesg.h0(v6.INDOOR_RUNNING);
					}
					v6 running_sport = getFitRunningSubSport(accDate.activityType);
					if (running_sport != v6.GENERIC) {
						session_mesg.h0(running_sport);
					}
				} else if (sport == o6.TRAINING) {
					v6 training_sport = getFitTrainingSubSport(accDate.activityType);
					if (training_sport != v6.GENERIC) {
						session_mesg.h0(training_sport);
					}
				}

				session_mesg.d0(numLaps);
				session_mesg.R(7);
				session_mesg.e(2);
				session_mesg.b0(messageIndex++);
				session_mesg.S();
				session_mesg.r0((float) accDate.timerTime.getTime());
				session_mesg.p0((float) accDate.timerTime.getTime());
				session_mesg.n0((float) accDate.distance.getDistanceInt());
				session_mesg.I(accDate.getActiveSpeed().getSpeed());
				session_mesg.Z(accDate.maxSpeed.getSpeed());

				if (hasHeartRate) {
					session_mesg.y((short) accDate.getAverageHr().getRate());
					session_mesg.W((short) accDate.maxHr.getRate());
				}

				// Running always uses the step fields, even without hasCadence. The cycling
				// cadence fields need both cadence and not running.
				if (hasCadence && !isRunning) {
					session_mesg.l0((long) accDate.totalCycles);
					session_mesg.w((short) accDate.getAverageCadence().getRate());
					session_mesg.V((short) accDate.maxCadence.getRate());
				} else if (isRunning) {
					session_mesg.q0((long) accDate.totalCycles);
					session_mesg.G((short) accDate.getAverageCadence().getRate());
					session_mesg.Y((short) accDate.maxCadence.getRate());
				}

				if (hasPower) {
					session_mesg.C(accDate.getUploadAveragePowerInt());
					session_mesg.X(accDate.maxPower.getPower());
					session_mesg.s0((long) accDate.totalWork);
					session_mesg.c0((int) accDate.getNormalisedPowerFloat());
					session_mesg.T(accDate.getIfFloat());
					session_mesg.t0(accDate.getTssFloat());

					if (hasPedalBalance) {
						session_mesg.U(accDate.getPowerBalance100());
					}
					if (hasTorqueEffectiveness) {
						session_mesg.B(accDate.getAvgLteFloat());
						session_mesg.F(accDate.getAvgRteFloat());
					}
					if (hasPedalSmoothness) {
						session_mesg.A(accDate.getAvgLpsFloat());
						session_mesg.E(accDate.getAvgRpsFloat());
						session_mesg.x(accDate.getAvgCpsFloat());
					}
					if (hasPedalDynamics) {
						if (gotRiderPosition) {
							session_mesg.i0((float) accDate.standingTime.getTime());
							session_mesg.f0(standing_count);
						}
						if (gotPowerPhase) {
							session_mesg.t(accDate.getAverageLsa().getAngle(), 116, 0, 65535);
							session_mesg.t(accDate.getAverageLea().getAngle(), 116, 1, 65535);
							session_mesg.t(accDate.getAverageRsa().getAngle(), 118, 0, 65535);
							session_mesg.t(accDate.getAverageRea().getAngle(), 118, 1, 65535);
							session_mesg.t(accDate.getAverageLspa().getAngle(), 117, 0, 65535);
							session_mesg.t(accDate.getAverageLepa().getAngle(), 117, 1, 65535);
							session_mesg.t(accDate.getAverageRspa().getAngle(), 119, 0, 65535);
							session_mesg.t(accDate.getAverageRepa().getAngle(), 119, 1, 65535);
						}
						if (hasPedalCenterOffset) {
							session_mesg.z((byte) (int) accDate.getAverageLpco());
							session_mesg.D((byte) (int) accDate.getAverageRpco());
						}
					}
				}

				if (hasTemperature) {
					session_mesg.N((byte) (int) accDate.getAvgTemp().getTemp());
					session_mesg.a0((byte) (int) accDate.getMaxTemp().getTemp());
				}

				if (gotMo) {
					// moxy
					float hc = accDate.getAvHcFloat();
					float sp = accDate.getAvSpFloat();
					float hcMin = accDate.getMinHc().getHc();
					float hcMax = accDate.getMaxHc().getHc();
					float spMin = accDate.getMinSp().getPer();
					float spMax = accDate.getMaxSp().getPer();

					if (hc != 0.0f) {
						session_mesg.O(hc);
					}
					if (sp != 0.0f) {
						session_mesg.H(sp);
					}
					if (hcMin < 100.0f) session_mesg.t(hcMin, 96, 0, 65535);
					if (hcMax > 0.0f) session_mesg.t(hcMax, 97, 0, 65535);
					if (spMin < 100.0f) session_mesg.t(spMin, 96, 0, 65535);
					if (spMax >= 0.0f) session_mesg.t(spMax, 97, 0, 65535);
				}

				if (hasRunningDynamics) {
					session_mesg.P(accDate.getAverageRdVo());
					session_mesg.Q(accDate.getAverageRdVr().getPer());
					session_mesg.M((float) accDate.getAverageRdSl());
					session_mesg.J((float) accDate.getAverageRdGct());
					session_mesg.K(accDate.getAverageRdGcb().getPer());
					session_mesg.L(accDate.getAverageRdSt().getPer());
				}

				if (IpBikeApplication.saveRadarToFit && hasRadar) {
					t0_2 totalDataMsg = new t0_2(
							radarDeveloperId,
							totalField);
					session_mesg.g(totalDataMsg);
					totalDataMsg.l(radar_pass_count);
				}

				if (hasCoreTemp) {
					FitSaveHelper.setSessionAvgCoreTemperature(session_mesg, accDate.getAverageCoreTemp().getTemp());
				}

				session_mesg.j0((int) accDate.maxAltitude.getAltitude());
				session_mesg.m0((int) accDate.minAltitude.getAltitude());
				session_mesg.k0((int) accDate.totalAscent);

				lFitWriter.d(session_mesg);

				d0.c_2 activity_mesg = new d0.c_2();
				activity_mesg.d(new n0_2(accEnd));
				activity_mesg.y();
				activity_mesg.A();
				activity_mesg.w(25);
				activity_mesg.e(2);
				activity_mesg.z((float) accDate.timerTime.getTime());

				// local time of the activity end
				TimeZone zone = TimeZone.getDefault();
				// The offset is taken at the end time, so daylight saving at that moment is
				// included. Example: at UTC+1 an end of 12:00 UTC is stored as 13:00.
				Date localTime = new Date(accEnd.getTime() + zone.getOffset(accEnd.getTime()));
				activity_mesg.x(new n0_2(localTime).c());

				lFitWriter.d(activity_mesg);

				lFitWriter.c();

				res = true;
				// Laps are freed only after a successful write.
				freeLaps();
			} catch (o2 e) {
				logger.error("IppActivity saveFitFile error :", e);
				AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivit", "saveFitFile error", new String[] {
					"fi.getPath :" + fi.getPath()
				});
			}
			// The event is logged even when the write failed. In that case size holds the count
			// reached when the failure happened.
			logger.debug("IppActivity saveFitFile :{} count :{}",fi.getName(),index);
			HashMap<String,String> eventLogData = new HashMap<String,String>();
			eventLogData.clear();
			eventLogData.put("file",fi.getPath());
			eventLogData.put("type",".fit");
			eventLogData.put("size","" + index);
			eventLogData.put("sub_type","");
			AnaliticsWrapper.logEvent("IppActivity saveFile",eventLogData);
		}
		return res;
	}
}
