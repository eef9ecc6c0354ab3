/*
 * Turns a client element of the custom XML namespace into a bean definition for ClientFactoryBean.
 * The providers and path attributes are trimmed and copied, interface becomes the targetClass
 * property, and managed is passed through as text. Child singletons and classes elements become
 * Spring managed sets, and init is registered as the init method so the proxy is created once the
 * properties are set.
 */
package com.ixroza.jaxrs.spring;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JAXRSClientDefinitionParser extends AbstractSingleBeanDefinitionParser {

    private static final String INTERFACE_ATTR = "interface";
    private static final String PATH_ATTR = "path";
    private static final String PROVIDERS_ATTR = "providers";
    private static final String MANAGED_ATTR = "managed";
    
    private static final String SINGLETONS_ELEMENT = "singletons";
    private static final String CLASSES_ELEMENT = "classes";    
    
    private static final String PATH_PROP = "basePath";
    private static final String SINGLETONS_PROP = "singletons";
    private static final String CLASSES_PROP = "classes";
    private static final String PROVIDERS_PROP = "providers";
    private static final String MANAGED_PROP = "managed";
    /**
     * Names the ClientFactoryBean property that receives the interface attribute.
     */
    private static final String TARGET_CLASS_NAME_PROP="targetClass";
	
	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser#getBeanClass(org.w3c.dom.Element)
	 */
	@Override
	protected Class getBeanClass(Element element) {
		return ClientFactoryBean.class;
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.xml.AbstractBeanDefinitionParser#shouldGenerateIdAsFallback()
	 */
	@Override
	protected boolean shouldGenerateIdAsFallback() {
		// An element without an id gets a generated bean name instead of being rejected.
		return true;
	}


	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser#doParse(org.w3c.dom.Element, org.springframework.beans.factory.xml.ParserContext, org.springframework.beans.factory.support.BeanDefinitionBuilder)
	 */
	@Override
	protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder bean) {
		
		bean.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		
		// Providers
		if(element.hasAttribute(PROVIDERS_ATTR)){
		    bean.addPropertyValue(PROVIDERS_PROP, element.getAttribute(PROVIDERS_ATTR).trim());
		}
		
		// Path
		if(element.hasAttribute(PATH_ATTR)){
		    bean.addPropertyValue(PATH_PROP, element.getAttribute(PATH_ATTR).trim());
		}
		
		// interface
		if(element.hasAttribute(INTERFACE_ATTR)){
		    // Spring converts the class name to a Class when it calls setTargetClass. Without this
		    // attribute, getObjectType on the factory returns null.
		    bean.addPropertyValue(TARGET_CLASS_NAME_PROP, element.getAttribute(INTERFACE_ATTR));
		}
		
		// isManaged
        if (element.hasAttribute(MANAGED_ATTR)) {
            // The raw string is left for Spring's conversion to the boolean that setManaged takes.
            // A value it cannot read makes bean creation fail instead of turning into false.
            bean.addPropertyValue(MANAGED_PROP,  element.getAttribute(MANAGED_ATTR));
        }
        
        
        NodeList children = element.getChildNodes();
        // Only element children count, and they are matched ignoring case; elements with other
        // names are ignored.
        for(int i=0;i<children.getLength();i++){
            Node node = children.item(i);
            if(node instanceof Element){
                Element child = (Element)node;
                String localname = child.getLocalName();
                if(localname.equalsIgnoreCase(SINGLETONS_ELEMENT)){
                    parseSingletons(element, child, parserContext, bean);
                }else if(localname.equalsIgnoreCase(CLASSES_ELEMENT)){
                    parseClasses(element, child, parserContext, bean);
                }
            }
        }
        
        // init method 
        bean.setInitMethodName("init");
	}
	
    /**
     * Builds a managed set from the nested values and references; Spring resolves it when it calls
     * setSingletons.
     */
    public void parseSingletons(Element parent, Element element, ParserContext parserContext,  BeanDefinitionBuilder bean) {

        bean.addPropertyValue(SINGLETONS_PROP, parserContext.getDelegate()
                .parseSetElement(element, bean.getBeanDefinition()));
    }
    
    /**
     * The resulting set goes to setClasses, where Spring converts class-name strings into Class
     * objects.
     */
    public void parseClasses(Element parent, Element element, ParserContext parserContext,  BeanDefinitionBuilder bean) {

        bean.addPropertyValue(CLASSES_PROP, parserContext.getDelegate()
                .parseSetElement(element, bean.getBeanDefinition()));
    }
}
