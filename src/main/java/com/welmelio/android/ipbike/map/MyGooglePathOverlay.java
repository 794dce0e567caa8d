/*
 * Keeps only the name given to the constructor. Clearing and adding points do nothing, and size
 * always returns 0, so callers always see an empty path.
 */
package com.welmelio.android.ipbike.map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Placeholder path overlay that only keeps its name.
 */
public class MyGooglePathOverlay {
    private static final Logger Logger = LoggerFactory.getLogger(MyGooglePathOverlay.class);
    private String mName;

    public MyGooglePathOverlay(String aName) {
        mName = aName;
        Logger.debug("DummyGooglePathOverlay Created {}",aName);
    }

    /**
     * @return the name
     */
    public String getName() {
        return mName;
    }

    public void clearPath() {
    }

    public int size() {
        return 0;
    }

    public void addPoint(int aLat , int aLon) {

    }

}
