/*
 * Makes a MATLAB session callable over Java RMI by clients on the same machine. export binds this
 * object in an RMI registry that listens only on the loopback address; the registry is created on
 * the first export, on the first free port counting up from 5543. invoke wraps each call in an
 * InvokeWorker, runs or queues it depending on the current thread, and blocks until the worker
 * signals that it is done. run parks its caller until dispose wakes it. All instances log to one
 * static stream that discards output unless setOutputStream replaces it.
 */
package com.mathworks.toolbox.javabuilder.remoting.debug;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.toolbox.javabuilder.MWArray;
import com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.List;

/**
 * MatlabMCRRemote is a Java-based MCRRemote, and should be run from within
 * MATLAB.
 */

public class MatlabMCRRemote implements MCRRemote 
{

	//----------------------------------------------------------------
	// Public API
	//----------------------------------------------------------------

	public static void setOutputStream(PrintStream pStream)
	{
		// A null argument installs a discarding stream, and the old stream is not flushed in this
		// case.
		if (null == pStream)
		{
			sOut = new PrintStream(new NullOutputStream());
		}
		else
		{
			// Flushes pending output to the old stream before it is replaced.
			sOut.flush();
			sOut = pStream;
		}
	}

	public int getRegistryPort()
	{
		// Returns the port last tried by the registry search: 5543 before any export, and 5643 if
		// every port failed.
		return MatlabRMIRegistry.getPort();
	}

	public boolean export (String pProxyName)
	{
		boolean success = false;
		try 
		{
			sOut.println("Exporting object and binding to the registry");
			// Port 0 lets RMI choose the object's port; the loopback factory makes it accept local
			// connections only.
			Remote rmiRemoteObject = UnicastRemoteObject.exportObject(this, 0, null, sLoopback);

			try
			{
				Registry registry = MatlabRMIRegistry.getInstance();
				registry.rebind(pProxyName, rmiRemoteObject);
				sOut.println("Export succeeded");
				// Records the bound name so unexport knows what to unbind.
				fName = pProxyName;
				success = true;	
			}
			catch (Exception e)
			{
				// Undoes the export so no live remote object is left without a binding; a null
				// registry (no free port) reaches here as a NullPointerException from rebind.
				UnicastRemoteObject.unexportObject(this, true);
				sOut.println("Could not create or access the registry");
				success = false;
			}
		}
		catch (RemoteException e)
		{
			sOut.println("Export failed");
			e.printStackTrace(sOut);
			success = false;
		}
		return success;
	}

	public boolean unexport()
	{
		try
		{
			// If no name was bound, only the unexport in the finally block runs.
			if (null != fName)
			{
				Registry registry = MatlabRMIRegistry.getInstance();
				registry.unbind(fName);
				fName = null;
			}
		}
		catch (NotBoundException e)
		{
			sOut.println("Error unbinding object: not bound");
			return false;
		}
		catch (NullPointerException e)
		{
			// getInstance returns null when no port was free, so unbind fails with a
			// NullPointerException.
			sOut.println("Could not create or access the registry");
			return false;
		}
		catch (RemoteException e)
		{
			sOut.println("Error unbinding object");
			return false;
		}
		finally 
		{
			try
			{
				// Runs on every path, so the object is unexported even when unbinding failed; a
				// failure here returns false and overrides any earlier result.
				UnicastRemoteObject.unexportObject(this, true);
			}
			catch (RemoteException e)
			{
				sOut.println("Error unexporting object");
				return false;
			}
		}
		return true;
	}

	// Allow run()/dispose() to control run()/wait()
	public synchronized void run() throws InterruptedException
	{
		fRunning = true;
		// The loop ignores spurious wakeups; only dispose clears the flag.
		while (fRunning)
		{
			wait();
		}
	} // run

	@Override
	public void dispose() throws RemoteException
	{
		synchronized(this)
		{
			fRunning = false;
			notifyAll();
		}
	} // dispose

	// arguments are serialized and after nargout is known, mxArray
	// components of arguments are serialized to pResultSink one at a time
	// with nargout set
	@Override
	public void invoke(ResultSink pResultSink, List pArguments, MWFunctionSignature pSignature) throws RemoteException
	{
		InvokeWorker worker = new InvokeWorker(pSignature.name, pArguments, pResultSink);

		// On the MATLAB thread the worker runs inline; otherwise it is handed to
		// Matlab.whenMatlabIdle and this thread blocks below until it finishes.
		if (NativeMatlab.nativeIsMatlabThread())
		{
			worker.run();
		}
		else
		{
			Matlab.whenMatlabIdle(worker);
		}

		try
		{
			worker.waitForResult();
		}
		catch (InterruptedException ie)
		{
			throw new RemoteException("The MATLAB function invocation was interrupted before completion");
		}

		// rethrow any exception that occurred
		Exception thrown = worker.getException();
		if (thrown != null) 
		{
			// Only the message crosses the wire, not the original exception's type or stack.
			throw new RemoteException(thrown.getMessage());
		}
	} // invoke

