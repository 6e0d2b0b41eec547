/*
 * Native Speex codec binding: init loads the library and opens the codec at compression 8.
 */
package org.talsalio;

public class Speex {
    public native int encode(short[] lin, int offset, byte[] encoded, int size);
    public native int decode(byte[] encoded, short[] lin, int size);
    public native int getFrameSize();
    public native int getDecodeFrameSize() ;
    public native int open(int compression);
    public native void close();

    private static final int DEFAULT_COMPRESSION = 8;
    /**
     * Call this before any other method, since the library is loaded only here.
     */
    public void init(){
    	load();
    	open(DEFAULT_COMPRESSION);
    }
    
    private void load(){
    	try {
    		 System.loadLibrary("speex");
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
}
