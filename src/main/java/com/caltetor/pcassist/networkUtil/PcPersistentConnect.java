/*
 * Keeps one long-lived socket to the PC and sends framed commands over it. Once a socket is set, a
 * timer sends a hello every second; a failed hello tears the link down, moves the UI to the USB
 * connection page and restarts the Wi-Fi manager. Every send writes a header of total length,
 * command and payload length, then the payload. A static busy flag and a list queue commands that
 * arrive while a send is running, and each send drains the head of the queue when it finishes.
 */
package com.caltetor.pcassist.networkUtil;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.caltetor.pcassist.activity.MainActivity;
import com.caltetor.pcassist.fragment.connect.ConnectStepAdapter;
import com.caltetor.pcassist.main.GlobalApplication;
import com.caltetor.pcassist.notification.NotificationHelper;
import com.caltetor.pcassist.thread.SessionTask;
import com.caltetor.pcassist.tools.MessagePack;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PcPersistentConnect {
    private static String TAG = "PCSuiteContentObserver";
    /**
     * Lazily created by getInstance, giving one shared connection object.
     */
    private static PcPersistentConnect instance = null;
    protected Socket sPermanent = null;
    protected  Timer mTimer = null;
    protected HelloTask timerTask = null;
    protected boolean begin = false;
    /**
     * Starts as None; it is only stored and returned here, and callers set it.
     */
    private int connectType = ConnectType.None;

    /**
     * Static busy flag, true while a frame is being written; calls that find it set only append to
     * commandList and return.
     */
    protected static boolean _protection = false;
    /**
     * Commands waiting on the current send; the first entry is sent next when a send finishes.
     */
    protected ArrayList<PermanentCommand> commandList = new ArrayList<PermanentCommand>();
    protected PcPersistentConnect(){}

    /**
     * Timer task whose only job is to call resetTimer, so a hello goes out on every tick while the
     * socket is connected.
     */
    protected class HelloTask extends TimerTask {

        public HelloTask() {}

        @Override
        public void run()
        {
            resetTimer();
        }
    }

    public void resetTimer()
    {
        if(sPermanent!=null&&sPermanent.isConnected()) {
           sendHello();
        }

    }
    public int getConnectType()
    {
        return connectType;
    }
    public void setConnectType(int type)
    {
         connectType = type;
    }
    public void sendHello()
    {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        try {
            // The hello payload is the session version number, sent as command 2.
            arrayOutputStream.write((MessagePack.intToByteArray(SessionTask.ver)));
            sendNotify(2,arrayOutputStream.toByteArray());
            // A hello that goes through stops WiFiConnectManager; the error path below starts it
            // again when it is not active.
            WiFiConnectManager.getInstance().stop();

        }
        catch (IOException e){
            Log.v(TAG, "Hello Error:" + e.toString());
            // A failed hello means the PC link is gone: clear the notification, send the UI to
            // page 1 of the USB connection steps, stop the timer, drop the socket, then reset the
            // Wi-Fi manager.
            NotificationHelper.cancelNotification(GlobalApplication.getAppContext());
            if(MainActivity.handler!=null)
            {
                Message msg = MainActivity.handler.obtainMessage(MainActivity.HDL_USB_WIFI_SELECTED);
                Bundle bundle=new Bundle();
                bundle.putInt("ConnType",ConnectStepAdapter.UsbConnType);
                bundle.putInt("PaperIndex",1);
                msg.setData(bundle);
                MainActivity.handler.sendMessage(msg);
            }
            // Both are nulled so the next setPermanentSocket builds a fresh Timer and HelloTask,
            // since a cancelled Timer cannot schedule again.
            mTimer.cancel();
            mTimer = null;
            timerTask.cancel();
            timerTask = null;

            try {
                sPermanent.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            sPermanent = null;

            if(WiFiConnectManager.getInstance().isConnected())
                WiFiConnectManager.getInstance().closeWifiConnect();

            if(!WiFiConnectManager.getInstance().isActive())
                WiFiConnectManager.getInstance().start();

        }
    }

    public static PcPersistentConnect getInstance() {
        if(instance==null)
            instance = new PcPersistentConnect();
        return instance;
    }

    public boolean isClosed() {
        // No socket counts as closed; otherwise the link is closed once its output side is shut
        // down.
        return sPermanent == null ? true: sPermanent.isOutputShutdown();
    }
    /**
     * Replaces any current socket, closing the old one first, and schedules hellos at once and
     * then every 1000 ms. Exceptions inside are caught and dropped, so a failure leaves the state
     * as far as it got.
     */
    public synchronized  void setPermanentSocket(Socket socket)throws IOException {
        try {

            if(sPermanent != null) {
                try {
                    sPermanent.close();
                    sPermanent = null;
                } catch (Exception e) {
                    Log.v(TAG, e.toString());
                }
            }
            sPermanent = socket;
            sPermanent.setKeepAlive(true);
            if(timerTask == null)
                timerTask = new HelloTask();
            if(mTimer == null)
                mTimer = new Timer();
            mTimer.scheduleAtFixedRate(timerTask, 0, 1000);

        }
        catch (Exception e)
        {

        }
    }
    public Socket getSocket(){
        return sPermanent;
    }

    /**
     * Payload is the socket id and result as 4-byte big-endian ints, then the two strings as
     * encoded by MessagePack.StringToByteArray; write errors are printed and not passed on.
     */
    public synchronized void sendNotify(int command,int socket,int result, String stdMsg, String errMsg)
    {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            stream.writeInt(socket);
            stream.writeInt(result);
            stream.write(MessagePack.StringToByteArray(stdMsg));
            stream.write(MessagePack.StringToByteArray(errMsg));
            stream.close();

            sendNotify(command, buffer.toByteArray());
        }catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Sends a command with no payload: the frame is 8, the command, then -1 in the length field
     * instead of 0. Write errors are logged and not passed on.
     */
    public synchronized void sendNotify(int command) throws IOException {
        if(isClosed())
            return ;
        if(_protection) {
            PermanentCommand c = new PermanentCommand(command,null);
            commandList.add(c);
        }
        else {
            _protection = true;
            int num = -1;
            try{
                DataOutputStream mOut = new DataOutputStream(sPermanent.getOutputStream());
                mOut.writeInt(8);
                mOut.writeInt(command);
                mOut.writeInt(num);
                mOut.flush();
            }
            catch (UnknownHostException e)
            {
                Log.v(TAG, e.toString());
            } catch (IOException e)
            {
                Log.v(TAG, e.toString());
            }

            // Drops the first queued copy of this same payload-less command, since it has just
            // been sent.
            for(int i =0;i<commandList.size();i++) {
                PermanentCommand c = commandList.get(i);
                if(    command == c.command
                        && c.data == null) {
                    commandList.remove(i);
                    Log.v(TAG, "remove command");
                    break;
                }
            }
            _protection = false;
            // Sending the head goes to the byte[] overload, which removes that entry after writing
            // it and then drains the next, so the queue empties one frame at a time.
            if(commandList.size() != 0) {

                PermanentCommand c = commandList.get(0);
                Log.v(TAG, "run old command");
                sendNotify(c.command, c.data);
            }
        }
    }
    /**
     * Payload is the row id from MessagePack.longToByteArray followed by the data state from
     * intToByteArray.
     */
    public synchronized void sendNotify(int command, long rowID, int dataState) throws IOException {
        if(isClosed())
            return ;

        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        arrayOutputStream.write(MessagePack.longToByteArray(rowID));
        arrayOutputStream.write(MessagePack.intToByteArray(dataState));
        sendNotify(command,arrayOutputStream.toByteArray());
    }
    /**
     * Frame is total length 8 + n, the command, n, then the n payload bytes, with the ints written
     * big-endian by DataOutputStream. Example: a 12-byte payload goes out as 20, the command, 12
     * and the 12 bytes.
     */
    public synchronized void sendNotify(int command, byte[] data) throws IOException {
        if(isClosed())
            return;
        if(_protection) {
            PermanentCommand c = new PermanentCommand(command,data);
           commandList.add(c);
        }
        else {
            // Set before writing; while it is set, other sendNotify calls only queue their
            // command.
            _protection = true;
            int num = 0;
            try {
                if (null != data)
                    num = data.length;
                DataOutputStream mOut = new DataOutputStream(sPermanent.getOutputStream());
                mOut.writeInt(8 + num);
                mOut.writeInt(command);
                mOut.writeInt(num);
                mOut.write(data);
                mOut.flush();
            }
            catch (IOException e)
            {
                // The error is rethrown as a new IOException carrying only the text of the
                // original, and the finally block still runs.
                throw new IOException(e.toString());
            }
            finally{
                // Queued entries are matched by command and by array identity, so only the entry
                // holding this exact payload object is removed.
                for(int i =0;i<commandList.size();i++) {
                    PermanentCommand c = commandList.get(i);
                    if(    command == c.command
                            && c.data == data) {
                       commandList.remove(i);
                        break;
                    }
                }
                // The flag is cleared before draining so the recursive send below can write.
                _protection = false;
                if(commandList.size() != 0) {

                    PermanentCommand c = commandList.get(0);
                    sendNotify(c.command, c.data);
                }
            }
        }
    }
}
