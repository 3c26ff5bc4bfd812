/*
 * Overloads that build a Message from a Handler and send it at once, for whatever mix of what,
 * arg1, arg2, obj and a Bundle the caller has. Every variant does nothing when the handler is
 * null, so callers can post to a handler that may already have been cleared without checking it
 * themselves.
 */
package com.quararex.inote.lenovo.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MessageHandlerUtil {
    public static void sendMessageToHandler(Handler mHandler, int msgWhat, Object obj) {
        if (mHandler != null) {
            // obtainMessage takes a message from the shared pool with this handler as its target,
            // so sendMessage needs no other setup.
            Message msg = mHandler.obtainMessage(msgWhat);
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }
    
    public static void sendMessageToHandler(Handler mHandler, int msgWhat, Object obj, int arg1, int arg2) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(msgWhat);
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }
    
    public static void sendMessageToHandler(Handler mHandler, int msgWhat, int arg1) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(msgWhat);
            msg.arg1 = arg1;
            mHandler.sendMessage(msg);
        }
    }
    
    public static void sendMessageToHandler(Handler mHandler, int msgWhat, int arg1, int arg2) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(msgWhat);
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            mHandler.sendMessage(msg);
        }
    }
    
    public static void  sendMessageToHandler(Handler mHandler, int msgWhat, int arg1, Object obj) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(msgWhat);
            msg.arg1 = arg1;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }
    
    public static void sendMessageToHandler(Handler mHandler, int msgWhat) {
        if (mHandler != null) {
            // With no payload, sendEmptyMessage sends just the what code without a message being
            // filled in here.
            mHandler.sendEmptyMessage(msgWhat);
        }
    }
    
    public static void sendMessageToHandler(Handler mHandler, int msgWhat, Bundle bundle, Object obj) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(msgWhat);
            // The receiver reads this bundle back with getData, alongside obj.
            msg.setData(bundle);
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }
    
    public static void sendMessageToHandler(Handler mHandler, int msgWhat, Bundle bundle) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(msgWhat);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }
    
    public static void sendMessageToHandlerDelayed(Handler mHandler, int msgWhat, long delay) {
        if (mHandler != null) {
            // The delay is in milliseconds counted from now; no variant that carries a payload is
            // delayed.
            mHandler.sendEmptyMessageDelayed(msgWhat, delay);
        }
    }
}
