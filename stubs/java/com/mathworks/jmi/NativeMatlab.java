/*
 * Stand-in for MATLAB's Java API, for building and trying this library
 * without MATLAB: it is not MATLAB (see Matlab.java).
 */
package com.mathworks.jmi;

public class NativeMatlab {
	public static boolean nativeIsMatlabThread() {
		return Thread.currentThread() == Matlab.sMatlabThread;
	}
}
