/*
 * Connects a client, such as a screen, to the main background service using Android's Messenger
 * IPC. doBindService starts the bind, and once the connection arrives the client registers its
 * reply Messenger with the service, so replies reach whatever registerCurentActivity stored.
 * sendSimpleMessage forwards commands only while the service Messenger exists. doUnbindService
 * unregisters first and then unbinds, and onResume and onPause tie the bind to the host's
 * lifecycle.
 */
package com.welmelio.android.ipbike;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceTalker  {

    private static final Logger Logger = LoggerFactory.getLogger(ServiceTalker.class);

    /**
     * Null until onServiceConnected runs and again after a disconnect or unbind; the sending
     * methods use this null as "not connected".
     */
    protected Messenger mServiceTo = null;
    /**
     * Set as soon as bindService is requested, before any connection arrives, so doUnbindService
     * may unbind while mServiceTo is still null.
     */
    protected boolean mIsBound;

    protected Context mCtxt = null;

    public ServiceTalker(Context ctxt) {
        mCtxt = ctxt;
        mServiceTo = null;
        mIsBound = false;
        mMessenger = null;
    }

    // Service to talk to
    protected ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.trace("onServiceConnected");
            mServiceTo = new Messenger(service);
            try {
                // 1: register this client with the service
                Message msg = Message.obtain(null, IpBikeMainService.MSG_REGISTER_CLIENT);
                // mMessenger is read at connect time, so registerCurentActivity must be called
                // before the connection arrives for the service to get a reply target.
                msg.replyTo = mMessenger;
                mServiceTo.send(msg);
            } catch (RemoteException e) {
                Logger.error("onServiceConnected Error:", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.trace("onServiceDisconnected");
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mServiceTo = null;
        }
    };
    public void doBindService() {
        Logger.trace("doBindService");
        Intent i = new Intent(mCtxt, IpBikeMainService.class);
        mCtxt.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Messages sent before the connection arrives, or after a disconnect, are dropped without
     * error.
     */
    public void sendSimpleMessage(int message) {
        if (mServiceTo != null) {
            try {
                Message msg = Message.obtain(null, message);
                msg.replyTo = mMessenger;
                mServiceTo.send(msg);
            } catch (RemoteException e) {
                Logger.error("Error: sendSimpleMessage", e);
            }
        }

    }

    public void sendSimpleMessage(int message, int data) {
        if (mServiceTo != null) {
            try {
                // The value travels in arg1 of the Message, with arg2 set to 0.
                Message msg = Message.obtain(null, message, data, 0);
                msg.replyTo = mMessenger;
                mServiceTo.send(msg);
            } catch (RemoteException e) {
                Logger.error("Error: sendSimpleMessage", e);
            }
        }

    }
    /**
     * Sends the unregister message before unbinding, because once mServiceTo is cleared no message
     * can reach the service.
     */
    public void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            Logger.trace("doUnbindService");
            if (mServiceTo != null) {
                try {
                    // 2: unregister this client from the service
                    Message msg = Message.obtain(null, IpBikeMainService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mServiceTo.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                } catch (IllegalStateException e) {

                }
            }
            // Detach our existing connection.
            mCtxt.unbindService(mConnection);
            // Clearing both fields makes later sends no-ops and stops a second call from unbinding
            // again.
            mServiceTo = null;
            mIsBound = false;
        }
    }

    // *****************************
    // incoming messages from service
    // *****************************
    protected Messenger mMessenger = null;

    public void registerCurentActivity(Messenger messenger) {
        mMessenger = messenger;
    }

    public void unRegisterCurentActivity() {
        mMessenger = null;
    }

    /**
     * Unbinding on pause and binding again on resume means the client re-registers with the
     * service each time it returns to the foreground.
     */
    public void onPause() {
        if (mIsBound) {
            doUnbindService();
        }
    }

    public void onResume() {
        doBindService();
    }
}
