package com.welmelio.android.ipbike;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.welmelio.android.utils.AnaliticsWrapper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpBikePrefsProvider extends ContentProvider {

  static private final Logger Logger = LoggerFactory.getLogger(IpBikePrefsProvider.class);

  public static final String VALUE = "value";

  public static final String USER_TABLE_NAME = "user";
  public static final String INTERNAL_TABLE_NAME = "internal";

  public static final String AUTHORITY="com.welmelio.android.ipbikeprefs";
  public static final Uri CONTENT_URI_PREFS_USER = Uri.parse("content://"+AUTHORITY+"/"+USER_TABLE_NAME);
  public static final Uri CONTENT_URI_PREFS_INTERNAL = Uri.parse("content://"+AUTHORITY+"/"+INTERNAL_TABLE_NAME);

  private static final int PREFS_USER_ID = 1;
  private static final int PREFS_INTERNAL_ID = 2;

  private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  private static HashMap<String, String> sPrefsProjectionMap;

  static {
      sUriMatcher.addURI(AUTHORITY, USER_TABLE_NAME+"/*", PREFS_USER_ID);
      sUriMatcher.addURI(AUTHORITY, INTERNAL_TABLE_NAME+"/*", PREFS_INTERNAL_ID);

      sPrefsProjectionMap = new HashMap<String, String>();
      sPrefsProjectionMap.put(VALUE, VALUE);

  }

  private Context mCtx;

  @Override
  public boolean onCreate() {
      Context ctx = getContext();

      Logger.debug("IpBikePrefsProvider onCreate");

      // The context is kept for query, which needs it to open either preference store.
      mCtx = ctx;

      return true;
  }

  @Override
public synchronized Cursor query(Uri uri, String[] projection, String selection,
          String[] selectionArgs, String sortOrder) {

      String sortOrderArg ;
      SharedPreferences mPrefs;
      // An unknown URI throws before the try block, so the IllegalArgumentException reaches the
      // caller instead of turning into a null return.
      int match = sUriMatcher.match(uri);

      switch (match) {
      case PREFS_USER_ID:

          mPrefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
          sortOrderArg = uri.getPathSegments().get(1);
          break;

      case PREFS_INTERNAL_ID:

          mPrefs = mCtx.getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);
          sortOrderArg = uri.getPathSegments().get(1);
          break;

      default:
          Logger.warn("IpBikePrefsProvider query Unknowen URI :{}",uri);
          // If we were passed an illegal URI, then it's a mistake on our part. Fail fast.
          throw new IllegalArgumentException("Unknown URI " + uri);
      }

      try {
          // Checking contains first makes a missing key return null rather than an empty cursor.
          if(mPrefs.contains(sortOrderArg)) {
              Map<String, ?> prefs = mPrefs.getAll();
              MatrixCursor ret = new MatrixCursor(new String[] { VALUE }, 1);
              Object value = prefs.get(sortOrderArg);
              Logger.debug("IpBikePrefsProvider::query found id :{} got :{}",sortOrderArg,value.toString());
              // Cursors have no boolean getter, so a Boolean becomes Integer 1 or 0 and callers
              // read it with getInt; all other types are stored unchanged.
              ret.addRow(new Object[] {
                 value instanceof Boolean ? Integer.valueOf(((Boolean)value) ? 1 : 0) : value
              });
              return ret;
          }
          Logger.debug("IpBikePrefsProvider::query Failed to find id :{}",sortOrderArg);
          return null ;

      } catch (Exception ex) {
          // Any failure is logged and reported, then returns null, so to the caller it looks the
          // same as a missing key.
          Logger.error("IpBikePrefsProvider::query :{}",uri.toString(),ex);
          AnaliticsWrapper.caughtExceptionHandeler(ex, "IpBikePrefsProvider", "query", new String[] { "uri :" + uri });
          return null;
      }
  }

  @Override
public String getType(Uri uri)
  {
      Logger.debug("IpBikePrefsProvider getType()");
      switch (sUriMatcher.match(uri)) {
      case PREFS_USER_ID:
      case PREFS_INTERNAL_ID:
          // Both tables return the same item MIME type because each URI names exactly one value.
          return "vnd.android.cursor.item/vnd." + AUTHORITY;
      default:
          throw new IllegalArgumentException("IpBikePrefsProvider getType Unknown URI :" + uri);
      }
  }

  /**
   * Insert Disabled
   */
  @Override
public synchronized Uri insert(Uri uri, ContentValues initialValues)
  {
      /*
       * Disabled
       */
      Logger.error("IpBikePrefsProvider is read only insert not possible :{}",uri);
      throw new SQLException("IpBikePrefsProvider is read only insert not possible :" + uri);
  }

  /**
   * Delete Disabled
   */
  @Override
public synchronized int delete(Uri uri, String where, String[] whereArgs) {
      /*
       * Disabled
       */
      Logger.error("IpBikePrefsProvider is read only delete not possible :{}" ,uri);
      throw new SQLException("IpBikePrefsProvider is read only delete not possible :" + uri);
  }
  /**
   * Update Disabled
   */
  @Override
public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
      /*
       * Disabled
       */
      Logger.error("IpBikePrefsProvider is read only update not possible :{}",uri);
      throw new SQLException("IpBikePrefsProvider is read only update not possible :" + uri);
  }

}
