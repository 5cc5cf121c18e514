package com.mathworks.toolbox.javabuilder.internal;

class MWMCRVersion {
	/**
	 * Returns the version of the MCR that is expected.
	 * 3 parts: major, minor, maintenance.
	 */
	public static int[] getMCRVersionNums() {
	    // A new array is returned on every call, so callers may change it freely. Index 0 is
	    // major, 1 is minor and 2 is maintenance.
	    int[] ivers = new int[3];
	    ivers[0] = 9;
	    ivers[1] = 5;
	    ivers[2] = 0;
	    return ivers;
	}
}
