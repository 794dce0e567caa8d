package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.utils.AnaliticsWrapper;
import fit.Decode;
import fit.FitRuntimeException;
import fit.MesgBroadcaster;
import fit.SubSport;

import model.ActivityModel;

import logging.Logger;
import logging.LoggerFactory;

import text.EditDistance;

import util.StringUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds one loaded ride (records, lap waypoints and which data channels are present) read from a
 * .fit, .ipp or .gpx file. The static instance is what getRideHistory returns.
 */
@SuppressLint("SimpleDateFormat")
public class IppActivity implements ActivityModel {
	static final Logger logger = LoggerFactory.getLogger(IppActivity.class);

	public IpBikeApplication application;
	public boolean modified;
	BikeAccDate accDate;

	private static IppActivity instance;
	RecordItem firstRecord;
	RecordItem lastRecord;

	int lapCount;
	int currentIndex;
	long lastTimestamp;
	ArrayList records;
	int recordCount;
	Cursor lapCursor;
	boolean hasPosition;
	boolean hasSpeed;
	boolean hasCadence;
	boolean hasHeartRate;
	boolean hasPower;
	boolean hasTemperature;
	boolean hasAltitude;
	private static final String[] ellipticalKeywords = { "Elliptical", };

	private static final String[] gymKeywords = { "aerobics", "elliptical",
			"plyometrics", "stair climber", "stationary bike", "strength",
			"stretching", "weights", "workout", "gym", "circutes", "yoga" };

	private static final String[] hikeSubtypeKeywords = { "geocaching",
			"hiking", "nordic", "photography", "snowshoe", "treadmill" };

	private static final String[] CARDIO_MACHINE_ACTIVITY_NAMES = { "aerobics",
			"elliptical", "plyometrics", "rowing machine", "spinning",
			"stair climber", "stationary bike", "strength", "stretching",
			"treadmill", "yoga" };

	private static final String[] cyclingKeywords2 = { "ride", "bike", "biking",
			"cycle", "cycling", "Rennrad fahren", "ciclismo", "\u587e\u621a\u9069\u5143",
			"bicicleta de estrada", "\u0432\u0435\u043b\u043e\u0441\u0438\u043f\u0435\u0434", "V\u00e9lo route" };

	private static final String[] cardioKeywords = { "cardio",
			"cardio training" };

	private static final String[] strengthKeywords2 = { "strength",
			"strength training" };

	private static final String[] yogaKeywords2 = { "yoga" };

	private static final String[] flexibilityKeywords = { "flexibility training",
			"flexibility" };

	/** Maps a training activity name to the closest matching FIT training sub sport. */
	private SubSport getFitTrainingSubSport(String name) {
		SubSport ret = SubSport.GENERIC;
		if (name == null) {
			return ret;
		}
		// The name is matched against these category keyword lists with a threshold of 2. An
		// "other" result or an unknown category gives GENERIC, and so does a null name.
		ArrayList<CattagoryType> types = new ArrayList<CattagoryType>();
		types.add(new CattagoryType(cardioKeywords, "Cardio"));
		types.add(new CattagoryType(strengthKeywords2, "Strength"));
		types.add(new CattagoryType(yogaKeywords2, "Yoga"));
		types.add(new CattagoryType(flexibilityKeywords, "Flexibility"));
		String best = CattagoryType.GetBestMatchOrOther(name, types, 2);
		if (CattagoryType.isOther) {
			return ret;
		}
		if (best.equals("Cardio")) {
			return SubSport.CARDIO_TRAINING;
		}
		if (best.equals("Strength")) {
			return SubSport.STRENGTH_TRAINING;
		}
		if (best.equals("Yoga")) {
			return SubSport.YOGA;
		}
		if (best.equals("Flexibility")) {
			return SubSport.FLEXIBILITY_TRAINING;
		}
		return ret;
	}

	/** Appends the word closest (edit distance of at most 2) to either search string. */
	private String getSubCatagory(String name, String[] words, String search, String other) {
		String ret = name;
		int best = 2;
		for (int i = 0; i < words.length; i++) {
			// Each word is compared, lower-cased, with both search strings. Only a distance of 2
			// or less is accepted. On a tie a later word replaces an earlier one, and within one
			// word the search string is tested last. If nothing is close enough, the name is
			// returned unchanged.
			int dist = EditDistance.distance(words[i].toLowerCase(Locale.US), search.toLowerCase(Locale.US));
			int dist2 = EditDistance.distance(words[i].toLowerCase(Locale.US), other.toLowerCase(Locale.US));
			if (dist2 <= best) {
				ret = name + ":" + words[i];
				best = dist2;
			}
			if (dist <= best) {
				ret = name + ":" + words[i];
				best = dist;
			}
		}
		return ret;
	}

