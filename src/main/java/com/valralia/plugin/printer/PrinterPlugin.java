/*
 * Cordova plugin that prints text to Bluetooth, USB or TCP printers and lists paired Bluetooth and
 * attached USB devices. execute maps four actions to methods that each run their work on Cordova's
 * thread pool and answer through the given callback. print turns the properties into a Content, a
 * transport Context and a Printer singleton, then maps each failure to a fixed error code. A USB
 * permission failure calls requestUSBPermission, whose receiver-driven callback reruns print after
 * a grant. The usbHelper field is refreshed by both the USB print path and USB discovery.
 */
package com.valralia.plugin.printer;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valralia.plugin.printer.print.Content;
import com.valralia.plugin.printer.print.Context;
import com.valralia.plugin.printer.print.Printer;
import com.valralia.plugin.printer.print.bluetooth.BluetoothContext;
import com.valralia.plugin.printer.print.bluetooth.BluetoothNotEnabledException;
import com.valralia.plugin.printer.print.bluetooth.BluetoothNotSupportedException;
import com.valralia.plugin.printer.print.bluetooth.BluetoothPrinter;
import com.valralia.plugin.printer.print.content.RawContent;
import com.valralia.plugin.printer.print.content.TextContent;
import com.valralia.plugin.printer.print.tcp.TCPContext;
import com.valralia.plugin.printer.print.tcp.TCPPrinter;
import com.valralia.plugin.printer.print.usb.UsbBroadcastReceiver;
import com.valralia.plugin.printer.print.usb.UsbContext;
import com.valralia.plugin.printer.print.usb.UsbDeviceNotFoundException;
import com.valralia.plugin.printer.print.usb.UsbDeviceNotSupportedException;
import com.valralia.plugin.printer.print.usb.UsbHelper;
import com.valralia.plugin.printer.print.usb.UsbPermissionException;
import com.valralia.plugin.printer.print.usb.UsbPrinter;
import com.valralia.plugin.printer.print.usb.UsbUnknownException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterPlugin extends CordovaPlugin {
    /**
     * Listed as a paired device's uuid whenever that device advertises it, and used as the default
     * uuid for the fixed inner-printer address.
     */
    private static final String BT_SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Bluetooth address treated specially: print pads content sent there with LF lines, and
     * discovery lists it even when it reports no UUIDs.
     */
    private static final String SUNMI_INNERPRINTER = "00:11:22:33:44:55";
    /**
     * Content equal to this, ignoring case, is sent to the inner-printer address without the LF
     * padding.
     */
    private static final String CASH_DRAWER_COMMAND = "ESC p 0 25 250";
    private UsbHelper usbHelper;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if ("print".equalsIgnoreCase(action)) {
            // Expects data as [content string, properties object]; a missing or mistyped element
            // makes execute throw JSONException.
            String content = data.getString(0);
            JSONObject properties = data.getJSONObject(1);

            print(content, properties, callbackContext);

            return true;
        } else if ("discoverBluetoothDevices".equalsIgnoreCase(action)) {
            discoverBluetoothDevices(callbackContext);

            return true;
        } else if ("discoverUSBDevices".equalsIgnoreCase(action)) {
            discoverUSBDevices(callbackContext);

            return true;
        } else if ("requestUSBPermission".equalsIgnoreCase(action)) {
            // The name may be a device path starting with '/' or a unique name in the form
            // UsbHelper.getDeviceUniqueName produces; requestUSBPermission accepts both.
            String deviceName = data.getString(0);

            requestUSBPermission(deviceName, callbackContext);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        // Only the shared Bluetooth printer, if one exists, is closed when the activity pauses;
        // TCP and USB printers are left alone.
        BluetoothPrinter printer = BluetoothPrinter.getInstance();

        if (printer != null) {
            printer.close();
        }

        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    private void print(String printContent, JSONObject props, CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Padding goes into this copy so printContent stays unchanged for the permission
                // retry below, which calls print again with the original text.
                String text = printContent;
                String type;

                try {
                    // A missing type leaves null, which matches neither BLUETOOTH nor USB and
                    // therefore falls through to the TCP branch.
                    type = props.getString("type");
                } catch (JSONException e) {
                    type = null;
                }

                // FORMATTED, PLAIN
                String contentType;

                try {
                    contentType = props.getString("contentType");
                } catch (JSONException e) {
                    // Without contentType the text is treated as FORMATTED, which maps to
                    // RawContent.
                    contentType = "FORMATTED";
                }

                try {
                    String address = props.getString("address");

                    // Example: address equal to the inner-printer constant and content "Hello"
                    // gives "Hello" followed by a newline and four LF lines, each on its own line;
                    // a missing address skips this step silently.
                    if (address.equalsIgnoreCase(SUNMI_INNERPRINTER) && !printContent.equalsIgnoreCase(CASH_DRAWER_COMMAND)) {
                        text = printContent + "\nLF\nLF\nLF\nLF\n";
                    }
                } catch (JSONException e) {
                }

                Content content = null;

                if ("FORMATTED".equalsIgnoreCase(contentType)) {
                    content = new RawContent(text);
                } else if ("PLAIN".equalsIgnoreCase(contentType)) {
                    content = new TextContent(text);
                }

                Context context;
                Printer printer;

                // Each transport reads its own properties: Bluetooth name, address and uuid; USB
                // deviceName; TCP host and an integer port. A missing one is reported as
                // ERR_INVALID_INPUT before anything is sent.
                if ("BLUETOOTH".equalsIgnoreCase(type)) {
                    try {
                        context = new BluetoothContext(props.getString("name"), props.getString("address"), props.getString("uuid"));
                        printer = BluetoothPrinter.getInstance();
                    } catch (Exception e) {
                        LOG.e("Rista Printer", "Content or Properties could not be set.");
                        callbackContext.error("ERR_INVALID_INPUT");

                        return;
                    }
                } else if ("USB".equalsIgnoreCase(type)) {
                    try {
                        // The UsbManager comes from the activity and is passed to the UsbHelper
                        // singleton getter; the result also replaces the shared field.
                        usbHelper = UsbHelper.getInstance((UsbManager) cordova.getActivity().getSystemService(android.content.Context.USB_SERVICE));
                        context = new UsbContext(props.getString("deviceName"));
                        printer = UsbPrinter.getInstance();
                    } catch (Exception e) {
                        LOG.e("Rista Printer", "Content or Properties could not be set.");
                        callbackContext.error("ERR_INVALID_INPUT");

                        return;
                    }
                } else {
                    try {
                        context = new TCPContext(props.getString("host"), props.getInt("port"));
                        printer = TCPPrinter.getInstance();
                    } catch (Exception e) {
                        LOG.e("Rista Printer", "Content or Properties could not be set.");
                        callbackContext.error("ERR_INVALID_INPUT");

                        return;
                    }
                }

                try {
                    // Failures are mapped to fixed codes below; UnknownHostException must be
                    // caught before IOException because it is a subclass, and the generic
                    // Exception clause must come last.
                    printer.print(context, content);

                    callbackContext.success();
                } catch (BluetoothNotSupportedException e) {
                    LOG.e("Rista Printer", "bluetooth not supported on this device", e);
                    callbackContext.error("ERR_BLUETOOTH_NOT_SUPPORTED");
                } catch (BluetoothNotEnabledException e) {
                    LOG.e("Rista Printer", "bluetooth not enabled on this device", e);
                    callbackContext.error("ERR_BLUETOOTH_NOT_ENABLED");
                } catch (UsbDeviceNotFoundException e) {
                    LOG.e("Rista Printer", "USB device not found", e);
                    callbackContext.error("ERR_USB_DEVICE_NOT_FOUND");
                } catch (UsbDeviceNotSupportedException e) {
                    LOG.e("Rista Printer", "Unsupported usb device", e);
                    callbackContext.error("ERR_USB_UNSUPPORTED_DEVICE");
                } catch (UsbPermissionException e) {
                    // A permission error starts a permission request with an inner callback:
                    // success reruns print with the original arguments, while error reports
                    // ERR_PERMISSION_REQUIRED to the caller. The cast expects the context built in
                    // the USB branch.
                    requestUSBPermission(((UsbContext) context).getDeviceName(), new CallbackContext("", null) {
                        @Override
                        public void success() {
                            print(printContent, props, callbackContext);
                        }

                        @Override
                        public void error(String message) {
                            LOG.e("Rista Printer", "USB permission error", e);
                            callbackContext.error("ERR_PERMISSION_REQUIRED");
                        }
                    });
                } catch (UsbUnknownException e) {
                    LOG.e("Rista Printer", "USB unknown error", e);
                    callbackContext.error("ERR_UNKNOWN");
                } catch (UnknownHostException e) {
                    LOG.e("Rista Printer", "host not found", e);
                    // An unresolved host and other I/O failures both return ERR_IO; only the log
                    // message differs.
                    callbackContext.error("ERR_IO");
                } catch (IOException e) {
                    LOG.e("Rista Printer", "IO Exception", e);
                    callbackContext.error("ERR_IO");
                } catch (Exception e) {
                    LOG.e("Rista Printer", "Could not print!", e);
                    // Anything else returns ERR_UNKNOWN: followed by the exception message.
                    callbackContext.error("ERR_UNKNOWN:" + e.getMessage());
                }
            }
        });
    }

    private void discoverBluetoothDevices(CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // From Android 12 (API level S) reading bonded devices needs the runtime
                // BLUETOOTH_CONNECT permission; without it the permission dialog is requested with
                // request code 2 and this call returns early.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    int hasPermission = ContextCompat.checkSelfPermission(cordova.getActivity().getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT);

                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(cordova.getActivity(), new String[]{ Manifest.permission.BLUETOOTH_CONNECT }, 2);

                        return;
                    }
                }

                // A null default adapter means the device has no Bluetooth support, so the call
                // ends with ERR_BLUETOOTH_NOT_SUPPORTED.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter == null) {
                    callbackContext.error("ERR_BLUETOOTH_NOT_SUPPORTED");

                    return;
                }

                if (!bluetoothAdapter.isEnabled()) {
                    callbackContext.error("ERR_BLUETOOTH_NOT_ENABLED");

                    return;
                }

                Set<BluetoothDevice> pairedDeviceSet = bluetoothAdapter.getBondedDevices();
                JSONArray pairedDeviceArray = new JSONArray();

                if (pairedDeviceSet.size() > 0) {
                    try {
                        for (BluetoothDevice bt : pairedDeviceSet) {
                            ParcelUuid[] uuids = bt.getUuids();

                            // Only bonded devices reporting at least one service UUID are listed,
                            // plus the inner-printer address, which gets the SPP constant even
                            // without any UUIDs.
                            if (uuids != null && uuids.length > 0) {
                                JSONObject deviceObject = new JSONObject();

                                deviceObject.put("name", bt.getName());
                                deviceObject.put("address", bt.getAddress());

                                // The SPP constant is preferred when advertised; otherwise the
                                // first advertised UUID is used. Example: UUIDs [A, SPP] give SPP,
                                // while [A, B] give A.
                                if (Arrays.stream(uuids).anyMatch(uuid -> uuid.toString().equalsIgnoreCase(BT_SPP_UUID))) {
                                    deviceObject.put("uuid", BT_SPP_UUID);
                                } else {
                                    deviceObject.put("uuid", uuids[0].getUuid().toString());
                                }

                                pairedDeviceArray.put(deviceObject);
                            } else if (bt.getAddress().equals(SUNMI_INNERPRINTER)) {
                                JSONObject deviceObject = new JSONObject();

                                deviceObject.put("name", bt.getName());
                                deviceObject.put("address", bt.getAddress());
                                deviceObject.put("uuid", BT_SPP_UUID);

                                pairedDeviceArray.put(deviceObject);
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON error discards the partly built list and returns only the error
                        // code.
                        callbackContext.error("ERR_BLUETOOTH_DISCOVER_UNKNOWN");

                        return;
                    }
                }

                // With no paired devices, or none that qualify, an empty array is still returned
                // as success.
                callbackContext.success(pairedDeviceArray);
            }
        });
    }

    private void discoverUSBDevices(CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                usbHelper = UsbHelper.getInstance((UsbManager) cordova.getActivity().getSystemService(android.content.Context.USB_SERVICE));
                JSONArray deviceArray;

                try {
                    // Enumeration and JSON shaping are done by UsbHelper; only a JSONException
                    // from it becomes an error.
                    deviceArray = usbHelper.getDeviceList();
                } catch (JSONException e) {
                    callbackContext.error("ERR_USB_DISCOVER_UNKNOWN");

                    return;
                }

                callbackContext.success(deviceArray);
            }
        });
    }

    private void requestUSBPermission(String deviceName, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Activity activity = cordova.getActivity();
                UsbManager usbManager = (UsbManager) activity.getSystemService(android.content.Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                UsbDevice usbDevice = deviceList.get(deviceName);

                // A name starting with '/' is looked up directly in the UsbManager map; any other
                // name is compared, ignoring case, with each attached device's unique name.
                if (!deviceName.startsWith("/")) {
                    // get device by its unique name
                    boolean found = false;

                    for (UsbDevice device : deviceList.values()) {
                        if (deviceName.equalsIgnoreCase(UsbHelper.getDeviceUniqueName(device))) {
                            usbDevice = device;
                            found = true;
                            break;
                        }
                    }

                    // Without a unique-name match the device ends up null, whatever the earlier
                    // direct lookup returned.
                    if (!found) {
                        usbDevice = null;
                    }
                } else {
                    // get device by device filepath
                    usbDevice = deviceList.get(deviceName);
                }

                if (usbDevice != null) {
                    PendingIntent permissionIntent;

                    // check for SDK
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Intent intent = new Intent(UsbBroadcastReceiver.USB_PERMISSION);
                        intent.setPackage(activity.getPackageName());

                        permissionIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(UsbBroadcastReceiver.USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    IntentFilter filter = new IntentFilter();
                    filter.addAction(UsbBroadcastReceiver.USB_PERMISSION);

                    // A new receiver is registered for each request and holds its callback, so the
                    // grant or refusal answers this call.
                    UsbBroadcastReceiver usbReceiver = new UsbBroadcastReceiver(callbackContext, activity);

                    // check for SDK
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        activity.registerReceiver(usbReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        activity.registerReceiver(usbReceiver, filter);
                    }

                    // The receiver is registered before the request so the system's asynchronous
                    // answer cannot arrive with nobody listening.
                    usbManager.requestPermission(usbDevice, permissionIntent);
                } else {
                    // A name that matches no attached device fails at once, without showing a
                    // permission dialog.
                    callbackContext.error("ERR_USB_DEVICE_NOT_FOUND");
                }
            }
        });
    }
}
