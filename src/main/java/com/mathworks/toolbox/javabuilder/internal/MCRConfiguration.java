package com.mathworks.toolbox.javabuilder.internal;

import java.io.File;
import java.net.URLDecoder;

/**
 * Each value sits in its own nested holder class, so it is computed once, on first use. If a
 * computation throws, that first call fails, and later calls for the same value get
 * NoClassDefFoundError.
 */
public class MCRConfiguration {
	private static final String SLASH = System.getProperty("file.separator");

	private static class IsInstalledMCR {
		private static boolean get() {
			// Get the directory that contains the proxy library
			String proxyLibraryDir = getProxyLibraryDir();
			// The proxy library is contained in an .../runtime/<arch> directory
			// Go up two directories to get the potential top level of the MCR.
			File topLevel = new File(proxyLibraryDir).getParentFile()
					.getParentFile();
			// See if an MCR_license.txt file is present
			File topLevelLicenseFile = new File(topLevel.getAbsolutePath()
					+ SLASH + "MCR_license.txt");
			return topLevelLicenseFile.exists();
		}

		static final boolean VALUE = get();
	}

	public static boolean isInstalledMCR() {
		return IsInstalledMCR.VALUE;
	}

	private static class ModuleDir {
		/**
		 * For example, <root>/bin/<arch>.
		 */
		static final File VALUE = new File(new File(getMCRRoot(), "bin"),
				PlatformInfo.getArch());
	}

	public static File getModuleDir() {
		return ModuleDir.VALUE;
	}

	private static class MCRRoot {
		private static File get() {
			// Get the directory that contains the proxy library
			String proxyLibraryDir = getProxyLibraryDir();
			// Go up two directories to get the top level of the MCR.
			return new File(proxyLibraryDir).getParentFile()
					.getParentFile();
		}

		static final File VALUE = get();
	}

	public static File getMCRRoot() {
		return MCRRoot.VALUE;
	}

	private static class ToolboxPrefix {
		static final File VALUE = new File(new File(getMCRRoot(), "mcr"),
			"toolbox");
	}

	public static File getToolboxPrefix() {
		return ToolboxPrefix.VALUE;
	}

	private static class ToolboxMATLABDir {
		static final File VALUE = new File(getToolboxPrefix(), "matlab");
	}

	public static File getToolboxMATLABDir() {
		return ToolboxMATLABDir.VALUE;
	}

	private static class ToolboxDeployDir {
		static final File VALUE = new File(new File(
			getToolboxPrefix(), "compiler"), "deploy");
	}

	public static File getToolboxDeployDir() {
		return ToolboxDeployDir.VALUE;
	}

	public static class MCRRoot_MCR {
		static final File VALUE = new File(getMCRRoot(), "mcr");
	}

	/* subdirectory of MCR */
	public static File getMCRRoot_MCR() {
		return MCRRoot_MCR.VALUE;
	}

