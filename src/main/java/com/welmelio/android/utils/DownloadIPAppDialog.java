/*
 * Builds the message, title and buttons of a dialog that offers to fetch another app from an app
 * market, a website, both or neither. The constructors hand their arguments to the parent dialog.
 * set records market and website availability in fields first, because both the choice of message
 * wording and the set of buttons depend on them.
 */
package com.welmelio.android.utils;

import android.content.Context;

import org.openintents.distribution.DownloadAppDialog;
import org.openintents.distribution.MarketUtils;

public class DownloadIPAppDialog extends DownloadAppDialog {
    /**
     * True only when the download URL given to set is non-null and non-empty; it stays false until
     * set runs.
     */
    boolean mWebsiteAvailable = false;

    public DownloadIPAppDialog(Context context, final int appNameResource, final int packageNameResource,
            final int downloadWebsiteURLResource, final int messageResource) {
        super(context, appNameResource, packageNameResource, downloadWebsiteURLResource, messageResource);
    }

    public DownloadIPAppDialog(Context context, String appName, String packageName, String downloadWebsiteURL,
            String message) {
        super(context, appName, packageName, downloadWebsiteURL, message);
    }

    /**
     * Constructor without predefined content. Setup of content has to be done by
     * the caller.
     * 
     * @param context
     */
    public DownloadIPAppDialog(Context context) {
        super(context);
    }

    /**
     * Set content of dialog: message, title and buttons. The neutral button is
     * set up here as the cancel button.
     */
    @Override
    protected void set(final String message, final String appName, final String packageName,
            final String downloadWebsiteURL) {
        mDownloadAppName = appName;
        mDownloadPackageName = packageName;
        mDownloadWebsite = downloadWebsiteURL;
        mMarketAvailable = MarketUtils.isMarketAvailable(mContext, mDownloadPackageName);
        // An empty URL counts as no website, so neither the web wording nor the web button is
        // offered.
        mWebsiteAvailable = mDownloadWebsite != null && mDownloadWebsite.length() > 0;

        StringBuilder builder = new StringBuilder();
        builder.append(message);
        builder.append(" ");
        // Exactly one template is appended after the caller's message and a space. For example, a
        // market that is available with an empty URL selects the market-only wording.
        if (mMarketAvailable && mWebsiteAvailable) {
            builder.append(mContext.getString(R.string.welmelio_download_market_web_message, mDownloadAppName));
        } else if (mWebsiteAvailable) {
            builder.append(String.format(mContext.getString(R.string.welmelio_download_web_message), mDownloadAppName));
        } else if (mMarketAvailable) {
            builder.append(String.format(mContext.getString(R.string.welmelio_download_market_message),
                    mDownloadAppName));
        } else {
            builder.append(String.format(mContext.getString(R.string.welmelio_download_nothing_message),
                    mDownloadAppName));
        }
        mMessageText = builder.toString();

        setMessage(mMessageText);
        setTitle(mContext.getString(R.string.welmelio_download_title, mDownloadAppName));
        // Positive and negative buttons appear only for the sources that are available. With
        // neither source, only the cancel button remains, which matches the nothing-available
        // wording.
        if (mMarketAvailable) {
            setButton(BUTTON_POSITIVE, mContext.getText(R.string.welmelio_download_market), this);
        }
        if (mWebsiteAvailable) {
            setButton(BUTTON_NEGATIVE, mContext.getText(R.string.welmelio_download_web), this);
        }
        setButton(BUTTON_NEUTRAL, mContext.getText(android.R.string.cancel), this);
    }
}
