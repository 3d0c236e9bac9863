/*
 * Base for work units that talk to a peer: it keeps the Android context and the input and output
 * streams, and stopping work only turns the loop state off.
 */
package com.caltetor.pcassist.models;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class DataProcessModel implements Processable, Runnable {

    public static String data  = "";
    public OutputStream out;
    public Context context;
    public InputStream is ;

    public DataProcessModel(Context context, InputStream is, OutputStream out) {
        this.out = out;
        this.is = is;
        this.context = context;
    }

    public void stopWork() {
        setLoopState(false);
    }

}
