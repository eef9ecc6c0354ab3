/*
 * Test resource under items that returns Item beans as JSON or XML, echoes posted entities back
 * unchanged, and returns a bare JAXBElement to check how providers render it.
 */
package com.ixroza.jaxrs;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

@Path("items")
@Produces({"application/json", "application/xml", "text/xml"})
public class ItemResource {

	@GET
	@Path("{name}")
	public Item get(@PathParam("name") String name) {
		return Item.of(name);
	}

	/**
	 * An item whose any collection holds two "tag" elements around a "size", and an Extra.
	 */
	@GET
	@Path("full")
	public Item full() {
		Item item = Item.of("full");
		// Two tag entries around a size let tests see whether repeated element names are grouped
		// (JSON) or kept in order (XML).
		item.getAny().add(new JAXBElement<String>(new QName("tag"), String.class, "a"));
		item.getAny().add(new JAXBElement<Integer>(new QName("size"), Integer.class, 3));
		item.getAny().add(new JAXBElement<String>(new QName("tag"), String.class, "b"));
		item.getAny().add(new Extra());
		return item;
	}

	@GET
	@Path("element")
	@Produces("application/json")
	public JAXBElement<Integer> element() {
		// A JAXBElement with no enclosing bean, offered only as JSON.
		return new JAXBElement<Integer>(new QName("count"), Integer.class, 7);
	}

	@POST
	@Consumes({"application/json", "application/xml", "text/xml"})
	public Item post(Item item) {
		return item;
	}

	@POST
	@Path("plain")
	@Consumes("application/json")
	public Extra plain(Extra extra) {
		return extra;
	}
}
