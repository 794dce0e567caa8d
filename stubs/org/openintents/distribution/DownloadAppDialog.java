package org.openintents.distribution;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welmelio.android.ipbike.R;

/**
 * Stand-in for the OpenIntents distribution library's DownloadAppDialog, which no registry
 * serves: tells that an app is needed and offers to get it from the app store (positive button)
 * or its website (negative button).
 */
public class DownloadAppDialog extends AlertDialog implements DialogInterface.OnClickListener {

    protected Context mContext;
    protected String mDownloadAppName;
    protected String mDownloadPackageName;
    protected String mDownloadWebsite;
    protected String mMessageText;
    protected boolean mMarketAvailable;

    public DownloadAppDialog(Context context, int appNameResource, int packageNameResource,
            int downloadWebsiteURLResource, int messageResource) {
        this(context, context.getString(messageResource), context.getString(appNameResource),
                context.getString(packageNameResource), context.getString(downloadWebsiteURLResource));
    }

    public DownloadAppDialog(Context context, String message, String appName, String packageName,
            String downloadWebsiteURL) {
        super(context);
        mContext = context;
        set(message, appName, packageName, downloadWebsiteURL);
    }

    /** Without content: the caller sets it up. */
    public DownloadAppDialog(Context context) {
        super(context);
        mContext = context;
    }

    protected void set(String message, String appName, String packageName, String downloadWebsiteURL) {
        mDownloadAppName = appName;
        mDownloadPackageName = packageName;
        mDownloadWebsite = downloadWebsiteURL;
        mMarketAvailable = MarketUtils.isMarketAvailable(mContext, packageName);
        mMessageText = message;
        setMessage(mMessageText);
        setTitle(mContext.getString(R.string.oi_download_title, appName));
        if (mMarketAvailable) {
            setButton(BUTTON_POSITIVE, mContext.getText(R.string.oi_download_market), this);
        }
        if (downloadWebsiteURL != null && downloadWebsiteURL.length() > 0) {
            setButton(BUTTON_NEGATIVE, mContext.getText(R.string.oi_download_web), this);
        }
        setButton(BUTTON_NEUTRAL, mContext.getText(android.R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = null;
        if (which == BUTTON_POSITIVE) {
            intent = MarketUtils.getMarketDownloadIntent(mDownloadPackageName);
        } else if (which == BUTTON_NEGATIVE) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mDownloadWebsite));
        }
        if (intent != null) {
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Nothing to show it with; the dialog just closes.
            }
        }
    }
}
