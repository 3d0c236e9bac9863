/*
 * Lifecycle contract for a work unit: start and stop it, run its query and task, read or set its
 * loop flag, and read or reset its current index.
 */
package com.caltetor.pcassist.models;

import org.json.JSONException;

import java.io.IOException;

public interface Processable {

    void startWork() throws IOException,JSONException;
    void stopWork();
    void startQuery() throws IOException,JSONException;
    boolean getLoopState();
    void setLoopState(boolean loopState);
    int getCurrentIndex();
    void clearCurrentIndex();
    void doTask();

}
