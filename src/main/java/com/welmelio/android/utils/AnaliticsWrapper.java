package com.welmelio.android.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a utility mainly for allowing an optional analytics package to be used.
 */
public class AnaliticsWrapper {
	private static final Logger Logger = LoggerFactory.getLogger(AnaliticsWrapper.class);
    /**
     * Every public method catches Exception and only logs it, so an analytics failure never
     * reaches the caller.
     */
    private static boolean doLogging = false;
    public static String KEY;
	/**
	 * Each limiter maps an event key to {limit, sendCount}. The maps stay null until initalise;
	 * the limited methods never reach them before then only because doLogging is also false until
	 * then.
	 */
	private static HashMap<String,int[]> genericErrorLimiter = null;
    private static HashMap<String,int[]> caughtExceptionLimiter = null;
    private static HashMap<String,int[]> unexpectedNullLimiter = null;
    private static HashMap<String,int[]> logEventLimiter = null;
    
    /**
     * A wrapper for caught exceptions in code to allow compile time isolation of external libraries
     * @param e - The caught Exception
     * @param className - The class name where the exception happened
     * @param where - the point in the code where it was caught.
     * @param data - any other parameters usually the parameter list of the method
     * @param limit - limit the number of times this event is logged (0 for unlikely 1 for possible multiple 3 for possible common)
     */
    public static void caughtExceptionHandeler(Exception e,String className,String where, String[] data, int limit) {
    	try {
	    	if (doLogging) {
	    		// The key joins class, position and exception type. The same exception type caught
	    		// at the same place shares one budget whatever its message or data.
	    		String key = className+where+e.getClass().getName();
	       		if (checkSend(caughtExceptionLimiter,key,limit)) {
	       			caughtExceptionHandeler(e,className,where,data);
	       		}
	    	}
    	} catch (Exception e2) {
    		Logger.error("caughtExceptionHandeler exception",e2);
    	}   	
    }
    /**
     * A wrapper for caught unexpected NullPointerExceptions  in code to allow compile time isolation of external libraries
     * @param className - The class name where the exception happened
     * @param what - what was null
     * @param where - the point in the code where it was caught.
     * @param data - any other parameters usually the parameter list of the method
     * @param limit - limit the number of times this event is logged (0 for unlikely 1 for likely 3 for common)
     */
    public static void unexpectedNullHandeler(String className,String what, String where, String[] data, int limit) {
    	try {
	    	if (doLogging) {
	    		// The key is class plus what, not where, so the same null reported from different
	    		// places shares one budget.
	    		String key = className+what;
	       		if (checkSend(unexpectedNullLimiter,key,limit)) {
	       			unexpectedNullHandeler(className,what,where,data);
	       		}
	    	}
    	} catch (Exception e2) {
    		Logger.error("unexpectedNullHandeler exception",e2);
    	}   	
    }

    /**
     * A wrapper for generic errors in code to allow compile time isolation of external libraries
     * @param className - The class name where the error happened
     * @param what - what was flagged
     * @param data - any other parameters usually the parameter list of the method
     * @param limit - limit the number of times this event is logged (0 for unlikely 1 for likely 3 for common)
     */
    public static void genericError(String className,String what, String[] data, int limit) {
    	try {
	    	if (doLogging) {
	    		String key = className+what;
	       		if (checkSend(genericErrorLimiter,key,limit)) {
	       			genericError(className,what,data);
	       			Logger.trace("doing genericError :{}",key);
	       		}
	    	}
    	} catch (Exception e2) {
    		Logger.error("genericError exception",e2);
    	}   	
    }

    /**
     * Counts every call for a key and allows it while count <= limit. The limit seen on the first
     * call for a key is kept, and later calls with another limit do not change it. With limit 1
     * the first call sends and later ones are dropped; with limit 0 nothing is ever sent.
     */
    private static boolean checkSend(HashMap<String,int[]> limiter, String key, int limit) {
       	if (limiter != null & !limiter.containsKey(key)) {
    		limiter.put(key, new int[]{limit,0});
    		Logger.debug("checkSend key :{} limit :{}",key,limit);
    	}
    	int counts[] = limiter.get(key);
    	counts[1]++;
    	Logger.trace("checkSend key :{} count :{} Limit :{}",key,counts[1],counts[0]);
    	if (counts[1] <= counts[0]) {
    		return true;
    	}
     	return false;
    }
    
