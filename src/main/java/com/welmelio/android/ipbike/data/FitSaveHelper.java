/*
 * Writes a float core temperature into FIT record, session and lap messages through the FIT SDK's
 * generic setFieldValue, addressing each field by number at value index 0; each message type uses
 * its own field number.
 */
package com.welmelio.android.ipbike.data;

import com.garmin.fit.LapMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FitSaveHelper {

    private static final Logger Logger = LoggerFactory.getLogger(FitSaveHelper.class);

    // Core temperature fields are set by field number; 65535 selects the main field.
    public static void setCoreTemperature(RecordMesg rec,float temp) {
        rec.setFieldValue(139, 0,temp,65535);
    }

    public static void setSessionAvgCoreTemperature(SessionMesg rec,float temp) {
        rec.setFieldValue(208, 0,temp,65535);
    }

    public static void setLapAvgCoreTemperature(LapMesg rec,float temp) {
        rec.setFieldValue(158, 0,temp,65535);
    }


}
