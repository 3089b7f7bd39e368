/*
 * Declares static JNI bindings to the nobexjni native library; jniInit must run first, loading the
 * library and then calling init.
 */
package com.bralevio.rc.lib;

public class Native 
{
	public static void jniInit()
	{
	    System.loadLibrary("nobexjni");
	    // Must follow loadLibrary: calling any native method before its library is loaded throws
	    // UnsatisfiedLinkError.
	    init();
	}   

	public static native int init();
	public static native int free();
	public static native int enquire(int[] input_length_required);
	public static native int decode(byte[] input, int input_length, byte[] output, int output_length);
	public static native int find_and_begin(int skip_length);
	public static native int input_length_used();
	public static native int begin_wma(byte[] input, int input_length);
	public static native int decode_wma(byte[] input, int input_length, byte[] output, int output_length);
	public static native int decode_wma_more(byte[] input, int input_length, byte[] output, int output_length);
}
