/*
 * Registers one parser for each element name, application and client, so that Spring sends each
 * element of this namespace to the parser that builds its factory bean.
 */
package com.ixroza.jaxrs.spring;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class JAXRSNamespaceHandler extends NamespaceHandlerSupport {
	
	 public void init() {
		 
		 	registerBeanDefinitionParser("application", new JAXRSApplicationDefinitionParser());
		 	registerBeanDefinitionParser("client", new JAXRSClientDefinitionParser());
	}
}
