/*
 * Shows toasts with a view the caller supplies and keeps the latest one so KillToast can cancel
 * it; a new MakeToast replaces the kept toast without cancelling it.
 */
package com.welmelio.android.ipbike;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToastHelper {
    Toast mToast=null;
    
    private static final Logger Logger = LoggerFactory.getLogger(ToastHelper.class);
    
    
    public void MakeToast(Context ctx, String msg, int duration, TextView msgView) {
        mToast = Toast.makeText(ctx,msg,duration);
        mToast.setDuration(duration);
        mToast.setView(msgView);
        mToast.show();
    }
    
    public void ToastHelper() {
        
    }
    
    /**
     * A failure while reading back the text for the trace log, such as text that is not a String,
     * is only logged. The reference is still dropped, so a repeat call does nothing.
     */
    public void KillToast() {
        if ( mToast != null ) {
            mToast.cancel();
            try {
                TextView vi = (TextView) mToast.getView();
                String message = (String) vi.getText();
                Logger.trace( "canceling toast '{}'", message );
            } catch (Exception e) {
                Logger.warn( "KillToast() exception", e );
            }
            
            mToast = null;
        }
    }

}
