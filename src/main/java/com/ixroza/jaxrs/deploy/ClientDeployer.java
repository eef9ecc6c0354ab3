package com.ixroza.jaxrs.deploy;

/**
 * Deploys a client proxy for a declared interface, described by the same application information
 * as a server deployment.
 */
public interface ClientDeployer {

    /**
     * Deploys a JAX-RS client that implements the declared interface.
     */
    public Object deploy(Class<?> declareInterface, ApplicationInfo appInfo) throws Exception;

    /**
     * Undeploys a JAX-RS client that previously was deployed
     */
    public void undeploy(ApplicationInfo jaxrsAppInfo) throws Exception;
}
