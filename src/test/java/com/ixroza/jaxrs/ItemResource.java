package com.ixroza.jaxrs;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("items")
@Produces({"application/json", "application/xml", "text/xml"})
public class ItemResource {

	@GET
	@Path("{name}")
	public Item get(@PathParam("name") String name) {
		return Item.of(name);
	}

	@POST
	@Consumes({"application/json", "application/xml", "text/xml"})
	public Item post(Item item) {
		return item;
	}
}
