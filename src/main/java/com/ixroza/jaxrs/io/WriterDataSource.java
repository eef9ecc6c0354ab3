/*
 * Adapts a JAX-RS MessageBodyWriter, together with the entity and the metadata it needs, into an
 * activation DataSource. writeTo streams the entity straight to the given stream on every call.
 * getInputStream renders it once into an in-memory buffer and then serves every read from those
 * cached bytes. The content type is taken from the media type, and the output-stream side of the
 * interface is not supported.
 */
package com.ixroza.jaxrs.io;

import com.ixroza.io.OpenByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.activation.DataSource;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

@SuppressWarnings("unchecked")
public class WriterDataSource implements DataSource {
    private MessageBodyWriter<Object> writer;
    private Object entity;
    private Class<?> rawType;
    private Type genericType;
    private Annotation[] annotations;
    private MediaType mediaType;
    private MultivaluedMap<String, Object> headers;
    private OpenByteArrayOutputStream buffer;

    public WriterDataSource(MessageBodyWriter<Object> writer,
                            Object entity,
                            Class<?> rawType,
                            Type genericType,
                            Annotation[] annotations,
                            MediaType mediaType,
                            MultivaluedMap<String, Object> headers) {
        this.writer = writer;
        this.entity = entity;
        this.rawType = rawType;
        this.genericType = genericType;
        this.annotations = annotations;
        this.mediaType = mediaType;
        this.headers = headers;
    }

    @Override
    public String getContentType() {
        // Parameters are dropped, so a media type of application/json;charset=UTF-8 gives
        // "application/json"; a null media type gives null.
        return ((mediaType == null) ? null : (mediaType.getType() + "/" + mediaType.getSubtype()));
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (buffer == null) {
            // Kept only once the writer has finished, so a failed write is not cached as complete.
            OpenByteArrayOutputStream written = new OpenByteArrayOutputStream();
            writeTo(written);
            buffer = written;
        }
        // Each call returns a fresh stream over the first getCount() bytes of the cached array, so
        // repeated reads never run the writer again.
        return new ByteArrayInputStream(buffer.getBuffer(), 0, buffer.getCount());
    }

    @Override
    public String getName() {
        // The entity's raw class name, for example java.lang.String, serves as the data source
        // name.
        return rawType.getName();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new UnsupportedOperationException("WriterDataSource.getOutputStream()");
    }

    public void writeTo(OutputStream ostrm) throws IOException {
        writer.writeTo(entity,
                       rawType,
                       genericType,
                       annotations,
                       mediaType,
                       headers,
                       ostrm);
        // The flush pushes any output the writer left buffered into the target stream before
        // control returns.
        ostrm.flush();
    }
}
