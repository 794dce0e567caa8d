package com.welmelio.android.ipbike.data;

import androidx.core.widget.g_2;

import com.welmelio.android.utils.AnaliticsWrapper;

import d0.b3;
import d0.c3;
import d0.c5;
import d0.c_2;
import d0.d5;
import d0.d_2;
import d0.j0_2;
import d0.k0_2;
import d0.k3;
import d0.l0_2;
import d0.l2;
import d0.l3;
import d0.m0_2;
import d0.m2;
import d0.n0_2;
import d0.n2;
import d0.r3;
import d0.u5;
import d0.v5;

import g2.b_2;

/**
 * Fit file listener class to help decode the fit content.
 */
class IppActivity$FitListener implements m2,d_2,v5,l3,d5,c3,k0_2,m0_2 {

    /**
     * Every handler writes counters and file details straight into this activity.
     */
    final IppActivity activity;

    IppActivity$FitListener(IppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMesg(b3 mesg) {
    }

    @Override
    public void onMesg(k3 lapMesg) {
        n0_2 intenity = lapMesg.v(lapMesg.o(2,65535));
        b_2 logger = IppActivity.logger;
        // Logs the current lapCount before incrementing it; sessions below follow the same order.
        logger.debug("Lap :{} :{} Distance :{}",activity.lapCount,intenity.toString(),lapMesg.l(9,0,65535));
        activity.lapCount++;
    }

    @Override
    public void onMesg(u5 sessionMesg) {
        n0_2 intenity = sessionMesg.v(sessionMesg.o(2,65535));
        b_2 logger = IppActivity.logger;
        logger.debug("Session :{} :{} Distance :{}",activity.sessionCount,intenity.toString(),sessionMesg.l(9,0,65535));
        activity.sessionCount++;
    }

    @Override
    public void onMesg(l2 fileIdMesg) {
        IppActivity.logger.trace("File ID:");

        // Types 0 and 21 leave fileType unchanged. Any other type but 4 or 6 sets invalidFile and
        // is reported, yet the method carries on and still stores the fields below.
        if ((fileIdMesg.x() != 0 ) && (fileIdMesg.x() != 21 )) {
            activity.fileType = fileIdMesg.x();
            switch (activity.fileType) {
                case 4: {
                    break;
                }
                case 6: {
                    break;
                }
                default: { // Not a file type we can handle
                    IppActivity.logger.error("IppActivity.FitListener not activity but :{}", g_2.w(activity.fileType));
                    activity.invalidFile = true;
                    AnaliticsWrapper.genericError("IppActivity", "FitListener not activity", new String[]{
                            "mFile :" + activity.file.getName(),
                            "size :" + activity.file.length(),
                            "type :".concat(g_2.w(activity.fileType))
                    },4);
                    break;
                }

            }
        }

        // Each field replaces the stored value only when present and not equal to its constant, so
        // an earlier value otherwise remains.
        if ((fileIdMesg.n(1) != null) && (!(fileIdMesg.n(1).equals(r3.a)))) {
            activity.manufacturer = fileIdMesg.n(1);
        }
        if ((fileIdMesg.n(2) != null) && (!(fileIdMesg.n(2).equals(n2.g)))) {
            activity.product  = fileIdMesg.n(2);
        }
        if ((fileIdMesg.w() != null) && (!(fileIdMesg.w().equals(n2.n)))) {
            activity.serialNumber = fileIdMesg.w();
        }
        // Runs on every file ID message, whatever its type.
        RecordItem.clearStartTime();
        IppActivity.logger.debug("FileType :{} Manufacturer: {} Product: {} SN: {}",g_2.w(activity.fileType),activity.manufacturer,activity.product,activity.serialNumber);
    }

    @Override
    public void onMesg(c5 recordMesg) {
        RecordItem record = new RecordItem(recordMesg);
        // Only records accepted by checkAndAdd are counted.
        if (activity.checkAndAdd(record)) {
            activity.recordCount++;
        }
    }

    @Override
    public void onMesg(c_2 event) {
        n0_2 type = event.f();
        IppActivity.logger.debug("Activity :{}",type.toString());
    }

    @Override
    public void onMesg(j0_2 activityMesg) {
        String msg = activityMesg.r();
        IppActivity.logger.debug("CourseMesg :{}",msg);
    }

    @Override
    public void onMesg(l0_2 activityMesg) {
        String msg = activityMesg.r();
        IppActivity.logger.debug("CoursePointMesg :{}",msg);
    }
}
