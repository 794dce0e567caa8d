/*
 * Handles an ACTION_VIEW link to a zip file. It shows the remote path and an editable local name,
 * then on a button press hands a download-and-unzip request to FileDownloadService and shows its
 * progress. onCreate decides whether the link is a map theme and, for other files, whether to
 * offer the external card; serviceDownload later picks a writable folder from that state and the
 * check box. Themes unzip into a theme directory named after the local name, replacing any
 * existing one, and on completion open SetMapsForgeFileActivity. Other files unzip into a maps
 * folder under the chosen base directory.
 */
package com.welmelio.android.ipbike.upload;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.IpBikeBaseActivity;
import com.welmelio.android.ipbike.R;
import com.welmelio.android.ipbike.SetMapsForgeFileActivity;
import com.welmelio.android.ipbike.map.IpStorageUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle download intent
 */
public class DownloadActivity extends IpBikeBaseActivity {
	private final static Logger Logger = LoggerFactory.getLogger(DownloadActivity.class);


    TextView     mUriView;

    TextView     mDownloadStatus;
    TextView     mDownloadFailMessage;
    Button       mDownloadButton;

    EditText     mLocalTargetView;
    CheckBox     mUseSdcard;
    LocalNameWatcher mLocalWatcher;

    /**
     * mRemotePath is the authority plus the path, with the scheme dropped; serviceDownload
     * rebuilds the URL from it and mScheme.
     */
    protected Uri mUri;
    protected String mRemotePath;
    protected String mScheme;
    /**
     * Starts as the last path segment without its extension, and is replaced by the edited text
     * when Download is pressed.
     */
    protected String mLocalTarget;
    /**
     * mSize and mEntryName are filled in by the download callbacks and are used only to build the
     * status text.
     */
    protected long   mSize;
    protected String mEntryName;

    protected boolean mIsTheme;

    /**
     * Index 0 is the primary external files dir and index 1 the first secondary one. Before KitKat
     * only index 1 is set.
     */
    File[] sdcard_dir ;
    
