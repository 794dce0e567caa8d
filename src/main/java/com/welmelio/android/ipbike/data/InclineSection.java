/*
 * Splits a track's RecordItem list into climbing, flat and descending sections, then simplifies
 * them. getOptimisedInclineSectionList drives the pipeline: getBasicInclineSectionList cuts runs
 * of same-class records with addFromRecords, mergeSelectionList combines runs of sections too
 * small to keep, optimiseSelectionList repeatedly anchors on the largest climb or descent and
 * absorbs its surroundings, and a final merge applies the full size threshold. Classification and
 * size tests read the shared static thresholds sMaxFlatIncline and sMinAltitudeLap on
 * IpBikeApplication, and debug_log turns on per-step logging.
 */
package com.welmelio.android.ipbike.data;

import com.welmelio.android.ipbike.IpBikeApplication;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InclineSection {
	/**
	 * clasify and setType only produce UP, FLAT or DOWN, so UNKNOWN marks a section that has taken
	 * in nothing yet.
	 */
	public final static int UNKNOWN = 0;
	public final static int UP = 1;
	public final static int FLAT = 2;
	public final static int DOWN = 3;
	
	public static boolean debug_log=false;
	
	/**	The logger. */
	private static final Logger Logger = LoggerFactory.getLogger( InclineSection.class);
	
	/**
	 * Altitude changes are added with their sign, so a falling stretch makes mDescent negative and
	 * mAscent+mDescent is the net height change that keep and mIncline use.
	 */
	public float mAscent;
	public float mDescent;
	public int mTime;
	public int mDistance;	
	public float mIncline;
	public int mType;
	
	public int mStartIndex;
	public int mEndIndex;

	public InclineSection() {
		reset();
	}

	/**
	 * Start begins at Integer.MAX_VALUE and end at -1 so the first acc, which keeps the smaller
	 * start and larger end, simply takes the absorbed section's indexes.
	 */
	public void reset() {
		mStartIndex=Integer.MAX_VALUE;
		mEndIndex=-1;
		mAscent=0;
		mDescent=0;
		mTime=0;
		mDistance=0;
		mIncline=0;
		mType=UNKNOWN;
	}
	@Override
	public String toString() {
		return "{"+ mStartIndex + "," + mEndIndex + "," + mAscent +"," + mDescent + "," + mTime + "," + mDistance + "," + (mIncline*100.0f) + "," + mType + "}";
	}
	
	
	
	/**
	 * The combined type follows the net slope of the whole, not of either part; a zero total
	 * distance gives NaN or an infinity, and NaN fails both tests in setType, leaving FLAT.
	 */
	public void acc(InclineSection section) {
		if (section.mStartIndex<mStartIndex) {
			mStartIndex=section.mStartIndex;
		}
		if (section.mEndIndex>mEndIndex) {
			mEndIndex=section.mEndIndex;
		}
		
		mAscent+=section.mAscent;
		mDescent+=section.mDescent;
		mTime+=section.mTime;
		mDistance+=section.mDistance;
		mIncline = (mAscent+mDescent)/(float)mDistance;		
		setType();
	}
	/**
	 * Compares the record's incline to sMaxFlatIncline unscaled, while setType multiplies the
	 * section ratio by 100 first; example: with a threshold of 2, a section rising 30 over 1000
	 * has mIncline 0.03, tested as 3, so UP. Values exactly at the threshold count as FLAT.
	 */
	public int clasify(RecordItem record) {
		int ret = FLAT;
		if (record.getIncline()<-IpBikeApplication.sMaxFlatIncline) {
			ret = DOWN;
		}
		if (record.getIncline()>IpBikeApplication.sMaxFlatIncline) {
			ret = UP;
		}
		return ret;		
	}
	
	
	
	public int setType() {
		mType=FLAT;
		if (mIncline*100.0f<-IpBikeApplication.sMaxFlatIncline) {
			mType=DOWN;
		}
		if (mIncline*100.0f>IpBikeApplication.sMaxFlatIncline) {
			mType=UP;
		}
		return mType;
	}

	/**
	 * 
	 * @param scale is the a scaling on sMinAltitudeLap for use in the intial build
	 * @return true if the section is a big enough climb or descent to keep on its own
	 */
	public boolean keep(float scale) {
		// Example: with sMinAltitudeLap 50 and scale 0.2 the bar is 10, so an UP section with
		// mAscent 15 and mDescent -3 (net 12) is kept; a FLAT section never is.
		if ((mType==UP) && ((mAscent+mDescent)>(IpBikeApplication.sMinAltitudeLap*scale)) ) {
			return true;
		}
		if ((mType==DOWN) && ((mAscent+mDescent)<-(IpBikeApplication.sMinAltitudeLap*scale))) {
			return true;
		}
		return false;
	}

	/**
	 * Adds consecutive records of the same type to a new InclineSection. will do a last one that
	 * moved due to different incline type though
	 * 
	 * @param records
	 * @param start record in records to start at
	 * @return index of the last record we used
	 */
	public int addFromRecords(ArrayList<RecordItem> records, int start, int section_num) {

		RecordItem previous;
		RecordItem current;
		boolean carry_on=true;
		int index=start;
		
		if (mType==UNKNOWN) {
			mStartIndex=index;
			mType=clasify(records.get(index));
		}
		index++;
		previous = records.get(start);
		do {

			current = null;
			if (index<records.size()) {
				current = records.get(index);
				carry_on = (clasify(current)==mType);
			} else {
				carry_on = false;
			}
			
			// If the very first step already changes class, the section adopts the next record's
			// class, so every section before the last record spans at least one step.
			if ((!carry_on)&&(mEndIndex==-1)&&(current!=null)) {
				// first section and it is not the right type just add the first one anyway
				carry_on=true;
				mType=clasify(current);
			}
			
			if (carry_on) {
				mEndIndex=index;
				// UP books every step, even a drop, as ascent and DOWN every step as descent; only
				// FLAT splits steps by sign.
				switch (mType) {
				case UP:
					mAscent+=current.getAltitude()-previous.getAltitude();
					break;
				case DOWN:					
					mDescent+=current.getAltitude()-previous.getAltitude();
					break;
				case FLAT:
					float change=current.getAltitude()-previous.getAltitude();
					if (change>0) {
						mAscent+=change;
					} else {
						mDescent+=change;
					}
					break;
				}
				mTime+=current.getTimeStamp()-previous.getTimeStamp();
				mDistance+=current.getDistance()-previous.getDistance();
				previous=current;
				index++;
			}
		} while(carry_on);
		
		mIncline = (mAscent+mDescent)/(float)mDistance;
		if (debug_log) {
			Logger.info("{} Adding InclineSection {}",section_num,this);
		}
		// index is one past the last record used, so this equals mEndIndex, or start when no step
		// was added; the next section starts at this shared record.
		return index-1;
	}
	public static ArrayList<InclineSection> getBasicInclineSectionList(ArrayList<RecordItem> records) {
		ArrayList<InclineSection> ret = new ArrayList<InclineSection>();
		int current = 0;
		// Before the last record the returned index is past the start, and the next section starts
		// at that shared record so the boundary step is counted; an empty list gives no sections.
		while(current< records.size()) {
			InclineSection workingSection  = new InclineSection();
			current = workingSection.addFromRecords(records, current,ret.size());
			// Stepping past the last record ends the loop instead of opening an empty section; a
			// one-record list yields one section with zero distance.
			if (current>=records.size()-1) {
				current++;
			}
			ret.add(workingSection);
		}
		Logger.info("InclineSection {} records were split into {} InclineSections",records.size(),ret.size());
		return ret;
	}

	
	/**
	 * Rebuilds the list around its largest climb or descent: that section absorbs the other-type
	 * sections on each side up to and including the next one of its own type, if that group's net
	 * slope matches, and the parts beyond are optimised recursively, giving left part, merged
	 * section, right part in order. Each call drops at least the chosen section, so recursion
	 * ends; with no UP or DOWN section the list comes back unchanged.
	 */
	public static ArrayList<InclineSection> optimiseSelectionList(List<InclineSection> sections,int level) {
		ArrayList<InclineSection> ret = new ArrayList<InclineSection>();
		String space = "";
		for (int i=0;i<level;i++) {
			space+=" ";
		}

		int largestIndex=-1;
		float largest=0;
		for (int i=0;i<sections.size();i++) {
			InclineSection test = sections.get(i);
			if (test.mType==FLAT) {
				continue;
			}
			if ((test.mAscent>largest) || (test.mDescent<-largest)) {
				largestIndex=i;
				if (test.mType==UP) {
					largest=test.mAscent;
				} else {
					largest=-test.mDescent;
				}
			}
		}
		
		if (largestIndex>=0) {
			InclineSection foundIt = sections.get(largestIndex);
			int preSize=sections.size();
			if (debug_log) {
				Logger.info("{}optimiseSelectionList size {} largest section at pos {} size {} {}",space,preSize, largestIndex,largest,foundIt);
			}
			InclineSection biggestSection = new InclineSection();
			biggestSection.acc(foundIt);
			
			InclineSection left = new InclineSection();
			int leftEnd=largestIndex-1;
			int workingIndex=leftEnd;
			boolean ok=workingIndex>=0;
			while(ok) {				
				InclineSection current = sections.get(workingIndex);
				ok = current.mType!=foundIt.mType;
				if (ok) {
					left.acc(sections.get(workingIndex));
					workingIndex--;
					ok=workingIndex>=0;
				}
			}
			// When the walk stopped on a same-type section it joins the group too; with no left
			// neighbour the group stays UNKNOWN and never merges.
			if (workingIndex>=0) {
				left.acc(sections.get(workingIndex));
				workingIndex--;
			}
			
			// Example: types DOWN, FLAT, UP(largest), FLAT, UP: the left group is DOWN plus FLAT
			// and merges only if it classes as UP, leaving leftEnd -1 and nothing to recurse on.
			if (biggestSection.mType==left.mType) {
				biggestSection.acc(left);
				if (debug_log) {
					Logger.info("{}optimiseSelectionList accumulating left to {} {}",space,workingIndex,left);
				}
				leftEnd=workingIndex;
			}
			if (leftEnd>=0) {
				List<InclineSection> stored = sections.subList(0, leftEnd+1);
				if (stored.size()>0) {
					ret.addAll(optimiseSelectionList(stored,level+1));
				}
			}
			
			InclineSection right = new InclineSection();
			int rightStart=largestIndex+1;
			workingIndex=rightStart;
			ok=workingIndex<sections.size();
			while(ok) {				
				InclineSection current = sections.get(workingIndex);
				ok = current.mType!=foundIt.mType;
				if (ok) {
					right.acc(sections.get(workingIndex));
					workingIndex++;
					ok=workingIndex<sections.size();
				}
			}
			if (workingIndex<sections.size()) {
				right.acc(sections.get(workingIndex));
				workingIndex++;
			}
			
			if (biggestSection.mType==right.mType) {
				biggestSection.acc(right);
				if (debug_log) {
					Logger.info("{}optimiseSelectionList accumulating right to {} {}",space,workingIndex,right);
				}
				rightStart=workingIndex;
			}
			if (debug_log) {
				Logger.info("{}optimiseSelectionList final biggest section {}",space,biggestSection);
			}
			ret.add(biggestSection);
			
			if (rightStart<sections.size()) {
				List<InclineSection> stored = sections.subList(rightStart, sections.size());
				if (stored.size()>0) {
					ret.addAll(optimiseSelectionList(stored,level+1));
				}
			}
			
			if (debug_log) {
				Logger.info("{}optimiseSelectionList size {} new size {}",space, preSize,ret.size());
			}
		} else {
			// all thats left is flat
			ret.addAll(sections);
		}
		return ret;
	}


	public static ArrayList<InclineSection> mergeSelectionList(List<InclineSection> sections,float scale) {
		ArrayList<InclineSection> ret = new ArrayList<InclineSection>();
		InclineSection pending = new InclineSection();
		
		for (int i=0;i<sections.size();i++) {
			InclineSection section = sections.get(i);
			if (section.keep(scale)) {
				// pending is empty exactly while its type is UNKNOWN; flushing it before each kept
				// section preserves list order.
				if (pending.mType!=UNKNOWN) {
					if (debug_log) {
						Logger.info("mergeSelectionList adding {}",pending);
					}
					ret.add(pending);
					pending = new InclineSection();
				}
				if (debug_log) {
					Logger.info("mergeSelectionList adding {}",section);
				}
				ret.add(section);
			} else {
				if (debug_log) {
					Logger.info("mergeSelectionList merging {}",section);
				}
				pending.acc(section);
			}
		}
		if (pending.mType!=UNKNOWN) {
			if (debug_log) {
				Logger.info("mergeSelectionList adding {}",pending);
			}
			ret.add(pending);
		}		
		Logger.info("mergeSelectionList input size {} final list size {}",sections.size(), ret.size());
		return ret;
	}

	
	/**
	 * The first merge uses a fifth of the full threshold, optimising repeats while it still
	 * shortens the list, and the last merge applies the full threshold.
	 */
	public static ArrayList<InclineSection> getOptimisedInclineSectionList(ArrayList<RecordItem> records) {

		ArrayList<InclineSection> sections = getBasicInclineSectionList(records);
		ArrayList<InclineSection> current = mergeSelectionList(sections, 0.2f);
		
		int checkLoop;
		do {
			checkLoop=current.size();
			if (debug_log) {
				Logger.info("getOptimisedInclineSectionList------------------------------------------------------------------");
			}
			if (debug_log) {
				for (int i=0;i<current.size();i++) {
					Logger.info("{} {}",i,current.get(i));
				}			
			}
			if (debug_log) {
				Logger.info("getOptimisedInclineSectionList++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
			}
			current = optimiseSelectionList(current,0);
			Logger.info("getOptimisedInclineSectionList loop in {} out {}",checkLoop,current.size());
		} while(checkLoop>current.size());
		
		current = mergeSelectionList(current, 1.0f);
		for (int i=0;i<current.size();i++) {
			Logger.info("{} {}",i,current.get(i));
		}
		
		return current;
	}
	
}
