/*
 * Runtime-visible method annotation whose single required value names a class, written as
 * @ResponseType(Foo.class).
 */
package com.ixroza.jaxrs.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ResponseType {
	public abstract Class<?> value();
}
