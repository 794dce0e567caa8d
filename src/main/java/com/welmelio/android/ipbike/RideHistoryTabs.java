/*
 * Hosts four ride-history screens as tabs, each an activity started from an Intent: totals, all
 * rides, the saved selection and the selection form. onCreate applies the language and hints,
 * inflates the tab layout and adds the tabs in that order, each with a custom indicator view
 * showing its label. onPause stores the current tab index in IpBikePrefs and onResume restores it,
 * defaulting to index 1, the all-rides tab.
 */
package com.welmelio.android.ipbike;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welmelio.android.utils.SharedPreferencesCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RideHistoryTabs extends TabActivity {

	private TabHost mTabHost;

    private static final Logger Logger = LoggerFactory.getLogger(RideHistoryTabs.class);

    
    private void setupTabHost() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before any tab is added, because the TabHost is found with
        // findViewById.
        mTabHost.setup();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

        IpBikeApplication.doLanguage(this);
        HintsManager.DoHints(this,3);
		
		setContentView(R.layout.custom_tabview);

		setupTabHost();

	    // Dividers are drawn only between tabs, using the tab_divider drawable.
	    mTabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
	    mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

	    // Stand alone Totals.
		setupTab(R.string.tab_totals, new Intent(this, RideHistoryListBikes.class));

		// Stand alone all.
		setupTab(R.string.tab_all_rides, new Intent(this, RideHistoryList.class));

		// Only the selected ones, but with all actions and summing options.
		setupTab(R.string.tab_selected, new Intent(this, RideHistoryListSelected.class));

		setupTab(R.string.tab_selection, new Intent(this, RideHistorySelector.class));	    

	}

	private void setupTab(int label_res, Intent aIntent) {
		View tabview = createTabView(mTabHost.getContext(), getString(label_res));
		// The label text also serves as the tab spec's tag.
		TabHost.TabSpec setContent = mTabHost.newTabSpec(getString(label_res)).setIndicator(tabview)
		                  .setContent(aIntent);
		mTabHost.addTab(setContent);
		
	}
	
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		Logger.debug("Setting up tab name :{}", text);
		tv.setText(text);
		return view;
	}
	
	@Override
    protected void onPause() {
		SharedPreferences settings = getSharedPreferences("IpBikePrefs" , Context.MODE_PRIVATE);	    	    
	    SharedPreferences.Editor mEditor = settings.edit();
	    // The index follows the order the tabs were added, 0 for totals through 3 for the
	    // selection form.
	    mEditor.putInt("RideHistory_last_tab", mTabHost.getCurrentTab());		  
	    SharedPreferencesCompat.apply(mEditor);

	    super.onPause();
	}
	
	@Override
    protected  void onResume() {
		SharedPreferences settings = getSharedPreferences("IpBikePrefs" , Context.MODE_PRIVATE);
		// With no index saved yet, 1 opens the all-rides tab.
		int mLastTab = settings.getInt("RideHistory_last_tab", 1);
		mTabHost.setCurrentTab(mLastTab);		

		super.onResume();
	}
}
