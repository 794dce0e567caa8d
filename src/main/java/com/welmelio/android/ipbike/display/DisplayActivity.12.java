package com.welmelio.android.ipbike.display;

import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeApplication.MyMainState;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.TapDetector;
import com.welmelio.android.ipbike.map.IpBikeBaseMapActivity;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.FixedViewFlipper;

import java.io.File;
import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayActivity extends IpBikeBaseMapActivity implements SensorEventListener , TapDetector.IOnTapDetected {
	
	private static final Logger Logger = LoggerFactory.getLogger(DisplayActivity.class);

	protected Button mStartSensorsBt;
	protected Button mStartTripBt;
	protected Button mTripLapBt;

	protected FrameLayout mBottomFrame;

	protected LinearLayout mSpeedLine;
	protected LinearLayout mSpeedHrLine;
	protected LinearLayout mPowerCadenceLine;
	protected LinearLayout mMainControlLine;

	protected FrameLayout mSpeedFrame;

	protected FixedViewFlipper mCustomFlipper;
	protected LinearLayout mCustomTopButtonsLayout;
    protected LinearLayout mCustomLineLap;
	protected LinearLayout mCustomBottomButtonsLayout;

	protected ViewTreeObserver mObserver = null;

	protected int mScreenLayoutPos = 0;

	protected ArrayList<File> mScreenFiles = null;
	protected int mFileIndex;
	protected LinearLayout mCustomMainLayout;
	protected LinearLayout mCustomMainLayout_0;
	protected LinearLayout mCustomMainLayout_1;
	protected Screen mScreen = null;

	protected boolean mHorizontalScreen = false;

	protected LinearLayout mEditControls = null;
	protected LinearLayout mHorizontalSplit = null;
	protected LinearLayout mLeftPain = null;
    protected LinearLayout mMenuControlLine;

	int m_last_target = 0;

	/**
	 * Lays out the main screen views according to the current Screen settings.
	 */
	public void positionDisplayFromScreen() {
		if (mScreen == null ) {
			Logger.error("positionDisplayFromScreen mScreen == null");
			AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity","mScreen","positionDisplayFromScreen",null);
			return;
		}
		if (mScreen != null) {
			IpBikeApplication.sPowerStyle = mScreen.mPowerStyle;
		}

		if (mOsmv != null) {
			// Repositioning stays on for the whole re-layout and is turned off at the end.
			mOsmv.setRepositioning(true);
		}

		if (checkScreenValidity()) {
			Logger.trace("positionDisplayFromScreen name :{}", mScreen.mFile.getName());
		}

		// Containers are emptied so every view can be re-added in the order this screen needs.
		if (mCustomMainLayout != null) {
			mCustomMainLayout.removeAllViews();
		}
		if (mMainControlLine != null) {
			mMainControlLine.removeAllViews();
		}
		if (mHorizontalSplit != null) {
			mHorizontalSplit.removeAllViews();
		}
		if (mLeftPain != null) {
			mLeftPain.removeAllViews();
		}
		
		// The height matchers are removed before any re-layout so each call leaves at most one of
		// each registered. mObserver must already be assigned here.
		if (mObserver.isAlive()) {
			mObserver.removeGlobalOnLayoutListener(mRightViewHeightMatcher);
			mObserver.removeGlobalOnLayoutListener(mBottomViewHeightMatcher);
		}

		safeAdd(mCustomMainLayout, mEditControls, 0);
		
		if (IpBikeApplication.isPortrait()) {
			mHorizontalScreen = false;
			
			if (mCustomTopButtonsLayout != null) {
				mCustomTopButtonsLayout.removeAllViews();
			}
			if (mCustomLineLap != null) {
				mCustomLineLap.removeAllViews();
			}

			if (mScreen.mHaveMainControlButtons) {
				safeAdd(mCustomTopButtonsLayout, mStartSensorsBt);
				safeAdd(mCustomTopButtonsLayout, mStartTripBt);
			}
			if (mScreen.mHaveLapButton) {
                if (!mScreen.mSeperateLapButton) {
                    safeAdd(mCustomTopButtonsLayout, mTripLapBt);
                } else {
                    safeAdd(mCustomLineLap, mTripLapBt);
                }
			}
            // Index 0 holds the edit controls, so portrait rows start at 1.
            int pos = 1;
            // next free position in the main control line when the buttons overlay the speed frame
            int controlPos = 0;
			if (mScreen.mHaveMainControlButtons || mScreen.mHaveLapButton) {
				if (mScreen.mHaveSensorsNow && mScreen.mOverlayMainControlButtons) {
					safeAdd(mMainControlLine,mCustomTopButtonsLayout,0);
					controlPos = 1;
					if (mScreen.mSeperateLapButton) {
						safeAdd(mMainControlLine, mCustomLineLap, 1);
						controlPos++;
					}
				} else {
					safeAdd(mCustomMainLayout, mCustomTopButtonsLayout,pos);
					pos++;
					if (mScreen.mSeperateLapButton) {
						safeAdd(mCustomMainLayout, mCustomLineLap, pos);
						pos++;
					}
				}
			}
			if (mScreen.mHaveWhatButtons) {
				if (mScreen.mHaveSensorsNow && mScreen.mOverlayMainControlButtons) {
					safeAdd(mMainControlLine,mCustomBottomButtonsLayout,controlPos);
				} else {
					safeAdd(mCustomMainLayout, mCustomBottomButtonsLayout,pos);
					pos++;
				}
			}

			if (mScreen.mHaveSensorsNow) {
                try {
                    safeAdd(mCustomMainLayout, mSpeedFrame, pos);
                    pos++;
                } catch (IndexOutOfBoundsException e) {
                    Logger.warn("issue adding mSpeedFrame to mCustomMainLayout trying pos {} size {}", pos,mCustomMainLayout.getChildCount());
                    safeAdd(mCustomMainLayout, mMenuControlLine);
                }
			}
			// Index where redoCustomViews inserts the screen's custom view, after the rows placed
			// so far. With control buttons, a separate lap row, sensors and no overlay: edit
			// controls 0, buttons 1, lap 2, speed frame 3, custom view 4.
			mScreenLayoutPos = pos;
			redoCustomViews();

			// bottom frame fills the rest of the screen, menu line goes below it
			int childCount = mCustomMainLayout.getChildCount();
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			this.mBottomFrame.setLayoutParams(param);
			
			this.mBottomFrame.setMinimumHeight(0);
			mMapView.setMinimumHeight(0);

			safeAdd(mCustomMainLayout, mBottomFrame, childCount);
			Logger.trace("Adding MenuControlLine at :{}", childCount + 1);
			safeAdd(mCustomMainLayout, mMenuControlLine, childCount + 1);
		} else {
			// landscape
			boolean bHorozSpeed;
			boolean bHorozMain;
			int leftPos;
			int pos;
			
			if (mCustomTopButtonsLayout != null) {
				mCustomTopButtonsLayout.removeAllViews();
			}
			
			if (mScreen.mHaveMainControlButtons) {
				safeAdd(mCustomTopButtonsLayout, mStartSensorsBt);
				safeAdd(mCustomTopButtonsLayout, mStartTripBt);
			}
			if (mScreen.mHaveLapButton) {
				safeAdd(mCustomTopButtonsLayout, mTripLapBt);
			}
			if (mScreen.mHaveMainControlButtons || mScreen.mHaveLapButton) {
				// In landscape, the lap button always shares the top button layout; there is no
				// separate lap row.
				safeAdd(mMainControlLine, mCustomTopButtonsLayout);
			}
			if (mScreen.mHaveWhatButtons) {
				safeAdd(mMainControlLine, mCustomBottomButtonsLayout);
			}

			boolean bothButtonGroups = mScreen.mHaveMainControlButtons && mScreen.mHaveWhatButtons;

			// place the main control line: over the speed frame, across the main layout or in the left pain
			if (mScreen.mOverlayMainControlButtons && mScreen.mHaveSensorsNow) {
				safeAdd(mSpeedFrame, mMainControlLine);
				leftPos = 0;
				pos = 1;
				bHorozMain = mScreen.mSensorsWide || (mScreen.mGroups.size() == 0)
						|| (!mScreen.mHaveBottomFrame);
			} else if (mScreen.mMainBtsWide || (mScreen.mGroups.size() == 0)
					|| (!mScreen.mHaveBottomFrame)) {
				safeAdd(mCustomMainLayout, mMainControlLine, 1);
				leftPos = 0;
				pos = 2;
				bHorozMain = true;
			} else {
				safeAdd(mLeftPain, mMainControlLine, 0);
				leftPos = 1;
				pos = 1;
				bHorozMain = false;
			}

			// place the speed frame in the left pain or across the main layout
			if (!mScreen.mSensorsWide && (mScreen.mGroups.size() != 0) && mScreen.mHaveBottomFrame) {
				safeAdd(mLeftPain, mSpeedFrame, leftPos);
				mHorizontalScreen = false;
				leftPos++;
				bHorozSpeed = false;
			} else {
				safeAdd(mCustomMainLayout, mSpeedFrame, pos);
				mHorizontalScreen = true;
				pos++;
				bHorozSpeed = true;
			}

			safeAdd(mCustomMainLayout, mHorizontalSplit, pos);
			pos++;
			// In landscape the custom view goes into the left pane after the control line and
			// speed frame placed there.
			mScreenLayoutPos = leftPos;
			redoCustomViews();

			// With no groups, the bottom frame alone fills the split's width.
			if (mScreen.mGroups.size() == 0) {
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				this.mBottomFrame.setLayoutParams(param);
				safeAdd(mHorizontalSplit, mBottomFrame);
				
				this.mBottomFrame.setMinimumHeight(0);
				mMapView.setMinimumHeight(0);
			} else {
				// Child order sets which side the map is on: the left pane before the bottom frame
				// unless the map is on the left.
				if (!mScreen.mMapIsLeft) {
					safeAdd(mHorizontalSplit, mLeftPain);
				}
				if (!mScreen.mHaveBottomFrame) {
					LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					if (mLeftPain != null) {
						mLeftPain.setLayoutParams(param2);
					}
				} else {
					// The split width follows the screen's percentage: with mMapPainPercentage 40,
					// the left pane gets weight 0.6 and the map frame 0.4.
					LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, (float) (100 - mScreen.mMapPainPercentage) / 100);
					if (mLeftPain != null) {
						mLeftPain.setLayoutParams(param2);
					}
					LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.MATCH_PARENT, (float) mScreen.mMapPainPercentage / 100);
					this.mBottomFrame.setLayoutParams(param3);
					safeAdd(mHorizontalSplit, mBottomFrame);
					// The observer is taken from the bottom frame and replaced when dead, because
					// calls on a dead ViewTreeObserver throw IllegalStateException.
					if (!mObserver.isAlive()) {
						mObserver = this.mBottomFrame.getViewTreeObserver();
					}
					// Registered again after every landscape layout that has a bottom frame.
					mObserver.addOnGlobalLayoutListener(mRightViewHeightMatcher);
				}
				if (mScreen.mMapIsLeft) {
					safeAdd(mHorizontalSplit, mLeftPain);
				}
			}

			// reset the size of the main buttons
			Resources resources = getResources();
			// getDimension already returns pixels, so the size is set as px to avoid scaling
			// twice.
			mStartSensorsBt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.bt_med));
			mStartTripBt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.bt_med));
			mTripLapBt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.bt_med));

			if (bHorozSpeed) {
				mSpeedLine.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams paramSh = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				mSpeedHrLine.setLayoutParams(paramSh);
				mPowerCadenceLine.setLayoutParams(paramSh);
			} else {
				mSpeedLine.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams paramSh = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				mSpeedHrLine.setLayoutParams(paramSh);
				mPowerCadenceLine.setLayoutParams(paramSh);
			}

			if (bHorozMain) {
				this.mMainControlLine.setOrientation(LinearLayout.HORIZONTAL);
				// When both button groups are shown in a row they share its width equally.
				if (bothButtonGroups ) {
					LinearLayout.LayoutParams paramSh = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					paramSh.gravity = Gravity.CENTER_VERTICAL;
					mCustomTopButtonsLayout.setLayoutParams(paramSh);
					mCustomBottomButtonsLayout.setLayoutParams(paramSh);
				} else {
					LinearLayout.LayoutParams paramSh = new LinearLayout.LayoutParams(

					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					paramSh.gravity = Gravity.CENTER_VERTICAL;
					mCustomTopButtonsLayout.setLayoutParams(paramSh);
					mCustomBottomButtonsLayout.setLayoutParams(paramSh);
				}
			} else {
				this.mMainControlLine.setOrientation(LinearLayout.VERTICAL);
				{
					LinearLayout.LayoutParams paramSh = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					paramSh.gravity = Gravity.CENTER_VERTICAL;
					mCustomTopButtonsLayout.setLayoutParams(paramSh);
					mCustomBottomButtonsLayout.setLayoutParams(paramSh);
				}
			}
            Logger.trace("Adding MenuControlLine at :{}",pos);
            try {
                safeAdd(mCustomMainLayout, mMenuControlLine, pos);
            } catch (IndexOutOfBoundsException e) {
                Logger.warn("issue adding mMenuControlLine to mCustomMainLayout trying pos {} size {}", pos,mCustomMainLayout.getChildCount());
                safeAdd(mCustomMainLayout, mMenuControlLine);
            }
        }

		// Visibility is applied after either orientation branch, so both share it.
		if (mScreen.mHaveSensorsNow) {
			mSpeedLine.setVisibility(View.VISIBLE);
		} else {
			mSpeedLine.setVisibility(View.GONE);
		}

		if (mScreen.mHaveBottomFrame) {
			this.mBottomFrame.setVisibility(View.VISIBLE);
		} else {
			this.mBottomFrame.setVisibility(View.GONE);
		}

		doSpeedFrameListeners();

		setButtonState();
		
		m_last_target = 0;
		if (mOsmv != null) {
			mOsmv.setRepositioning(false);
		}

	}

    /**
     * Reports and returns false when the screen or its file is null. Here it only decides whether
     * the file name is logged.
     */
    private boolean checkScreenValidity() {
        if (mScreen == null) {
            Logger.error("checkScreenValidity mScreen == Null");
            AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity","mScreen","checkScreenValidity",null);
            return false;
        }
        if (mScreen.mFile == null) {
            Logger.error("checkScreenValidity mScreen.mFile == Null");
            AnaliticsWrapper.unexpectedNullHandeler("DisplayActivity","mScreen.mFile","checkScreenValidity",null);
            return false;
        }
        return true;
    }

    /**
     * Inserts the screen's layout for the current sensors at mScreenLayoutPos, in the main layout
     * in portrait or the left pane in landscape. A view already at that index is kept; a null
     * layout removes mScreen.mLinear.
     */
    public void redoCustomViews() {
		ViewGroup customView = mScreen.getLayout(IpBikeApplication.getSenorFlags(), mFlipControlListener);

		LinearLayout customLayout;
		if (IpBikeApplication.isPortrait()) {
			customLayout = mCustomMainLayout;
		} else {
			customLayout = mLeftPain;
		}

		if (customLayout != null) {
			if (customView != null) {
				customView.setVisibility(ViewGroup.VISIBLE);
				int currentIndex = customLayout.indexOfChild(customView);
				if(currentIndex != mScreenLayoutPos) {
					Logger.trace("redoCustomViews moving view from :{} to :{}",customLayout.indexOfChild(customView),mScreenLayoutPos);
					safeAdd(customLayout, customView, mScreenLayoutPos);
				} else {
					// Updated label or such just keep the view.
					Logger.trace("redoCustomViews keeping view at index :{}",mScreenLayoutPos);
				}
			} else {
				Logger.trace("redoCustomViews removing view at index :{}",mScreenLayoutPos);
				customLayout.removeView(mScreen.mLinear);
			}
		}

	}
	public static void safeAdd(ViewGroup parent,View view) {
		if ((view == null) || (parent == null)) {
			return;
		}
		if (view.getParent() != null) {
			ViewGroup view_parent = (ViewGroup)view.getParent();
			view_parent.removeView(view);
		}
		parent.addView(view);
	}
	/**
	 * Detaches the view from any current parent first, because addView throws for a view that
	 * already has one. The index counts after that removal, so moving a view later within the same
	 * parent lands one slot further than before, and an index past the child count throws
	 * IndexOutOfBoundsException. A null parent or view does nothing.
	 */
	public static void safeAdd(ViewGroup parent,View view,int index) {
		if ((view == null) || (parent == null)) {
			return;
		}
		if (view.getParent() != null) {
			ViewGroup view_parent = (ViewGroup)view.getParent();
			view_parent.removeView(view);
		}
		parent.addView(view, index);
	}
	
	/**
	 * Saves the current screen before loading the previous file. At index 0 it wraps to the last
	 * file only while the service is on or a trip is active; otherwise it stays put. Wrapping
	 * needs mScreenFiles to be non-empty.
	 */
	void doPrevious() {
		if (mFileIndex > 0) {
			Logger.debug("previous from :{}",mScreen.mFile.getName());
			checkSaveScreen();
			mFileIndex--;
			mScreen.removeViews();
			mScreen.load(mScreenFiles.get(mFileIndex));
			switchDisplay(false);
			Logger.info("previous to :{}",mScreen.mFile.getName());
		} else if (IpBikeApplication.getMainState() == MyMainState.SERVICE_ON
				|| IpBikeApplication.getMainState() == MyMainState.TRIP_ACTIVE) {
			// wrap round to the last screen
			checkSaveScreen();
			mFileIndex = mScreenFiles.size() - 1;
			mScreen.removeViews();
			mScreen.load(mScreenFiles.get(mFileIndex));
			switchDisplay(false);
			if (mScreen.mFile != null) {
				Logger.info("nepreviousxt to :{}",mScreen.mFile.getName());
			}
		}
	}


    /**
     * Swaps to the other main layout, lays out the current screen in it and
     * flips to it animating in the given direction.
     */
	void switchDisplay(boolean forwards) {

		// Double buffering: the hidden one of the two main layouts becomes current and is filled
		// before the flip. It shows next when moving to _1 and previous when moving back to _0;
		// the forwards flag only picks the animations.
		int goForwards = 0;
		if (mCustomMainLayout == mCustomMainLayout_0) {
			mCustomMainLayout = mCustomMainLayout_1;
			goForwards = 1;
		} else {
			mCustomMainLayout = mCustomMainLayout_0;
		}

		positionDisplayFromScreen();
		setEditControls();
		setLineVisibility();
		SetupBottomFrame();

		if (forwards) {
			mCustomFlipper.setInAnimation(this, R.anim.in_right);
			mCustomFlipper.setOutAnimation(this, R.anim.out_left);
		} else {
			mCustomFlipper.setInAnimation(this, R.anim.in_left);
			mCustomFlipper.setOutAnimation(this, R.anim.out_right);
		}

		if (goForwards == 1) {
			mCustomFlipper.showNext();
		} else {
			mCustomFlipper.showPrevious();
		}

	}    
    
}