    /**
     * A wrapper for caught exceptions in code to allow compile time isolation of external libraries
     * @param e - The caught Exception
     * @param className - The class name where the exception happened
     * @param where - the point in the code where it was caught.
     * @param data - any other parameters usually the parameter list of the method
     */
    public static void caughtExceptionHandeler(Exception e,String className,String where, String... data) {
    	try {
	    	if (doLogging) {
	    		HashMap<String,String> hash = new HashMap<String,String>();
	    		hash.clear();
	    		hash.put("class",className);
	    		hash.put("position",where);
	    		hash.put("exception",""+e.getClass().getName());
	    		// String concatenation turns a null message into the text "null", so the map never
	    		// holds a null value here.
	    		hash.put("message",""+e.getMessage());
	    		Throwable cause = e.getCause();
	    		if (cause != null) {
	    			hash.put("cause",""+cause.getMessage());
	    		} else {
	    			hash.put("cause", "");
	    		}
	    		if (data != null) {
		    		// At most five data entries are sent, as param_0 to param_4; the rest are
		    		// dropped.
		    		for (int i = 0; (i < data.length) && (i < 5); i++) {
		    			hash.put("param_"+i,data[i]);
		    		}
	    		}
	    		FlurryAgent.logEvent("caughtExceptionHandeler", hash);
	    	}
    			
    	} catch (Exception e2) {
    		Logger.error("initalise exception",e2);
    	}
    }

    /**
     * A wrapper for caught unexpected NullPointerExceptions  in code to allow compile time isolation of external libraries
     * @param className - The class name where the exception happened
     * @param what - what was null
     * @param where - the point in the code where it was caught.
     * @param data - any other parameters usually the parameter list of the method
     */
    public static void unexpectedNullHandeler(String className,String what, String where, String... data) {
    	try {
	    	if (doLogging) {
	    		HashMap<String,String> hash = new HashMap<String,String>();
	    		hash.clear();
	    		hash.put("class",className);
	    		hash.put("what",what);
	    		hash.put("msg",where);
	    		if (data != null) {
		    		// At most seven data entries are sent, as param_0 to param_6.
		    		for (int i = 0; (i < data.length) && (i < 7); i++) {
		    			hash.put("param_"+i,data[i]);
		    		}
		    	}
	    		FlurryAgent.logEvent("UnexpectedNull", hash);
	    	}
    			
    	} catch (Exception e2) {
    		Logger.error("unexpectedNullHandeler exception",e2);
    	}
    }

    /**
     * A wrapper for generic errors in code to allow compile time isolation of external libraries
     * @param className - The class name where the error happened
     * @param what - what was flagged
     * @param data - any other parameters usually the parameter list of the method
     */
    public static void genericError(String className,String what, String... data) {
    	try {
	    	if (doLogging) {
	    		HashMap<String,String> hash = new HashMap<String,String>();
	    		hash.clear();
	    		hash.put("class",className);
	    		hash.put("msg",what);
	    		if (data != null) {
		    		// At most eight data entries are sent, as param_0 to param_7.
		    		for (int i = 0; (i < data.length) && (i < 8); i++) {
		    			hash.put("param_"+i,data[i]);
		    		}
		    	}
	    		FlurryAgent.logEvent("genericError", hash);
	    	}
    			
    	} catch (Exception e2) {
    		Logger.error("genericError exception",e2);
    	}
    }

    /**
     * initalise the logging classes and FlurryAgent
     * @param doIt - whether analytics logging is enabled
     * @param age - The age of the user
     * @param context - The context to base the logging on (FlurryAgent)
     */
    public static void initalise(boolean doIt, int age, Context context) {
    	try {
    		// These two settings apply even when logging is disabled.
    		FlurryAgent.setReportLocation(false);
    		FlurryAgent.setLogEnabled(false);
    		// Set before init. If anything below throws, the catch sets it back to false, so no
    		// wrapper calls Flurry afterwards.
    		doLogging = doIt;
    		if (doLogging) {
	        	FlurryAgent.setAge(age);
	    		// session continuation timeout in ms
	    		FlurryAgent.setContinueSessionMillis(30000);
		        // KEY must be assigned before initalise is called with doIt true; sessions reuse
		        // the same KEY.
		        FlurryAgent.init(context, KEY);
    		}

    		// Created only once, so calling initalise again keeps the limits and counts already
    		// recorded.
    		if (null == genericErrorLimiter) {
    			genericErrorLimiter = new HashMap<String,int[]>();
    		    caughtExceptionLimiter = new HashMap<String,int[]>();
    		    unexpectedNullLimiter = new HashMap<String,int[]>();
    		    logEventLimiter = new HashMap<String,int[]>();
    		}
    	} catch (Exception e2) {
    		Logger.error("initalise exception",e2);
    		doLogging = false;
    	}
    }
   
