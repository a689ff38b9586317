/*
 * Waits for the USB permission broadcast and reports the result to a Cordova callback: success
 * when permission was granted, otherwise the "ERR_USB_PERMISSION_DENIED" error.
 */
package com.valralia.plugin.printer.print.usb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import org.apache.cordova.CallbackContext;

public class UsbBroadcastReceiver extends BroadcastReceiver {

    /**
     * Action string that the permission request's intent must carry for onReceive to answer the
     * callback.
     */
    public static final String USB_PERMISSION = "com.valralia.plugin.printer.print.usb.USB_PERMISSION";

    private Activity activity;
    private CallbackContext callbackContext;

    public UsbBroadcastReceiver(CallbackContext callbackContext, Activity activity){
        this.callbackContext = callbackContext;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (USB_PERMISSION.equals(intent.getAction())) {
            // A missing extra counts as denied.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                callbackContext.success();
            } else {
                callbackContext.error("ERR_USB_PERMISSION_DENIED");
            }
        }
        // The receiver unregisters itself after any broadcast it gets, even one with a different
        // action, so it handles at most one delivery.
        activity.unregisterReceiver(this);
    }
}
