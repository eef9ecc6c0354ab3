package com.ixroza.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only DataSource over an open stream; the stream is handed out as is, so it can be read
 * once. Without a content type, application/octet-stream is reported.
 */
public class StreamDataSource implements DataSource {

	private InputStream stream;
	private String contentType;

	public StreamDataSource(InputStream stream) {
		// Defaults to application/octet-stream.
		this(stream, "application/octet-stream");
	}

	public StreamDataSource(InputStream stream, String contentType) {
		this.stream = stream;
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public InputStream getInputStream() throws IOException {
		// The same stream on every call; after one reader consumes it, later callers get it at its
		// end.
		return stream;
	}

	public String getName() {
		// No name is known for a bare stream.
		return null;
	}

	public OutputStream getOutputStream() throws IOException {
		// Read-only: writing always throws.
		throw new UnsupportedOperationException("StreamDataSource.getOutputStream()");
	}
}
