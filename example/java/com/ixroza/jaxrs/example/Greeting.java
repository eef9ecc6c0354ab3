/*
 * JAXB root element named greeting, carrying one public message field.
 */
package com.ixroza.jaxrs.example;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "greeting")
public class Greeting {

	public String message;
}
