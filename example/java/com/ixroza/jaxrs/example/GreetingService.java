package com.ixroza.jaxrs.example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * The example's resource interface, served by GreetingResource and called through the client
 * element's proxy.
 */
public interface GreetingService {

	/**
	 * These annotations drive both the server side (GreetingResource) and the client proxy, so a
	 * change affects both.
	 */
	@GET
	@Path("greeting")
	@Produces({"application/json", "application/xml"})
	Greeting greet(@QueryParam("name") String name);
}
