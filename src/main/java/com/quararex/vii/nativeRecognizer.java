/*
 * Binds by JNI to a native grammar-based recognizer: grammars and networks live on the native side
 * and Java refers to them only through the long handles that createGrammar and createNet return,
 * which the other methods take back and destroyGrammar and destroyNet release.
 */
package com.quararex.vii;

public class nativeRecognizer{	
    /**
     * Success status, the only code this class names.
     */
    public final static int RECOGNIZER_OK = 0;      
    	    
    public native int create(String config);

	public native void destory();
		
	public native int stop();

	public native int start(long gramHandle);

	public native int cancel();

	public native String getResult();
	public native String getNBestResult();
	public native int resume(byte[] audioData, int size);

	public native long createGrammar(String name);

	public native int addGrammarContent(long gramHandle, String resName, String content);

	public native void destroyGrammar(long gramHandle);

	public native long createNet(String content);

	public native void destroyNet(long netHandle);

	public native int buildNetFromGrammar(long netHandle, long gramHandle);

	public native int buildNetFromFile(long netHandle, String gramFile);

	public native int saveNet2BinFile(long netHandle, String netFile);

	public native int setVAD(int value, int timeout);

	public native int initNetBuild();

	public native void releaseNetBuild();

	public native int insertNetPathSingle(long netHandle, String config);

	public native int insertNetPathFinish(long netHandle);
	 
}
