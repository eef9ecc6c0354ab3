package com.ixroza.jaxrs.deploy;

/**
 * Constants shared by the deployment code; the key below names an entry in an application's
 * property map.
 */
public interface ApplicationConstants {

    /**
     * Property key for the SOAP path of a deployed application.
     */
    String JSR_181_PATH = "com.ixroza.jaxrs.deploy.soap.path";

}
