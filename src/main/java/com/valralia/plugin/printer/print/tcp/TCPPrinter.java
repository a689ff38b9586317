/*
 * Sends each job over a fresh TCP connection to the host and port in the context, writing the
 * content with per-line flushing and then closing the connection. A lock serializes jobs, so only
 * one connection is open at a time.
 */
package com.valralia.plugin.printer.print.tcp;

import com.valralia.plugin.printer.print.Content;
import com.valralia.plugin.printer.print.Printer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPPrinter implements Printer<TCPContext, Content> {
    private static TCPPrinter instance = null;
    private final Object printLock = new Object();

    public static TCPPrinter getInstance(){
        if (instance == null){
            instance = new TCPPrinter();
        }
        return instance;
    }

    private TCPPrinter(){}

    @Override
    public void print(TCPContext context, Content content) throws UnknownHostException, IOException {
        synchronized (printLock){
            // Open socket
            Socket socket = new Socket(context.getSocketHost(), context.getSocketPort());
            try {
                // Disables Nagle's algorithm so that each flushed line is sent without being held
                // back for batching.
                socket.setTcpNoDelay(true);
                // Print
                OutputStream outputStream = socket.getOutputStream();
                content.write(outputStream, true);
                // Close
                outputStream.close();
            } finally {
                // Runs even when the write throws, so a failed job never leaves its connection
                // open.
                socket.close();
            }
        }
    }
}
