/*
 * Binds to an external payment app's service, forwards one JSON request to it and hands the
 * service's string reply back to JavaScript; it also reports the device manufacturer. execute
 * picks the action, and bindService starts the bind, waits a fixed second and then sends message
 * 1001 through the service's Messenger. The connection callbacks fill in mServerMessenger and
 * isBound, which bindService and onDestroy read. Each request carries a reply Messenger wrapping
 * an IncomingHandler that holds that request's callback, so the answer resolves the right call.
 */
package com.valralia.plugin.pinelabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinelabsPlugin extends CordovaPlugin {

    // Messenger that communicates with the master app service
    private Messenger mServerMessenger;
    /**
     * Set only when the system reports the connection, not when bindService is called; onDestroy
     * relies on it to decide whether to unbind.
     */
    private boolean isBound;

    /**
     * One shared connection object is passed to every bind and to unbindService, so these
     * callbacks feed the messenger every request uses.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServerMessenger = new Messenger(service);
            isBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServerMessenger = null;
            isBound = false;
        }
    };

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if ("bindService".equalsIgnoreCase(action)) {
            // Only the first array element is read; if it is missing or not an object,
            // JSONException propagates out of execute.
            JSONObject paymentJsonObject = data.getJSONObject(0);
            bindService(paymentJsonObject, callbackContext);
            return true;
        }else if ("getDeviceInfo".equalsIgnoreCase(action)) {
            getDeviceInfo(callbackContext);
            return true;
        }
        return false;
    }

    private void bindService(JSONObject paymentJsonObject, CallbackContext callbackContext) {
        /**
         * Bind to the service
         */
        Intent serverIntent = new Intent();
        serverIntent.setAction("com.pinelabs.masterapp.SERVER");
        serverIntent.setPackage("com.pinelabs.masterapp");
        // Binding completes asynchronously through the connection callbacks, which is why the code
        // below waits before checking the messenger.
        cordova.getActivity().bindService(serverIntent, connection, Context.BIND_AUTO_CREATE);

        try {
            /**
             * Give the service one second to connect
             * */
            Thread.sleep(1000);
            // Not connected yet, or the service is not installed: the call is answered all the same.
            if (mServerMessenger == null) {
                callbackContext.error("SERVICE_ERROR not connected");
                return;
            }
            Message msg = Message.obtain(null, 1001);
            Bundle bundle = new Bundle();
            bundle.putString("MASTERAPPREQUEST", paymentJsonObject.toString());
            msg.setData(bundle);
            // The reply target is a fresh handler per request, so the service's answer goes to
            // this call's callback only.
            msg.replyTo = new Messenger(new IncomingHandler(callbackContext));
            mServerMessenger.send(msg);
        } catch (InterruptedException e) {
            // An interrupted wait ends the call with an error and no request is sent.
            callbackContext.error("INTERRUPTED_ERROR" + e.getMessage());
        } catch (RemoteException e) {
            callbackContext.error("SERVICE_ERROR" + e);
        }
    }

    @Override
    public void onDestroy() {
        if (isBound) {
            cordova.getActivity().unbindService(connection);
            isBound = false;
        }
    }

    public void getDeviceInfo(CallbackContext callbackContext) {
        callbackContext.success(Build.MANUFACTURER);
    }

    private class IncomingHandler extends Handler {
        private final CallbackContext cc;

        public IncomingHandler(CallbackContext cc) {
            this.cc = cc;
        }

        /**
         * Handles the reply received from the master app service
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                Bundle resp = msg.getData();
                // A missing response key yields null, which is passed to success as is; any
                // exception while reading is reported as SERVICE_ERROR plus its message.
                String respString = resp.getString("MASTERAPPRESPONSE");
                cc.success(respString);
            } catch (Exception e) {
                cc.error("SERVICE_ERROR" + e.getMessage());
            }

        }
    }

}
