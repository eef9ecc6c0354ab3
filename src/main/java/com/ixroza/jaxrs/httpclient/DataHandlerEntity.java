/*
 * Adapts a javax.activation DataHandler to an HttpClient entity whose body is streamed by the
 * handler and whose Content-Type is the handler's. ClientInvocationHandler sets it as the request
 * body for a body parameter and, when there are attachments, takes its handler back out to become
 * the first multipart part.
 */
package com.ixroza.jaxrs.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.message.BasicHeader;

public class DataHandlerEntity implements HttpEntity {

    private DataHandler handler;

    public DataHandlerEntity(DataHandler handler) {
        this.handler = handler;
    }

    public DataHandler getDataHandler() {
        return handler;
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        // Each call asks the handler for a new input stream.
        return handler.getInputStream();
    }

    @Override
    public long getContentLength() {
        // -1 means the length is unknown, so no Content-Length can be sent for this entity.
        return -1;
    }

    @Override
    public boolean isRepeatable() {
        // Not repeatable, so HttpClient will not resend this body on a retry.
        return false;
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public void writeTo(OutputStream ostrm) throws IOException {
        handler.writeTo(ostrm);
    }

    @Override
    public void consumeContent() throws IOException {
        // Opens a stream from the handler and closes it at once.
        InputStream content = handler.getInputStream();
        if (content != null) {
            content.close();
        }
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader(HttpHeaders.CONTENT_TYPE, handler.getContentType());
    }

    @Override
    public boolean isChunked() {
        return true;
    }
}
