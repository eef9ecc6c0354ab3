/*
 * Spring factory that builds one ApplicationServlet from configured resource classes, singleton
 * instances and properties. The servlet is created on the first getObject call and the same
 * instance is returned afterward. The static block installs the custom JAX-RS RuntimeDelegate when
 * the class loads, before any servlet is built.
 */
package com.ixroza.jaxrs.servlet;

import com.ixroza.jaxrs.application.WinkApplication;
import com.ixroza.jaxrs.ext.RuntimeDelegateImpl;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.RuntimeDelegate;

import org.springframework.beans.factory.FactoryBean;

public class ApplicationServletFactoryBean implements FactoryBean<HttpServlet> {

	static {
		RuntimeDelegate.setInstance(new RuntimeDelegateImpl());
	}
		
	private Map<String, Object> properties;
	private Set<Class<?>> classes;
	private Set<Object> singletons;
	private ApplicationServlet servlet;
	
	public HttpServlet getObject() throws Exception {

		// Setters called after the first getObject have no effect on the cached servlet.
		if (servlet == null) {

			Properties dict = new Properties();

			if (properties != null) {
				for (Object key : this.properties.keySet()) {

					Object value = this.properties.get(key);

					// Only String values are copied into the servlet properties; other values are
					// skipped.
					if (value instanceof String) {
						dict.put(key, value);
					}
				}
			}
			
			Application application = new WinkApplication(classes, singletons);
			servlet = new ApplicationServlet(application, dict);
		}

		return servlet;
	}

	public Class<?> getObjectType() {

		return HttpServlet.class;
	}

	public boolean isSingleton() {

		return true;
	}

	public void setSingletons(Set<Object> singletons) {
		this.singletons = singletons;
	}

	public void setClasses(Set<Class<?>> classes) {
		this.classes = classes;
	}

	public void setProperties(Map<String, Object> props) {
		this.properties = props;
	}
}
