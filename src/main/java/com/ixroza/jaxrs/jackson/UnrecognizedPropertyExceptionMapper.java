package com.ixroza.jaxrs.jackson;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.exc.UnrecognizedPropertyException;

/**
 * A JSON property that the target bean does not know is the caller's fault: 400 Bad Request,
 * with Jackson's message as plain text.
 */
@Provider
public class UnrecognizedPropertyExceptionMapper implements ExceptionMapper<UnrecognizedPropertyException> {

	public Response toResponse(UnrecognizedPropertyException exception) {
		// Typed text/plain so Jackson's message goes out as is, whatever the request accepts.
		return Response.status(Response.Status.BAD_REQUEST).entity(exception.getMessage()).type(MediaType.TEXT_PLAIN).build();
	}
}