	private static class ProxyLibraryDir {
		private static String get() {
			// Get the full name of the proxy library
			String proxyLibraryName = getProxyLibraryName();
			// The list of places to search is platform-dependent
			String pathEnvVar;
			// This picks the variable the platform's native loader searches: PATH,
			// DYLD_LIBRARY_PATH or LD_LIBRARY_PATH.
			if (PlatformInfo.isWindows())
				pathEnvVar = "PATH";
			else if (PlatformInfo.isMacintosh())
				pathEnvVar = "DYLD_LIBRARY_PATH";
			else {
				pathEnvVar = "LD_LIBRARY_PATH";
			}
			// Find only the first occurrence of the library, and make
			// sure the arch matches, if requested.
			boolean checkArch = PlatformInfo.isWindows();
			// On Windows, a directory only matches if its path contains this arch string. That
			// way, a directory for another architecture holding the same file name is skipped.
			String chosenArch = PlatformInfo.getArch();

			// Search the list given by the appropriate path environment variable
			String pathList = System.getenv(pathEnvVar);
			if (null != pathList && !pathList.isEmpty()) {
				// Entries are tried in list order, and the first match wins.
				for (String dirPath : pathList
						.split(File.pathSeparator)) {
					File file = new File(new File(dirPath), proxyLibraryName);
					if (file.exists()
							&& (!checkArch || dirPath.contains(chosenArch)))
						return dirPath;
				}
			}

			// None on the path? If this class was loaded from a location
			// under .../toolbox/javabuilder/jar, look for the sibling
			// directory .../runtime/<arch> containing proxyLibraryName.
			try {
				// The code-source location is a URL path, with characters such as spaces
				// percent-encoded, so it is decoded before searching. A null code source or a
				// decoding failure is caught below.
				String javabuilderClassPath = MCRConfiguration.class
						.getProtectionDomain().getCodeSource().getLocation()
						.getPath();
				String javabuilderClassDecoded = URLDecoder.decode(
						javabuilderClassPath, "UTF-8");

				// URL paths use '/' on every platform, so '/' is right here even on Windows.
				String toolboxJarDir = "/toolbox/javabuilder/jar";
				int toolboxPos = javabuilderClassDecoded.indexOf(toolboxJarDir);
				// Example: "/opt/v95/toolbox/javabuilder/jar/javabuilder.jar" gives
				// "/opt/v95/runtime/<arch>". A match at index 0 is not used.
				if (toolboxPos > 0) {
					String proxyDir = javabuilderClassDecoded
							.substring(0, toolboxPos);
					proxyDir += "/runtime/" + PlatformInfo.getArch();
					File file = new File(new File(proxyDir), proxyLibraryName);
					if (file.exists())
						return proxyDir;
				}
			} catch (Exception e) {
				// Just fall through to the Error that will follow
			}

			// Found nothing; throw an error.
			int version[] = MWMCRVersion.getMCRVersionNums();
			// For example, "9.5".
			String requestedVersion = version[0] + "." + version[1];

			throw new UnsatisfiedLinkError("Failed to find the required library "
				+ proxyLibraryName + " on java.library.path.\n"
				+ "This library is typically installed along with MATLAB or the MATLAB Runtime. "
				+ "Its absence may indicate an issue with that installation or \n"
				+ "the current path configuration, or a mismatch with the architecture "
				+ "of the Java interpreter on the path.\n"
				+ "MATLAB Runtime version this component is attempting to use: "
				+ requestedVersion + ".\n"
				+ "Java interpreter architecture: " + chosenArch + ".\n");
		}

		/**
		 * When no directory is found, the first call throws UnsatisfiedLinkError, and later calls
		 * throw NoClassDefFoundError.
		 */
		static final String VALUE = get();
	}

	public static String getProxyLibraryDir() {
		return ProxyLibraryDir.VALUE;
	}

	private static class ProxyLibraryName {
		private static String get() {
			int version[] = MWMCRVersion.getMCRVersionNums();
			int major = version[0];
			int minor = version[1];
			// A maintenance number of 0 adds no suffix. Version 9.5.0 gives "mclmcrrt9_5.dll",
			// "libmwmclmcrrt.9.5.dylib" and "libmwmclmcrrt.so.9.5". Version 9.5.1 gives
			// "mclmcrrt9_5_1.dll" and "libmwmclmcrrt.so.9.5.1".
			int maintenance = version[2];
			String mainsfx = maintenance == 0 ? "" : ("_" + Integer
					.toString(maintenance));
			String dotmainsfx = maintenance == 0 ? "" : ("." + Integer
					.toString(maintenance));
			if (PlatformInfo.isWindows()) {
				return "mclmcrrt" + major + "_" + minor + mainsfx + ".dll";
			} else if (PlatformInfo.isMacintosh()) {
				return "libmwmclmcrrt." + major + "." + minor + dotmainsfx
						+ ".dylib";
			} else {
				return "libmwmclmcrrt.so." + major + "." + minor + dotmainsfx;
			}
		}

		static final String VALUE = get();
	}

	public static String getProxyLibraryName() {
		return ProxyLibraryName.VALUE;
	}

	public static boolean useSystemLoadLibrary() {
		String loadProps = System.getProperty("mathworks.LibraryLoadMethod");
		// If the property is unset, this is true only on Windows. Otherwise only "system", in any
		// case, gives true.
		if (null == loadProps) {
			return PlatformInfo.isWindows();
		}
		return "system".equals(loadProps.toLowerCase());
	}
}
