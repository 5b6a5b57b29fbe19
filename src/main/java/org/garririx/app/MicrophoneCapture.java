/*
 * Handle to a running microphone capture that callers stop or cancel.
 */
package org.garririx.app;

interface MicrophoneCapture {
    void stop();
    void cancel();
}
