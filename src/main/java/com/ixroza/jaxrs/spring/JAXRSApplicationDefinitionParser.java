/*
 * Turns an application element of the custom XML namespace into a bean definition for
 * ServiceFactoryBean. Each attribute that is present is trimmed and copied into the matching
 * factory property, and ref becomes a runtime reference to another bean. Child singletons and
 * classes elements are parsed as Spring set elements. Finally, init is set as the init method, so
 * deployment happens after every property is in place.
 */
package com.ixroza.jaxrs.spring;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JAXRSApplicationDefinitionParser extends AbstractSingleBeanDefinitionParser {

    /**
     * The _ATTR constants name XML attributes, and the _PROP constants name the ServiceFactoryBean
     * properties they feed. For example, path maps to basePath and context maps to contextPath.
     */
    private static final String REF_ATTR = "ref";
    private static final String MANAGED_ATTR = "managed";
    private static final String PATH_ATTR = "path";
    private static final String SOAP_PATH_ATTR = "soapPath";
    private static final String PROVIDERS_ATTR = "providers";
    private static final String CONTEXT_ATTR = "context";
    
    private static final String SINGLETONS_ELEMENT = "singletons";
    private static final String CLASSES_ELEMENT = "classes";
    private static final String BEAN_ELEMENT = "bean";
    
    private static final String MANAGED_PROP = "managed";
    private static final String SINGLETONS_PROP = "singletons";
    private static final String CLASSES_PROP = "classes";
    private static final String BASE_PATH_PROP = "basePath";
    private static final String CONTEXT_PATH_PROP = "contextPath";
    private static final String SOAP_PATH_PROP = "soapPath";
    private static final String PROVIDERS_PROP = "providers";
    private static final String TARGET_BEAN_NAME_PROP="targetBeanName";
    
    /**
     * Sets the property through ServiceFactoryBean.setTarget.
     */
    private static final String TARGET_PROP = "target";
    
    
    /* (non-Javadoc)
     * @see org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser#getBeanClass(org.w3c.dom.Element)
     */
    @Override
    protected Class getBeanClass(Element element) {
        return ServiceFactoryBean.class;
    }

    
    /* (non-Javadoc)
     * @see org.springframework.beans.factory.xml.AbstractBeanDefinitionParser#shouldGenerateIdAsFallback()
     */
    @Override
    protected boolean shouldGenerateIdAsFallback() {
        // An element without an id gets a generated bean name instead of failing parsing, so
        // several unnamed applications can coexist.
        return true;
    }



    /* (non-Javadoc)
     * @see org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser#doParse(org.w3c.dom.Element, org.springframework.beans.factory.xml.ParserContext, org.springframework.beans.factory.support.BeanDefinitionBuilder)
     */
    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder bean) {
        // Marks the definition as internal infrastructure and not as a bean defined by the
        // application.
        bean.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
        
        // managed
        if(element.hasAttribute(MANAGED_ATTR)) {
            // parseBoolean yields true only for "true" in any case. "yes" or "1" therefore become
            // false, and the deployer filter then asks for managed=false.
            bean.addPropertyValue(MANAGED_PROP, Boolean.parseBoolean(element.getAttribute(MANAGED_ATTR).trim()));
        }
        
        // Providers
        if (element.hasAttribute(PROVIDERS_ATTR)) {
            bean.addPropertyValue(PROVIDERS_PROP, element.getAttribute(PROVIDERS_ATTR).trim());
        }

        // path
        if(element.hasAttribute(PATH_ATTR)) {
            bean.addPropertyValue(BASE_PATH_PROP, element.getAttribute(PATH_ATTR).trim());
        }
        
        // context
        if(element.hasAttribute(CONTEXT_ATTR)) {
            bean.addPropertyValue(CONTEXT_PATH_PROP, element.getAttribute(CONTEXT_ATTR).trim());
        }
        
        // SOAP Path
        if(element.hasAttribute(SOAP_PATH_ATTR)){
            bean.addPropertyValue(SOAP_PATH_PROP, element.getAttribute(SOAP_PATH_ATTR).trim());
        }

        if (element.hasAttribute(REF_ATTR)) {
            // The referenced bean joins the application's singletons.
            bean.addPropertyValue(TARGET_PROP, new RuntimeBeanReference(element.getAttribute(REF_ATTR)));
        }

        NodeList children = element.getChildNodes();
        // Only element children are examined, so text and comment nodes are skipped. Local names
        // match ignoring case, so <Singletons> counts, and any other element is ignored.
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
     * parseSetElement turns the nested values, references and inner beans into a managed set.
     * Spring resolves that set when it creates the bean and passes it to setSingletons.
     */
    public void parseSingletons(Element parent, Element element, ParserContext parserContext,  BeanDefinitionBuilder bean) {

        bean.addPropertyValue(SINGLETONS_PROP, parserContext.getDelegate()
                .parseSetElement(element, bean.getBeanDefinition()));
    }
    
    /**
     * The set is handed to setClasses, whose parameter is Set<Class<?>>, so Spring's type
     * conversion turns class-name strings into Class objects.
     */
    public void parseClasses(Element parent, Element element, ParserContext parserContext,  BeanDefinitionBuilder bean) {

        bean.addPropertyValue(CLASSES_PROP, parserContext.getDelegate()
                .parseSetElement(element, bean.getBeanDefinition()));
    }
    
    

}
