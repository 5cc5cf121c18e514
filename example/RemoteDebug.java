/*
 * Example: MATLAB's part and a remote Java caller's part of MatlabMCRRemote,
 * as commands (README.md tells how to start them):
 *   serve NAME                      export a MatlabMCRRemote under NAME until a caller disposes it
 *   call PORT NAME FUNCTION ARG...  run FUNCTION with the numbers given, print its results or error
 *   stop PORT NAME                  dispose it
 */
import com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature;
import com.mathworks.toolbox.javabuilder.remoting.debug.MCRRemote;
import com.mathworks.toolbox.javabuilder.remoting.debug.MatlabMCRRemote;
import com.mathworks.toolbox.javabuilder.remoting.debug.ResultSink;

import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

public class RemoteDebug
{
	private static class PrintingSink implements ResultSink
	{
		/**
		 * Only the first output is asked for, however many FUNCTION returns.
		 */
		public int getNargout() { return 1; }

		public void put(List pResults)
		{
			for (Object result : pResults)
				System.out.println(result);
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args[0].equals("serve"))
		{
			MatlabMCRRemote server = new MatlabMCRRemote();
			MatlabMCRRemote.setOutputStream(System.out);
			if (server.export(args[1]))
			{
				System.out.println("Registry port: " + server.getRegistryPort());
				server.run();
				server.unexport();
			}
			System.exit(0); // the registry would keep this JVM running
		}
		// For call and stop, args[1] is the registry port that serve printed and args[2] the
		// exported name; only localhost is looked up.
		MCRRemote remote = (MCRRemote) LocateRegistry.getRegistry("localhost", Integer.parseInt(args[1])).lookup(args[2]);
		if (args[0].equals("stop"))
		{
			remote.dispose();
			return;
		}
		List<Object> inputs = new ArrayList<Object>();
		// Arguments from args[4] on must parse as doubles, or NumberFormatException is thrown
		// before anything is invoked.
		for (int i = 4; i < args.length; i++)
			inputs.add(Double.valueOf(args[i]));
		PrintingSink sink = new PrintingSink();
		// Port 0 lets RMI pick any free port for the callbacks.
		UnicastRemoteObject.exportObject(sink, 0);
		try
		{
			remote.invoke(sink, inputs, new MWFunctionSignature(args[3]));
		}
		catch (ServerException e)
		{
			// A RemoteException thrown by invoke on the server arrives wrapped in ServerException,
			// with the original in detail.
			System.out.println(e.detail.getMessage());
		}
		System.exit(0); // the exported sink would keep this JVM running
	}
}
