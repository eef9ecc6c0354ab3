/*
 * JAXB root element extra with one field that defaults to x.
 */
package com.ixroza.jaxrs;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "extra")
public class Extra {
	public String value = "x";
}
