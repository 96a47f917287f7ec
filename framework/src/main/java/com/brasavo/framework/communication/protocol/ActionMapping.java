/*
 * Runtime class annotation listing action names, which
 * ServiceActionManager.register(ServiceAction) reads.
 */
package com.brasavo.framework.communication.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务者所服务的动作名。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionMapping {

	String[] value();
}
