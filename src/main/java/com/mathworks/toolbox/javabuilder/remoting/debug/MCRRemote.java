package com.mathworks.toolbox.javabuilder.remoting.debug;

import com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * A MATLAB session that runs MATLAB functions for a remote Java caller.
 */
public interface MCRRemote extends Remote
{
	// runs the function with pArguments, and hands its outputs to pResultSink
	void invoke(ResultSink pResultSink, List pArguments, MWFunctionSignature pSignature) throws RemoteException;

	// lets the session stop serving
	void dispose() throws RemoteException;
}
