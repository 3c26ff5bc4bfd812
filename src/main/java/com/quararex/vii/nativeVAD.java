/*
 * JNI binding to a native voice activity detector.
 */
package com.quararex.vii;

public class nativeVAD{	
    public final static int VAD_OK       = 0;
    /**
     * Shares 0 with VAD_OK, so a zero alone can't tell them apart.
     */
    public final static int VAD_SILENCE  = 0;
    public final static int VAD_SPEECH   = 1;

    public native int init();

    public native int reset();

    public native void release();

    public native int process(byte[] audioData, int size);
	 
}
