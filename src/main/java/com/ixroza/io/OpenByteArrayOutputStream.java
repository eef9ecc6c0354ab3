package com.ixroza.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer can be read without a copy; only the first getCount()
 * bytes of getBuffer() are valid.
 */
public class OpenByteArrayOutputStream extends ByteArrayOutputStream {

	public byte[] getBuffer() {
		// The internal array itself, not a copy; later writes may overwrite or replace it.
		return buf;
	}

	public int getCount() {
		return count;
	}
}
