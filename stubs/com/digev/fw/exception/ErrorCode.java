// Stand-in for the digev framework's error codes, which are not available: only the codes this library uses.
package com.digev.fw.exception;

public enum ErrorCode {
	CONFIG_NULL_REQUIRED_PARAMETER
}
