/*
 * Holds the host and port that the TCP transport connects to for each job.
 */
package com.valralia.plugin.printer.print.tcp;

import com.valralia.plugin.printer.print.Context;

public class TCPContext implements Context {
    private String socketHost;
    private Integer socketPort;

    public TCPContext(String socketHost, int socketPort){
        this.socketHost = socketHost;
        // The int port is boxed here and unboxed again when the socket is opened.
        this.socketPort = socketPort;
    }

    public String getSocketHost(){
        return socketHost;
    }

    public Integer getSocketPort(){
        return socketPort;
    }
}
