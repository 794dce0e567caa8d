package com.welmelio.android.ipbike.data;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeDbProvider;
import com.welmelio.android.utils.AnaliticsWrapper;

import geo.LatLonSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("SimpleDateFormat")
public class IppActivity implements LatLonSource {

    static final Logger logger = LoggerFactory.getLogger(IppActivity.class);

	private static final String[] CARDIO_MACHINE_ACTIVITY_NAMES = { "aerobics", "elliptical", "plyometrics",
			"rowing machine", "spinning", "stair climber", "stationary bike", "strength", "stretching",
			"treadmill", "yoga" };
	private static final String[] flexibilityKeywords = { "flexibility training", "flexibility" };

    // Records
    ArrayList records;
	long lastTimestamp;
    RecordItem lastRecord;

	/**
	 * These flags decide which JSON series and PWX sample tags are written. A false flag omits the
	 * field rather than writing zeros.
	 */
	boolean hasPosition;
	boolean hasHeartRate;
	boolean hasCadence;
	boolean isRunning;
	boolean hasPower;
	boolean hasTemperature;
	boolean hasPedalBalance;
	boolean hasTorqueEffectiveness;
	boolean gotMo;
	boolean hasShockDamping;

    // Summary
    BikeAccDate accDate;

    // Laps
    Cursor lapCursor;

    public IpBikeApplication application;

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
                String activity = accDate.activity;
                String subType = accDate.workoutType;
            	if (openFitApiForSportsTracks) {
                    type = categoryToSportsTracksType(activity, subType);
            	} else {
            		type = categoryToOpenFitApiType(activity);
            	}
            	logger.info("activity = '{}' workout_type = '{}' resulting Type '{}'", activity, subType, type);

            	out.format(Locale.US,"\"type\": \"%s\",\n",type);

            	// Ride name
            	out.format(Locale.US,"\"name\": \"%s\",\n",accDate.getName());

            	out.format(Locale.US,"\"total_distance\": %s,\n",(accDate.distance.getDistance()));

                out.format(Locale.US,"\"duration\": %s,\n",accDate.activeTime.getTime());

                out.format(Locale.US,"\"clock_duration\": %s,\n",accDate.elapsedTime.getTime());

                // The fraction is dropped before scaling, e.g. 250.7 becomes 250 * 4.2 = 1050.0.
                out.format(Locale.US,"\"calories\": %s,\n",( ((int)accDate.calories ) * 4.2f));

                out.format(Locale.US,"\"elevation_gain\": %s,\n",accDate.hillClimb.getAltitude());
                out.format(Locale.US,"\"elevation_loss\": %s,\n",accDate.hillDescent.getAltitude());

                out.format(Locale.US,"\"avg_speed\": %s,\n",accDate.getActiveSpeed().getSpeed());

                out.format(Locale.US,"\"max_speed\": %s,\n",accDate.speedMax.getSpeed());

                if (hasHeartRate) {
                    out.format(Locale.US,"\"avg_heartrate\": %s,\n",accDate.getAverageHr().getRate() );

                    out.format(Locale.US,"\"max_heartrate\": %s,\n",accDate.hrMax.getRate() );
                }
                if (hasCadence) {
                    out.format(Locale.US,"\"avg_cadence\": %s,\n",accDate.getAverageCadence().getRate() );

                    out.format(Locale.US,"\"max_cadence\": %s,\n",accDate.cadenceMax.getRate() );
                }
                if (hasPower) {
                    out.format(Locale.US,"\"avg_power\": %s,\n",accDate.getUploadAveragePower() );

                    out.format(Locale.US,"\"max_power\": %s,\n",accDate.maxPower.getPower() );
                }
                
                // The description is JSON-escaped because it is placed inside a quoted string.
                String description = getJsonEscapedString(accDate.description);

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

                        BikeAccDate lap = new BikeAccDate( application, application, ContentUris.withAppendedId(IpBikeDbProvider.h, lapCursor.getLong(0) ));
                        String startTime = outputFormat.format(lap.getTime());

