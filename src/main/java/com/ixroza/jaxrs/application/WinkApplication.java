/*
 * Builds the JAX-RS Application that gives Wink its resource classes and singletons, mixing caller
 * objects with provider objects picked by a selection string. The constructors copy the given
 * sets, then call setProviders, which expands the string through addProviders into the basic,
 * Jackson, JAXB and multipart group methods. Provider objects are also tracked in
 * providerSingletons, so a later setProviders can take exactly the previous batch out of the
 * shared singleton set and add a fresh one without touching caller entries.
 */
package com.ixroza.jaxrs.application;

import com.ixroza.jaxrs.jackson.AnyPropertyHandler;
import com.ixroza.jaxrs.jackson.BeanSerializerModifierModule;
import com.ixroza.jaxrs.jackson.JAXBElementSerializer;
import com.ixroza.jaxrs.jackson.ListOfAnySerializerModifier;
import com.ixroza.jaxrs.jackson.UnrecognizedPropertyExceptionMapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ws.rs.core.Application;
import javax.xml.bind.JAXBElement;

import org.apache.wink.common.internal.providers.entity.ByteArrayProvider;
import org.apache.wink.common.internal.providers.entity.DataSourceProvider;
import org.apache.wink.common.internal.providers.entity.FileProvider;
import org.apache.wink.common.internal.providers.entity.FormMultivaluedMapProvider;
import org.apache.wink.common.internal.providers.entity.InputStreamProvider;
import org.apache.wink.common.internal.providers.entity.ReaderProvider;
import org.apache.wink.common.internal.providers.entity.StreamingOutputProvider;
import org.apache.wink.common.internal.providers.entity.StringProvider;
import org.apache.wink.common.internal.providers.entity.xml.JAXBArrayXmlProvider;
import org.apache.wink.common.internal.providers.entity.xml.JAXBCollectionXmlProvider;
import org.apache.wink.common.internal.providers.entity.xml.JAXBElementXmlProvider;
import org.apache.wink.common.internal.providers.entity.xml.JAXBXmlProvider;
import org.apache.wink.common.internal.providers.multipart.InMultiPartProvider;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

/**
 * WinkApplication is required to take into account the Jackson
 * support for @JAXBAnnotations etc.
 *
 */
public class WinkApplication extends Application
{
	/**
	 * "default" and "none" only take effect as the whole string; the other four are tokens in a
	 * space- or comma-separated list.
	 */
	public static final String DEFAULT_PROVIDERS = "default";
	public static final String NO_PROVIDERS = "none";
	public static final String JACKSON_PROVIDERS = "jackson";
	public static final String MULTIPART_PROVIDERS = "multipart";
	public static final String BASIC_PROVIDERS = "basic";
	public static final String JAXB_PROVIDERS = "jaxb";
	
	private Set<Class<?>> classes;
	private Set<Object> singletons;
	/**
	 * Must hold exactly the provider objects last added to singletons, since setProviders removes
	 * these by equality before adding a new batch.
	 */
	private Set<Object> providerSingletons = new HashSet<Object>();
	private String providers;

	public WinkApplication() {
		this(null, null);
	}

	public WinkApplication(Object singleton) {
		this(null, Collections.singleton(singleton));
	}

	public WinkApplication(Set<Class<?>> classes, Set<Object> singletons) {
		this(classes, singletons, null);
	}

	public WinkApplication(Set<Class<?>> classes, Set<Object> singletons, String providers) {

        // Fresh sets mean addClass, addSingleton and setProviders never change the caller's
        // collections, and an immutable input such as the one from Collections.singleton never
        // makes them fail.
        this.classes = new HashSet<Class<?>>();
        this.singletons = new HashSet<Object>();
        this.providers = DEFAULT_PROVIDERS;

        if (providers != null) {
        	this.providers = providers;
        }
		
		if (classes != null) {
			this.classes.addAll(classes);
		}
		
		// Provider objects are kept apart as well, so that a later setProviders can replace them.
		setProviders(this.providers);
			
		if (singletons != null) {
			this.singletons.addAll(singletons);
		}
	}

	/**
	 * Replaces the provider groups in the singleton set; the caller's classes and singletons stay.
	 */
	public void setProviders(String providers) {
		// Set before addProviders runs because addProviders reads this field; reversing the order
		// would rebuild the previous selection.
		this.providers = providers;
		// The old batch is removed before providerSingletons is replaced; otherwise those objects
		// could no longer be found and would stay in singletons next to the new ones.
		this.singletons.removeAll(this.providerSingletons);
		this.providerSingletons = new HashSet<Object>();
		addProviders(this.providerSingletons);
		this.singletons.addAll(this.providerSingletons);
	}

	public void addClass(Class<?> clazz) {
		this.classes.add(clazz);
	}

	public void addSingleton(Object singleton) {
		if (singletons == null) {
			singletons = new HashSet<Object>();
		}
		this.singletons.add(singleton);
	}

	/**
	 * Both getters return the live sets, so later changes through addClass, addSingleton or
	 * setProviders show through to whoever holds them.
	 */
	public Set<Class<?>> getClasses() {
		return this.classes;
	}

