package com.ixroza.jaxrs.example;

import com.ixroza.jaxrs.resource.BundleResourcePublisher;

import javax.ws.rs.Path;

/**
 * The bundle's static files under /static.
 */
@Path("static")
public class StaticFiles extends BundleResourcePublisher {
}
