/*
 * Hands Wink one shared XmlFormattingOptions for text/xml, whatever class is asked about. The map
 * constructor first runs the no-argument setup, then copies each entry into the options' property
 * map, so a key already there is overwritten.
 */
package com.ixroza.jaxrs.application;

import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.apache.wink.common.model.XmlFormattingOptions;

@Provider
@Produces("text/xml")
public class JAXBMarshallerOptions implements ContextResolver<XmlFormattingOptions>
{
	private XmlFormattingOptions options;
	
    public JAXBMarshallerOptions() {
    	options = new XmlFormattingOptions(false,false);
    }

    public JAXBMarshallerOptions(Map<String, String> properties) {
       this();
       for (String key : properties.keySet()) {
          this.options.getProperties().put(key, properties.get(key));
       }
    }

    public XmlFormattingOptions getContext(Class<?> type) {
        return options;
    }
}
