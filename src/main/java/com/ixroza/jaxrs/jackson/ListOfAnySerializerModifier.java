package com.ixroza.jaxrs.jackson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.introspect.BasicBeanDescription;
import org.codehaus.jackson.map.ser.BeanPropertyWriter;
import org.codehaus.jackson.map.ser.BeanSerializerModifier;
import org.codehaus.jackson.type.JavaType;

/**
 * A BeanSerializerModifier that represents all the XmlAnyElement fields in a bean
 * the name of the element as a field name and the value of the element as the value of the field.
 * 
 *
 */
public class ListOfAnySerializerModifier extends BeanSerializerModifier {
	public ListOfAnySerializerModifier() {}

	@SuppressWarnings("unchecked")
	@Override
	public List<BeanPropertyWriter> changeProperties(SerializationConfig config,
													 BasicBeanDescription beanDesc,
													 List<BeanPropertyWriter> beanProperties) {
		
		List<BeanPropertyWriter> result = new ArrayList<BeanPropertyWriter>(beanProperties.size());
		for (BeanPropertyWriter property : beanProperties) {
			// A collection annotated with @XmlAnyElement but not @XmlElementRefs has its writer
			// replaced; every other property keeps its own, in the same order.
			if (property.getMember().hasAnnotation(XmlAnyElement.class) && 
				!property.getMember().hasAnnotation(XmlElementRefs.class)) {
				JavaType type = property.getType();
			
				if (type.isCollectionLikeType()) {
					result.add(new ListOfAnySerializer(property));
				} else {
					result.add(property);
				}
			} else {
				result.add(property);
			}
		}
		
		return result;
	}
	
	protected class ListOfAnySerializer extends BeanPropertyWriter {
		protected ListOfAnySerializer(BeanPropertyWriter base) {
			super(base);
		}
		
		@SuppressWarnings({"unchecked"})
		@Override
		public void serializeAsField(Object bean, JsonGenerator gen, SerializerProvider prov) throws Exception {
			// A null collection writes no field at all, not a JSON null.
			Object value = get(bean);
			if (value != null) {
				// Elements with the same name are grouped under one field, in the collection's order.
				Map<String, Writer> writers = new LinkedHashMap<String, Writer>();
				// Entries that are neither JAXBElements nor @XmlRootElement objects are skipped
				// silently.
				for (Object obj : (Collection)value) {
					if (obj instanceof JAXBElement) {
						JAXBElement elmt = (JAXBElement)obj;
						
						addWriter(elmt.getName().getLocalPart(),
								  new JAXBElementWriter(elmt),
								  writers);
					} else if (isJAXBObject(obj)) {
						XmlRootElement root = obj.getClass().getAnnotation(XmlRootElement.class);
						String name = root.name();
						
						// an unnamed root element reports the "##default" marker
						if (name == null || "##default".equals(name)) {
							name = obj.getClass().getSimpleName();
						}
						
						addWriter(name,
								  new ObjectWriter(name, obj),
								  writers);
					}
				}
				
				// write the writers
				for (Writer writer : writers.values()) {
					// Each group writes as a field of the enclosing bean, not under the property's
					// own name.
					writer.write(gen, true);
				}
			}
		}
	}
	
	/**
	 * @param obj The object to check.
	 * @return {@linkplain Boolean#TRUE} if the object is an instance of a class annotated with XmlRootElement.
	 */
	protected boolean isJAXBObject(Object obj) {
		return (obj != null) && obj.getClass().isAnnotationPresent(XmlRootElement.class);
	}
	
	/**
	 * Add a writer to convert JAXB object names to field names. Since multiple objects with the same name can
	 * exist an array writer is created.
	 * 
	 * @param name The name to turn into the field name.
	 * @param writer The writer representing the object.
	 * @param writers The collection of writers used to create the final JSON representation.
	 */
	@SuppressWarnings("unchecked")
	protected void addWriter(String name, Writer writer, Map<String, Writer> writers) {
		// A second element named "x" turns the single writer into an array: two values give
		// "x":[v1,v2], and later ones are appended.
		if (writers.containsKey(name)) {
			Writer current = writers.get(name);
			if (current instanceof ArrayWriter) {
				((ArrayWriter)current).addWriter(writer);
			} else {
				ArrayWriter array = new ArrayWriter(name);
				array.addWriter(current);
				array.addWriter(writer);
				writers.put(name, array);
			}
		} else {
			writers.put(name, writer);
		}
	}
	
	protected interface Writer {
		public void write(JsonGenerator gen, boolean includeName) throws JsonGenerationException, IOException; 
	}
	
	protected class JAXBElementWriter implements Writer {
		private JAXBElement element;

        @SuppressWarnings("rawtypes")
		public JAXBElementWriter(JAXBElement element) {
        	this.element = element;
		}

        @SuppressWarnings({"unchecked"})
		@Override
		public void write(JsonGenerator gen, boolean includeName)
		throws JsonGenerationException, IOException {
			String name = element.getName().getLocalPart();
			
			// The declared type, not the runtime value, decides whether the value is written as a
			// plain string.
			if (String.class.isAssignableFrom(element.getDeclaredType())) {
				if ((name != null) && includeName) {
					gen.writeStringField(name, (String)element.getValue());
				} else {
					gen.writeString((String)element.getValue());
				}
			} else {
				if ((name != null) && includeName) {
					gen.writeObjectField(name, element.getValue());
				} else {
					gen.writeObject(element.getValue());
				}
			}
		}
	}
	
	protected class ObjectWriter implements Writer {
		private String name;
		private Object obj;
		
		public ObjectWriter(String name, Object obj) {
			this.name = name;
			this.obj = obj;
		}
		
		public void write(JsonGenerator gen, boolean includeName)
        throws JsonGenerationException, IOException {
			if ((name != null) && includeName) {
				gen.writeObjectField(name, obj);
			} else {
				gen.writeObject(obj);
			}
        }
	}
	
	/**
	 * Contains an array of Writer objects giving the ability to have multiple elements with the
	 * same name under one field.
	 */
	protected class ArrayWriter implements Writer {
		private String name;
		private List<Writer> writers = new ArrayList<Writer>();
		
		public ArrayWriter(String name) {
			this.name = name;
		}
		
		public ArrayWriter(String name, Writer writer) {
			this.name = name;
			writers.add(writer);
		}

		public void addWriter(Writer writer) {
        	writers.add(writer);
        }

		@Override
        public void write(JsonGenerator gen, boolean includeName)
        throws JsonGenerationException, IOException {
	        // Array items are always written without names, because they sit inside the named
	        // array.
	        if ((name != null) && includeName) {
	        	gen.writeArrayFieldStart(name);
	        } else {
	        	gen.writeStartArray();
	        }
	        for (Writer writer : writers) {
	        	writer.write(gen, false);
	        }
	        gen.writeEndArray();
        }
	}
}
