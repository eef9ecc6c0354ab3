/*
 * Lets Jackson keep JSON properties that a bean has no mapping for, by collecting them into the
 * bean's XmlAnyElement collection. For each unknown property it looks for a bean property whose
 * member has XmlAnyElement, lacks XmlElementRefs and is collection-like. It reads that collection
 * through its getter, or creates and sets an empty list. It then reads the current JSON value and
 * wraps it in a JAXBElement named after the unknown property. Returning true tells Jackson the
 * value was consumed, while false leaves the property to Jackson's usual unknown-property
 * handling.
 */
package com.ixroza.jaxrs.jackson;

import com.digev.fw.log.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.namespace.QName;

import org.apache.commons.beanutils.PropertyUtils;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.DeserializationProblemHandler;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.deser.BeanDeserializer;
import org.codehaus.jackson.map.deser.SettableBeanProperty;

/**
 * Handle unknown Json properties by pulling them into a JAXBElement list on the bean if there
 * is a property annotated with @XmlAnyElement and a method getXXX that returns the list.
 * 
 */
@SuppressWarnings("unchecked")
public class AnyPropertyHandler extends DeserializationProblemHandler {
	private static final Log log = Log.getLog(AnyPropertyHandler.class);
	
	@Override
	public boolean handleUnknownProperty(DeserializationContext ctxt, JsonDeserializer<?> deserializer,
										 Object beanOrClass, String propertyName)
	throws IOException, JsonProcessingException {
		// The property list used below is only reachable through a BeanDeserializer, so any other
		// deserializer reports the property as unhandled.
		if ((beanOrClass != null) && (deserializer instanceof BeanDeserializer)) {
			Collection<Object> any;
			// The first matching property wins: every branch inside the match returns, so later
			// any-properties are never considered.
			for (Iterator<SettableBeanProperty> it = ((BeanDeserializer)deserializer).properties(); it.hasNext();) {
				SettableBeanProperty prop = it.next();
				
				// a property with XmlAnyElement annotation on the getter method
				if (prop.getMember().hasAnnotation(XmlAnyElement.class) && 
					!prop.getMember().hasAnnotation(XmlElementRefs.class) && 
					prop.getType().isCollectionLikeType()) {
					try {
						// look for the property and create collection to hold values if necassary
						any = getBeanProperty(beanOrClass, prop.getMember().getName(), Collection.class);
						// A new list is stored with prop.set so the getter returns it when the
						// next unknown property arrives, and values accumulate in one collection.
						if (any == null) {
							any = new ArrayList();
							prop.set(beanOrClass, any);
						}
						
						// pick a JAXBElement type for the value based on the property type
						JsonParser parser = ctxt.getParser();
						JsonToken token = parser.getCurrentToken();
						Object value;
						// The element type follows the current token; for example {"extra": 5}
						// gives VALUE_NUMBER_INT and adds a JAXBElement<Integer> named "extra"
						// holding 5, a nested object becomes a Map and an array becomes Object[].
						switch (token) {
						case VALUE_STRING:
							value = parser.readValueAs(String.class);
							if (value != null) {
								any.add(new JAXBElement<String>(new QName(propertyName), String.class, (String)value));
							}
							return true;
						case START_OBJECT:
							value = parser.readValueAs(Map.class);
							if (value != null) {
								any.add(new JAXBElement<Map>(new QName(propertyName), Map.class, (Map)value));
							}
							return true;
						case START_ARRAY:
							value = parser.readValueAs(Object[].class);
							if (value != null) {
								any.add(new JAXBElement<Object[]>(new QName(propertyName), Object[].class, (Object[])value));
							}
							return true;
						case VALUE_NUMBER_INT:
							value = parser.readValueAs(Integer.class);
							if (value != null) {
								any.add(new JAXBElement<Integer>(new QName(propertyName), Integer.class, (Integer)value));
							}
							return true;
						case VALUE_NUMBER_FLOAT:
							value = parser.readValueAs(Double.class);
							if (value != null) {
								any.add(new JAXBElement<Double>(new QName(propertyName), Double.class, (Double)value));
							}
							return true;
						case VALUE_TRUE:
							any.add(new JAXBElement<Boolean>(new QName(propertyName), Boolean.class, Boolean.TRUE));
							return true;
						case VALUE_FALSE:
							any.add(new JAXBElement<Boolean>(new QName(propertyName), Boolean.class, Boolean.FALSE));
							return true;
						// A JSON null adds no element but still counts as handled, so Jackson
						// raises no unknown-property error for it.
						case VALUE_NULL:
							return true;
						default:
							break;
						}
						// Any other token falls back to Jackson's normal unknown-property
						// handling.
						return false;
					} catch (Exception ex) {
						// Reflection or parsing failures are logged and reported as unhandled
						// rather than thrown.
						log.error(ex);
						return false;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The clazz argument only fixes the return type; no check is made, so a getter returning
	 * something else surfaces as a ClassCastException at the caller, which handleUnknownProperty
	 * catches.
	 */
	protected <T> T getBeanProperty(Object bean, String prop, Class<T> clazz) 
	throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return (T)PropertyUtils.getProperty(bean, prop);
	}
}
