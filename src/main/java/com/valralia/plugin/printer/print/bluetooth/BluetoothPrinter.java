/*
 * Sends content to a paired device over a Bluetooth RFCOMM socket. One socket is cached and reused
 * between jobs for as long as the target address stays the same. Each print call first checks the
 * adapter. Under the print lock it then builds or reuses the socket, connects it if needed, and
 * writes the content. On a write failure it rebuilds the socket once and retries. The socket and
 * its address live in static fields, and close() drops the socket so that the next job creates a
 * fresh one.
 */
package com.valralia.plugin.printer.print.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.valralia.plugin.printer.print.Content;
import com.valralia.plugin.printer.print.Printer;

import java.io.IOException;

public class BluetoothPrinter implements Printer<BluetoothContext, Content> {
    /**
     * Lazily created single instance. getInstance is synchronized, so concurrent first calls
     * cannot create two instances.
     */
    private static BluetoothPrinter instance = null;
    private Object printLock = new Object();
    /**
     * Cached socket, reused across jobs. It is null before the first job and after close().
     */
    private static BluetoothSocket socket;
    /**
     * Address the cached socket was made for. It is only read while the socket is non-null, and in
     * that state it has always been set alongside the socket.
     */
    private static String deviceAddress;

    public static synchronized BluetoothPrinter getInstance() {
        if (instance == null) {
            instance = new BluetoothPrinter();
        }
        return instance;
    }

    private BluetoothPrinter() {
    }

    @Override
    public void print(BluetoothContext context, Content content) throws BluetoothNotEnabledException, BluetoothNotSupportedException, IOException {
        // The null check and the enabled check run before the lock, so an unavailable adapter
        // fails fast without waiting behind another job.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            throw new BluetoothNotSupportedException();
        }
        if (!bluetoothAdapter.isEnabled()) {
            throw new BluetoothNotEnabledException();
        }

        // Serializes jobs so that only one thread reads or replaces the shared socket at a time.
        synchronized (printLock) {
            // Create socket if null or for a different device
            if (socket == null || !deviceAddress.equalsIgnoreCase(context.getDeviceAddress())) {
                // Any socket for a previous device is closed before it is replaced. The address
                // compare ignores case, so "aa:bb" and "AA:BB" reuse the same socket.
                close();
                BluetoothDevice bt = bluetoothAdapter.getRemoteDevice(context.getDeviceAddress());
                socket = bt.createRfcommSocketToServiceRecord(context.getUUID());
                deviceAddress = context.getDeviceAddress();
            }
            if (socket == null) {
                throw new BluetoothNotEnabledException();
            }

            // Open socket if not open; one that fails to connect is dropped, so the next job makes a
            // new one
            if (!socket.isConnected()) {
                try {
                    socket.connect();
                } catch (IOException e) {
                    close();
                    throw e;
                }
                try {
                    // Waits one second after connecting before sending any data. An interrupt just
                    // ends the wait early.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }


            // Print
            try {
                // The first write attempt. If it throws an IOException, the catch block below
                // rebuilds the connection and tries once more.
                content.write(socket.getOutputStream(), true);
            } catch (IOException e) {
                // Connection failed, drop the socket
                try {
                    // If close itself throws, the old reference is still overwritten just below.
                    socket.close();
                    socket = null;
                } catch (IOException e2) {
                }
                // Create new socket
                socket = bluetoothAdapter.getRemoteDevice(context.getDeviceAddress()).createRfcommSocketToServiceRecord(context.getUUID());
                deviceAddress = context.getDeviceAddress();
                if (socket == null) {
                    throw new BluetoothNotEnabledException();
                }
                // Try and open new socket
                if (!socket.isConnected()) {
                    try {
                        // A failed reconnect closes the new socket and rethrows, so the next job
                        // starts from a null socket.
                        socket.connect();
                    } catch (IOException e3) {
                        close();
                        throw e3;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e3) {
                    }
                }
                // Print
                content.write(socket.getOutputStream(), true);
            }
            // Pauses for half a second after each job, while still holding the lock, so the next
            // job cannot start during that time.
            try {
                // Short pause after printing
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Closes and clears the cached socket. If closing throws, the reference is kept.
     */
    public void close(){
        if (socket != null){
            try {
                socket.close();
                socket = null;
            }catch (IOException e){ }
        }
    }
}
