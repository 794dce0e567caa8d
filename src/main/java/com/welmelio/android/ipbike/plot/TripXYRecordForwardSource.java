/*
 * Adds nothing to TripXYRecordsource except a logger; all data access is inherited.
 */
package com.welmelio.android.ipbike.plot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TripXYRecordForwardSource extends TripXYRecordsource {

    private static final Logger Logger = LoggerFactory.getLogger(TripXYRecordForwardSource.class);
    
    
}
