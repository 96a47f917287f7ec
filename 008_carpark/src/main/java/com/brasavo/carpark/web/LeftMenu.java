/*
 * Marks a handler method as a left menu entry. Runtime retention lets CaparkRequestActionManager
 * read it by reflection, and menuLevel defaults to 3.
 */
package com.brasavo.carpark.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LeftMenu {
	public String name();
	public String iconCssClass() default "";
	public String iconCssStyle() default "";
	public int menuLevel() default 3;
	public String parent_name();
	public int order();
}