	public Set<Object> getSingletons() {
		return this.singletons;
	}


	protected void addProviders(Set<Object> singletons) {
		// A null or "default" string selects all four groups, "none" selects nothing, and anything
		// else is tokenized. For "none,jackson" the whole string is not "none", so it splits into
		// "none", which is skipped, and "jackson", which adds the JSON provider and its exception
		// mapper.
		if (providers != null && !providers.equals(DEFAULT_PROVIDERS)) {
			if (!providers.equals(NO_PROVIDERS)) {
				// Matching is exact and case-sensitive, so tokens like "Jackson" or "default" are
				// skipped silently, and a repeated token calls its group method again with newly
				// created objects.
				StringTokenizer tokens = new StringTokenizer(providers, " ,");
				while (tokens.hasMoreTokens()) {
					String token = tokens.nextToken();
					if (token.equals(JACKSON_PROVIDERS)) {
						this.addJacksonProviders(singletons);
					}
					else if (token.equals(MULTIPART_PROVIDERS)) {
						this.addMultipartProviders(singletons);
					}
					else if (token.equals(BASIC_PROVIDERS)) {
						this.addBasicProviders(singletons);
					}	
					else if (token.equals(JAXB_PROVIDERS)) {
						this.addJAXBProviders(singletons);
					}
				}
			}
		}
		else {
			// The Jackson and JAXB groups each create their own
			// UnrecognizedPropertyExceptionMapper, so this branch makes two mapper instances.
			this.addBasicProviders(singletons);
			this.addJacksonProviders(singletons);
			this.addJAXBProviders(singletons);
			this.addMultipartProviders(singletons);
		}
	}

	protected void addBasicProviders(Set<Object> singletons) {
		singletons.add(new StringProvider());
		singletons.add(new ByteArrayProvider());
		singletons.add(new StreamingOutputProvider());
		singletons.add(new InputStreamProvider());
		singletons.add(new ReaderProvider());
		singletons.add(new DataSourceProvider());
		singletons.add(new FileProvider());		
		singletons.add(new FormMultivaluedMapProvider());
	}

	/**
	 * Builds a new ObjectMapper on each call and configures it completely before handing it to the
	 * provider, so each call yields an independent JSON setup.
	 */
	protected void addJacksonProviders(Set<Object> singletons) {
    	// Create an OM that can serialize javax.xml.bind.Element
    	ObjectMapper mapper = new ObjectMapper();

		// Routes JAXBElement values through JAXBElementSerializer; the Version only labels the
		// module.
		SimpleModule module = new SimpleModule("JAXB Element Handler", new Version(1,0,0, null));
		module.addSerializer(JAXBElement.class, new JAXBElementSerializer());
		mapper.registerModule(module);
		
		BeanSerializerModifierModule listOfAny = new BeanSerializerModifierModule(new ListOfAnySerializerModifier());
		mapper.registerModule(listOfAny);
		        	        
        // Create an introspector that can handle the JAXBAnnotations
        AnnotationIntrospector pair = new AnnotationIntrospector.Pair(new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector());
        
        // Set the introspector for deserialization
        mapper.getDeserializationConfig().setAnnotationIntrospector(pair);
        // AnyPropertyHandler is registered as a deserialization problem handler, which Jackson
        // consults for cases such as unknown properties before it fails.
        mapper.getDeserializationConfig().addHandler(new AnyPropertyHandler());
               
        // Set the introspector for serialization
        mapper.getSerializationConfig().setAnnotationIntrospector(pair);
        
        // Set the serialization inclusion policy for null properties
		mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

		// Prefer the use of indented mode, otherwise the JSON looks like one big line of data
		mapper.getSerializationConfig().set(SerializationConfig.Feature.INDENT_OUTPUT, true);
		
		// Create the Jackson JAXRS provider for integration
		JacksonJaxbJsonProvider jsonProvider = new JacksonJaxbJsonProvider();
        // The provider uses this mapper, with the pair introspector consulting JAXB annotations
        // before Jackson's own, null properties left out and indented output, instead of a default
        // mapper.
        jsonProvider.setMapper(mapper);
        
        // Add to the singleton set
        singletons.add(jsonProvider);
        
        // Add the Exception mapper
        singletons.add(new UnrecognizedPropertyExceptionMapper());
    }

	/**
	 * Wink's JAXB providers for plain objects, JAXBElement, collections and arrays, plus option
	 * resolvers built with no-argument constructors and therefore empty property maps.
	 */
	protected void addJAXBProviders(Set<Object> singletons) {
		singletons.add(new JAXBXmlProvider());
		singletons.add(new JAXBElementXmlProvider());
		singletons.add(new JAXBCollectionXmlProvider());
		singletons.add(new JAXBArrayXmlProvider());
        singletons.add(new UnrecognizedPropertyExceptionMapper());
        singletons.add(new JAXBMarshallerOptions());
        singletons.add(new JAXBUnmarshallerOptions());
	}

	/**
	 * Public, unlike the other group methods; called from the constructor and setProviders.
	 */
	public void addMultipartProviders(Set<Object> singletons) {
		singletons.add(new InMultiPartProvider());
	}
}
