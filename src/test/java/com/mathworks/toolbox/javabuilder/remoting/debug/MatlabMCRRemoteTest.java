/*
 * Exercises MatlabMCRRemote end to end. One server is exported under "test" before all cases and
 * unexported after them, and the cases look it up through the RMI registry on localhost. call()
 * exports a Sink as a remote callback, invokes the function through the registry stub and returns
 * what the server put into the sink. Other cases call the server object directly on the MATLAB
 * thread, run its serving loop until a remote dispose, probe the registry's port and check the
 * export and unexport log.
 */
package com.mathworks.toolbox.javabuilder.remoting.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mathworks.jmi.Matlab;
import com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * A MatlabMCRRemote exported as in MATLAB, called over RMI on localhost as a
 * remote caller does; MATLAB's part is played by the stand-ins in stubs/.
 */
public class MatlabMCRRemoteTest
{
	private static final MatlabMCRRemote sServer = new MatlabMCRRemote();
	private static MCRRemote sRemote;

	private static class Sink implements ResultSink
	{
		/**
		 * Set by put; stays null if the server never calls put.
		 */
		List fResults;

		public int getNargout() { return 1; }

		public void put(List pResults) { fResults = pResults; }
	}

	@BeforeClass
	public static void export() throws Exception
	{
		assertTrue(sServer.export("test"));
		// The port is read from the server after export, so the lookup uses whatever port export
		// chose.
		sRemote = (MCRRemote) LocateRegistry.getRegistry("localhost", sServer.getRegistryPort()).lookup("test");
	}

	@AfterClass
	public static void unexport()
	{
		sServer.unexport();
	}

	private static List call(String pFunction, Object... pArguments) throws RemoteException
	{
		Sink sink = new Sink();
		// Exporting the sink makes the server call back into it over RMI; port 0 lets the system
		// choose a port.
		UnicastRemoteObject.exportObject(sink, 0);
		try
		{
			sRemote.invoke(sink, Arrays.asList(pArguments), new MWFunctionSignature(pFunction));
			return sink.fResults;
		}
		finally
		{
			// Forced unexport in finally, so a failing invoke still leaves no exported sink
			// behind.
			UnicastRemoteObject.unexportObject(sink, true);
		}
	}

	@Test
	public void plusReachesTheSinkAsTheSumOfItsInputs() throws Exception
	{
		assertEquals(Arrays.asList(9.5), call("plus", 2, 3, 4.5));
	}

	@Test
	public void anUndefinedFunctionReachesTheCallerAsARemoteException() throws Exception
	{
		try
		{
			call("nosuchfunction", 1);
			fail();
		}
		catch (RemoteException e)
		{
			// RemoteException's message includes its nested cause's message, so the MATLAB error
			// text is matched with contains.
			assertTrue(e.getMessage(), e.getMessage().contains("Undefined function or variable 'nosuchfunction'."));
		}
	}

	@Test
	public void theRegistryLeavesThisMachinesOtherAddressesFree() throws Exception
	{
		// a registry that listens on every address holds its port on each of them
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
				if (!address.isLoopbackAddress() && !address.isLinkLocalAddress())
					new ServerSocket(sServer.getRegistryPort(), 0, address).close();
	}

	@Test
	public void invokeRunsAtOnceWhenAlreadyOnMatlabsThread() throws Exception
	{
		FutureTask<List> task = new FutureTask<List>(new Callable<List>()
		{
			public List call() throws Exception
			{
				Sink sink = new Sink();
				// Calls sServer directly, not through RMI, from a task already on the MATLAB
				// thread; a result within 10 seconds shows invoke did not queue itself behind that
				// same busy thread.
				sServer.invoke(sink, Arrays.asList(1, 2), new MWFunctionSignature("plus"));
				return sink.fResults;
			}
		});
		Matlab.whenMatlabIdle(task);
		assertEquals(Arrays.asList(3.0), task.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void runReturnsAfterDispose() throws Exception
	{
		Thread running = new Thread()
		{
			public void run()
			{
				try { sServer.run(); } catch (InterruptedException e) {}
			}
		};
		running.start();
		// Waits until the thread blocks inside run(), so dispose comes after run starts waiting.
		while (running.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		sRemote.dispose();
		running.join(10000);
		// join returns on timeout too; isAlive tells whether run actually returned.
		assertFalse(running.isAlive());
	}

	@Test
	public void unexportIsTrueOnceAndExportLogsToTheOutputStream() throws Exception
	{
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		MatlabMCRRemote.setOutputStream(new PrintStream(log, true));
		try
		{
			// A second server under its own name, so sServer's binding is left alone.
			MatlabMCRRemote other = new MatlabMCRRemote();
			assertTrue(other.export("other"));
			assertTrue(other.unexport());
			// The second unexport returns false and writes the error line checked below.
			assertFalse(other.unexport());
		}
		finally
		{
			// Replaces the buffer stream in finally, even if an assertion above fails.
			MatlabMCRRemote.setOutputStream(null);
		}
		assertTrue(log.toString(), log.toString().contains("Exporting object and binding to the registry"));
		assertTrue(log.toString(), log.toString().contains("Export succeeded"));
		assertTrue(log.toString(), log.toString().contains("Error unexporting object"));
	}
}
