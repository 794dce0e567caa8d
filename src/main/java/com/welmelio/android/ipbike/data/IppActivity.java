package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.ActivityMesgListener;
import com.garmin.fit.BikeProfileMesg;
import com.garmin.fit.CourseMesg;
import com.garmin.fit.CourseMesgListener;
import com.garmin.fit.CoursePointMesg;
import com.garmin.fit.CoursePointMesgListener;
import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.DeveloperDataIdMesg;
import com.garmin.fit.DeveloperField;
import com.garmin.fit.DeviceIndex;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.Factory;
import com.garmin.fit.FieldDescriptionMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FileIdMesgListener;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.HrvMesg;
import com.garmin.fit.HrvMesgListener;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.MesgNum;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.RiderPositionType;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.garmin.fit.TimerTrigger;
import com.welmelio.android.ipbike.BikesList;
import com.welmelio.android.ipbike.FileSelector;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.unithelper.ClimbRateHelper;
import com.welmelio.android.ipbike.unithelper.InclineHelper;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.routematch.RouteData;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import org.apache.commons.lang3.StringUtils;
import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Silences the Android lint warning about SimpleDateFormat built without an explicit Locale, for
 * the whole class.
 */
@SuppressLint("SimpleDateFormat")
public class IppActivity implements RouteData {
	final static Logger logger = LoggerFactory
			.getLogger(IppActivity.class);

    /**
     * "Laufen" is also in runningKeywords, so the same word belongs to both the walking and the
     * running lists.
     */
    private static final String[] walkKeywords = new String[]{
        "walk",
        "walking",
        "spaziergang", 				/* de-de */
        "camminare", 				/* it-IT */
        "\u978d\u5944",
        "걷기", 					/* ko-KR */
        "caminhada", 				/* pt-pt */
        "прогулка",					/* ru-RU */
        "Marche",					/* fr-Fr */
        "wandelen",					/* nl-NL */
        "Laufen",
        "ходене",					/* bg-BG */
        "vaikščiojimas",			/* lt-LT */
        "прогулка",
    };

    private static final String[] hikeKeywords = new String[]{
        "hike",
        "hiking",
        "trek",
        "treking",
        "wandern",			/* de-de */

    };

    /**
     * Puts walk and hike words in one list with its own, shorter set of translations. It is not
     * built from walkKeywords or hikeKeywords, so words added there do not appear here.
     */
    private static final String[] walkingKeywords = new String[]{
        "walk",
        "walking",
        "hike",
        "hiking",
        "trek",
        "treking",
        "laufen",
        "camminare", 				/* it-IT */
        "\u978d\u5944",
        "caminhada", 				/* pt-pt */
        "прогулка",					/* ru-RU */
        "Marche",					/* fr-Fr */

    };

    /**
     * "alpine", "nordic" and "snowboard" also appear in nonCyclingTypes.
     */
    private static final String[] skiingKeywords = new String[]{
        "skiing",
        "ski",
        "alpine",
        "nordic",
        "snowboard",
    };

    /**
     * "ski" and "skiing" are also in skiingKeywords, so these two words belong to both the general
     * and the downhill list.
     */
    private static final String[] downhillSkiKeywords = new String[]{
        "downhill skiing",
        "downhill ski",
        "ski",
        "skiing",
        "alpine ski",
        "skilaufen",			/* de-de */
    };

    private static final String[] crossCountrySkiKeywords = new String[]{
        "cc_skiing",
        "cc_ski",
        "cross country",
        "cross country ski",
        "cc ski",
        "cc clasic",
        "cc skate",
        "nordic ski",
        "skilanglaufen",			/* de-de */
    };

    private static final String[] snowboardKeywords = new String[]{
        "snowboarding",
        "snowboard",
        "snowboarden",			/* de-de */
    };

    /**
     * Exactly the union of iceSkatingKeywords and inlineSkatingKeywords; change them together.
     */
    private static final String[] skatingKeywords = new String[]{
        "skating",
        "skate",
        "rollerblade",
        "roller-blade",
        "inlineskaten",
    };

    /**
     * The same two words open skatingKeywords, so they belong to both the general and the ice
     * list.
     */
    private static final String[] iceSkatingKeywords = new String[]{
        "skating",
        "skate",
    };

    private static final String[] inlineSkatingKeywords = new String[]{
        "rollerblade",
        "roller-blade",
        "inlineskaten",
    };

    private static final String[] swimKeywords = new String[]{
        "swimming",
        "swim",
        "pool",
        "open water",
        "Schwimmen",			/* de-de */
    };

    private static final String[] paddleSportKeywords = new String[]{
        "rowing",
        "row",
        "skull",
        "skulling",
        "canoe",
        "kayak",
        "kitesurf",
        "ocean kayak",
        "rafting",
        "rowing machine",
        "sailing",
        "standup padeling",
        "windsurf",
    };

    private static final String[] rowKeywords = new String[]{
        "rowing",
        "row",
        "skull",
        "skulling",
        "rowing machine",
        "Rudern",			/* de-de */
    };

    private static final String[] canoeKeywords = new String[]{
        "canoe",
        "kayak",
        "ocean kayak",
        "Kajak fahren",			/* de-de */
    };

    private static final String[] canoeingKeywords = new String[]{
        "canoe",
        "Kanu fahren",			/* de-de */
    };

    /**
     * Exactly the union of the cardio, trainingStrengthKeywords, trainingYogaKeywords and flexibilityKeywords
     * lists further down; change them together.
     */
    private static final String[] fitnessKeywords = new String[]{
        "cardio",
        "cardio training",
        "strength",
        "strength training",
        "yoga",
        "flexibility training",
        "flexibility",
    };

    private static final String[] wheelchairKeywords = new String[]{
        "Wheelchair",
        "chair",
    };

    private static final String[] ellipticalKeywords = new String[]{
        "Elliptical",
    };

    private static final String[] crossfitKeywords = new String[]{
        "Crossfit",
    };

    private static final String[] eBikeKeywords = new String[]{
        "EBikeRide",
        "EBike",
    };

    private static final String[] golfKeywords = new String[]{
        "Golf",
    };

    private static final String[] handcycleKeywords = new String[]{
        "Handcycle",
    };

    private static final String[] climbingKeywords = new String[]{
        "RockClimbing",
        "Climbing",
    };

    private static final String[] sailKeywords = new String[]{
        "sail",
        "Sailing",
    };

    private static final String[] skateboardKeywords = new String[]{
        "SkateBoard",
        "SkateBoarding",
    };

    private static final String[] soccerKeywords = new String[]{
        "Soccer",
    };

    private static final String[] stairStepperKeywords = new String[]{
        "StairStepper",
        "Stepper",
    };

    private static final String[] standUpPaddlingKeywords = new String[]{
        "StandUpPaddling",
        "PaddleBoard",
    };

    private static final String[] surfingKeywords = new String[]{
        "Surfing",
    };

    private static final String[] velomobileKeywords = new String[]{
        "Velomobile",
    };

    private static final String[] virtualRideKeywords = new String[]{
        "VirtualRide",
    };

    private static final String[] virtualRunKeywords = new String[]{
        "VirtualRun",
    };

    private static final String[] yogaKeywords = new String[]{
        "Yoga",
    };

    private static final String[] backcountrySkiKeywords = new String[]{
        "backcountry ski",
        "Skitouren",			/* de-de */
    };

    private static final String[] iceSkateKeywords = new String[]{
        "ice skate",
        "eislaufen",			/* de-de */
    };

    private static final String[] inlineSkateKeywords = new String[]{
        "inline skate",
        "roller blade",
        "blade",
    };

    private static final String[] rollerSkiKeywords = new String[]{
        "roller ski",
        "rollski",
    };

    private static final String[] windsurfKeywords = new String[]{
        "windsurf session",
        "windsurf",
    };

    private static final String[] kitesurfKeywords = new String[]{
        "kitesurf session",
        "kitesurf",
    };

    private static final String[] workoutKeywords = new String[]{
        "workout",
        "gym",
        "weights",
        "Strength",
        "circutes",
    };

    private static final String[] snowshoeKeywords = new String[]{
        "snowshoe",
        "Schneeschuhwanderung",							/* de-de */
    };

    private static final String[] cyclingKeywords = new String[]{
        "ride",
        "bike",
        "biking",
        "cycle",
        "cycling",
        "spin",
        "Rennrad fahren",		/* de-de */
        "ciclismo", 			/* it-IT */
        "\u587e\u621a\u9069\u5143",
        "bicicleta de estrada",		/* pt-pt */
        "велосипед",			/* ru-RU */
        "Vélo route",			/* fr-FR */
    };

    private static final String[] mountainBikeKeywords = new String[]{
        "mtb",
        "mtbo",
        "mountain bike",
        "mountain bikeing",
        "Mountainbike fahren",		/* de-de */
        "\u81f3\u7126 \u5207\u7a7f\u6697 \u5c55\u5944",
        "bicicleta de montanha",					/* pt-pt */
        "горный байк",					/* ru-RU */
        "Vtt",					/* fr-FR */
    };

    /**
     * Spelled out rather than built from the narrower lists. It holds every entry of
     * cyclingKeywords, mountainBikeKeywords, indoorCyclingKeywords, cyclocrossKeywords and
     * trackCyclingKeywords, so a word added to one of those has to be added here by hand to stay
     * in step.
     */
    private static final String[] allCyclingKeywords = new String[]{
        "ride",
        "bike",
        "biking",
        "cycle",
        "cycling",
        "mtb",
        "mtbo",
        "spin",
        "cycling indoors",
        "cyclocross",
        "xc",
        "mountain bike",
        "mountain bikeing",
        "rollers",
        "spinning",
        "trainer",
        "turbo",
        "gravel",
        "track cycling",
        "Radfahrt",				/* de-de */
        "Rennrad fahren",		/* de-de */
        "Mountainbike fahren",	/* de-de */
        "ciclismo", 			/* it-IT */
        "\u81f3\u7126 \u5207\u7a7f\u6697 \u5c55\u5944",
        "bicicleta de montanha",/* pt-pt */
        "\u587e\u621a\u9069\u5143",
        "bicicleta de estrada",	/* pt-pt */
        "горный байк",			/* ru-RU */
        "велосипед",			/* ru-RU */
        "Vélo route",			/* fr-FR */
        "Vtt",					/* fr-FR */
        "fietsen",              /* nl-NL */
        "mountainbiken",        /* nl-NL */
        "планинско кол.",       /*bg-BG*/
        "колоездене",			/* bg-BG */
        "산악 자전거 타기",	/* ko-KR */
		"싸이클링",	/* ko-KR */
        "kalnų dviračiai",       /* lt-LT */
        "plentiniai dviračiai",	/* lt-LT */
        "горный велосипед",             /* ru-RU */
        "велосипед",                    /* ru-RU */
    };

    /**
     * "track", "trail" and "treadmill" also appear in runSubtypeKeywords, and "trail" and "track"
     * in trailRunKeywords and trackRunningKeywords, so one name can fall into several running
     * lists at once.
     */
    private static final String[] runningKeywords = new String[]{
        "run",
        "running",
        "running trail",
        "trail running",
        "fell running",
        "fell",
        "jog",
        "o",
        "orienteer",
        "orienteering",
        "hashing",
        "track",
        "trail",
        "treadmill",
        "Joggen",		/* de-de */
        "Laufen",		/* de-de */
        "Lauf",			/* de-de */
        "corsa",		/* it-IT */
        "\u542b\u8ed2\u5944",
        "corrida",		/* pt-pt */
        "бег",			/* ru-RU */
        "Course à pieds",			/* fr-FR */
        "hardlopen",	/* nl-NL */
        "бягане",		/* bg-BG */
        "달리기",		/* ko-KR */
        "bėgiojimas",   /* lt-LT */
        "бег",
    };

    private static final String[] brickKeywords = new String[]{
        "Brick",
    };

    private static final String[] crossTrainKeywords = new String[]{
        "Cross Train",
    };

    private static final String[] raceKeywords = new String[]{
        "Race",
    };

    private static final String[] dayOffKeywords = new String[]{
        "day off",
    };

    private static final String[] strengthKeywords = new String[]{
        "Strength",
        "weights",
        "gewichtstraining",		/* de-de */
    };

	/**
	 * Overlaps workoutKeywords on "workout", "gym", "weights" and "circutes", and
	 * CARDIO_MACHINE_ACTIVITY_NAMES on most of its machine words.
	 */
	private static final String[] gymKeywords = new String[] {
		"aerobics",
		"elliptical",
		"plyometrics",
		"stair climber",
		"stationary bike",
		"strength",
		"stretching",
		"weights",
		"workout",
        "gym",
        "circutes",
        "yoga",
	};

	private static final String[] runSubtypeKeywords = new String[] {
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
		"treadmill",
	};

	private static final String[] bikeTypeKeywords = new String[]{
		"hills",
		"indoors",
		"intervals",
		"mountain",
		"race",
		"road",
		"rollers",
		"spinning",
		"track",
		"trainer",
	};

	private static final String[] swimmingTypeKeywords = new String[]{
		"open water",
		"pool",
		"race",
	};

	private static final String[] hikeSubtypeKeywords = new String[]{
		"geocaching",
		"hiking",
		"nordic",
		"photography",
		"snowshoe",
		"treadmill",
	};

	/**
	 * Shares "alpine", "nordic" and "snowboard" with skiingKeywords, and "nordic" with
	 * hikeSubtypeKeywords.
	 */
	private static final String[] nonCyclingTypes = new String[]{
		"alpine",
		"nordic",
		"roller",
		"snowboard",
	};


	/**
	 * The same entries as paddleSportKeywords minus the four rowing words at its head. "rowing
	 * machine" stays in both, and is also in rowKeywords and CARDIO_MACHINE_ACTIVITY_NAMES.
	 */
	private static final String[] paddleSubtypeKeywords = new String[]{
        "canoe",
        "kayak",
        "kitesurf",
        "ocean kayak",
        "rafting",
        "rowing machine",
        "sailing",
        "standup padeling",
        "windsurf",
	};

	private static final String[] boardSubtypeKeywords = new String[]{
		"board", "ice", "inline", "race", "track",
	};

	/**
	 * Shares "spinning" with allCyclingKeywords, "treadmill" with the running lists and "rowing
	 * machine" with the rowing and paddle lists.
	 */
	private static final String[] CARDIO_MACHINE_ACTIVITY_NAMES = new String[]{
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
        "yoga",
	};

	// Cycling related sub-strings:
	private static final String[] spinKeywords = new String[]{
        "spin",
    };

	private static final String[] indoorCyclingKeywords = new String[]{
        "trainer",
        "cycling indoors",
        "turbo",
        "rollers",
    };

	/**
	 * Holds the same entries as cyclingKeywords without "spin", which sits in its own list above.
	 */
	private static final String[] roadCyclingKeywords = new String[]{
        "ride",
        "bike",
        "biking",
        "cycle",
        "cycling",
        "Rennrad fahren",		/* de-de */
        "ciclismo", 			/* it-IT */
        "\u587e\u621a\u9069\u5143",
        "bicicleta de estrada",		/* pt-pt */
        "велосипед",			/* ru-RU */
        "Vélo route",			/* fr-FR */
    };

	private static final String[] cyclocrossKeywords = new String[]{
        "cyclocross",
        "xc",
	};

	private static final String[] gravelKeywords = new String[]{
        "gravel",
        "gravel cycling",
    };

	private static final String[] trackCyclingKeywords = new String[]{
        "track cycling",
    };

	// Fitness related:
	private static final String[] cardioKeywords = new String[]{
		"cardio",
		"cardio training",
	};

	private static final String[] trainingStrengthKeywords = new String[]{
		"strength",
		"strength training",
	};

	private static final String[] trainingYogaKeywords = new String[]{
		"yoga",
	};

	private static final String[] flexibilityKeywords = new String[]{
		"flexibility training",
		"flexibility",
	};

	// Running related:
	private static final String[] indoorRunningKeywords = new String[]{
		"running indoors",
	};

	private static final String[] streetRunningKeywords = new String[]{
		"running street",
	};

	/**
	 * Every entry except the capitalised "Orienteering" also appears in runningKeywords.
	 */
	private static final String[] trailRunKeywords = new String[]{
		"trail",
		"trail running",
		"trail",
		"fell running",
		"fell",
		"Orienteering",
		"hashing",
	};

	private static final String[] trackRunningKeywords = new String[]{
		"track running",
		"track",
	};

    public IpBikeApplication application = null;
	boolean hasRadar;
	boolean hasPedalDynamics;
	boolean gotPowerPhase;
	boolean hasPedalCenterOffset;
	boolean gotRiderPosition;
	boolean gotTorqueBarycenter;
	boolean hasRunningDynamics;
	boolean gotStryd;
	boolean hasCoreTemp;
	boolean hasTirePressure;
	boolean hasFlagK;
	public int minLat;
	public int maxLat;
	public int minLon;
	public int maxLon;
	/**
	 * Raw ArrayList, so the compiler does not check element types; both lists start null.
	 */
	ArrayList waypoints = null;
	ArrayList<RecordItem> records = null;
	
	int defaultRecordType;
    int markerIndex;
    long defaultRecordTime;
    int currentIndex;
    int lapCount;
    com.garmin.fit.File cursorPosition;
    long lastTimestamp;
    int recordCount;
    boolean loading;
    boolean hasPosition;
    boolean hasAltitudeRange;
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
    boolean hasForkDamping;
    boolean hasShockDamping;
    RecordItem lastAcceptedRecord = null;
    RecordItem lastRecord = null;
    BikeAccDate accDate = null;
    Cursor lapCursor = null;
    File file = null;
	int badDataCount = 0;
	int timeBase = 0;
    public boolean modified;
    /**
     * Static, so one value is shared by every IppActivity.
     */
    private static IppActivity sRideHistory = null;

    /**
     * Field initializers run before this body no matter where they appear in the class, so
     * distanceBase and startTime already hold -1 and 0 when reset() runs, and anything reset()
     * assigns to them wins.
     */
    public IppActivity() {
        reset();
    }

    /**
     * Starts at -1: no distance base is set yet.
     */
    public int distanceBase = -1;

    public long startTime = 0;

    /**
     * Reads a GPX file into records and waypoints. Track points take priority over route points.
     * The loading flag is true only while this method runs.
     */
    private void LoadGpx(File file) {

        loading = true;
        this.file = file;

        records = new ArrayList(100);
        XmlPullParserFactory pullParserFactory;
        XmlPullParser parser;

        FileInputStream in_s = null;
        // Set only once more than one record has been loaded.
        boolean ok = false;
        // record the next point is compared with, and the last one accepted
        RecordItem prevRecord = null;
        RecordItem lastRecord = null;

        try {

            // The initial values act as "not seen" markers. Elevation is tested against -9999 for
            // waypoints and -99999 for records, temperature against -999, and hr and cadence
            // against 0.
            double this_ele = -100000.0;
            double this_lat = -1.0;
            double this_lon = -1.0;
            double this_hr = -1.0;
            double this_cadence = -1.0;
            double this_temp = -999.0;
            double route_distance = 0.0;
            String this_name = null;
            String this_desc = null;
            String this_cmt = null;
            String this_sym = null;
            String this_type = null;
            long this_time = -1;
            long start_time = -1;
            GeoPoint last_geo_point = null;
            // Parser states: 0 outside gpx, 1 inside gpx, 2 in trk, 3 in rte, 4 in trkpt, 5 in
            // rtept, 6 in wpt. Elements are only recognised in the state that expects them.
            int gpx_state = 0;
            boolean seen_route = false;
            int bad_count = 0;
            boolean is_track = false;
            int pt_count = 0;

            logger.debug("LoadGpx {}",file.getAbsolutePath());
            pullParserFactory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name without its prefix, so extension
            // elements such as a prefixed hr, cad or atemp still match the plain names below.
            pullParserFactory.setNamespaceAware(true);
            parser = pullParserFactory.newPullParser();
            in_s = new FileInputStream(file);
            // The 8 KiB buffer wraps the file stream. A null encoding lets the parser take it from
            // the XML declaration.
            parser.setInput(new BufferedInputStream(in_s, 8 * 1024), null);

            int eventType = parser.getEventType();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));