    /**
     * Start the Flurry session, see FlurryAgent.onStartSession for details
     * @param context - The context to base the flurry activity on.
     * 
     */
    public static void onStartSession(Context context) {
    	try {
	    	if (doLogging) {
		        FlurryAgent.onStartSession(context, KEY);
	    	}
    	} catch (Exception e2) {
    		Logger.error("onStartSession exception",e2);
    	}
    }
        
    /**
     * Stop the Flurry session FlurryAgent.onEndSession for details
     * @param context - The context to base the flurry activity on.
     */
    public static void onEndSession(Context context) {
    	try {
    		if (doLogging) {
	       	 	FlurryAgent.onEndSession(context);
    		}
    	} catch (Exception e2) {
    		Logger.error("onEndSession exception",e2);
    	}
      
    }

    /**
     * FlurryAgent.logEvent(eventName, parameters) for details
     * @param eventName -name of the event to log.
     * @param parameters -extra parameters to accompany the event
     * @param limit - limit the number of times this event is logged (0 for unlikely 1 for possible multiple 3 for possible common)
     */
    public static void logEvent(String eventName, HashMap<String, String> parameters, int limit) {
    	try {
    		if (doLogging) {
		        // Both limited logEvent forms share logEventLimiter keyed by event name alone, so
		        // the forms with and without parameters use one budget.
		        if (checkSend(logEventLimiter,eventName,limit)) {
		        	logEvent(eventName, parameters);
		        	Logger.trace("doing logEvent key :{}",eventName);
		       	}
    		}
    	} catch (Exception e2) {
    		Logger.error("logEvent exception",e2);
    	}
    }
    /**
     * FlurryAgent.logEvent(eventName) for details
     * @param eventName -name of the event to log.
     * @param limit - limit the number of times this event is logged (0 for unlikely 1 for possible multiple 3 for possible common)
     */
    public static void logEvent(String eventName, int limit) {
    	try {
    		if (doLogging) {
		        if (checkSend(logEventLimiter,eventName,limit)) {
		        	logEvent(eventName);
		       	}
    		}
    	} catch (Exception e2) {
    		Logger.error("logEvent exception",e2);
    	}
    }

    /**
     * FlurryAgent.logEvent(eventName,parameters) for details
     * @param eventName - name of the event to log.
     * @param parameters - extra parameters to accompany the event
     */
    public static void logEvent(String eventName, HashMap<String, String> parameters) {
    	try {
	    	if (doLogging) {
		        FlurryAgent.logEvent(eventName, parameters);
	    	}

    	} catch (Exception e2) {
    		Logger.error("logEvent exception",e2);
    	}
    }

    /**
     * FlurryAgent.logEvent(eventName,timed) for details
     * @param eventName name of the event to log.
     * @param timed - whether the event is timed.
     */
    public static void logEvent(String eventName, boolean timed) {
    	try {
	    	if (doLogging) {
		        FlurryAgent.logEvent(eventName, timed);
	    	}

    	} catch (Exception e2) {
    		Logger.error("logEvent exception",e2);
    	}
    }

    /**
     * FlurryAgent.endTimedEvent for details
     * @param eventName name of the timed event to stop.
     */
    public static void endTimedEvent(String eventName) {
    	try {
	    	if (doLogging) {
		       	 FlurryAgent.endTimedEvent(eventName);
	    	}
    	} catch (Exception e2) {
    		Logger.error("endTimedEvent exception",e2);
    	}
      
    }

    /**
     * FlurryAgent.logEvent(eventName) for details
     * @param  eventName name of the event to log.
     */
    public static void logEvent(String eventName) {
    	try {
	    	if (doLogging) {
		        FlurryAgent.logEvent(eventName);
	    	}

    	} catch (Exception e2) {
    		Logger.error("logEvent exception",e2);
    	}
    }

}
