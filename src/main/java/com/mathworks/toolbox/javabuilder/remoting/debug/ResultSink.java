package com.mathworks.toolbox.javabuilder.remoting.debug;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * The remote caller's end of MCRRemote.invoke: says how many outputs it
 * wants, and receives them.
 */
public interface ResultSink extends Remote
{
	/**
	 * The caller's sink must be exported for the server to call these back.
	 */
	int getNargout() throws RemoteException;

	void put(List pResults) throws RemoteException;
}
