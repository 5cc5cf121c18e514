package com.mathworks.toolbox.javabuilder.internal;

import java.io.File;
import java.util.ListIterator;

/**
 * The way into the MATLAB Runtime: its native methods are in the runtime's
 * proxy library, which is loaded once, where MCRConfiguration locates it.
 */
public class MWMCR {
	/**
	 * The library is loaded on the first getNativeMCR call, once, under the JVM's
	 * class-initialization lock.
	 */
	private static class NativeMCR {
		private static MWMCR get() {
			String proxyLibraryName = MCRConfiguration.getProxyLibraryName();
			if (MCRConfiguration.useSystemLoadLibrary())
				// loadLibrary adds the platform's prefix and extension
				System.loadLibrary(proxyLibraryName.replaceFirst("^lib", "")
						.replaceFirst("\\.(dll|dylib|so.*)$", ""));
			else
				System.load(new File(MCRConfiguration.getProxyLibraryDir(),
						proxyLibraryName).getAbsolutePath());
			return new MWMCR();
		}

		/**
		 * If loading fails, the first call throws that error and later calls throw
		 * NoClassDefFoundError.
		 */
		static final MWMCR VALUE = get();
	}

	public static MWMCR getNativeMCR() {
		return NativeMCR.VALUE;
	}

	public native long mclGetActiveMCR();

	/**
	 * Runs a MATLAB function: sets its nargout outputs through the outputs
	 * iterator, and throws when MATLAB reports an error.
	 */
	public native void mclFeval(long mcr, String function, int nargout,
			ListIterator outputs, int nargin, ListIterator inputs);
}
