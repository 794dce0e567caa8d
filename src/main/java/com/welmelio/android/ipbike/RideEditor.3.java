package com.welmelio.android.ipbike;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.welmelio.android.ipbike.data.BikeAccDate;
import com.welmelio.android.ipbike.data.IppActivity;
import com.welmelio.android.ipbike.data.NewBinHandeler;
import com.welmelio.android.ipbike.display.Item;
import com.welmelio.android.ipbike.display.ItemUserDef;
import com.welmelio.android.ipbike.unithelper.DistanceHelper;
import com.welmelio.android.ipbike.unithelper.PercentageHelper;
import com.welmelio.android.ipbike.unithelper.SpeedHelper;
import com.welmelio.android.ipbike.unithelper.TimeHelper;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RideEditor extends IpBikeSwipeBaseListActivity {
	/**
	 *  Get a logger
	 */
	private static final Logger Logger = LoggerFactory.getLogger(RideEditor.class);
	
	/**
	 *  The data if we have any
	 */
	BikeAccDate mRideData;
	
	/**
	 *  table containing the items
	 */
	protected TableLayout mItemTableLayout;
	
	/**
	 *  The scroll we can get save the pos
	 */
	protected ScrollView mScrollView;
	
	/**
	 *  The pos we saved
	 */
	protected int mScrollPos;
	
	/**
	 * Export button
	 */
	protected Button mExportBt;
	
	/**
	 *  Plot activity button 
	 */
	protected Button mPlotBt;
	
	/**
	 *  map activity button
	 */
	protected Button mRouteBt;
	
	/**
	 * Upload button
	 */
	protected Button mUploadBt;

	/**
	 *  flag showing we are still loading data.
	 */
	boolean mLoading;
	
	/**
	 *  pace or speed
	 */
	boolean mPaceNotSpeed = false;
	
	UnitsHelperBase.PowerUnit mPowerUnits = UnitsHelperBase.PowerUnit.REAL;
	
	/**
	 * static for even and odd background values
	 */
	static int BACKGROUND_COLOUR_EVEN;
	static int BACKGROUND_COLOUR_ODD;
	
	
	protected IppActivity mIppActivity = null;
	
	private HashMap<View,ItemUserDef> mViewUdiMap = null;
	
	/**
	 * Saves the scroll position and power units
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//save data
		mScrollPos = mScrollView.getScrollY();
		Logger.debug("onSaveInstanceState pos :{}",mScrollPos);
		// These keys must match the ones read back in onRestoreInstanceState.
		outState.putInt("Scroll_veiw_ScrollY",mScrollPos);
		outState.putInt("mPowerUnits",mPowerUnits.ordinal());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// restore data
		mScrollPos = 0;
		if (savedInstanceState!=null) {
			mScrollPos = savedInstanceState.getInt("Scroll_veiw_ScrollY");
			// The enum is stored by ordinal, so reordering PowerUnit constants between save and
			// restore maps the saved value onto a different unit.
			mPowerUnits = UnitsHelperBase.PowerUnit.values()[savedInstanceState.getInt("mPowerUnits")];
		}
		Logger.trace("onRestoreInstanceState pos :{}",mScrollPos);
		mScrollView.scrollTo(0, mScrollPos);
	}

	/**
	 * Builds a bin table and fills it with data
	 * @param layout the layout to use
	 * @param newBin the bins
	 * @param titleId resource id of the table title
	 * @param scale the scale factor for units
	 */
	protected void setupBinTable(TableLayout layout,NewBinHandeler newBin,int titleId,float scale) {
		Logger.debug("RideEditor setupBinTable entry");
		
		// here we will build the bin table rows
		TableLayout.LayoutParams tableLayoutParams;
		TableRow.LayoutParams tableRowParams;
		TableRow.LayoutParams tableRowFillParams;
		tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
		tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
		tableRowFillParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);

		// get vals for tpaddingin pixels
		// Get the screen's density scale
		final float scale2 = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		int tpadding = (int) (scale2 * 2.0f);

		TimeHelper th = new TimeHelper();
		DistanceHelper dh = new DistanceHelper();
		SpeedHelper sh = new SpeedHelper();
		PercentageHelper per = new PercentageHelper();
		TextView tv;

		// The total covers every bin, including empty ones, so the percentages of the shown rows
		// add up to about 100.
		int totalTime = 0;
		for (int i=0;i<newBin.getBinCount();i++) {
			totalTime+=newBin.getBinTime(i);
		}


		boolean firstRow = true;
		// Starts at 1, so the first data row gets the odd colour, unlike setupItems, which starts
		// at 0.
		int rowCount=1;
		boolean gotDistance=false;
		for (int i=0;i<newBin.getBinCount();i++) {
			if (newBin.getBinTime(i)>0) {
				if (firstRow) {
					firstRow = false;
					tv = new TextView(this);
					tv.setLayoutParams(tableRowFillParams);
					tv.setText(getString(titleId));
					tv.setTextAppearance(this, R.style.ride_history_range_title);
					tv.setBackgroundColor(getResources().getColor(R.color.colourPrimary));
					// Centre the text
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					layout.addView(tv);
				}
				th.setTime(newBin.getBinTime(i));
				// Only reached for a bin with positive time, so totalTime is above zero here; a
				// bin of 30 out of a total of 120 gives 25.
				per.setPer(newBin.getBinTime(i) * 100.0f / totalTime);
				TextView tp;
				TextView td;
				TextView du;
				TextView sp;
				TextView su;
				TextView tt;
				// This is overwritten on every shown row, so the column settings after the loop
				// follow only the last shown row.
				gotDistance = newBin.getBinDistance(i) > 0;
				TableRow tr = new TableRow(this);
				tr.setLayoutParams(tableLayoutParams);
				tp = new TextView(this);
				tp.setLayoutParams(tableRowParams);
				tp.setPadding(tpadding, 0, tpadding, 0);
				tv = new TextView(this);
				tv.setLayoutParams(tableRowParams);
				tv.setPadding(tpadding, 0, tpadding, 0);
				tt = new TextView(this);
				tt.setLayoutParams(tableRowParams);
				tt.setPadding(tpadding*2, 0, 0, 0);
				// Column order is tt, tp, tv, then td, du, sp, su, giving indices 0 to 6; the
				// column settings after the loop depend on this order.
				tr.addView(tt);
				tr.addView(tp);
				tr.addView(tv);
				if (gotDistance) {
					td = new TextView(this);
					td.setLayoutParams(tableRowParams);
					td.setPadding(tpadding, 0, tpadding, 0);
					du = new TextView(this);
					du.setLayoutParams(tableRowParams);
					sp = new TextView(this);
					sp.setLayoutParams(tableRowParams);
					sp.setPadding(tpadding, 0, tpadding, 0);
					su = new TextView(this);
					su.setLayoutParams(tableRowParams);
					tr.addView(td);
					tr.addView(du);
					tr.addView(sp);
					tr.addView(su);
				} else {
					td = null;
					sp = null;
					du = null;
					su = null;
				}
				tp.setText(per.getPercentageString()+"%");
				tp.setTextAppearance(this, R.style.ride_history_value_vsmall);
				tv.setText(th.getTimeStringShort(-1));
				tv.setTextAppearance(this, R.style.ride_history_value_vsmall);
				tt.setText(i+" <="+toScaledInt(newBin.getBinMax(i), scale)+" ");
				tt.setTextAppearance(this, R.style.ride_history_title);
				if (gotDistance) {
					dh.setDistance(newBin.getBinDistance(i));

					sh.setSpeed(th.getTime(),dh.getDistanceInt());
					td.setText(dh.getDistanceString());
					td.setTextAppearance(this, R.style.ride_history_value_vsmall);
					du.setText(IpBikeApplication.getDistanceUnitsString());
					du.setTextAppearance(this, R.style.ride_history_unit_left_vsmall);

					sp.setText(sh.getLongPaceOrSpeed(mPaceNotSpeed));
					sp.setTextAppearance(this, R.style.ride_history_value_vsmall);
					su.setText(IpBikeApplication.getSpeedPaceUnitsString(mPaceNotSpeed));
					su.setTextAppearance(this, R.style.ride_history_unit_left_vsmall);
				}

				if ((rowCount&1)==0) {
					tr.setBackgroundColor(BACKGROUND_COLOUR_EVEN);
				} else {
					tr.setBackgroundColor(BACKGROUND_COLOUR_ODD);
				}
				rowCount++;
				layout.addView(tr);
			}
		}

		layout.setColumnShrinkable(0, true);
        layout.setColumnStretchable(1, true);
        layout.setColumnStretchable(2, true);
        // Columns 4 and 6 are the distance and speed unit columns, and they exist only in rows
        // with distance.
        if (gotDistance) {
            layout.setColumnShrinkable(4, true);
            layout.setColumnShrinkable(6, true);
            layout.setColumnStretchable(4, true);
            layout.setColumnStretchable(6, true);
        }
		Logger.debug("RideEditor setupBinTable exit");
	}


	/**
	 * Builds the item table from the items list and fills it with data
	 */
	protected void setupItems() {
		Logger.info("RideEditor setupItems entry");
		mItemTableLayout.removeAllViews();
		int flags;
		if (mRideData!=null) {
			flags = mRideData.getSenorFlags();
		} else {
			// With no ride data, all 24 low flag bits are set, so every item whose sensor flags
			// lie within those bits is shown.
			flags = 0xffffff;
		}
		Logger.trace("setupItems Flags :{}",flags);

		ArrayList<Item> listToUse;
		listToUse = ItemUserDef.getItemList();

		TableLayout.LayoutParams tableLayoutParams;
		TableRow.LayoutParams tableRowParams;
		TableRow.LayoutParams tableRowFillParams;
		tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
		tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.MATCH_PARENT);
		tableRowFillParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT);

		TextView tv;

		// get vals for tpaddingin pixels
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		int tpadding = (int) (scale * 5.0f);


		String display;
		String lastDisplayGroup = "";


		Item item;

		ItemUserDef.StartSensors();
		ItemUserDef.clearCache();
		// Database variable saving stays off while items are evaluated for display and is switched
		// back on after the loop.
		ItemUserDef.sSaveDbVars = false;

		if (IpBikeApplication.sDebugUserItem) {
			ItemUserDef.initLogging();
		}

		boolean wantedSensor;
		int rowCount = 0;

		for (int i=0;i<listToUse.size();i++) {
			// check for sensor we have
		    item = listToUse.get(i);

			if (item.isWhatStyle) {
				// Every bit the item needs must be present in flags; a subset is not enough.
				wantedSensor = ((item.mSensorFlags & flags) == item.mSensorFlags);

				if (wantedSensor) {
					// Ok we got this sensor
					for (int instance = 0 ;instance<item.mMaxInstances;instance++) {

						if (item.mGetStringDisplay!=null) {
							display = item.mGetStringDisplay.getStringDisplay(mRideData, -1, instance, this, false);
						} else {
							if ((item.mGetStringDisplayUserDefined!=null) && (!item.mDisableHistoryDisplay)) {
								// This cast assumes only ItemUserDef items carry a user-defined
								// display function.
								ItemUserDef item2= ((ItemUserDef) item);
								item2.clearVars();
								item2.startTick();
								display = item.mGetStringDisplayUserDefined.getStringDisplay(mRideData, -1, instance, this, false);
								Logger.debug("RideEditor got UDI value for : {} instance :{} value : {}",item.mName,instance,display);
							} else {
								display = null;
							}

						}
						// Rows are dropped for null, empty, "0:00" and "0:00:00" values, and for
						// anything that parses to zero.
						boolean canDisplay = display!=null;
						if (canDisplay) {
							if (display.equals("")) {
								canDisplay = false;
							}
						}
						if (canDisplay) {
							if (display.equals("0:00")) {
								canDisplay = false;
							}
						}
						if (canDisplay) {
							if (display.equals("0:00:00")) {
								canDisplay = false;
							}
						}

						if (canDisplay) {
							// If a number check not zero
							// check for percentage and bite that.
                            String displayValueForCheck = display;
							// Removing the percent sign lets "0%" parse as zero and be hidden.
							if (display.contains("%")) {
                                displayValueForCheck = display.replace("%", "");
							}
							try {
								double intD = Double.parseDouble(displayValueForCheck);
								if (intD == 0) {
									canDisplay = false;
								}
							} catch(Exception e) {
								// if not number then ok to display
								canDisplay = true;
							}
						}
						if (canDisplay) {
							// A header is added whenever the group changes, so items of one group
							// must be adjacent in the list or the header repeats.
							if (!lastDisplayGroup.equals(item.getDisplayGroup(this))) {
								lastDisplayGroup = item.getDisplayGroup(this);
								tv = new TextView(this);
								tv.setLayoutParams(tableRowFillParams);
								tv.setText(lastDisplayGroup);
								tv.setTextAppearance(this, R.style.ride_history_range_title);
								tv.setBackgroundColor(getResources().getColor(R.color.colourPrimary));
								// Centre the text
								tv.setGravity(Gravity.CENTER_HORIZONTAL);
								mItemTableLayout.addView(tv);
	
							}

							TextView tp;
							TextView tt;
							TextView tu;
							TableRow tr = new TableRow(this);
							tr.setLayoutParams(tableLayoutParams);

							tp = new TextView(this);
							tp.setLayoutParams(tableRowParams);
							tp.setPadding(tpadding, 0, tpadding, 0);
							tt = new TextView(this);
							tt.setLayoutParams(tableRowParams);
							tt.setPadding(tpadding, 0, tpadding, 0);
							tu = new TextView(this);
							tu.setLayoutParams(tableRowParams);
							tr.addView(tt);
							tr.addView(tp);
							tr.addView(tu);

							tp.setText(display);
							tp.setTextAppearance(this, R.style.ride_history_value_center);
							
							// Underscores become spaces, and the instance number is added only for
							// items with more than one instance; "A_b" with two instances gives "A
							// b 0" and "A b 1".
							tt.setText(item.getDisplayName(this).replace('_', ' ') + (item.mMaxInstances>1?(" " + instance):""));
                            tt.setTextAppearance(this, R.style.ride_history_title);

							tu.setTextAppearance(this, R.style.ride_history_unit);
							String unitText = item.getUnitString(-1);

							if (item.mUnitsChoice == IpBikeApplication.sPowerUnitsArray) {
								// The array entry is the ordinal plus one, so ordinal k shows
								// entry k+1 and entry 0 is never used here.
								unitText = IpBikeApplication.sPowerUnitsArray[mPowerUnits.ordinal() + 1];
								// Power rows are clickable so the power unit can be changed.
								tr.setOnClickListener(mPowerClickListener);
							}
							if (unitText != null) {
								tu.setText(unitText);
							} else {
								// Only a positive id is used as a resource id; otherwise the unit
								// cell is left blank.
								int id = item.GetUnitId();
								if (id > 0) {
									tu.setText(id);
								} else {
									tu.setText("");
								}
							}

							if ((rowCount&1)==0) {
								tr.setBackgroundColor(BACKGROUND_COLOUR_EVEN);
							} else {
								tr.setBackgroundColor(BACKGROUND_COLOUR_ODD);
							}
							tt.setGravity(Gravity.CENTER_VERTICAL);
							tp.setGravity(Gravity.CENTER_VERTICAL);
							tu.setGravity(Gravity.CENTER_VERTICAL);
							mItemTableLayout.addView(tr);
							rowCount++;

							// User expression rows are marked as editable, and the map links each
							// row view back to its item for the click listener.
							if (item.mGroup.equals("User expression")) {
								tr.setBackgroundResource(R.drawable.max_editable_shape);
								tr.setOnClickListener(mUserDefClickListener);
                                // The map is created on first use, so it stays null when no user
                                // expression row has been shown.
                                if (mViewUdiMap==null) {
                                    mViewUdiMap = new HashMap<View, ItemUserDef>();
                                }
                                mViewUdiMap.put(tr,(ItemUserDef)item);
                            }
						}
					}
				}
			}
		}

		ItemUserDef.sSaveDbVars = true;

		if (IpBikeApplication.sDebugUserItem) {
			ItemUserDef.StopLogging();
		}


		// Columns are title 0, value 1 and unit 2, matching the order the views are added to each
		// row.
		mItemTableLayout.setColumnShrinkable(0, true);
		mItemTableLayout.setColumnStretchable(2, true);
		Logger.info("RideEditor setupItems exit");
	}

	protected boolean haveDataFile() {
		boolean result = false;
		if (mRideData!=null) {
			File file	=	IpBikeApplication.GetLoggingFile(".ipp", mRideData.getFileName(), false);
			
			// All four conditions must hold: loading has finished, the .ipp file exists and the
			// activity data is set.
			if ((!mLoading)&&(file!=null)&&(file.exists())&&(mIppActivity!=null)) {
				result = true;
			}
		}
		return result;
	}

	protected void setButtonState() {
		// All four buttons share one state, so none is enabled without the data file.
		boolean data = haveDataFile();
		mPlotBt.setEnabled(data);
		mRouteBt.setEnabled(data);
		mExportBt.setEnabled(data);
		mUploadBt.setEnabled(data);
	}
	
}
