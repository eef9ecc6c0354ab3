/*
 * Runtime-visible marker with no members for classes or methods; @Inherited lets subclasses of a
 * marked class carry it too.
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
public @interface NoCache {
}
