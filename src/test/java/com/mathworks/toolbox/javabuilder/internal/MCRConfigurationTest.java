/*
 * Tests how MCRConfiguration finds the runtime's proxy library, what folders it derives from where
 * it found it, and how MWMCR loads that library. Most cases build runtime folders by hand under a
 * temporary folder. They then start a fresh java process that runs main() with a chosen class
 * path, LD_LIBRARY_PATH and system properties, and compare what it prints with the expected text.
 * main() either prints the configuration values or, with -Dload, calls plus through the loaded
 * library; a failed load prints the UnsatisfiedLinkError message instead.
 */
package com.mathworks.toolbox.javabuilder.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * MCRConfiguration computes each value once for a JVM, so each case runs
 * main() below in a JVM of its own, with its own LD_LIBRARY_PATH.
 */
public class MCRConfigurationTest {
	/**
	 * The file every hand-made runtime holds; its version part also appears in the expected
	 * failure message.
	 */
	private static final String LIBRARY = "libmwmclmcrrt.so.9.5";
	private static final String CLASS_PATH = System.getProperty("java.class.path");

	@Rule
	public TemporaryFolder fTemp = new TemporaryFolder();

	public static void main(String[] args) {
		try {
			// A bare -Dload still makes the property non-null, so it selects this branch.
			if (null != System.getProperty("load")) {
				// plus, in the runtime as MWMCR loads it
				Object[] out = new Object[1];
				MWMCR mcr = MWMCR.getNativeMCR();
				// Arrays.asList writes through to out, so the one output mclFeval sets through the
				// iterator lands in out[0]; 1 plus 2 prints as 3.0.
				mcr.mclFeval(mcr.mclGetActiveMCR(), "plus", 1, Arrays.asList(out).listIterator(),
						2, Arrays.asList(1, 2).listIterator());
				System.out.println(out[0]);
			} else {
				System.out.println(Arrays.asList(MCRConfiguration.getProxyLibraryName(),
						MCRConfiguration.getProxyLibraryDir(), MCRConfiguration.getMCRRoot(),
						MCRConfiguration.getMCRRoot_MCR(), MCRConfiguration.getModuleDir(),
						MCRConfiguration.getToolboxPrefix(), MCRConfiguration.getToolboxMATLABDir(),
						MCRConfiguration.getToolboxDeployDir(), MCRConfiguration.isInstalledMCR()));
			}
		} catch (UnsatisfiedLinkError e) {
			// The error is printed, not thrown, so the parent reads it from the child's output
			// like any other result.
			System.out.println(e.getMessage());
		}
	}

	// what main() prints, run with the class path, LD_LIBRARY_PATH and JVM options given
	private static String run(String classPath, String libraryPath, String... options) throws Exception {
		// Uses the running JDK's java binary, so the child matches this JVM.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath));
		command.addAll(Arrays.asList(options));
		command.add(MCRConfigurationTest.class.getName());
		// Merging stderr puts JVM errors into the returned text too.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("LD_LIBRARY_PATH", libraryPath);
		// The \A delimiter makes next() return the whole output as one token, which waits until
		// the child closes its output; an empty output would make next() throw.
		return new Scanner(builder.start().getInputStream()).useDelimiter("\\A").next().trim();
	}

	// a runtime folder made by hand: root/runtime/glnxa64 holding the library
	private File runtime(String name, boolean licensed) throws Exception {
		File root = fTemp.newFolder(name);
		File dir = new File(root, "runtime/glnxa64");
		// Fails if the folders or the library file already exist, so each call needs a new name.
		assertTrue(dir.mkdirs() && new File(dir, LIBRARY).createNewFile());
		if (licensed)
			assertTrue(new File(root, "MCR_license.txt").createNewFile());
		return root;
	}

	/**
	 * The expected printout of main() for a runtime at root, in the order main prints the getters.
	 */
	private static String layout(File root, boolean installed) {
		return Arrays.asList(LIBRARY, root + "/runtime/glnxa64", root, root + "/mcr", root + "/bin/glnxa64",
				root + "/mcr/toolbox", root + "/mcr/toolbox/matlab", root + "/mcr/toolbox/compiler/deploy",
				installed).toString();
	}

	@Test
	public void findsTheFirstLibraryPathFolderThatHoldsTheLibrary() throws Exception {
		File root = runtime("R2018b", true);
		File other = runtime("other", true);
		// The temp root comes first but holds no glnxa64 library, so the search must skip it and
		// stop at root before other; the installed flag matches the license file that was made.
		assertEquals(layout(root, true), run(CLASS_PATH,
				fTemp.getRoot() + ":" + root + "/runtime/glnxa64:" + other + "/runtime/glnxa64"));
	}

	@Test
	public void fallsBackToTheRuntimeBesideTheJavabuilderJar() throws Exception {
		File root = runtime("R2018b", false);
		File jar = new File(root, "toolbox/javabuilder/jar/javabuilder.jar");
		assertTrue(jar.getParentFile().mkdirs());
		// Packs target/classes into a jar at root/toolbox/javabuilder/jar that goes first on the
		// class path; with LD_LIBRARY_PATH empty, only the jar's location can lead to root.
		assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jar").getPath(),
				"cf", jar.getPath(), "-C", "target/classes", ".").inheritIO().start().waitFor());
		assertEquals(layout(root, false), run(jar + File.pathSeparator + CLASS_PATH, ""));
	}

	@Test
	public void failsNamingTheLibraryVersionAndArchWhenNothingHoldsIt() throws Exception {
		// The temp root holds no library, so the search has nothing to find.
		String message = run(CLASS_PATH, fTemp.getRoot().getPath());
		assertTrue(message, message.startsWith("Failed to find the required library " + LIBRARY));
		assertTrue(message, message.contains("attempting to use: 9.5.\nJava interpreter architecture: glnxa64."));
	}

	@Test
	public void loadsTheRuntimeWhereItIsFoundOrByNameWithSystemLoadLibrary() throws Exception {
		String dir = MCRConfiguration.getProxyLibraryDir();
		// dir is where this JVM itself finds the runtime; the second run empties LD_LIBRARY_PATH,
		// so only loadLibrary through java.library.path can find the copy.
		assertEquals("3.0", run(CLASS_PATH, dir, "-Dload"));
		// System.loadLibrary("mwmclmcrrt") looks for libmwmclmcrrt.so on java.library.path
		File systemDir = fTemp.newFolder("system");
		Files.copy(new File(dir, LIBRARY).toPath(), new File(systemDir, "libmwmclmcrrt.so").toPath());
		assertEquals("3.0", run(CLASS_PATH, "", "-Dload", "-Dmathworks.LibraryLoadMethod=system",
				"-Djava.library.path=" + systemDir));
	}

	@Test
	public void useSystemLoadLibraryFollowsTheLoadMethodProperty() {
		String property = "mathworks.LibraryLoadMethod";
		try {
			// Runs in this JVM, and the property changes take effect between calls; uppercase
			// SYSTEM here and lowercase system above both select loadLibrary.
			assertEquals(false, MCRConfiguration.useSystemLoadLibrary()); // unset: Windows only
			System.setProperty(property, "SYSTEM");
			assertEquals(true, MCRConfiguration.useSystemLoadLibrary());
			System.setProperty(property, "direct");
			assertEquals(false, MCRConfiguration.useSystemLoadLibrary());
		} finally {
			// Clearing the property in finally keeps it from reaching later tests in this JVM.
			System.clearProperty(property);
		}
	}
}
