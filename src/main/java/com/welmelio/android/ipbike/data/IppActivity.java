package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.database.Cursor;
import com.welmelio.android.ipbike.IpBikeApplication;

import d1.a_2;

import g2.b_2;
import g2.c_2;
import java.io.File;
import java.util.ArrayList;

/**
 * Silences the Android lint warning about SimpleDateFormat built without an explicit Locale, for
 * the whole class.
 */
@SuppressLint("SimpleDateFormat")
public class IppActivity implements a_2 {
	final static b_2 logger = c_2
			.c(IppActivity.class);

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

    private static final String[] canoeKeywords2 = new String[]{
        "canoe",
        "Kanu fahren",			/* de-de */
    };

    /**
     * Exactly the union of the cardio, strengthKeywords2, yogaKeywords2 and flexibilityKeywords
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
	private static final String[] cyclingKeywords2 = new String[]{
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

	private static final String[] strengthKeywords2 = new String[]{
		"strength",
		"strength training",
	};

	private static final String[] yogaKeywords2 = new String[]{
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
	ArrayList records = null;
	
	int defaultRecordType;
    int markerIndex;
    long defaultRecordTime;
    int currentIndex;
    int lapCount;
    int cursorPosition;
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
    RecordItem firstRecord = null;
    RecordItem lastRecord = null;
    BikeAccDate accDate = null;
    Cursor lapCursor = null;
    File file = null;
	int badDataCount = 0;
	int autoPauseCount = 0;
    public boolean modified;
    /**
     * Static, so one value is shared by every IppActivity.
     */
    private static IppActivity mInstance = null;

    /**
     * Field initializers run before this body no matter where they appear in the class, so
     * currentLapIndex and startTime already hold -1 and 0 when reset() runs, and anything reset()
     * assigns to them wins.
     */
    public IppActivity() {
        reset();
    }

    /**
     * Starts at -1, so it never equals a zero-based index before it is set.
     */
    public int currentLapIndex = -1;

    public long startTime = 0;
}
