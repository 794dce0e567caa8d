/*
 * Holds a duration in whole seconds and renders it as a clock string, a compact string, a
 * digits-only string, a coarse bin label, or spoken text from Android plural resources. A format
 * index picks a TimeUnit constant, and a negative index falls back to the app-wide sTUnits. MS and
 * HM have their own branches, and all other constants share the default h:mm:ss form. add is the
 * only method that clamps, keeping the value at zero or above and logging under mName.
 */
package com.welmelio.android.ipbike.unithelper;

import android.content.Context;
import android.content.res.Resources;

import com.welmelio.android.ipbike.R;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeHelper extends UnitsHelperBase {
    
    private final static Logger Logger = LoggerFactory.getLogger(TimeHelper.class);

    protected int mTime;
    
    /**
     * Label used only in the log messages of add.
     */
    protected String mName = "unkown";

    public TimeHelper() {
        mTime = 0;
    }
    /**
     * Creates a time pair object
     * 
     * @param lap the time we want to render
     */
    public TimeHelper(int lap) {
        mTime = lap;
    }

    
    public TimeHelper( TimeHelper other ) {
        this(other.mTime);
    }
    
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * @param lap the time to set
     */
    public void setTime(int lap) {
        this.mTime = lap;
    }
    
    /**
     * @return the time
     */
    public int getTime() {
        return mTime;
    }

    public String getTimeString(int formatIndex) {
        TimeUnit formatEnum;
        if(formatIndex < 0){
            formatEnum = sTUnits;
        }else{
            // A non-negative index is used directly as an ordinal into TimeUnit.values(), so it
            // must be below the number of constants.
            formatEnum = TimeUnit.values()[formatIndex];
        }
        
        // Example for 3725 seconds: hrs 1, min 2, sec 5, mins 62; the default branch gives 1, 02
        // and 05 joined by sTimeSep, MS gives 62 and 05, and HM gives 1 and 02.
        int hrs = mTime / 3600 ;
        int min = (mTime % 3600) / 60 ;
        int sec = (mTime % 3600) % 60 ;
        int mins = (mTime / 60) ;
        
        StringBuilder sb = new StringBuilder(16);
        
        switch(formatEnum) {
            default:
                sb.append(hrs);
                sb.append(sTimeSep);
                if(min < 10){
                    sb.append("0");
                }
                sb.append(min);
                sb.append(sTimeSep);

                if(sec < 10){
                    sb.append("0");
                }
                sb.append(sec);
                break;
            case MS:
                sb.append(mins);
                sb.append(sTimeSep);
                if(sec < 10){
                    sb.append("0");
                }
                sb.append(sec);
                break;
            case HM:
                sb.append(hrs);
                sb.append(sTimeSep);
                if(min < 10){
                    sb.append("0");
                }
                sb.append(min);
                break;
        }

        return sb.toString();
    }
    
    /**
     * formats the time as a parsable string exclues 0 part fields.
     * @return the string
     */
    public String getTimeStringShort(int formatIndex) {
        TimeUnit formatEnum;
        if(formatIndex < 0){
            formatEnum = sTUnits;
        }else{
            formatEnum = TimeUnit.values()[formatIndex];
        }

        StringBuilder sb = new StringBuilder(16);
        int tmpTime = mTime;

        // The sign is written once and the rest works on the absolute value, so -65 gives "-1:05".
        if(tmpTime<0) {
            sb.append('-');
            tmpTime = -tmpTime;
        }

        int hrs = tmpTime / 3600 ;
        int min = (tmpTime % 3600) / 60 ;
        int sec = tmpTime % 60 ;
        int mins = (tmpTime / 60) ;
        
        // Leading zero parts are dropped: in the default branch 3725 gives "1:02:05", 65 gives
        // "1:05" and 5 gives "5"; the default and HM branches use a literal colon, while MS uses
        // sTimeSep.
        switch(formatEnum) {
            default:
                if(hrs> 0) {
                    sb.append(hrs);
                    sb.append(":");
                    if(min < 10){
                        sb.append("0");
                    }
                    sb.append(min);
                    sb.append(":");

                    if(sec < 10){
                        sb.append("0");
                    }
                    sb.append(sec);
                } else {
                    if(mins> 0) {
                        sb.append(min);
                        sb.append(":");
                        if(sec < 10){
                            sb.append("0");
                        }
                        sb.append(sec);
                    } else {
                        sb.append(sec);
                    }
                }
                break;
            case MS:
                if(mins> 0) {
                    sb.append(mins);
                    sb.append(sTimeSep);
                    if(sec < 10){
                        sb.append("0");
                    }
                    sb.append(sec);
                } else {
                    sb.append(sec);
                }
                break;
            case HM:
                if(hrs> 0) {
                    sb.append(hrs);
                    sb.append(":");
                    if(min < 10){
                        sb.append("0");
                    }
                    sb.append(min);
                } else {
                    // With HM and no whole hour, only minutes are written, and under a minute
                    // nothing is, so 30 seconds gives an empty string.
                    if(mins> 0) {
                        sb.append(min);
                    }
                }
                break;
        }

        return sb.toString();
    }

    public String getTimeStringShortMS() {
        StringBuilder sb = new StringBuilder(16);

        // Always shows total minutes and a literal colon, so 3725 gives "62:05" and 45 gives "45".
        int sec = mTime % 60 ;
        int mins = (mTime / 60) ;
        
        if(mins> 0) {
            sb.append(mins);
            sb.append(":");
            if(sec < 10){
                sb.append("0");
            }
            sb.append(sec);
        } else {
            sb.append(sec);
        }
   
        return sb.toString();
    }

    public String getApTimeString() {

        int hrs = mTime/3600;
        int min = (mTime % 3600) / 60;
        int sec = (mTime % 3600) % 60 ;
        // Hours are unpadded and minutes and seconds are padded to two digits with no separator,
        // e.g. 3725 gives "10205"; Locale.US keeps the digits ASCII.
        return(String.format(Locale.US,"%d%02d%02d",hrs,min,sec));
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "TimeHelper [mTime=" + mTime + "]";
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mTime;
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimeHelper other = (TimeHelper) obj;
        if (mTime != other.mTime)
            return false;
        return true;
    }

    /**
     * add to the mTime.
     * floor at 0 rather than be negative.
     * @param inc
     */
    public void add(int inc) {
        // Increments below -10 are logged at debug level unless they exactly cancel the current
        // value and bring it to zero.
        if(inc < -10) {
            if(-inc != mTime) {
                Logger.debug("'{}' Adding a big negative time very rarely good :{} current value is :{}",mName,inc,mTime);
            }
        }
        mTime += inc;
        // An addition that would go below zero is logged as a warning and floored, e.g. 30 plus
        // -50 ends at 0 rather than -20.
        if(mTime < 0 ) {
            Logger.warn("'{}' Would of gone negative to :{} Addition was :{}",mName,mTime,inc);
            mTime = 0;
        }
    }

    /**
     * @return the time as a bin description
     */
    public String getTimeBinned() {
        String out = "+8 hours";
        // Each label names the first upper bound the time falls under, e.g. 2000 seconds gives "-1
        // hour"; 8 hours or more keeps the "+8 hours" default, and negative times fall into "-1
        // min".
        if(mTime<60) {
            out ="-1 min";
        } else {
            if(mTime<600) {
                out ="-10 mins";
            } else {
                if(mTime<1800) {
                    out ="-30 mins";
                } else {
                    if(mTime<3600) {
                        out ="-1 hour";
                    } else {
                        if(mTime<(3600 * 2)) {
                            out ="-2 hours";
                        } else {
                            if(mTime<(3600 * 4)) {
                                out ="-4 hours";
                            } else {
                                if(mTime<(3600 * 6)) {
                                    out ="-6 hours";
                                } else {
                                    if(mTime<(3600 * 8)) {
                                        out ="-8 hours";
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Speech formatting
     * 
     */
    public String getTimeStringTalk(Context appContext) {
        String out = "";

        int sec = mTime % 60 ;
        int mins = (mTime / 60) ;
        // Hours are split off the minute count so that mins holds only the remainder, e.g. 3725
        // gives 1 hour, 2 minutes and 5 seconds.
        int hrs = (mins / 60) ;
        if(hrs > 0) {
            mins = mins - (hrs*60);
        }
        
        Resources res = appContext.getResources();

        if(hrs > 0) {
            // getQuantityString picks the plural form that fits the count and substitutes the
            // count into it.
            String zero = res.getQuantityString(R.plurals.plural_hours,hrs,hrs);
            out += zero;
        }
        // The minutes part is added whenever the total reaches a minute, so 3605 says 0 minutes
        // between the hours and the seconds; every part after the hours gets a leading space, so
        // times under an hour start with a space, and the seconds are always spoken, even when
        // zero.
        if(mTime >= 60) {
            String one = res.getQuantityString(R.plurals.plural_minutes,mins,mins);
            out += " ";
            out += one;
        }
        String two = res.getQuantityString(R.plurals.plural_seconds,sec,sec);
        out += " ";
        out += two;

        return(out);
    }

    /**
     * wantTalk picks the spoken text, which ignores format; otherwise format goes to
     * getTimeString.
     */
    public String getTimeStringTalk(Context appContext, boolean wantTalk, int format) {
        if (wantTalk) {
            return getTimeStringTalk(appContext);
        } else {
            return getTimeString(format);
        }
    }

    /**
     * Same choice as the full version, but the non-spoken branch uses getTimeStringShort, which
     * drops leading zero parts.
     */
    public String getTimeStringShortTalk(Context appContext, boolean wantTalk, int format) {
        if (wantTalk) {
            return getTimeStringTalk(appContext);
        } else {
            return getTimeStringShort(format);
        }

    }

}
