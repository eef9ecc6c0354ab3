package com.ixroza.jaxrs.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used to specify the name
 * of the service class.
 *
 */
@Target( { ElementType.TYPE } )
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceName {
	// Required, since there is no default; kept at runtime for lookup by reflection.
	public String value();
}
