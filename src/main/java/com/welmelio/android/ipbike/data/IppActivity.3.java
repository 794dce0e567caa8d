package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.database.Cursor;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.utils.AnaliticsWrapper;

import track.TrackSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Encapsulates the data in a ride.
 */

@SuppressLint("SimpleDateFormat")
public class IppActivity implements TrackSource {

	private static IppActivity instance = null;
	final static Logger logger = LoggerFactory.getLogger(IppActivity.class);
	// Catagory to type mappings.
	// Each String[] is a list of words we match on to generate the cats.
	private final static String[] hikeKeywords = {"hike","hiking","trek","treking", "wandern"};
	/**
	 * This list shares the hike words with hikeKeywords. Exports that use this list and not
	 * hikeKeywords report hiking as walking.
	 */
	private final static String[] walkingKeywords = {"walk","walking", "hike","hiking","trek","treking", "laufen", "camminare","\u978d\u5944", "caminhada", "прогулка", "Marche"};
	private final static String[] skiingKeywords = { "skiing", "ski","alpine", "nordic","snowboard"};
	private final static String[] downhillSkiKeywords = { "downhill skiing", "downhill ski", "ski", "skiing" , "alpine ski", "skilaufen"};
	private final static String[] crossCountrySkiKeywords = { "cc_skiing", "cc_ski", "cross country", "cross country ski" , "cc ski", "cc clasic", "cc skate", "nordic ski", "skilanglaufen"};
	private final static String[] snowboardKeywords = {"snowboarding", "snowboard","snowboarden"};
	private final static String[] skatingKeywords = {"skating", "skate", "rollerblade", "roller-blade", "inlineskaten"};
	/**
	 * Ice and inline skating are split out of skatingKeywords so the FIT sport can tell them
	 * apart. Other exports use the combined list.
	 */
	private final static String[] iceSkatingKeywords = {"skating", "skate"};
	private final static String[] inlineSkatingKeywords = {"rollerblade", "roller-blade", "inlineskaten"};
	private final static String[] swimKeywords = {"swimming", "swim", "pool", "open water", "Schwimmen"};
	private final static String[] paddleSportKeywords = {"rowing","row","skull","skulling","canoe","kayak","kitesurf","ocean kayak","rafting","rowing machine","sailing","standup padeling","windsurf"};
	private final static String[] wheelchairKeywords = {"Wheelchair", "chair"};
	private final static String[] ellipticalKeywords = {"Elliptical"};
	private final static String[] golfKeywords = {"Golf"};
	private final static String[] cyclingKeywords = {"ride","bike","biking","cycle","cycling", "spin", "Rennrad fahren", "ciclismo","\u587e\u621a\u9069\u5143", "bicicleta de estrada", "велосипед", "Vélo route"};
	private final static String[] brickKeywords = {"Brick"};
	private final static String[] crossTrainKeywords = {"Cross Train"};
	private final static String[] raceKeywords = {"Race"};
	private final static String[] dayOffKeywords = {"day off"};
	private final static String[] strengthKeywords = {"Strength","weights", "gewichtstraining"};
	private final static String[] gymKeywords = {"aerobics","elliptical","plyometrics","stair climber","stationary bike","strength","stretching","weights","workout","gym","circutes","yoga"};
	private final static String[] runSubtypeKeywords = {"hashing","hills","intervals","orienteering","race","road","snowshoe","speed","stair","track","trail","treadmill"};
	private final static String[] bikeTypeKeywords = {"hills","indoors","intervals","mountain","race","road","rollers", "spinning","track","trainer"};
	private final static String[] swimmingTypeKeywords = {"open water","pool","race"};
	private final static String[] hikeSubtypeKeywords = {"geocaching","hiking","nordic","photography","snowshoe","treadmill"};
	private final static String[] nonCyclingTypes = {"alpine","nordic","roller","snowboard"};
	private final static String[] paddleSubtypeKeywords = {"canoe","kayak","kitesurf","ocean kayak","rafting","rowing machine","sailing","standup padeling","windsurf"};
	private final static String[] boardSubtypeKeywords = {"board","ice","inline","race","track"};
	private static final String[] CARDIO_MACHINE_ACTIVITY_NAMES =
		{ "aerobics", "elliptical", "plyometrics", "rowing machine", "spinning", "stair climber", "stationary bike", "strength", "stretching", "treadmill", "yoga" };

	// FIT sub sport keywords in priority order.
    private static final String[] spinKeywords = {"spin"};
    /**
     * Spin is matched on its own list before this one, and cyclingKeywords2 leaves out "spin". A
     * spin class therefore gets the SPIN sub sport rather than ROAD.
     */
    private static final String[] indoorCyclingKeywords = {"trainer","cycling indoors","turbo","rollers"};
    private static final String[] cyclingKeywords2 = {"ride","bike","biking","cycle","cycling", "Rennrad fahren", "ciclismo", "\u587e\u621a\u9069\u5143", "bicicleta de estrada", "велосипед", "Vélo route"};
    private static final String[] cyclocrossKeywords = {"cyclocross","xc"};
    private static final String[] gravelKeywords = {"gravel","gravel cycling"};
    private static final String[] trackCyclingKeywords = {"track cycling"};
    private static final String[] flexibilityKeywords = {"flexibility training","flexibility"};
    private static final String[] indoorRunningKeywords = {"running indoors"};
    private static final String[] streetRunningKeywords = {"running street"};
    private static final String[] trailRunKeywords = {"trail","trail running","trail","fell running","fell","Orienteering","hashing"};
    private static final String[] trackRunningKeywords = {"track running","track"};

