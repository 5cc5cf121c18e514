package com.mathworks.toolbox.javabuilder.internal;

import java.io.Serializable;

/**
 * The signature of a MATLAB function that a remote caller asks for.
 */
public class MWFunctionSignature implements Serializable {
	/**
	 * Caller and server must agree on this value to deserialize the signature.
	 */
	private static final long serialVersionUID = 1L;

	public final String name;

	public MWFunctionSignature(String name) {
		this.name = name;
	}
}
