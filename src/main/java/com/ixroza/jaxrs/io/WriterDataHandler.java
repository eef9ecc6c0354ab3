package com.ixroza.jaxrs.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;

/**
 * A {@linkplain DataHandler} that is backed by a {@linkplain WriterDataSource}.
 * 
 * 
 */
public class WriterDataHandler extends DataHandler {
    private WriterDataSource source;

    /**
     * Create a new {@linkplain WriterDataHandler} instance.
     *
     * @param ds The {@linkplain WriterDataSource} the instance is backed by.
     */
    public WriterDataHandler(WriterDataSource ds) {
        super(ds);
        source = ds;
    }

    /**
     * Streams straight through the writer instead of the buffered copy that getInputStream keeps,
     * so large entities are not held in memory.
     */
    @Override
    public void writeTo(OutputStream ostrm) throws IOException {
        source.writeTo(ostrm);
    }
}
