/*
 * Declares native methods: init yields a long handle that encode and release take as p.
 */
package com.quararex.amrencode;

public class amrEncode {
	public native long init();
	
	public native void release(long p);
	
	public native int encode(long p, int mode, byte[] in, byte[] out, int len);	
}
