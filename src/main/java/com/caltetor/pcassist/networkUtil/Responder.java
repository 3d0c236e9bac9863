/*
 * Handles one UDP datagram received by UDPServer, on its own thread. A valid datagram starts with
 * Integer.MAX_VALUE and a command name, and only REQU is acted on. For REQU it reads the PC's
 * announcement and checks the embedded key against this device's current network key and the
 * stored partner keys. It then brings MainActivity to the front and hands it the PC name, address,
 * pass result and partner key.
 */
package com.caltetor.pcassist.networkUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.caltetor.pcassist.activity.MainActivity;
import com.caltetor.pcassist.main.GlobalApplication;
import com.caltetor.pcassist.tools.MessagePack;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

public class Responder implements Runnable {
    private static final String TAG = "UdpResponder";
    DatagramSocket socket = null;
    DatagramPacket packet = null;


    public Responder(DatagramSocket udpSocket, DatagramPacket packet) {
        socket = udpSocket;
        // the receive buffer is shared and refilled by the next receive: keep this datagram's own
        this.packet = new DatagramPacket(Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                packet.getOffset() + packet.getLength()), packet.getLength(), packet.getSocketAddress());
    }

    @Override
    public void run() {
        // The stream covers exactly this datagram, because the constructor copied only its used
        // bytes.
        ByteArrayInputStream arrayStream = new ByteArrayInputStream(packet.getData());
        DataInputStream dis = new DataInputStream(arrayStream);
        try {
            // The first int is a marker; any other value drops the datagram without a reply.
            int bom = MessagePack.asIntValue(dis, ByteOrder.BIG_ENDIAN);
            if (bom == Integer.MAX_VALUE) {
                String commandName = MessagePack.asStringValue(dis, ByteOrder.BIG_ENDIAN);
                if (commandName.equals("REQU"))//Handle REQU
                    respondREQU(dis, packet);
            }
        } catch (IOException e) {
            // A read error only drops the datagram.
            e.printStackTrace();
        }
    }

    void respondREQU(DataInputStream input, DatagramPacket packet) {
        try {
            String ip = packet.getAddress().getHostAddress();
            Log.v(TAG, "ip=" + ip);

            // Fields are read in wire order, so each read is needed to reach key and pcName.
            // Only usbPort is little-endian.
            int count = MessagePack.asIntValue(input, ByteOrder.BIG_ENDIAN);
            int usbPort = MessagePack.asIntValue(input, ByteOrder.LITTLE_ENDIAN);
            int count1 = MessagePack.asIntValue(input, ByteOrder.BIG_ENDIAN);
            int count2 = MessagePack.asIntValue(input, ByteOrder.BIG_ENDIAN);
            int wifiPort = MessagePack.asIntValue(input, ByteOrder.BIG_ENDIAN);
            String version = MessagePack.asStringValue(input, ByteOrder.BIG_ENDIAN);
            int ver1 = MessagePack.asIntValue(input, ByteOrder.BIG_ENDIAN);
            int ver2 = MessagePack.asIntValue(input, ByteOrder.BIG_ENDIAN);
            int ver3 = MessagePack.asIntValue(input, ByteOrder.BIG_ENDIAN);
            String key = MessagePack.asStringValue(input, ByteOrder.BIG_ENDIAN);
            int num = MessagePack.asIntValue(input, ByteOrder.BIG_ENDIAN);
            String pcName = MessagePack.asStringValue(input, ByteOrder.BIG_ENDIAN);

            // The key string is an order flag followed by two keys interleaved character by
            // character. Example: key "1abcd" gives keyFirst "ac" and keySecond "bd"; with flag
            // '1', "ac" is the device key and "bd" the partner key, and any other flag swaps them.
            // An empty key throws here and is caught below.
            char order = key.charAt(0);
            // LoadNetKey may create and save a fresh key when the stored one is over a day old,
            // and a request carrying the old key then fails the check.
            String deviceKey = Setting.LoadNetKey();
            HashMap<String, String> partnerSetting = Setting.getMap(Setting.PartnerKeyName);

            boolean isAuth = false;
            StringBuilder keyFirst = new StringBuilder();
            StringBuilder keySecond = new StringBuilder();
            // i + 1 stays in range because i stops below length - 1; with an even-length key the
            // last character is left out.
            for (int i = 1; i < key.length() - 1; i += 2) {
                keyFirst.append(key.charAt(i));
                keySecond.append(key.charAt(i + 1));
            }
            String partnerDeviceKey ;
            String partnerKey ;
            if (order == '1') {
                partnerDeviceKey = keyFirst.toString();
                partnerKey = keySecond.toString();
            } else {
                partnerKey = keyFirst.toString();
                partnerDeviceKey = keySecond.toString();
            }
            // Passes only when the PC holds this device's current key and its own key is among the
            // stored partners.
            if(partnerDeviceKey.equals(deviceKey) && partnerSetting.containsKey(partnerKey)){
                isAuth = true;
            }

            // The activity is launched before the message is sent; if MainActivity.handler is
            // still null, the request is not delivered.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(GlobalApplication.getAppContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            Context context = GlobalApplication.getAppContext();
            context.startActivity(intent);
            if (MainActivity.handler != null) {
                Message msg = MainActivity.handler.obtainMessage(MainActivity.HDL_WIFI_CONNECT_REQUEST);
                Bundle bundle = new Bundle();
                bundle.putString("name", pcName);
                bundle.putString("address", packet.getAddress().getHostAddress());
                bundle.putBoolean("isPass", isAuth);
                bundle.putString("partnerKey", partnerKey);
                msg.setData(bundle);
                MainActivity.handler.sendMessage(msg);
            }

        } catch (Exception e) {
            // Any failure, such as a short datagram or an empty key, is only logged.
            Log.v(TAG, e.toString());
        }

    }
}
