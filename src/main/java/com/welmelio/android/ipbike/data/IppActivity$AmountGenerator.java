package com.welmelio.android.ipbike.data;

import android.os.SystemClock;

/**
 * each instance holds infomation to generate an "amount" since its last launch.
 * an instance holds the state of a generator it this lastTime value wich is the time used to genrate amount if needed.
 *
 */
public class IppActivity$AmountGenerator {
    /**
     * -1 means no update yet; the next call returns 1 and starts timing from the time it was
     * given.
     */
    private long lastTime;

    public IppActivity$AmountGenerator(IppActivity activity) {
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
