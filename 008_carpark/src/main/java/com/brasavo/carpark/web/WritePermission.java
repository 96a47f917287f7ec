/*
 * Marks methods with an optional string value that is empty by default; runtime retention lets
 * reflection read it.
 */
package com.brasavo.carpark.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 写操作权限标识注解，具备写权限才能执行添改删
 * 应加在write、delete、edit等包含添改删操作的方法上
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WritePermission {
	public String value() default "";
}
