package com.welmelio.android.ipbike.display;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.view.MenuItem;

import com.att.preference.colorpicker.ColorPickerDialog;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.data.AllBinHandelers;
import com.welmelio.android.ipbike.data.NewBinHandeler;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.ipbike.unithelper.UnitsHelperBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayActivity extends IpBikeBaseMapActivity implements TapDetector.IOnTapDetected, SensorEventListener {

    private static final Logger Logger = LoggerFactory.getLogger(DisplayActivity.class);

    /**
     * Each of these slot fields holds the target of a chooser dialog until its listener runs.
     */
    private ItemSlot   mItemForWhat;
    protected AlertDialog mTimeFrameChooser = null;
    private ItemSlot   mItemForUnits;
    protected AlertDialog mUnitsChooser = null;
    protected AlertDialog mPositionChooser = null;
    private ItemSlot   mItemForRangeZone;
    protected AlertDialog mRangeZoneChooser = null;
    private ItemSlot   mItemForInstance;
    protected AlertDialog mInstanceChooser = null;

	protected Screen mScreen = null;

    /**
     * Set by every action that changes the layout or a slot's settings.
     */
    protected boolean mEdited = false;

    protected ColorPickerDialog mPicker = null;
    protected ItemSlot mIt = null;

    /**
     * Non-null only while copy-style mode is on; it holds the style that was copied.
     */
    protected ItemSlotStyle        mCopyStyle = null;

	/**
	 * 
	 * @param item contains parameters to identify the item
	 * @return true if the item was found
	 */
	public boolean doScreenOnContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean change_item = false;
		boolean reposition = false;
		int display_group = IpBikeApplication.display_group;
		int display_line = IpBikeApplication.display_line;
		int display_item = IpBikeApplication.display_item;

		Group group = null;
		boolean group_ok = false;
		Line line = null;
		boolean line_ok = false;
		ItemSlot it = null;
		boolean it_ok = false;

        // menuIndex takes bits 8 to 14 of the id; e.g. 0x04000200 gives 2. It is only used in the
        // log lines.
        int menuIndex = (id & 0x7f00) >> 8;

        Logger.debug("doScreenOnContextItemSelected :{} :{} :{} :-{}",display_group,display_line,display_item,menuIndex);

		// A slot is found either by group, line and item indexes that are all non-negative, or
		// with group and line both -1 by an index into the main items.
		if ( (display_group>=0) && (display_line>=0) && (display_item>=0) ) {
			if ( display_group < mScreen.mGroups.size() ) {
				group = mScreen.mGroups.get(display_group);

				group_ok = true;
				if ( group_ok && (display_line < group.mLines.size()) ) {
					line = group.mLines.get(display_line);
					line_ok = group_ok | line != null;
					if ( line_ok && (display_item < line.mItems.size()) ) {
						it = line.mItems.get(display_item);
						it_ok = line_ok | it != null;
					}
				}
			}
		} else if ( (display_group==-1) && (display_line==-1) && (mScreen.mMainItems != null)) {
			if ( display_item < mScreen.mMainItems.size() ) {
				it = mScreen.mMainItems.get(display_item);
				it_ok = true;
			}
		}
		// it_ok is true only when every index was inside its list.
		if ( it_ok ) {
			// The low byte of the id and bit 15 are masked off before matching, so ids that differ
			// only there select the same action; e.g. 0x04000205 matches 67109376 (0x04000200).
			switch ( id & 0x7f007f00 ) {
				case 67108864 : {
					// pick a new item for this slot
					change_item = true;
					break;
				}
	    		case 67109376 : { // MENU_SCREEN_ADD_ITEM
					Logger.debug("MENU_SCREEN_ADD_ITEM :{} :{} :{}",display_group,display_line,display_item);
					ItemSlot new_it = new ItemSlot(this);
					// The new slot goes directly after the current one, and the selection moves to
					// it so the item chooser fills the new slot.
					display_item++;
					line.mItems.add(display_item,new_it);
					// The new slot takes the line's size and fixed-width setting, so it matches
					// its neighbours.
					new_it.configureSize(line.mLineSize,line.mLineFixedWidth);
					change_item = true;
					break;
	    		}
	    		case 67109120 : { // MENU_SCREEN_DELETE_ITEM
	    			Logger.debug("MENU_SCREEN_DELETE_ITEM :{}:{}:{}",display_group,display_line,display_item);
					doItemAnalitics("DisplayActivity_delete_item", display_group, display_line, display_item);
					// Removing the last item also removes its line, and removing the last line
					// also removes its group, so no empty line or group stays on the screen.
					line.mItems.remove(it);
					if ( line.mItems.size() == 0 ) {
						group.mLines.remove(line);
						if ( group.mLines.size() == 0 ) {
							mScreen.mGroups.remove(group);
						}
					}
					reposition = true;
	    			break;
	    		}
	    		case 67109632 : { // MENU_SCREEN_ADD_LINE
		    		Line new_l = new Line(this);
		    		new_l.mLineSize = line.mLineSize;
		    		new_l.configureSize();
		    		Logger.debug("MENU_SCREEN_ADD_LINE :{}:{}:{} size:{}",display_group,display_line,display_item,new_l.mLineSize);
		    		// The new line goes below the current one with the same size; the group then
		    		// switches to multi-line style.
		    		display_line++;
		    		group.mLines.add(display_line,new_l);
		    		group.mMultiLineStyle = 1;
		    		change_item = true;
		    		display_item = 0;
		    		break;
		    	}
	    		case 67109888 : { // MENU_SCREEN_ADD_GROUP
		    		Group new_g = new Group(this);
		    		Logger.debug("MENU_SCREEN_ADD_LINE :{}:{}:{}",display_group,display_line,display_item);
		    		// The new group goes after the current one, and the chooser then targets its
		    		// first line and first item.
		    		display_group++;
					mScreen.mGroups.add(display_group,new_g);
		    		change_item = true;
		    		display_line = 0;
		    		display_item = 0;
		    		break;
		    	}
	    		case 67110400 : { // MENU_SCREEN_LINE_BIGGER
		    		Logger.debug("MENU_SCREEN_LINE_BIGGER :{}:{}:{}",display_group,display_line,display_item);
		    		// Line sizes run from -7 (smallest) to -1 (largest); bigger stops at -1 and
		    		// smaller stops at -7, so a size of -1 stays -1 here.
		    		if ( line.mLineSize < -1 ) {
		    			line.mLineSize++;
		    		}
		    		reposition = true;
		    		line.configureSize();
		    		break;
		    	}
	    		case 67115264 : { // MENU_SCREEN_LINE_TOGGLE_FIXED_WIDTH
		    		Logger.debug("MENU_SCREEN_LINE_TOGGLE_FIXED_WIDTH :{}:{}:{}",display_group,display_line,display_item);
		    		line.mLineFixedWidth = !line.mLineFixedWidth;
		    		reposition = true;
		    		line.configureSize();
		    		break;
		    	}
	    		case 67110656 : { // MENU_SCREEN_LINE_SMALLER
		    		Logger.debug("MENU_SCREEN_LINE_SMALLER :{}:{}:{}",display_group,display_line,display_item);
		    		if ( line.mLineSize > -7 ) {
		    			line.mLineSize--;
		    		}
		    		reposition = true;
		    		line.configureSize();
		    		break;
		    	}
	    		
	    		case 67110912 : { // MENU_SCREEN_CUSTOM_MENU
	    			Logger.debug("MENU_SCREEN_CUSTOM_MENU :{}:{}:{}",display_group,display_line,display_item);
	    			it.mItem.OnContextItemSelected(this, it.mInstance);
	    			break;
	    		}
	    		
	    		case 67111168 : { // MENU_SCREEN_CHANGE_WHAT
					Logger.debug("MENU_SCREEN_CHANGE_WHAT :{}:{}:{}",display_group,display_line,display_item);

                    // The slot is kept in a field because the listener runs later and reads it
                    // from there. A later menu action of the same kind replaces it.
                    mItemForWhat = it;
					int curent = 0;
                    if ( it.mWhat < 0 ) {
                        // the global setting (-1) is the last option
                        curent = 5;
                    } else {
                        // Maps mWhat to a list row: 3->0, 2->1, 1->2, 0->3, 4->4, and any negative
                        // value->5. The switch in onClick is the exact inverse, so both must
                        // change together.
                        curent = 3 - it.mWhat;

                        // values 0..3 are listed in reverse order, 4 keeps its own position
                        if ( it.mWhat == 4 ) {
                            curent = 4;
                        }
                    }
					Logger.trace("doing MENU_SCREEN_CHANGE_WHAT curent :{} it.mWhat :{}",curent,it.mWhat);

                    String[] whatChoice = { getString(R.string.bt_all), getString(R.string.bt_bike), getString(R.string.bt_trip), getString(R.string.bt_lap), getString(R.string.bt_lap_m1), getString(R.string.global_setting) };

					AlertDialog.Builder whatChooserDlgBuilder = new AlertDialog.Builder(this);
					whatChooserDlgBuilder.setTitle(R.string.timeframe_what_dialog);
					whatChooserDlgBuilder.setCancelable(true);
					whatChooserDlgBuilder.setSingleChoiceItems(whatChoice, curent,
					    new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	try {
					        		// dismiss can throw IllegalArgumentException when the dialog's
					        		// window is already detached. It is logged and the choice is
					        		// still applied.
					        		dialog.dismiss();
					        	} catch (IllegalArgumentException e) {
					        		Logger.error("what_chooser", e);
								}
                                switch (which) {
                                    case 0:
                                        mItemForWhat.mWhat = 3;
                                        break;
                                    case 1:
                                        mItemForWhat.mWhat = 2;
                                        break;
                                    case 2:
                                        mItemForWhat.mWhat = 1;
                                        break;
                                    case 3:
                                        mItemForWhat.mWhat = 0;
                                        break;
                                    case 4:
                                        mItemForWhat.mWhat = 4;
                                        break;
                                    case 5:
                                        mItemForWhat.mWhat = -1;
                                        break;
                                }
								mItemForWhat.updateViews();
								mItemForWhat.setupItemDisplay();

								mEdited = true;
					        }
					    }
					);
					mTimeFrameChooser = whatChooserDlgBuilder.create();
		            mTimeFrameChooser.setOwnerActivity(this);
		            mTimeFrameChooser.show();
					break;
	    		}

	    		case 67115520 : { // MENU_SCREEN_COPY_THIS_ITEM_STYLE
	    			// The first use remembers this slot's style and turns copy-style mode on; the
	    			// next use turns it off, whichever slot it comes from.
	    			if ( mCopyStyle == null ) {
						Logger.debug("MENU_SCREEN_COPY_THIS_ITEM_STYLE :{}:{}:{} set style_name '{}'",display_group,display_line,display_item,it.mIss.mUserName);
			    		mCopyStyle = it.mIss;
	    				mApp.MyToast(getString(R.string.copy_style_mode_on), false);
	    			} else {
						Logger.debug("MENU_SCREEN_COPY_THIS_ITEM_STYLE :{}:{}:{} set style_name '{}'",display_group,display_line,display_item,it.mIss.mUserName);
			    		mCopyStyle = null;
	    				mApp.MyToast(getString(R.string.copy_style_mode_off), false);
	    			}
	    			break;
	    		}

	    		case 67111424 : // text colour
	    			mIt = it;
	    			if ( it != null ) {
		    			// The alpha slider is hidden, so the start colour is forced opaque; e.g.
		    			// 0x00123456 opens as 0xff123456.
		    			mPicker = new ColorPickerDialog( mCtxt,it.getmForgroundColor() | 0xff000000);
						mPicker.setAlphaSliderVisible(false);
						mPicker.setCancelable(true);
		                mPicker.setOnColorChangedListener( new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void onColorChanged(int color) {
								mIt.setmForgroundColor(color);
								try {
									mPicker.dismiss();
								} catch (IllegalArgumentException e) {
									Logger.error("text_colour", e);
								}
				                mEdited = true;
								mIt.setupItemDisplay();
							}
		                });
		                mPicker.setOwnerActivity(this);
		                mPicker.show();
	    			}

	    			break;
	    		case 67111680 : // background colour
	    			mIt = it;
	    			if ( it != null ) {
		    			mPicker = new ColorPickerDialog( mCtxt,it.getmBackgroundColor() | 0xff000000);
						mPicker.setAlphaSliderVisible(false);
		        		mPicker.setCancelable(true);
		        		mPicker.setOnColorChangedListener( new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void onColorChanged(int color) {
								mIt.setmBackgroundColor(color);
								try {
									mPicker.dismiss();
								} catch (IllegalArgumentException e) {
									Logger.error("background_color", e);
								}
				                mEdited = true;
								mIt.setupItemDisplay();
							}
		                });
		                mPicker.setOwnerActivity(this);
		                mPicker.show();
	    			}
	    			break;
	    		case 67111936 : // border colour
	    			mIt = it;
	    			if ( it != null ) {
		    			mPicker = new ColorPickerDialog( mCtxt,it.getmBorderColor() | 0xff000000);
						mPicker.setAlphaSliderVisible(false);
						mPicker.setCancelable(true);
		        		mPicker.setOnColorChangedListener( new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void onColorChanged(int color) {
								mIt.setmBorderColor(color);
								try {
									mPicker.dismiss();
								} catch (IllegalArgumentException e) {
									Logger.error("border_color", e);
								}
				                mEdited = true;
								mIt.setupItemDisplay();
							}
		                });
		                mPicker.setOwnerActivity(this);
		                mPicker.show();
	    			}

					break;
	    		case 67112960 : // label position
	    		case 67113984 : // unit position
	    			mIt = it;
	    			if ( it != null ) {
	    				int positions = 11;
	    				int position = 51;
	    				final int[] position_values = {
	    						0,
	    						51,
	    						49,
	    						53,
	    						19,
	    						17,
	    						21,
	    						83,
	    						81,
	    						85,
	    						0x100
	    				};
	    				// This compares the full id, not the masked one. The label list offers
	    				// only the first 10 positions, leaving out the last entry (0x100); unit
	    				// positions offer all 11.
	    				if ( id == 67112960 ) {
	    					position = it.getLabelPosition();
	    					positions = 10;
	    				} else if ( id == 67113984 ) {
	    					position = it.getUnitPosition();
	    				}
	    				String [] posNames = getResources().getStringArray(R.array.item_positions);
	    				String [] postionChoice = new String[positions];
	    				int curent = 0;
	    				// If no entry equals the stored position, curent stays 0 and the first
	    				// entry is preselected. posNames must hold at least as many entries as
	    				// positions.
	    				for ( int i = 0 ; i < positions ; i++ ) {
	                        if ( (position == position_values[i])  ) {
	                        	curent = i;
	                        }
	    					postionChoice[i] = posNames[i];
	    				}
						AlertDialog.Builder timeFrameDialogBuilder = new AlertDialog.Builder(this);
						timeFrameDialogBuilder.setTitle(R.string.select_position);
						timeFrameDialogBuilder.setCancelable(true);
						timeFrameDialogBuilder.setSingleChoiceItems(postionChoice, curent,
						    new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						        	try {
						        		dialog.dismiss();
						        	} catch (IllegalArgumentException e) {
						        		Logger.error("position_chooser", e);
									}

                                    if ( id == 67112960 ) {
                                        // The 0x1000000 bit is always ORed onto the chosen value
                                        // before it is stored, for both label and unit positions.
                                        mIt.setmLabelPosition( 0x1000000 | position_values[which] );
                                        Logger.info("Label positions set to {}", Integer.toHexString(position_values[which] ));
                                    } else if ( id == 67113984 ) {
                                        Logger.info("Unit positions set to {}", Integer.toHexString( position_values[which] ));
                                        mIt.setmUnitPosition( 0x1000000 |position_values[which] );
                                    }
                                    mIt.setupItemDisplay();

									mEdited = true;
                                }
						    }
						);
		    			mPositionChooser = timeFrameDialogBuilder.create();
						mPositionChooser.setOwnerActivity(this);
						mPositionChooser.show();
	    			}
					break;
	    		case 67112192 : // label colour
	    			mIt = it;
	    			if ( it != null ) {
		    			mPicker = new ColorPickerDialog( mCtxt,it.getmLabelColor() | 0xff000000);
						mPicker.setAlphaSliderVisible(false);
						mPicker.setCancelable(true);
		        		mPicker.setOnColorChangedListener( new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void onColorChanged(int color) {
								// keep the top alpha bits of the old colour
								mIt.setmLabelColor( ( color & 0x1FFFFFF | (mIt.getmLabelColor() & 0xfe000000)) );
								try {
									mPicker.dismiss();
								} catch (IllegalArgumentException e) {
									Logger.error("label_color", e);
								}
				                mEdited = true;
								mIt.setupItemDisplay();
							}
		                });
		                mPicker.setOwnerActivity(this);
		                mPicker.show();
	    			}
					break;
	    		case 67112448 : // unit colour
	    			mIt = it;
	    			if ( it != null ) {
		    			mPicker = new ColorPickerDialog( mCtxt,it.getmUnitColor() | 0xff000000);
						mPicker.setAlphaSliderVisible(false);
						mPicker.setCancelable(true);
		        		mPicker.setOnColorChangedListener( new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void onColorChanged(int color) {
								// Only the low 25 bits come from the picker, and the top 7 bits
								// are kept from the old colour; e.g. old 0x80000000 with picked
								// 0xffff0000 gives 0x81ff0000.
								mIt.setmUnitColor( ( color & 0x1FFFFFF | (mIt.getmUnitColor() & 0xfe000000)) );
								try {
									mPicker.dismiss();
								} catch (IllegalArgumentException e) {
									Logger.error("unit_color", e);
								}
				                mEdited = true;
								mIt.setupItemDisplay();
							}
		                });
		                mPicker.setOwnerActivity(this);
		                mPicker.show();
	    			}
					break;
				case 67112704 : // default appearance
	    			mIt = it;
	    			if ( it != null ) {
	    				it.setDefaultApearance();
	    				mIt.setupItemDisplay();
		                mEdited = true;
	    			}
					break;
	    		case 67113216 : // custom text
	    			mIt = it;
	    			if ( it != null ) {
	    				CustomTextDialog(it);
	    			}
	    			break;
	    		case 67113472: { // MENU_SCREEN_CHANGE_UNITS
    				Logger.debug("MENU_SCREEN_CHANGE_UNITS :{}:{}:{}",display_group,display_line,display_item);

					if ( it.mItem.mUnitsChoice != null ) {
						mItemForUnits = it;
						// Row 0 stands for the global setting, so mUnits -1 selects row 0 and
						// mUnits 2 selects row 3; onClick stores which-1 to undo the shift.
						int curent = it.mUnits + 1;
						Logger.trace("doing MENU_SCREEN_CHANGE_UNITS curent :{}",curent);
						// The choices are copied into a new array so that replacing row 0 below
						// leaves the item's own mUnitsChoice untouched.
						String [] unitChoice = new String[it.mItem.mUnitsChoice.length];
						for ( int i = 0 ; i < it.mItem.mUnitsChoice.length ; i++ ) {
							unitChoice[i] = it.mItem.mUnitsChoice[i];
						}
						// the first choice stands for the global setting
						unitChoice[0] = getString(R.string.global_setting);

						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
						dialogBuilder.setTitle(R.string.unit_select_dialog);
						dialogBuilder.setCancelable(true);
						dialogBuilder.setSingleChoiceItems(unitChoice, curent,
						    new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						        	try {
						        		dialog.dismiss();
						        	} catch (IllegalArgumentException e) {
						        		Logger.error("unit_chooser", e);
									}
					            	mItemForUnits.mUnits = which-1;
									mItemForUnits.updateViews();
									mItemForUnits.setupItemDisplay();
					                mEdited = true;
						        }
						    }
						);
						mUnitsChooser = dialogBuilder.create();
						mUnitsChooser.setOwnerActivity(this);
						mUnitsChooser.show();
					}
					break;
				}
				case 67113728: { // MENU_SET_RANGE_ZONE
					Logger.debug("MENU_SET_RANGE_ZONE :{}:{}:{}",display_group,display_line,display_item);
					mItemForRangeZone = it;
					// The zone index is kept in mInstance, the same field that MENU_SET_INSTANCE
					// uses.
					int curent = it.mInstance;
					NewBinHandeler h = AllBinHandelers.getActiveBinner(this).getNewBinHandler( it.mItem.mRangeIndex );
					// With no bin handler for this range index no dialog opens, and only a warning
					// is logged.
					if ( h != null ) {
						int nrZones = h.getBinCount();
						int SdDataBaseRangeIndex = it.mItem.mRangeIndex;
						String [] unitChoice = new String[nrZones];
                        // Bin maxima are scaled into display units before being shown as whole
                        // numbers. Only range indexes 3 and 6 are converted; all others are shown
                        // unscaled.
                        float conv = 1.0f;

                        switch ( SdDataBaseRangeIndex ) {
                            case 3:
                                conv = (float)UnitsHelperBase.getsToSpeedFactor();
                                break;
                            case 6:
                                if ( UnitsHelperBase.sSdUnits == UnitsHelperBase.SpeedDistanceUnit.IMPERIAL ) {
                                    conv = 39.37008f;
                                } else {
                                    conv = 100.0f;
                                }
                                break;
                            default:
                                conv = 1.0f;
                                break;

                        }
						for ( int i = 0; i < nrZones; i++ ) {
							float max = h.getBinMax(i);
							int value = toScaledInt(max , conv);
							unitChoice[i] = getString(R.string.wse_target_zone_prompt) + " " + i + " : <= " + value;
						}
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
						dialogBuilder.setTitle(R.string.menu_change_range_zone);
						dialogBuilder.setCancelable(true);
						dialogBuilder.setSingleChoiceItems(unitChoice, curent,
						    new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						        	try {
						        		dialog.dismiss();
						        	} catch (IllegalArgumentException e) {
						        		Logger.error("range_zone_chooser", e);
									}
									Logger.info("Changeing range {} zone to {}",mItemForRangeZone.mItem.mRangeIndex,which);
					            	mItemForRangeZone.mInstance = which;
					            	mItemForRangeZone.updateViews();
									mItemForRangeZone.setupItemDisplay();
					                mEdited = true;
						        }
						    }
						);
						mRangeZoneChooser = dialogBuilder.create();
						mRangeZoneChooser.setOwnerActivity(this);
					    mRangeZoneChooser.show();
					} else {
						Logger.warn("Bin handler for range index {} null",it.mItem.mRangeIndex);
					}
					break;
				}
				case 67114240: { // MENU_SET_INSTANCE
					Logger.debug("MENU_SET_INSTANCE :{}:{}:{}",display_group,display_line,display_item);
					mItemForInstance = it;
					int curent = it.mInstance;
					int nrInstances = it.mItem.getMaxInstance();
					String [] instanceChoice = new String[nrInstances];
					for ( int i = 0; i < nrInstances; i++ ) {
						// Rows are labelled from 1, but the stored mInstance is 0-based; e.g. the
						// row "1" stores 0.
						instanceChoice[i] = getString(R.string.instance_select,""+(i+1));
					}
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					dialogBuilder.setTitle(R.string.menu_change_instance);
					dialogBuilder.setCancelable(true);
					dialogBuilder.setSingleChoiceItems(instanceChoice, curent,
					    new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	try {
					        		dialog.dismiss();
					        	} catch (IllegalArgumentException e) {
					        		Logger.error("instance_chooser", e);
								}
								Logger.info("Changeing instance {} to {}",mItemForInstance.mInstance,which);
		                    	mItemForInstance.mInstance = which;
		                		mItemForInstance.updateViews();
								mItemForInstance.setupItemDisplay();
				                mEdited = true;
					        }
					    }
					);
					mInstanceChooser = dialogBuilder.create();
					mInstanceChooser.setOwnerActivity(this);
				    mInstanceChooser.show();
					break;
				}
				case 67114496:
				    doWhatDialog();
				    break;
				case 67114752: // MENU_SET_STYLE
				{
					Logger.info("MENU_SET_STYLE :{}:{}:{}",display_group,display_line,display_item);

					// The slot position is stored in IpBikeApplication before the style chooser
					// starts, so the result for request code 4 can find the slot.
					IpBikeApplication.display_group = display_group;
					IpBikeApplication.display_line = display_line;
					IpBikeApplication.display_item = display_item;
					mEdited = true;

	    			Logger.debug("doing_style_chooser :{}:{}:{} Id:{}",display_group,display_line,display_item,4);
			        Intent i = new Intent(Intent.ACTION_PICK, null);

                    i.setClass(mCtxt, StyleChooserActivity.class);

                    if ( it.mStyleName != null ) {
						i.putExtra("CURRENT_NAME", it.mStyleName);
					}
                    String itemName = null;
                    if ( it.mItem != null ) {
                        itemName = it.mItem.mName;
                    }
                    if ( itemName != null ) {
                        i.putExtra("ITEM_NAME", itemName);
                    }

					mCtxt.startActivityForResult(i, 4);

					break;
				}
				case 67115008: // MENU_EDIT_STYLE
				{
					Logger.info("MENU_EDIT_STYLE :{}:{}:{}",display_group,display_line,display_item);

					IpBikeApplication.display_group = display_group;
					IpBikeApplication.display_line = display_line;
					IpBikeApplication.display_item = display_item;
					mEdited = true;

	    			Logger.debug("doing_style_edit :{}:{}:{} Id:{}",display_group,display_line,display_item,id);
			        Intent i = new Intent(Intent.ACTION_EDIT, null);

                    i.setClass(mCtxt, StyleChooserActivity.class);

                    if ( it.mStyleName != null ) {
						i.putExtra("CURRENT_NAME", it.mStyleName);
					}
                    String itemName = null;
                    if ( it.mItem != null ) {
                        itemName = it.mItem.mName;
                    }
                    if ( itemName != null ) {
                        i.putExtra("ITEM_NAME", itemName);
                    }

					// Editing a style is started without a result, so the slot indexes stored
					// above are not read back through this path.
					mCtxt.startActivity(i);

					break;
				}
				case 67115776: // user defined item edit
				{
					int pos = -1;

					mIt = it;
					if ( it != null ) {

						if ( it.mItem.mGetStringDisplayUserDefined != null ) {
							pos = ItemUserDef.getUserDefItemPos(mIt.mItem.mName);
							Logger.info("Starting edit of '{}' at pos; {}", mIt.mItem.mName, pos);
							Uri uri = ContentUris.withAppendedId(UdiEditor.CONTENT_URI_ITEM_INFO, pos);

				    		Intent i = new Intent(Intent.ACTION_EDIT, uri);
				    		i.setClass(mCtxt, UdiEditor.class);

				    		mCtxt.startActivity(i);
						} else {
							UserExprDialog(mIt);
						}
					}
					break;
	    		}

	    		default:
					break;

	    	}

			if ( change_item ) {

				// The indexes are written back after the adjustments above, so the chooser result
				// (request code 3) lands in the new or shifted slot.
				IpBikeApplication.display_group = display_group;
				IpBikeApplication.display_line = display_line;
				IpBikeApplication.display_item = display_item;
				
				mEdited = true;
				
				Logger.debug("doing_item_chooser :{}:{}:{} Id:{}",display_group,display_line,display_item,3);
		        Intent i = new Intent(Intent.ACTION_PICK, null);
				i.setClass(mCtxt, ItemChooserActivity.class);

				mCtxt.startActivityForResult(i, 3);
			}

			// Any structural or size change needs the whole display repositioned, and the edit
			// controls updated.
			if ( reposition ) {
				mEdited = true;
				// Rebuild to calculate new positions.
				positionDisplayFromScreen();
				
				// Setup buttons to show real changes.
				setEditControls();
			}
		} else {
			Logger.error("Failed to find item to apply menu option :{} :{} :{} :-{}",display_group,display_line,display_item,menuIndex);
		}
		
		// True when a slot was found, whether or not the id matched a known action.
		return it_ok;
	}


}
