/*
 * Runtime-retained class annotation, so the service name can be read reflectively from
 * implementation classes.
 */
package com.brasavo.framework;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个服务实现类，value 为服务名（空时按类注册）。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {

	String value() default "";
}
