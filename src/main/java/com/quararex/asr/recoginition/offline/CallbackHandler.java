/*
 * Runs on an Android Handler's thread and turns each incoming message code into a call to the
 * TimeoutListener given at construction, passing msg.what through unchanged. Every message is
 * logged when SdkState.enabled is set. Codes 0 through 9 are forwarded to onTimeout, and any other
 * code is ignored after the superclass call.
 */
package com.quararex.asr.recoginition.offline;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quararex.asr.recoginition.SdkState;
import com.quararex.asr.recoginition.listener.TimeoutListener;

public class CallbackHandler extends Handler {
    private final String mTag = CallbackHandler.class.getName();
    private TimeoutListener listener = null;

    public CallbackHandler(TimeoutListener asrTimeoutListener) {
        listener = asrTimeoutListener;
    }

    @Override
    public void handleMessage(Message msg) {
        if (SdkState.enabled) {
            Log.w("callback", "msg.what = " + msg.what);
        }
        super.handleMessage(msg);
        // Each case returns right after the listener call, so cases never fall through.
        switch (msg.what) {
            case 0:
                // For codes 0 to 5, any exception thrown by the listener is caught and printed, so
                // handleMessage returns normally; this includes the NullPointerException a null
                // listener would raise.
                try {
                    this.listener.onTimeout(0);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 1:
                try {
                    this.listener.onTimeout(1);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 2:
                try {
                    this.listener.onTimeout(2);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 3:
                try {
                    this.listener.onTimeout(3);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 4:
                try {
                    this.listener.onTimeout(4);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 5:
                try {
                    this.listener.onTimeout(5);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 6:
                // Codes 6 to 9 have no try block, so an exception from the listener propagates out
                // of handleMessage to the Looper that dispatched the message.
                this.listener.onTimeout(6);
                return;
            case 7:
                this.listener.onTimeout(7);
                return;
            case 8:
                this.listener.onTimeout(8);
                return;
            case 9:
                this.listener.onTimeout(9);
                return;
        }
    }
}
