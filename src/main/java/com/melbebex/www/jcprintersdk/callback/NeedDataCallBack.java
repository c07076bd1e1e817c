package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.ProgressTracker;

import java.util.ArrayList;

/**
 * Asks the job queue for more page data while a print task runs.
 */
public interface NeedDataCallBack {

    /** The task can take the next page. */
    void need();

    /** The task waits for the app to commit more data. */
    void needAppData();

    /** Pages already sent that must be sent again. */
    void onError(ArrayList<ProgressTracker> alreadySendTask);
}
