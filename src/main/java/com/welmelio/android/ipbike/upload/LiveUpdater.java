/*
 * Declares what a live updater must provide: it takes upload credentials and records, follows a
 * trip's start and stop and its own shutdown, and reports timing and size figures.
 */
package com.welmelio.android.ipbike.upload;

import com.welmelio.android.ipbike.data.RecordItem;

/**
 * interface for the live update code,
 *
 */
public interface LiveUpdater {

    void addUploadDetails(long expires, String token, String refreshToken, String scope);

    void addRecord(RecordItem record);

    boolean CheckPermissions();

    void doStartTrip(String name, long startTime, long startDistance);

    void doStopTrip();

    void doShutdown();


    int getAverageTimeMs();

    int getLastTimeMs();

    int getTotalSize();
    
}
