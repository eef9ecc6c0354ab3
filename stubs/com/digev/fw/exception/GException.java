// Stand-in for the digev framework's checked exception, which is not available: the code and its parameters make the message.
package com.digev.fw.exception;

import java.util.Arrays;

public class GException extends Exception {

	public GException(ErrorCode code, String[] params) {
		super(code + " " + Arrays.toString(params));
	}
}
