package com.brasavo.framework.web;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method <code>(HttpServletRequest, HttpServletResponse)</code> of an {@link Action}
 * class as the handler of a path, for example "/login.action"; the request path is the action's
 * prefix followed by this value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Path {

	String value();
}
