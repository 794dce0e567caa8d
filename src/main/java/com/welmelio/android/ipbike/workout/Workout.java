/*
 * Holds one workout as a FIT workout header message plus an ordered list of steps, loaded from and
 * saved to FIT files through the Garmin FIT SDK. loadFromFile first checks file integrity, then
 * decodes the file again with an inner listener that fills mMesg, mSteps, mCaps and the file-id
 * fields as messages arrive. Callers read mError afterwards to learn why a load failed.
 * saveFitFile writes a file-id record, then the header with the current capabilities and step
 * count, then each step in list order. getWorkout lazily creates a shared instance, though the
 * constructor is also public.
 */
package com.welmelio.android.ipbike.workout;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.File;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FileIdMesgListener;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.Sport;
import com.garmin.fit.WorkoutMesg;
import com.garmin.fit.WorkoutMesgListener;
import com.garmin.fit.WorkoutStepMesg;
import com.garmin.fit.WorkoutStepMesgListener;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flat file Model of the Workout data
 *
 */
public class Workout {
        private static final Logger Logger = LoggerFactory.getLogger(Workout.class);

	/**
	 * Live list handed out by getSteps; clearSteps empties it in place rather than replacing it,
	 * so held references see loads and resets.
	 */
	protected ArrayList<WorkoutStep> mSteps;
	/**
	 * Null after a failed load and during decoding; most accessors then fall back to defaults or
	 * do nothing.
	 */
	protected WorkoutMesg mMesg;
	private static Workout sWorkout = null;
	public java.io.File mFile;
	/**
	 * Null on success, otherwise a short message from loadFromFile; a file-type mismatch or a
	 * decode exception can leave it set even when the load is kept.
	 */
	public String mError = null;

    /**
     * Filled from the file-id message of the last decoded file; neither reset nor a new load
     * clears these, so values from an earlier file persist if the new one lacks them.
     */
    public File mFileType;
    public Integer mMaufacturer;
    public Integer mProduct;
    public Long mSN;
    /**
     * Capability bits kept apart from the header; copied into it only by setCapabilities and
     * saveFitFile.
     */
    public Long mCaps;


	/**
	 * Creates the shared instance on first call with no locking; later calls return the same
	 * object.
	 */
	public static Workout getWorkout() {
		if (sWorkout == null)
			sWorkout = new Workout();
		return sWorkout;
	}

	public Workout() {
		reset();

	}

	/**
	 * Reset flat file to empty state, not Saved.
	 */
	public void reset() {
		mMesg = new WorkoutMesg();
		mFile = null;
		mCaps = new Long(0);
		clearSteps();
	}

