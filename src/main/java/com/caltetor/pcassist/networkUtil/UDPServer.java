/*
 * Listens on UDP port 11112 on its own thread and starts a new Responder thread for every datagram
 * it receives. The receive buffer is reused for each datagram, and Responder copies what it needs.
 * stopUdpServer ends the loop by clearing the run flag and closing the socket.
 */
package com.caltetor.pcassist.networkUtil;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPServer extends Thread
{
    DatagramSocket udpSocket = null;
    DatagramPacket udpPacket = null;
    /**
     * Datagrams longer than 1024 bytes are truncated to fit.
     */
    byte[] wBuffer = new byte[1024];

    Boolean isRun = false;

    private Thread thread;
    private String TAG = "UDPSERVER";

    public void run()
    {
        try
        {
            udpSocket = new DatagramSocket(11112);
            udpPacket = new DatagramPacket(wBuffer, wBuffer.length);
        }
        catch (SocketException  e)
        {
            e.printStackTrace();
            return;
        }
        // A run after the loop has started, or while a responder thread is still referenced,
        // returns here without receiving.
        if (isRun || thread != null){
            return;
        }
        isRun = true;
        while (isRun) {
            if(udpSocket.isClosed()){
                return;
            }
            try {
                // receive() shrinks the packet length to the last datagram's size
                udpPacket.setLength(wBuffer.length);
                udpSocket.receive(udpPacket);
                // Only the newest responder thread is kept in thread; earlier ones run on
                // untracked.
                thread = new Thread(new Responder(udpSocket,udpPacket));
                thread.start();
            } catch (IOException e) {
                Log.v(TAG, "Error in UDPServer");
                e.printStackTrace();
            }
        }
    }

    public void stopUdpServer(){
        try {
            isRun = false;
            if(thread != null && thread.isAlive())
                thread.interrupt();
            thread = null;
            // Closing the socket makes a blocked receive throw, and the loop then sees isRun false
            // and exits.
            udpSocket.close();
            if(isAlive()){
                interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
