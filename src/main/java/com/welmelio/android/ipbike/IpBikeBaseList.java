/*
 * Base activity for list screens that finds its own ListView by the android.R.id.list id, sends
 * item clicks to an overridable onListItemClick, and shows or hides the android.R.id.empty view by
 * adapter count. onCreate builds the application reference, a Messenger around an IncomingHandler,
 * and a ServiceTalker. onResume registers that Messenger with the service and onPause unregisters
 * it, so service messages reach the handler only while the screen is resumed. Options menus are
 * handed to the application object. List scroll state is saved to the bundle, held in mListState,
 * applied once on the next onResume, and then cleared.
 */
package com.welmelio.android.ipbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welmelio.android.utils.APMDialog;
import com.welmelio.android.utils.APMVersionDialog;
import com.welmelio.android.utils.AnaliticsWrapper;

import org.openintents.distribution.DistributionLibraryActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IpBikeBaseList extends DistributionLibraryActivity {
    
  private static final Logger Logger = LoggerFactory.getLogger(IpBikeBaseList.class);

  // Intent extras for showing/hiding menus
  public static final String EXTRA_CAN_DO_PREVIOUS = "CAN_DO_PREVIOUS";
  public static final String EXTRA_CAN_DO_NEXT     = "CAN_DO_NEXT";

  // Result for menu options
  private static final int RESULT_CODE_BASE_OPTION = Activity.RESULT_FIRST_USER;
  /**
   * Both codes sit above Activity.RESULT_FIRST_USER, so they cannot collide with RESULT_OK or
   * RESULT_CANCELED; with RESULT_FIRST_USER at 1 they are 2 and 4.
   */
  public static final int RESULT_CODE_PREVIOUS = RESULT_CODE_BASE_OPTION + 1;
  public static final int RESULT_CODE_NEXT     = RESULT_CODE_BASE_OPTION + 3;

  protected IpBikeApplication mApp;
  protected Activity mCtxt;
  protected Messenger mMessenger;
  protected ServiceTalker mServiceTalker = null;

  protected static final String LIST_STATE = "listState" ;
  /**
   * Pending scroll state read back from the bundle; null means there is nothing to apply on the
   * next onResume.
   */
  protected Parcelable mListState            = null;
  /**
   * Filled lazily by getListView and not reset afterwards.
   */
  private ListView mListView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mCtxt = this;
      IpBikeApplication.doLanguage(this);
      
      mApp = ((IpBikeApplication) getApplicationContext());

      // Create the Messenger for the IncomingHandler
      mMessenger = new Messenger(new IncomingHandler());
      mDistribution.setFirst(100,100);

      mServiceTalker  = new ServiceTalker(this);

  }

  /**
   * Runs on the thread whose looper created it and receives whatever the service sends through
   * mMessenger.
   */
  protected class IncomingHandler extends Handler {
      @Override
      public void handleMessage(Message msg) {
          switch(msg.what) {
          case 75: // toast message from the service
              // The sender must put a Bundle in obj with a "string" entry; the text is passed on
              // to the application to show.
              Bundle values = (Bundle) msg.obj;
              String toastStr = values.getString("string");
              mApp.talkingToast(toastStr,false);
              break;
          default:
              super.handleMessage(msg);
          }
      }
  }

  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      return mApp.onCreateOptionsMenu(this,menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      return mApp.onOptionsItemSelected(this,item);
  }
  
  @Override
  protected void onDestroy() {
      super.onDestroy();
  }
  
  @Override
  protected void onPause() {
      super.onPause();
      // Unregistering the Messenger here pairs with registering it in onResume, so the service
      // does not message a paused screen.
      mServiceTalker.onPause();
      mApp.onPause();
      mServiceTalker.unRegisterCurentActivity();
  }

  @Override
  protected void onResume() {
      super.onResume();
      mServiceTalker.onResume();
      mServiceTalker.registerCurentActivity(mMessenger);
      mApp.onResume();
      // The flag is static and is set when the dialog is built in onCreateDialog, so once the
      // warning has been created, later resumes of any subclass skip the SD card check.
      if (!IpBikeApplication.sDoneNoSDWarning) {
          if (!IpBikeApplication.CheckSdCard()) {
              Logger.info("About to show no SD Card dialog");
              // no sdcard dialog
              showDialog(IpBikeApplication.NO_SD_CARD);
          }
      }

      // Android calls onRestoreInstanceState before onResume, so a restored state is applied here.
      // Clearing it afterwards stops later resumes from jumping back to the old scroll position.
      if( mListState != null)
          getListView().onRestoreInstanceState(mListState);
      mListState = null;
  }

  @Override
  protected void onStart() {
        super.onStart();
        AnaliticsWrapper.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnaliticsWrapper.onEndSession(this);
    }

    @Override
  protected void onSaveInstanceState(Bundle state) {
      
      super.onSaveInstanceState(state);
      // The assignment also keeps the saved state in mListState as well as writing it to the
      // bundle.
      state.putParcelable(LIST_STATE, mListState = getListView().onSaveInstanceState());

  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        mListState = state.getParcelable(LIST_STATE);

  }
  @Override
  protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      switch(id) {
      case IpBikeApplication.APM_DIALOG:
          dialog = new APMDialog(this);
          break;
      case IpBikeApplication.KEY_DIALOG:
          dialog = new KeyDialog(this);
          break;
      case IpBikeApplication.NO_SD_CARD:
          // Marked as done as soon as the dialog is built, before the user dismisses it.
          IpBikeApplication.sDoneNoSDWarning = true;
          builder.setMessage(R.string.no_sd_card_msg)
                 .setCancelable(false)
                 .setTitle(R.string.no_sd_card_title)
                 .setPositiveButton(R.string.bt_ok,
                                           new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int id) {
                 // dismiss dialog
             }
         });
          dialog = builder.create();
          break;
      case IpBikeApplication.APM_VERSION_DIALOG:
          dialog = new APMVersionDialog(this);
          break;
      default:
          dialog = super.onCreateDialog(id);
      }
      return dialog;
  }


  /**
   * Visibility of the empty view is decided only here, from the adapter's count at this moment.
   * Later changes in the data do not update it unless this method is called again.
   */
  protected void setListAdapter(ListAdapter adapter) {
      getListView().setAdapter(adapter);
      getListView().setOnItemClickListener( new AdapterView.OnItemClickListener()
      {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position,
                  long id)
          {
              onListItemClick( (ListView) parent, view, position, id);
          }
      }
  );
      View empty = findViewById( android.R.id.empty);
      if( empty != null)
      {
          if( adapter.getCount() > 0)
          {
              empty.setVisibility(View.GONE);
          }
          else {
              empty.setVisibility(View.VISIBLE);
          }
      }
  }

  /**
   * ListView wraps its adapter in HeaderViewListAdapter when headers or footers are added.
   * Unwrapping it returns the adapter that was passed to setListAdapter.
   */
  protected ListAdapter getListAdapter() {
      ListAdapter adapter = getListView().getAdapter();

      if (adapter instanceof HeaderViewListAdapter) {
          return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
      } else {
          return adapter;
      }
  }

  /**
   * Does nothing by default; subclasses override it to react to the click forwarded from
   * setListAdapter.
   */
  protected void onListItemClick(ListView l, View v, int position, long id) {
  }

  /**
   * Returns null until the content view holds a view with that id. Because the cache check is on
   * null, a later call retries the lookup.
   */
  protected ListView getListView() {
      if( mListView == null)
      {
          mListView = (ListView) findViewById( android.R.id.list);
      }
      return mListView;
  }
}