	File file;
	boolean loading;
	ArrayList waypoints;

	int badDataCount;

	/** Returns the singleton instance */
	public static IppActivity getRideHistory() {
		return instance;
	}

	private void getLaps() {
		// An existing cursor is reused and rewound to the first lap. Laps are selected by trip id
		// in start_point order. Without a trip record the cursor is dropped.
		if (accDate != null) {
			if (lapCursor == null) {
				final String mSelectionClause = "trip=" + accDate.id;

				lapCursor = application.getContentResolver().query(
						IpBikeDbProvider.LAPS_URI,
						new String[] { "_id" },
						mSelectionClause, null, "start_point ASC");
			} else {
				logger.debug("getLaps mLapsCursor is not Null");
			}
			if (lapCursor != null) {
				lapCursor.moveToFirst();
			}
		} else {
			lapCursor = null;
		}
	}

	private boolean quickDistanceBad(RecordItem now, RecordItem before) {
		boolean ret = false;

		if ((now != null) && (before != null)) {
			// Flags a jump of more than 10000 either way in distance plus offset between two
			// records. If either record is null it returns false.
			int diff = (now.distance + now.distanceOffset)
			- (before.distance + before.distanceOffset);
			if ((diff > 10000) || (diff < -10000)) {
				ret = true;
			}
		} else {
			logger.warn("quickDistanceBad past null");
		}
		return ret;
	}

	private void loadFromFile(File file) {

		if (file != null) {
			String name = file.getName();
			badDataCount = 0;
			// The extension is matched anywhere in the name and is checked in the order fit, ipp,
			// gpx. So a name holding both ".fit" and ".ipp" loads as FIT. A null file does
			// nothing.
			if (name.contains(".fit") || name.contains(".FIT")) {
				// .fit file to load
				loadFromFitFile(file);
			} else if (name.contains(".ipp") || name.contains(".IPP")) {
				// .ipp file to load
				loadFromIppFile(file);
			} else if (name.contains(".gpx") || name.contains(".GPX")) {
				// .gpx file to load
				LoadGpx(file);
			} else {
				// An unrecognised type loads nothing, clears modified and tells the user which
				// types are accepted.
				modified = false;
				logger.error("IppActivity unrecognised file type for {}", name);
				application.talkingToast(application.getResources().getString(
						R.string.filetype_error, ".fit, .ipp, .gpx"), true);
			}
		}
	}

