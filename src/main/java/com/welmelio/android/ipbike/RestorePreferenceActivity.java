/*
 * Backs up and restores the app's two preference stores as a JSON text file. onResume reads the
 * intent's data string and starts a FileSelector for saving or loading. onActivityResult receives
 * the chosen URI, hands it to a save or load routine, then finishes. Saving writes the default
 * shared preferences under "user" and IpBikePrefs under "app", each as an array of objects holding
 * a key and a typed value. Loading reads the same layout back into both stores, re-roots stored
 * paths to this device and restarts the preference screen; the got_result flag stops the resume
 * that follows a selector result from opening another selection.
 */
package com.welmelio.android.ipbike;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestorePreferenceActivity extends  IpBikeBaseActivity {
	private static final Logger Logger = LoggerFactory.getLogger(RestorePreferenceActivity.class);

    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult to tell
     * a save result from a load result.
     */
    private static final int SAVE_SETTINGS = 1;
    private static final int LOAD_SETTINGS = 2;

    /**
     * Path fragment looked for both in the temp file path and in loaded string values, so stored
     * paths can be rebuilt for this device's storage root.
     */
    private static final String PATH ="com.welmelio.android.ipbike/files";

    /**
     * Set when any selector result arrives; onActivityResult runs before the resume that follows
     * it, so that resume sees true and finishes instead of opening the selector again.
     */
    private boolean got_result = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.trace("RestorePreferenceActivity");
	}

	/** Called when the activity becomes visible. */
	@Override
	protected void onResume() {
        super.onResume();

        // The action comes in as the intent's data string, "save_settings" or "load_settings"; a
        // null string, or any resume after a result, closes the activity, and any other string
        // starts nothing.
        Intent now = getIntent();
        String dataString = now.getDataString();

        // do we come here from a resume.
        if ((got_result) || (dataString == null)) {
            finish();
            return;
        }

        if (dataString.equals("save_settings")) {
            saveSettings();
        } else if (dataString.equals("load_settings")) {
            loadSettings();
        }
    }

    public void saveSettings() {

        // The proposed name carries the current date-time, so each save suggests a new file; a
        // null file means there is no location to offer, and no selector is shown.
        File fi = IpBikeApplication.GetSettingsSaveFile(".txt", "settings_backup_" + IpBikeApplication.getDateTimeFileExtension(), false);
        if (fi == null) {
            return;
        }

        if (fi != null) {
            String start_name = fi.getPath();
            Logger.info("saveSettings inital name :{}" , start_name);
            // The selector is started explicitly by class, so the PICK_FILE action only labels the
            // request; for saving it may create, delete and export files but not import.
            Intent intent = new Intent("org.openintents.action.PICK_FILE");
            intent.setClass(mApp, FileSelector.class);
            intent.setData(Uri.fromFile(fi));
            intent.putExtra("org.openintents.extra.TITLE", mCtxt.getString(R.string.title_save_settings));
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", true);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", false);
            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", true);

            intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY", "sSaveRestoreDirectory");
            intent.putExtra("FILE_EXTENSION", ".txt");

            startActivityForResult(intent, SAVE_SETTINGS);
            // Returns to onActivityResult
        }
    }

    public void loadSettings() {

        // Loading proposes the undated base name, unlike the date-stamped name used when saving.
        File fi = IpBikeApplication.GetSettingsSaveFile(".txt", "settings_backup", false);
        if (fi == null) {
            return;
        }

        Logger.info("loadSettings inital name :{}",fi.getPath());
        Intent intent = new Intent("org.openintents.action.PICK_FILE");
        intent.setClass(mApp, FileSelector.class);
        intent.setData(Uri.fromFile(fi));
        intent.putExtra("org.openintents.extra.TITLE",mCtxt.getString(R.string.title_load_settings));
        // For loading the selector may delete and import but not create or export, and its confirm
        // button shows the load menu label.
        intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_NEW", false);
        intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_DELETE", true);
        intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_IMPORT", true);
        intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_CAN_EXPORT", false);

        intent.putExtra("com.welmelio.android.ipbike.FileSelector.EXTRA_FILEMANAGER_DATA_KEY", "sSaveRestoreDirectory");
        intent.putExtra("org.openintents.extra.BUTTON_TEXT",getString(R.string.menu_load));
        intent.putExtra("FILE_EXTENSION", ".txt");

        startActivityForResult(intent, LOAD_SETTINGS);

        // Returns to onActivityResult
    }

    /**
     * Receives results from the file selector activity
     *
     * param requestCode
     *            1 = save , 2= load
     *
     * param data
     *            the selected file uri
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set before the failure check as well, so the resume that follows a cancelled selection
        // also finishes.
        got_result = true;
        Logger.info("RestorePreferenceActivity onActivityResult resultCode :{} data :{}", resultCode, data);

        // See if we got what we need and we are OK to go.
        if ((resultCode != RESULT_OK) || (data == null)) {
        	Logger.info("not OK so will finish");
            finish();
            return;
        }
        Uri luri = data.getData();
        if (luri != null) {
            String lurip = luri.getPath();
            if (lurip != null) {
                switch (requestCode) {
                    case LOAD_SETTINGS:
                        // Loads always use a plain File built from the URI path, whatever the
                        // scheme.
                        File fi = new File(lurip);
                        doLoadSettings(fi);
                        finish();
                        break;
                    case SAVE_SETTINGS:
                        // A content URI is written through the content resolver; any other scheme
                        // is treated as a file path.
                        if (luri.getScheme().equals("content")) {
                            doSaveSettings(luri);
                        } else {
                            fi = new File(lurip);
                            doSaveSettings(fi);
                        }
                        finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void doLoadSettings(File file) {
    	    
           if (file != null) {
               Logger.info("RestorePreferenceActivity file doLoadSettings :{}", file.getName());
               FileInputStream in_stream = null;
               try {
                   // If the file cannot be opened the error is reported and in_stream stays null,
                   // so the method ends with nothing changed.
                   in_stream = new FileInputStream(file);
               } catch (FileNotFoundException e) {
                   AnaliticsWrapper.caughtExceptionHandeler(e, "RestorePreferenceActivity", "doLoadSettings", null);
               }
               if (in_stream != null) {
                   try {

                	   JsonReader jreader = new JsonReader(new InputStreamReader(in_stream, "UTF-8"));

                	   // Both stores are edited side by side, and the editors are applied only
                	   // after the whole document has parsed; a caught exception returns before
                	   // apply, leaving both stores as they were. Keys absent from the file are
                	   // kept, since nothing is cleared first.
                	   SharedPreferences user_prefs = PreferenceManager.getDefaultSharedPreferences(this);
                	   SharedPreferences app_prefs = getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);

                	   SharedPreferences.Editor user_editor = user_prefs.edit();
                	   SharedPreferences.Editor app_editor = app_prefs.edit();

                	   // Points at the editor of whichever store the current top-level name
                	   // selects.
                	   SharedPreferences.Editor editor = null;

                	   // The temp file is made only for its path, which shows where this device
                	   // keeps the app's files and so yields base_path.
                	   File baseDir = IpBikeApplication.GetNewTempFile(".txt", "test");                       

                	   String base_dir =  baseDir.getAbsolutePath();
                	   // For example, a temp path of
                	   // /storage/emulated/0/com.welmelio.android.ipbike/files/x.txt gives
                	   // base_path /storage/emulated/0/.
                	   int ind = base_dir.indexOf(PATH);
                	   // /storage/emulated/0/com.welmelio.android.ipbike
                	   // Without PATH in the temp path (internal storage) paths are loaded unchanged.
                	   String base_path =  (ind >= 0) ? base_dir.substring(0, ind) : null;


                	   // Expects the layout doSaveSettingsStream writes:
                	   // {"user":[{"key":k,"Boolean":v},...],"app":[...]}.
                	   jreader.beginObject();

                	   while (jreader.hasNext()) {
                		   boolean ok=true;

                		   String name = jreader.nextName();
                		   if (name.equals("user")) {
                			   editor = user_editor;
                		   } else if (name.equals("app")) {
                			   editor = app_editor;
                		   } else {
                			   Logger.warn("RestorePreferenceActivity unrecognised :{}",name);
                			   // An unknown top-level name has its whole value skipped and ok is
                			   // cleared, so no array is read for it.
                			   jreader.skipValue();
                			   ok = false;
                		   }                
                		   // A null section is skipped, so {"user":null} loads nothing into the
                		   // user store.
                		   if (ok && (jreader.peek() != JsonToken.NULL)) {
                			   jreader.beginArray();
                			   while (jreader.hasNext()) {
                				   jreader.beginObject();
                				   // key resets to empty for each entry; "key" must come before
                				   // the typed value or that value is stored under the empty key,
                				   // and the writer always emits it first.
                				   String key = "";
                				   Object value;
                				   while (jreader.hasNext()) {
                					   name = jreader.nextName();
                					   if (name.equals("key")) {
                						   key = jreader.nextString();
                					   } else if (name.equals("Boolean")) {
                						   value = jreader.nextBoolean();
                						   editor.putBoolean(key, (Boolean)value);
                					   } else if (name.equals("Integer")) {
                						   value = jreader.nextInt();
                						   editor.putInt(key, (Integer)value);
                					   } else if (name.equals("String")) {
                						   value = jreader.nextString();

                						   // check for prefixes that are not right
                						   if ((base_path != null) && ((String)value).contains(PATH)) {                                                            
                							   Logger.info("'{}' ori value '{}'", key, value);
                							   // Only the part from PATH onwards is kept and
                							   // re-rooted on this device. For example,
                							   // /mnt/sdcard/com.welmelio.android.ipbike/files/maps
                							   // becomes base_path plus
                							   // com.welmelio.android.ipbike/files/maps.
                							   int iend = ((String)value).indexOf(PATH);
                							   String loaded_base_path = ((String)value).substring(iend); 
                							   value = base_path + loaded_base_path;
                							   Logger.info("'{}' new value '{}'", key, value);
                						   }
                						   editor.putString(key, (String)value);
                					   } else if (name.equals("Long")) {
                						   value = jreader.nextLong();
                						   editor.putLong(key, (Long)value);
                					   } else if (name.equals("Float")) {
                						   // JSON numbers carry no float type, so the value is
                						   // read as a double and narrowed to float.
                						   value = (float)jreader.nextDouble();
                						   editor.putFloat(key, (Float)value);
                					   } else {
                						   Logger.warn("PlotItemPreferences unrecognised :{}",name);
                						   // Unknown field names inside an entry are skipped
                						   // without ending the entry.
                						   jreader.skipValue();
                					   }
                				   }
                				   jreader.endObject();
                			   }
                			   jreader.endArray();
                		   } else {
                			   Logger.warn("PlotItemsHolder unrecognised :{}",name);
                			   jreader.skipValue();
                		   }
                	   }

                	   jreader.endObject();
                	   jreader.close();

                	   // Reached only when parsing finished without a caught exception.
                	   SharedPreferencesCompat.apply(user_editor);
                	   SharedPreferencesCompat.apply(app_editor);

                   } catch (UnsupportedEncodingException e) {
            		   e.printStackTrace();
            		   AnaliticsWrapper.caughtExceptionHandeler(e, "RestorePreferenceActivity", "doLoadSettings", null);
            		   return;
            	   } catch (IllegalStateException e) {
                       e.printStackTrace();
                       AnaliticsWrapper.caughtExceptionHandeler(e, "RestorePreferenceActivity", "doLoadSettings", null);
                       return;
                   } catch (IOException e) {
            		   e.printStackTrace();
                   	   AnaliticsWrapper.caughtExceptionHandeler(e, "RestorePreferenceActivity", "doLoadSettings", null);
            		   return;
            	   }

                   Logger.info("restart preferences");
                   // After a load the preference screen is reopened so it shows the loaded values.
                   Intent headerIntent = new Intent().setClass(this, PreferencesFromXml.class);


                   // Transitions are suppressed both before and after finish so the switch to the
                   // preference screen shows no animation.
                   overridePendingTransition(0, 0);

                   headerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                   // CLEAR_TOP removes activities above an existing preference screen in the task
                   // instead of stacking another copy on top.
                   headerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                   finish();
                   overridePendingTransition(0, 0);
                   startActivity(headerIntent);

               }
           }
       }

    private void doSaveSettings(Uri u) {
    	if (u != null) {
    		String fi_name = "";

    		try {
    			// get a stream using the URI
    			OutputStream out_stream = getContentResolver().openOutputStream(u);
    			// The display name is used only in log lines and error reports.
    			fi_name = FileSelector.getSAFName(this, u);
    			Logger.info("RestorePreferenceActivity file doSaveSettings :{}" ,fi_name);

    			// doSaveSettingsStream closes this stream through its JsonWriter once both
    			// sections are written.
    			doSaveSettingsStream(out_stream);

    		} catch (IOException e) {
    			Logger.error("doSaveSettings error :{}",fi_name, e);
    			AnaliticsWrapper.caughtExceptionHandeler(e, "RestorePreferenceActivity", "doSaveSettings", new String[]{"fi :"+fi_name});
    		}

    	} else {
    		Logger.error("RestorePreferenceActivity::doSaveSettings uri null.");            
    	}
       
    }

    private void doSaveSettings(File output_file) {
        if (output_file != null) {
            Logger.info("RestorePreferenceActivity file doSaveSettings :{}", output_file.getName());

            FileOutputStream out_stream = null;

            try {
                // If the file cannot be opened, out_stream stays null and doSaveSettingsStream
                // writes nothing.
                out_stream = new FileOutputStream(output_file);
            } catch (FileNotFoundException e) {
                Logger.error("RestorePreferenceActivity::doSaveSettings out_stream error", e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "RestorePreferenceActivity", "doSaveSettings", null);
            }

            doSaveSettingsStream(out_stream);

        } else {
            Logger.error("RestorePreferenceActivity::doSaveSettings file null.");
        }
    }

    private void doSaveSettingsStream(OutputStream out_stream) {

    	// Reads the same two stores doLoadSettings fills, so a saved file loads back into the
    	// stores it came from.
    	SharedPreferences user_prefs = PreferenceManager.getDefaultSharedPreferences(this);
   	    SharedPreferences app_prefs = getSharedPreferences("IpBikePrefs", Context.MODE_PRIVATE);

    	if (out_stream != null) {
    		try {

    			OutputStreamWriter out_writer = new OutputStreamWriter(out_stream, "UTF-8");

    			JsonWriter json_writer = new JsonWriter(out_writer);
        		// The two-space indent only makes the file readable; the loader ignores
        		// whitespace.
        		json_writer.setIndent("  ");
        		json_writer.beginObject();

        		// The loader picks the store by section name, not by position, so this order is
        		// not required for restoring.
        		writeJsonPrefs(json_writer, user_prefs, "user");
        		writeJsonPrefs(json_writer, app_prefs, "app");

        		json_writer.endObject();
        		// Closing the JsonWriter flushes the UTF-8 writer and closes the output stream
        		// under it.
        		json_writer.close();

    		} catch (UnsupportedEncodingException e) {
                Logger.error("PlotItemsHolder::doSaveSettings error", e);
                AnaliticsWrapper.caughtExceptionHandeler(e, "RestorePreferenceActivity", "doSaveSettings", null);
    		}catch (IOException e) {
    			Logger.error("PlotItemsHolder::doSaveSettings error", e);
    			AnaliticsWrapper.caughtExceptionHandeler(e, "RestorePreferenceActivity", "doSaveSettings", null);
    		}
    	}
    }

	/**
	 * Writes one named array with an object per saved key, the key first and then the value under
	 * its Java type name. A value of any other type, such as a string set, gives an object holding
	 * only the key. Entry order follows getAll and is not fixed.
	 */
	private void writeJsonPrefs(	JsonWriter json_writer,
									SharedPreferences prefs, String preftype)
			throws IOException {

		json_writer.name(preftype);
		json_writer.beginArray();
		
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			
			if (keyOktoSave(key)) {
				json_writer.beginObject();

				json_writer.name("key").value(key);
				if (value instanceof Boolean) {
					json_writer.name("Boolean").value((Boolean)value);
				} else if (value instanceof Integer) {
					json_writer.name("Integer").value((Integer)value);	        				    			
				} else if (value instanceof String) {
					json_writer.name("String").value((String)value);
				} else if (value instanceof Long) {
					json_writer.name("Long").value((Long)value);
				} else if (value instanceof Float) {
					json_writer.name("Float").value((Float)value);
				}
				json_writer.endObject();
			}
		}
		json_writer.endArray();
    }
	
	// Keys holding passwords, tokens or wheel revolution counts are not saved.
	private boolean keyOktoSave(String key) {
		// Each test is a case-sensitive substring match anywhere in the key, so "WheelRevs" in the
		// middle of a key also excludes it.
		if (key.contains("_password")) {	
			return false;
		}
		
		if (key.contains("_token")) {	
			return false;
		}
		if (key.contains("WheelRevs")) {	
			return false;
		}		
		

		return true;
	}

}
