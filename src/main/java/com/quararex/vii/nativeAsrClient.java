/*
 * Declares the JNI interface to a native speech recognition client: int status codes that its
 * calls return, numeric keys for the setValueInt and setValueString settings, and native methods
 * for starting, feeding audio, stopping and reading results. The bindings resolve by package,
 * class and method name, so renaming any of them breaks the link to the native library.
 */
package com.quararex.vii;

public class nativeAsrClient{		
    /**
     * Zero means success; the other codes are positive for result states and negative for errors.
     */
    public final static int ASRCLIENT_OK = 0;
    public final static int ASRCLIENT_NO_RESULT = 1;
    public final static int ASRCLIENT_PARTIAL_RESULT = 2;
    public final static int ASRCLIENT_ERROR = -1;
    public final static int ASRCLIENT_COMMUNICATION_ERROR = -2;
    public final static int ASRCLIENT_COMPRESS_ERROR = -3;
    public final static int ASRCLIENT_MEM_ALLOC_ERROR =-4;
    public final static int ASRCLIENT_MAX_SPEECH_TIMEOUT   = -6;
    public final static int ASRCLIENT_VAD_TIMEOUT = -7;
    public final static int ASRCLIENT_AUTHORIZE_ERROR  = -8;
    public final static int ASRCLIENT_NOSPEECH_ERROR  = -9;  
    
	// algorithm software configuration 
	public final static int ASR_ENABLE_VAD_ID = 0;
	public final static int ASR_VAD_TIMEOUT_ID = 1;
	public final static int ASR_MAX_SPEECH_TIMEOUT_ID = 2;
	public final static int ASR_WAITING_SERVICE_TIMEOUT_ID = 3;
	public final static int ASR_WAITING_RESULT_TIMEOUT_ID = 4;
	
	public final static int ASR_RESULT_FORMAT_ID = 5;
	public final static int ASR_PCM_COMPRESS_ID = 6;
	
    public final static int ASR_DISABLE_PARTIAL_RESULT_ID = 7;
    
    public final static int ASR_CONNECT_TIMEOUT_ID = 8;
    public final static int ASR_DATATRANS_TIMEOUT_ID = 9;
    
    public final static int ASR_ENABLE_NLP_ID  = 10;
    
	/**
	 * Keys from 100 up form a separate group after the algorithm settings numbered 0 to 10.
	 */
	public final static int ASR_IMEI_ID = 100;
	public final static int ASR_SERVICE_KEY_ID = 101;
	public final static int ASR_USER_ID = 102;
	public final static int ASR_DEVICE_TYPE_ID = 103;

    public native int init(String cDir, short audioSourse, int messageType);

	public native void release();
		
	public native int stop();

	public native int start();

	public native int cancel();

	public native String getResult();
	
	public native String getSessionID();

	public native int recognize(byte[] audioData, int size);

	public native int setValueString(int key, String value);
	
	public native int setValueInt(int key, int value);
	 
}
