/*
 * Lets a running print job report to the app, which implements these methods: buffer space,
 * errors, progress, ribbon use, and the outcome of cancelling, pausing and resuming.
 */
package com.melbebex.www.jcprintersdk.callback;

import java.util.HashMap;

/**
 * Print job callback of the app.
 */
public interface PrintCallback {

    /** The printer's buffer can take more data. */
    void onBufferFree(int pageIndex, int bufferSize);

    /** Error reported to the app, with the job state (2 paused, 3 ended). */
    void onError(int errorCode, int printState);

    /** Raw error code from a print task. */
    void onError(int errorCode);

    /** Result of ending or cancelling the job. */
    void onConcelJob(boolean isSuccess);

    /**
     * Outcome of a pause request.
     */
    void onPause(boolean isSuccess);

    /**
     * Outcome of a resume request.
     */
    void onResume(boolean isSuccess);

    /** Page and copy printed so far, with extra values. */
    void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> customData);

    /** Ribbon used, as the printer reports it. */
    void onRibbonUsed(double usedRibbon);
}
