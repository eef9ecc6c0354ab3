/*
 * Answers the greeting interface; a null name is replaced by world, so the message reads Hello,
 * world!.
 */
package com.ixroza.jaxrs.example;

import javax.ws.rs.Path;

@Path("/")
public class GreetingResource implements GreetingService {

	public Greeting greet(String name) {
		Greeting greeting = new Greeting();
		greeting.message = "Hello, " + (name == null ? "world" : name) + "!";
		return greeting;
	}
}
