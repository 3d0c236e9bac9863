/*
 * Runs one import exchange over the streams held by DataProcessModel: it tells the peer it is
 * ready, lets a subclass read the data, confirms receipt, then resets the index, turns the loop
 * state on, runs the subclass task and begins querying. Both status replies are small JSON objects
 * passed through Converter.transfer before they are written and flushed.
 */
package com.caltetor.pcassist.models;

import android.content.Context;

import com.caltetor.pcassist.common.Converter;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DataImportModel extends DataProcessModel {
    //use for import data
    public   static int currentIndex = 0;
    public String dataImport = "";

    public DataImportModel(Context context, InputStream is, OutputStream out) {
        super(context, is, out);
    }

    public void readyForRec() throws IOException {
        String ready = "{\"state\":\"ready\"}";
        out.write(Converter.transfer(ready.getBytes(), true));
        out.flush();
    }

    public void doneRec() throws IOException {
        String ready = "{\"state\":\"done\"}";
        out.write(Converter.transfer(ready.getBytes(), true));
        out.flush();
    }

    public abstract void receiveData() throws IOException,JSONException;
    public abstract void doTask();

    @Override
    public void startWork() throws IOException, JSONException {
        // The order matters: the peer hears ready before any read, hears done only after
        // receiveData returns, and the index is cleared before doTask and startQuery run.
        readyForRec();
        receiveData();
        doneRec();
        clearCurrentIndex();
        setLoopState(true);
        doTask();
        startQuery();
    }
}
