/*
 * Tests the printer plug-in's print, discovery and permission actions for TCP, Bluetooth and USB
 * printers. Each test starts the app, takes PrinterPlugin from the PluginManager and calls execute
 * with a JSONArray built from Java values; the answers are read from Callback. TCP jobs go to a
 * ServerSocket on the loopback address, Bluetooth jobs to shadowed paired devices whose sockets
 * keep what was written, and USB jobs to devices added to the shadowed UsbManager.
 * RecordingUsbManager keeps the last opened connection so its outgoing bytes can be read. The
 * static failure flags on the extra shadows keep their values until a test sets them again.
 */
package com.valralia.plugin.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import com.valralia.business.App;
import com.valralia.business.Callback;
import com.valralia.business.MainActivity;
import com.valralia.plugin.printer.print.usb.UsbBroadcastReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterPluginTest.RecordingUsbManager.class)
public class PrinterPluginTest {

    /**
     * The Bluetooth Serial Port Profile UUID, which discovery is expected to prefer when a device
     * lists several.
     */
    private static final String SPP = "00001101-0000-1000-8000-00805F9B34FB";
    private static final String OTHER_UUID = "0000110a-0000-1000-8000-00805f9b34fb";

    /** The host's UsbManager, which also keeps the last connection it opened so a test can read it. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        /**
         * Static, so the test can read the connection after the plug-in's call; every openDevice
         * overwrites it, so it holds only the most recent one.
         */
        static UsbDeviceConnection lastConnection;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            lastConnection = super.openDevice(device);
            return lastConnection;
        }
    }

    /** A Bluetooth device as Android has it: each socket is new, and one to a printer that is off cannot connect. */
    @Implements(BluetoothDevice.class)
    public static class NewSockets extends ShadowBluetoothDevice {
        /**
         * Static and never reset by this class, so a test that sets it must clear it itself.
         */
        static boolean printerOff;
        /**
         * Every socket made, in order; a test takes the last entry as the socket the latest job
         * used.
         */
        static final List<BluetoothSocket> made = new ArrayList<>();

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            // A closed shadow socket cannot connect, which is how a printer that is off is made
            // here.
            if (printerOff) {
                try {
                    socket.close(); // its connect throws
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            made.add(socket);
            return socket;
        }
    }

    /** A USB connection whose interface may be busy or whose transfer may fail; it tells whether it was closed. */
    @Implements(UsbDeviceConnection.class)
    public static class FailingUsbConnection extends ShadowUsbDeviceConnection {
        static boolean busy;
        static boolean transferFails;
        boolean closed;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // While busy is set, claiming fails before the parent shadow is asked.
            return !busy && super.claimInterface(usbInterface, force);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // bulkTransfer returns a negative number when a transfer fails, so -1 makes every
            // transfer fail.
            return transferFails ? -1 : super.bulkTransfer(endpoint, buffer, length, timeout);
        }

        @Implementation
        protected void close() {
            // The close is only recorded, so the test can check that the plug-in freed the
            // connection after a failed job.
            closed = true;
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> app;
    private PrinterPlugin printer;

    @Before
    public void startApp() throws Exception {
        app = App.start();
        printer = App.plugin(app.get(), "PrinterPlugin");
    }

    /**
     * Returns the Callback without waiting, so a test can answer a permission prompt before it
     * reads the answer; a JSONObject argument stays an object inside the array.
     */
    private Callback call(String action, Object... args) throws Exception {
        Callback callback = new Callback();
        printer.execute(action, new JSONArray(Arrays.asList(args)), callback);
        return callback;
    }

    // TCP

    /** A receipt printer on TCP: a local listener that takes one job. */
    private static CompletableFuture<byte[]> tcpPrinter(ServerSocket server) {
        // readAllBytes returns only at end of stream, so the future completes only once the
        // plug-in has closed its connection, and then holds every byte the job sent.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                return in.readAllBytes();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private byte[] printOverTcp(String text, String key, String value) throws Exception {
        // Port 0 takes any free port and the backlog of 1 allows one pending connection;
        // try-with-resources closes the listener once the job is read.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<byte[]> received = tcpPrinter(server);
            JSONObject props = new JSONObject().put("type", "TCP").put("host", "127.0.0.1").put("port", server.getLocalPort());
            // One optional extra property, such as contentType or address, changes how the job is
            // sent.
            if (key != null) {
                props.put(key, value);
            }
            assertEquals("\"OK\"", call("print", text, props).answer());
            // Waits up to ten seconds for the listener to see the whole job.
            return received.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void printsFormattedAndPlainTextToATcpPrinter() throws Exception {
        // Formatted text is turned line by line into bytes with nothing between the lines: ESC 64
        // gives 0x1B 0x40, Hello gives its letters and LF gives 0x0A.
        assertArrayEquals(new byte[]{0x1B, 0x40, 'H', 'e', 'l', 'l', 'o', 0x0A}, printOverTcp("ESC 64\nHello\nLF", null, null));
        // With contentType PLAIN, the same text is expected as Hello followed by three newlines.
        assertEquals("Hello\n\n\n", new String(printOverTcp("ESC 64\nHello\nLF", "contentType", "PLAIN"), StandardCharsets.US_ASCII));
    }

    @Test
    public void theSunmiInnerPrinterGetsFourLineFeedsButNotWithTheCashDrawerCommand() throws Exception {
        // With this address, the plain text Hi gets four 0x0A after it, while a job that is only
        // the command ESC p 0 25 250 gets none and arrives as 0x1B, 'p', 0, 25, 250.
        assertArrayEquals(new byte[]{'H', 'i', 0x0A, 0x0A, 0x0A, 0x0A}, printOverTcp("Hi", "address", "00:11:22:33:44:55"));
        assertArrayEquals(new byte[]{0x1B, 'p', 0, 25, (byte) 250}, printOverTcp("ESC p 0 25 250", "address", "00:11:22:33:44:55"));
    }

    @Test
    public void tcpMistakesAreAnswered() throws Exception {
        // Props without type or port answer ERR_INVALID_INPUT.
        assertEquals("ERR_INVALID_INPUT", call("print", "Hello", new JSONObject().put("host", "127.0.0.1")).failure());

        // The port comes from a listener that is closed straight away, so nothing listens there
        // and the job answers ERR_IO.
        int closedPort;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = server.getLocalPort();
        }
        assertEquals("ERR_IO", call("print", "Hello", new JSONObject().put("host", "127.0.0.1").put("port", closedPort)).failure());
    }

    // Bluetooth

    private BluetoothAdapter bluetooth(boolean enabled) {
        // Robolectric's default adapter; only its enabled state is set here.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(enabled);
        return adapter;
    }

    /**
     * Gives the device a name, the UUIDs it lists and the bonded state, as a paired device has.
     */
    private static BluetoothDevice paired(BluetoothAdapter adapter, String address, String name, String... uuids) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ParcelUuid[] parcelUuids = new ParcelUuid[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            parcelUuids[i] = ParcelUuid.fromString(uuids[i]);
        }
        shadowOf(device).setUuids(parcelUuids);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    @Test
    public void printsToAPairedBluetoothPrinterUntilTheAppPauses() throws Exception {
        BluetoothAdapter adapter = bluetooth(true);
        BluetoothDevice device = paired(adapter, "AA:BB:CC:DD:EE:01", "Counter", SPP);
        JSONObject props = new JSONObject().put("type", "BLUETOOTH").put("name", "Counter")
                .put("address", "AA:BB:CC:DD:EE:01").put("uuid", SPP);

        // BLUETOOTH_CONNECT is not granted in this test, yet the print is expected to go through.
        assertEquals("\"OK\"", call("print", "ESC 64\nHi\nLF", props).answer());

        // Under the default shadow, unlike NewSockets, asking the device again gives back the
        // socket the plug-in wrote to, so its output sink holds the job.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available covers every byte written so far, so one read takes the whole job.
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertArrayEquals(new byte[]{0x1B, 0x40, 'H', 'i', 0x0A}, sent);
        // The connection stays open after the job, and pausing the app must close it.
        assertTrue(socket.isConnected());

        app.pause();
        assertFalse(socket.isConnected());
    }

    private static JSONObject bluetoothPrinter(String address) throws Exception {
        return new JSONObject().put("type", "BLUETOOTH").put("name", "Bar").put("address", address).put("uuid", SPP);
    }

    @Test
    @Config(shadows = NewSockets.class)
    public void aBluetoothConnectionIsDroppedWhenItFailsOrAnotherPrinterIsUsed() throws Exception {
        BluetoothAdapter adapter = bluetooth(true);
        paired(adapter, "AA:BB:CC:DD:EE:03", "Bar", SPP);
        paired(adapter, "AA:BB:CC:DD:EE:04", "Kitchen", SPP);

        // With the printer off, the connect fails and the job answers ERR_IO; the next job to the
        // same address must make a new socket that connects.
        NewSockets.printerOff = true;
        assertEquals("ERR_IO", call("print", "Hi", bluetoothPrinter("AA:BB:CC:DD:EE:03")).failure());
        // Cleared before the next job, so that later sockets connect.
        NewSockets.printerOff = false;
        assertEquals("\"OK\"", call("print", "Hi", bluetoothPrinter("AA:BB:CC:DD:EE:03")).answer());

        // The socket of the Bar job that went through; printing to the Kitchen address must
        // disconnect it.
        BluetoothSocket bar = NewSockets.made.get(NewSockets.made.size() - 1);
        assertEquals("\"OK\"", call("print", "Hi", bluetoothPrinter("AA:BB:CC:DD:EE:04")).answer());
        assertFalse(bar.isConnected());
    }

    @Test
    public void bluetoothOffIsAnswered() throws Exception {
        // Granting BLUETOOTH_CONNECT first leaves the adapter being off as the only reason for the
        // error.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        bluetooth(false);
        JSONObject props = new JSONObject().put("type", "BLUETOOTH").put("name", "Counter")
                .put("address", "AA:BB:CC:DD:EE:01").put("uuid", SPP);

        assertEquals("ERR_BLUETOOTH_NOT_ENABLED", call("print", "Hi", props).failure());
        // Discovery checks the adapter too and answers the same error.
        assertEquals("ERR_BLUETOOTH_NOT_ENABLED", call("discoverBluetoothDevices").failure());
    }

    @Test
    public void discoversPairedDevicesPreferringTheSerialPortUuid() throws Exception {
        BluetoothAdapter adapter = bluetooth(true);
        // Without BLUETOOTH_CONNECT it asks the user and leaves the call unanswered: the page asks again.
        call("discoverBluetoothDevices");
        // The request may come from another thread, so the test polls for up to five seconds; it
        // expects request code 2.
        for (int i = 0; i < 500 && shadowOf(app.get()).getLastRequestedPermission() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, shadowOf(app.get()).getLastRequestedPermission().requestCode);

        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Counter lists the serial port UUID in lower case, after another UUID; Headset lists only
        // that other UUID.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                paired(adapter, "AA:BB:CC:DD:EE:01", "Counter", OTHER_UUID, SPP.toLowerCase()),
                paired(adapter, "AA:BB:CC:DD:EE:02", "Headset", OTHER_UUID))));

        JSONArray devices = new JSONArray(call("discoverBluetoothDevices").answer());

        assertEquals(2, devices.length());
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (device.getString("address").equals("AA:BB:CC:DD:EE:01")) {
                assertEquals("Counter", device.getString("name"));
                // The serial port UUID wins over the one listed first, and is expected in SPP's
                // upper-case form even though the device gave it in lower case.
                assertEquals(SPP, device.getString("uuid"));
            } else {
                assertEquals("Headset", device.getString("name"));
                // A device without the serial port UUID answers the only UUID it has.
                assertEquals(OTHER_UUID, device.getString("uuid"));
            }
        }
    }

    // USB

    private UsbManager usbManager() {
        return (UsbManager) application.getSystemService(Context.USB_SERVICE);
    }

    private UsbDevice usbPrinter(String path, int vendorId, int productId, boolean permitted) {
        // USB_DIR_OUT with address 1 makes endpoint 1 an OUT endpoint, the direction a job is sent
        // in.
        return usbDevice(path, vendorId, productId, permitted, UsbConstants.USB_DIR_OUT | 1);
    }

    /** A USB device with one interface and one bulk endpoint, attached to the device. */
    private UsbDevice usbDevice(String path, int vendorId, int productId, boolean permitted, int endpointAddress) {
        // A bulk endpoint with a 64-byte maximum packet and interval 0.
        UsbEndpoint out = new UsbEndpoint(endpointAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // Class 7 is the USB printer class, which discovery reports as Printer; the subclass is 1
        // and the protocol 2.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        UsbDevice device = new UsbDevice.Builder(path, vendorId, productId, 7, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        // permitted sets whether the app already holds USB permission for the device.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    private static byte[] usbSent() throws Exception {
        // Drains, one byte at a time, whatever the last opened connection has sent so far.
        InputStream data = shadowOf(RecordingUsbManager.lastConnection).getOutgoingDataStream();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        while (data.available() > 0) {
            sent.write(data.read());
        }
        return sent.toByteArray();
    }

    /** Answers the pending USB permission request as the system does once the user has chosen. */
    private void answerUsbPermission(UsbDevice device, boolean granted) throws Exception {
        // Waits up to five seconds for the plug-in to register its UsbBroadcastReceiver, which the
        // test takes as the sign that permission was asked for.
        for (int i = 0; i < 500 && !usbPermissionRequested(); i++) {
            Thread.sleep(10);
        }
        // On a grant, the shadow's permission is set before the broadcast, so a plug-in that
        // checks the permission after it sees the grant.
        if (granted) {
            shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        }
        // FLAG_NO_CREATE looks up the PendingIntent the plug-in made for USB_PERMISSION instead of
        // making a new one; sending it with the device and granted extras plays the system's
        // reply.
        PendingIntent appIntent = PendingIntent.getBroadcast(application, 0,
                new Intent(UsbBroadcastReceiver.USB_PERMISSION).setPackage(application.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        appIntent.send(application, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // The broadcast is delivered on the main looper, so it is idled for the receiver to run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean usbPermissionRequested() {
        return shadowOf(application).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof UsbBroadcastReceiver);
    }

    @Test
    public void printsToAUsbPrinterByPathOrUniqueName() throws Exception {
        // Both printers already have permission, so no prompt is needed for either job.
        usbPrinter("/dev/bus/usb/001/002", 0x2003, 8195, true);
        usbPrinter("/dev/bus/usb/001/003", 0x0483, 5740, true);

        // Discovery is run once before the jobs; its answer is only drained, not checked.
        call("discoverUSBDevices").answer();
        JSONObject byPath = new JSONObject().put("type", "USB").put("deviceName", "/dev/bus/usb/001/002");
        assertEquals("\"OK\"", call("print", "ESC 64\nHi\nLF", byPath).answer());
        // usbSent reads the connection the job just opened.
        assertArrayEquals(new byte[]{0x1B, 0x40, 'H', 'i', 0x0A}, usbSent());

        // A unique name is the vendor name, a hyphen and the product id, as discovery reports it;
        // 5740 is the second printer's product id.
        JSONObject byName = new JSONObject().put("type", "USB").put("deviceName", "stmicroelectronics-5740");
        assertEquals("\"OK\"", call("print", "Hello", byName).answer());
        // Text without commands is sent as its bytes, with nothing added.
        assertArrayEquals("Hello".getBytes(), usbSent());
    }

    @Test
    public void usbMistakesAreAnswered() throws Exception {
        // This device's only endpoint is IN, so it has nothing a job can be sent through.
        usbDevice("/dev/bus/usb/001/004", 0x2003, 1, true, UsbConstants.USB_DIR_IN | 1);
        call("discoverUSBDevices").answer();

        // An unknown path answers ERR_USB_DEVICE_NOT_FOUND, while the IN-only device, reached by
        // its unique name, answers ERR_USB_UNSUPPORTED_DEVICE.
        assertEquals("ERR_USB_DEVICE_NOT_FOUND", call("print", "Hi", new JSONObject().put("type", "USB").put("deviceName", "/dev/bus/usb/009/009")).failure());
        assertEquals("ERR_USB_UNSUPPORTED_DEVICE", call("print", "Hi", new JSONObject().put("type", "USB").put("deviceName", "Unknown-1")).failure());
    }

    @Test
    @Config(shadows = FailingUsbConnection.class)
    public void aUsbJobThatDoesNotGoThroughIsAnErrorAndFreesTheDevice() throws Exception {
        usbPrinter("/dev/bus/usb/001/002", 0x2003, 8195, true);
        JSONObject props = new JSONObject().put("type", "USB").put("deviceName", "/dev/bus/usb/001/002");

        // A busy interface answers ERR_USB_UNSUPPORTED_DEVICE, and the connection opened for the
        // job must still be closed.
        FailingUsbConnection.busy = true;
        FailingUsbConnection.transferFails = false;
        assertEquals("ERR_USB_UNSUPPORTED_DEVICE", call("print", "Hi", props).failure());
        // Shadow.extract finds the FailingUsbConnection behind the recorded connection.
        assertTrue(((FailingUsbConnection) Shadow.extract(RecordingUsbManager.lastConnection)).closed);

        FailingUsbConnection.busy = false;
        // A failed transfer answers ERR_IO, and again the connection must be closed.
        FailingUsbConnection.transferFails = true;
        assertEquals("ERR_IO", call("print", "Hi", props).failure());
        assertTrue(((FailingUsbConnection) Shadow.extract(RecordingUsbManager.lastConnection)).closed);
    }

    @Test
    public void aUsbPrintWithoutPermissionAsksForItFirst() throws Exception {
        UsbDevice device = usbPrinter("/dev/bus/usb/001/002", 0x2003, 8195, false);
        // The job is sent by unique name to a device the app has no permission for yet.
        JSONObject props = new JSONObject().put("type", "USB").put("deviceName", "Unknown-8195");

        // The call stays unanswered until the permission reply, which answerUsbPermission plays
        // from this thread once the receiver is registered.
        Callback granted = call("print", "Hello", props);
        answerUsbPermission(device, true);
        assertEquals("\"OK\"", granted.answer());
        assertArrayEquals("Hello".getBytes(), usbSent());

        // Permission is revoked, so the second job must ask again; a refusal answers
        // ERR_PERMISSION_REQUIRED.
        shadowOf(usbManager()).revokePermission(device, application.getPackageName());
        Callback refused = call("print", "Hello", props);
        answerUsbPermission(device, false);
        assertEquals("ERR_PERMISSION_REQUIRED", refused.failure());
    }

    @Test
    public void discoversAttachedUsbDevices() throws Exception {
        usbPrinter("/dev/bus/usb/001/002", 0x04b8, 3605, true);
        usbPrinter("/dev/bus/usb/001/003", 0x2003, 8195, true);

        // Both attached devices are listed with Printer as their class name; vendorName is present
        // only for the vendor known by name, deviceName is built from it, and the other device is
        // named Unknown with its product id.
        JSONArray devices = new JSONArray(call("discoverUSBDevices").answer());

        assertEquals(2, devices.length());
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            assertEquals("Printer", device.getString("deviceClassName"));
            if (device.has("vendorName")) {
                assertEquals("Seiko Epson Corp.", device.getString("vendorName"));
                assertEquals("Seiko Epson Corp.-3605", device.getString("deviceName"));
            } else {
                assertEquals("Unknown-8195", device.getString("deviceName"));
            }
        }
    }

    @Test
    public void requestsUsbPermissionByPathOrUniqueName() throws Exception {
        UsbDevice device = usbPrinter("/dev/bus/usb/001/002", 0x2003, 8195, false);

        // requestUSBPermission answers OK once the permission is granted for the device found by
        // its path.
        Callback byPath = call("requestUSBPermission", "/dev/bus/usb/001/002");
        answerUsbPermission(device, true);
        assertEquals("\"OK\"", byPath.answer());

        // unknown-8195 in lower case still finds the device named Unknown-8195; a refusal here
        // answers ERR_USB_PERMISSION_DENIED, not the print's ERR_PERMISSION_REQUIRED.
        Callback byName = call("requestUSBPermission", "unknown-8195");
        answerUsbPermission(device, false);
        assertEquals("ERR_USB_PERMISSION_DENIED", byName.failure());

        // No attached device has this name, so the call answers at once without asking for
        // permission.
        assertEquals("ERR_USB_DEVICE_NOT_FOUND", call("requestUSBPermission", "Unknown-1").failure());
    }
}