    /**
     * Exact, case-sensitive names of zips that count as themes even when they are served over http
     * or https.
     */
    protected String[] knowen_themes = {"Elevate4.zip","Elevate.zip","Lightning.zip","Voluntary.zip","OS-Style.zip" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug("onCreate");

        setContentView(R.layout.activity_download);
        mUriView=(TextView)findViewById(R.id.download_uri);

        mDownloadStatus=(TextView)findViewById(R.id.download_status);
        mDownloadStatus.setText("");
        mDownloadFailMessage=(TextView)findViewById(R.id.download_fail_msg);
        mDownloadFailMessage.setText("");

        mDownloadButton=(Button)findViewById(R.id.bt_download_now);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                doDownload();
            }
        });

        mLocalTargetView=(EditText)findViewById(R.id.local_target_name);

        mUseSdcard=(CheckBox)findViewById(R.id.use_sdcard_check_box);

        mEntryName = "";
        mSize = 0;
        sdcard_dir = null;

        Intent passedIntent = getIntent();
        String action = passedIntent.getAction();
        // Anything other than a VIEW intent carrying data closes the activity at once, so later
        // methods can rely on mUri, mRemotePath and mScheme being set.
        if ((null != action) && (Intent.ACTION_VIEW.equals(action)))
        {
            mUri = passedIntent.getData();
            if( null != mUri ) {
                mRemotePath = mUri.getAuthority()+mUri.getPath();
                
                mScheme = mUri.getScheme();

                mIsTheme= false;
                
                if( null != mScheme ) {
                    // Any scheme containing "mf-theme" marks a theme. http and https mark one only
                    // when the last segment matches an entry in knowen_themes.
                    if( mScheme.contains("mf-theme")) {
                        mIsTheme= true;
                    }
                    if( (mScheme.equals("http"))||(mScheme.equals("https")) ) {
                        // Special for ipbike a hard list  of known theme files.

                        // get the last part
                        String lp = mUri.getLastPathSegment();
                        if( null != lp ) {
                            
                            for(int i = 0; i < knowen_themes.length; i++) {
                                if(lp.equals(knowen_themes[i])) {
                                    mIsTheme = true;
                                }
                            }
                        }
                    }
                }
                Logger.info("mIsTheme {} uri :{}",mIsTheme,mUri);
                mLocalTarget = mUri.getLastPathSegment();
                
                if( null != mLocalTarget ) {
                    // Strips only the last extension, and only when the dot is not the first
                    // character: "Elevate.zip" becomes "Elevate", "a.b.zip" becomes "a.b", and
                    // ".zip" is kept whole.
                    int dot = mLocalTarget.lastIndexOf('.');
                    if( (dot>0) && (dot<mLocalTarget.length()) ) {
                        mLocalTarget = mLocalTarget.substring(0, dot);
                    }
                } else {
                    Logger.warn("mLocalTarget coming up null for uri {}",mUri);
                }

                Logger.debug("Remote Path :{}",mRemotePath);

                Logger.debug("Scheme :{} isTheme :{}",mScheme,mIsTheme);
                
                // Themes never go to the card, so the choice is hidden.
                if( mIsTheme ) {
                    mUseSdcard.setVisibility(View.GONE);
                } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                    sdcard_dir = getExternalFilesDirs(null  );
                    // A single entry means there is no secondary storage; entries in the array may
                    // themselves be null.
                    if((null == sdcard_dir)||(sdcard_dir.length <= 1)) {
                        mUseSdcard.setVisibility(View.GONE);
                    } else {
                        mUseSdcard.setVisibility(View.VISIBLE);
                        // Set the default check box to external if it is bigger than the internal.
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                            // A StatFs failure leaves that side at 0. A failure on the card side
                            // also hides the box and leaves it unchecked.
                            long internal_space = 0;
                            if( sdcard_dir[0] != null ) {
                                try {
                                    StatFs stats = new StatFs(sdcard_dir[0].getPath());
                                    internal_space = stats.getAvailableBytes();
                                } catch ( Exception e ) {
                               	    Logger.error("failed to get internal_space for '{}'",sdcard_dir[0].getPath());
                                }
                            }
                            long external_space = 0;
        
                            if( sdcard_dir[1] != null ) {
                                try {
                                   StatFs stats = new StatFs(sdcard_dir[1].getPath());
                                   external_space = stats.getAvailableBytes();
                                } catch ( Exception e ) {
                              	    Logger.error("failed to get external_space for '{}'",sdcard_dir[1].getPath());
                              	    mUseSdcard.setVisibility(View.GONE);
                                }
                            }
                            mUseSdcard.setChecked(external_space > internal_space);
                            Logger.info("Have external Sdcard. space {} internal space {}",external_space,internal_space );
                        } else {
                            mUseSdcard.setChecked(true);
                        }
                    }
                } else {
                    // Before KitKat only the primary external files dir is used. The hidden box is
                    // checked when that dir exists, so serviceDownload takes sdcard_dir[1];
                    // otherwise it falls through to other storage.
                    mUseSdcard.setVisibility(View.GONE);
                    sdcard_dir = new File[2];
                    sdcard_dir[1] = getExternalFilesDir(null);
                	if(sdcard_dir[1]!=null) {
                		mUseSdcard.setChecked(true);
                	}
                }
                mUriView.setText(mRemotePath );
                mLocalTargetView.setText(mLocalTarget);
                // The watcher is created after the initial text is set, so its constructor checks
                // the starting name and it then rechecks after each edit.
                mLocalWatcher = new LocalNameWatcher(mLocalTargetView, mLocalTarget);
                mLocalTargetView.addTextChangedListener(mLocalWatcher);
            } else {
                Logger.warn("DownloadActivity uri null");
                finish();
            }
        }   else{
            Logger.warn("DownloadActivity not got ACTION_VIEW got {}",action);
            finish();
        }
    }

    /**
     * Keeps the Download button label in step with whether a theme directory for the typed name
     * already exists, switching between the replace label and the plain one. m_clash records which
     * label is showing, so setText runs only on a change. The check runs for every download,
     * whether theme or not.
     */
    protected class LocalNameWatcher implements TextWatcher {
        private EditText mEditText;
        private String mValue;
        private boolean m_clash = false;

        public LocalNameWatcher(final EditText editText, final String value) {
            mEditText=editText;
            mValue = value;
          if (( IpBikeApplication.GetNewThemeDirectory( value,false)).exists()) {
                // warn
                m_clash = true;
                mDownloadButton.setText( getText(R.string.bt_download_and_replace ));
            } else {
                m_clash = false;
                mDownloadButton.setText( getText(R.string.bt_download_now ));
          }
       }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            // Clears any error shown on the field as soon as the user edits it.
            mEditText.setError(null);

            if (( IpBikeApplication.GetNewThemeDirectory( value,false)).exists()) {
                if( !m_clash ) {
                    // warn
                    mDownloadButton.setText( getText(R.string.bt_download_and_replace ));
                    m_clash = true;
                }
            } else {
                if( m_clash ) {
                    mDownloadButton.setText( getText(R.string.bt_download_now ));
                    m_clash = false;
                }
            }

            mValue = value;
        }

    }

    /**
     * Only themes move on from here: this starts SetMapsForgeFileActivity with the fixed data URI
     * theme_from_downloader and closes this screen. Non-theme downloads stay here showing
     * "Completed".
     */
    protected void doCompleted() {
        if( mIsTheme ) {
            Intent theme_intent = new Intent(Intent.ACTION_VIEW);
            theme_intent.setClass(mApp, SetMapsForgeFileActivity.class);
            theme_intent.setData(Uri.parse("theme_from_downloader"));
            startActivity(theme_intent);
            finish();
        }
    }

    protected void doDownload() {
        // Reads the edited name first, so the theme directory and the name check in
        // serviceDownload use what the user typed.
        mLocalTarget = mLocalTargetView.getText().toString();
        Logger.info("Will download :{}",mRemotePath);
        
        serviceDownload();

    }



    protected void serviceDownload() {
        String full_uri = ("https".equals(mScheme) ? "https://" : "http://")+mRemotePath;
        String temp_file_path = null;

        // Where to put the file.
        File base_dir = null;
        
        String unzip_name = null;

        // Get the file name part of the uri
        String name_only = mRemotePath.substring(mRemotePath.lastIndexOf( "/" )+1);

        // name_only is the text after the last '/' and becomes the temporary zip name. For a theme
        // the local name also becomes a directory name, so both must be a single plain path
        // component, or the request is abandoned with "Failed".
        if( !isPlainFileName(name_only) || (mIsTheme && !isPlainFileName(mLocalTarget)) ) {
            Logger.warn("Invalid file name :{} local target :{}",name_only,mLocalTarget);
            mDownloadStatus.setText( "Failed");
            return;
        }

        // Storage is tried in this order: the card dir when offered and checked, then
        // IpStorageUtils.getStorage(), then the app maps directory. Each later step runs only when
        // the earlier ones left no writable base_dir.
        boolean isWritable = false;
        if ((!mIsTheme) && (null != sdcard_dir) && (sdcard_dir.length > 1)) {
            // sdcard case
            if( mUseSdcard.isChecked() ) {
                base_dir = sdcard_dir[1];
            }
            if( (null!=base_dir) && (IpStorageUtils.isWritable(base_dir)) ) {
                Logger.debug("local_external_maps at : {}", base_dir.getPath());
                isWritable = IpStorageUtils.isWritable(base_dir);
                Logger.debug("base_dir is : {} isWritable : {}",base_dir.getAbsolutePath(), isWritable);
            }
        }
        if ((null == base_dir)||(!isWritable)) {
            base_dir = IpStorageUtils.getStorage();
            isWritable = IpStorageUtils.isWritable(base_dir);  
            Logger.info("base_dir is : {} isWritable : {}",base_dir.getAbsolutePath(), isWritable);
        }
                
        if ((null == base_dir)||(!isWritable)) {
            // store in app directory
            Logger.warn("base_dir null or not writable will go local");
            base_dir = IpBikeApplication.GetMapsDirectory();
            Logger.info("local base_dir is : {}",base_dir.getAbsolutePath());
        }

        // The zip is written to base_dir/name_only and extracted into base_dir/maps, or for a
        // theme into the theme directory for mLocalTarget.
        if( null != base_dir ) {
            temp_file_path = base_dir.getAbsolutePath()+"/"+name_only;
            if(mIsTheme) {
                unzip_name = IpBikeApplication.GetNewThemeDirectory(mLocalTarget,false).getAbsolutePath();
            } else {
                unzip_name =base_dir.getAbsolutePath()+"/maps";
            }
        }

        if( null != temp_file_path ) {
            Logger.debug("Temp file will be :{}",temp_file_path);
            Logger.debug("unzip_name will be :{}",unzip_name);

            FileDownloadService.DownloadRequest request = new FileDownloadService.DownloadRequest(full_uri,temp_file_path);

            // The zip is always unpacked and then deleted. Replacing existing content on a
            // conflict is requested only for themes.
            request.setRequiresUnzip(true);
            request.setDeleteZipAfterExtract(true);
            request.setUnzipAtFilePath(unzip_name);
            request.setDeleteCurrentOnConflict(mIsTheme);

            FileDownloadService.OnDownloadStatusListener listener =
            // create a listener for download status
            new FileDownloadService.OnDownloadStatusListener() {
                @Override
                public void onDownloadStarted() {
                    // mSize stays 0 until onDownloadSize has been called, so the byte count shows
                    // 0 before then.
                    mDownloadStatus.setText( "Downloading "+mSize +" bytes");
                    mDownloadFailMessage.setText("");
                }

                @Override
                public void onDownloadCompleted() {
                    mDownloadStatus.setText( "Completed");
                    mDownloadFailMessage.setText("");
                    doCompleted();
                }

                @Override
                public void onDownloadFailed(String errorMessage) {
                    mDownloadStatus.setText( "Failed");
                    if( null != errorMessage) {
                        mDownloadFailMessage.setText(errorMessage);
                    }
                }

                @Override
                public void onDownloadProgress(int progress) {
                    mDownloadStatus.setText( "Progress "+progress +"% of "+mSize+" bytes");
                    mDownloadFailMessage.setText("");
                }

                @Override
                public void onDownloadSize(long size) {
                    mSize = size;
                }

                @Override
                public void onUnzipProgress(int progress) {
                    // Uses the entry name stored by the latest onUnzipFile call.
                    mDownloadStatus.setText( "Unzip "+mEntryName +" "+progress+"%");
                    mDownloadFailMessage.setText("");
                }

                @Override
                public void onUnzipFile(String entryName) {
                    mEntryName = entryName;
                    mDownloadStatus.setText( "Unzip "+mEntryName +" 0%");
                    mDownloadFailMessage.setText("");
                }
            };
            
            FileDownloadService.FileDownloader fileDownloader = FileDownloadService.FileDownloader.getInstance(request, listener);
            fileDownloader.download(this);
        }
        
    }

    /**
     * Accepts only a single path component: it rejects null, empty, "." and "..", and any name
     * containing '/' or '\'. "a.zip" passes; "../a.zip" and "sub/a.zip" do not.
     */
    private static boolean isPlainFileName(String name) {
        return (null != name) && (name.length() > 0)
                && !name.equals(".") && !name.equals("..")
                && (name.indexOf('/') < 0) && (name.indexOf('\\') < 0);
    }

}
