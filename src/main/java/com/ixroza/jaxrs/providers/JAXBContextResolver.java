/*
 * Supplies a single JAXBContext, built from the configured packages with the thread's context
 * class loader, to JAX-RS for every requested type. Spring calls afterPropertiesSet after
 * setPackages, so a bad package list fails at startup.
 */
package com.ixroza.jaxrs.providers;

import com.digev.fw.exception.RuntimeGException;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.springframework.beans.factory.InitializingBean;

@Provider
public class JAXBContextResolver implements ContextResolver<JAXBContext>, InitializingBean{
	private JAXBContext context;
	private String packages;
	/**
	 * The clazz argument is ignored, so every type gets the same context.
	 */
	public JAXBContext getContext(Class<?> clazz){
		try {
			if(this.context == null){
				this.context = JAXBContext.newInstance(this.packages, Thread.currentThread().getContextClassLoader());
			}
		}catch (JAXBException ex) {
			throw new RuntimeGException(ex);
		}
		return this.context;
	}
	public void setPackages(String packages){
		this.packages = packages;
	}
	public void afterPropertiesSet() throws Exception {
		this.getContext(null);
	}
}
