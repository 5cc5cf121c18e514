/*
 * Maps the JVM's os.name and os.arch, read once at class load, to MATLAB's platform name: the OS
 * family picks the prefix and the architecture the word size.
 */
package com.mathworks.toolbox.javabuilder.internal;

public class PlatformInfo {
	private static final String OS = System.getProperty("os.name").toLowerCase();
	private static final String ARCH = System.getProperty("os.arch");

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isMacintosh() {
		return OS.startsWith("mac");
	}

	/* MATLAB's name for the platform of this Java interpreter */
	public static String getArch() {
		// Any arch containing 64 counts, so amd64 gives glnxa64.
		boolean is64 = ARCH.contains("64");
		if (isWindows())
			return is64 ? "win64" : "win32";
		else if (isMacintosh())
			return "aarch64".equals(ARCH) ? "maca64" : "maci64";
		else
			return is64 ? "glnxa64" : "glnx86";
	}
}
