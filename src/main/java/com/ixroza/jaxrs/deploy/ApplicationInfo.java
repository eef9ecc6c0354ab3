package com.ixroza.jaxrs.deploy;

import java.util.Map;

import javax.ws.rs.core.Application;

import org.osgi.framework.Bundle;

/**
 * Read-only view of a JAX-RS application to deploy, with its paths, properties and owning OSGi
 * bundle.
 */
public interface ApplicationInfo {

    /**
     * Returns the name of the JAX-RS application.
     */
    String getName();

    /**
     * Returns the context path of the application.
     */
    String getContextPath();

    /**
     * Returns the base path for services of the application.
     */
    String getBasePath();

    /**
     * Returns the JAX-RS Application.
     */
    Application getApplication();

    /**
     * Returns the properties of the JAX-RS application.
     */
    Map<String, String> getProperties();

    /**
     * Returns the Bundle represented by this Info object
     */
    Bundle getBundle();
}
