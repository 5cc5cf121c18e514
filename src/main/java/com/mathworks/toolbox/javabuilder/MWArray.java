package com.mathworks.toolbox.javabuilder;

/**
 * The root type of MATLAB arrays in Java.
 */
public abstract class MWArray {
	/* Frees the native memory of this array */
	public abstract void dispose();

	/**
	 * Disposes every MWArray in pArray: one, or an array of them, nested
	 * arrays too. Anything else is left alone.
	 */
	public static void disposeArray(Object pArray) {
		if (pArray instanceof MWArray) {
			((MWArray) pArray).dispose();
		} else if (pArray instanceof Object[]) {
			// Nested arrays are handled at any depth; null elements match neither test and are
			// skipped.
			for (Object element : (Object[]) pArray) {
				disposeArray(element);
			}
		}
	}
}
