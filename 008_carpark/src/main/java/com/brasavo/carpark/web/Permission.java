/*
 * Marks a handler method with a permission name, taken from name or else value, and a type that
 * defaults to 1.
 */
package com.brasavo.carpark.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
	public String name() default "";
	public int type() default 1;
	public String value() default "";
}
