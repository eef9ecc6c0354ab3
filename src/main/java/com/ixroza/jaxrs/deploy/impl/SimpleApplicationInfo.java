/*
 * Mutable holder of an application's name, context and base paths, JAX-RS Application, properties
 * and bundle, filled through setters and read back through the ApplicationInfo getters. Nothing is
 * validated or copied, and every value is null until it is set.
 */
package com.ixroza.jaxrs.deploy.impl;

import com.ixroza.jaxrs.deploy.ApplicationInfo;

import java.util.Map;

import javax.ws.rs.core.Application;

import org.osgi.framework.Bundle;

public class SimpleApplicationInfo implements ApplicationInfo {

    /**
     * The name of the application
     */
    private String name;

    /**
     * The provided application
     */
    private Application application;

    /**
     * The context path used by this application
     */
    private String contextPath;

    /**
     * The base path used by this application
     */
    private String basePath;

    /**
     * The properties used by this application
     */
    private Map<String, String> properties;

    /**
     * The bundle of this application
     */
    private Bundle bundle;

    /**
     * The map is kept by reference, so later changes made by the caller show through
     * getProperties.
     */
    public void setProperties(Map<String, String> prop) {
        this.properties = prop;
    }

    /**
     * Set this before a ClientInvocationHandler is built from this info, because its constructor
     * reads the application's singletons.
     */
    public void setApplication(Application application) {
        this.application = application;
    }

    public void setBasePath(String path) {
        this.basePath = path;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public String getBasePath() {
        return basePath;
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
