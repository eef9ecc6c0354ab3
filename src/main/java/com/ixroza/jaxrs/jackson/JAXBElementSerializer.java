package com.ixroza.jaxrs.jackson;

import java.io.IOException;

import javax.xml.bind.JAXBElement;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Serializer that serializes a {@linkplain JAXBElement} as the name of the element 
 * used as a field name and the value of the element used as the value of the field.
 * 
 *
 */
public class JAXBElementSerializer extends JsonSerializer<Object> {

    @Override
	public void serialize(Object obj, JsonGenerator gen, SerializerProvider provider) throws IOException,
			JsonProcessingException {
		
		// Anything other than a JAXBElement writes nothing, which can leave the generator in an
		// invalid state.
		if (obj instanceof JAXBElement) {
			JAXBElement elem = (JAXBElement)obj;
			
			// The element becomes a one-field object, for example a name "a" with value 1 gives
			// {"a":1}.
			gen.writeStartObject();
			gen.writeFieldName(elem.getName().getLocalPart());
			gen.writeObject(elem.getValue());
			gen.writeEndObject();
		}
	}

}