    boolean loaded;
    boolean modified;
    boolean cancelled;
    public int status;
    long startTime;
    int recordCount;
    boolean hasPosition;
    boolean hasHeartRate;
    boolean hasCadence;
    boolean isRunning;
    boolean hasPower;
    boolean hasAltitude;
    boolean hasSpeed;
    boolean hasDistance;
    boolean hasTemperature;
    public IpBikeApplication application;
    ArrayList laps;
    ArrayList records;
    RecordItem lastRecord;
    BikeAccDate accDate;
    Cursor lapCursor;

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
		    	if(CattagoryType.matchedOther){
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
    		if(CattagoryType.matchedOther){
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
    		if(CattagoryType.matchedOther){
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
    		if(CattagoryType.matchedOther){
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
	    	if(CattagoryType.matchedOther){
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
		instance = null;
	}

	/**
	 * The child rows for the trip (splits, way points and log entries) are deleted before the trip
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
			application.getContentResolver().delete(IpBikeDbProvider.SPLIT_URI, del , null);
			del = "trip=" + accDate.getId();
			application.getContentResolver().delete(IpBikeDbProvider.WAY_POINT_URI, del , null);
			del = "trip=" + accDate.getId();
			application.getContentResolver().delete(IpBikeDbProvider.LOG_URI, del , null);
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
		writer.print("<TotalTimeSeconds>");writer.print(lap.totalTime.getTime());writer.println("</TotalTimeSeconds>");
		writer.print("<DistanceMeters>");writer.print(lap.distance.getDistanceInt());writer.println("</DistanceMeters>");
		writer.print("<MaximumSpeed>");writer.print(lap.maxSpeed.getSpeed());writer.println("</MaximumSpeed>");
		writer.print("<Calories>");
		// Calorie values of 65000 or more are written as 0.
		if( lap.calories < 65000.0) {
			writer.print((int)lap.calories);
		} else {
			writer.print(0);
		}
		writer.println("</Calories>");
		if (hasHeartRate) {
			writer.print("<AverageHeartRateBpm><Value>");writer.print(lap.getAverageHr().getRate());writer.println("</Value></AverageHeartRateBpm>");
			writer.print("<MaximumHeartRateBpm><Value>");writer.print(lap.maxHr.getRate());writer.println("</Value></MaximumHeartRateBpm>");
		}
		writer.println("<Intensity>Active</Intensity>");
		if (hasCadence && !isRunning) {
			// Cadence is clamped to at most 254 wherever it is written, except the per-point
			// RunCadence.
			writer.print("<Cadence>");writer.print(Math.min(254, lap.getAverageCadence().getRate() ));writer.println("</Cadence>");
		}
		writer.println("<TriggerMethod>Manual</TriggerMethod>");
		writer.println("<Track>");
		int sp = lap.startPoint;
		int ep = lap.endPoint;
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
				writer.print("<DistanceMeters>");writer.print((double)recordItem.distance);writer.println("</DistanceMeters>");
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
		logger.trace("tcx lap data end point :{}" , lap.endPoint);

		writer.println("</Track>");

		writer.println("<Extensions>");

			writer.println("<LX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">");
			writer.print("<AvgSpeed>");writer.print(lap.getRealSpeed().getSpeed());writer.println("</AvgSpeed>");
			if (hasCadence && !isRunning) {
				writer.print("<MaxBikeCadence>");writer.print(Math.min(254,lap.maxCadence.getRate()));writer.println("</MaxBikeCadence>");
			}
			if (isRunning) {
				writer.print("<AvgRunCadence>");writer.print(Math.min(254, lap.getAverageCadence().getRate() ));writer.println("</AvgRunCadence>");
				writer.print("<MaxRunCadence>");writer.print(Math.min(254,lap.maxCadence.getRate()));writer.println("</MaxRunCadence>");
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
			catList.add(new CattagoryType(cyclingKeywords2,"Road"));
			catList.add(new CattagoryType(mountainBikeKeywords,"Mtb"));
			catList.add(new CattagoryType(cyclocrossKeywords,"Cross"));
			catList.add(new CattagoryType(gravelKeywords,"Gravel"));
			catList.add(new CattagoryType(trackCyclingKeywords,"Track"));
	    		String catString = CattagoryType.GetBestMatchOrOther(category,catList,2);
	    		if(CattagoryType.matchedOther){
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
	    	if(CattagoryType.matchedOther){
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
    		if(CattagoryType.matchedOther){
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

}
