/*
 * Runtime-visible, inherited annotation for classes or methods that carries cache settings: maxAge
 * defaults to -1, and noTransform, mustRevalidate and isPrivate default to false.
 */
package com.ixroza.jaxrs.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Cache {
	public int maxAge() default -1;
	public boolean noTransform() default false;
	public boolean mustRevalidate() default false;
	public boolean isPrivate() default false;
}