            while (eventType != XmlPullParser.END_DOCUMENT) {
                RecordItem rec;
                String tag;
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    switch (gpx_state) {
                        case 0:
                            // look for gpx
                            if ((tag.compareTo("gpx") == 0)) {
                                // found
                                logger.info("LoadGpx :GPX");
                                gpx_state = 1;
                            } else {
                                logger.warn("UNKNOWEN START_TAG unknown {}", tag);
                            }
                            break;
                        case 1:
                            // look for trk, rte or wpt
                            if ((tag.compareTo("trk") == 0)) {
                                // found
                                if (seen_route) {
                                    logger.info("load gpx seen route now getting track for {}",file.getName());
                                    BikeAccDate keepAccDate = accDate;
                                    ArrayList keepWaypoints = waypoints;
                                    reset();
                                    // reset() also clears what the track still needs.
                                    accDate = keepAccDate;
                                    waypoints = keepWaypoints;
                                    this.file = file;
                                    loading = true;
                                    records = new ArrayList(100);
                                    // The track starts afresh, not joined on to the route's last point.
                                    lastRecord = null;
                                    last_geo_point = null;
                                    route_distance = 0.0;
                                    seen_route = false;
                                }
                                gpx_state = 2;
                            } else if ((tag.compareTo("rte") == 0) && (!is_track)) {
                                // found
                                gpx_state = 3;
                            } else if ((tag.compareTo("wpt") == 0)) {
                                // wpt
                                try {
                                    // If lat or lon is missing or not numeric, the previous value
                                    // is kept (initially -1) and the waypoint is still added.
                                    this_lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                                    this_lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                                } catch (NumberFormatException e) {
                                } catch (NullPointerException e) {
                                }
                                // Waypoint text fields are cleared at each wpt start so one
                                // waypoint's name or comment is never copied to the next.
                                gpx_state = 6;
                                this_desc = null;
                                this_sym = null;
                                this_type = null;
                                this_name = null;
                                this_cmt = null;
                            } else {
                                logger.debug("GPX START_TAG unknown {}", tag);
                            }
                            break;
                        case 2:
                            // trk
                            if ((tag.compareTo("trkpt") == 0)) {
                                // trkpt
                                try {
                                    // A missing or unparsable lat/lon leaves the previous point's
                                    // coordinates in place rather than skipping the point.
                                    this_lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                                    this_lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                                } catch (NumberFormatException e) {
                                } catch (NullPointerException e) {
                                }
                                gpx_state = 4;
                            } else if ((tag.compareTo("name") == 0)) {
                                // name
                                String name = null;
                                // Text is read only if it directly follows the start tag. An empty
                                // element leaves the name unchanged.
                                if (parser.next() == XmlPullParser.TEXT) {
                                    name = parser.getText();
                                    if (name != null) {
                                        logger.info("LoadGpx Name '{}'", name);
                                        // accDate may be null, in which case the name is only
                                        // logged.
                                        if (accDate != null) {
                                            accDate.setName(name);
                                        }
                                    }

                                }

                            } else if ((tag.compareTo("desc") == 0)) {
                                String desc = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    desc = parser.getText();
                                    if (desc != null) {
                                        logger.info("LoadGpx Desc '{}'", desc);
                                        if (accDate != null) {
                                            accDate.mDescription = desc;
                                        }
                                    }

                                }

                            }
                            break;
                        case 3:
                            // rte
                            if ((tag.compareTo("rtept") == 0) || (tag.compareTo("gpxx:rpt") == 0) || (tag.compareTo("rpt") == 0)) {
                                // rtept
                                try {
                                    this_lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                                    this_lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                                } catch (NumberFormatException e) {
                                } catch (NullPointerException e) {
                                }
                                gpx_state = 5;
                            } else if ((tag.compareTo("name") == 0)) {
                                String name = null;
                                // name
                                if (parser.next() == XmlPullParser.TEXT) {
                                    name = parser.getText();
                                    if (name != null) {
                                        logger.info("LoadGpx Name {}", name);
                                        if (accDate != null) {
                                            accDate.setName(name);
                                        }
                                    }

                                }

                            } else if ((tag.compareTo("desc") == 0)) {
                                String desc = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    desc = parser.getText();
                                    if (desc != null) {
                                        logger.info("LoadGpx Desc {}", desc);
                                        if (accDate != null) {
                                            accDate.mDescription = desc;
                                        }
                                    }

                                }

                            }
                            break;
                        case 4:
                            // trkpt
                        case 5: {
                            // rtept
                            String data = "";
                            if ((tag.compareTo("ele") == 0)) {
                                // ele
                                try {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        data = parser.getText();
                                        if (data != null) {
                                            this_ele = Double.parseDouble(data);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    // bad_count grows on every problem, but only the first 20 are
                                    // logged, which keeps a badly broken file from flooding the
                                    // log.
                                    if (bad_count < 20) {
                                        logger.error("ParseException with ele '{}'", data, e);
                                    }
                                    bad_count++;
                                } catch (NullPointerException e) {
                                    if (bad_count < 20) {
                                        logger.error("NullPointerException with ele '{}'", data, e);
                                    }
                                    bad_count++;
                                }

                            } else if ((tag.compareTo("time") == 0)) {
                                // time
                                try {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        data = parser.getText();
                                        if (data != null) {
                                            boolean have_ms = false;
                                            // A time with a fractional part needs the millisecond
                                            // pattern. Both patterns want a literal Z in UTC, so
                                            // times with a numeric offset throw ParseException and
                                            // are counted as bad.
                                            have_ms = data.contains(".");
                                            if (have_ms) {
                                                Date dateTime = null;
                                                dateTime = dateFormat2.parse(data);
                                                this_time = dateTime.getTime();
                                            } else {
                                                Date dateTime = null;
                                                dateTime = dateFormat.parse(data);
                                                this_time = dateTime.getTime();
                                            }
                                            // The first time parsed fixes start_time and the
                                            // activity date. Every later record time is relative
                                            // to it.
                                            if (start_time < 0) {
                                                logger.info("Setting start_time :{} from '{}'", this_time, data);
                                                if (accDate != null) {
                                                    accDate.setDate(this_time);
                                                    logger.info("mRideData start_time :{}", accDate.mDate);
                                                }
                                                start_time = this_time;
                                            }

                                        }
                                    }
                                } catch (ParseException e) {
                                    if (bad_count < 20) {
                                        logger.error("ParseException with time '{}'", data, e);
                                    }
                                    bad_count++;
                                } catch (NullPointerException e) {
                                    if (bad_count < 20) {
                                        logger.error("NullPointerException with time '{}'", data, e);
                                    }
                                    bad_count++;
                                }

                            } else if ((tag.compareTo("hr") == 0)) {
                                // hr
                                try {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        data = parser.getText();
                                        if (data != null) {
                                            this_hr = Double.parseDouble(data);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    if (bad_count < 20) {
                                        logger.error("ParseException with hr '{}'", data, e);
                                    }
                                    bad_count++;
                                } catch (NullPointerException e) {
                                    if (bad_count < 20) {
                                        logger.error("NullPointerException with hr '{}'", data, e);
                                    }
                                    bad_count++;
                                }

                            } else if ((tag.compareTo("cad") == 0)) {
                                // cad
                                try {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        data = parser.getText();
                                        if (data != null) {
                                            this_cadence = Double.parseDouble(data);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    if (bad_count < 20) {
                                        logger.error("ParseException with cad '{}'", data, e);
                                    }
                                    bad_count++;
                                } catch (NullPointerException e) {
                                    if (bad_count < 20) {
                                        logger.error("NullPointerException with cad '{}'", data, e);
                                    }
                                    bad_count++;
                                }

                            } else if ((tag.compareTo("atemp") == 0)) {
                                // temp
                                try {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        data = parser.getText();
                                        if (data != null) {
                                            this_temp = Double.parseDouble(data);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    if (bad_count < 20) {
                                        logger.error("ParseException with temp '{}'", data, e);
                                    }
                                    bad_count++;
                                } catch (NullPointerException e) {
                                    if (bad_count < 20) {
                                        logger.error("NullPointerException with temp '{}'", data, e);
                                    }
                                    bad_count++;
                                }

                            }

                            break;
                        }
                        case 6:
                            // wpt
                            if ((tag.compareTo("name") == 0)) {
                                String name = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    name = parser.getText();
                                    if (name != null) {
                                        this_name = name;
                                    }
                                }
                            } else if ((tag.compareTo("desc") == 0)) {
                                String desc = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    desc = parser.getText();
                                    if (desc != null) {
                                        this_desc = desc;
                                    }
                                }
                            } else if ((tag.compareTo("cmt") == 0)) {
                                String cmt = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    cmt = parser.getText();
                                    if (cmt != null) {
                                        this_cmt = cmt;
                                    }
                                }
                            } else if ((tag.compareTo("sym") == 0)) {
                                String sym = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    sym = parser.getText();
                                    if (sym != null) {
                                        this_sym = sym;
                                    }
                                }
                            } else if ((tag.compareTo("type") == 0)) {
                                String type = null;
                                if (parser.next() == XmlPullParser.TEXT) {
                                    type = parser.getText();
                                    if (type != null) {
                                        this_type = type;
                                    }
                                }
                            } else if ((tag.compareTo("ele") == 0)) {
                                // ele
                                String data = "";
                                try {
                                    if (parser.next() == XmlPullParser.TEXT) {
                                        data = parser.getText();
                                        if (data != null) {
                                            this_ele = Double.parseDouble(data);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    if (bad_count < 20) {
                                        logger.error("ParseException with ele '{}'", data, e);
                                    }
                                    bad_count++;
                                }

                            }
                            break;
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    tag = parser.getName();
                    boolean add_wpt = false;
                    boolean add = false;
                    switch (gpx_state) {
                        case 1:
                            // end of gpx
                            if (tag.compareTo("gpx") == 0) {
                                logger.debug("LoadGpx :UNKNOWEN");
                                gpx_state = 0;
                            }
                            break;
                        case 2:
                            // end of trk
                            if (tag.compareTo("trk") == 0) {
                                logger.debug("LoadGpx :GPX");
                                gpx_state = 1;
                                is_track = true;
                            }
                            break;
                        case 3:
                            // end of rte, then also checks for a trkpt end
                            if (tag.compareTo("rte") == 0) {
                                logger.debug("LoadGpx :GPX");
                                gpx_state = 1;
                                seen_route = true;
                            }
                        case 4:
                            // trkpt
                            if (tag.compareTo("trkpt") == 0) {
                                add = true;
                                gpx_state = 2;
                            }
                            break;
                        case 5:
                            // rtept
                            if ((tag.compareTo("rtept") == 0) || (tag.compareTo("gpxx:rpt") == 0) || (tag.compareTo("rpt") == 0)) {
                                add = true;
                                gpx_state = 3;
                            }
                            break;
                        case 6:
                            // wpt
                            if (tag.compareTo("wpt") == 0) {
                                add_wpt = true;
                                gpx_state = 1;
                            }
                            break;
                        default:
                            break;
                    }

                    // Waypoints are collected whether or not any track or route points exist. The
                    // list is created on the first one.
                    if (add_wpt) {
                        if (waypoints == null) {
                            waypoints = new ArrayList(10);
                        }
                        GpxWayPoint wp = new GpxWayPoint(this_lat,this_lon);

                        // Elevation is set only if the waypoint had a parsable ele, since the
                        // marker value is far below -9999.
                        if (this_ele > -9999) {
                            wp.setmElev(this_ele);
                        }
                        if (this_name != null) {
                            wp.setmName(this_name);
                        }
                        if (this_desc != null) {
                            wp.setmDescription(this_desc);
                        }
                        if (this_cmt != null) {
                            wp.setmComent(this_cmt);
                        }
                        if (this_sym != null) {
                            wp.setmSym(this_sym);
                        }
                        if (this_type != null) {
                            wp.setmType(this_type);
                        }
                        waypoints.add(wp);
                        this_ele = -100000.0;
                    }

                    if (add) {
                        pt_count++;
                        // Degrees become integer microdegrees, truncated toward zero. For example,
                        // 51.5 gives 51500000 and -0.1234567 gives -123456.
                        int lat = (int) (this_lat * 1000000);
                        int lon = (int) (this_lon * 1000000);

                        rec = new RecordItem();

                        rec.setLat(lat);
                        rec.setLon(lon);

                        // For the first point, prevRecord is the new record itself. Its time
                        // becomes its own previous value plus 1, and delta_t below is 0, so its
                        // speed is 0.
                        if (lastRecord == null) {
                            prevRecord = rec;
                            lastRecord = rec;
                        }

                        if (this_time > 0) {
                            long t = this_time - start_time;
                            if (t > 0) {
                                rec.setTimeStamp((int) (t / 1000));
                                // Seconds are measured from the first parsed time. A point that
                                // goes backwards or jumps more than 604800 s (7 × 24 × 3600, one
                                // week) is placed 1 s after the previous record instead, so
                                // timestamps never decrease.
                                if ((rec.getTimeStamp() < prevRecord.getTimeStamp()) || ((rec.getTimeStamp() - prevRecord.getTimeStamp()) > 604800)) {
                                    rec.setTimeStamp(prevRecord.mTimeStamp + 1);
                                }
                            } else {
                                rec.setTimeStamp(prevRecord.mTimeStamp + 1);
                            }
                        } else {
                            rec.setTimeStamp(prevRecord.mTimeStamp + 1);
                        }
                        if (this_ele > -99999) {
                            rec.setAltitude((float) this_ele);
                        } else {
                            rec.setAltitude(prevRecord.mAltitude);
                        }

                        if (this_hr > 0) {
                            rec.setHr((short) this_hr);
                        }
                        if (this_cadence > 0) {
                            rec.setCadence((short) this_cadence);
                        }

                        if (this_temp > -999) {
                            rec.setTemp((float) this_temp);
                        }

                        GeoPoint this_point = new GeoPoint(lat, lon);
                        // The first point is measured against itself, so its distance step is 0.
                        if (last_geo_point == null) {
                            last_geo_point = this_point;
                        }
                        // route_distance keeps the fraction. Each record stores the running total
                        // truncated to int.
                        double delta_d = this_point.distanceToAsDouble(last_geo_point);
                        route_distance = route_distance + delta_d;
                        rec.setDistance((int) route_distance);

                        // Speed is the distance step divided by whole seconds between records.
                        // When the step is 0 s, as for the first point or equal seconds, speed is
                        // set to 0 to avoid dividing by zero.
                        int delta_t = rec.mTimeStamp - prevRecord.mTimeStamp;
                        if (delta_t > 0) {
                            float speed = (float) (delta_d / delta_t);
                            rec.setSpeed(speed);
                        } else {
                            rec.setSpeed(0);
                        }

                        // The point is accepted only if checkAndAddMinDistance returns true. Only
                        // then do lastRecord and last_geo_point advance, so the next step is
                        // measured from the last accepted point.
                        if (checkAndAddMinDistance(rec, prevRecord, delta_d)) {
                            lastRecord = rec;
                            last_geo_point = this_point;
                        } else {
                            if (bad_count < 20) {
                                logger.error("checkAndAdd bad :{}", rec);
                            }
                            bad_count++;
                        }
                        // This logs whenever the list size is a multiple of 1024, including 0. It
                        // can repeat for the same size when points are rejected.
                        if ((records.size() & 1023) == 0) {
                            logger.info("LoadGpx {} :{}", records.size(), lastRecord);
                        }

                        // Only elevation, hr, cadence and time are cleared per point. lat, lon and
                        // temp carry over, so a point missing them keeps the previous point's
                        // values.
                        this_ele = -100000.0;
                        this_hr = -1.0;
                        this_cadence = -1.0;
                        this_time = -1;
                    }

                }
                eventType = parser.next();
                // prevRecord is resynced to the last accepted record after every parser event, so
                // rejected points are never used as the base for timestamps, altitude or speed.
                prevRecord = lastRecord;
            }

            int record_count = records.size();
            // The load succeeds only with at least two records. With zero or one record, or after
            // a parse or IO failure, ok stays false and reset() runs below.
            if (record_count > 1) {
                matchRecordsToWaypoints();
                ok = true;
                int max_name_n = 0;
                int max_cmt_n = 0;
                int max_desc_n = 0;
                logger.info("LoadGpx {} :{}", records.size(), lastRecord);
                logger.info("LoadGpx size {} pt_count {} '{}'", new Object[] { records.size(), pt_count, file.getAbsolutePath() });
                if ((waypoints != null) && (waypoints.size() > 0)) {
                    logger.info("LoadGpx have {} mWaypoints.", waypoints.size());

                    // The length scan is only run when waypoint logging is enabled, and it only
                    // feeds the log line.
                    if (sLogWaypoints) {
                        for (int i = 0; i < waypoints.size(); i++) {
                            GpxWayPoint wp = (GpxWayPoint) waypoints.get(i);
                            logger.info("{} : {}", i, wp);
                            if ((wp.getmName() != null) && (wp.getmName().length() > max_name_n)) {
                                max_name_n = wp.getmName().length();
                            }
                            if ((wp.getmDescription() != null) && (wp.getmDescription().length() > max_desc_n)) {
                                max_desc_n = wp.getmDescription().length();
                            }
                            if ((wp.getmComent() != null) && (wp.getmComent().length() > max_cmt_n)) {
                                max_cmt_n = wp.getmComent().length();
                            }
                        }
                        logger.info("Max_name {} max_cmt {} max_desc {}", new Object[] { max_name_n, max_cmt_n, max_desc_n });
                    }
                }
            }

        } catch (XmlPullParserException e) {
            logger.info("Failed in parsing XML file :{}", file.getPath(), e);
        } catch (IOException e) {
            logger.info("Failed in parsing XML file :{}", file.getPath(), e);
        } finally {
            // The stream is closed whatever happened, including when parsing threw. A close
            // failure is only logged.
            if (in_s != null) {
                try {
                    in_s.close();
                } catch (IOException e) {
                    logger.error("IOError closing file", e);
                }
            }
        }

        // trimToSize releases the spare capacity from the initial 100 and any growth. recordCount
        // reflects the list as it stands after loading.
        if (records != null) {
            records.trimToSize();
            recordCount = records.size();
        } else {
            recordCount = 0;
        }
        loading = false;
        // On failure, reset() runs after recordCount has already been set from the partial list.
        if (!ok) {
            reset();
            logger.error("LoadGpx bad for file :{}", file.getPath());
        }
    }

    boolean loaded;
    boolean cancelled;
    public int status;
    boolean hasDistance;
    ArrayList laps;

    /**
     * A null category maps to "Other", the same result as a category that matches none of the
     * lists.
     */
    private String categoryToOpenFitApiType(String category) {
		if(category == null){
			return "Other";
		} else {
			ArrayList<CattagoryType> catList = new ArrayList<CattagoryType>();
			catList.add(new CattagoryType(allCyclingKeywords,"Cycling"));
			catList.add(new CattagoryType(runningKeywords,"Running"));
			catList.add(new CattagoryType(walkingKeywords,"Walking"));
			catList.add(new CattagoryType(skiingKeywords,"Skiing"));
			catList.add(new CattagoryType(skatingKeywords,"Skating"));
			catList.add(new CattagoryType(swimKeywords,"Swimming"));
			catList.add(new CattagoryType(paddleSportKeywords,"Rowing"));
		    	// matchedOther is a static flag on CattagoryType, so it must be read straight
		    	// after this call, before any other match runs.
		    	String catString = CattagoryType.GetBestMatchOrOther(category,catList,2);
		    	if(CattagoryType.sIsOther){
		    		return "Other";
		    	}
			return catString;
		}
    }

	private Object categoryToPwxSport(String category) {
    	if(category == null){
    		return "Other";
    	} else {
    		ArrayList<CattagoryType> catList = new ArrayList<CattagoryType>();
    		catList.add(new CattagoryType(cyclingKeywords,"Bike"));
    		catList.add(new CattagoryType(runningKeywords,"Run"));
    		catList.add(new CattagoryType(walkingKeywords,"Walk"));
    		catList.add(new CattagoryType(swimKeywords,"Swim"));
    		catList.add(new CattagoryType(brickKeywords,"Brick"));
    		catList.add(new CattagoryType(crossTrainKeywords,"Cross train"));
    		catList.add(new CattagoryType(raceKeywords,"Race"));
    		catList.add(new CattagoryType(dayOffKeywords,"Day Off"));
    		catList.add(new CattagoryType(mountainBikeKeywords,"Mountain Bike"));
    		catList.add(new CattagoryType(strengthKeywords,"Strength"));
    		catList.add(new CattagoryType(crossCountrySkiKeywords,"XC Ski"));
    		catList.add(new CattagoryType(paddleSportKeywords,"Rowing"));
    		String catString = CattagoryType.GetBestMatchOrOther(category,catList,2);
    		if(CattagoryType.sIsOther){
    			return "Other";
    		}
    		return catString;
    	}
	}

	/**
	 * This is the only category mapping that is public and static. It uses no instance state.
	 */
	public static String categoryToRunKeeperType(String category) {
    	if(category == null){
    		return "Other";
    	} else {
    		ArrayList<CattagoryType> catList = new ArrayList<CattagoryType>();
    		catList.add(new CattagoryType(runningKeywords,"Running"));
    		catList.add(new CattagoryType(cyclingKeywords,"Cycling"));
    		catList.add(new CattagoryType(mountainBikeKeywords,"Mountain Biking"));
    		catList.add(new CattagoryType(walkKeywords,"Walking"));
    		catList.add(new CattagoryType(hikeKeywords,"Hiking"));
    		catList.add(new CattagoryType(downhillSkiKeywords,"Downhill Skiing"));
    		catList.add(new CattagoryType(crossCountrySkiKeywords,"Cross-Country Skiing"));
    		catList.add(new CattagoryType(snowboardKeywords,"Snowboarding"));
    		catList.add(new CattagoryType(skatingKeywords,"Skating"));
    		catList.add(new CattagoryType(swimKeywords,"Swimming"));
    		catList.add(new CattagoryType(wheelchairKeywords,"Wheelchair"));
    		catList.add(new CattagoryType(paddleSportKeywords,"Rowing"));
    		catList.add(new CattagoryType(ellipticalKeywords,"Elliptical"));
    		String catString = CattagoryType.GetBestMatchOrOther(category,catList,2);
    		if(CattagoryType.sIsOther){
    			return "Other";
    		}
    		return catString;
    	}
	}

	/**
	 * Unlike the other mappings, an unmatched category keeps its text as "Other:" followed by the
	 * category. A matched one is refined with a subtype from the keyword list for its type.
	 */
	private String categoryToSportsTracksType(String category,String subType) {
    	if(category == null){
    		return "Other";
    	} else {
    		ArrayList<CattagoryType> catList = new ArrayList<CattagoryType>();
    		catList.add(new CattagoryType(allCyclingKeywords,"Cycling"));
    		catList.add(new CattagoryType(runningKeywords,"Running"));
    		catList.add(new CattagoryType(walkingKeywords,"Walking"));
    		catList.add(new CattagoryType(skiingKeywords,"Skiing"));
    		catList.add(new CattagoryType(skatingKeywords,"Skating"));
    		catList.add(new CattagoryType(swimKeywords,"Swimming"));
    		catList.add(new CattagoryType(paddleSportKeywords,"Rowing"));
    		catList.add(new CattagoryType(gymKeywords,"Gym"));
    		String catString = CattagoryType.GetBestMatchOrOther(category,catList,2);
    		if(CattagoryType.sIsOther){
    			return "Other:" + category;
    		}
    		if (catString.equals("Cycling")){
    			catString = getSubCatagory(catString, bikeTypeKeywords, category, subType);
    	    } else if (catString.equals("Running")){
    	    	catString = getSubCatagory(catString, runSubtypeKeywords, category, subType);
    	    } else if (catString.equals("Walking")){
    	    	catString = getSubCatagory(catString, hikeSubtypeKeywords, category, subType);
    	    } else if (catString.equals("Skiing")){
    	    	catString = getSubCatagory(catString, nonCyclingTypes, category, subType);
    	    } else if (catString.equals("Skating")){
    	    	catString = getSubCatagory(catString, boardSubtypeKeywords, category, subType);
    	    } else if (catString.equals("Swimming")){
    	    	catString = getSubCatagory(catString, swimmingTypeKeywords, category, subType);
    	    } else if (catString.equals("Rowing")){
    	    	catString = getSubCatagory(catString, paddleSubtypeKeywords, category, subType);
    	    } else if (catString.equals("Gym")){
    	    	catString = getSubCatagory(catString, CARDIO_MACHINE_ACTIVITY_NAMES, category, subType);
    	    }
    		return catString;
    	}
	}

	/**
	 * A null category defaults to "Biking", while a category that matches neither list gives
	 * "Other".
	 */
	private String categoryToTcxSport(String category) {
		ArrayList<CattagoryType> catList = new ArrayList<CattagoryType>();
		catList.add(new CattagoryType(allCyclingKeywords,"Biking"));
		catList.add(new CattagoryType(runningKeywords,"Running"));
		if(category == null){
			return "Biking";
		} else {
	    	String catString = CattagoryType.GetBestMatchOrOther(category,catList,2);
	    	if(CattagoryType.sIsOther){
	    		return "Other";
	    	}
			return catString;
		}
	}

	// Adds the point, first filling gaps that are too long with merged points by halving.
	private boolean checkAndAddMinDistance(RecordItem first, RecordItem last, double maxDistance){
    	if (maxDistance < (IpRouteMatcher.getCloseThreshold() * 1.7) ) {
    		boolean ok = checkAndAdd(first);
    		if (ok) {
    			recordCount++;
    			return true;
    		} else {
    	    	return false;
    		}
    	}
    	// The filler point is built from last merged with first. It is then used as the far end of
    	// one half and the near end of the other.
    	RecordItem gap = new RecordItem(last);
    	gap.merge(first);
    	// The half nearest last is filled first, so points are added from the last side toward
    	// first, ending with first itself. With a limit of 17 and a gap of 60, the pieces are 30
    	// and then 15, adding four points.
    	checkAndAddMinDistance( gap, last, maxDistance/2);
    	return checkAndAddMinDistance( first, gap, maxDistance/2);

    }

	/**
	 * This drops the shared static instance.
	 */
	public static void clearRideHistory(){
		sRideHistory = null;
	}

	/**
	 * The child rows for the trip (laps, bins and upload records) are deleted before the trip
	 * row itself. They are keyed by the trip id, which comes from accDate.
	 */
	private void deleteSelf(boolean keepFiles) {
		if (accDate != null) {
			String name = accDate.getFileName();
			// An empty file name falls back to the ride name when locating the .ipp file.
			if ((name == null) || (name.length() == 0)) {
				name = accDate.getName();
			}
			// When keepFiles is true or no name is known, the .ipp file stays on disk and only the
			// database rows are removed.
			if ((name == null) || (keepFiles == true )) {
				logger.error("delete file name null:");
				AnaliticsWrapper.unexpectedNullHandeler("RideHistoryListBase", "name", "deleteIdPos", new String[] {"keepFiles :" + keepFiles,"mUri :" + accDate.getUri()}, 2);
			} else {
				File delFile = IpBikeApplication.GetLoggingFile(".ipp", name, false);
				logger.info("deleteSelf Going to delete file {}",delFile.getName());
				application.deleteFile(delFile);
			}
			String del = "trip=" + accDate.getId();
			application.getContentResolver().delete(IpBikeDbProvider.CONTENT_URI_LAPS, del , null);
			del = "trip=" + accDate.getId();
			application.getContentResolver().delete(IpBikeDbProvider.CONTENT_URI_BINS, del , null);
			del = "trip=" + accDate.getId();
			application.getContentResolver().delete(IpBikeDbProvider.CONTENT_URI_UPLOADS, del , null);
			logger.info("deleteSelf Going to delete {}",accDate.getName());
			application.getContentResolver().delete(accDate.getUri(), null, null);
		} else {
			logger.error("deleteSelf mRideData null");
		}
	}

	private void doTcxLap(PrintWriter writer, BikeAccDate lap ) {
		// Times are formatted in UTC because the pattern ends in a literal 'Z'.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		long localTime = lap.getTime();
		writer.format(Locale.US,"<Lap StartTime=\"%s\">\n",formatter.format(localTime));
		writer.print("<TotalTimeSeconds>");writer.print(lap.mTotalTime.getTime());writer.println("</TotalTimeSeconds>");
		writer.print("<DistanceMeters>");writer.print(lap.mOrd.getDistanceInt());writer.println("</DistanceMeters>");
		writer.print("<MaximumSpeed>");writer.print(lap.mMaxSpeed.getSpeed());writer.println("</MaximumSpeed>");
		writer.print("<Calories>");
		// Calorie values of 65000 or more are written as 0.
		if( lap.mCallories < 65000.0) {
			writer.print((int)lap.mCallories);
		} else {
			writer.print(0);
		}
		writer.println("</Calories>");
		if (hasHeartRate) {
			writer.print("<AverageHeartRateBpm><Value>");writer.print(lap.getAverageHr().getRate());writer.println("</Value></AverageHeartRateBpm>");
			writer.print("<MaximumHeartRateBpm><Value>");writer.print(lap.mMaxHr.getRate());writer.println("</Value></MaximumHeartRateBpm>");
		}
		writer.println("<Intensity>Active</Intensity>");
		if (hasCadence && !isRunning) {
			// Cadence is clamped to at most 254 wherever it is written, except the per-point
			// RunCadence.
			writer.print("<Cadence>");writer.print(Math.min(254, lap.getAverageCadence().getRate() ));writer.println("</Cadence>");
		}
		writer.println("<TriggerMethod>Manual</TriggerMethod>");
		writer.println("<Track>");
		int sp = lap.mStartPoint;
		int ep = lap.mEndPoint;
		// Start and end points of 0 and 0 mean the lap covers every record.
		if ((sp == 0) && (ep == 0)) {
			ep = records.size();
		}
		// Record timestamps are turned into wall-clock times relative to the first record of the
		// lap. If that record is stamped 100 and a later one 130, the later point is written at
		// the lap start plus 30000 ms.
		int startTime = ((RecordItem) records.get(sp)).getTimeStamp();
		logger.info("tcx lap data start point :{} end point :{}" , sp, ep);
		for ( int i=sp ; (i < records.size()) && (i < ep) ; i++) {
			try {
				RecordItem recordItem = (RecordItem) records.get(i);

				writer.println("<Trackpoint>");
				long now = localTime + ((recordItem.getTimeStamp() - startTime)*1000);
				writer.println("<Time>"+formatter.format(new Date(now))+"</Time>");
				if (hasPosition) {
					writer.println("<Position>");
					// Positions are stored as integer microdegrees, so 51500000 is written as
					// 51.5.
					writer.print("<LatitudeDegrees>");writer.print(recordItem.getLat()/1E06);writer.println("</LatitudeDegrees>");
					writer.print("<LongitudeDegrees>");writer.print(recordItem.getLon()/1E06);writer.println("</LongitudeDegrees>");
					writer.println("</Position>");
				}
				writer.print("<AltitudeMeters>");writer.print((double)recordItem.getAltitude());writer.println("</AltitudeMeters>");
				writer.print("<DistanceMeters>");writer.print((double)recordItem.mDistance);writer.println("</DistanceMeters>");
				if (hasHeartRate) {
					writer.print("<HeartRateBpm>");
					writer.print("<Value>");writer.print(recordItem.getHr());writer.print("</Value>");
					writer.println("</HeartRateBpm>");
				}
				if (hasCadence && !isRunning) {
					writer.print("<Cadence>");writer.print(Math.min(254,recordItem.getCadence()));writer.println("</Cadence>");
				}
				writer.print("<Extensions>");
					writer.print("<TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">");
					writer.print("<Speed>");writer.print(recordItem.getSpeed());writer.print("</Speed>");
					if(hasPower){
						writer.print("<Watts>");writer.print(recordItem.getPower());writer.print("</Watts>");
					}
					// Running cadence goes only into the TPX extension. The plain Cadence element
					// is kept for non-running rides.
					if (isRunning) {
						writer.print("<RunCadence>");writer.print(recordItem.getCadence());writer.print("</RunCadence>");
					}
				writer.println("</TPX></Extensions>");
				writer.println("</Trackpoint>");
			} catch ( IndexOutOfBoundsException en) {
				logger.warn("tcx save oob exception.",en);
				i = ep;
			}
		}
		logger.trace("tcx lap data end point :{}" , lap.mEndPoint);

		writer.println("</Track>");

		writer.println("<Extensions>");

			writer.println("<LX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">");
			writer.print("<AvgSpeed>");writer.print(lap.getRealSpeed().getSpeed());writer.println("</AvgSpeed>");
			if (hasCadence && !isRunning) {
				writer.print("<MaxBikeCadence>");writer.print(Math.min(254,lap.mMaxCadence.getRate()));writer.println("</MaxBikeCadence>");
			}
			if (isRunning) {
				writer.print("<AvgRunCadence>");writer.print(Math.min(254, lap.getAverageCadence().getRate() ));writer.println("</AvgRunCadence>");
				writer.print("<MaxRunCadence>");writer.print(Math.min(254,lap.mMaxCadence.getRate()));writer.println("</MaxRunCadence>");
			}
			writer.println("</LX>");

		writer.println("</Extensions>");

		writer.println("</Lap>");
	}

	/**
	 * The cursor is nulled after closing, so a second call does nothing.
	 */
	private void freeLaps() {
		if(lapCursor != null) {
			lapCursor.close();
			lapCursor = null;
		}
	}

	/**
	 * A null or unmatched category gives the GENERIC sub sport. The lists are added in the
	 * priority order given with the keyword arrays.
	 */
	private SubSport getFitCyclingSubSport(String category) {
		SubSport subRet = SubSport.GENERIC;
		if(category == null){
			return subRet;
		} else {
			ArrayList<CattagoryType> catList = new ArrayList<CattagoryType>();
			catList.add(new CattagoryType(spinKeywords,"Spin"));
			catList.add(new CattagoryType(indoorCyclingKeywords,"Indoors"));
			catList.add(new CattagoryType(roadCyclingKeywords,"Road"));
			catList.add(new CattagoryType(mountainBikeKeywords,"Mtb"));
			catList.add(new CattagoryType(cyclocrossKeywords,"Cross"));
			catList.add(new CattagoryType(gravelKeywords,"Gravel"));
			catList.add(new CattagoryType(trackCyclingKeywords,"Track"));
	    		String catString = CattagoryType.GetBestMatchOrOther(category,catList,2);
	    		if(CattagoryType.sIsOther){
	    			return subRet;
	    		}
	    		if (catString.equals("Spin")){
	    			subRet = SubSport.SPIN;
	    		} else if (catString.equals("Indoors")){
	    			subRet = SubSport.INDOOR_CYCLING;
	    		} else if (catString.equals("Road")){
	    			subRet = SubSport.ROAD;
	    		} else if (catString.equals("Mtb")){
	    			subRet = SubSport.MOUNTAIN;
	    		} else if (catString.equals("Cross")){
	    			subRet = SubSport.CYCLOCROSS;
	    		} else if (catString.equals("Gravel")){
	    			subRet = SubSport.GRAVEL_CYCLING;
	    		} else if (catString.equals("Track")){
	    			subRet = SubSport.TRACK_CYCLING;
	    		}
			return subRet;
		}
	}

	/**
	 * A null or unmatched category gives the GENERIC running sub sport.
	 */
	private SubSport getFitRunningSubSport(String category) {
		SubSport subRet = SubSport.GENERIC;
		if(category == null){
			return subRet;
		} else {
			ArrayList<CattagoryType> catList = new ArrayList<CattagoryType>();
			catList.add(new CattagoryType(indoorRunningKeywords,"Indoors"));
			catList.add(new CattagoryType(streetRunningKeywords,"Street"));
			catList.add(new CattagoryType(trailRunKeywords,"Trail"));
			catList.add(new CattagoryType(trackRunningKeywords,"Track"));
	    	String catString = CattagoryType.GetBestMatchOrOther(category,catList,2);
	    	if(CattagoryType.sIsOther){
	    		return subRet;
	    	}
	    	if (catString.equals("Indoors")){
	    		subRet = SubSport.INDOOR_RUNNING;
	    	} else if (catString.equals("Street")){
	    		subRet = SubSport.STREET;
	    	} else if (catString.equals("Trail")){
	    		subRet = SubSport.TRAIL;
	    	} else if (catString.equals("Track")){
	    		subRet = SubSport.TRACK;
	    	}
		}

		return subRet;
	}

	/**
	 * A null category defaults to CYCLING, but a non-null category matching no list gives GENERIC.
	 */
	private Sport getFitSport(String category) {
    	Sport ret = Sport.CYCLING;
    	if(category == null){
    		return ret;
    	} else {
    		ArrayList<CattagoryType> catList = new ArrayList<CattagoryType>();
    		catList.add(new CattagoryType(allCyclingKeywords,"Biking"));
    		catList.add(new CattagoryType(runningKeywords,"Running"));
    		catList.add(new CattagoryType(walkKeywords,"Walking"));
    		catList.add(new CattagoryType(hikeKeywords,"Hiking"));
    		catList.add(new CattagoryType(downhillSkiKeywords,"Downhill_skiing"));
    		catList.add(new CattagoryType(crossCountrySkiKeywords,"CC_skiing"));
    		catList.add(new CattagoryType(snowboardKeywords,"Snowboarding"));
    		catList.add(new CattagoryType(iceSkatingKeywords,"Ice_Skating"));
    		catList.add(new CattagoryType(inlineSkatingKeywords,"Inline_Skating"));
    		catList.add(new CattagoryType(swimKeywords,"Swimming"));
    		catList.add(new CattagoryType(canoeKeywords,"Kayaking"));
    		catList.add(new CattagoryType(rowKeywords,"Rowing"));
    		catList.add(new CattagoryType(fitnessKeywords,"Training"));
    		catList.add(new CattagoryType(sailKeywords,"Sailing"));
    		catList.add(new CattagoryType(soccerKeywords,"Soccer"));
    		catList.add(new CattagoryType(golfKeywords,"Golf"));
    		catList.add(new CattagoryType(climbingKeywords,"Rockclimbing"));
    		catList.add(new CattagoryType(snowshoeKeywords,"Snowshoe"));
    		catList.add(new CattagoryType(standUpPaddlingKeywords,"Standuppaddling"));
    		String catString = CattagoryType.GetBestMatchOrOther(category,catList,2);
    		if(CattagoryType.sIsOther){
    			return Sport.GENERIC;
    		}
    		// GENERIC stays as the result if the matched label has no branch below.
    		ret = Sport.GENERIC;
    		if (catString.equals("Biking")){
    			ret = Sport.CYCLING;
    		} else if (catString.equals("Running")){
    			ret = Sport.RUNNING;
    		} else if (catString.equals("Walking")){
    			ret = Sport.WALKING;
    		} else if (catString.equals("Hiking")){
    			ret = Sport.HIKING;
    		} else if (catString.equals("Downhill_skiing")){
    			ret = Sport.ALPINE_SKIING;
    		} else if (catString.equals("CC_skiing")){
    			ret = Sport.CROSS_COUNTRY_SKIING;
    		} else if (catString.equals("Snowboarding")){
    			ret = Sport.SNOWBOARDING;
    		} else if (catString.equals("Ice_Skating")){
    			ret = Sport.ICE_SKATING;
    		} else if (catString.equals("Inline_Skating")){
    			ret = Sport.INLINE_SKATING;
    		} else if (catString.equals("Swimming")){
    			ret = Sport.SWIMMING;
    		} else if (catString.equals("Kayaking")){
    			ret = Sport.KAYAKING;
    		} else if (catString.equals("Rowing")){
    			ret = Sport.ROWING;
    		} else if (catString.equals("Training")){
    			ret = Sport.TRAINING;
    		} else if (catString.equals("Sailing")){
    			ret = Sport.SAILING;
    		} else if (catString.equals("Soccer")){
    			ret = Sport.SOCCER;
    		} else if (catString.equals("Golf")){
    			ret = Sport.GOLF;
    		} else if (catString.equals("Rockclimbing")){
    			ret = Sport.ROCK_CLIMBING;
    		} else if (catString.equals("Snowshoe")){
    			ret = Sport.SNOWSHOEING;
    		} else if (catString.equals("Standuppaddling")){
    			ret = Sport.STAND_UP_PADDLEBOARDING;
    		}

    		return ret;
    	}
	}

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
		types.add(new CattagoryType(trainingStrengthKeywords, "Strength"));
		types.add(new CattagoryType(trainingYogaKeywords, "Yoga"));
		types.add(new CattagoryType(flexibilityKeywords, "Flexibility"));
		String best = CattagoryType.GetBestMatchOrOther(name, types, 2);
		if (CattagoryType.sIsOther) {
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
			int dist = StringUtils.getLevenshteinDistance(words[i].toLowerCase(Locale.US), search.toLowerCase(Locale.US));
			int dist2 = StringUtils.getLevenshteinDistance(words[i].toLowerCase(Locale.US), other.toLowerCase(Locale.US));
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

	/** Returns the singleton instance */
	public static IppActivity getRideHistory() {
		return sRideHistory;
	}

	private void getLaps() {
		// An existing cursor is reused and rewound to the first lap. Laps are selected by trip id
		// in start_point order. Without a trip record the cursor is dropped.
		if (accDate != null) {
			if (lapCursor == null) {
				final String mSelectionClause = "trip=" + accDate.mId;

				lapCursor = application.getContentResolver().query(
						IpBikeDbProvider.CONTENT_URI_LAPS,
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
			int diff = (now.mDistance)
			- (before.mDistance);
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
		decode.addListener((FileIdMesgListener) netListener);
		decode.addListener((ActivityMesgListener) netListener);
		decode.addListener((SessionMesgListener) netListener);
		decode.addListener((LapMesgListener) netListener);
		decode.addListener((RecordMesgListener) netListener);
		decode.addListener((HrvMesgListener) netListener);
		decode.addListener((CourseMesgListener) netListener);
		decode.addListener((CoursePointMesgListener) netListener);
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
					integ_ok = integrity.checkFileIntegrity(data_in);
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
					decode.run(data_in);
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
				accDate.setDate(RecordItem.sys_start_time);
				logger.info("start time set to :{} long :{} now long :{}",accDate.mDate,RecordItem.sys_start_time,System.currentTimeMillis());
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
						if ((lastAcceptedRecord != null)&&(accDate == null)) {
							lap_marker = (ri.mLapNo != lastAcceptedRecord.mLapNo);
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
			if (lastAcceptedRecord != null) {
				logger.trace("final rec :{} : {}",recordCount, lastAcceptedRecord.toString());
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
							"fi :" + file });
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
							IpBikeDbProvider.CONTENT_URI_LAPS, id);
					BikeAccDate dlp = new BikeAccDate(application,
							application, idUri);
					try {
						int index = dlp.mEndPoint;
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
						wp.setmDescription(dlp.mDescription);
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
    boolean hasExtraData;

    /**
     * Returns every field to the empty state. Bounds start inverted, min at Integer.MAX_VALUE and
     * max at Integer.MIN_VALUE, so the first position seen replaces both. distanceBase starts at
     * -1, no distance base yet.
     */
    private void reset() {
        waypoints = null;
        records = null;
        lastAcceptedRecord = null;
        file = null;
        currentIndex = 0;
        lapCount = recordCount = 0;
        hasPosition = hasAltitudeRange = false;
        hasHeartRate = hasCadence = isRunning = hasPower = hasTemperature = hasPedalBalance = hasTorqueEffectiveness
                = hasPedalSmoothness = gotMo = hasSpeed = hasGears = hasForkDamping
                = hasShockDamping = hasRadar = hasExtraData = false;
        minLon = minLat = Integer.MAX_VALUE;
        maxLon = maxLat = Integer.MIN_VALUE;
        accDate = null;
        loading = modified = false;
        badDataCount = timeBase = 0;
        distanceBase = -1;
        gotPowerPhase =  gotRiderPosition = gotTorqueBarycenter
                = hasPedalDynamics  = hasPedalCenterOffset
                = hasRunningDynamics = gotStryd = hasCoreTemp = hasTirePressure = false;
		lastTimestamp = 0L;
        cursorPosition = com.garmin.fit.File.INVALID;
        defaultRecordType = Manufacturer.INVALID;
        markerIndex = Fit.UINT16_INVALID;
        defaultRecordTime = Fit.UINT32Z_INVALID;

       logger.trace("IppActivity.reset()");
    }

    /**
     * Builds one lap message from the lap summary and writes it. Groups of optional values are
     * added only when their has-flag is set for the whole activity.
     */
    private void saveFitLap(FileEncoder fileWriter, BikeAccDate lap, boolean trig) {
        Mesg msg = Factory.createMesg(MesgNum.LAP);
        LapMesg lapMesg = new LapMesg(msg);
        long startTime = lap.getTime();
        // The long cast comes before the multiply, so the seconds-to-milliseconds product cannot
        // overflow an int. A start plus 3600 s ends 3,600,000 ms later.
        long endTime = startTime + (((long)lap.mTotalTime.getTime()) * 1000l);

        lapMesg.setTimestamp(new DateTime(new Date(endTime)));
        lapMesg.setFieldValue(2, 0, new DateTime(new Date(startTime)).getTimestamp(), 65535);
        lapMesg.setFieldValue(7, 0, (float) lap.mTotalTime.getTime(), 65535);
        lapMesg.setEvent(Event.LAP);
        lapMesg.setEventType(EventType.STOP);
        // Post-increment, so laps are numbered 0, 1, 2 in the order they are written.
        lapMesg.setFieldValue(254, 0, lapCount++, 65535);
        lapMesg.setFieldValue(52, 0, (float) lap.mActiveTime.getTime(), 65535);
        lapMesg.setFieldValue(8, 0, (float) lap.mActiveTime.getTime(), 65535);
        lapMesg.setFieldValue(9, 0, (float) lap.mOrd.getDistanceInt(), 65535);

        lapMesg.setFieldValue(13, 0, lap.getActiveSpeed().getSpeed(), 65535);
        lapMesg.setFieldValue(14, 0, lap.mMaxSpeed.getSpeed(), 65535);
        if (hasHeartRate) {
            lapMesg.setFieldValue(15, 0, (short) lap.getAverageHr().getRate(), 65535);
            lapMesg.setFieldValue(16, 0, (short) lap.mMaxHr.getRate(), 65535);
        }
        if (hasCadence && !isRunning) {
            lapMesg.setFieldValue(10, 0, (long) lap.mPedleRevs, 65535);
            lapMesg.setFieldValue(17, 0, (short) lap.getAverageCadence().getRate(), 65535);
            lapMesg.setFieldValue(18, 0, (short) lap.mMaxCadence.getRate(), 65535);
        } else if (isRunning) {
            lapMesg.setFieldValue(10, 0, (long) lap.mPedleRevs, 0);
            lapMesg.setFieldValue(17, 0, (short) lap.getAverageCadence().getRate(), 0);
            lapMesg.setFieldValue(18, 0, (short) lap.mMaxCadence.getRate(), 0);
        }
        if (hasPower) {
            int valueInt;
            valueInt = lap.getUploadAveragePowerInt();
            lapMesg.setFieldValue(19, 0, valueInt, 65535);
            lapMesg.setFieldValue(20, 0, lap.mMaxPower.getPower(), 65535);
            lapMesg.setFieldValue(41, 0, (long) lap.mWattSeconds, 65535);
            if (hasPedalBalance) {
                lapMesg.setFieldValue(34, 0, lap.getPowerBalance100(), 65535);
            }
            if (hasTorqueEffectiveness) {
                float valueFloat = lap.getAvgLteFloat();
                lapMesg.setFieldValue(91, 0, valueFloat, 65535);
                valueFloat = lap.getAvgRteFloat();
                lapMesg.setFieldValue(92, 0, valueFloat, 65535);
            }
            if (hasPedalSmoothness) {
                float valueFloat = lap.getAvgLpsFloat();
                lapMesg.setFieldValue(93, 0, valueFloat, 65535);
                valueFloat = lap.getAvgRpsFloat();
                lapMesg.setFieldValue(94, 0, valueFloat, 65535);
                valueFloat = lap.getAvgCpsFloat();
                lapMesg.setFieldValue(95, 0, valueFloat, 65535);
            }
            // Nested under hasPower, so pedal dynamics are never written for a lap without power.
            if (hasPedalDynamics) {
                if (gotPowerPhase) {
                    lapMesg.setFieldValue(98, 0, (float) lap.mCdStandTime.getTime(), 65535);
                }
                if (gotRiderPosition) {
                    lapMesg.setFieldValue(102, 0, lap.getAverageLsa().getAngle(), 65535);
                    lapMesg.setFieldValue(102, 1, lap.getAverageLea().getAngle(), 65535);
                    lapMesg.setFieldValue(104, 0, lap.getAverageRsa().getAngle(), 65535);
                    lapMesg.setFieldValue(104, 1, lap.getAverageRea().getAngle(), 65535);
                    lapMesg.setFieldValue(103, 0, lap.getAverageLspa().getAngle(), 65535);
                    lapMesg.setFieldValue(103, 1, lap.getAverageLepa().getAngle(), 65535);
                    lapMesg.setFieldValue(105, 0, lap.getAverageRspa().getAngle(), 65535);
                    lapMesg.setFieldValue(105, 1, lap.getAverageRepa().getAngle(), 65535);
                }
                if (hasPedalCenterOffset) {
                    // The double cast keeps only the low 8 bits of the int, so values outside
                    // -128..127 wrap.
                    lapMesg.setFieldValue(100, 0, (byte) (int) lap.getAverageLpco(), 65535);
                    lapMesg.setFieldValue(101, 0, (byte) (int) lap.getAverageRpco(), 65535);
                }
            }
        }
        if (hasTemperature) {
            lapMesg.setFieldValue(50, 0, (byte) (int) lap.getAvgTemp().getTemp(), 65535);
        }
        // Sentinels decide what is written. An average of 0 is skipped, a minimum is written only
        // below 100, and a maximum only above 0, or at 0 or above for maxSp.
        if (gotMo) {
            // Get values

            float avHc = lap.getAvHcFloat();
            float avSp = lap.getAvSpFloat();
            float minHc = lap.getMinHc().getHc();
            float maxHc = lap.getMaxHc().getHc();
            float minSp = lap.getMinSp().getPer();
            float maxSp = lap.getMaxSp().getPer();

            // avHc
            if (avHc != 0.0f) {
                lapMesg.setFieldValue(84, 0, avHc, 65535);
            }
            // avSp
            if (avSp != 0.0f) {
                lapMesg.setFieldValue(87, 0, avSp, 65535);
            }
            // minHc
            if (minHc < 100.0f) {
                lapMesg.setFieldValue(85, 0, minHc, 65535);
            }
            // maxHc
            if (maxHc > 0.0f) {
                lapMesg.setFieldValue(86, 0, maxHc, 65535);
            }
            // minSp
            if (minSp < 100.0f) {
                lapMesg.setFieldValue(88, 0, minSp, 65535);
            }
            // maxSp
            if (maxSp >= 0.0f) {
                lapMesg.setFieldValue(89, 0, maxSp, 65535);
            }
        }


        if (hasRunningDynamics) {
            // Running Dynamics
            lapMesg.setFieldValue(77, 0, lap.getAverageRdVo(), 65535);
            lapMesg.setFieldValue(118, 0, lap.getAverageRdVr().getPer(), 65535);

            float fAvgRdSl = (float)lap.getAverageRdSl();
            lapMesg.setFieldValue(120, 0, fAvgRdSl, 65535);

            float fCalAvgRdGct = (float)lap.getAverageRdGct();
            lapMesg.setFieldValue(79, 0, fCalAvgRdGct, 65535);
            lapMesg.setFieldValue(119, 0, lap.getAverageRdGcb().getPer(), 65535);
            lapMesg.setFieldValue(78, 0, lap.getAverageRdSt().getPer(), 65535);

        }

        if (hasCoreTemp) {
            FitSaveHelper.setLapAvgCoreTemperature(lapMesg, lap.getAverageCoreTemp().getTemp());
        }

        // The casts truncate ascent and descent toward zero before they are written.
        int intValue = (int)(lap.mAccent.getAltitude());
        lapMesg.setFieldValue(21, 0, intValue, 65535);
        intValue = (int)(lap.mDecent.getAltitude());
        lapMesg.setFieldValue(22, 0, intValue, 65535);

        intValue = (int) lap.mCallories;
        lapMesg.setFieldValue(11, 0, intValue, 65535);

        fileWriter.write(lapMesg);
    }

    /**
     * Keeps one cached instance. It is reused only when it was built from a file equal to this
     * one, and then a non-null cameFrom replaces its accDate. A cached instance with no file, or a
     * different file, is dropped and rebuilt.
     */
    public static IppActivity setRideHistory(File file, Uri cameFrom, IpBikeApplication app) {

        if (sRideHistory != null) {
            File old = null;

            if (sRideHistory.file != null) {
                 old = sRideHistory.file;
            }
            if ((old == null) || (!old.equals(file))) {
                sRideHistory = null;
            } else if (cameFrom != null) {
                // If we have a new uri and valid activity data use it.
                sRideHistory.accDate = new BikeAccDate( app, app, cameFrom);
            }
        }

        if (sRideHistory == null) {
            sRideHistory = new IppActivity(file,cameFrom, app);
        }
        return sRideHistory;
    }

    /**
     * Values go through float-to-string conversion, so 5 is written as "5.0".
     */
    private void writePwxMinMaxAvg(PrintWriter writer,String type,float min,float max,float avg) {
        writer.println("<" + type + " max=\"" + max + "\" min=\"" + min + "\" avg=\"" + avg + "\"/>");
    }

    private void writePwxSummary(PrintWriter writer,BikeAccDate activity) {
        writer.println("<summarydata>");

        String sdf = activity.mDate;

        writer.println("<beginning>" + sdf + "</beginning>");
        writer.println("<duration>" + activity.mTotalTime.getTime() + "</duration>");
        // Stopped time is total minus active, so 3600 total with 3300 active gives 300.
        writer.println("<durationstopped>" + (activity.mTotalTime.getTime() - activity.mActiveTime.getTime()) + "</durationstopped>");
        if (hasHeartRate) {
            // The min attribute is always written as 0 for hr, spd, pwr and cad.
            writePwxMinMaxAvg(writer,"hr",0f, activity.mMaxHr.getRate(),activity.getAverageHr().getRate());
        }
        writePwxMinMaxAvg(writer,"spd",0f, activity.mMaxSpeed.getSpeed(),activity.getActiveSpeed().getSpeed());
        if (hasPower) {
            writePwxMinMaxAvg(writer,"pwr",0f, activity.mMaxPower.getPower(),activity.getUploadAveragePowerInt());
        }
        if (hasCadence) {
            writePwxMinMaxAvg(writer,"cad",0f, activity.mMaxCadence.getRate(),activity.getAverageCadence().getRate());
        }
        writer.println("<dist>" + activity.mOrd.getDistance() + "</dist>");
        float avgTemp = activity.getAvgTempFloat();
        // An average outside -300..300 is treated as no temperature data, and the temp element is
        // left out.
        if ((avgTemp > -300f) && (avgTemp < 300f)) {
            writePwxMinMaxAvg(writer,"temp", activity.mMinTemp.getTemp(),activity.mMaxTemp.getTemp(),avgTemp);
        }

        writer.println("<climbingelevation>" + activity.mAccent.getAltitude() + "</climbingelevation>");
        writer.println("<descendingelevation>" + activity.mDecent.getAltitude() + "</descendingelevation>");

        writer.println("</summarydata>");
    }

    /**
     * If the package lookup fails, the version stays empty and the device element is still
     * written.
     */
    private void writePwxVersion(PrintWriter writer,Context context) {
        if (writer == null) {
            return;
        }
        String version_string="";
        try {
            version_string = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
        }catch (PackageManager.NameNotFoundException e) {
            logger.error("IppActivity savePwxFile pm error",e);
            AnaliticsWrapper.caughtExceptionHandeler(e,"IppActivity","savePwxFile File pm error",new String[]{"none"});
        }

        // Locale.US keeps the formatted output independent of the device locale.
        writer.format( Locale.US,"<device id=\"%s\">\n","IpBike Version " + version_string);
        writer.println("<make>devices.example</make>");
        writer.println("<model>IpBike</model>");
        writer.println("</device>");
    }

    /**
     * Splits versionName on dots. Major is the first part and minor is the second and third parts
     * joined, so "3.12.4" gives VersionMajor 3, VersionMinor 124, BuildMajor 3 and BuildMinor 0.
     */
    private void writeTcxVersion(PrintWriter writer,Context context) {
        if (writer == null) {
            return;
        }
        String version_string=null;
        try {
            version_string = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
        }catch (PackageManager.NameNotFoundException e) {
            logger.error("IppActivity saveTcxFile pm error :{}",e);
            AnaliticsWrapper.caughtExceptionHandeler(e,"IppActivity","saveTcxFile File pm error",new String[]{"none"});
        }
        logger.info("writeTcxVersion version_string {}",version_string);
        String version = "1";
        String build = "1";

        // The dot is escaped because split takes a regular expression.
        String[] split =version_string.split("\\.");
        for (int i = 0;i < split.length; ++i) {
            logger.trace("writeTcxVersion version [{}] {}", i, split[i]);
        }

        try {
            version = split[0];
            // With fewer than three parts the index exception lands below. Major then falls back
            // to "1", and minor keeps the last value it was given.
            build = split[1] + split[2];
        }catch (Exception ex) {
            version = "1";
        }

        writer.println("<Version>");
        writer.format(Locale.US,"<VersionMajor>%s</VersionMajor>\n",version);
        writer.format(Locale.US,"<VersionMinor>%s</VersionMinor>\n",build);

        writer.format(Locale.US,"<BuildMajor>%s</BuildMajor>\n",version);
        writer.format(Locale.US,"<BuildMinor>%d</BuildMinor>\n",0);

        writer.println("</Version>");
    }

    /**
     * Rebuilds each record's speed and cumulative distance from its stored latitude and longitude
     * alone. It needs at least two records; with fewer it logs an error, returns false and leaves
     * every record untouched.
     */
    public boolean ReWorkDistanceAndSpeedOffGpsData(int triangleTir) {
        boolean ret = false;
        if ((records != null) && (records.size() > 1)) {
           
            LocationFilter locationFilter = new LocationFilter(triangleTir);
            double totalDistance = 0.0d;
            for (int i = 0; i < records.size(); i++) {
                RecordItem lastRec = (RecordItem) records.get(i);

                // Coordinates are stored as integer microdegrees and scaled by 1e-6 here, so
                // 51500000 becomes 51.5 degrees. Altitude is always passed as 0.
                locationFilter.insert(((double) lastRec.getLat()) * 1.0E-6d, ((double) lastRec.getLon()) * 1.0E-6d, 0.0d, false);

                double distance = locationFilter.getFilteredDistance();
                double speed = locationFilter.getFilteredSpeed();

                // Filtered speeds below 0.25 are written as zero, so the record reads as stopped.
                if (speed < 0.25d) {
                    speed = 0.0d;
                }

                lastRec.mSpeed = (float) speed;

                totalDistance += distance;
                // Only the stored value is truncated; the double total keeps its fraction, so
                // rounding does not build up. Two steps of 0.6 store 0 and then 1, not 0 and 0.
                lastRec.mDistance = (int) totalDistance;
            }
            ret = true;
            logger.info("ReWorkDistanceAndSpeedOffGpsData new total distance :{}", totalDistance);
        } else {
            logger.error("ReWorkDistanceAndSpeedOffGpsData no good records");
        }

        return ret;
    }

    /**
     * Locks on the records list, so records must be non-null before the first call. Each has-flag
     * here can only be switched on; only reset() clears them.
     */
    public void addLive(RecordItem lastRec) {
        synchronized (records) {
            // OR-ing the raw ints is nonzero when either coordinate is nonzero, so a fix at
            // exactly 0,0 counts as no position.
            hasPosition |= (lastRec.getLat() |  lastRec.getLon()) != 0;
            hasHeartRate |= lastRec.getHr() != 0;
            hasCadence |= lastRec.getCadence() != 0;
            hasPower |= lastRec.getPower() != 0;
            hasTemperature |= lastRec.getTemp() >= -300f;
            // A balance of exactly 50 counts as no balance data, so a ride that is level at 50
            // throughout never sets this flag.
            hasPedalBalance |= lastRec.getPb() != 50;
            // -1.0 marks a missing side, so one real side is enough to set the flag.
            hasTorqueEffectiveness |= (lastRec.getLeftTorqueEffectiveness() != -1.0f) || (lastRec.getRightTorqueEffectiveness() != -1.0f);
            hasPedalSmoothness |= (lastRec.getLeftPedalSmoothness() != -1.0f) || (lastRec.getRightPedalSmoothness() != -1.0f) ||
                       (lastRec.getCombinedPedalSmoothness() != -1.0f);
            // Set when either reading falls in its accepted range: HeCon strictly between 0 and
            // 50, or saturation above 0 and at most 100.
            gotMo |= ((lastRec.getHeCon() > 0.0f) && (lastRec.getHeCon() < 50.0f)) || ((lastRec.getSatPercent() > 0.0f) && (lastRec.getSatPercent() <= 100.0f));
            hasGears |= (lastRec.getFrontGear() | lastRec.getRearGear()) != 0;
            hasForkDamping |= lastRec.getForkDamping() != 0;
            hasShockDamping |= lastRec.getShockDamping() != 0;
            hasSpeed|= lastRec.getSpeed() > 0.0f ;
            hasRadar |= lastRec.getRadarShort() != 0;
        	
        	// The add and the count share the lock, so recordCount grows by exactly one per record
        	// added here.
        	records.add(lastRec);
        	recordCount++;
        }
        
    }
    /**
     * Names the file from accDate when there is one and from "backup" otherwise, and always writes
     * to a new temp .ipp file.
     */
    public void backupIppFile() {
        String partial = "backup";
        if (accDate != null) {
            partial = accDate.getFileName();
        }

        saveIppFile(IpBikeApplication.GetNewTempFile(".ipp",partial));
    }

    /**
     * A null category returns lowercase "ride"; any other input returns whatever GetBestMatch
     * picks from the lists below.
     */
    public String categoryToStravaType(String category){
        String ret = "ride";
        if (category == null) {
            return ret;
        }

        ArrayList catagoryList = new ArrayList();

        catagoryList.add(new CattagoryType(runningKeywords, "Run"));
        catagoryList.add(new CattagoryType(allCyclingKeywords, "Ride"));
        catagoryList.add(new CattagoryType(walkKeywords, "Walk"));
        catagoryList.add(new CattagoryType(hikeKeywords, "Hike"));
        catagoryList.add(new CattagoryType(downhillSkiKeywords, "AlpineSki"));
        catagoryList.add(new CattagoryType(crossCountrySkiKeywords, "NordicSki"));
        catagoryList.add(new CattagoryType(snowboardKeywords, "Snowboard"));
        catagoryList.add(new CattagoryType(swimKeywords, "Swim"));
        catagoryList.add(new CattagoryType(backcountrySkiKeywords, "BackcountrySki"));
        catagoryList.add(new CattagoryType(iceSkateKeywords, "IceSkate"));
        catagoryList.add(new CattagoryType(inlineSkateKeywords, "InlineSkate"));
        catagoryList.add(new CattagoryType(kitesurfKeywords, "Kitesurf"));
        catagoryList.add(new CattagoryType(rollerSkiKeywords, "RollerSki"));
        catagoryList.add(new CattagoryType(windsurfKeywords, "Windsurf"));
        catagoryList.add(new CattagoryType(workoutKeywords, "Workout"));
        catagoryList.add(new CattagoryType(snowshoeKeywords, "Snowshoe"));
        // canoeingKeywords is added before canoeKeywords, and both contain "canoe".
        catagoryList.add(new CattagoryType(canoeingKeywords, "Canoeing"));
        catagoryList.add(new CattagoryType(canoeKeywords, "Kayaking"));
        catagoryList.add(new CattagoryType(strengthKeywords, "WeightTraining"));
        catagoryList.add(new CattagoryType(crossfitKeywords, "Crossfit"));
        catagoryList.add(new CattagoryType(eBikeKeywords, "EBikeRide"));
        catagoryList.add(new CattagoryType(ellipticalKeywords, "Elliptical"));
        catagoryList.add(new CattagoryType(golfKeywords, "Golf"));
        catagoryList.add(new CattagoryType(handcycleKeywords, "Handcycle"));
        catagoryList.add(new CattagoryType(climbingKeywords, "RockClimbing"));
        catagoryList.add(new CattagoryType(rowKeywords, "Rowing"));
        catagoryList.add(new CattagoryType(sailKeywords, "Sail"));
        catagoryList.add(new CattagoryType(skateboardKeywords, "Skateboard"));
        catagoryList.add(new CattagoryType(soccerKeywords, "Soccer"));
        catagoryList.add(new CattagoryType(stairStepperKeywords, "StairStepper"));
        catagoryList.add(new CattagoryType(standUpPaddlingKeywords, "StandUpPaddling"));
        catagoryList.add(new CattagoryType(surfingKeywords, "Surfing"));
        catagoryList.add(new CattagoryType(velomobileKeywords, "Velomobile"));
        catagoryList.add(new CattagoryType(virtualRideKeywords, "VirtualRide"));
        catagoryList.add(new CattagoryType(virtualRunKeywords, "VirtualRun"));
        catagoryList.add(new CattagoryType(wheelchairKeywords, "Wheelchair"));
        catagoryList.add(new CattagoryType(yogaKeywords, "Yoga"));


        ret = CattagoryType.GetBestMatch(category,catagoryList);

        return ret;
    }
    
    boolean isStationary;
    
    /**
     * Checks one loaded record against the previously accepted record (lastAcceptedRecord) and patches or
     * drops it. It returns false when the record is dropped or held back, and true once it is
     * stored and becomes the new previous record. Logging of bad data stops after 100 counts so a
     * damaged file cannot flood the log.
     */
    public boolean checkAndAdd(final RecordItem lRecord) {
        if (this.lastAcceptedRecord != null) {
            if (lRecord.mTimeStamp - this.lastAcceptedRecord.mTimeStamp > 60) {
            	if (this.badDataCount < 100) IppActivity.logger.info("load discontinuity count :{} Time :{} Old time: {}", this.recordCount, lRecord.mTimeStamp, this.lastAcceptedRecord.mTimeStamp);
                // After a gap of more than 60 s, a record with negative or over-1000 speed, or a
                // time outside 0..604800 (seven days in seconds), is dropped outright.
                if (lRecord.mSpeed < 0.0f || lRecord.mSpeed > 1000.0f || lRecord.mTimeStamp < 0 || lRecord.mTimeStamp > 604800) {
                	if (this.badDataCount < 100) IppActivity.logger.warn("Bad data ignoring load count :{} \n record :{}", this.recordCount, lRecord.toString());
                    ++this.badDataCount;
                    return false;
                }
            }
            if (lRecord.mDistance - this.lastAcceptedRecord.mDistance > 1000 && this.badDataCount < 100) {
            	IppActivity.logger.info("load discontinuity count :{} mDistance :{} Old mDistance: {}", this.recordCount, lRecord.mDistance, this.lastAcceptedRecord.mDistance);
                ++this.badDataCount;
            }
            if ((this.quickDistanceBad(lRecord, this.lastAcceptedRecord))) {
            	GeoPoint a =new GeoPoint(lastAcceptedRecord.mLat, lastAcceptedRecord.mLon);
                GeoPoint b =new GeoPoint(lRecord.mLat, lRecord.mLon);
                final double distance = b.distanceToAsDouble(a);
                if (this.badDataCount < 100) IppActivity.logger.info("position discontinuity Distance :{}\n  new :{}\n  old :{}", distance, lRecord.toString(), this.lastAcceptedRecord.toString());
                AnaliticsWrapper.genericError("IppActivity", "checkAndAdd position discontiuity",new String[] {"new :" + lRecord.toString(),"old :" + this.lastAcceptedRecord.toString(),"count :" + this.recordCount }, 4);

                // A 0,0 fix is treated as no fix and takes the previous position, so it is not
                // counted as a jump.
                if(lRecord.mLat == 0 && lRecord.mLon == 0) {
                	lRecord.mLat=this.lastAcceptedRecord.mLat;
                	lRecord.mLon=this.lastAcceptedRecord.mLon;
                	if(this.badDataCount < 100) IppActivity.logger.info("Patching this 0, 0 position to the last good position.");
                
                } else if((this.lastAcceptedRecord.mLat == 0 && this.lastAcceptedRecord.mLon == 0)) {
                	
                	// The previous position was 0, 0.
                	// Patch all earlier 0, 0 records with this position.
                	
                	int bad_count = 0;
                	// Walks the whole list, not just the trailing run, so every 0,0 record stored
                	// so far takes the first real position seen.
                	for (int i= (this.records.size() - 1);i >=0;i--) {
                		RecordItem check = (RecordItem) this.records.get(i);
                		if(check.mLat == 0 && check.mLon == 0) {
                			bad_count++;
                			check.mLat=lRecord.mLat;
                        	check.mLon=lRecord.mLon;
                        }
                		
                	}
                	IppActivity.logger.error("IppAvtivity loading found and patched :{} 0,0 position records", bad_count);
                	AnaliticsWrapper.genericError("IppActivity", "checkAndAdd 0,0 lat long fixup",new String[] {"new :" + lRecord.toString(),"count :" + this.recordCount, "bad_count :"+bad_count }, 4);

                } else {
                	
	                // badDataCount is shared by every check, so only the first bad value of any
	                // kind in a load is held back in lastRecord. After that, a jumping record is
	                // kept only if it lies close to the held-back one, so two records in a row
	                // agreeing on the new place count as a real move.
	                if (this.badDataCount++ == 0) {
	                	// Hold this record back until the next one shows whether it is in bounds.
	                    this.lastRecord = lRecord;
	                    return false;
	                }
	                else {
	                	// Check if next record is in bounds.
	                    if (this.lastRecord == null) {
	                        this.lastRecord = lRecord;
	                        return false;
	                    }
	                    else if ((this.quickDistanceBad(this.lastRecord, lRecord))) {
	                        this.lastRecord = lRecord;
	                        return false;
	                    }
	                }
                }
                
                
            }
            if (lRecord.mAltitude - this.lastAcceptedRecord.mAltitude > 100.0f || lRecord.mAltitude - this.lastAcceptedRecord.mAltitude < -100.0f) {
            	if (this.badDataCount < 100) IppActivity.logger.info("altitude discontinuity ADiff :{}\n  new :{}\n  old :{}", (lRecord.mAltitude - this.lastAcceptedRecord.mAltitude), lRecord.toString(), this.lastAcceptedRecord.toString());
            	AnaliticsWrapper.genericError("IppActivity", "checkAndAdd Altitude discontiuity",new String[] {"new :" + lRecord.toString(),"old :" + this.lastAcceptedRecord.toString(),"count :" + this.recordCount }, 4);
                
            	// An altitude of exactly 0 is treated as missing and takes the previous altitude.
            	// Any other jump of more than 100 goes through the same hold-back test as
            	// positions.
            	if(lRecord.mAltitude != 0.0f) {
            		if (this.badDataCount++ == 0) {
	                	// Hold this record back until the next one shows whether it is in bounds.
	                    this.lastRecord = lRecord;
	                    return false;
	                }
	                else {
	                	// Check if next record is in bounds.
	                    if (this.lastRecord == null) {
	                        this.lastRecord = lRecord;
	                        return false;
	                    }
	                    else if ((this.lastRecord.mAltitude - lRecord.mAltitude  > 100.0f) || 
	                    		(this.lastRecord.mAltitude - lRecord.mAltitude  < -100.0f)) {
	                        this.lastRecord = lRecord;
	                        return false;
	                    }
	                }
            	} else {
            		lRecord.mAltitude = this.lastAcceptedRecord.mAltitude;
            	}
            }
            if (lRecord.getTimeStamp() < this.lastAcceptedRecord.getTimeStamp()) {
            	if (this.badDataCount < 100) IppActivity.logger.info("IppActivity time order issue \n  new  :{} \n  old :{}", lRecord.toString(), this.lastAcceptedRecord.toString());
                ++this.badDataCount;
                // Shift out of order timestamps so they continue after the previous record.
                if (this.timeBase == 0) {
                    // The first out-of-order timestamp sets a base once, as its own time minus
                    // one. For example, a previous time of 5000 and a new time of 100 give a base
                    // of 99, so the record becomes 100 - 99 + 5000 = 5001, just after the previous
                    // record.
                    this.timeBase = lRecord.getTimeStamp() - 1;
                }
                final int prevTimeStamp = this.lastAcceptedRecord.getTimeStamp();
                lRecord.setTimeStamp(lRecord.getTimeStamp() - this.timeBase + prevTimeStamp);
            }
            if (lRecord.getDistance() < this.lastAcceptedRecord.getDistance()) {
            	if (this.badDataCount < 100) IppActivity.logger.info("IppActivity distance order issue \n  new  :{} \n  old :{}", lRecord.toString(), this.lastAcceptedRecord.toString());
                ++this.badDataCount;
                // A negative distanceBase means no distance base is set yet. With a previous
                // distance of 10000 and a raw 50, the base becomes 50 and the record 10000. A
                // following raw 80 then becomes 80 - 50 + 10000 = 10030, which keeps the raw step
                // of 30.
                if (this.distanceBase < 0) {
                    this.distanceBase = lRecord.getDistance();
                }
                final int ldis = lRecord.getDistance();
                lRecord.setDistance(lRecord.getDistance() - this.distanceBase + this.lastAcceptedRecord.getDistance());
                this.distanceBase = ldis;
                if (this.badDataCount < 100) IppActivity.logger.info("patch  :{} mLastDistance :{}", lRecord.toString(), ldis);
            }
            if (lRecord.getPower() < 0 || lRecord.getPower() > 2500) {
                if (this.badDataCount < 100) {
                    IppActivity.logger.info("IppActivity power issue power :{} using :{} timestamp :{}", lRecord.getPower(), this.lastAcceptedRecord.getPower(), lRecord.mTimeStamp);
                }
                lRecord.setPower(this.lastAcceptedRecord.getPower());
                ++this.badDataCount;
                lRecord.setTimeStamp(this.lastAcceptedRecord.getTimeStamp()+1);
            }
            // Temperatures below -50 mark no reading (deleteComponents writes -999), so the
            // previous value is carried forward.
            if (this.lastAcceptedRecord.mTemp != lRecord.mTemp && lRecord.mTemp < -50.0f) {
                lRecord.mTemp = this.lastAcceptedRecord.mTemp;
            }
        }

        // Traces only every 256th record.
        if ((this.recordCount & 0xFF) == 0x0) {
            IppActivity.logger.trace("rec :{} : {}", this.recordCount, lRecord.toString());
        }
        // With no record list, the checks still run and lastAcceptedRecord still advances, but nothing is
        // stored.
        if (this.records != null) {
            this.records.add(lRecord);
        }
        this.lastAcceptedRecord = lRecord;
        return true;
    }
    
    /**
     * Recomputes every "has" flag, the lat/lon bounding box and the altitude range from scratch
     * over all records. With no records the flags stay false and the box stays at its MAX/MIN
     * sentinels.
     */
    void checkGotFields() {
        this.hasPosition = false;
        this.hasAltitudeRange = false;
        this.hasHeartRate = false;
        this.hasCadence = false;
        this.isRunning = false;
        this.hasPower = false;
        this.hasTemperature = false;
        this.hasPedalBalance = false;
        this.hasTorqueEffectiveness = false;
        this.hasPedalSmoothness = false;
        this.gotMo = false;
        this.hasSpeed = false;
        this.hasGears = false;
        this.hasForkDamping = false;
        this.hasShockDamping = false;
        this.hasRadar = false;
        this.hasPedalDynamics = false;
        this.gotPowerPhase = false;
        this.hasPedalCenterOffset = false;
        this.gotRiderPosition = false;
        this.gotTorqueBarycenter = false;
        this.hasRunningDynamics = false;
        this.gotStryd = false;
        this.hasCoreTemp = false;
        this.hasTirePressure = false;
        this.isStationary = false;
        this.minLat = Integer.MAX_VALUE;
        this.maxLat = Integer.MIN_VALUE;
        this.minLon = Integer.MAX_VALUE;
        this.maxLon = Integer.MIN_VALUE;
        if (this.records != null && this.records.size() > 0) {
            final RecordItem lastAcceptedRecord = (RecordItem)this.records.get(0);
            float highest = -10000.0f;
            float lowest = 10000.0f;
            for (int i = 0; i < this.records.size(); ++i) {
                final RecordItem lRecord = (RecordItem)this.records.get(i);
                // Any position other than 0,0, or any change from the first record, counts as
                // having a position.
                this.hasPosition |= (lRecord.getLat() != 0 || lRecord.getLon() != 0 || lRecord.getLat() != lastAcceptedRecord.getLat() || lRecord.getLon() != lastAcceptedRecord.getLon());
                this.hasHeartRate |= (lRecord.getHr() != 0);
                this.hasCadence |= (lRecord.getCadence() != 0);
                this.hasPower |= (lRecord.getPower() != 0);
                this.hasTemperature |= (lRecord.getTemp() >= -50.0f && lRecord.getTemp() <= 100.0f);
                // A pedal balance of 50 is the no-data value, matching what deleteComponents
                // writes.
                this.hasPedalBalance |= (lRecord.getPb() != 50);
                if (this.minLat > lRecord.mLat) {
                    this.minLat = lRecord.mLat;
                }
                if (this.maxLat < lRecord.mLat) {
                    this.maxLat = lRecord.mLat;
                }
                if (this.minLon > lRecord.mLon) {
                    this.minLon = lRecord.mLon;
                }
                if (this.maxLon < lRecord.mLon) {
                    this.maxLon = lRecord.mLon;
                }
                if (lowest > lRecord.mAltitude) {
                    lowest = lRecord.mAltitude;
                }
                if (highest < lRecord.mAltitude) {
                    highest = lRecord.mAltitude;
                }
                // -1 marks absent torque effectiveness and pedal smoothness.
                this.hasTorqueEffectiveness |= (lRecord.getLeftTorqueEffectiveness() != -1.0f || lRecord.getRightTorqueEffectiveness() != -1.0f);
                this.hasPedalSmoothness |= (lRecord.getLeftPedalSmoothness() != -1.0f || lRecord.getRightPedalSmoothness() != -1.0f || lRecord.getCombinedPedalSmoothness() != -1.0f);
                this.gotMo |= ((lRecord.getHeCon() > 0.0f && lRecord.getHeCon() < 50.0f) || (lRecord.getSatPercent() > 0.0f && lRecord.getSatPercent() <= 100.0f));
                this.hasSpeed |= lRecord.getSpeed() > 0.0f;
                this.hasGears |= (lRecord.getFrontGear() != 0 || lRecord.getRearGear() != 0);
                this.hasForkDamping |= (lRecord.getForkDamping() != 0);
                this.hasShockDamping |= (lRecord.getShockDamping() != 0);
                this.hasRadar |= (lRecord.getRadarShort() != 0);
                this.hasPedalDynamics |= lRecord.gotCyclingDynamics();
                this.gotPowerPhase |= lRecord.gotPowerPhase();
                this.hasPedalCenterOffset |= lRecord.gotPedalCenterOffset();
                this.gotRiderPosition |= lRecord.gotRiderPosition();
                this.gotTorqueBarycenter |= lRecord.gotTorqueBarycenter();
                this.hasRunningDynamics |= lRecord.gotRunningDynamics();
                this.gotStryd |= lRecord.gotStryd();
                this.hasCoreTemp |= lRecord.gotCoreTemp();
                this.hasTirePressure |= lRecord.gotTirePressure();
            }
            // The altitude only counts as a range when highest minus lowest is more than 20. The
            // ±10000 starting values mean any real altitude replaces them.
            this.hasAltitudeRange = (highest - lowest > 20.0);
            GeoPoint hi =new GeoPoint(this.maxLat, this.maxLon);
            GeoPoint low =new GeoPoint(this.minLat, this.minLon);
            // The activity counts as stationary when the diagonal of the lat/lon bounding box is
            // under 100.
            this.isStationary = (low.distanceToAsDouble(hi) < 100.0);
        }
        if (this.accDate != null && this.accDate.mBike > 0) {
            try {
                final Uri uri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, (long)this.accDate.mBike);
                // A bike with a foot_pod_id greater than 0 marks the activity as running. Query
                // failures are swallowed, and isRunning stays false.
                final Cursor cursor = this.application.getContentResolver().query(uri, new String[] { "foot_pod_id" }, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        if (cursor.getInt(0) > 0) {
                            this.isRunning = true;
                            IppActivity.logger.debug("mRunningCadence True");
                        }
                        cursor.close();
                    }
                    if (cursor != null && cursor.moveToFirst()) {
                        if (cursor.getInt(0) > 0) {
                            this.isRunning = true;
                            IppActivity.logger.debug("mRunningCadence True");
                        }
                        cursor.close();
                    }
                }
                catch (Exception e) {
                }
            }
            catch (Exception e2) {
            }
        }
    }
    
    
    /**
     * The choices indices are 0 heart rate, 1 cadence, 2 power and pedal data, 3 temperature, 4
     * altitude. If any entry is true, the array must have at least five entries.
     */
    public void deleteComponents(final boolean[] choices) {
        int i = 0;
        boolean doit = false;
        while (i < choices.length) {
            doit |= choices[i];
            ++i;
        }
        if (doit) {
            for (int j = 0; j < this.records.size(); ++j) {
                final RecordItem lr = (RecordItem)this.records.get(j);
                if (choices[0]) {
                    lr.mHr = 0;
                    lr.mRrCompressed = 0;
                }
                if (choices[1]) {
                    lr.mCadence = 0.0f;
                }
                if (choices[2]) {
                    lr.mPower = 0;
                    lr.mPowerBalance = 50;
                    lr.mNewPowerMetric = -1;
                    lr.mLeftTorque = 0;
                    lr.mLeftStartAngle = 0;
                    lr.mLeftEndAngle = 0;
                    lr.mRightStartAngle = 0;
                    lr.mRightEndAngle = 0;
                    lr.mLeftStartPeakAngle = 0;
                    lr.mLeftEndPeakAngle = 0;
                    lr.mRightStartPeakAngle = 0;
                    lr.mRightEndPeakAngle = 0;
                    lr.mLeftPco = 0;
                    lr.mRightPco = 0;
                    lr.mStanding = false;
                    lr.mTorqueBarycenter = 0;
                    lr.mRightTorque = 0;
                }
                if (choices[3]) {
                    // -999 sits below the -50 limit that checkGotFields and checkAndAdd use, so it
                    // reads as no temperature.
                    lr.mTemp = -999.0f;
                }
                if (!choices[4]) {
                    continue;
                }
                lr.mAltitude = 0.0f;
                lr.mIncline = 0.0f;
                lr.mClimbRate = 0.0f;
            }
        }
    }
    
    /**
     * Adds an offset that moves linearly from start at the first record's time to end at the last
     * record's time. For example, with start 10, end 30 and a one-hour span, a record halfway
     * through gains 20. This needs at least one record and differing first and last timestamps.
     */
    public void doRecalibrate(final int start, final int end) {
        IppActivity.logger.info("doRecalibrate({},{})", start, end);
        if (this.records != null) {
            final float movement = end - start;
            final RecordItem startRi = (RecordItem)this.records.get(0);
            final float startTime = startRi.getTimeStamp();
            final RecordItem endRi = (RecordItem)this.records.get(this.records.size() - 1);
            final float endTime = endRi.getTimeStamp();
            final float gap = endTime - startTime;
            for (int j = 0; j < this.records.size(); ++j) {
                final RecordItem nRi = (RecordItem)this.records.get(j);
                final float nTime = nRi.getTimeStamp();
                final float alt = nRi.mAltitude;
                nRi.mAltitude = alt + (start + movement * (nTime - startTime) / gap);
            }
        }
    }
    
    /**
     * Shifts the whole track so its first and last altitudes match looked-up values. -9999 from
     * the lookup means no value, and then nothing changes.
     */
    public void doRecalibrateInternet() {
        if (this.records != null && PresureToAltitude.isOnline()) {
            final RecordItem startRi = (RecordItem)this.records.get(0);
            final RecordItem endRi = (RecordItem)this.records.get(this.records.size() - 1);
            final Location startLoc = new Location("");
            // Positions are stored as degrees times 1,000,000.
            startLoc.setLatitude(startRi.getLat() / 1000000.0);
            startLoc.setLongitude(startRi.getLon() / 1000000.0);
            final Location endLoc = new Location("");
            endLoc.setLatitude(endRi.getLat() / 1000000.0);
            endLoc.setLongitude(endRi.getLon() / 1000000.0);
            final double altStart = PresureToAltitude.lookupAltitude(startLoc);
            final double altEnd = PresureToAltitude.lookupAltitude(endLoc);
            if (altStart != -9999.0 && altEnd != -9999.0) {
                // The correction is truncated toward zero to a whole number before being passed
                // on.
                final int start = (int)(float)(altStart - startRi.getAltitude());
                IppActivity.logger.info("start now :{} new :{} diff :{}", new Object[] { startRi.getAltitude(), altStart, (float)(altStart - startRi.getAltitude()) });
                final int end = (int)(float)(altEnd - endRi.getAltitude());
                IppActivity.logger.info("end now :{} new :{} diff :{}", new Object[] { endRi.getAltitude(), altEnd, (float)(altEnd - endRi.getAltitude()) });
                this.doRecalibrate(start, end);
            }
        }
    }
    
    /**
     * Deletes this trip's existing laps first, so regenerating does not leave duplicate climb
     * laps.
     */
    public void generateClimbLaps() {
        (IppActivity.logger).info("generateClimbLaps entry");
    	String limits = accDate.mId  + "";
        final String where = "trip=" + limits;
        this.application.getContentResolver().delete(IpBikeDbProvider.CONTENT_URI_LAPS, where, (String[])null);
        // Inclines are rebased and the totals rescanned with nothing deleted before the sections
        // are computed.
        this.rebaseInclinePostRide();
        final boolean[] choices = { false, false, false, false, false, false };
        this.reScan(choices);
        int count = 1;
        if (this.records != null) {
            ArrayList isList =  InclineSection.getOptimisedInclineSectionList(this.records);
            // Laps are only written when there is more than one section.
            if (isList.size() > 1) {
                for (InclineSection is : (ArrayList<InclineSection>)isList) {
                	BikeAccDate bigLap = getBikeAccDateForRange(is.mStartIndex,is.mEndIndex, false, null);
                	if(bigLap != null) {
	                    bigLap.mType = 0;
	                    bigLap.mBike = 0;
	                    bigLap.mTrip = (int)this.accDate.mId;
	                    bigLap.mDescription = "";
	                    bigLap.setFileName("");
	                    bigLap.mDescription = "";
	                    bigLap.mStartPoint = is.mStartIndex;
	                    bigLap.mEndPoint = is.mEndIndex;
	                    bigLap.adjustTime(((RecordItem)this.records.get(bigLap.mStartPoint)).mTimeStamp);
	                    // count only advances for laps actually saved, so the names run _1, _2 and
	                    // so on with no gaps.
	                    bigLap.setName(this.application.getString(R.string.climb) + "_" + count);
	                    IppActivity.logger.info("new lap :{} data : {}", count, bigLap);
	                    bigLap.SaveToUri(true);
	                    ++count;
                	}
                }
            }
        }
        (IppActivity.logger).info("generateClimbLaps exit");
    }
    
    /**
     * Returns the index of the closest entry by string distance, ignoring case under Locale.US,
     * and keeps the earlier entry on ties. Returns -1 when the input or the list is empty.
     */
    public int getBestMatch(final String[] potentials, final String in) {
        final int len = potentials.length;
        int bestIndex = -1;
        int bestDistance = 1000;
        if (in.length() != 0 && len != 0) {
            for (int i = 0; i < potentials.length; ++i) {
                final int distance = StringUtils.getLevenshteinDistance(potentials[i].toLowerCase(Locale.US), in.toLowerCase(Locale.US));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestIndex = i;
                }
            }
            IppActivity.logger.debug("getBestMatch for :{} best :{} distance :{} Index :{}", new Object[] { in, potentials[bestIndex], bestDistance, bestIndex });
        }
        return bestIndex;
    }
    public int sportType;

    /**
     * Returns the last record timestamp, not the start time.
     */
    public long getIppTimestamp() {
        return lastTimestamp;
    }

    public String getXmlEscapedString(String input) {
        // Ampersand must go first, or the entities added after it would be escaped again.
        String ret_val = input.replace("&", "&amp;");
        ret_val = ret_val.replace("<", "&lt;");
        ret_val = ret_val.replace(">", "&gt;");
        ret_val = ret_val.replace("'", "&apos;");
        ret_val = ret_val.replace("\"", "&quot;");
        return ret_val;
    }

    public String getJsonEscapedString(String input) {
        // Backslash must go first, or the escapes added after it would be doubled.
        String ret_val = input.replace("\\","\\\\");
        ret_val = ret_val.replace("\n","\\n");
        ret_val = ret_val.replace("\t","\\t");
        ret_val = ret_val.replace("\b","\\b");
        ret_val = ret_val.replace("\f","\\f");
        ret_val = ret_val.replace("\r","\\r");
        ret_val = ret_val.replace("\"","\\\"");
        // Forward slash is escaped as well. JSON allows this and it reads back unchanged.
        ret_val = ret_val.replace("/","\\/");
        return ret_val;
    }

    public AllBinHandelers getBinDataForRange(int start_i,int end_i, int bins) {
        AllBinHandelers ret = new AllBinHandelers(application,bins);
        // Clamp the range to the list. An empty record list gives end -1 and the get below throws,
        // so records must not be empty.
        if (end_i >= records.size()) {
            end_i = records.size() - 1;
        }
        if (start_i >= end_i) {
            start_i = end_i;
        }
        logger.info("getBinDataForRange Using start :{} end :{} length :{}",start_i, end_i, records.size());
        // Step back one record so the first delta in range has a predecessor. At index 0 the start
        // record is its own predecessor.
        int startIndex_i = start_i > 0 ? start_i - 1 : start_i;
        int index_i = startIndex_i+1;
        RecordItem previous = (RecordItem) records.get(startIndex_i);
        while ( index_i <= end_i) {
            RecordItem record = (RecordItem) records.get(index_i);
            int delta_sec = record.mTimeStamp - previous.mTimeStamp;
            int delta_dist = record.mDistance - previous.mDistance;

            // Only moving records are binned. Stationary time is left out of every bin.
            if (record.mSpeed > 0  ) {
                int frontIndex = 0;
                int rearIndex = 0;
                int gearing = 0;
                if (record.isGearAvalible()) {
                    // Rear bins run in reverse gear order. With 13 bins, rear gear 0 lands in bin
                    // 11.
                    int rearBin = ( (ret.mRearGearBins.getBinCount()-2) - record.getRearGear());
                    frontIndex = (int) ret.mFrontGearBins.getBinMax(record.getFrontGear());
                    rearIndex = (int) ret.mRearGearBins.getBinMax(rearBin);
                    // Gear combination number: rear 3, front 1 with 12 rear bins gives 4 + 12 =
                    // 16.
                    gearing = ((record.getRearGear())+1) + (record.getFrontGear() * ret.mRearGearBins.getBinCount());
                }
                ret.TimeEvent(delta_sec, delta_dist, record.getPower(), record.getHr(),
                        record.getSpeed(), record.getCadence(), frontIndex, rearIndex, record.getGearing(),
                        0,0,
                        record.getForkDamping(), record.getShockDamping(), record.getIncline(),
                        record.getAirSpeed(), record.getWindSpeed(), record.getWbalance(),gearing);
            }

            previous = record;
            index_i++;
        }
        return ret;
    }

    public BikeAccDate getBikeAccDateForRange(int start_i,int end_i,boolean updateRecord, AllBinHandelers HandelerToUse) {

        final IpBikeApplication mContext = application;
        // Replay works through static application state. Ride data, indoors, virtual power and
        // wheel size are saved here and restored after the loop. The VR flag and sReplaying are
        // reset on every path below.
        IpBikeApplication.sReplayQuiet = true;
        BikeData old_ride_data = IpBikeApplication.sBikeData;

        boolean old_VR = IpBikeApplication.sVirtualRaceEnable;
        if (!updateRecord) {
            // VR time diffs are only written back when updateRecord is set, so VR is switched off
            // otherwise.
            IpBikeApplication.sVirtualRaceEnable = false;
        }

        // Stays null when there is no summary, or when memory runs out.
        BikeAccDate ret = null;
        if (accDate != null) {
            // Stops index out of bounds
            if (end_i >= records.size())
                end_i = records.size()-1;
            if (start_i >= end_i) {
                start_i = end_i;
            }
            logger.info("getBikeAccDateForRange Using start :{} end :{} length :{}", start_i, end_i, records.size());
            try {
                ret = new BikeAccDate(mContext);
                // It fills the trip slot 1 below; any other type there makes StartTrip restart it as a new trips row.
                ret.mType = 1;
                ret.mBike = accDate.mBike;
                ret.setDate(accDate.getTime());
                ret.setName(accDate.getName());
                ret.setFileName(accDate.getFileName());
                ret.setFtp(accDate.getFtp());

                int accid = accDate.mBike;
                BikeData ride_data_ = new BikeData(null, mContext, accid, true);
                ride_data_.setReplyAcc(ret, 1);
                if (null != HandelerToUse) {
                    ride_data_.setBins(HandelerToUse);
                }

                IpBikeApplication.sBikeData = ride_data_;

                boolean save_s_indoors = IpBikeApplication.sIndoors;
                boolean save_vp = IpBikeApplication.sGenerateVp;

                int saved_wheel_size = IpBikeApplication.getBikeWheelSizeMm();

                // Virtual power stays off unless the bike row below sets flag 0x04.
                IpBikeApplication.sGenerateVp = false;

                // Fetch this sessions bike details.
                boolean fake_shifting = false;
                boolean vpEnabled = false;
                if (accid > 0) {
                    Cursor cursor_bike = null;
                    try {
                        cursor_bike = mContext.getContentResolver().query(
                                ContentUris.withAppendedId( IpBikeDbProvider.CONTENT_URI_BIKE_INFO, accid),
                                new String[] {
                                        "power_id",
                                        "general_flags",
                                        "shifter_id",
                                        "trainer_id",
                                        "speed_id",
                                        "foot_pod_id",
                                        "wheel_mm",
                                        "totals_id",
                                        "bike_dated_stats",
                                },
                                null,
                                null,
                                null);
                        // The column indices follow the projection order above. Reordering the
                        // projection changes what each index reads.
                        if ((null != cursor_bike) && cursor_bike.moveToFirst()) {
                            int PowerId = cursor_bike.getInt( 0 );
                            int trainerId = cursor_bike.getInt(3);
                            int SpeedID = cursor_bike.getInt(4);
                            cursor_bike.getInt(5);
                            int wheelSize = cursor_bike.getInt(6);
                            // The bike's own wheel size drives the revolution maths. When accid is
                            // not positive, the current global size is used.
                            IpBikeApplication.setBikeWheelSizeMm(wheelSize);
                            // A power meter or a trainer counts as real power. This static flag is
                            // left set after the method returns.
                            if ((PowerId > 0) || (trainerId > 0)) {
                                BikeData.sHavePowerSensor = true;
                            } else {
                                BikeData.sHavePowerSensor = false;
                            }
                            if (SpeedID!=0) {
                                BikeData.sHaveSpeedSensor = true;
                            } else {
                                BikeData.sHaveSpeedSensor = false;
                            }
                            int general = cursor_bike.getInt( 1 );
                            // Bit 0x02 of general_flags marks indoors, 0x04 virtual power and 0x20
                            // fake shifting.
                            IpBikeApplication.sIndoors = ((general & 0x02)==0x02);
                            vpEnabled = ((general & 0x04)==0x04);
                            IpBikeApplication.sGenerateVp = vpEnabled;
                            // Fake shifting needs no shifter and flag 0x20. It is kept only when a
                            // bin handler was passed in.
                            fake_shifting = ((( cursor_bike.getInt( 2 ) <= 0) && ((general & 0x20)==0x20)));
                            if (fake_shifting && (null!=HandelerToUse)) {
                                fake_shifting = true;
                            }  else {
                                fake_shifting = false;
                            }
                            cursor_bike.close();
                            if (!IpBikeApplication.sReplayQuiet) {
                                logger.info("getBikeAccDateForRange mRealPowerMeter :{} sIndoors :{} vpEnabled :{} fake_shifting :{}", BikeData.sHavePowerSensor, IpBikeApplication.sIndoors, vpEnabled, fake_shifting);
                            }
                        } else if (null != cursor_bike) {
                            cursor_bike.close();
                        }
                    } catch ( Exception ex) {
                        logger.warn("getBikeAccDateForRange excpetion getting bike" ,ex);
                    }
                }

                // Back up one record from the start.
                int backup_index = start_i > 0 ? start_i - 1 : start_i;
                int index_i = backup_index;

                RecordItem previous = (RecordItem) records.get(index_i);

                AmountGenerator cadence_generator = new AmountGenerator();
                AmountGenerator hr_generator = new AmountGenerator();

                ride_data_.StartTrip();
                long millis_run = 0;
                double remain_dist = 0;
                while ( index_i <= end_i) {
                    RecordItem record = (RecordItem) records.get(index_i);
                    int delta_dist = record.mDistance - previous.mDistance;
                    int delta_sec = record.mTimeStamp - previous.mTimeStamp;
                    // Cumulative run time in milliseconds, which the cadence and HR generators
                    // take as their clock.
                    millis_run += delta_sec * 1000;
                    // Make sure we don't feed garbage temperature records.
                    if ( ( record.getTemp() > -273.0 ) && ( record.getTemp() < 200.0 )) {
                        ride_data_.tempretureEvent(record.getTemp(), record.getTemp(), record.getTemp());
                    }

                    // Simulate wheel revs from distance and speed.
                    double revs_f = delta_dist + remain_dist;
                    // Whole wheel revolutions covered by this record's distance plus the carry
                    // from the last one. With a 2100 mm wheel and 10 m, that is 10 / 2.1 = 4
                    // revolutions.
                    int wheel_revs_a = (int)( revs_f / ((float)IpBikeApplication.getBikeWheelSizeMm()/1000.0f ));
                    int wheel_revs_ticks_a = 0;
                    float spd = record.getSpeed();
                    if (spd > 0) {
                        // The wheel circumference scaled to 1/1024 s ticks, then divided by speed:
                        // a 2.1 m wheel at speed 7 gives 2150.4 / 7 = 307 ticks per revolution.
                        float ticks_per_mm = ((float) IpBikeApplication.getBikeWheelSizeMm()) * 0.001f * 1024.0f;
                        wheel_revs_ticks_a = (int)(ticks_per_mm / spd);
                    }
                    // Scale the per-revolution time by the number of revolutions in this record.
                    if (wheel_revs_a > 0) wheel_revs_ticks_a *= wheel_revs_a;
                    if (( wheel_revs_a > 0 ) && (wheel_revs_ticks_a == 0)) {
                        // If revolutions were counted but speed was zero or too high to give a
                        // tick, send a fixed 6000 ticks so the event never has zero time.
                        wheel_revs_ticks_a = 6000;
                    }

                    if ((wheel_revs_ticks_a > 0 ) || (wheel_revs_a > 0)) {
                        ride_data_.SpeedEvent(wheel_revs_a, wheel_revs_ticks_a);
                    }
                    // Carry the part-revolution left over (10 - 4 * 2.1 = 1.6 m) so distance is
                    // not lost between records.
                    remain_dist = revs_f - (((float)IpBikeApplication.getBikeWheelSizeMm())*0.001f*wheel_revs_a);

                    int revs = cadence_generator.update(record.getCadence(), millis_run);
                    if (revs > 0) {
                        // Ticks per crank revolution in 1/1024 s: 90 rpm gives 61440 / 90 = 682.
                        int pedal_s_revs_ticks_a = (60*1024) / record.getCadence();
                        ride_data_.PedelEvent(revs, (pedal_s_revs_ticks_a * revs));
                        if (fake_shifting ) {
                            ride_data_.FakeShiftEvent();
                        }
                    }

                    RrRecord rr = new RrRecord( record.getRrCompressed());

                    revs = hr_generator.update(record.getHr(), millis_run);
                    if ( revs > 0 ){
                        // Same tick scale for heart rate: 60 bpm gives 1024 ticks per beat.
                        int wheel_s_revs_ticks_a = (60*1024) / record.getHr();
                        ride_data_.HrEvent(revs, wheel_s_revs_ticks_a, record.getHr(),rr.getRrArray());
                    }
                    ride_data_.AltitudeEvent(record.mAltitude);

                    // Both muscle oxygen values must be in (0, 100] to be replayed.
                    if ( ( record.getHeCon() > 0.0f ) && ( record.getSatPercent() > 0.0f ) &&
                    ( record.getHeCon() <= 100.0f ) && ( record.getSatPercent() <= 100.0f ) ) {
                        ride_data_.muscleOxygenEvent(record.getHeCon(), record.getSatPercent());
                    }

                    // Damping values above 100 mean no reading.
                    if ( record.getForkDamping() <= 100 ) {
                        ride_data_.susEvent(0, record.getForkDamping(), (record.getForkAuto() == 1));
                    }
                    if ( record.getShockDamping() <= 100 ) {
                        ride_data_.susEvent(1, record.getShockDamping(), (record.getShockAuto() == 1));
                    }

                    if (record.isGearAvalible() && (! fake_shifting ) ) {
                        int rear = record.getRearGear();
                        int front = record.getFrontGear();
                        // Front gear goes in the bits above the low five, and rear in the low
                        // five. Front 2, rear 7 gives 64 | 7 = 71, so a rear value above 31 would
                        // spill into the front field.
                        front <<= 5;
                        ride_data_.shiftEvent(front | rear,0,0);
                    }

                    // Wind is reported only when air speed exceeds ground speed.
                    if ( record.getAirSpeed() - record.getSpeed() > 0){
                        ride_data_.windEvent(record.getWindSpeed(),0.0f);
                    }

                    if (hasRadar) {
                        record.getRadarThreatCount();
                        // The radar has eight threat slots. Ids are always sent as 0.
                        int[] ids = new int[8];
                        float[] speeds = new float[8];
                        float[] range = new float[8];
                        for (int ii=0;ii<8;ii++) {
                            ids[ii] = 0;
                            speeds[ii] = record.getRadarThreatSpeed(ii);
                            range[ii]  = record.getRadarThreatDistance(ii);
                        }
                        ride_data_.radarEvent(record.getRadarThreatCount(),ids,range,speeds);
                    }

                    // Power records are ignored unless the bike has a power meter or trainer.
                    if (BikeData.sHavePowerSensor) {
                        if (record.getPower()>0) {
                            ride_data_.PowerEvent(record.getPower(), 1, (float) delta_sec, record.getPb(), record.getRawNewPowerMetric());
                            if ( record.gotCyclingDynamics() ) {
                                boolean standing = (record.getStanding()==1);
                                // Peak phases are masked to their low 16 bits.
                                ride_data_.CyclingDynamicsEvent( (float) delta_sec, record.mLeftStartAngle,
                                        record.mLeftEndAngle, record.mLeftStartPeakAngle,
                                        record.mLeftEndPeakAngle, record.mRightStartAngle,
                                        record.mRightEndAngle, record.mRightStartPeakAngle,
                                        record.mRightEndPeakAngle,
                                        record.mLeftTorque & 0xffff, record.mRightTorque & 0xffff, record.getLeftPco(),
                                        record.getRightPco(), record.mTorqueBarycenter, standing );
                            }
                        }
                    }

                    if (record.gotRunningDynamics()) {
                        ride_data_.RunningDynamicsEvent( delta_sec,record.getVerticlOsc(), record.getGroundContactTime(), record.getStanceTime(),
                                record.getGroundContactBalance(), record.getVerticleRatio(), (int) record.getStepLength(), record.getWalking() == 1, 0,record.getCadenceFloat(),
                                record.getStrydFp(),record.getStrydAp(),record.getStrydLss());
                    }

                    if ( (record.getGpsAccuracy() > 0) || (record.getGpsSatelliteCount() > 0) ) {
                        ride_data_.GpsEvent(record.getGpsAccuracy(), record.getGpsSatelliteCount(), record.getLat(), record.getLon());
                    }

                    // Values of -900 or below mean no sensor reading.
                    if ((record.mCoreTemp > -900 ) || (record.mSkinTemp > -900)) {
                        ride_data_.coreTempEvent(record.mCoreTemp, record.mSkinTemp, record.mCtQuality);
                    }
                    if ((record.mTirePressure_0 != 0 ) ) {
                        ride_data_.tireEvent(record.mTirePressure_0,0);
                    }
                    if ((record.mTirePressure_1 != 0 ) ) {
                        ride_data_.tireEvent(record.mTirePressure_1,1);
                    }
                    // Time advances for every record, including the zero-delta first one.
                    ride_data_.TimeEvent(delta_sec);

                    // Write replay results back into the stored records: gears from fake shifting,
                    // virtual power, W' balance, incline, climb rate and VR diffs.
                    if (updateRecord) {
                        if ( fake_shifting ) {
                            record.setFrontGear(ride_data_.mFrontGear);
                            record.setRearGear(ride_data_.mRearGear);
                        }
                        if (vpEnabled) {
                            record.setPower((short)ride_data_.getmPower());
                        }
                        record.setWbalance(ride_data_.getWBalance());

                        record.setIncline(ride_data_.getmIncline().getInclinePercent());
                        record.setClimbRate(ride_data_.getmRate().getClimbRate());

                        if ( IpBikeApplication.sVirtualRaceEnable && (IpBikeApplication.sVRManager!=null) ) {
                            record.mVrLapTimeDiff = ride_data_.getVrLapTimeDiff();
                            record.mVrGlobalTimeDiff = ride_data_.getVrGlobalTimeDiff();
                        }
                    }

                    // Log progress once every 1024 records.
                    if (0 == (index_i & 0x3ff)) {
                        logger.info("getBikeAccDateForRange replaying index {}",index_i);
                    }

                    previous = record;
                    index_i++;
                }

                ride_data_.StopTrip();
                ride_data_.StopSensors();

                // Restore the globals changed for the replay.
                logger.info("getBikeAccDateForRange start :{} end :{} done :{}", start_i, end_i, ret.getDebugSummary());

                IpBikeApplication.sIndoors = save_s_indoors;
                IpBikeApplication.sGenerateVp = save_vp;

                IpBikeApplication.setBikeWheelSizeMm(saved_wheel_size);
                IpBikeApplication.sBikeData = old_ride_data;

            } catch (OutOfMemoryError err) {
                logger.error("getBikeAccDateForRange start :{} end :{} OOM", start_i, end_i, err);
            }
        } else {
            logger.error("getBikeAccDateForRange start :{} end :{} mRideData NULL", start_i, end_i);
        }

        IpBikeApplication.sVirtualRaceEnable = old_VR;

        if (ret != null) {
            logger.trace("final setDate as {}",ret.mDate);
        }

        IpBikeApplication.sReplayQuiet = false;

        return ret;
    }

    @Override
    public int getPointCount() {
        return records.size();
    }
    @Override
    public int getLat(int index) {
        return ((RecordItem) records.get(index)).mLat;
    }
    @Override
    public int getLon(int index) {
        return ((RecordItem) records.get(index)).mLon;
    }
    @Override
    public int getDistanceBetween(int a, int b) {
        // Cumulative distance of b minus a, which is negative when b comes before a.
        return ((RecordItem) records.get(b)).mDistance - ((RecordItem) records.get(a)).mDistance;
    }
    @Override
    public int getTimeFromPrevious(int index) {
        // Index must be at least 1, since it reads the record before it.
        return ((RecordItem) records.get(index)).mTimeStamp - ((RecordItem) records.get(index - 1)).mTimeStamp;
    }
    @Override
    public int getDistanceFromPrevious(int index) {
        return ((RecordItem) records.get(index)).mDistance - ((RecordItem) records.get(index - 1)).mDistance;
    }

    /**
     * Records hold cumulative time, so the last one is the total. Null or empty gives 0.
     */
    public int getTotalTime() {
        if ( null != records) {
            if (records.size() > 0) {
                return ((RecordItem) records.get(records.size() - 1)).mTimeStamp;
            }
        }
        return 0;
    }
    /**
     * Distance is cumulative in the same way. Null or empty gives 0.
     */
    @Override
    public int getTotalDistance() {
        if ( null != records) {
        if (records.size() > 0) {
            return ((RecordItem) records.get(records.size() - 1)).mDistance;
        }
        }
        return 0;
    }

    public int getRecordCount() {
        return recordCount;
    }


    public ArrayList getWaypoints() {
        return waypoints;
    }

    public ArrayList getRecords() {
        return records;
    }


    public long getStartTime() {
        return startTime;
    }

    public File getFile() {
        return file;
    }

	boolean indoors;

	/**
	 * Writes one line per record as 32-bit words. It is skipped when the dump file already exists,
	 * so each file name is dumped only once.
	 */
	public void hexdumpFile(final File fi) {
		if( (fi == null) || (!fi.exists()) ){
			return;
		}
		final String tname = fi.getName();

		File t_Hexdump = IpBikeApplication.GetGenericFile("",
				tname.replace(".ipp", "_hexdump.txt"), false,
				"/temp", "ippfile_hexdump.txt", false);

		if ((t_Hexdump != null) && (!t_Hexdump.exists())) {
			PrintWriter ltw = null;
			DataInputStream fis = null;
			BufferedOutputStream bos = null;
			boolean fiOpen = false;
			long fileSize=0;

			try {
				bos = new BufferedOutputStream(new FileOutputStream(t_Hexdump, false), 8192);
				final FileInputStream fin = new FileInputStream(fi);
				fileSize = fin.getChannel().size();
				fis = new DataInputStream(new BufferedInputStream(fin, 8192));
				fiOpen = true;
			} catch (final IOException e) {
				logger.error("hexdumpFile File error :{}", fi.getPath(),e);
				AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","hexdumpFile File error open", new String[]{"fi.getPath :"
						+ t_Hexdump.getPath()});
				fiOpen = false;
			}
			if (fiOpen) {
				ltw = new PrintWriter(bos);
			}

			if ((fis != null) && (ltw != null)) {

				try {
					final int version = RecordItem.readIppHeaderVersion(fis);
					if (version > 0) {
						final int extraLength = RecordItem.getIppHeaderSize(version);
						final int recordLength= RecordItem.getIppRecordSize(version);
						// The integer division drops a trailing partial record. A file of 1000
						// bytes with an 8 byte header and 32 byte records reports 31 records.
						final int records = (int) ((fileSize - extraLength) / recordLength);

						logger.info("IppActivity hexdump loadDataFile size :{} Version :{} records :{} extra length :{} record length :{}",
								fileSize, version, records, extraLength,recordLength);

						ltw.printf("Name :'%s' size :%d version :%d records :%d extra length :%d record length :%d\n",
								tname,(int) fileSize, version, records, extraLength,recordLength);
						// Only headers longer than 4 bytes carry a timestamp after the version.
						if (extraLength > 4) {
							final long extraData = RecordItem.readIppHeaderTimeStamp(fis);
							final String extraString = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss").format(extraData);
							ltw.printf("timestamp : %d : %s\n", extraData,extraString);
						}
						// one line per record until the end of the file
						int record = 0;
						// Ends only by an exception. EOFException at end of file is the normal
						// exit and can leave the last line partly written.
						while (true) {

							ltw.printf("%6d ", record++);

							// Reads recordLength rounded up to whole 4 byte words. readInt gives
							// each word in big-endian order.
							for (int wordnum = 0; wordnum < (recordLength); wordnum += 4) {
								final int word = fis.readInt();
								ltw.printf("0x%08x ", word);
							}
							ltw.println();
						}
					}
				} catch (final EOFException e) {
					// end of file ends the dump
				} catch (final IOException e) {
					logger.error("hexdumpFile File error :{}", fi.getPath(),e);
					AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","hexdumpFile File error open", new String[] {
							"fi.getPath :" + t_Hexdump.getPath() });
				} finally {
					try {
						ltw.close();
						fis.close();
					} catch (final IOException e) {
						logger.error("hexdumpFile File error :{}", fi.getPath(),e);
						AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","hexdumpFile File error open", new String[] {
								"fi.getPath :" + t_Hexdump.getPath() });
					}
				}
			} else {
				// Reached when opening failed, so only the streams that did open are closed.
				try {
					if (ltw != null) {
						ltw.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (final IOException e) {
					logger.error("hexdumpFile File error :{}", fi.getPath(),e);
					AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","hexdumpFile File error open", new String[] {
							"fi.getPath :" + t_Hexdump.getPath() });
				}

			}
		} else {
			logger.info("hexdumpFile '{}' all ready exists not trying again.  size {}", t_Hexdump.getName(), t_Hexdump.length());
		}
	}

	/**
	 * Replaces any loaded records with an empty list.
	 */
	public void initForLive() {
		records = new ArrayList<>(100);

	}

	public boolean isGotCadence() {
		return hasCadence;
	}

	public boolean isGotCoreTemp() {
		return hasCoreTemp;
	}

	public boolean isGotCyclingDynamics() {
		return hasPedalDynamics;
	}

	public boolean isGotFork() {
		return hasForkDamping;
	}

	public boolean isGotHr() {
		return hasHeartRate;
	}

	public boolean isGotLocations() {
		return hasPosition;
	}

	public boolean isGotMo() {
		return gotMo;
	}

	public boolean isGotPb() {
		return hasPedalBalance;
	}

	public boolean isGotPedalCenterOffset() {
		return hasPedalCenterOffset;
	}

	public boolean isGotPower() {
		return hasPower;
	}

	public boolean isGotPowerPhase() {
		return gotPowerPhase;
	}

	public boolean isGotRadar() {
		return hasRadar;
	}

	public boolean isGotRiderPosition() {
		return gotRiderPosition;
	}

	public boolean isGotRunningCadence() {
		return isRunning;
	}

	public boolean isGotRunningDynamics() {
		return hasRunningDynamics;
	}

	public boolean isGotShifting() {
		return hasGears;
	}

	public boolean isGotShock() {
		return hasShockDamping;
	}

	public boolean isGotSpeed() {
		return hasSpeed;
	}

	public boolean isGotStryd() {
		return gotStryd;
	}

	public boolean isGotTemperature() {
		return hasTemperature;
	}

	public boolean isGotTire() {
		return hasTirePressure;
	}

	public boolean isGotTorqueBarycenter() {
		return gotTorqueBarycenter;
	}

	public boolean isIndoors() {
		return indoors;
	}

	public boolean isLoading() {
		return loading;
	}

	@Override
	public boolean isNewLap(final int record) {
		// record must be at least 1, since it is compared with the record before it.
		return ((RecordItem) records.get(record)).mLapNo != ((RecordItem) records.get(record - 1)).mLapNo;
	}

	/**
	 * Pairs each waypoint with its nearest record, then reorders waypoints by that record index.
	 * Does nothing unless both lists are non-empty.
	 */
	public void matchRecordsToWaypoints() {
		if ((null != records) && (null != waypoints) && (records.size() > 0) && (waypoints.size() > 0)) {

			// Ten times the route matcher's close threshold. A waypoint whose best distance is not
			// below this counts as unmatched.
			final double threshold = IpRouteMatcher.getCloseThreshold()*10;

			RecordItem currentRecord;
			int currentIndex=0;
			GpxWayPoint currentWaypoint = (GpxWayPoint) waypoints.get(currentIndex);

			GeoPoint recordPoint = null;
			GeoPoint waypointPoint = new GeoPoint(currentWaypoint.mLat,currentWaypoint.mLon);

			// loop to find the closest record to all the way points.
			for (int recordIndex = 0; recordIndex < records.size(); recordIndex++) {
				currentRecord = (RecordItem) records.get(recordIndex);
				recordPoint = new GeoPoint(currentRecord.mLat,currentRecord.mLon);
				double distance = recordPoint.distanceToAsDouble(waypointPoint);
				// Strict-order pass: the current waypoint follows the track while distance keeps
				// falling. It is accepted at the first rise, but only if its best distance is
				// under the threshold.
				if( distance<currentWaypoint.getmDistanceToRoute()){
					// record is closer keep scanning for the closest record.
					currentWaypoint.setmDistanceToRoute(distance);
					currentWaypoint.setmNearestRecordIndex(recordIndex);
				} else {
					// record is further away than the last.
					// is the closest OK ?
					if( (currentWaypoint.getmDistanceToRoute()<threshold)){
						// closest record is close enough.
						// is there another waypoint to try to match ?
						if( ++currentIndex>=waypoints.size()){
							// no more waypoints, waypoint matching done.
							break;
						} else {
							// start finding a closer matching record for this waypoint.
							currentWaypoint = (GpxWayPoint) waypoints.get(currentIndex);
							waypointPoint = new GeoPoint(currentWaypoint.mLat,currentWaypoint.mLon);

							// The new waypoint is seeded with the record that ended the previous
							// one, so two waypoints may share a record index.
							distance = recordPoint.distanceToAsDouble(waypointPoint);
							currentWaypoint.setmDistanceToRoute(distance);
							currentWaypoint.setmNearestRecordIndex(recordIndex);

						}
					}

				}
			}
			int lastMatchedIndex = waypoints.size()-1;
			// A full match leaves currentIndex at size after the break. Ending while still
			// tracking the last waypoint leaves size-1. Both skip the fallback, so only waypoints
			// stuck earlier trigger it.
			if( currentIndex<lastMatchedIndex){
				logger.info("Waypoint to Route match strict order failed at {} of {}",currentIndex, waypoints.size());
				// Have failed to match enough waypoints to record locations.
				// Try just anywhere nearest record.
				for( int wayPointIndex=0 ; wayPointIndex<waypoints.size() ; wayPointIndex++) {
					GpxWayPoint checkWaypoint = (GpxWayPoint) waypoints.get(wayPointIndex);
					// just scan for ones with poor match
					if (checkWaypoint.getmDistanceToRoute() > threshold) {
						// Not good enough try again
						waypointPoint = new GeoPoint(checkWaypoint.mLat, checkWaypoint.mLon);
						// Fallback rescans the whole track for each poor waypoint. It stops at the
						// first rise once the best distance is under the threshold, so a nearer
						// record later on is not looked at.
						for (int recordIndex = 0; recordIndex < records.size(); recordIndex++) {
							currentRecord = (RecordItem) records.get(recordIndex);
							recordPoint = new GeoPoint(currentRecord.mLat, currentRecord.mLon);
							double distance = recordPoint.distanceToAsDouble(waypointPoint);
							if (distance < checkWaypoint.getmDistanceToRoute()) {
								// record is closer keep scanning for the closest record.
								checkWaypoint.setmDistanceToRoute(distance);
								checkWaypoint.setmNearestRecordIndex(recordIndex);
							} else {
								// record is now further away than the last so we have found the best one.
								// is the closest OK ?
								if ((checkWaypoint.getmDistanceToRoute() < threshold)) {
									// closest record is close enough good match
									break;
								}
							}
						}
					}
				}
			}

			ArrayList localWaypoints = (ArrayList) waypoints.clone();
			ArrayList orderedWaypoints = new ArrayList(waypoints.size());
			ArrayList discardedWaypoints = new ArrayList(waypoints.size());
			for( int originalIndex=0; originalIndex<localWaypoints.size() ; originalIndex++) {
				GpxWayPoint checkWaypoint = (GpxWayPoint) waypoints.get(originalIndex);
				logger.info("Order waypoints. orig[{}] {}",originalIndex,checkWaypoint.toString());
				// Matched waypoints are insertion-sorted by record index. Equal indexes go after
				// the ones already placed, so ties keep their original order.
				if( checkWaypoint.getmDistanceToRoute()<threshold){
					// matched close enough

					int match = checkWaypoint.getmNearestRecordIndex();

					boolean done = false;
					for( int orderedIndex=0 ; orderedIndex<orderedWaypoints.size() ; orderedIndex++){
						int orderedWpRecIndex = ((GpxWayPoint)orderedWaypoints.get(orderedIndex)).getmNearestRecordIndex();
						if( match<orderedWpRecIndex){
							logger.info("Order waypoints adding to ordered pos {}",orderedIndex);
							orderedWaypoints.add(orderedIndex,checkWaypoint);
							done = true;
							break;
						}
					}
					if( !done ){
						logger.info("Order waypoints adding to ordered end");
						orderedWaypoints.add(checkWaypoint);
					}
				} else {
					// discard unmatched records.
					checkWaypoint.setmNearestRecordIndex(-1);
					logger.info("Order waypoints adding to distant end");
					discardedWaypoints.add(checkWaypoint);
				}
			}
			waypoints.clear();
			waypoints.addAll(orderedWaypoints);
			waypoints.addAll(discardedWaypoints);
		}
	}

    /**
     * Backs up the file, removes the given components, recalculates the
     * summary from the records and saves the file again.
     */
    public void reScan(boolean[] components) {
        // The backup is taken before components are removed, so it holds the unmodified file.
        // Stats are recomputed after deletion so the saved summary matches the remaining data.
        backupIppFile();
        deleteComponents(components);
        updateStatsOffRecords(true,true);
        saveIppFile(file);
    }

    /**
     * Backs up the file, filters the GPS data and reworks distance and speed
     * from it; only when both succeed are the stats updated and the file saved.
     */
    public void reScanGps(int mode) {
        // The backup is made even when the scan later fails and nothing is saved.
        backupIppFile();
        boolean validscan = true;

        // &= does not short-circuit, so the distance rework runs even when the GPS filter reports
        // failure.
        validscan &= stopFilterGpsData(IpBikeApplication.getNoneActiveSpeedTimeout());

        validscan &= ReWorkDistanceAndSpeedOffGpsData(mode);

        if( validscan ) {
            updateStatsOffRecords(true,true);
            saveIppFile(file);
        } else {
            logger.warn("reScanGps failed");
        }

    }

    /**
     * Recomputes incline and climb rate for every record from a ring of windowSize samples. Needs
     * at least one record, because records.get(0) is read before the loop.
     */
    public void rebaseInclinePostRide() {
        if( records != null){
            int windowSize = IpBikeApplication.sAltAverageRecords;
            BCRecord[] bcr = new BCRecord[windowSize];
            int windowPos=0;
            int rewindPos = (windowSize>>1);
            int startPos = -(windowSize>>1);
            int timeUp= 0;
            float altUp=0;
            int climbTime=0;
            for( int i=0 ; i<windowSize ; i++){
                bcr[i] = new BCRecord();
            }
            for( int i=0 ; i<windowSize ; i++){
                bcr[i].clear();
            }
            InclineHelper ih = new InclineHelper(windowSize/2);
            ClimbRateHelper crh = new ClimbRateHelper();
            crh.setMinTime(windowSize/2);

            int mTripOld;
            float mLastUsedAltitude;

            startPos = -rewindPos;

            RecordItem ri = (RecordItem) records.get(0);

            mTripOld = ri.mDistance;
            mLastUsedAltitude = ri.mAltitude;

            int writeBackIndex = 0;
            int time = 0;
            for(int i = 0; i < records.size(); i++) {
                ri = (RecordItem) records.get(i);
                float altitude = ri.mAltitude;
                int tripDistance= ri.mDistance;

                time++;
                // A sample is taken every third record, or sooner if altitude moved by 0.5 or more
                // or distance grew by more than 16 since the last sample.
                if( (time>=3) || ( Math.abs(altitude-mLastUsedAltitude)>=0.5F )||(tripDistance-mTripOld>16) ){
                    // The slot about to be overwritten is subtracted first, so timeUp, altUp and
                    // climbTime only ever sum the samples held in the ring. timeUp sums distance
                    // deltas, not time.
                    int oldIndex = windowPos;
                    BCRecord oldBcr =  bcr[oldIndex];
                    timeUp-=oldBcr.count;
                    altUp-=oldBcr.value;
                    climbTime-=oldBcr.samples;
                    int deltaDist = tripDistance-mTripOld;
                    if( deltaDist < 0) {
                        logger.warn("dist: {} mTripOld:{}",tripDistance,mTripOld);
                    }
                    bcr[windowPos].count = deltaDist;
                    bcr[windowPos].value = altitude-mLastUsedAltitude;
                    bcr[windowPos].samples = time;

                    // windowPos moves on after the store and wraps at windowSize.
                    bcr[windowPos++].lastSeq = i;
                    timeUp +=deltaDist;
                    altUp +=(altitude-mLastUsedAltitude);
                    climbTime+=time;
                    if (windowPos==windowSize){
                        windowPos =0;
                    }

                    ih.setInclineFiltered(timeUp, altUp);
                    crh.setClimbRate(climbTime, altUp);

                    // apply incline filtered to all records up to start pos;
                    if( startPos >=0 ){
                        int endIndex = bcr[startPos].lastSeq;
                        while( writeBackIndex<endIndex){
                            // back date
                            RecordItem bdci = (RecordItem) records.get(writeBackIndex++);
                            bdci.setIncline(ih.getInclinePercent());
                            bdci.setClimbRate(crh.getClimbRate());
                        }
                        writeBackIndex = endIndex;
                    }
                    startPos = 0;
                    time = 0;

                    mLastUsedAltitude = ri.mAltitude;
                    mTripOld = ri.mDistance;
                }
            }
            // catch up end.
            while( writeBackIndex<records.size()){
                // back date
                RecordItem bdci = (RecordItem) records.get(writeBackIndex++);
                bdci.setIncline(ih.getInclinePercent());
                bdci.setClimbRate(crh.getClimbRate());
            }
        }
    }

    public void refreshRideData() {
        accDate.LoadFromUri();
    }

    /**
     * Walks from the end towards the start, so a value filled in from the following record can
     * itself have been filled from a later one. A run of such values therefore takes the first
     * good value after it. The last record is never changed.
     */
    public void reverseCheck() {
        if ((records != null)
                && (records.size() > 0)) {
            RecordItem last = (RecordItem) records
                    .get(records.size() - 1);

            // With a timeout of 5, matches is 4. At most 4 records before a zero-cadence stretch
            // get their repeated cadence replaced.
            int matches = IpBikeApplication.getNoneActiveCadenceTimeout() - 1;
            int matchCount = matches;
            float matchValue = -1.0F;

            // walk backwards, filling missing values from the following record
            for (int record = records.size() - 2; record >= 0; record--) {
                RecordItem ri = (RecordItem) records.get(record);
                if (ri.mTemp < -50.0F) {
                    ri.mTemp = last.mTemp;
                }
                if (ri.mHr <= 0) {
                    ri.mHr = last.mHr;
                }
                if (ri.getFrontGear() == 7) {
                    ri.setFrontGear(last.getFrontGear());
                }
                if (ri.getRearGear() == 31) {
                    ri.setRearGear(last.getRearGear());
                }
                if (ri.getForkDamping() > 100) {
                    ri.setForkDamping(last.getForkDamping());
                    ri.setForkAuto(last.getForkAuto());
                }
                if (ri.getShockDamping() > 100) {
                    ri.setShockDamping(last.getShockDamping());
                    ri.setShockAuto(last.getShockAuto());
                }
                /**
                 * Any record that does not directly precede a cadence of 1 or less ends the
                 * current run and rearms the count.
                 */
                if (!((last.mCadence <= 1.0F)
                        && (ri.mCadence > 0.0F))) {
                    // start again looking for a stuck value
                    matchValue = -1.0F;
                    matchCount = matches;
                } else {
                    // the following record has no cadence but this one has,
                    // a value repeated for up to the timeout is stale
                    if (matchValue < 0) {
                        matchValue = ri.mCadence;
                    }

                    if ((matchCount-- > 0)
                        && (matchValue == ri.mCadence)
                       ) {
                        // Setting 1.0 keeps last.cadence at or below 1.0 for the next step, so the
                        // run continues. Example with matches 3 and cadences 80,80,80,80,0: the
                        // three 80s next to the 0 become 1.0 and the fourth stays 80.
                        ri.mCadence = (float) 1.0;
                    }
                }

                last = ri;
            }
        }
    }

    /**
     * Writes a tag line with the version and distance units, then one line per record in a fixed
     * column order. Returns false when there are no records or on any open, write or close
     * failure.
     */
    public synchronized boolean saveCsvFile(File fi, Context c) {
        if (records != null) {
            boolean ret = true;
            FileOutputStream outWriter = null;
            int count=0;
            BikeAccDate ba = null;
            int lapCount = 1;

            if (fi != null) { // only recording to file if we have a path
              try {
                  outWriter = new FileOutputStream(fi, false);

                  logger.debug("OpenLoggingFile :{}",fi.getPath());
              } catch (IOException e) {
                  logger.error("File error :{}",fi.getPath(),e);
                  AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveCsvFile File error open",new String[]{"fi.getPath :"+fi.getPath()});
                  ret = false;
              }
            }

            // write the header tag and distance units
            if (ret && (outWriter != null)) {
                try {
                    String toFileTag = c.getString(R.string.log_file_version_tag) + "," + IpBikeApplication.getDistanceUnitsString() + "\n";
                    outWriter.write(toFileTag.getBytes());
                    logger.trace("Writing tag to .cvs");
                } catch (IOException e) {
                    logger.error("File error : TAG",e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveCsvFile File error TAG",new String[]{"fi.getPath :"+fi.getPath()});
                    try {
                        outWriter.close();
                    } catch (IOException ce) {
                        logger.error("File error : close",ce);
                    }
                    outWriter = null;
                    ret = false;
                }
            }

            // Setup for laps
            if (ret && (outWriter != null)) {
                this.getLaps();
                if (( lapCursor != null ) && (lapCursor.moveToFirst())) {
                    // Column 0 of each lap row is the lap id used to load that lap's end record.
                    long curr = lapCursor.getLong(0);
                    Uri uri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, curr);
                    ba = new BikeAccDate(application, application, uri);
                }
            }

            count=0;
            while (ret && (outWriter != null) && ( count < records.size() )) {
                RecordItem cr=(RecordItem)records.get(count);
                try {
                    String toFile; 

                    toFile = "";

                    // Divides by 60.0f, so a stamp of 90 is written as 1.5.
                    toFile += cr.getTimeStamp()/60.0f + ",";

                    // Empty column. Dropping it would shift every later column.
                    toFile += ",";

                    toFile += cr.getSpeedInUnits()+ ",";

                    toFile+=(int)cr.getPower()+",";

                    toFile += cr.getDistanceInUnits() + ",";

                    toFile+=(int)cr.getCadence() + ",";

                    toFile+=(int)cr.getHr() + ",";

                    toFile += lapCount + ",";

                    toFile += cr.getAltitudeInUnits() + ",";

                    toFile += cr.getClimbRateInUnits() + ",";
                    
                    toFile += cr.getIncline() + ",";
                    
                    toFile += cr.getTemp() + ",";

                    toFile += (int)cr.getPb() + ",";

                    toFile += cr.getLeftTorqueEffectiveness() + ",";
                    toFile += cr.getRightTorqueEffectiveness() + ",";
                    toFile += cr.getLeftPedalSmoothness() + ",";
                    toFile += cr.getRightPedalSmoothness() + ",";
                    toFile += cr.getCombinedPedalSmoothness() + ",";
                    toFile += cr.getHeCon() + ",";
                    toFile += cr.getSatPercent() + ",";
                    // Positions are stored as integers scaled by a million, so 51500000 is written
                    // as 51.5.
                    toFile += (double)(cr.getLat()/1000000.0) + ",";
                    toFile += (double)(cr.getLon()/1000000.0) + ",";
                    toFile += cr.getRrCsvString() + ",";
                    toFile+=cr.getFrontGear()+ ","+cr.getRearGear()+ ",";

                    toFile+=cr.getForkDamping()+ ","+cr.getForkAuto()+ ","+cr.getShockDamping()+ ","+cr.getShockAuto()+ ",";
                    toFile+=cr.getWindSpeedInUnits()+ ","+cr.getAirSpeedInUnits()+ ",";
                    toFile+=cr.getWbalance() + ",";
                    toFile+=(int)cr.getBatPercent()+ ",";
                    toFile+=(int)cr.getGsmSigPercent()+ ",";
                    toFile+=cr.getRadarThreatCount()+",";
                    // Always eight distance and eight speed columns whatever the threat count, so
                    // every line has the same number of columns.
                    for (int dis =0;dis<8;dis++) {
                        toFile+=cr.getRadarThreatDistance(dis)+ ",";
                    }
                    for (int vel=0;vel<8;vel++) {
                        toFile+=cr.getRadarThreatSpeed(vel)+ ",";
                    }
                    toFile+=(int)cr.getGpsSatelliteCount()+ ","+(int)cr.getGpsAccuracy()+ ",";
                    toFile+=cr.getLeftStartAngle()+ ",";
                    toFile+=cr.getLeftEndAngle()+ ",";
                    toFile+=cr.getLeftStartPeakAngle()+ ",";
                    toFile+=cr.getLeftEndPeakAngle()+ ",";
                    toFile+=cr.getRightStartAngle()+ ",";
                    toFile+=cr.getRightEndAngle()+ ",";
                    toFile+=cr.getRightStartPeakAngle()+ ",";
                    toFile+=cr.getRightEndPeakAngle()+ ",";
                    toFile+=cr.getLeftTorque()+ ",";
                    toFile+=cr.getRightTorque()+ ",";
                    toFile+=(int)cr.getLeftPco()+ ",";
                    toFile+=(int)cr.getRightPco()+ ",";
                    toFile+=cr.getTorqueBarycenter()+ ",";
                    toFile+=(int)cr.getStanding()+ ",";
                    toFile+=cr.getVerticlOsc() + ",";
                    toFile+=(int)cr.getGroundContactTime()+",";
                    toFile+=cr.getStanceTime()+",";
                    toFile+=cr.getGroundContactBalance()+",";
                    toFile+=cr.getVerticleRatio()+",";
                    toFile+=cr.getStepLength()+",";
                    toFile+=(int)cr.getWalking()+",";
                    toFile+=((int)cr.getStrydFp())+",";
                    toFile+=((int)cr.getStrydAp())+",";
                    toFile+=cr.getStrydLss()+",";
                    toFile+=cr.mCoreTemp+",";
                    toFile+=cr.mSkinTemp+",";
                    toFile+=(int)cr.mCtQuality+",";
                    toFile+=cr.mTirePressure_0+",";
                    // Last column, so no trailing comma.
                    toFile+=cr.mTirePressure_1;

                    toFile+="\n";
                    outWriter.write(toFile.getBytes());
                } catch (IOException e) {
                    logger.error("File error : data",e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveCsvFile File error Data",new String[]{"count :"+count});
                    ret = false;
                }
                // step on to the lap that holds the next record
                while (ba != null) {
                    if ((lapCursor == null) || (count < ba.mEndPoint)) {
                        break;
                    }
                    lapCount++;
                    if (lapCursor.moveToNext()) {
                        long curr = lapCursor.getLong(0);
                        Uri uri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, curr);
                        ba = new BikeAccDate(application, application, uri);
                    } else {
                        ba = null;
                    }
                }
                count++;
            }
            // Closed even after a data write error, so the partial file is released.
            if (outWriter != null) {
                try {
                    outWriter.close();
                } catch (IOException e) {
                    logger.error("File error : close",e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveCsvFile File error close",new String[]{"count :"+count});
                    ret = false;
                }
            }
            // Analytics are logged only on success. size is the number of records visited.
            if (ret) {
                logger.debug("IppActivity saveCsvFile count :{}",count);
                HashMap map = new HashMap();
                map.clear();
                map.put("file", fi.getPath());
                map.put("type", ".csv");
                map.put("size", ""+count);
                map.put("sub_type", "");
                AnaliticsWrapper.logEvent("IppActivity saveFile", map);
            }
            return ret;
        } else {
            return false;
        }
    }

    public boolean saveFitFile(File fi,Context c) {

        // Delegates with all three options off.
        return saveFitFile(fi,c,false,false,false);

    }

    /**
     * Writes every record as a GPX 1.1 route point with only lat and lon. Failures are logged and
     * reported but not returned.
     */
    public synchronized void saveGpsRouteFile(File fi) {
        if (records != null) {
            FileOutputStream outWriter = null;
            try {
                outWriter = new FileOutputStream(fi, false);

                // Write our headers
                String toXmlFile = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n\n";
                outWriter.write(toXmlFile.getBytes());

                toXmlFile = "<gpx version=\"1.1\"   creator=\"IpBike\" \n";
                outWriter.write(toXmlFile.getBytes());

                toXmlFile = "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1/gpx.xsd\"\n";
                outWriter.write(toXmlFile.getBytes());

                toXmlFile = "xmlns=\"http://www.topografix.com/GPX/1/1\" \n";
                outWriter.write(toXmlFile.getBytes());

                toXmlFile = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" >\n";
                outWriter.write(toXmlFile.getBytes());

                // The metadata section
                toXmlFile = "<metadata>\n";
                outWriter.write(toXmlFile.getBytes());

                toXmlFile = "<name>" + fi.getName() + "</name>\n";
                outWriter.write(toXmlFile.getBytes());

                Date d = new Date(System.currentTimeMillis());
                SimpleDateFormat dateDataString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                dateDataString.setTimeZone(TimeZone.getTimeZone("UTC"));

                toXmlFile = "<time>" + dateDataString.format(d) + "</time>\n";
                outWriter.write(toXmlFile.getBytes());
                
                toXmlFile = "</metadata>\n";
                outWriter.write(toXmlFile.getBytes());

                // The route section
                toXmlFile = "<rte>\n";
                outWriter.write(toXmlFile.getBytes());

                // Point count written ahead of the points themselves.
                toXmlFile = "<number>" +records.size() + "</number>\n";
                outWriter.write(toXmlFile.getBytes());

                for (int count = 0;count<records.size();count++) {
                     RecordItem cr=(RecordItem)records.get(count);
                    toXmlFile="<rtept lat=\"" + (double)(cr.getLat()/1000000.0) + "\" lon=\"" + (double)(cr.getLon()/1000000.0) +"\">";
                    outWriter.write(toXmlFile.getBytes());

                    toXmlFile="</rtept>\n";
                    outWriter.write(toXmlFile.getBytes());
                }

                toXmlFile = "</rte>\n";
                outWriter.write(toXmlFile.getBytes());

                toXmlFile = "</gpx>\n";
                outWriter.write(toXmlFile.getBytes());
  
                outWriter.close();

            } catch (IOException e) {
                logger.error("SaveRouteFile error :{}",fi.getPath(),e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveGpsRouteFile",new String[]{"fi :"+fi.getPath()});
                if (outWriter != null) {
                    try {
                        outWriter.close();
                    } catch (IOException ce) {
                        logger.error("SaveRouteFile close error :{}",fi.getPath(),ce);
                    }
                }

            }
        }
    }
    
    /**
     * Save the track data to a gpx file
     * @param fi file to write 
     */
    public synchronized boolean saveGpsTrackFile(File fi) {
        // Delegates with quick off.
        return saveGpsTrackFileQuick(fi,false) ;
    }
    /**
     * Save the track data to a gpx file
     * @param fi file to write 
     */
    public synchronized boolean saveGpsTrackFileQuick(File fi,boolean quick) {
        boolean ret = true;
        if (fi != null) {
            try {
                FileOutputStream fos = new FileOutputStream(fi, false);
                BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
                logger.info("saveGpsTrackFileQuick :{}",fi.getPath());
                // The stream overload does the writing and also gets the file name. Its result
                // becomes the return value.
                ret = saveGpsTrackFileQuick(bos,quick,fi.getName()) ;
                fos.close();
            } catch (IOException e) {
                logger.error("File error :{}",fi.getPath(),e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveGpxFile File error open", new String[] { "fi.getPath :" + fi.getPath() });
            }
        }
        return ret ;
    }
    
    /**
     * Writes the whole list through the partial writer.
     */
    public synchronized boolean saveIppFile(File fi) {
        if (records != null) {
            return saveIppFilePartial( fi, 0, records.size());
        } else {
            return false;
        }

    }

    /**
     * Save a range of the records to an ipp file
     * @param fi file to write 
     */
    public synchronized boolean saveIppFilePartial(File fi,int start,int end) {
        if (records != null) {
            boolean ret = true;
            DataOutputStream outData = null;

            if (fi != null) { // only recording to file if we have a path
                try {
                    FileOutputStream fos = new FileOutputStream(fi, false);
                    outData = new DataOutputStream(new BufferedOutputStream(fos, 8192));
                    logger.debug("OpenLoggingFileBin :{}",fi.getPath());
                } catch (IOException e) {
                    logger.error("File error :{}",fi.getPath(),e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveIppFile File error open",new String[]{"fi.getPath :"+fi.getPath()});
                    return false;
                }
            }

            if (outData == null) {
                logger.error("File error data null :{}",fi.getPath());
                return false;
            }

            // Clamps the range to the list. start goes to 0..size-1. end is exclusive: it is
            // raised to start+1 when below start, then capped at size. With 100 records, start 150
            // becomes 99 and end 50 becomes 100.
            start = (start < 0)?0:start;
            start = (start>=records.size())?records.size()-1:start;
            end = (end < start)?start+1:end;
            end = (end>records.size())?records.size():end;
            int count=start; 

            // Every written record is shifted by the first record's time and distance, so a
            // partial file starts at zero. The header time moves forward to match. A timeOffset of
            // 120 adds 120000 to accDate.getTime().
            RecordItem cr=(RecordItem)records.get(start);
            int timeOffset = cr.mTimeStamp;
            int distanceOffset = cr.mDistance;

            // The header must go first. If it fails, nothing else is written.
            if (!RecordItem.writeIppHeader(outData, accDate.getTime()+(timeOffset*1000))) {
                logger.error("File error : writeIppHeader");
                try {
                    outData.close();
                } catch (IOException e) {
                    logger.error("File error : close",e);
                }
                return false;
            }

            // Stops at the first record that fails to write.
            while (ret && ( count < end )) {
                ret = ((RecordItem)records.get(count)).WriteToIppFile(outData,-timeOffset,-distanceOffset);
                if (!ret) {
                    logger.error("File write error to : {} record {}",fi.getPath(),count);
                }
                count++;
            }
            // Closed even after a failed record so buffered bytes are released.
            try {
                outData.close();
            } catch (IOException e) {
                logger.error("File error : close",e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveIppFile File error close",new String[]{"count :"+count});
                ret = false;
            }

            // Logged whatever ret is. count is one past the last record attempted.
            logger.debug("IppActivity saveIppFile count :{}",count);
            HashMap<String, String> map = new HashMap<String, String>();
            map.clear();
            map.put("file", fi.getPath());
            map.put("type", ".ipp");
            map.put("size", ""+count);
            map.put("sub_type", "");
            AnaliticsWrapper.logEvent("IppActivity saveFile", map);

            return ret;
        } else {
            return false;
        }

    }

    /** Writes a thinned out set of the records as sample lines, then drops the written records. */
    public synchronized boolean saveLivetrackingJsonFile(File fi, PrintWriter sv) {
        if (records == null) return false;

        boolean ret = true;
        int oldSize = records.size();
        // step between written records, at most 15
        int interval = (oldSize +64)/65;
        if (interval < 1) {interval=1;};
        if (interval>15) {
            interval = 15;
        }

        BufferedOutputStream bos = null;
        
        PrintWriter pw = null;
        if (fi != null) { // only recording to file if we have a path
            try {
                FileOutputStream fos = new FileOutputStream(fi, false);
                bos = new BufferedOutputStream(fos, 1024);
            } catch (IOException e) {
                logger.error("File error :{}",fi.getPath(),e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity","saveLivetrackingJsonFile File error open",new String[]{"fi.getPath :"+fi.getPath()});
                ret = false;
            }
        }

        if (ret) {
            pw = new PrintWriter(bos);        

        }
        
        // Bits are OR-ed across all lines and reported in the summary: 1 speed, 2 location, 0x80
        // accuracy (0x82 also sets 2), 0x100 bearing, 4 cadence, 8 heart rate, 0x10 power, 0x30
        // power with balance, 0x40 temperature, 0x200 GSM signal.
        int flags = 0;

        if ( pw != null ) { 
            for (int count=0;count < oldSize;count+=interval) {
                RecordItem cr=(RecordItem)records.get(count);
                // Locale.US keeps a decimal point rather than a comma whatever the device locale
                // is.
                pw.format(Locale.US, "samples dur_s=%s", cr.mTimeStamp);
                if (hasSpeed) {
                    flags|=1;
                    // Multiplying by 3.6 turns metres per second into km/h (10 gives 36). Distance
                    // divided by 1000 gives km.
                    pw.format(Locale.US, ",spd_kph=%s", cr.getSpeed()*3.6f);
                    pw.format(Locale.US, ",dist_km=%s", cr.getDistance()/1000.f);
                }
                if (!hideLocation) {
                    flags|=2;
                    pw.format(Locale.US, ",lat=%s", cr.getLat()/1000000.0);
                    pw.format(Locale.US, ",lng=%s", cr.getLon()/1000000.0);
                    pw.format(Locale.US, ",alt_m=%s",cr.getAltitude());
                    // Accuracy and bearing come from the application's latest fix, not from the
                    // record, so every line in one file carries the same values.
                    Location lastLocation = IpBikeApplication.sLastLocation;
                    if (lastLocation != null) {
                        if (lastLocation.hasAccuracy()) {
                            flags|=0x82;
                            pw.format(Locale.US, ",acc_m=%s", IpBikeApplication.sLastLocation.getAccuracy());
                        }
                        if (IpBikeApplication.sLastLocation.hasBearing()) {
                            flags|=0x100;
                            pw.format(Locale.US, ",bearing=%s", IpBikeApplication.sLastLocation.getBearing());
                        }
                    }
                }
                if (hasCadence) {
                    flags|=4;
                    pw.format(Locale.US, ",cad_rpm=%s",cr.getCadence());
                }
                if (hasHeartRate) {
                    flags|=8;
                    pw.format(Locale.US, ",hr_bpm=%s",cr.getHr());
                }
                if (hasPower) {
                    flags|=0x10;
                    pw.format(Locale.US, ",pwr_w=%s",cr.getPower());
                    if (hasPedalBalance) {
                        flags|=0x30;
                        // Splits power by pedal balance as a left percentage: 200 W at 52 gives
                        // 104 left and 96 right.
                        pw.format(Locale.US, ",pwr_w_l=%s",(cr.getPower()*cr.getPb())/100);
                        pw.format(Locale.US, ",pwr_w_r=%s",(cr.getPower()*(100-cr.getPb()))/100);
                    }
                }
                if (hasTemperature) {
                    flags|=0x40;
                    pw.format(Locale.US, ",temp_c=%s", cr.getTemp());
                }
                pw.format(Locale.US, ",battery=%s", cr.getBatPercent());
                if (cr.getGsmSigPercent() > 0) {
                    flags|=0x200;
                    pw.format(Locale.US, ",gsm_signal=%s", cr.getGsmSigPercent());
                }
                // Each line ends with the absolute time, startTime plus the record's own time.
                pw.format(Locale.US, " %s", startTime + cr.mTimeStamp);
                pw.println();
            }
            pw.close();
            // Only the first oldSize records are removed, under the list's own lock. Records
            // appended while the file was being written stay for the next call, and recordCount is
            // brought back in line.
            synchronized (records) {
                records.subList(0, oldSize).clear();
                recordCount = records.size();
            }
            
            logger.debug("IppActivity saveLivetrackingJsonFile size :{} interval :{}",oldSize,interval);
        }
        if (ret && (sv!=null)) {
            // Summary of one upload: current millis, record count, step, flags and file size. It
            // is written only when ret is still true.
            sv.format("%s,%s,%s,%s,%s", ""+System.currentTimeMillis(),""+oldSize,""+interval,""+flags,""+fi.length());
        }
        return ret;
    }

    /**
     * Save our ride as a Open Fit json files
     *
     * @param file
     * @return true when saved
     */
    public synchronized boolean saveOpenFitApiJsonFile(File file,
            boolean IpBikeUploadString,
            boolean openFitApiForSportsTracks) {
    	// The formatter is built per call because SimpleDateFormat is not thread-safe.
    	SimpleDateFormat outputFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        int writtenCount = 0;

        if (records != null) {
            boolean canWrite = true;
            BufferedOutputStream buf = null;
            PrintWriter out = null;
            String type;

            // Without a summary there is no start time or totals, so the export stops before the
            // file is opened or truncated.
            if (accDate == null) {
                logger.error("saveOpenFitApiJsonFile mRideData null");
                AnaliticsWrapper.unexpectedNullHandeler("IppActivity", "mRideData", "saveOpenFitApiJsonFile ride null",
                        new String[] { "fi :"+file.getName() });
                return false;
            }

            if (file != null) {
                // Create file
                try {
                    // false truncates any existing file rather than appending to it.
                    FileOutputStream fstream = new FileOutputStream(file, false);
                    buf = new BufferedOutputStream(fstream,8192);
                    logger.debug("OpenLoggingFile :{}",file.getPath());
                } catch (IOException e) {
                    // Catch exception if any
                    canWrite = false;
                    logger.error("File error :{}",file.getPath(),e);
                    AnaliticsWrapper.caughtExceptionHandeler(e,"IppActivity","saveOpenFitApiJsonFile File error open",new String[] { "fi.getPath :"+file.getPath() });
                }
            }

            // If opening failed, out stays null, so nothing is written, but the analytics event is
            // still logged and false is returned.
            if (canWrite) {
                out = new PrintWriter(buf);
            }
            String time = outputFormat.format(accDate.getTime());

            if (out != null) {
            	out.format(Locale.US,"{\"start_time\": \"%s\",\n",time);
                String activity = accDate.mActivity;
                String subType = accDate.mWorkoutType;
            	if (openFitApiForSportsTracks) {
                    type = categoryToSportsTracksType(activity, subType);
            	} else {
            		type = categoryToOpenFitApiType(activity);
            	}
            	logger.info("activity = '{}' workout_type = '{}' resulting Type '{}'", activity, subType, type);

            	out.format(Locale.US,"\"type\": \"%s\",\n",type);

            	// Ride name
            	out.format(Locale.US,"\"name\": \"%s\",\n",getJsonEscapedString(accDate.getName()));

            	out.format(Locale.US,"\"total_distance\": %s,\n",(accDate.mOrd.getDistance()));

                out.format(Locale.US,"\"duration\": %s,\n",accDate.mActiveTime.getTime());

                out.format(Locale.US,"\"clock_duration\": %s,\n",accDate.mTotalTime.getTime());

                // The fraction is dropped before scaling, e.g. 250.7 becomes 250 * 4.2 = 1050.0.
                out.format(Locale.US,"\"calories\": %s,\n",( ((int)accDate.mCallories ) * 4.2f));

                out.format(Locale.US,"\"elevation_gain\": %s,\n",accDate.mAccent.getAltitude());
                out.format(Locale.US,"\"elevation_loss\": %s,\n",accDate.mDecent.getAltitude());

                out.format(Locale.US,"\"avg_speed\": %s,\n",accDate.getActiveSpeed().getSpeed());

                out.format(Locale.US,"\"max_speed\": %s,\n",accDate.mMaxSpeed.getSpeed());

                if (hasHeartRate) {
                    out.format(Locale.US,"\"avg_heartrate\": %s,\n",accDate.getAverageHr().getRate() );

                    out.format(Locale.US,"\"max_heartrate\": %s,\n",accDate.mMaxHr.getRate() );
                }
                if (hasCadence) {
                    out.format(Locale.US,"\"avg_cadence\": %s,\n",accDate.getAverageCadence().getRate() );

                    out.format(Locale.US,"\"max_cadence\": %s,\n",accDate.mMaxCadence.getRate() );
                }
                if (hasPower) {
                    out.format(Locale.US,"\"avg_power\": %s,\n",accDate.getUploadAveragePower() );

                    out.format(Locale.US,"\"max_power\": %s,\n",accDate.mMaxPower.getPower() );
                }
                
                // The description is JSON-escaped because it is placed inside a quoted string.
                String description = getJsonEscapedString(accDate.mDescription);

                if (IpBikeUploadString) {
                    // The \\\" in the source becomes \" in the file, so the link's quotes stay
                    // escaped inside the JSON string.
                    out.format(Locale.US,"\"notes\": \"%s\",\n",description + " </br>Uploaded with <a href=\\\"http://play.google.com/store/apps/details?id=com.example.ipbike\\\">IpBike</a>");
                } else {
                    out.format(Locale.US,"\"notes\": \"%s\",\n",description);
                }

                // Lets try the laps
                getLaps();
                // A "laps" array is written only for two or more laps; with zero or one lap the
                // key is left out entirely.
                if ((lapCursor!=null)&&(lapCursor.getCount()>1)) {
                    out.println("\"laps\": [");
                    // Each pass reads the lap id from column 0 of the cursor's current row and
                    // steps once at the end, so the cursor must be on its first row when getLaps()
                    // returns.
                    for (int i=0; i<lapCursor.getCount();i++ ) {

                        BikeAccDate lap = new BikeAccDate( application, application, ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, lapCursor.getLong(0) ));
                        String startTime = outputFormat.format(lap.getTime());

                        out.format(Locale.US,"{\"start_time\": \"%s\",\n",startTime);

                        out.format(Locale.US,"\"type\": \"%s\",\n",JSON_LAP_TYPE_CONTENT);

                        // Lap numbers are zero-based, matching the loop index.
                        out.format(Locale.US,"\"number\": %s,\n",i );

                        out.format(Locale.US,"\"distance\": %s,\n",(lap.mOrd.getDistance()));

                        out.format(Locale.US,"\"duration\": %s,\n",lap.mActiveTime.getTime() );

		                out.format(Locale.US,"\"clock_duration\": %s,\n",lap.mTotalTime.getTime());

                        out.format(Locale.US,"\"calories\": %s,\n",( ((int)lap.mCallories ) * 4.2f ));

                        out.format(Locale.US,"\"elevation_gain\": %s,\n",lap.mAccent.getAltitude());
                        out.format(Locale.US,"\"elevation_loss\": %s,\n",lap.mDecent.getAltitude());

                        if (hasHeartRate) {
                            out.format(Locale.US,"\"avg_heartrate\": %s,\n",lap.getAverageHr().getRate() );

                            out.format(Locale.US,"\"max_heartrate\": %s,\n",lap.mMaxHr.getRate() );
                        }
                        if (hasCadence) {
                            out.format(Locale.US,"\"avg_cadence\": %s,\n",lap.getAverageCadence().getRate() );

                            out.format(Locale.US,"\"max_cadence\": %s,\n",lap.mMaxCadence.getRate() );
                        }
                        if (hasPower) {
                            out.format(Locale.US,"\"avg_power\": %s,\n",lap.getUploadAveragePower() );

                            out.format(Locale.US,"\"max_power\": %s,\n",lap.mMaxPower.getPower() );
                        }
                        out.format(Locale.US,"\"avg_speed\": %s,\n",lap.getActiveSpeed().getSpeed());

                        // max_speed closes the lap object, so any new lap field must go before it.
                        out.format(Locale.US,"\"max_speed\": %s}\n",lap.mMaxSpeed.getSpeed());

                        // The last lap object gets no trailing comma, to keep the array valid.
                        if ( i<lapCursor.getCount()-1) {
                            out.println(",");
                        } else {
                            out.println();
                        }
                        lapCursor.moveToNext();
				    }
                    // The trailing comma is valid because the distance series always follows.
                    out.println("],");
                }
                // The lap cursor is released before the per-record series are written; records do
                // not depend on it.
                freeLaps();

                // Lat & long
                if (hasPosition) {
                    out.println("\"location\": [");
                    for (int i=0; i<records.size();i++ ) {
                        RecordItem data = (RecordItem) records.get(i);
                        out.format(Locale.US,"%s,[",data.mTimeStamp);
                        // Latitude and longitude are held as integers scaled by a million, e.g.
                        // 51500000 becomes 51.5.
                        out.format(Locale.US,"%s,",((double) data.getLat()/1000000) );
                        out.format(Locale.US,"%s]",(double) data.getLon()/1000000);

                        if (i<records.size()-1) {
                            out.println(",");
                        } else {
                            out.println();
                        }
                    }
                    out.println("],");
                }

                // speed
                // Do not upload when ST
                if (openFitApiForSportsTracks == false) {
                    out.println("\"speed\": [");
                    for (int i=0; i<records.size();i++ ) {
                        RecordItem data = (RecordItem) records.get(i);
                        out.format(Locale.US,"%s,%s",data.mTimeStamp,data.mSpeed);

                        if (i<records.size()-1) {
                            out.println(",");
                        } else {
                            out.println();
                        }
                    }
                    out.println("],");
                }

                // Elevation
                if (hasPosition) {
                    out.println("\"elevation\": [");
                    for (int i=0; i<records.size();i++ ) {
                        RecordItem data = (RecordItem) records.get(i);
                        out.format(Locale.US,"%s,%s",data.mTimeStamp,data.mAltitude);

                        if (i<records.size()-1) {
                            out.println(",");
                        } else {
                            out.println();
                        }
                    }
                    out.println("],");
                }

                // heartrate
                if (hasHeartRate) {
                    out.println("\"heartrate\": [");
                    for (int i=0; i<records.size();i++ ) {
                        RecordItem data = (RecordItem) records.get(i);
                        out.format(Locale.US,"%s,%s",data.mTimeStamp,data.mHr);

                        if (i<records.size()-1) {
                            out.println(",");
                        } else {
                            out.println();
                        }
                    }
                    out.println("],");
                }

                // cadence
                if (hasCadence) {
                    out.println("\"cadence\": [");
                    for (int i=0; i<records.size();i++ ) {
                        RecordItem data = (RecordItem) records.get(i);
                        out.format(Locale.US,"%s,%s",data.mTimeStamp,data.getCadence());

                        if (i<records.size()-1) {
                            out.println(",");
                        } else {
                            out.println();
                        }
                    }
                    out.println("],");
                }

                // Power
                if (hasPower) {
                    out.println("\"power\": [");
                    for (int i=0; i<records.size();i++ ) {
                        RecordItem data = (RecordItem) records.get(i);
                        out.format(Locale.US,"%s,%s",data.mTimeStamp,data.mPower);

                        if (i<records.size()-1) {
                            out.println(",");
                        } else {
                            out.println();
                        }
                    }
                    out.println("],");
                }

                // pedal Balance
                if (hasPedalBalance) {
                    out.println("\"left_power_percent\": [");
                    for (int i=0; i<records.size();i++ ) {
                        RecordItem data = (RecordItem) records.get(i);
                        out.format(Locale.US,"%s,%s",data.mTimeStamp,data.mPowerBalance);

                        if (i<records.size()-1) {
                            out.println(",");
                        } else {
                            out.println();
                        }
                    }
                    out.println("],");
                }

                // Temperature
                if (hasTemperature) {
                    out.println("\"temperature\": [");
                    for (int i=0; i<records.size();i++ ) {
                        RecordItem data = (RecordItem) records.get(i);
                        out.format(Locale.US,"%s,%s",data.mTimeStamp,data.mTemp);

                        if (i<records.size()-1) {
                            out.println(",");
                        } else {
                            out.println();
                        }
                    }
                    out.println("],");
                }

                // Moxy
                if (gotMo) {
                    out.println("\"total_hemoglobin_conc\": [");
                    for (int i=0; i<records.size();i++ ) {
                        RecordItem data = (RecordItem) records.get(i);
                        out.format(Locale.US,"%s,%s",data.mTimeStamp,data.mHeCon);

                        if (i<records.size()-1) {
                            out.println(",");
                        } else {
                            out.println();
                        }
                    }
                    out.println("],");
                    out.println("\"saturated_hemoglobin_percent\": [");
                    for (int i=0; i<records.size();i++ ) {
                        RecordItem data = (RecordItem) records.get(i);
                        out.format(Locale.US,"%s,%s",data.mTimeStamp,data.mSatPercent);

                        if (i<records.size()-1) {
                            out.println(",");
                        } else {
                            out.println();
                        }
                    }
                    out.println("],");
                }

                // distance
                out.println("\"distance\": [");
                for (int i=0; i<records.size();i++ ) {
                    RecordItem data = (RecordItem) records.get(i);
                    out.format(Locale.US,"%s,%s",data.mTimeStamp,data.mDistance);
                    // The count comes from the distance loop, which always runs, so it equals
                    // records.size() once the file is written.
                    writtenCount = i + 1;

                    if (i<records.size()-1) {
                        out.println(",");
                    } else {
                        out.println();
                    }
                }
                // distance is the last series and the only one closed with "]" and no comma, so
                // every optional block above can end with "]," and the JSON stays valid when any
                // of them is skipped. A new series must go above this one, or take over the
                // closing bracket.
                out.println("]");

                out.println("}");

                // Closing the PrintWriter flushes the 8192-byte buffer and closes the file;
                // without it the tail of the file could be lost.
                out.close();
			}

            logger.debug("IppActivity saveOpenFitApiJsonFile count :{}",writtenCount);

	        HashMap<String, String> map = new HashMap<String, String>();
	        map.clear();
			// file must be non-null here, even when nothing was written.
			map.put("file", file.getPath());
			map.put("type", ".json");
			map.put("size", ""+(writtenCount));
			map.put("sub_type", "OpenFitApi");
	        AnaliticsWrapper.logEvent("IppActivity saveFile",map);

            // The result reflects only whether the file could be opened. PrintWriter never throws
            // on write errors, so a failed write after opening still returns true.
            return canWrite;
		}
		return false;
	}

	/**
	 * Writes the activity as a PWX XML workout with summary, optional lap segments and one sample
	 * per record. Returns true when the file was opened, false when records or the summary are
	 * missing or the open fails.
	 */
	public synchronized boolean savePwxFile(File file,Context context) {
		// Unlike the JSON export, this pattern emits a numeric zone offset, which is removed
		// below.
		SimpleDateFormat outputFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		
		int writtenCount = 0;
		
		if (records != null) {
			boolean canWrite = true;
			BufferedOutputStream buf = null;
			PrintWriter out = null;
			
			// Setup our timezone
			TimeZone userTimeZone = TimeZone.getDefault();
			// Add that to our outputFormat.
			outputFormat.setTimeZone(userTimeZone);
			
			// Debug stuff to check time zone setting.
			logger.info("savePwxFile user time zone {} offset {} minutes offset {}",userTimeZone.getDisplayName(),userTimeZone.getRawOffset(),userTimeZone.getRawOffset()/60000);
			
            if (accDate == null) {
                logger.error("savePwxFile mRideData null");
                AnaliticsWrapper.unexpectedNullHandeler("IppActivity", "mRideData", "savePwxFile ride null",
                        new String[] { "fi :"+file.getName() });
                return false;
            }
            
			if (file != null) {
				// Create file
				try {
					FileOutputStream fstream = new FileOutputStream(file, false);
					buf = new BufferedOutputStream(fstream,8192);
					logger.debug("OpenLoggingFile :{}",file.getPath());
				} catch (IOException e) {
					// Catch exception if any
					canWrite = false;
					logger.error("File error :{}",file.getPath(),e);
					AnaliticsWrapper.caughtExceptionHandeler(e,"IppActivity","savePwxFile File error open",new String[] { "fi.getPath :"+file.getPath() });
				}
			}
			
			if (canWrite) {
				out = new PrintWriter(buf);
			}
			// Format with the zone offset
            long recordTime = accDate.getTime();
            logger.info("savePwxFile mRideData.getTime() {} ",recordTime);
			String time = outputFormat.format(recordTime);
			// Drop the zone offset from the end
			String pwxWorkoutTime = time.substring(0, time.length()-5);
			
			logger.info("Time conversion {} to {}",time,pwxWorkoutTime);
			
			if (out != null) {
				out.println("<?xml version=\"1.0\"?>");
				out.print("<pwx ");
				out.print("xmlns=\"http://www.peaksware.com/PWX/1/0\" ");
				out.print("version=\"1.0\" ");
				out.print("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
				out.print("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
                out.print("creator=\"creator.example/1.0\" ");
				out.println(">");
				out.println("<workout>");
				out.format(Locale.US,"<sportType>%s</sportType>\n",categoryToPwxSport(accDate.mActivity));
				// The title and comment are XML-escaped because they are free text entered in the
				// app.
				out.format(Locale.US,"<title>%s</title>\n",getXmlEscapedString(accDate.getName()));
                out.format(Locale.US,"<cmt>%s</cmt>\n",getXmlEscapedString(accDate.mDescription));
				writePwxVersion(out,context);
				out.format(Locale.US,"<time>%s</time>\n",pwxWorkoutTime);
				writePwxSummary(out, accDate);
	            // Lets try the laps
	            getLaps();
	            // As in the JSON export, segments appear only for two or more laps. They go before
	            // the samples, inside the workout element.
	            if ((lapCursor!=null)&&(lapCursor.getCount()>1)) {
		            for (int i=0; i<lapCursor.getCount();i++ ) {
		                BikeAccDate lap = new BikeAccDate( application, application, ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, lapCursor.getLong(0) ));

		    			out.println("<segment>");
		                out.format(Locale.US,"<name>%s</name>\n",getXmlEscapedString(lap.getName()));
		    			writePwxSummary(out, lap);
		    			out.println("</segment>");
		                lapCursor.moveToNext();
				    }
	            }
	            freeLaps();
			}
			if (out != null) {
                for (int i=0; i<records.size();i++ ) {
                    RecordItem data = (RecordItem) records.get(i);
                    writtenCount = i + 1;
	    			out.println("<sample>");
		    		// The raw record timestamp is written as the sample offset, with no
		    		// conversion.
		    		out.println("<timeoffset>"+data.getTimeStamp()+"</timeoffset>");
					if (hasHeartRate) {
						out.println("<hr>"+(int)data.getHr()+"</hr>");
					}
					out.println("<spd>"+data.getSpeed()+"</spd>");
					if (hasPower) {
                        short pwr = data.getPower();
                        // A zero power reading is written as 1, and the right-leg split below is
                        // worked out from that adjusted value.
                        if (0==pwr) {
                            pwr = 1;
                        }
                        out.println("<pwr>"+(int)pwr+"</pwr>");
                        if (hasPedalBalance) {
                            // pb is the left-leg percentage, the same value exported as
                            // left_power_percent in the JSON. Integer maths truncates: 200 W at pb
                            // 45 gives 200*55/100 = 110. pb above 100 gives a negative result,
                            // which is skipped.
                            int pwrright = ((int)(pwr))*(100-data.getPb())/100;
                            if (pwrright>=0) {
								out.println("<pwrright>" + pwrright + "</pwrright>");
							}
                        }
						// Smoothness and torque values below zero are treated as absent and
						// produce no tag. Both groups are gated by the torque effectiveness flag.
						if (hasTorqueEffectiveness) {
							float pedalLeftSm = data.getLeftPedalSmoothness();
							if (pedalLeftSm >= 0 ) {
								out.println("<pedal_smoothness_left>" + pedalLeftSm + "</pedal_smoothness_left>");
							}
							float pedalRightSm = data.getRightPedalSmoothness();
							if (pedalRightSm >= 0 ) {
								out.println("<pedal_smoothness_right>" + pedalRightSm + "</pedal_smoothness_right>");
							}
							float pedalCombinedSm = data.getCombinedPedalSmoothness();
							if (pedalCombinedSm >= 0 ) {
								out.println("<pedal_smoothness_combined>" + pedalCombinedSm + "</pedal_smoothness_combined>");
							}
						}
						if (hasTorqueEffectiveness) {
							float torqueLeft = data.getLeftTorqueEffectiveness();
							if (torqueLeft >= 0) {
								out.println("<torque_effectiveness_left>" + torqueLeft + "</torque_effectiveness_left>");
							}
							float torqueRight = data.getRightTorqueEffectiveness();
							if (torqueRight >= 0) {
								out.println("<torque_effectiveness_right>" + torqueRight + "</torque_effectiveness_right>");
							}
						}
					}
					if (hasCadence) {
						out.println("<cad>"+(int)data.getCadence()+"</cad>");
					}
					out.println("<dist>"+data.getDistance()+"</dist>");
					if (hasPosition) {
						out.print("<lat>");
						out.print(((double) data.getLat())/1000000);
						out.println("</lat>");
						out.print("<lon>");
						out.print(((double) data.getLon())/1000000);
						out.println("</lon>");
					}
					out.print("<alt>");
					// Altitude is written for every sample, even when there is no position.
					out.print((double) data.getAltitude());
					out.println("</alt>");
					if (hasTemperature) {
						out.print("<temp>");
						out.print((double) data.getTemp());
						out.println("</temp>");
					}
					out.println("</sample>");
				}
				
				out.println("</workout>");
	
				out.println("</pwx>");
	
				out.close();
			}
	        logger.debug("IppActivity savePwxFile count :{}",writtenCount);
	        
	        HashMap<String, String> map = new HashMap<String, String>();
	        map.clear();
			map.put("file", file.getPath());
			map.put("type", ".pwx");
			map.put("size", ""+(writtenCount));
			map.put("sub_type", "");
	        AnaliticsWrapper.logEvent("IppActivity saveFile",map);
			
			return canWrite;
		}
		return false;
	}

	private static final String JSON_LAP_TYPE_CONTENT = "ACTIVE";
    /**
     * Export options that nothing in the app sets; their readers see these values.
     */
    static boolean sLogWaypoints = false;
    static boolean hideLocation = false;
    static boolean skipZeroSpeed = false;
    boolean noPath;
    RecordItem currentRecord;

    /**
     * Writes the RR values of every record to fi, one per line. Returns false when there are no
     * records or when any open, write or close fails.
     */
    synchronized public boolean saveRrFile(File fi, Context c) {
        if (records != null) {

            boolean ok = true;
            FileOutputStream fp = null;
            if (ok && (fi != null)) {
                try {
                    // Opening with append false truncates any existing file.
                    fp = new FileOutputStream(fi, false);
                    logger.info("OpenRrFile :{}", fi.getPath());
                } catch (IOException e) {
                    ok = false;
                    logger.error("Rr File error :{}", fi.getPath(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveRrFile File error open", new String[] { "fi.getPath :" + fi.getPath() });
                }
            }
            int count = 0;

            if (ok && (fp != null)) {
                // A single RrRecord is refilled from each record's compressed data instead of
                // allocating one per record.
                RrRecord rr = new RrRecord();
                // ok is part of the loop condition, so the first write failure stops further
                // records from being written.
                for (int i = 0; ok && (i < records.size()); i++) {

                    rr.setFromCompressed(records.get(i).mRrCompressed);
                    if (rr.mCount > 0) {
                        try {

                            for (int b = 0; b < rr.mCount; b++) {

                                // Each RR value is written on its own line as plain text.
                                String line = rr.mRr[b] + "\n";
                                fp.write(line.getBytes());
                                count++;
                            }
                        } catch (IOException e) {
                            ok = false;
                            logger.error("File error : data", e);
                            String[] d = {"fi.getPath :"+ fi.getPath()};
                            d[0] = "count :" + count;
                            AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveRrFile File error Data", d);
                        }

                    }
                }
            }

            if (fp != null) {
                try {

                    // Close is attempted even after a write error, and a failing close also makes
                    // the result false.
                    fp.close();
                } catch (IOException e) {
                    ok = false;
                    logger.error("File error : close", e);
                    String[] d = {"fi.getPath :"+ fi.getPath()};
                    d[0] = "count :" + count;
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveRrFile File error close", d);
                }
            }

            if (ok) {
                logger.debug("IppActivity saveRrFile count :{}", count);

                HashMap<String, String> eventValue = new HashMap<String, String>();
                eventValue.clear();
                eventValue.put("file", fi.getPath());
                eventValue.put("type", ".rr");
                eventValue.put("size", count + "");
                eventValue.put("sub_type", "");

                AnaliticsWrapper.logEvent("IppActivity saveFile", eventValue);
            }
            return ok;
        }
        return false;
    }

    /**
     * Writes the whole ride as a single RunKeeper activity. Returns false when there are no
     * records or no ride totals, and editMode leaves out pause detection.
     */
    public synchronized boolean saveRunKeeperJsonFile(File fi, boolean editMode) {
        if (records != null) {
            /*
             * RunKeeper format example: {
             * "type": "Cycling",
             * "equipment":"None",
             * "start_time": "Wed, 12 Mar 2014 06:21:32",
             * "heart_rate":[
             * {
             * "timestamp":10,
             * "heart_rate":90
             * }
             * ],
             * "path":[
             * {
             * "timestamp":10,
             * "altitude":72.829824,
             * "longitude":-31.384816,
             * "latitude":54.781441,
             * "type":"start"
             * }
             * ],
             * "total_calories":9940,
             * "notes":"Long ride Around the lake with ",
             * "secondary_type":"",
             * "average_heart_rate":169,
             * "total_distance":93230.83740234375,
             * "duration":30,
             * "detect_pauses": true
             * }
             */

            SimpleDateFormat runKDate = new SimpleDateFormat("EEE, dd MMMM yyyy HH:mm:ss", Locale.US);
            if (null == accDate) {
                logger.error("saveRunKeeperJsonFile mRideData null");
                AnaliticsWrapper.unexpectedNullHandeler("IppActivity", "mRideData", "saveRunKeeperJsonFile ride null", new String[] { "fi :" + fi.getName() });
                return false;
            }
            boolean ok = true;
            FileOutputStream fout = null;
            BufferedOutputStream bout = null;
            PrintWriter pw = null;
            if (fi != null) {
                try {
                    fout = new FileOutputStream(fi, false);
                    bout = new BufferedOutputStream(fout, 8192);

                    logger.debug("OpenRunKeeperJsonFile :{}", fi.getPath());
                } catch (IOException e) {
                    ok = false;
                    logger.error("File error :{}", fi.getPath(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveRunKeeperJsonFile File error open", new String[] { "fi.getPath :" + fi.getPath() });
                }
            }
            if (ok) {
                pw = new PrintWriter(bout);
            }

            // No zone is set on runKDate, so the start time is written in the device's default
            // zone.
            String startTime = runKDate.format(accDate.getTime());
            int count = 0;
            if (pw != null) {

                logger.debug("activity = '{}'", accDate.mActivity);
                String runKActivity = categoryToRunKeeperType(accDate.mActivity);
                pw.format(Locale.US, "{\"type\": \"%s\",\n", runKActivity);
                // RunKeeper has no type for this category, so the raw category is kept as the
                // secondary type.
                if (runKActivity.equals("Other")) {
                    pw.format(Locale.US, "\"secondary_type\": \"%s\",\n", accDate.mActivity);
                }
                pw.println("\"equipment\": \"None\",");
                pw.format(Locale.US, "\"start_time\": \"%s\",\n", startTime);
                pw.format(Locale.US, "\"total_distance\": %s,\n", accDate.mOrd.getDistance());
                pw.format(Locale.US, "\"duration\": %s,\n", accDate.mActiveTime.getTime());

                if (hasHeartRate) {
                    pw.format(Locale.US, "\"average_heart_rate\": %s,\n", accDate.getAverageHr().getRate());
                    pw.println("\"heart_rate\": [");
                    // count is reused as the loop index, so the logged size is records.size(), not
                    // the number of points written.
                    for (count = 0; count < records.size(); count++) {
                        RecordItem ri = records.get(count);
                        // The first and last records are always written, so the comma test on the
                        // next lines never leaves a trailing comma. Others are written only when
                        // moving, unless skipZeroSpeed is off.
                        if ((count == 0) || (count == (records.size() - 1)) || ((ri.mSpeed > 0) || !skipZeroSpeed)) {
                            pw.format(Locale.US, "{\"timestamp\": %s,", ri.mTimeStamp);
                            pw.format(Locale.US, "\"heart_rate\": %s}", ri.mHr);
                            if (count < (records.size() - 1)) {
                                pw.println(",");
                            } else {
                                pw.println();
                            }
                        }

                    }
                    pw.println("],");
                }
                pw.format(Locale.US, "\"total_calories\": %s,\n", accDate.mCallories);
                pw.format(Locale.US, "\"notes\": \"%s\"\n", getJsonEscapedString(accDate.mDescription));
                // The optional blocks after notes open with their own leading comma, so the notes
                // line carries none and the object stays valid JSON whichever blocks are present.
                if (!noPath) {
                    pw.println(",\"path\": [");
                    for (count = 0; count < records.size(); count++) {
                        RecordItem ri = records.get(count);
                        if ((count == 0) || (count == (records.size() - 1)) || ((ri.mSpeed > 0) || !skipZeroSpeed)) {
                            pw.format(Locale.US, "{\"timestamp\": %s,", ri.mTimeStamp);
                            pw.format(Locale.US, "\"altitude\": %s,", ri.mAltitude);
                            // Coordinates are held as millionths of a degree. For example,
                            // 54781441 / 1E6 = 54.781441.
                            pw.format(Locale.US, "\"longitude\": %s,", ri.getLon() / 1E6);
                            pw.format(Locale.US, "\"latitude\": %s,", ri.getLat() / 1E6);
                            pw.format(Locale.US, "\"type\": \"%s\"}", (count == 0) ? "start" : ((count == (records.size() - 1)) ? "end" : "gps"));
                            if (count < (records.size() - 1)) {
                                pw.println(",");
                            } else {
                                pw.println();
                            }
                        }
                    }
                    pw.println("]");
                }

                // Pause detection is requested only for new uploads, not edits.
                if(!editMode) {
                    pw.format(Locale.US, ",\"detect_pauses\": %s\n", true);
                }
                pw.println("}");
                pw.close();
            }

            logger.debug("IppActivity saveRunKeeperJsonFile count :{}", count);

            HashMap<String, String> eventValue = new HashMap<String, String>();
            eventValue.clear();
            eventValue.put("file", fi.getPath());
            eventValue.put("type", ".json");
            eventValue.put("size", count + "");
            eventValue.put("sub_type", "RunKeeper");
            eventValue.put("edit", editMode + "");

            AnaliticsWrapper.logEvent("IppActivity saveFile", eventValue);
            return ok;
        }
        return false;
    }
    /**
     * Used to stream points as they are recorded to runkeeper.
     */
    synchronized public boolean saveRunKeeperLiveJsonFile(File fi) {
        // Without a record list nothing is written and false is returned.
        if (records != null) {
           /*
             * RunKeeper live format example: {
             * "heart_rate":[
             * {
             * "timestamp" : 30,
             * "heart_rate" : 172
             * }
             * ],
             * "path" : [
             * {
             * "timestamp" : 30,
             * "altitude" : 133.72,
             * "longitude" : -47,
             * "latitude" : 20.72,
             * "type" : "gps"
             * }
             * ]
             * }
             */
            int size = records.size();
            // sample interval so that at most about 65 points are sent, limited to 1..15
            int ofSize = size+64;
            // Ceiling division by 65 caps a post at about 65 sampled points. For example, 130
            // records give 194/65 = 2, and 1000 records give 1064/65 = 16, which is clamped to 15
            // below. An empty list gives 64/65 = 0, which is raised to 1.
            int interval = ofSize/65;

            if(interval<1) {
                interval=1;
            }
            if(interval>15) {
                interval=15;
            }

            boolean ok = true;
            FileOutputStream fout = null;
            BufferedOutputStream bout = null;
            PrintWriter pw = null;
            if (fi != null) {
                try {
                    fout = new FileOutputStream(fi, false);
                    bout = new BufferedOutputStream(fout, 1024);

                    logger.debug("saveRunKeeperLiveJsonFile :{}", fi.getName());
                } catch (IOException e) {
                    ok = false;
                    logger.error("File error :{}", fi.getPath(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveRunKeeperLiveJsonFile File error open", new String[] { "fi.getPath :" + fi.getPath() });
                }
            }
            if (ok) {
                pw = new PrintWriter(bout);
            }

            int count = 0;
            if (pw != null) {

                pw.println("{");
                if (hasHeartRate) {
                    pw.println("\"heart_rate\": [");
                    // Heart rate and path use the same stride, so their samples line up by
                    // timestamp.
                    for (count = 0; count < size; count+=interval) {
                        RecordItem ri = records.get(count);
                        // The separator goes before every element except index 0, and index 0 is
                        // always the first one visited, so there is never a trailing comma.
                        if (count > 0) {
                            pw.print(",");
                        }
                        pw.format(Locale.US, "{\"timestamp\": %s,", ri.mTimeStamp);
                        pw.format(Locale.US, "\"heart_rate\": %s}", ri.mHr);

                        pw.println();

                    }
                    pw.println("],");
                }

                {
                    pw.println("\"path\": [");
                    for (count = 0; count < size; count+=interval) {
                        RecordItem ri = records.get(count);
                        if (count > 0) {
                            pw.print(",");
                        }
                        pw.format(Locale.US, "{\"timestamp\": %s,", ri.mTimeStamp);
                        pw.format(Locale.US, "\"altitude\": %s,", ri.mAltitude);
                        pw.format(Locale.US, "\"longitude\": %s,", ri.getLon() / 1E6);
                        pw.format(Locale.US, "\"latitude\": %s,", ri.getLat() / 1E6);
                        pw.format(Locale.US, "\"type\": \"%s\"}", "gps");

                        pw.println();

                    }
                    // The path is the last member, so the array and the enclosing object are
                    // closed together.
                    pw.println("]}");
                }

                pw.close();

                synchronized(records) {
                    // Only the first size records, counted when this call began, are removed, so
                    // records appended since then stay for the next call. The skipped records
                    // between sampled points are dropped too. The list's own monitor is held so
                    // the removal and the new recordCount change together.
                    records.subList(0, size).clear();
                    recordCount = records.size();
                }
            }

            logger.debug("IppActivity saveRunKeeperLiveJsonFile size :{} interval :{}", size, interval);
            return ok;
        }
        return false;
    }
    /**
     * Writes the whole ride as a Strava JSON upload, with the token embedded in the body. Extra
     * per-point columns appear only for sensors the ride has.
     */
    synchronized public boolean saveStravaJsonFile(File fi, String authToken) {
        if (records != null) {
            /*
             * Strava format example: {
             * "token": "<access token>",
             * "activity_type": "Ride",
             * "activity_name": "Morning Ride",
             * "private": false,
             * "data_fields": ["time", "latitude", "longitude", "elevation", "hr"],
             * "points":
             * [
             * ["2014-06-04T19:40:13Z",45.000000,7.000000,75.8,75],
             * ["2014-06-04T19:40:14Z",45.000063,7.000174,75.59,78]
             * ]
             * }
             */

            SimpleDateFormat stravaDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Times are formatted in UTC, so the literal 'Z' in the pattern is accurate.
            stravaDate.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (null == accDate) {
                logger.error("saveStravaJsonFile mRideData null");
                AnaliticsWrapper.unexpectedNullHandeler("IppActivity", "mRideData", "saveStravaJsonFile ride null", new String[] { "fi :" + fi.getName() });
                return false;
            }
            boolean ok = true;
            FileOutputStream fout = null;
            BufferedOutputStream bout = null;
            PrintWriter pw = null;
            if (fi != null) {
                try {
                    fout = new FileOutputStream(fi, false);
                    bout = new BufferedOutputStream(fout, 8192);

                    logger.debug("OpenLoggingFile :{}", fi.getPath());
                } catch (IOException e) {
                    ok = false;
                    logger.error("File error :{}", fi.getPath(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveStravaJsonFile File error open", new String[] { "fi.getPath :" + fi.getPath() });
                }
            }
            if (ok) {
                pw = new PrintWriter(bout);
            }

            long startTime = accDate.getTime();
            int count = 0;
            if (pw != null) {

                pw.format(Locale.US, "{\"token\": \"%s\",\n", authToken);
                String stravaActivity = categoryToStravaType(accDate.mActivity);
                logger.debug("activity = '{}' maps to :{}", accDate.mActivity, stravaActivity);
                pw.format(Locale.US, "\"activity_type\": \"%s\",\n", stravaActivity);
                pw.format(Locale.US, "\"activity_name\": \"%s\",\n", getJsonEscapedString(accDate.getName()));
                pw.format(Locale.US, "\"note\": \"%s\",\n", getJsonEscapedString(accDate.mDescription));
                pw.println("\"device\": \"IpBike\",");

                // The order of names here must match the order of values written per point below,
                // and both are gated by the same has flags.
                pw.print("\"data_fields\": [\"time\", \"latitude\", \"longitude\", \"elevation\"");
                if (hasHeartRate) {
                    pw.print(",\"heartrate\"");
                }
                if (hasCadence) {
                    pw.print(",\"cadence\"");
                }
                if (hasPower) {
                    pw.print(",\"watts\"");
                }
                pw.println("],");
                pw.println("\"points\": [");
                for (count = 0; count < records.size(); count++) {
                    RecordItem ri = records.get(count);
                    // Timestamps are seconds from the ride start, while the start is in
                    // milliseconds. For example, a timestamp of 10 becomes start + 10000 ms.
                    long time = ri.getTimeStamp() * 1000;
                    time += startTime;
                    Date date = new Date(time);
                    pw.format(Locale.US, "[\"%s\",", stravaDate.format(date));
                    pw.format(Locale.US, "%s,", ri.getLat() / 1E6);
                    pw.format(Locale.US, "%s,", ri.getLon() / 1E6);
                    pw.format(Locale.US, "%s", ri.getAltitude());
                    if (hasHeartRate) {
                        pw.format(Locale.US, ",%s", ri.getHr());
                    }
                    if (hasCadence) {
                        pw.format(Locale.US, ",%s", ri.getCadence());
                    }
                    if (hasPower) {
                        pw.format(Locale.US, ",%s", ri.getPower());
                    }
                    if (count < (records.size() - 1)) {
                        pw.println("],");
                    } else {
                        pw.println("]");
                    }
                }
                pw.println("]");
                pw.println("}");
                pw.close();
            }

            logger.debug("IppActivity saveStravaJsonFile count :{}", count);

            HashMap<String, String> eventValue = new HashMap<String, String>();
            eventValue.clear();
            eventValue.put("file", fi.getPath());
            eventValue.put("type", ".json");
            eventValue.put("size", count + "");
            eventValue.put("sub_type", "Strava");

            AnaliticsWrapper.logEvent("IppActivity saveFile", eventValue);
            return ok;
        }
        return false;
    }

    /**
     * Writes the ride as a TCX activity, split into laps when lap data covers the whole ride.
     * pressure only changes the creator name.
     */
    synchronized public boolean saveTcxTrackFile(File fi, Context c, boolean pressure) {
        // A TCX file needs at least one record. The other exporters accept an empty list.
        if ((records != null) && (records.size() > 0)) {
            SimpleDateFormat tcxDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            tcxDate.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (null == accDate) {
                logger.error("saveTcxTrackFile mRideData null");
                AnaliticsWrapper.unexpectedNullHandeler("IppActivity", "mRideData", "saveTcxTrackFile ride null", new String[] { "fi :" + fi.getName() });
                return false;
            }
            boolean ok = true;
            FileOutputStream fout = null;
            BufferedOutputStream bout = null;
            PrintWriter pw = null;
            if (fi != null) {
                try {
                    fout = new FileOutputStream(fi, false);
                    bout = new BufferedOutputStream(fout, 8192);

                    logger.debug("OpenLoggingFile :{}", fi.getPath());
                } catch (IOException e) {
                    ok = false;
                    logger.error("File error :{}", fi.getPath(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveTcxFile File error open", new String[] { "fi.getPath :" + fi.getPath() });
                }
            }
            if (ok) {
                pw = new PrintWriter(bout);
            }

            String startTime = tcxDate.format(accDate.getTime());
            int count = 0;
            if (pw != null) {

                String Encoding = Charset.defaultCharset().name();
                // The declared encoding is the platform default, which is also the charset a
                // PrintWriter over a byte stream uses, so the declaration matches the bytes.
                pw.format(Locale.US, "<?xml version=\"1.0\" encoding=\"%s\" standalone=\"no\" ?>\n", Encoding);
                pw.println("<TrainingCenterDatabase");
                pw.print("xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 ");
                pw.println("http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\"");
                pw.println("xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"");
                pw.println("xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"");
                pw.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

                pw.println("<Activities>");
                pw.format(Locale.US, "<Activity Sport=\"%s\">\n", categoryToTcxSport(accDate.mActivity));
                pw.format(Locale.US, "<Id>%s</Id>\n", startTime);
                // for each lap do TcxLap
                if(validateLapsDataHasAllRecords(false)&& (lapCursor!=null)&&(lapCursor.getCount()>1)) {
                    for(int i = 0; i<lapCursor.getCount(); i++) {
                        // Column 0 of the current row is read as the lap id, then the cursor is
                        // advanced at the end of the pass, so the cursor must start on its first
                        // row.
                        long id = lapCursor.getLong(0);
                        Uri lap = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, id);
                        BikeAccDate ride = new BikeAccDate(application, application,lap);
                        // Laps holding no records are left out rather than written empty.
                        if(ride.mEndPoint > ride.mStartPoint) {
                            doTcxLap(pw,ride);
                        }
                        lapCursor.moveToNext();
                    }
                } else {
                    doTcxLap(pw,accDate);
                }
                // Laps are released after writing, whichever branch ran.
                freeLaps();

                pw.format(Locale.US, "<Notes>%s</Notes>\n", getXmlEscapedString(accDate.mDescription));
                pw.print("<Creator xsi:type=\"Device_t\">");
                if (pressure) {
                    pw.format(Locale.US, "<Name>IpBike with barometer</Name>\n");
                } else {
                    // Without a barometer, the device model names the creator.
                    pw.format(Locale.US, "<Name>IpBike running on %s</Name>\n", Build.MODEL);
                }
                pw.println("<UnitId>0</UnitId>");
                pw.println("<ProductID>0</ProductID>");
                // The version is written twice, in Creator here and again in the Author build
                // block.
                writeTcxVersion(pw,c);
                pw.println("</Creator>");
                pw.println("</Activity>");
                pw.println("</Activities>");

                pw.println("<Author xsi:type=\"Application_t\">");
                pw.format(Locale.US, "<Name>IpBike by appmaker.example</Name>\n");
                pw.println("<Build>");
                writeTcxVersion(pw,c);
                pw.format(Locale.US, "<Type>%s</Type>\n", "Release");
                pw.println("</Build>");
                pw.format(Locale.US, "<LangID>%s</LangID>\n", Locale.getDefault().getLanguage());
                pw.println("<PartNumber>000-00000-00</PartNumber>");
                pw.println("</Author>");

                pw.println("</TrainingCenterDatabase>");

                pw.close();
            }

            logger.debug("IppActivity saveTcxFile count :{}", count);

            HashMap<String, String> eventValue = new HashMap<String, String>();
            eventValue.clear();
            eventValue.put("file", fi.getPath());
            eventValue.put("type", ".tcx");
            eventValue.put("size", count + "");
            eventValue.put("sub_type", "");

            AnaliticsWrapper.logEvent("IppActivity saveFile", eventValue);
            return ok;
        }
        return false;
    }

    public void setFile(File fi) {
        file = fi;
    }

    public void setGotLocations(boolean got) {
        this.hasPosition = got;
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public void splitRide(int startIndex, int endIndex, boolean apply) {
        trimSplitRoute(startIndex, endIndex, false, false, apply);
    }

    /** Smooths runs of records that stay at the same position by interpolating between the surrounding fixes,
     * and jumps over runs longer than max_skip_count.
     * @param max_skip_count The maximum number of missing GPS reading to skip / adjust
     * @return {@code true} upon success
     */
    public boolean stopFilterGpsData(float max_skip_count) {
        Location last_good = new Location("gps");
        Location test = new Location("gps");
        Location long_item = new Location("gps");
        int size = 0;
        int adjusted_count = 0;
        int skipped_count = 0;
        RecordItem item = null;
        RecordItem next = null;
        int log_limit = 50;

        if (records == null || records.size()<=1) {
            logger.error("stopFilterGpsData no good records");
            return false;
        }
        item = (RecordItem) records.get(0);

        last_good.setLatitude(item.getLat()* 1e-06);
        last_good.setLongitude(item.getLon()* 1e-06);
        int i = 1;
        int j2 = 1;
        // i is the first record not yet settled and j2 is the read-ahead index. Once j2 reaches
        // the end, next keeps the last record, so the loop ends only when interpolation moves i
        // past the end or the skip below sets i to j2.
        while (i<records.size()) {
	    // get next fix
            if (j2<records.size()) {
                next = (RecordItem) records.get(j2);
                j2++;
            }
            test.setLatitude(next.getLat()* 1e-06);
            test.setLongitude(next.getLon()* 1e-06);

            if (test.distanceTo(last_good)<=0) {
                size++;
            } else {
		// moved from the last good position
                if (size==0) {
                    i++;
                } else {
		    // interpolate the records stuck at the last good position.
                    size++;
                    // The stuck records and the moving fix share the step, so the fix itself is
                    // rewritten too. Example: two records stuck at latitude 10.0, then a fix at
                    // 10.3, give size 3 and dlat 0.1, and the three records become 10.1, 10.2 and
                    // 10.3.
                    double dlat = (test.getLatitude()-last_good.getLatitude()) / (double)size;
                    double dlon = (test.getLongitude()-last_good.getLongitude()) / (double)size;
                    if (log_limit-- >0) logger.trace("stopFilterGpsData filtering from :{} steps :{} ",i,size);
                    for (int o=0;(o<size)&&(i<records.size());o++) {
                        last_good.setLatitude(last_good.getLatitude()+dlat);
                        last_good.setLongitude(last_good.getLongitude()+dlon);
                        RecordItem adjusted = (RecordItem) records.get(i++);
                        adjusted.setLat((int) (last_good.getLatitude() / 1e-06));
                        adjusted.setLon((int) (last_good.getLongitude() / 1e-06));
                        adjusted_count++;
                    }
                }
                last_good.setLatitude(test.getLatitude());
                last_good.setLongitude(test.getLongitude());
                size = 0;
            }
	    // Jump over a big gap.
            if (size>max_skip_count) {
                // A stuck run longer than max_skip_count is left as recorded: i jumps past every
                // record read so far, and last_good stays at the stuck position.
                if (log_limit-- >0) logger.trace("stopFilterGpsData skipping from :{} to :{} ",i,j2);
                skipped_count = skipped_count + size;
                i = j2;
                size = 0;
            }
        }
        logger.info("stopFilterGpsData size :{} adjusted_count :{} skipped_count :{}",new Object[] {i,adjusted_count,skipped_count});
        return true;
    }

    /**
     * Trims the route using the start/end counts
     */
    public void trimRoute(int from_start,int from_end,boolean trim_db) {
        trimSplitRoute( from_start, from_end, true, trim_db, false);
    }

    /**
     * Trims the route using the start/end counts, or when not trimming
     * splits it into new ipp files for the start, middle and end parts.
     */
   public void trimSplitRoute(int from_start,int from_end,boolean trim,boolean trim_db,boolean delete_original) {
       // records is used here before any null check, so it must be set on entry.
       logger.info("trimRoute size :{} start :{} end :{} trim :{} update_db :{}",new Object[] {records.size(),from_start,from_end,trim,trim_db});
       // try to handle the end of the list.
       if (from_end>=records.size()) {
           from_end = records.size()-1;
       }
       int cut_end = records.size()-1 - from_end;
       if (from_start>=cut_end) {
           from_start = cut_end;
       }
       logger.info("trimRoute Using from start :{} from end :{} size :{}",new Object[] {from_start,from_end,records.size()});

       if (accDate!=null) {
	 // remove the slice from the acc stats
	 BikeAccDate total = null;
	 BikeAccDate days_total = null;
	 // The totals are loaded only when trim_db is set, and they are changed only when trimming.
	 if (trim_db) {
                 total = new BikeAccDate(application);
                 total.LoadFromId(IpBikeApplication.ALL_TRIP_ID);

                 int day_id = 0;
                 if (accDate.mBike>0) {
                     try {
                         Uri days_uri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, accDate.mBike);
                         ContentResolver resolver = application.getContentResolver();
                         // The bike row's totals_id points at the day totals record; zero leaves
                         // days_total null.
                         Cursor cursor = resolver.query(days_uri, new String[]{"totals_id"}, null, null, null);
                         if (cursor!=null&&cursor.moveToFirst()) {
                             day_id = cursor.getInt(0);
                             cursor.close();
                         }
                     } catch (Exception e) {
                             logger.warn("Trim db exception.  ignoring.",e);
                         }
                 }
                 if (day_id>0) {
                     days_total = new BikeAccDate(application);
                     days_total.LoadFromId(day_id);
                 }
	 }
         // Shared by the three part summaries and the split laps.
         AllBinHandelers bins = new AllBinHandelers(application,accDate.mDatedStatsId);

	 BikeAccDate start = getBikeAccDateForRange(0,from_start,false,bins);
	 int mid_end = records.size() - from_end;
	 BikeAccDate mid = getBikeAccDateForRange(from_start,mid_end,false,bins);
	 BikeAccDate end = getBikeAccDateForRange(mid_end,records.size(),false,bins);
         logger.info("start summary :{}",start.getDebugSummary());
         logger.info("mid summary:{}",mid.getDebugSummary());
         logger.info("end summary:{}",end.getDebugSummary());


	 if (trim) {
         // trim the in mem db data.
	     accDate.copyOther(mid);

         // delete old bins
         AllBinHandelers bin_handlers = new AllBinHandelers(  application, accDate.getId(),accDate.getDatedStatsId());
         // bins for the new trip
         AllBinHandelers new_bins = getBinDataForRange(from_start,mid_end,accDate.getDatedStatsId());
         // new_bins is built before the old bins are deleted, and both belong to the same trip, so
         // deleting first keeps the old set from remaining beside the new one.
         bin_handlers.deleteBins();
         new_bins.SetTripId((int)accDate.mId);
         new_bins.SaveBins();




		 // subtracking from ride/all dated totals.
		 if (total!=null) {
		     // The all-time and day totals keep only the middle part, so the trimmed start and end
		     // slices are taken off.
		     total.subOther(start);
		     total.subOther(end);
		 }
		 if (days_total!=null) {
		     days_total.subOther(start);
		     days_total.subOther(end);
		 }
	 } else {
	     // creat a new ipp for each part.
	     ArrayList new_acc_record = new ArrayList();
	     int[] from_s = new int[3];
	     int[] to_s = new int[3];
	     int i = 1;
	     // Parts are numbered in order from _1, counting only the parts that exist, and each keeps
	     // its slot in new_acc_record, from_s and to_s.
	     if (from_start>0) {
	         start.setName(start.getName()+"_"+i);
                 File fi = IpBikeApplication.GetGenericFile(".ipp", start.getFileName(),true,"/internal_logs","bad_name",false);

                 String name = fi.getName();
                 try {
                     fi.createNewFile();
                 } catch (IOException e) {
                     logger.error("New file create failed",e);
                 }
                 // The stored file name drops the extension.
                 int dot = name.lastIndexOf(".");
                 String base = name.substring(0, dot);
                 saveIppFilePartial(fi, 0, from_start);
                 start.setFileName(base);
                 // Inserting first gives the part a database id, which the bins and the split laps
                 // use as their trip or parent id.
                 start.InsertDb();
                 start.setDate(accDate.getTime());
                 start.SaveToUri(true);
                 AllBinHandelers new_bins = getBinDataForRange(0,from_start,accDate.getDatedStatsId());
                 new_bins.SetTripId(start.getId());
                 new_bins.SaveBins();

                 new_acc_record.add(0, start);
                 from_s[0] = 0;
                 to_s[0] = from_start;
                 i++;
             }
             if (mid_end-from_start>0) {
                 mid.setName(mid.getName()+"_"+i);
                 File fi = IpBikeApplication.GetGenericFile(".ipp", mid.getFileName(),true,"/internal_logs","bad_name",false);
                 String name = fi.getName();
                 try {
                     fi.createNewFile();
                 } catch (IOException e) {
                     logger.error("New file create failed",e);
                 }
                 int dot = name.lastIndexOf(".");
                 String base = name.substring(0, dot);
                 saveIppFilePartial(fi, from_start, mid_end);
                 mid.setFileName(base);
                 mid.InsertDb();

                 mid.setDate(accDate.getTime());
                 // Each later part's start time is moved by the timestamp of its first record; the
                 // start part begins at record 0 and needs no shift.
                 mid.adjustTime(((RecordItem) records.get(from_start)).mTimeStamp);
                 mid.SaveToUri(true);
                 AllBinHandelers new_bins = getBinDataForRange(from_start,mid_end,accDate.getDatedStatsId());
                 new_bins.SetTripId(mid.getId());
                 new_bins.SaveBins();


                 new_acc_record.add(i-1, mid);
                 from_s[i-1] = from_start;
                 to_s[i-1] = mid_end;
                 i++;
             }
             if (from_end>0) {
                 end.setName(end.getName()+"_"+i);
                 File fi = IpBikeApplication.GetGenericFile(".ipp", end.getFileName(),true,"/internal_logs","bad_name",false);
                 String name = fi.getName();
                 try {
                     fi.createNewFile();
                 } catch (IOException e) {
                     logger.error("New file create failed",e);
                 }
                 int dot = name.lastIndexOf(".");
                 String base = name.substring(0, dot);
                 saveIppFilePartial(fi, mid_end, records.size());
                 end.setFileName(base);
                 end.InsertDb();
                 end.setDate(accDate.getTime());
                 end.adjustTime(((RecordItem) records.get(mid_end)).mTimeStamp);
                 end.SaveToUri(true);
                 AllBinHandelers new_bins = getBinDataForRange(mid_end,records.size(),accDate.getDatedStatsId());
                 new_bins.SetTripId(end.getId());
                 new_bins.SaveBins();

                 new_acc_record.add(i-1, end);
                 from_s[i-1] = mid_end;
                 to_s[i-1] = records.size();
             }
             // now we have a list of new accstate objects.
             getLaps();
             // Laps are copied only when there is more than one.
             if (lapCursor!=null&&lapCursor.getCount()>1) {
                 for(int l = 0;l<lapCursor.getCount();l++) {
                     long lapid;
                     lapid = lapCursor.getLong(0);
                     Uri laps_byid_mUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, lapid);
                     BikeAccDate lap = new BikeAccDate(application, application, laps_byid_mUri);
                     // find laps for each split.
                     for(int s =0;s<new_acc_record.size();s++) {
                         // A lap belongs to a split when their index ranges overlap; it is then
                         // cropped to the split and its indexes made relative to the split start.
                         // Example: lap 50 to 120 against split 10 to 80 gives a new lap over 50
                         // to 80, stored as 40 to 70.
                         BikeAccDate split = (BikeAccDate) new_acc_record.get(s);
                         // test for overlap with the split
                         if ((lap.mEndPoint>from_s[s])&&(lap.mStartPoint<to_s[s])) {
                             // in this split
                             int new_from = from_s[s];
                             int new_to = to_s[s];
                             // limit.
                             if (new_from<lap.mStartPoint) new_from = lap.mStartPoint;
                             if (new_to>lap.mEndPoint) new_to = lap.mEndPoint;
                             BikeAccDate new_lap = getBikeAccDateForRange(new_from, new_to, false, bins);
                             // make indexes relative to the split start.
                             new_lap.mStartPoint = new_from-from_s[s];
                             new_lap.mEndPoint = new_to-from_s[s];
                             new_lap.adjustTime(((RecordItem) records.get(new_from)).mTimeStamp);

                             new_lap.mDescription = "";
                             new_lap.mDescription = "";

                             // Links the new lap to the split's database row.
                             new_lap.mTrip = split.getId();
                             new_lap.mType = 0;
                             new_lap.setName(lap.getName());
                             new_lap.setFileName("");

                             new_lap.SetInDb(true);
                             new_lap.SaveToUri(true);
                         } else {
                             logger.debug("Lap :{} not in for this split :{} lap start :{} lap end :{} split start :{} split end :{}",new Object[] {l,s,lap.mStartPoint,lap.mEndPoint,from_s[s],to_s[s]});
                         }
                     }
                     lapCursor.moveToNext();
                 }
             }
             if (delete_original) {
                 deleteSelf(false);
             }
         }
	 if (trim) {
	     getLaps();
	     if (lapCursor!=null&&lapCursor.getCount()>1) {
                 int i = 0;
		 while(i<lapCursor.getCount()) {
                     long lapid = lapCursor.getLong(0);
                     Uri laps_byid_mUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, lapid);
                     BikeAccDate lap = new BikeAccDate(application, application, laps_byid_mUri);

                     // Laps wholly before the kept range or starting at or after mid_end are
                     // deleted from the database.
                     if ((lap.mEndPoint<from_start)||(lap.mStartPoint>= mid_end)) {
                         logger.info("trimRoute deleting lap :{}", lap.getName());
                         application.getContentResolver().delete(lap.getUri(), null, null);
                     } else {
                         // crop or fix
                         int new_from = from_start;
                         int new_to = mid_end;
                         // limit.
                         if (new_from<lap.mStartPoint) new_from = lap.mStartPoint;
                         if (new_to>lap.mEndPoint) new_to = lap.mEndPoint;
                         BikeAccDate new_lap = getBikeAccDateForRange(new_from, new_to, false, null);
                         logger.info("Trim intersecting lap :{}", new_lap.getDebugSummary());
                         int old_start = lap.mStartPoint;
                         lap.copyOther(new_lap);
                         // just to make sure.
                         lap.mStartPoint = new_from;
                         lap.mEndPoint = new_to;
                         logger.info("Trim intersecting new :{}", lap.getDebugSummary());
                         // A lap that began before the cut has its start time moved forward by the
                         // time between its old first record and the new first record. Example:
                         // timestamps 100 and 160 move it by 60 seconds.
                         if (old_start<from_start) {
                             int o_time  = ((RecordItem)records.get(from_start)).mTimeStamp - ((RecordItem)records.get(old_start)).mTimeStamp;
                             lap.adjustTime(o_time);
                             logger.info("Adjusted lap start time by {} seconds.",o_time);
                         }
                         // Indexes become relative to the new first record and are clamped at
                         // zero. Example: from_start 10 turns a lap over 30 to 50 into 20 to 40.
                         lap.mStartPoint = lap.mStartPoint -from_start;
                         if (lap.mStartPoint<0) lap.mStartPoint = 0;
                         lap.mEndPoint = lap.mEndPoint -from_start;
                         if (lap.mEndPoint<0) lap.mEndPoint = 0;
                         lap.SaveToUri(true);
                     }
                     lapCursor.moveToNext();
                     i++;
                 }
             }

	     accDate.mEndPoint = mid_end;
         // The trip start moves by the timestamp of the new first record.
         int o_time  = ((RecordItem) records.get(from_start)).mTimeStamp;
         Object old_start_time = accDate.mDateAsLong;
         accDate.adjustTime(o_time);
         logger.info("TrimRoute curent start time {} start {} start_time_stamp {} new start time {}",new Object[] {old_start_time,from_start,o_time,accDate.mDateAsLong});
	     accDate.SaveToUri(true);

// backup old files
	     File fi = IpBikeApplication.GetLoggingFile(".ipp", accDate.getFileName(), false);
             File new_fi = IpBikeApplication.GetNewTempFile(".ipp", accDate.getFileName());
             // The current file is renamed to a temp name as a backup before saveIppFile rewrites
             // the original path. If the temp name already exists, no backup is made and the file
             // is still overwritten.
             if ((fi != null) && (new_fi != null)) {
                 if (new_fi.exists()) {
                     logger.error("New file already exists!!! {}", new_fi.getName());
                 } else {
                     if (!fi.renameTo(new_fi)) {
                         logger.error("IppActivity failed to rename {}", fi.getName());
                         AnaliticsWrapper.genericError("IppActivity", "TrimRoute failed to backup", new String[]{"fi :" + fi, "new_fi :" + new_fi}, 3);
                     }
                 }
             }

	     // remove from mRecords.
	     int trim_count = 0;
	     // Read again here because the removals below shift the index of the new first record.
	     o_time  = ((RecordItem) records.get(from_start)).mTimeStamp;
	     int j2 = records.size()-1;
	     // The tail goes first so the front indexes stay where they were; j2 walks down from the
	     // last index while from_end counts to zero.
	     while (from_end>0) {
	         records.remove(j2);
	         trim_count++;
	         from_end--;
	         j2--;
	     }
	     from_start++;
	     // Removes from_start records from the front. The clamps at the top keep from_start below
	     // the count left once the tail is cut, so the guard holds on every pass and at least one
	     // record always remains.
	     for (from_start--;from_start>0;from_start--) {
	         if (from_start<records.size()) {
    	         records.remove(0);
    	         trim_count++;
                 }
	     }

         records.trimToSize();
         recordCount = records.size();
	     logger.trace("Done trimming deleted :{} new count :{}",trim_count,recordCount);
	     // Rebases the kept timestamps so the first record reads zero. Example: o_time 60 turns
	     // 60, 61, 62 into 0, 1, 2.
	     for (j2 = 0;j2<=records.size()-1;j2++) {
	         ((RecordItem)records.get(j2)).mTimeStamp = ((RecordItem)records.get(j2)).mTimeStamp - o_time;
	     }
	     saveIppFile(fi);
	 }
       } else {
           logger.error("Failed to trim route mRideData was null so can not get file name");
       }
       // Reached on every path, so the lap cursor from getLaps is released.
       freeLaps();
   }

   /**
    * Apply the current accstats records to the in DB all and ride totals.
    * @param subtract True to subtract existing records.
    * @param add True to add existing records.
    */
   public void updateStatsOffRecords(boolean subtract, boolean add) {
       if ((accDate!=null)&&(records!=null)) {
           BikeAccDate total = new BikeAccDate(application);
           total.LoadFromId(IpBikeApplication.ALL_TRIP_ID);
           BikeAccDate bike_total = new BikeAccDate(application);
           // Defaults used when the trip row gives no value.
           int current_bike_id = 1;
           int dated_id = 0;
           ContentResolver resolver = application.getContentResolver();
           Cursor tripCursor = resolver.query(ContentUris
                   .withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, accDate.mBike), BikesList.PROJECTION,
                           null, null, "_id DESC");
           if (tripCursor!=null&&tripCursor.getCount()>0) {
               tripCursor.moveToFirst();
               int file_type_id = 0;
               try {
                   // Columns are read by their position in BikesList.PROJECTION; a failed read
                   // keeps the default set above.
                   file_type_id = tripCursor.getInt(20);
               } catch (Exception e) {}
               try {
                   current_bike_id = tripCursor.getInt(8);
               } catch (Exception e) {}
               try {
                   dated_id = tripCursor.getInt(21);
               } catch (Exception e) {}
               // Only trips whose file type has bit 0x10 set use their own dated stats id; the
               // others use the default.
               if ((file_type_id&0x10)!=16) {
                   // fall back to the default dated stats bin.
                   dated_id = IpBikeApplication.sGlobalDatedStatsId;
               }

           }
           tripCursor.close();
           bike_total.LoadFromId(current_bike_id);

           AllBinHandelers bins = new AllBinHandelers(application,dated_id);
           BikeAccDate new_data = getBikeAccDateForRange(0,records.size()-1,true,bins);
           reverseCheck();
           if (new_data!=null) {
               // The old totals must be subtracted while accDate still holds them, before
               // copyOther replaces them with the new data.
               if (subtract) {
                   // remove old
                   logger.info("Bike / All Subtracking :{}",accDate.getDebugSummary());
                   total.subOther(accDate, false);
                   bike_total.subOther(accDate, false);
               }
               if (add) {
                   // add new
                   logger.info("Bike / All Adding :{}",new_data.getDebugSummary());
                   total.AddOther(new_data, false);
                   bike_total.AddOther(new_data, false);
               }
               total.SaveToUri(true);
               bike_total.SaveToUri(true);
	           // new copy to internal then to db
	           accDate.copyOther(new_data);
               logger.info("updated data :{}",accDate.getDebugSummary());

               // replace short descriptions with a new summary.
               if (accDate.mDescription.length()<50) {
                   // Descriptions shorter than 50 characters, empty ones included, are replaced by
                   // a generated summary.
                   String new_summary = accDate.getSummary();
                   logger.info("updateStatsOffRecords old description '{}' new '{}'",accDate.mDescription,new_summary);
                   accDate.mDescription = new_summary;
               }

               // delet old dated bins if there were any.
               AllBinHandelers old_bins = new AllBinHandelers(  application, accDate.getId(),accDate.getDatedStatsId());
               // The old bins are found through the dated stats id accDate holds before it is set
               // to dated_id, so deleting them must come before that change.
               old_bins.deleteBins();

               bins.SetTripId(accDate.getId());
               bins.SaveBins();
               // set new sat type.
               accDate.setDatedStatsId(dated_id);
           }
           // get us up to date
           accDate.SaveToUri(true);


           getLaps();
           if (lapCursor!=null&&lapCursor.getCount()>1) {
               AllBinHandelers new_bins = new AllBinHandelers(  application, dated_id    );
               for(int i = 0;i<lapCursor.getCount();i++)
              {
  // lapid is _id from lap cursor.
                   long lapid;
                   lapid = lapCursor.getLong(0);
                   Uri laps_byid_mUri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, lapid);
                   // Each lap is recomputed over its stored index range, and the indexes are put
                   // back after copyOther.
                   BikeAccDate lap = new BikeAccDate(application, application, laps_byid_mUri);
                   // get the new data
                   BikeAccDate new_lap = getBikeAccDateForRange(lap.mStartPoint,lap.mEndPoint,false,new_bins);
                   if (new_lap!=null) {
                       int old_start = lap.mStartPoint;
                       int old_end = lap.mEndPoint;
                       lap.copyOther(new_lap);
                       // just to make sure.
                       lap.mStartPoint = old_start;
                       lap.mEndPoint = old_end;
                       logger.trace("new lap :{} data : {}",i,lap);
                       lap.SaveToUri(true);
                   }
                   lapCursor.moveToNext();
               }
           }
           freeLaps();
       } else {
           logger.warn("mRideData or mRecords null or zero size");
       }
   }
	int messageIndex;
	int lapStartRecord;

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
			if (curBAD.mStartPoint != 0) {
				logger.info("First lap start point not 0 start : {} size : {}",curBAD.mStartPoint,records.size());
				res = false;
			}
			if (curBAD.mEndPoint >= records.size()) {
				logger.info("First lap end point past size : {} end : {}",records.size(),curBAD.mEndPoint);
				res = false;
			}
			int lapCount = 1;
			while (lapCursor.moveToNext()) {
				lapId = lapCursor.getLong(0);
				lapUri = ContentUris.withAppendedId(
						IpBikeDbProvider.CONTENT_URI_LAPS,
						lapId);
				BikeAccDate nextBAD = new BikeAccDate(application, application, lapUri);
				if (curBAD.mEndPoint != nextBAD.mStartPoint) {
					logger.info("Lap({}) start point not matched to endpoint got :{} expected :{}",
								lapCount,
								curBAD.mEndPoint,
								nextBAD.mStartPoint);
					res = false;
				}
				if ((nextBAD.mEndPoint > records.size())) {
					logger.info("Lap({}) endpoint >= size got :{} size :{}",
							lapCount,
							nextBAD.mEndPoint,
							records.size());
					res = false;
				}
				lapCount++;
				curBAD = nextBAD;
			}
			if (curBAD.mEndPoint < (records.size() -1)) {
				logger.info("last Lap endpoint < size-1 got :{} size :{}",
						curBAD.mEndPoint,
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
	 * or if a FitRuntimeException is thrown. Synchronized because it rewinds and walks the shared lapCursor and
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
			Date accEnd = new Date(accDate.mTotalTime.getTime() * 1000L + startTime);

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
			FileEncoder lFitWriter = null;
			try {
				// The second argument is 2 only when radar, Stryd or tire pressure developer
				// fields will be written.
				if ((IpBikeApplication.sFitExportRadar && hasRadar) || gotStryd || hasTirePressure) {
					lFitWriter = new FileEncoder(fi, Fit.ProtocolVersion.V2_0);
				} else {
					lFitWriter = new FileEncoder(fi, Fit.ProtocolVersion.V1_0);
				}

				logger.debug("IppActivity saveFitFile :{}",fi.getName());

				// Make a file id mesg which is composed of common fields.
				FileIdMesg file_id_mesg = new FileIdMesg();
				file_id_mesg.setFieldValue(1, 0, 54, 65535);
				file_id_mesg.setFieldValue(2, 0, 1, 65535);
				long version = versionCode;
				file_id_mesg.setFieldValue(3, 0, version, 65535);
				file_id_mesg.setType(com.garmin.fit.File.ACTIVITY);
				file_id_mesg.setProductName("IpBike");

				Date now_time = new Date(System.currentTimeMillis());
				file_id_mesg.setFieldValue(4, 0, new DateTime(now_time).getTimestamp(), 65535);

				lFitWriter.write(file_id_mesg);

				// developer data ids and field descriptions for radar, Stryd and tire pressure
				DeveloperDataIdMesg radarDeveloperId = new DeveloperDataIdMesg();
				DeveloperDataIdMesg strydDeveloperId = new DeveloperDataIdMesg();
				DeveloperDataIdMesg tireDeveloperId = new DeveloperDataIdMesg();
				FieldDescriptionMesg rangeField = new FieldDescriptionMesg();
				FieldDescriptionMesg speedField = new FieldDescriptionMesg();
				FieldDescriptionMesg currentField = new FieldDescriptionMesg();
				FieldDescriptionMesg totalField = new FieldDescriptionMesg();
				FieldDescriptionMesg airPowerField = new FieldDescriptionMesg();
				FieldDescriptionMesg formPowerField = new FieldDescriptionMesg();
				FieldDescriptionMesg legSpringField = new FieldDescriptionMesg();
				FieldDescriptionMesg tireField1 = new FieldDescriptionMesg();
				FieldDescriptionMesg tireField2 = new FieldDescriptionMesg();

				if ((IpBikeApplication.sFitExportRadar && hasRadar) || gotStryd || hasCoreTemp || hasTirePressure) {

					if (IpBikeApplication.sFitExportRadar && hasRadar) {
						final byte creatorId_0[] = { 54, 0, 1, 0,
								(byte) (versionCode & 0xff),
								(byte) (versionCode >> 8 & 0xff),
								(byte) (versionCode >> 16 & 0xff),
								(byte) (versionCode >> 24 & 0xff),
								'I', 'p', 'B', 'i', 'k', 'e', 0x00, 0x00};
						for (index = 0; index < 16; index++) {
							radarDeveloperId.setFieldValue(1, index, creatorId_0[index], 65535);
						}
						radarDeveloperId.setFieldValue(3, 0, (short) 0, 65535);
						radarDeveloperId.setManufacturerId(54);
						radarDeveloperId.setApplicationVersion(version);
						lFitWriter.write(radarDeveloperId);

						rangeField.setDeveloperDataIndex((short) 0);
						rangeField.setFieldDefinitionNumber((short) 0);
						rangeField.setFitBaseTypeId((short) 131);
						rangeField.setFieldName(0, "radar_ranges");
						rangeField.setUnits(0, "m");
						rangeField.setFieldValue(4, 0, (short) 7, 65535);
						lFitWriter.write(rangeField);

						speedField.setDeveloperDataIndex((short) 0);
						speedField.setFieldDefinitionNumber((short) 1);
						speedField.setFitBaseTypeId((short) 131);
						speedField.setFieldName(0, "radar_speeds");
						speedField.setUnits(0, "m/s");
						speedField.setFieldValue(4, 0, (short) 7, 65535);
						lFitWriter.write(speedField);

						currentField.setDeveloperDataIndex((short) 0);
						currentField.setFieldDefinitionNumber((short) 3);
						currentField.setFitBaseTypeId((short) 132);
						currentField.setFieldName(0, "radar_current");
						lFitWriter.write(currentField);

						totalField.setDeveloperDataIndex((short) 0);
						totalField.setFieldDefinitionNumber((short) 2);
						totalField.setFitBaseTypeId((short) 132);
						totalField.setFieldName(0, "radar_total");
						lFitWriter.write(totalField);
					} else {
						// Keeps the counter at 0 when no radar id is written, so the count logged
						// at the end does not take the value left by a creator id loop.
						index = 0;
					}

					if (gotStryd) {
						final byte creatorId_1[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
						for (index = 0; index < 16; index++) {
							strydDeveloperId.setFieldValue(1, index, creatorId_1[index], 65535);
						}
						strydDeveloperId.setFieldValue(3, 0, (short) 1, 65535);
						lFitWriter.write(strydDeveloperId);

						airPowerField.setDeveloperDataIndex((short) 1);
						airPowerField.setFieldDefinitionNumber((short) 11);
						airPowerField.setFitBaseTypeId((short) 132);
						airPowerField.setFieldName(0, "Air Power");
						airPowerField.setUnits(0, "Watts");
						lFitWriter.write(airPowerField);

						formPowerField.setDeveloperDataIndex((short) 1);
						formPowerField.setFieldDefinitionNumber((short) 8);
						formPowerField.setFitBaseTypeId((short) 132);
						formPowerField.setFieldName(0, "Form Power");
						formPowerField.setUnits(0, "Watts");
						lFitWriter.write(formPowerField);

						legSpringField.setDeveloperDataIndex((short) 1);
						legSpringField.setFieldDefinitionNumber((short) 9);
						legSpringField.setFitBaseTypeId((short) 136);
						legSpringField.setFieldName(0, "Leg Spring Stiffness");
						legSpringField.setUnits(0, "KN/m");
						lFitWriter.write(legSpringField);
					}

					if (hasTirePressure) {
						final byte creatorId_2[] = { 54, 0, 1, 0,
								(byte) (versionCode & 0xff),
								(byte) (versionCode >> 8 & 0xff),
								(byte) (versionCode >> 16 & 0xff),
								(byte) (versionCode >> 24 & 0xff),
								'I', 'p', 'B', 'i', 'k', 'e', 0x00, 0x00};
						for (index = 0; index < 16; index++) {
							tireDeveloperId.setFieldValue(1, index, creatorId_2[index], 65535);
						}
						tireDeveloperId.setFieldValue(3, 0, (short) 2, 65535);
						lFitWriter.write(tireDeveloperId);

						tireField1.setDeveloperDataIndex((short) 2);
						tireField1.setFieldDefinitionNumber((short) 12);
						tireField1.setFitBaseTypeId((short) 136);
						tireField1.setFieldName(0, "Tire Pressure 0");
						tireField1.setUnits(0, "bar");
						lFitWriter.write(tireField1);

						tireField2.setDeveloperDataIndex((short) 2);
						tireField2.setFieldDefinitionNumber((short) 13);
						tireField2.setFitBaseTypeId((short) 136);
						tireField2.setFieldName(0, "Tire Pressure 1");
						tireField2.setUnits(0, "bar");
						lFitWriter.write(tireField2);
					}
				}

				BikeProfileMesg bikeProfileMesg = new BikeProfileMesg();

				float powerWeight = 0.0f;
				String bikeName = null;
				boolean indoorBike = false;
				int bikeWheelCircumference = 2070;
				int bikeTotalsId = 0;
				int bikeFlags = 0;
				int gearing = 0;

				int bikeId = accDate.mBike;
				if (bikeId > 0) {
					try {
						Uri urlToItem = ContentUris.withAppendedId(
								IpBikeDbProvider.CONTENT_URI_BIKE_INFO,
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
				if (IpBikeApplication.sFitHasbikeProfile && (bikeTotalsId > 0)) {
					BikeAccDate bikeTotals = new BikeAccDate(application);
					bikeTotals.LoadFromId(bikeTotalsId);
					// Example: 2070 is written as 2.07.
					bikeProfileMesg.setCustomWheelsize(bikeWheelCircumference / 1000.0f);
					bikeProfileMesg.setName(bikeName);
					bikeProfileMesg.setBikeWeight(powerWeight);
					bikeProfileMesg.setOdometer((float) bikeTotals.mOrd.getDistance());

					// Gear bins are written only when the bike has gearing or flag 0x20 is set.
					// binHandelers stays null otherwise, which also turns off the per-record gear
					// events.
					if ((gearing > 0) || ((bikeFlags & 0x20) == 0x20)) {
						binHandelers = new AllBinHandelers(application, accDate.getId(), accDate.getDatedStatsId());
						bikeProfileMesg.setFrontGearNum((short) (binHandelers.mFrontGearBins.getBinCount() - 1));
						for (int bin = 0; bin < (binHandelers.mFrontGearBins.getBinCount() - 1); bin++) {
							bikeProfileMesg.setFrontGear(bin, (short) binHandelers.mFrontGearBins.getBinMax(bin));
						}

						// rear bins are written in reverse order
						int binCount = binHandelers.mRearGearBins.getBinCount() - 2;
						bikeProfileMesg.setRearGearNum((short) binCount);
						for (int bin = 0; bin < (binHandelers.mRearGearBins.getBinCount() - 1); bin++) {
							bikeProfileMesg.setRearGear(bin, (short) binHandelers.mRearGearBins.getBinMax(binCount - bin));
						}
					}
					lFitWriter.write(bikeProfileMesg);
				}

				getLaps();
				lapStartRecord = 0;
				messageIndex = 0;
				lapCount = 0;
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
				boolean writeAltitude = !indoorBike || hasAltitudeRange;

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

					if (IpBikeApplication.sFitExportRR) {
						int rrTime = item.mTimeStamp;
						int rrGap = rrTime - lastRrTime;
						// When a record has no RR data, the next record's RR data is inserted now
						// and skipRrPatching is set so that record is not inserted a second time
						// on its own turn.
						if (!skipRrPatching) {
							RecordItem.insertRrPatching(item.mRrCompressed, rrGap);
							if (item.mRrCompressed == 0L) {
								int next = index + 1;
								if (next < samples) {
									RecordItem nextItem = (RecordItem) records.get(next);
									RecordItem.insertRrPatching(nextItem.mRrCompressed, nextItem.mTimeStamp - rrTime);
									skipRrPatching = true;
								}
							}
						} else {
							skipRrPatching = false;
						}
						HrvMesg hrv = RecordItem.getRrPatchedFitMesg(rrGap);
						if (hrv != null) {
							lFitWriter.write(hrv);
						}
						lastRrTime = rrTime;
					}

					dTime.setTime(startTime + item.getTimeStamp() * 1000);

					try {
						if (hasGears && binHandelers != null && binHandelers.mRearGearBins != null
								&& binHandelers.mFrontGearBins != null && item.isGearAvalible()) {
							int front = item.getFrontGear();
							int rear = item.getRearGear();
							// Example: rear index 3 with 15 rear teeth and front index 1 with 50
							// front teeth packs to 0x32020F04. The rear bins are read from the end
							// (binCount - 2 - rear) because they are stored in reverse order.
							NewBinHandeler rearBins = binHandelers.mRearGearBins;
							// rear teeth, rear gear, front gear and front teeth packed into one value
							long gearData = ((int) rearBins.getBinMax(rearBins.getBinCount() - 2 - rear) << 8)
									| (rear + 1)
									| ((front + 1) << 16)
									| ((int) binHandelers.mFrontGearBins.getBinMax(front) << 24);
							if (front != lastFrontGear) {
								EventMesg event_mesg = new EventMesg();
								event_mesg.setTimestamp(new DateTime(dTime));
								event_mesg.setEvent(Event.FRONT_GEAR_CHANGE);
								event_mesg.setEventType(EventType.MARKER);
								event_mesg.setFieldValue(3, 0, gearData, 65535);
								lFitWriter.write(event_mesg);
								lastFrontGear = front;
							}
							if (rear != lastRearGear) {
								EventMesg event_mesg = new EventMesg();
								event_mesg.setTimestamp(new DateTime(dTime));
								event_mesg.setEvent(Event.REAR_GEAR_CHANGE);
								event_mesg.setEventType(EventType.MARKER);
								event_mesg.setFieldValue(3, 0, gearData, 65535);
								lFitWriter.write(event_mesg);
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
								EventMesg event_mesg = new EventMesg();
								event_mesg.setTimestamp(new DateTime(dTime));
								event_mesg.setEvent(Event.RIDER_POSITION_CHANGE);
								event_mesg.setEventType(EventType.MARKER);
								if (standing == 1) {
									event_mesg.setRiderPosition(RiderPositionType.STANDING);
								} else {
									event_mesg.setRiderPosition(RiderPositionType.SEATED);
								}
								lFitWriter.write(event_mesg);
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
								EventMesg event_mesg = new EventMesg();
								event_mesg.setTimestamp(new DateTime(dTime));
								event_mesg.setEvent(Event.TIMER);
								event_mesg.setEventType(EventType.START);
								event_mesg.setFieldValue(4, 0, (short) 0, 65535);
								event_mesg.setTimerTrigger(TimerTrigger.AUTO);
								lFitWriter.write(event_mesg);
								autoPause = false;
							}
						} else if (item.getSpeed() < 0.25f) {
							EventMesg event_mesg = new EventMesg();
							event_mesg.setTimestamp(new DateTime(dTime));
							event_mesg.setEvent(Event.TIMER);
							event_mesg.setEventType(EventType.STOP_ALL);
							event_mesg.setFieldValue(4, 0, (short) 0, 65535);
							event_mesg.setTimerTrigger(TimerTrigger.AUTO);
							lFitWriter.write(event_mesg);
							autoPause = true;
						}
					}

					RecordMesg record_mesg = new RecordMesg();
					record_mesg.setTimestamp(new DateTime(dTime));
					if (writeAltitude) {
						record_mesg.setAltitude(item.getAltitude());
						record_mesg.setGrade(item.getIncline());
						record_mesg.setVerticalSpeed(item.getClimbRate());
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
					if (useLapless && indoorBike) {
						sendPositionChange = false;
					}

					int fieldFlags;
					// Example: a stored latitude of 1,000,000 is written as 11,930,464, because
					// the int cast truncates.
					if (hasPosition && sendPositionChange) {
						// scale the stored position to semicircles
						record_mesg.setPositionLat((int) (item.getLat() * 11.930464711111112));
						record_mesg.setPositionLong((int) (item.getLon() * 11.930464711111112));
						fieldFlags = 1;
					} else {
						fieldFlags = 0;
					}
					if (sendDistanceChange) {
						record_mesg.setDistance((float) item.getDistance());
						record_mesg.setSpeed(item.getSpeed());
						fieldFlags |= 2;
					}

					if (hasHeartRate)
						record_mesg.setHeartRate(item.getHr());
					if (hasCadence)
						record_mesg.setCadence(item.getCadence());
					if (hasPower)
						record_mesg.setPower((int) item.getPower());
					if (hasTemperature) {
						float temp = item.getTemp();
						// Only readings strictly between -50 and 70 are written. The cast
						// truncates toward zero, so 23.7 becomes 23.
						if ((temp > -50.0f) && (temp < 70.0f))
							record_mesg.setTemperature((byte) (int) item.getTemp());
					}
					if (hasPedalBalance) {
						short pbRaw = item.getPbRaw();
						// If bit 0x80 is clear, the value is flipped to the other side and bit
						// 0x80 is set. Example: raw 40 becomes (100 - 40) | 0x80 = 188. Values
						// that already have 0x80 set are written unchanged.
						if ((pbRaw & 0x80) != 0x80) {
							pbRaw = (short) (100 - (pbRaw & 0x7f) | 0x80);
						}
						record_mesg.setLeftRightBalance(pbRaw);
					}
					if (hasTorqueEffectiveness) {
						float lte = item.getLeftTorqueEffectiveness();
						float rte = item.getRightTorqueEffectiveness();
						// A negative value means there is no reading, so that field is left unset.
						if ( lte >= 0.0f ) record_mesg.setLeftTorqueEffectiveness(lte);
						if ( rte >= 0.0f ) record_mesg.setRightTorqueEffectiveness(rte);
					}
					if (hasPedalSmoothness) {
						float ps = item.getCombinedPedalSmoothness();
						float lps = item.getLeftPedalSmoothness();
						float rps = item.getRightPedalSmoothness();
						if ( ps >= 0.0f ) record_mesg.setCombinedPedalSmoothness(ps);
						if ( lps >= 0.0f ) record_mesg.setLeftPedalSmoothness(lps);
						if ( rps >= 0.0f ) record_mesg.setRightPedalSmoothness(rps);
					}
					if (gotMo) {
						// moxy
						float hc = item.getHeCon();
						float sp = item.getSatPercent();
						// A zero value is treated as no reading and is not written.
						if (hc != 0.0f) {
							record_mesg.setTotalHemoglobinConc(hc);
						}
						if (sp != 0.0f) {
							record_mesg.setSaturatedHemoglobinPercent(sp);
						}
					}
					if (hasPedalDynamics) {
						if (gotPowerPhase) {
							record_mesg.setFieldValue(69, 0, item.getLeftStartAngle(), 65535);
							record_mesg.setFieldValue(69, 1, item.getLeftEndAngle(), 65535);
							record_mesg.setFieldValue(70, 0, item.getLeftStartPeakAngle(), 65535);
							record_mesg.setFieldValue(70, 1, item.getLeftEndPeakAngle(), 65535);
							record_mesg.setFieldValue(71, 0, item.getRightStartAngle(), 65535);
							record_mesg.setFieldValue(71, 1, item.getRightEndAngle(), 65535);
							record_mesg.setFieldValue(72, 0, item.getRightStartPeakAngle(), 65535);
							record_mesg.setFieldValue(72, 1, item.getRightEndPeakAngle(), 65535);
						}
						if (hasPedalCenterOffset) {
							record_mesg.setLeftPco(item.getLeftPco());
							record_mesg.setRightPco(item.getRightPco());
						}
					}
					if (hasRunningDynamics) {
						record_mesg.setStanceTimePercent(item.getStanceTime());
						record_mesg.setStanceTimeBalance(item.getGroundContactBalance());
						record_mesg.setStanceTime((float) item.getGroundContactTime());
						record_mesg.setStepLength(item.getStepLength());
						record_mesg.setVerticalOscillation(item.getVerticlOsc());
						record_mesg.setVerticalRatio(item.getVerticleRatio());
					}

					if (gotStryd) {
						DeveloperField airPowerMsg = new DeveloperField(
								airPowerField,
								strydDeveloperId);
						DeveloperField formPowerMsg = new DeveloperField(
								formPowerField,
								strydDeveloperId);
						DeveloperField legSpringMsg = new DeveloperField(
								legSpringField,
								strydDeveloperId);

						record_mesg.addDeveloperField(airPowerMsg);
						record_mesg.addDeveloperField(formPowerMsg);
						record_mesg.addDeveloperField(legSpringMsg);

						airPowerMsg.setValue(item.getStrydAp());
						formPowerMsg.setValue(item.getStrydFp());
						legSpringMsg.setValue(item.getStrydLss());
					}

					if (hasCoreTemp) {
						FitSaveHelper.setCoreTemperature(record_mesg, item.mCoreTemp);
					}

					if (hasTirePressure) {
						DeveloperField prsMsg1 = new DeveloperField(
								tireField1,
								tireDeveloperId);
						DeveloperField prsMsg2 = new DeveloperField(
								tireField2,
								tireDeveloperId);

						record_mesg.addDeveloperField(prsMsg1);
						record_mesg.addDeveloperField(prsMsg2);

						prsMsg1.setValue(item.mTirePressure_0);
						prsMsg2.setValue(item.mTirePressure_1);
					}

					if (IpBikeApplication.sFitExportRadar && hasRadar) {
						DeveloperField rangeDataMsg = new DeveloperField(
								rangeField,
								radarDeveloperId);
						DeveloperField speedDataMsg = new DeveloperField(
								speedField,
								radarDeveloperId);
						DeveloperField currDataMsg = new DeveloperField(
								currentField,
								radarDeveloperId);
						record_mesg.addDeveloperField(rangeDataMsg);
						record_mesg.addDeveloperField(speedDataMsg);
						record_mesg.addDeveloperField(currDataMsg);

						// Seven threat slots are written on every record, whether or not they are
						// in use.
						for (int slot = 0; slot < 7; slot++) {
							rangeDataMsg.setValue(slot, (Object) item.getRadarThreatDistance(slot));
							speedDataMsg.setValue(slot, item.getRadarThreatSpeed(slot));
						}

						currDataMsg.setValue(item.getRadarThreatCount());
						// a drop in the threat count means a vehicle has passed
						if (prev_details != null && item.getRadarThreatCount() < prev_details.getRadarThreatCount()) {
							radar_pass_count++;
						}
					}

					record_mesg.setLocalNum(fieldFlags + 5);

					// Records are not written while auto pause is active. Events written above
					// still go out.
					if (!autoPause) {
						lFitWriter.write(record_mesg);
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
						if (curLap.mTotalTime.getTime() * 1000L + lapStart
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

				DeviceInfoMesg device_info_mesg = new DeviceInfoMesg();
				device_info_mesg.setDeviceIndex(DeviceIndex.CREATOR);
				device_info_mesg.setManufacturer(54);
				device_info_mesg.setSerialNumber(version);
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				device_info_mesg.setDescriptor("IpBike_" + manufacturer + "_" + model);
				device_info_mesg.setTimestamp(new DateTime(accEnd));
				device_info_mesg.setSoftwareVersion((float) versionCode);
				device_info_mesg.setProductName("IpBike_" + manufacturer + "_" + model);
				lFitWriter.write(device_info_mesg);

				SessionMesg session_mesg = new SessionMesg();
				session_mesg.setTimestamp(new DateTime(accEnd));
				session_mesg.setStartTime(new DateTime(accStart));
				session_mesg.setTotalElapsedTime((float) accDate.mTotalTime.getTime());

				Sport sport = getFitSport(accDate.mActivity);
				session_mesg.setSport(sport);
				if (sport == Sport.CYCLING) {
					// An indoor bike takes priority over any cycling subtype found in the activity
					// type.
					if (indoorBike) {
						session_mesg.setSubSport(SubSport.INDOOR_CYCLING);
					} else {
						SubSport cycling_sport = getFitCyclingSubSport(accDate.mActivity);
						if (cycling_sport != SubSport.GENERIC) {
							session_mesg.setSubSport(cycling_sport);
						}
					}
				} else if (sport == Sport.RUNNING) {
					// A running subtype found by keyword replaces the indoor running subtype set
					// just above.
					if (indoorBike) {
						session_mesg.setSubSport(SubSport.INDOOR_RUNNING);
					}
					SubSport running_sport = getFitRunningSubSport(accDate.mActivity);
					if (running_sport != SubSport.GENERIC) {
						session_mesg.setSubSport(running_sport);
					}
				} else if (sport == Sport.TRAINING) {
					SubSport training_sport = getFitTrainingSubSport(accDate.mActivity);
					if (training_sport != SubSport.GENERIC) {
						session_mesg.setSubSport(training_sport);
					}
				}

				session_mesg.setNumLaps(numLaps);
				session_mesg.setEvent(Event.SESSION);
				session_mesg.setEventType(EventType.STOP);
				session_mesg.setMessageIndex(messageIndex++);
				session_mesg.setFirstLapIndex(0);
				session_mesg.setTotalTimerTime((float) accDate.mActiveTime.getTime());
				session_mesg.setTotalMovingTime((float) accDate.mActiveTime.getTime());
				session_mesg.setTotalDistance((float) accDate.mOrd.getDistanceInt());
				session_mesg.setAvgSpeed(accDate.getActiveSpeed().getSpeed());
				session_mesg.setMaxSpeed(accDate.mMaxSpeed.getSpeed());

				if (hasHeartRate) {
					session_mesg.setAvgHeartRate((short) accDate.getAverageHr().getRate());
					session_mesg.setMaxHeartRate((short) accDate.mMaxHr.getRate());
				}

				// Running always uses the step fields, even without hasCadence. The cycling
				// cadence fields need both cadence and not running.
				if (hasCadence && !isRunning) {
					session_mesg.setTotalCycles((long) accDate.mPedleRevs);
					session_mesg.setAvgCadence((short) accDate.getAverageCadence().getRate());
					session_mesg.setMaxCadence((short) accDate.mMaxCadence.getRate());
				} else if (isRunning) {
					session_mesg.setTotalStrides((long) accDate.mPedleRevs);
					session_mesg.setAvgRunningCadence((short) accDate.getAverageCadence().getRate());
					session_mesg.setMaxRunningCadence((short) accDate.mMaxCadence.getRate());
				}

				if (hasPower) {
					session_mesg.setAvgPower(accDate.getUploadAveragePowerInt());
					session_mesg.setMaxPower(accDate.mMaxPower.getPower());
					session_mesg.setTotalWork((long) accDate.mWattSeconds);
					session_mesg.setNormalizedPower((int) accDate.getNormalisedPowerFloat());
					session_mesg.setIntensityFactor(accDate.getIfFloat());
					session_mesg.setTrainingStressScore(accDate.getTssFloat());

					if (hasPedalBalance) {
						session_mesg.setLeftRightBalance(accDate.getPowerBalance100());
					}
					if (hasTorqueEffectiveness) {
						session_mesg.setAvgLeftTorqueEffectiveness(accDate.getAvgLteFloat());
						session_mesg.setAvgRightTorqueEffectiveness(accDate.getAvgRteFloat());
					}
					if (hasPedalSmoothness) {
						session_mesg.setAvgLeftPedalSmoothness(accDate.getAvgLpsFloat());
						session_mesg.setAvgRightPedalSmoothness(accDate.getAvgRpsFloat());
						session_mesg.setAvgCombinedPedalSmoothness(accDate.getAvgCpsFloat());
					}
					if (hasPedalDynamics) {
						if (gotRiderPosition) {
							session_mesg.setTimeStanding((float) accDate.mCdStandTime.getTime());
							session_mesg.setStandCount(standing_count);
						}
						if (gotPowerPhase) {
							session_mesg.setFieldValue(116, 0, accDate.getAverageLsa().getAngle(), 65535);
							session_mesg.setFieldValue(116, 1, accDate.getAverageLea().getAngle(), 65535);
							session_mesg.setFieldValue(118, 0, accDate.getAverageRsa().getAngle(), 65535);
							session_mesg.setFieldValue(118, 1, accDate.getAverageRea().getAngle(), 65535);
							session_mesg.setFieldValue(117, 0, accDate.getAverageLspa().getAngle(), 65535);
							session_mesg.setFieldValue(117, 1, accDate.getAverageLepa().getAngle(), 65535);
							session_mesg.setFieldValue(119, 0, accDate.getAverageRspa().getAngle(), 65535);
							session_mesg.setFieldValue(119, 1, accDate.getAverageRepa().getAngle(), 65535);
						}
						if (hasPedalCenterOffset) {
							session_mesg.setAvgLeftPco((byte) (int) accDate.getAverageLpco());
							session_mesg.setAvgRightPco((byte) (int) accDate.getAverageRpco());
						}
					}
				}

				if (hasTemperature) {
					session_mesg.setAvgTemperature((byte) (int) accDate.getAvgTemp().getTemp());
					session_mesg.setMaxTemperature((byte) (int) accDate.getMaxTemp().getTemp());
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
						session_mesg.setAvgTotalHemoglobinConc(0, hc);
					}
					if (sp != 0.0f) {
						session_mesg.setAvgSaturatedHemoglobinPercent(0, sp);
					}
					if (hcMin < 100.0f) session_mesg.setFieldValue(96, 0, hcMin, 65535);
					if (hcMax > 0.0f) session_mesg.setFieldValue(97, 0, hcMax, 65535);
					if (spMin < 100.0f) session_mesg.setFieldValue(99, 0, spMin, 65535);
					if (spMax >= 0.0f) session_mesg.setFieldValue(100, 0, spMax, 65535);
				}

				if (hasRunningDynamics) {
					session_mesg.setAvgVerticalOscillation(accDate.getAverageRdVo());
					session_mesg.setAvgVerticalRatio(accDate.getAverageRdVr().getPer());
					session_mesg.setAvgStepLength((float) accDate.getAverageRdSl());
					session_mesg.setAvgStanceTime((float) accDate.getAverageRdGct());
					session_mesg.setAvgStanceTimeBalance(accDate.getAverageRdGcb().getPer());
					session_mesg.setAvgStanceTimePercent(accDate.getAverageRdSt().getPer());
				}

				if (IpBikeApplication.sFitExportRadar && hasRadar) {
					DeveloperField totalDataMsg = new DeveloperField(
							totalField,
							radarDeveloperId);
					session_mesg.addDeveloperField(totalDataMsg);
					totalDataMsg.setValue(radar_pass_count);
				}

				if (hasCoreTemp) {
					FitSaveHelper.setSessionAvgCoreTemperature(session_mesg, accDate.getAverageCoreTemp().getTemp());
				}

				session_mesg.setTotalAscent((int) accDate.mAccent.getAltitude());
				session_mesg.setTotalDescent((int) accDate.mDecent.getAltitude());
				session_mesg.setTotalCalories((int) accDate.mCallories);

				lFitWriter.write(session_mesg);

				ActivityMesg activity_mesg = new ActivityMesg();
				activity_mesg.setTimestamp(new DateTime(accEnd));
				activity_mesg.setNumSessions(1);
				activity_mesg.setType(Activity.MANUAL);
				activity_mesg.setEvent(Event.ACTIVITY);
				activity_mesg.setEventType(EventType.STOP);
				activity_mesg.setTotalTimerTime((float) accDate.mActiveTime.getTime());

				// local time of the activity end
				TimeZone zone = TimeZone.getDefault();
				// The offset is taken at the end time, so daylight saving at that moment is
				// included. Example: at UTC+1 an end of 12:00 UTC is stored as 13:00.
				Date localTime = new Date(accEnd.getTime() + zone.getOffset(accEnd.getTime()));
				activity_mesg.setLocalTimestamp(new DateTime(localTime).getTimestamp());

				lFitWriter.write(activity_mesg);

				lFitWriter.close();

				res = true;
				// Laps are freed only after a successful write.
				freeLaps();
			} catch (FitRuntimeException e) {
				logger.error("IppActivity saveFitFile error :", e);
				AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivit", "saveFitFile error", new String[] {
					"fi.getPath :" + fi.getPath()
				});
				if (lFitWriter != null) {
					try {
						lFitWriter.close();
					} catch (FitRuntimeException ce) {
						logger.error("IppActivity saveFitFile close error :", ce);
					}
				}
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

    /**
     * @param fi the .ipp file to load from
     * @param uri optional db uri may be null
     * @param app the application
     */
    public IppActivity(File fi,Uri uri, IpBikeApplication app) {
        application = app;
        // State is reset before anything is loaded, so a missing file leaves an empty activity.
        reset();
        if (uri != null) {
            accDate = new BikeAccDate(application, application, uri);
        }
        if (fi.exists()) {
            loadFromFile(fi);
            // check if we have to reverse the activity
            reverseCheck();
            checkGotFields();
        } else {
            logger.error("IppActivity trying to create from file that is not there.");
            // A file that does not exist is marked modified, so the activity is seen as unsaved.
            modified = true;
        }
    }

    /**
     * Save the activity to its own file.
     */
    public void saveIppFile() {
        // This writes back to the file the activity was loaded from.
        saveIppFile( file);
    }

    /**
     * This opens the stream through the content resolver and names the gpx after the file's
     * display name. A null uri or an IOException gives false.
     */
    public synchronized boolean saveGpsTrackFile(Uri uri) {
        // asume we have write permissions to the file and dir if we do not they will be catched.
        boolean worked = false;
        if (uri == null) {
            return false;
        }
        String name = "";
        try {
            OutputStream output = application.getContentResolver().openOutputStream(uri);
            name = FileSelector.getSAFName(application,uri);
            worked = saveGpsTrackFileQuick(output,false,name);
        } catch (IOException e) {
            logger.error("saveGpsTrackFile error :{}", name,e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveGpsTrackFile", new String[] {
                    "fi :" + name });
        }
        return worked;
    }

    /**
     * Save out a gpx file to the given stream.
     * @param with_barometer if the altitude is from a barometer
     */
    public synchronized boolean saveGpsTrackFileQuick(OutputStream output,boolean with_barometer,String name) {
        boolean worked = true;
        int count = 0;
        // With no records loaded, nothing is written and false is returned.
        if (records != null) {
            // The 'Z' in the pattern is a literal, so the time zone must be set to UTC on the next
            // line for the suffix to be true.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // yyyy-mm-ddThh:mm:ss[Z|(+|-)hh:mm]
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            RecordItem rec;
            PrintWriter outwriter = null;

            // A null stream leaves outwriter null. No XML is written, but worked stays true and
            // the event is logged with a count of 0.
            if (output != null) {
                outwriter = new PrintWriter(output);
            }
            if (outwriter != null) {
                // okay start writing the gpx file
                outwriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
                if (with_barometer) {
                    // The creator attribute records whether the elevation values came from a
                    // barometer.
                    outwriter.println("<gpx version=\"1.1\"   creator=\"IpBike with Barometer\"");
                } else {
                    outwriter.println("<gpx version=\"1.1\"   creator=\"IpBike\" ");
                }
                outwriter.println("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1/gpx.xsd ");
                outwriter.println("http://www.garmin.com/xmlschemas/GpxExtensions/v3 ");
                outwriter.println("http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd ");
                outwriter.println("http://www.garmin.com/xmlschemas/TrackPointExtension/v1 ");
                outwriter.println("http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\"");
                outwriter.println("xmlns=\"http://www.topografix.com/GPX/1/1\" ");
                outwriter.println("xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" ");
                outwriter.println("xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" ");
                outwriter.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" >");
                outwriter.println("<metadata>");
                outwriter.println("<name>" + name + "</name>");
                outwriter.println("<time>" + dateFormat.format(new Date(System.currentTimeMillis())) + "</time>");
                if (accDate != null) {
                    outwriter.println("<desc>" + getXmlEscapedString(accDate.mDescription) + "</desc>");
                }
                outwriter.println("</metadata>");
                if (IpBikeApplication.sLapInGpx) {
                    long startTime;
                    if (accDate != null) {
                        startTime = accDate.getTime();
                    } else {
                        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        startTime = 0;
                        try {
                            Date tmp_date = sdf.parse("2000-01-01 00:00:00");
                            startTime = tmp_date.getTime();
                        } catch (ParseException e) {
                        }
                    }

                    getLaps();
                    if (lapCursor != null) {
                        // Lap waypoints are written only when there are at least two laps.
                        if (lapCursor.getCount() > 1) {
                            for (int i = 0; i < lapCursor.getCount(); i++) {

                                // This reads column 0 of the current cursor row as the lap id. The
                                // moveToNext at the end of each pass advances to the next row.
                                long lapID = lapCursor.getLong(0);
                                Uri rowuri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_LAPS, lapID);
                                BikeAccDate lapDate = new BikeAccDate(application, application, rowuri);
                                // A lap's record index past the end of the records is clamped to
                                // the last record.
                                int key_damit = lapDate.mEndPoint;
                                if (key_damit >= records.size()) {
                                    key_damit = records.size() - 1;
                                }
                                rec = (RecordItem)records.get(key_damit);

                                outwriter.println("<wpt lat=\"" + (double)rec.getLat() / 1000000.0 + "\" lon=\"" + (double)rec.getLon() / 1000000.0 + "\">");

                                // Record timestamps are seconds from the activity start, while
                                // startTime is in milliseconds. For example, a record at 90 s lies
                                // startTime + 90000 ms into the activity.
                                long temp_time = startTime + rec.getTimeStamp() * 1000;
                                outwriter.println("<time>" + dateFormat.format(new Date(temp_time)) + "</time>");
                                outwriter.println("<ele>" + rec.getAltitude() + "</ele>");
                                outwriter.println("<name>lap_" + i + "</name>");
                                outwriter.println("<desc>" + getXmlEscapedString(lapDate.getSummary()) + "</desc>");
                                outwriter.println("<type>lap</type>");
                                outwriter.println("</wpt>");

                                lapCursor.moveToNext();
                            }
                        }
                    }

                    // The lap cursor is released once the waypoints are written, whether or not
                    // any were output.
                    freeLaps();
                }
                outwriter.println("<trk>");
                outwriter.println("  <name>" + name + "</name>");
                if (accDate != null) {
                    outwriter.println("  <desc>" + getXmlEscapedString(accDate.mDescription) + "</desc>");
                }
                outwriter.println("<trkseg>");
                logger.trace("Writing tag to .gpx");
            }

            // Without a database record, the base time is midnight on 2000-01-01. That string is
            // parsed in the device's default time zone, because this format has no zone set, and
            // is then written out as UTC.
            long startTime;
            if (accDate != null) {
                startTime = accDate.getTime();
            } else {
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                startTime = 0;
                try {
                    Date tmp_date = sdf.parse("2000-01-01 00:00:00");
                    startTime = tmp_date.getTime();
                } catch (ParseException e) {
                }
            }

            if (outwriter != null) {
                // Now write track points
                for (count = 0; count < records.size(); count++) {
                    rec = (RecordItem) records.get(count);
                    // Lat and lon are stored as integer millionths of a degree, so 51500000
                    // becomes 51.500000. Locale.US keeps '.' as the decimal separator on devices
                    // whose locale uses ','.
                    outwriter.format(Locale.US, "<trkpt lat=\"%f\" lon=\"%f\">\n", (double) rec.getLat() / 1000000.0, (double) rec.getLon() / 1000000.0);

                    long temp_time = startTime + rec.getTimeStamp() * 1000;
                    outwriter.format(Locale.US, "<time>%s</time>\n", dateFormat.format(new Date(temp_time)));
                    // Locale.US keeps the '.' decimal separator in altitude and temperature.
                    outwriter.format(Locale.US, "<ele>%.1f</ele>\n", rec.getAltitude());
                    // The point name comes from the record timestamp, not the loop index.
                    outwriter.format(Locale.US, "<name>wp_%d</name>\n", rec.getTimeStamp());

                    // The has* flags apply to the whole activity. Every track point therefore gets
                    // the same set of extension fields, or none at all.
                    if (hasHeartRate | hasCadence | hasTemperature) {
                        outwriter.println("<extensions>");
                        outwriter.println("<gpxtpx:TrackPointExtension>");
                        if (hasHeartRate) {
                            outwriter.format(Locale.US, "<gpxtpx:hr>%d</gpxtpx:hr>\n", rec.getHr());
                        }
                        if (hasCadence) {
                            outwriter.format(Locale.US, "<gpxtpx:cad>%d</gpxtpx:cad>\n", rec.getCadence());
                        }
                        if (hasTemperature) {
                            outwriter.format(Locale.US, "<gpxtpx:atemp>%.1f</gpxtpx:atemp>\n", rec.getTemp());
                        }
                        outwriter.println("</gpxtpx:TrackPointExtension>");
                        outwriter.println("</extensions>");
                    }
                    outwriter.println("</trkpt>");
                }
                // PrintWriter does not throw IOException, so only output.close() can reach this
                // catch.
                try {
                    outwriter.println("</trkseg>");
                    outwriter.println("</trk>");
                    outwriter.println("</gpx>");
                    outwriter.close();
                    output.close();
                } catch (IOException e) {
                    logger.error("File error : close", e);
                    String[] details = { "fi.getPath :" + name };
                    details[0] = "count :" + count;
                    AnaliticsWrapper.caughtExceptionHandeler(e, "IppActivity", "saveGpxFile File error close", details);
                    worked = false;
                }
            }

            if (worked) {
                logger.info("IppActivity saveGpsTrackFileQuick count :{}", count);
                HashMap<String, String> event = new HashMap<String, String>();
                event.clear();
                event.put("file", name);
                event.put("type", ".gpx");
                event.put("size", "" + count);
                event.put("sub_type", "track");
                AnaliticsWrapper.logEvent("IppActivity saveFile", event);
            }
            return worked;
        }
        return false;
    }
    /**
     * each instance holds infomation to generate an "amount" since its last launch.
     * an instance holds the state of a generator it this lastTime value wich is the time used to genrate amount if needed.
     *
     */
    public class AmountGenerator {
        /**
         * -1 means no update yet; the next call returns 1 and starts timing from the time it was
         * given.
         */
        private long lastTime;

        public AmountGenerator() {
            super();
            this.lastTime = -1;
        }

        /**
         * update and return count.
         * @param per_Min update rate in events per minute.
         * @param next_ms next time passed in to compute interval and new ref.
         * @return integer count of how many events need to be simulated to catch up.
         */
        public int update(int per_Min, long next_ms) {
            int result;
            if (per_Min > 0) {
                // Integer division, e.g. 120 per minute gives 500 ms; above 60000 per minute this is 0
                // and nothing is counted.
                int ms = (int)(60000/per_Min);
                if (lastTime == -1) {
                    result = 1;
                    lastTime = next_ms;
                } else if (ms > 0) {
                    result = (int)((next_ms - lastTime)/ms);
                    // Advances only by whole intervals so the remainder carries over, e.g. 1250 ms
                    // elapsed at 500 ms returns 2 and keeps 250 ms.
                    lastTime = lastTime + (result * ms);
                } else {
                    result = 0;
                }
            } else {
                result = 0;
            }
            return result;
        }

        /**
         * update and return count.
         * @param per_ms update rate in ms between each event.
         * @return integer count of how many events need to be simulated to catch up.
         */
        public int update_ms(int per_ms) {
            int result;
            // Time since boot, so wall-clock changes do not affect the count.
            long next_ms = SystemClock.elapsedRealtime();
            if (lastTime == -1) {
                result = 1;
                lastTime = next_ms;
            } else if (per_ms > 0) {
                result = (int)((next_ms - lastTime)/per_ms);
                lastTime = lastTime + (result * per_ms);
            } else {
                result = 0;
            }
            return result;
        }


    }

    /**
     * holder for a count, a value, a sample count and a last sequence number.
     *
     */
    class BCRecord {
        protected int count;
        protected float value;
        protected int samples;
        protected int lastSeq;

        /**
         * Sets nothing, so lastSeq stays 0 rather than -1 until clear() is called.
         */
        BCRecord() {
        }

        /**
         *  set count, value and samples to zero, set to -1 seq.
         */
        public void clear() {
            count = 0;
            value = 0;
            samples = 0;
            lastSeq = -1;
        }
    }

    /**
     * Fit file listener class to help decode the fit content.
     */
    class FitListener implements FileIdMesgListener,ActivityMesgListener,SessionMesgListener,LapMesgListener,RecordMesgListener,HrvMesgListener,CourseMesgListener,CoursePointMesgListener {

        /**
         * Every handler writes counters and file details straight into this activity.
         */
        final IppActivity activity;

        FitListener(IppActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onMesg(HrvMesg mesg) {
        }

        @Override
        public void onMesg(LapMesg lapMesg) {
            DateTime intenity = lapMesg.getStartTime();
            Logger logger = IppActivity.logger;
            // Logs the current lapCount before incrementing it; sessions below follow the same order.
            logger.debug("Lap :{} :{} Distance :{}",activity.lapCount,intenity.toString(),lapMesg.getTotalDistance());
            activity.lapCount++;
        }

        @Override
        public void onMesg(SessionMesg sessionMesg) {
            DateTime intenity = sessionMesg.getStartTime();
            Logger logger = IppActivity.logger;
            logger.debug("Session :{} :{} Distance :{}",activity.currentIndex,intenity.toString(),sessionMesg.getTotalDistance());
            activity.currentIndex++;
        }

        @Override
        public void onMesg(FileIdMesg fileIdMesg) {
            IppActivity.logger.trace("File ID:");

            // Types 0 and 21 leave fileType unchanged. Any other type but 4 or 6 sets invalidFile and
            // is reported, yet the method carries on and still stores the fields below.
            if ((fileIdMesg.getType() != null ) && (fileIdMesg.getType() != com.garmin.fit.File.INVALID )) {
                activity.cursorPosition = fileIdMesg.getType();
                switch (activity.cursorPosition) {
                    case ACTIVITY: {
                        break;
                    }
                    case COURSE: {
                        break;
                    }
                    default: { // Not a file type we can handle
                        IppActivity.logger.error("IppActivity.FitListener not activity but :{}", com.garmin.fit.File.getStringFromValue(activity.cursorPosition));
                        activity.hasFlagK = true;
                        AnaliticsWrapper.genericError("IppActivity", "FitListener not activity", new String[]{
                                "mFile :" + activity.file.getName(),
                                "size :" + activity.file.length(),
                                "type :".concat(com.garmin.fit.File.getStringFromValue(activity.cursorPosition))
                        },4);
                        break;
                    }

                }
            }

            // Each field replaces the stored value only when present and not equal to its constant, so
            // an earlier value otherwise remains.
            if ((fileIdMesg.getManufacturer() != null) && (!(fileIdMesg.getManufacturer().equals(Manufacturer.INVALID)))) {
                activity.defaultRecordType = fileIdMesg.getManufacturer();
            }
            if ((fileIdMesg.getProduct() != null) && (!(fileIdMesg.getProduct().equals(Fit.UINT16_INVALID)))) {
                activity.markerIndex  = fileIdMesg.getProduct();
            }
            if ((fileIdMesg.getSerialNumber() != null) && (!(fileIdMesg.getSerialNumber().equals(Fit.UINT32Z_INVALID)))) {
                activity.defaultRecordTime = fileIdMesg.getSerialNumber();
            }
            // Runs on every file ID message, whatever its type.
            RecordItem.clearStartTime();
            IppActivity.logger.debug("FileType :{} Manufacturer: {} Product: {} SN: {}",com.garmin.fit.File.getStringFromValue(activity.cursorPosition),activity.defaultRecordType,activity.markerIndex,activity.defaultRecordTime);
        }

        @Override
        public void onMesg(RecordMesg recordMesg) {
            RecordItem record = new RecordItem(recordMesg);
            // Only records accepted by checkAndAdd are counted.
            if (activity.checkAndAdd(record)) {
                activity.recordCount++;
            }
        }

        @Override
        public void onMesg(ActivityMesg event) {
            DateTime type = event.getTimestamp();
            IppActivity.logger.debug("Activity :{}",type.toString());
        }

        @Override
        public void onMesg(CourseMesg activityMesg) {
            String msg = activityMesg.getName();
            IppActivity.logger.debug("CourseMesg :{}",msg);
        }

        @Override
        public void onMesg(CoursePointMesg activityMesg) {
            String msg = activityMesg.getName();
            IppActivity.logger.debug("CoursePointMesg :{}",msg);
        }
    }

}