	private void loadFromFitFile(File file) {
		loading = true;

		Decode integrity = new Decode();

		MesgBroadcaster decode = new MesgBroadcaster(integrity);
		IppActivity.FitListener netListener = new IppActivity.FitListener(this);
		decode.d(netListener);
		decode.c(netListener);
		decode.h(netListener);
		decode.f(netListener);
		decode.g(netListener);
		decode.e(netListener);
		// Initial capacity is guessed at one record per 24 bytes of file, so a 24000 byte file
		// starts with room for 1000 records. The list still grows past that if needed.
		Integer expected = new Integer((int) (file.length() / 24));
		logger.debug("IppActivity Estimate length :{}", expected);
		records = new ArrayList<RecordItem>(expected);
		this.file = file;
		boolean integ_ok = false;
		FileInputStream data_in = null;
		try {
			/* open the file for the integrity check */
			try {
				data_in = new FileInputStream(file);
				integ_ok = true;
			} catch (IOException e) {
				logger.error("parseFitFile() Error opening file :{}", file.getName(), e);
				modified = false;
				integ_ok = false;
			}
			if (integ_ok) {
				try {
					// If this throws NoSuchMethodError, integ_ok keeps the true set when the file
					// opened, so decoding below still runs.
					integ_ok = integrity.c(data_in);
					if (!integ_ok) {
						logger.error(
								"parseFitFile() FIT file integrity failed. :{}",
								file.getName());
						AnaliticsWrapper
								.genericError(
										"IppActivity",
										"loadFromFitFile integrity failed",
										new String[] {
												"fi :" + file.getName(),
												"size :" + file.length() }, 4);
					}
				} catch (NoSuchMethodError e) {
					logger.error("Fit loading error for file '{}'", file.getName(), e);
				}
				try {
					data_in.close();
					// Cleared so the finally block does not close this stream a second time.
					data_in = null;
				} catch (IOException e) {
					logger.error("parseFitFile() Error closing file :{}", file.getName(), e);
					AnaliticsWrapper
							.caughtExceptionHandeler(
									e,
									"IppActivity",
									"loadFromFitFile Error closing file",
									new String[] {
											"fi :" + file.getName(),
											"size :" + file.length() }, 4);
				}
			}
			// read file
			try {
				// The integrity check consumed the first stream, so the file is opened again to
				// decode it from the start.
				data_in = new FileInputStream(file);
				/* open the new file */
			} catch (IOException e) {
				modified = false;
				logger.error("parseFitFile() Error opening file :{}", file.getName(), e);
				AnaliticsWrapper
						.caughtExceptionHandeler(
								e,
								"IppActivity",
								"loadFromFitFile Error opening file",
								new String[] {
										"fi :" + file.getName(),
										"size :" + file.length() }, 4);
				integ_ok = false;
			}
			if (integ_ok) {
				try {
					decode.k(data_in);
				} catch (FitRuntimeException e1) {
					modified = false;
					logger.error("parseFitFile() Error decoding file :{}", file.getName(), e1);
					AnaliticsWrapper.caughtExceptionHandeler(
							e1,
							"IppActivity",
							"loadFromFitFile Error decoding file",
							new String[] { "fi :" + file.getName(),
									"size :" + file.length() }, 4);
					integ_ok = false;
				} catch (Exception e1) {
					logger.error("parseFitFile() Error decoding file :{}", file.getName(), e1);
					AnaliticsWrapper.caughtExceptionHandeler(
							e1,
							"IppActivity",
							"loadFromFitFile Error decoding file",
							new String[] { "fi :" + file.getName(),
									"size :" + file.length() }, 4);
					integ_ok = false;
				}
			}
		} finally {
			if (data_in != null) {
				try {
					data_in.close();
				} catch (IOException e) {
					modified = false;
					logger.error("parseFitFile() Error closing file :{}", file.getName(), e);
					AnaliticsWrapper
							.caughtExceptionHandeler(
									e,
									"IppActivity",
									"loadFromFitFile Error closing file after read",
									new String[] {
											"fi :" + file.getName(),
											"size :" + file.length() }, 4);
				}
			}
		}
		if (integ_ok) {
			records.trimToSize();
			logger.info(
					"Loaded :{} Sessions :{} Laps :{} Records :{}",
					file.getName(), currentIndex, lapCount, recordCount);
			if (accDate != null) {
				accDate.setDate(RecordItem.startTime);
				logger.info("start time set to :{} long :{} now long :{}",accDate.date,RecordItem.startTime,System.currentTimeMillis());
			}
		} else {
			// Any failed open, integrity check or decode leaves the activity with no records and a
			// record count of zero.
			records = null;
			recordCount = 0;
		}
		loading = false;
	}

