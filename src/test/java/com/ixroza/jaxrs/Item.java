/*
 * JAXB test bean mapped by fields: name is written as title, and elements with no matching field
 * collect in any.
 */
package com.ixroza.jaxrs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "item")
@XmlAccessorType(XmlAccessType.FIELD)
public class Item {

	@XmlElement(name = "title")
	public String name;
	public String note;
	/**
	 * Holds JAXBElement values or other root beans such as Extra; it is null unless the item was
	 * built through of.
	 */
	@XmlAnyElement
	private List<Object> any;

	public List<Object> getAny() {
		return any;
	}

	public static Item of(String name) {
		Item item = new Item();
		item.name = name;
		item.any = new ArrayList<Object>();
		return item;
	}
}
