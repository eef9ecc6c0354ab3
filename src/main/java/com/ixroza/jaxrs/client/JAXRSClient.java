package com.ixroza.jaxrs.client;

import com.digev.fw.exception.GException;

import java.util.Map;

import javax.activation.DataHandler;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Declares a stateful REST client contract: location, request headers, attachments and properties
 * are stored on the client, and response headers, status and attachments are read back through
 * getters. startRequest and endRequest mark a request's bounds, clear and the specific clear
 * methods reset stored values, and only setRequestHeader declares the checked GException.
 */
public interface JAXRSClient {

	public void startRequest();
	public void endRequest();
	
	public void setLocation(String location);
	public void clearLocation();
		
	public void setRequestHeaders(final MultivaluedMap<String, String> headers);
	public void setRequestHeader(final String header, final String value) throws GException;
	public void clearRequestHeaders();
	
	public MultivaluedMap<String,String> getResponseHeaders();
	public int getResponseStatus();
	
	public void setRequestAttachments(Map<String,DataHandler> attachments);
	public void addRequestAttachment(String name, DataHandler value);
	
	public void setRequestProperties(Map<String,String> properties);
	public void setRequestProperty(String key, Object value);
	
	public Map<String,DataHandler> getResponseAttachments();
	public void clearRequestAttachments();

	public void clear();
	
}
