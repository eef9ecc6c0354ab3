/*
 * Hands Wink one shared JAXBUnmarshalOptions for text/xml, regardless of the requested type. The
 * options start with an empty HashMap; the map constructor runs that setup first, then copies
 * every given entry into it, each String value stored as an Object.
 */
package com.ixroza.jaxrs.application;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.apache.wink.common.model.JAXBUnmarshalOptions;

@Provider
@Produces("text/xml")
public class JAXBUnmarshallerOptions implements ContextResolver<JAXBUnmarshalOptions>
{
	private JAXBUnmarshalOptions options;

    public JAXBUnmarshallerOptions() {
    	options = new JAXBUnmarshalOptions(new HashMap<String, Object>());
    }

    public JAXBUnmarshallerOptions(Map<String, String> properties) {
       this();
       for (String key : properties.keySet()) {
          this.options.getProperties().put(key, properties.get(key));
       }
    }

	@Override
	public JAXBUnmarshalOptions getContext(Class<?> type) {
		return options;
	}
}