                        out.format(Locale.US,"{\"start_time\": \"%s\",\n",startTime);

                        out.format(Locale.US,"\"type\": \"%s\",\n",JSON_LAP_TYPE_CONTENT);

                        // Lap numbers are zero-based, matching the loop index.
                        out.format(Locale.US,"\"number\": %s,\n",i );

                        out.format(Locale.US,"\"distance\": %s,\n",(lap.distance.getDistance()));

                        out.format(Locale.US,"\"duration\": %s,\n",lap.activeTime.getTime() );

		                out.format(Locale.US,"\"clock_duration\": %s,\n",lap.elapsedTime.getTime());

                        out.format(Locale.US,"\"calories\": %s,\n",( ((int)lap.calories ) * 4.2f ));

                        out.format(Locale.US,"\"elevation_gain\": %s,\n",lap.hillClimb.getAltitude());
                        out.format(Locale.US,"\"elevation_loss\": %s,\n",lap.hillDescent.getAltitude());

                        if (hasHeartRate) {
                            out.format(Locale.US,"\"avg_heartrate\": %s,\n",lap.getAverageHr().getRate() );

                            out.format(Locale.US,"\"max_heartrate\": %s,\n",lap.hrMax.getRate() );
                        }
                        if (hasCadence) {
                            out.format(Locale.US,"\"avg_cadence\": %s,\n",lap.getAverageCadence().getRate() );

                            out.format(Locale.US,"\"max_cadence\": %s,\n",lap.cadenceMax.getRate() );
                        }
                        if (hasPower) {
                            out.format(Locale.US,"\"avg_power\": %s,\n",lap.getUploadAveragePower() );

                            out.format(Locale.US,"\"max_power\": %s,\n",lap.maxPower.getPower() );
                        }
                        out.format(Locale.US,"\"avg_speed\": %s,\n",lap.getActiveSpeed().getSpeed());

                        // max_speed closes the lap object, so any new lap field must go before it.
                        out.format(Locale.US,"\"max_speed\": %s}\n",lap.speedMax.getSpeed());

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
                        out.format(Locale.US,"%s,[",data.time);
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
                        out.format(Locale.US,"%s,%s",data.time,data.speed);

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
                        out.format(Locale.US,"%s,%s",data.time,data.elevation);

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
                        out.format(Locale.US,"%s,%s",data.time,data.heartrate);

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
                        out.format(Locale.US,"%s,%s",data.time,data.getCadence());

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
                        out.format(Locale.US,"%s,%s",data.time,data.power);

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
                        out.format(Locale.US,"%s,%s",data.time,data.pb);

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
                        out.format(Locale.US,"%s,%s",data.time,data.temperature);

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
                        out.format(Locale.US,"%s,%s",data.time,data.moTHb);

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
                        out.format(Locale.US,"%s,%s",data.time,data.moSmO2);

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
                    out.format(Locale.US,"%s,%s",data.time,data.distance);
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
				out.format(Locale.US,"<sportType>%s</sportType>\n",categoryToPwxSport(accDate.activity));
				// The title and comment are XML-escaped because they are free text entered in the
				// app.
				out.format(Locale.US,"<title>%s</title>\n",getXmlEscapedString(accDate.getName()));
                out.format(Locale.US,"<cmt>%s</cmt>\n",getXmlEscapedString(accDate.description));
				writePwxVersion(out,context);
				out.format(Locale.US,"<time>%s</time>\n",pwxWorkoutTime);
				writePwxSummary(out, accDate);
	            // Lets try the laps
	            getLaps();
	            // As in the JSON export, segments appear only for two or more laps. They go before
	            // the samples, inside the workout element.
	            if ((lapCursor!=null)&&(lapCursor.getCount()>1)) {
		            for (int i=0; i<lapCursor.getCount();i++ ) {
		                BikeAccDate lap = new BikeAccDate( application, application, ContentUris.withAppendedId(IpBikeDbProvider.h, lapCursor.getLong(0) ));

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

}
