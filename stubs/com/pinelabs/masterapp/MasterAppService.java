package com.pinelabs.masterapp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the card terminal's master app, another app on the device that PinelabsPlugin binds
 * (package com.pinelabs.masterapp, action com.pinelabs.masterapp.SERVER). It is not the real
 * service: it answers message 1001 on replyTo with a MASTERAPPRESPONSE built from the request's
 * MASTERAPPREQUEST, carrying the request's header back with a response that never approves a
 * payment. Compiled for tests and runs only.
 */
public class MasterAppService extends Service {

    public static final int REQUEST = 1001;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != REQUEST || msg.replyTo == null) {
                return;
            }
            Message reply = Message.obtain(null, REQUEST);
            Bundle data = new Bundle();
            data.putString("MASTERAPPRESPONSE", respond(msg.getData().getString("MASTERAPPREQUEST")));
            reply.setData(data);
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                // the caller is gone: nobody to answer
            }
        }
    });

    private static String respond(String request) {
        try {
            JSONObject header = new JSONObject(request).optJSONObject("Header");
            JSONObject response = new JSONObject()
                    .put("ResponseCode", 1)
                    .put("ResponseMsg", "NOT APPROVED");
            return new JSONObject().put("Header", header).put("Response", response).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("MASTERAPPREQUEST is not a JSON object", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