	//----------------------------------------------------------------
	// Private Classes
	//----------------------------------------------------------------

	// simple logging or ignoring stream
	private static class NullOutputStream extends OutputStream
	{
		@Override
		public void write(int pByte) {}
	}

	// the registry and this object take calls from this machine only
	private static class LoopbackServerSocketFactory implements RMIServerSocketFactory
	{
		@Override
		public ServerSocket createServerSocket(int pPort) throws IOException
		{
			return new ServerSocket(pPort, 0, InetAddress.getLoopbackAddress());
		}
	}

	private static class MatlabRMIRegistry
	{
		private static final int DEFAULT_REGISTRY_PORT = 5543;
		private static final int MAX_REGISTRY_PORTS = 100;
		private static int sPort = DEFAULT_REGISTRY_PORT;
		private static Registry sRegistry = null;
		@SuppressWarnings("unused")
		static private String sHostName = null;
		
		public synchronized static Registry getInstance()
		{
			if (null == sRegistry)
			{
				// Tries ports 5543 through 5642 in order; a RemoteException is taken to mean the
				// port is busy.
				sPort = DEFAULT_REGISTRY_PORT;
				while (sPort < DEFAULT_REGISTRY_PORT+MAX_REGISTRY_PORTS)
				{
					try
					{
						sOut.println("Attempting to create registry on port " + sPort);
						sRegistry = LocateRegistry.createRegistry(sPort, null, sLoopback);
						if (null != sRegistry)
						{
							break;
						}
					}
					catch (RemoteException e)
					{
						// do nothing, this is an expected error if port in use
					}
					sPort++;
				}
				if (null == sRegistry)
				{
					sOut.println("Creation failed - no available port could be found.");
				}
			}
			// Null when every port failed; the null is not cached, so the next call searches
			// again.
			return sRegistry;
		}

		public synchronized static int getPort()
		{
			return sPort;
		}
	}

	private static class InvokeWorker implements Runnable
	{
		// need to be able to know when we're done, plus also return exception
		private String iFunction;
		private List iInputs;
		private ResultSink iResultSink;
		private Exception iException = null;
		private boolean iDone = false;

		public InvokeWorker(String pFunction, List pInputs, ResultSink pResultSink)
		{
			iFunction = pFunction;
			iInputs = pInputs;
			iResultSink = pResultSink;
		}

		@Override
		public void run()
		{
			try {
				// The output array is sized from the nargout that the sink reports, and mclFeval
				// fills it through the list iterator.
				Object[] argsOut = new Object[iResultSink.getNargout()]; // nargout is known now
				MWMCR.getNativeMCR().mclFeval(MWMCR.getNativeMCR().mclGetActiveMCR(), iFunction, argsOut.length, Arrays.asList(argsOut).listIterator(), iInputs.size(), iInputs.listIterator()); // could throw exceptions
				try
				{
					iResultSink.put(Arrays.asList(argsOut)); // result serialized over the net
				}
				finally
				{
					// Frees the native output arrays even when sending the result fails.
					MWArray.disposeArray(argsOut);
				}
			}
			catch (Exception e)
			{
				// The failure is stored rather than thrown, because this may run on another
				// thread; invoke reads it after waitForResult.
				iException = new RemoteException(e.getMessage());
			}
			finally
			{
				// allow invoke() to return
				synchronized (this)
				{
					// Set under the lock so the waiter sees it, even if run finished before
					// waitForResult began.
					iDone = true;
					notifyAll();
				}
			}
		}

		public Exception getException()
		{
			return iException;
		}

		public void waitForResult() throws InterruptedException
		{
			synchronized(this)
			{
				// Looping also covers spurious wakeups.
				while (!iDone)
				{
					this.wait();
				}
			}
		}
	}

	//----------------------------------------------------------------
	// Private Members
	//----------------------------------------------------------------

	private boolean fRunning = false;
	/**
	 * Static, so the registry helper and every instance share one log.
	 */
	private static PrintStream sOut = new PrintStream(new NullOutputStream());
	private static final RMIServerSocketFactory sLoopback = new LoopbackServerSocketFactory();
	/**
	 * Null while this object is not bound in the registry.
	 */
	private String fName = null;
	
}
