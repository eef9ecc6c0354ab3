package com.ixroza.jaxrs.deploy;

/**
 * Implementations turn an ApplicationInfo into a running deployment; undeploy takes the same kind
 * of description used to deploy.
 */
public interface ApplicationDeployer {

    /**
     * Deploys the JAX-RS application as described by the provided information.
     *
     * @param appInfo     Information about the JAX-RS application
     * @throws Exception If there is a problem deploying the application
     * @return an object representing the deployment
     */
    public Object deploy(ApplicationInfo appInfo) throws Exception;

    /**
     * Undeploys the JAX-RS application as described by the provided information.
     *
     * @param jaxrsApplication  Information about the JAX-RS application
     * @throws Exception        If there is a problem un-deploying the application
     */
    public void undeploy(ApplicationInfo jaxrsApplication) throws Exception;
}
