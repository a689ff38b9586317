/*
 * Keeps one shared UsbManager, lists attached devices as JSON, and builds the "vendor-product"
 * names that UsbPrinter matches against. The manager must be supplied through getInstance(manager)
 * before the no-argument getInstance or any printing can use it. Device classes become readable
 * labels, and vendor ids are looked up in a vendor table.
 */
package com.valralia.plugin.printer.print.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsbHelper {

    /**
     * Created on the first getInstance(manager) call. Later calls return this same instance and
     * ignore whatever manager they pass.
     */
    private static UsbHelper instance = null;

    public static UsbHelper getInstance(UsbManager manager) {
        if (instance == null) {
            instance = new UsbHelper(manager);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(manager) has run. UsbPrinter turns that null into
     * UsbUnknownException.
     */
    public static UsbHelper getInstance() {
        return instance;
    }

    private UsbHelper(UsbManager manager) {
        this.manager = manager;
    }

    private final UsbManager manager;
    /**
     * Vendor table keyed by numeric vendor id. Ids that are not in it produce null lookups.
     */
    private static final HashMap<Integer, String> VENDOR_MAP = new UsbVendorMap();

    /**
     * Maps a USB class code to a label. Any code not listed here, such as 0 for classes defined
     * per interface, becomes "Unknown".
     */
    private static String translateDeviceClass(int deviceClassId) {
        String deviceClass;
        switch (deviceClassId) {
            case UsbConstants.USB_CLASS_AUDIO:
                deviceClass = "Audio";
                break;
            case UsbConstants.USB_CLASS_COMM:
                deviceClass = "Communication";
                break;
            case UsbConstants.USB_CLASS_HID:
                deviceClass = "Human interface";
                break;
            case UsbConstants.USB_CLASS_PHYSICA:
                deviceClass = "Physical";
                break;
            case UsbConstants.USB_CLASS_STILL_IMAGE:
                deviceClass = "Imaging";
                break;
            case UsbConstants.USB_CLASS_PRINTER:
                deviceClass = "Printer";
                break;
            case UsbConstants.USB_CLASS_MASS_STORAGE:
                deviceClass = "Mass storage";
                break;
            case UsbConstants.USB_CLASS_HUB:
                deviceClass = "Hub";
                break;
            case UsbConstants.USB_CLASS_CDC_DATA:
                deviceClass = "CDC";
                break;
            case UsbConstants.USB_CLASS_CSCID:
                deviceClass = "Smart card";
                break;
            case UsbConstants.USB_CLASS_CONTENT_SEC:
                deviceClass = "Content security";
                break;
            case UsbConstants.USB_CLASS_VIDEO:
                deviceClass = "Video";
                break;
            case UsbConstants.USB_CLASS_WIRELESS_CONTROLLER:
                deviceClass = "Wireless controller";
                break;
            case UsbConstants.USB_CLASS_MISC:
                deviceClass = "Wireless miscellaneous";
                break;
            default:
                deviceClass = "Unknown";
                break;
        }
        return deviceClass;
    }

    /**
     * Returns null when no manager was given, and an empty array when no devices are attached.
     */
    public JSONArray getDeviceList() throws JSONException {
        if (manager != null) {
            Map<String, UsbDevice> deviceMap = manager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceMap.values().iterator();
            JSONArray deviceJSONArray = new JSONArray();
            JSONObject deviceJSON;
            UsbDevice device;
            while (deviceIterator.hasNext()) {
                device = deviceIterator.next();
                deviceJSON = new JSONObject();
                // Uses the same name format UsbPrinter matches against, so a listed name can be
                // passed straight back in a UsbContext.
                deviceJSON.put("deviceName", getDeviceUniqueName(device));
                String deviceClassName = translateDeviceClass(device.getDeviceClass());
                deviceJSON.put("deviceClassName", deviceClassName);
                // Putting a null value into an org.json object leaves the key out, so unknown
                // vendors have no "vendorName" field here.
                deviceJSON.put("vendorName", VENDOR_MAP.get(device.getVendorId()));
                deviceJSONArray.put(deviceJSON);
            }
            return deviceJSONArray;

        }
        return null;
    }

    /**
     * For example, an unmapped vendor with product id 1234 gives "Unknown-1234". Two devices that
     * share a vendor and product id get the same name.
     */
    public static String getDeviceUniqueName(UsbDevice device) {
        String vendorName = VENDOR_MAP.get(device.getVendorId());
        vendorName = (vendorName == null) ? "Unknown" : vendorName;
        return vendorName + "-" + device.getProductId();
    }

    public UsbManager getUsbManager() {
        return manager;
    }
}
