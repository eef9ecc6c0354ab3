// Stand-in for the digev framework's unchecked exception, which is not available: wraps a cause.
package com.digev.fw.exception;

public class RuntimeGException extends RuntimeException {

	public RuntimeGException(Throwable cause) {
		super(cause);
	}
}
