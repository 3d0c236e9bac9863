/*
 * Sends one UDP datagram to an address on a background thread, with broadcast enabled so broadcast
 * addresses work.
 */
package com.caltetor.pcassist.networkUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPClient implements Runnable {
	String address = null;
	int port = 0;
    byte[] data = null;
	public UDPClient(String hostAddress, int port, byte[] data)
	{
		address = hostAddress;
		this.port = port;
		this.data = data;
	}

	@Override
	public void run() {
		this.sendBroadcast(address,data,port);
	}
	public void start()
	{
		new Thread(this).start();
	}

    /**
     * port is the local port the socket binds to, while the destination port is always 11111. run
     * ignores the result, and any IOException, including a busy local port or an unknown host,
     * just yields false.
     */
    private boolean sendBroadcast(String address, byte[] data,int port) {
        boolean success = true;

        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket(port);
            ds.setBroadcast(true);

            DatagramPacket outgoing = new DatagramPacket(data, data.length,
                    InetAddress.getByName(address), 11111);
            ds.send(outgoing);
        } catch (IOException e) {
            success = false;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return success;
    }
}
