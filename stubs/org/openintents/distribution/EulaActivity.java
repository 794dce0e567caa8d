/*
 * Shows a licence dialog that cannot be cancelled, so only its two buttons close the activity;
 * accepting writes the preference synchronously before starting the held-back intent, when there
 * is one.
 */
package org.openintents.distribution;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welmelio.android.ipbike.R;

/**
 * Stand-in for the OpenIntents distribution library's licence-agreement screen, which no registry
 * serves. Accept stores the accepted setting and starts the intent that was held back; refuse
 * closes without it.
 */
public class EulaActivity extends Activity {

    public static final String EXTRA_LAUNCH_INTENT = "org.openintents.distribution.LAUNCH_INTENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
        new AlertDialog.Builder(this)
                .setTitle(R.string.oi_eula_title)
                .setMessage(getString(R.string.oi_eula_text, appName))
                .setCancelable(false)
                .setPositiveButton(R.string.oi_eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(EulaActivity.this).edit()
                                .putBoolean(DistributionLibrary.PREFERENCE_EULA_ACCEPTED, true).commit();
                        Intent launch = getIntent().getParcelableExtra(EXTRA_LAUNCH_INTENT);
                        if (launch != null) {
                            startActivity(launch);
                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.oi_eula_refuse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