    /**
     * Load a FIT file into a minimal data model.
     *
     * @param fi file to load
     */
    public void loadFromFile(java.io.File fi) {

        mFile = fi;
        mError = null;
        // With a null file the message is overwritten, so callers see the decode message rather
        // than "FIT no file".
        if (fi == null || !fi.exists() || !mFile.isFile()) {
            mError = "FIT no file";
            if (fi == null) {
                Logger.error("Workout.loadFromFile() Error opening file null");
                mError = "FIT decode error";
            } else {
                Logger.error("Workout.loadFromFile() Error opening file :{}", fi.getName());
            }
            return;
        }
        Decode decode = new Decode();
        MesgBroadcaster mesgBroadcaster = new MesgBroadcaster(decode);
        FitWorkoutListener fwl = new FitWorkoutListener();
        mesgBroadcaster.addListener((FileIdMesgListener) fwl);
        mesgBroadcaster.addListener((WorkoutMesgListener) fwl);
        mesgBroadcaster.addListener((WorkoutStepMesgListener) fwl);
        // Cleared before decoding so the header and steps come only from this file; the listener
        // refills them.
        mMesg = null;
        clearSteps();

        FileInputStream in = null;

        boolean ret = true;

        try {
            // Open the file for fit decode check integrity.
            try {
                in = new FileInputStream(fi);
            } catch (IOException e) {
                ret = false;
                Logger.error("parseFitFile() Error opening file :{}", fi.getName(), e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "Workout", "loadFromFile Error opening file", new String[]{"fi :" + fi.getName(), "size :" + fi.length()}, 4);
                mError = "FIT file io error";
            }

            if (ret) {
                try {
                    // The integrity pass consumes the stream, which is why it is closed here and
                    // the file reopened for decoding.
                    if (!decode.checkFileIntegrity(in)) {
                        ret = false;
                        Logger.error("Workout.loadFromFile() FIT file integrity failed. :{}", fi.getName());
                        AnaliticsWrapper.genericError("Workout", "loadFromFile integrity failed", new String[]{"fi :" + fi.getName(), "size :" + fi.length()}, 4);
                        mError = "FIT file integrity failed";
                    }
                    in.close();
                    in = null;
                } catch (IOException e) {
                    // Neither this branch nor the next sets mError; with mMesg still null, the
                    // check after decoding reports "FIT no steps".
                    ret = false;
                    Logger.error("Workout.loadFromFile() Error checkIntegrity or closing file :{}", fi.getName(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "Workout", "loadFromFile Error closing file", new String[]{"fi :" + fi.getName(), "size :" + fi.length()}, 4);
                } catch (java.lang.NoSuchMethodError e) {
                    ret = false;
                    Logger.error("Workout.loadFromFile() Error checkIntegrity :{}", fi.getName(), e);
                }
            }

            if (ret) {
                // Open the file again for the real fit decode.
                try {
                    in = new FileInputStream(fi);
                } catch (IOException e) {
                    ret = false;
                    Logger.error("Workout.loadFromFile() Error opening file :{}", fi.getName(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "Workout", "loadFromFile Error opening file", new String[]{"fi :" + fi.getName(), "size :" + fi.length()}, 4);
                    mError = "FIT file io error";
                }
            }

            if (ret) {
                try {
                    mesgBroadcaster.run(in);
                } catch (FitRuntimeException e) {
                    Logger.error("Workout.loadFromFile() Error decoding file :{}", fi.getName(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "Workout", "loadFromFile Error decoding file", new String[]{"fi :" + fi.getName(), "size :" + fi.length()}, 4);
                    mError = "FIT decode error";
                }
            }
        } finally {
            // Closes whichever stream is still open: the second one after decoding, or the first
            // one when the integrity check threw.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error("Workout.loadFromFile() Error closing file :{}", fi.getName(), e);
                    AnaliticsWrapper.caughtExceptionHandeler(e, "Workout", "loadFromFile Error closing file after read", new String[]{"fi :" + fi.getName(), "size :" + fi.length()}, 4);
                }
            }
        }

        // We need some values for all of these.
        if (!(mSteps != null && mSteps.size() > 0 && mMesg != null)) {
            if (mError == null) {
                mError = "FIT no steps";
            }
            Logger.warn("Workout load failed");
            mMesg = null;
            clearSteps();
            return;
        }
        // The step list is complete here, so spare capacity is released.
        mSteps.trimToSize();
        Logger.info("Loaded :{} name :{} Steps :{}", fi.getAbsolutePath(), mMesg.getName(), mSteps.size());
		HashMap<String, String> par = new HashMap<String, String>();
		// Save the file path to a String
		par.clear();
		String filepathString = fi.getPath();
		par.put("file", filepathString);
		par.put("type", ".fit");
		par.put("steps", "" + mSteps.size());
		AnaliticsWrapper.logEvent("Workout loadFile", par);
    }

	/**
	 * Save the current custom workout to a FIT file.
	 * 
	 * @param fi
	 *            the File object to save to.
	 */
	public void saveFitFile(java.io.File fi, Context ctx) {

        // Nothing is written, not even an empty file, when there is no header or no steps.
        if (mMesg == null || mSteps == null || mSteps.size() == 0) {
            Logger.error("Workout saveFitFile bad data");
            AnaliticsWrapper.genericError("Workout","saveFitFile bad data", new String[]{"fi.getPath :" + fi.getPath()});
            return;
        }
		int appVersion = 0;
		try {
			// The app version code becomes the file-id serial number; it stays 0 if the lookup
			// fails.
			appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("Workout saveFitFile pm error :", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "Workout", "savefitFile File pm error", new String[]{"fi.getPath :" + fi.getPath()});
		}

		int num = 0;
		FileEncoder fit = null;

		try {
			fit = new FileEncoder(fi);
			Logger.info("Workout saveFitFile :{}", fi.getAbsolutePath());
			FileIdMesg fido = new FileIdMesg();
			// Manufacturer and product are fixed values, so a saved file does not keep
			// mMaufacturer or mProduct from a loaded one.
			fido.setManufacturer(54);
            fido.setProduct(1);
            fido.setSerialNumber((long) appVersion);
			fido.setType(File.WORKOUT);
            Date n = new Date (System.currentTimeMillis());
            DateTime now = new DateTime(n);
            fido.setTimeCreated(now);

			fit.write(fido);

            // mCaps and the list size overwrite what the header held, so changes made through
            // addCapabilities or addStep reach the file here.
            mMesg.setCapabilities(mCaps);
			mMesg.setNumValidSteps(mSteps.size());
            Logger.trace("Setting caps to :{}",mCaps);
			fit.write(mMesg);

            // Steps are written in list order; num counts only those written, so after a failure
            // part way it reports how many were written before the exception.
            for (int i = 0; i < mSteps.size(); i++) {
                WorkoutStepMesg wsm = mSteps.get(i).getMesg();
				fit.write(wsm);
				num++;
			}

			fit.close();
			fit = null;
		} catch (FitRuntimeException e) {
			Logger.error("Workout saveFitFile error :", e);
			AnaliticsWrapper.caughtExceptionHandeler(e, "Workout", "saveFitFile error", new String[]{"fi.getPath :" + fi.getPath()});
			// fit is nulled only after a successful close, so this second close runs when writing
			// or closing failed.
			if (fit != null) {
				try {
					fit.close();
				} catch (FitRuntimeException e2) {
					Logger.error("Workout saveFitFile close error :", e2);
				}
			}
		}
		// Runs for failed saves too, reporting the count of steps actually written.
		Logger.debug("Workout saveFitFile :{} steps :{}", fi.getName(), num);
		HashMap<String, String> par = new HashMap<String, String>();
		// Save the file path to a String
		par.clear();
		String filepathString = fi.getPath();
		par.put("file", filepathString);
		par.put("type", ".fit");
		par.put("steps", "" + num);
		AnaliticsWrapper.logEvent("Workout saveFile", par);
	}

	// getters and setters
	public WorkoutMesg getMesg() {
		return mMesg;
	}

	public void setMesg(WorkoutMesg mesg) {
		mMesg = mesg;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<WorkoutStep> getSteps() {
		return mSteps;
	}

	public void setSteps(ArrayList<WorkoutStep> steps) {
		mSteps = steps;
	}

	/**
	 * Indices past the end are clamped to the last step, e.g. size 3 and index 5 returns step 2;
	 * an empty list gets a new WorkoutStep(false) appended and returned, so this call can grow the
	 * list. Negative indices are not clamped.
	 */
	public WorkoutStep getStep(int index) {
        if (index >= mSteps.size()) {
            index = mSteps.size() -1;
        }
        if (mSteps.size() > 0) {
            return mSteps.get(index);
        }
        WorkoutStep tmp = new WorkoutStep(false);
        this.mSteps.add(tmp);
        return tmp;
	}

	/**
	 * Inserts before the step now at index; an index equal to the size appends.
	 */
	public void addStep(int index, WorkoutStep step) {
		mSteps.add(index, step);
	}
	
	public void clearSteps() {
		if(mSteps==null) {
			mSteps = new ArrayList<com.welmelio.android.ipbike.workout.WorkoutStep>();
		} else {
			mSteps.clear();
		}

	}
	public WorkoutStep remove(int index) {
		return mSteps.remove(index);
	}

	private Long getCapabilities() {
		return mCaps;
	}

	/**
	 * Reports the header's stored count, which can differ from the list size until saveFitFile
	 * sets it.
	 */
	public Integer getNumValidSteps() {
        if (mMesg != null) {
            return mMesg.getNumValidSteps();
        }
        return 0;
	}

	public Sport getSport() {
        if (mMesg != null) {
            return mMesg.getSport();
        }
        return null;
	}

	public String getWktName() {
        if (mMesg != null) {
            return mMesg.getWktName();
        }
        return "";
	}

	/**
	 * Ignored entirely, mCaps included, when there is no header.
	 */
	public void setCapabilities(Long arg) {
        if (mMesg != null) {
            mCaps = arg;
            mMesg.setCapabilities(arg);
        }
	}

	/**
	 * Sets bits in mCaps only, e.g. 1 with 4 gives 5; the header sees them at the next save.
	 */
	public void addCapabilities(Long arg) {
		if (mCaps != null) {
			mCaps = mCaps | arg;
		}
	}

	/**
	 * Clears the given bits, e.g. 5 with 4 gives 1.
	 */
	public void clearCapabilities(Long arg) {
		if (mCaps != null) {
			mCaps = mCaps & ~arg;
		}
	}

	public void setNumValidSteps(Integer arg) {
        if (mMesg != null) {
            mMesg.setNumValidSteps(arg);
        }
	}

	public void setSport(Sport arg) {
        if (mMesg != null) {
            mMesg.setSport(arg);
        }
	}

	/**
	 * Null names are ignored, as is any name when there is no header.
	 */
	public void setWktName(String arg) {
		if (arg != null) {
            if (mMesg != null) {
                mMesg.setWktName(arg);
			}
		}
	}
	
	/**
	 * Needs a header and at least one step, the same condition loadFromFile uses to keep a load.
	 */
	public boolean isValid() {
		if (mMesg != null && mSteps.size() > 0)
			return true;
		return false;
	}
	/**
	 * Tests the mask value 4, e.g. caps 5 gives true and caps 3 gives false.
	 */
	public boolean isFecMode() {
		// bit 4 of the capabilities marks FE-C mode
		if ((mCaps != null) && ((mCaps & 4L) != 0)) {
			return true;
		}
		return false;
	}
	
    /**
     * Receives messages from the broadcaster in file order during loadFromFile and writes straight
     * into the enclosing Workout's fields.
     */
    private class FitWorkoutListener implements FileIdMesgListener, WorkoutMesgListener, WorkoutStepMesgListener {

        @Override
        public void onMesg(WorkoutStepMesg wm) {
            Logger.trace("WorkoutStepMesg :{}", wm.toString());
            mSteps.add(new WorkoutStep(wm));
        }

        @Override
        public void onMesg(WorkoutMesg workout) {

            Logger.trace("WorkoutMesg mesg :{}", workout.toString());
            mMesg = workout;
            if (workout != null && workout.getCapabilities() != null) {
                mCaps = workout.getCapabilities();
            } else {
                mCaps = new Long(0);
            }
            Logger.trace("WorkoutMesg caps :{}", mCaps);
        }

        @Override
        public void onMesg(FileIdMesg workout) {
            if ((workout.getType() != null) && (workout.getType() != File.INVALID)) {
                mFileType = workout.getType();
                if (mFileType != File.WORKOUT) {
                    Logger.error("FitWorkoutListener not workout but :{}", mFileType.toString());
                    AnaliticsWrapper.genericError("Workout", "FitWorkoutListener not workout", new String[]{"mFile :" + mFile.getName(), "size :" + mFile.length(), "type :" + mFileType.toString()}, 4);
                    mError = "FIT not workout got " + mFileType.toString();
                }
            }
            // Invalid sentinel values are skipped, leaving any previous value in place.
            if (workout.getManufacturer() != null) {
				if(!workout.getManufacturer().equals(Manufacturer.INVALID)) {
					mMaufacturer = workout.getManufacturer();
				}
            }

            if (workout.getProduct() != null) {
                if(!workout.getProduct().equals(Fit.UINT16_INVALID)) {
                    mProduct = (int) workout.getProduct().intValue();
                }
            }

            if (workout.getSerialNumber() != null) {
                if(!workout.getSerialNumber().equals(Fit.UINT32Z_INVALID)) {
                    mSN = workout.getSerialNumber();
                }
            }
            Logger.debug("FileType :{} Manufacturer: {} Product: {} SN: {}", mFileType, mMaufacturer, mProduct, mSN);
        }
    }
}
