/*
 * Prints to an attached USB device. It resolves the device from UsbHelper's shared manager, checks
 * permission, picks an interface with an outgoing endpoint, claims it, and sends the whole job in
 * one bulk transfer. The content is first rendered into memory without flushing so that a single
 * transfer carries all of it. Jobs are serialized by a lock, and the connection is closed whether
 * the job succeeds or fails.
 */
package com.valralia.plugin.printer.print.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.valralia.plugin.printer.print.Content;
import com.valralia.plugin.printer.print.Printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class UsbPrinter implements Printer<UsbContext, Content> {
    private static UsbPrinter instance = null;
    private Object printLock = new Object();

    public static UsbPrinter getInstance() {
        if (instance == null) {
            instance = new UsbPrinter();
        }
        return instance;
    }

    private UsbPrinter() {
    }

    @Override
    public void print(UsbContext context, Content content) throws UsbDeviceNotSupportedException, UsbUnknownException, IOException, UsbPermissionException, UsbDeviceNotFoundException {
        synchronized (printLock) {
            // Both are declared outside the try block so that the finally block can release
            // whatever was opened.
            ByteArrayOutputStream out = null;
            UsbDeviceConnection conn = null;
            try {
                UsbHelper usbHelper = UsbHelper.getInstance();
                if (usbHelper == null) {
                    throw new UsbUnknownException();
                }

                UsbManager manager = usbHelper.getUsbManager();

                Map<String, UsbDevice> deviceMap = manager.getDeviceList();

                // Find matching device
                UsbDevice device = null;
                // Names starting with "/" are used directly as keys of the manager's device map.
                // Any other name is compared, ignoring case, with each device's "vendor-product"
                // name, and the first match wins.
                if (context.getDeviceName().startsWith("/")) {
                    device = deviceMap.get(context.getDeviceName());
                } else {
                    Iterator<UsbDevice> deviceIterator = deviceMap.values().iterator();
                    UsbDevice tmpDevice;
                    boolean deviceFound = false;
                    while (deviceIterator.hasNext()) {
                        tmpDevice = deviceIterator.next();
                        if (context.getDeviceName().equalsIgnoreCase(UsbHelper.getDeviceUniqueName(tmpDevice))) {
                            device = tmpDevice;
                            deviceFound = true;
                            break;
                        }
                    }
                    if (!deviceFound) {
                        device = null;
                    }
                }

                if (device == null) {
                    throw new UsbDeviceNotFoundException();
                }

                // Prevent error if app is not granted permission to device
                if (!manager.hasPermission(device)) {
                    throw new UsbPermissionException();
                }

                int interfaceCount = device.getInterfaceCount();
                // A device with no interfaces has no endpoint to send to.
                if (interfaceCount == 0) {
                    throw new UsbDeviceNotSupportedException();
                }

                // Find an interface with an outgoing endpoint
                UsbInterface intf = null;
                UsbEndpoint endPoint = null;
                // Within an interface, the last outgoing endpoint found is kept. The search stops
                // at the first interface that has one, so intf stays paired with that endpoint.
                for (int i = 0; i < interfaceCount; ++i) {
                    intf = device.getInterface(i);
                    int endpointCount = intf.getEndpointCount();
                    if (endpointCount == 0) {
                        continue;
                    }
                    for (int j = 0; j < endpointCount; ++j) {
                        if (intf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
                            endPoint = intf.getEndpoint(j);
                        }
                    }
                    if (endPoint != null) {
                        break;
                    }
                }

                if (endPoint == null) {
                    throw new UsbDeviceNotSupportedException();
                }

                // Open device
                conn = manager.openDevice(device);
                // Passing true forces the claim, detaching any kernel driver that holds the
                // interface.
                if (conn != null && conn.claimInterface(intf, true)) {
                    out = new ByteArrayOutputStream();

                    // Passing flush as false is fine here, because everything is collected in
                    // memory and sent once.
                    content.write(out, false);

                    byte[] data = out.toByteArray();

                    // A timeout of 0 waits without limit; a negative count means the transfer failed.
                    if (conn.bulkTransfer(endPoint, data, data.length, 0) < 0) {
                        throw new IOException("USB bulk transfer failed");
                    }
                } else {
                    throw new UsbDeviceNotSupportedException();
                }

            } finally {
                // Closing the connection releases the claimed interface on every path, including
                // thrown exceptions.
                if (conn != null) {
                    conn.close();
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e){}
                }
            }
        }
    }

}