	private void loadFromIppFile(File file) {
		loading = true;
		this.file = file;
		lapCount = 0;
		FileInputStream in = null;
		DataInputStream din = null;
		/* open the new file */
		try {
			in = new FileInputStream(file);
			long size = in.getChannel().size();
			din = new DataInputStream(new BufferedInputStream(in, 8192));
			int res = RecordItem.readIppHeaderVersion(din);

			if (res <= 0) {
				logger.error("IppActivity File bad version code :{} name :{}", res,file.getName());
				modified = true;
			} else {

				int extra_size = RecordItem.getIppHeaderSize(res);
				int record_size = RecordItem.getIppRecordSize(res);
				// Only header versions above 1 have position data.
				hasPosition = res > 1;
				// Records that fit after the header. With a 1000 byte file, an 8 byte header and
				// 16 byte records, this gives 62. The loop below uses it only to spot a short
				// read.
				int expected = (int) ((size - extra_size) / record_size);
				records = new ArrayList<RecordItem>(expected);
				logger.info(
						"IppActivity loadDataFile size :{} Version :{} records :{} extra length :{} record length :{}",
						size, res, expected, extra_size, record_size);
				// Only headers longer than 4 bytes carry a timestamp, so smaller ones skip this
				// read.
				if (extra_size > 4) {
					lastTimestamp = RecordItem.readIppHeaderTimeStamp(din);
				}

				recordCount = 0;
				boolean lap_marker = false;
				boolean hit_end = false;
				while (!hit_end) {
					RecordItem ri = new RecordItem();
					hit_end = !ri.initFromIppStream(din, res);
					if (hit_end) {
						// Ending before the expected count marks the activity modified, which
						// triggers the hex dump at the end of the load.
						if (recordCount < expected) {
							logger.error("Ipp read bad at record count {}",recordCount);
							modified = true;
						}
					} else {
						// a change of lapState between records marks a lap
						if ((firstRecord != null)&&(accDate == null)) {
							lap_marker = (ri.lapState != firstRecord.lapState);
						}
						if (checkAndAdd(ri)) {
							// Logs one record in every 1024.
							if ((recordCount & 1023) == 0)
								logger.info("{}: {}", recordCount, ri.toString());
							recordCount++;
							if (lap_marker) {
								// Lat and lon are multiplied by 1e-6 before the waypoint is built.
								// An altitude of -9999 or below leaves the elevation unset.
								GpxWayPoint wp = new GpxWayPoint(ri.getLat()*1e-06,ri.getLon()*1e-06);
								if (ri.getAltitude() > -9999.0f) {
									wp.setmElev(ri.getAltitude());
								}
								wp.setmName("lap_" + lapCount);
								wp.setmType("lap");
								wp.setmNearestRecordIndex(records.size());
								wp.setmDistanceToRoute(0);
								lapCount++;
								if (waypoints == null) {
									waypoints = new ArrayList<GpxWayPoint>(10);
								}
								waypoints.add(wp);
							}
						}
					}
				}
				logger.debug("IppActivity loadFromIppFile record count :{}", recordCount);
			}
			if (firstRecord != null) {
				logger.trace("final rec :{} : {}",recordCount, firstRecord.toString());
			}
		} catch (FileNotFoundException e) {
			modified = true;
			logger.error("IppActivity File not found error :{}", file.getName(), e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity",
					"loadFromIppFile File not found error", new String[] { "fi :"
							+ file.getPath() });

		} catch (IOException e) {
			modified = true;
			logger.error("TripPlotHelper File error :{}", file.getName(), e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity",
					"loadFromIppFile File error", new String[] { "fi :"
							+ file.getPath() });
		} finally {
			if (in != null) {
				try {
					// Only the file stream is closed. The DataInputStream and BufferedInputStream
					// wrap it and hold no other resource.
					in.close();
				} catch (IOException ex) {
					logger.error("IppActivity File close error :{}", file.getName(), ex);
					AnaliticsWrapper.caughtExceptionHandeler(ex, "IppActivity",
					"loadFromIppFile File close error", new String[] {
							StringUtil.appendFile(file, new StringBuilder("fi :")) });
				}
			}
		}
		if (records != null) {
			records.trimToSize();
			recordCount = records.size();
		} else {
			recordCount = 0;
		}
		if (accDate != null) {
			getLaps();
			// Lap waypoints are built only when the trip has more than one lap.
			if ((lapCursor != null) && (lapCursor.getCount() > 1)) {
				// lap marker
				do {
					long id = lapCursor.getLong(0); // id from lap cursor
													// [0]
					Uri idUri = ContentUris.withAppendedId(
							IpBikeDbProvider.LAPS_URI, id);
					BikeAccDate dlp = new BikeAccDate(application,
							application, idUri);
					try {
						int index = dlp.recordIndex;
						// A lap index past the end is pulled back to the last record. With no
						// records the get throws, and the catch skips only that lap.
						if (index >= records.size()) {
							index = records.size() - 1;
						}
						RecordItem rec = (RecordItem) records.get(index);
						GpxWayPoint wp = new GpxWayPoint(rec.getLat()*1e-06, rec.getLon()*1e-06);
						if (rec.getAltitude() > -9999.0f) {
							wp.setmElev(rec.getAltitude());
						}
						wp.setmName(dlp.getName());
						wp.setmDescription(dlp.description);
						wp.setmType("lap");
						wp.setmNearestRecordIndex(index);
						wp.setmDistanceToRoute(0);
						lapCount++;
						if (waypoints == null) {
							waypoints = new ArrayList<GpxWayPoint>(10);
						}
						waypoints.add(wp);
					} catch (Exception ex) {
						logger.warn("Waypoints from laps error",ex);
					}
				} while (lapCursor.moveToNext()); // while there are more
													// laps
			}
			freeLaps();
		}
		logger.info("Loaded :{} Laps :{} Records :{} Bad records :{}",file.getName(),lapCount,recordCount,badDataCount);
		if (waypoints != null) {
			logger.info("Loaded :{} Waypoints :{}",file.getName(),waypoints.size());
		}
		if (modified) {
			hexdumpFile(file);
		}
		loading = false;
	}
}
