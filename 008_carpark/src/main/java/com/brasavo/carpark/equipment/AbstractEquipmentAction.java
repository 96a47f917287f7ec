/*
 * Dispatches named actions on an equipment to public methods of the concrete action subclass,
 * which are found by reflection and cached per runtime class in a shared static map. doAction,
 * isSupportAction and getSupportActionNames all read that cache through getActionMethodMap.
 * getActionMethodMap fills the cache on first use via loadMethod0. The equipment and driver fields
 * are set through the setters and are not set by this class itself. The equipment is also used to
 * reach the parent equipment's action through the service context's equipment manager.
 */
package com.brasavo.carpark.equipment;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractEquipmentAction implements EquipmentAction {
	/**
	 * Keyed by the runtime subclass, so each action class is scanned once and its name-to-method
	 * map is shared by all instances of that class.
	 */
	private static Map<Class<?>, Map<String, Method>> classMethodsMap = new ConcurrentHashMap<>();
	protected Equipment equipment;
	protected EquipmentDriver driver;

	@Override
	public Equipment getEquipment() {
		return equipment;
	}

	@Override
	public EquipmentDriver getDriver() {
		return driver;
	}

	public void setEquipment(Equipment equipment) {
		this.equipment = equipment;
	}

	public void setDriver(EquipmentDriver driver) {
		this.driver = driver;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <R> OperationFuture<R> doAction(String actionName, Map<?, ?> paramMap) {
		try {
			Map<String, Method> methodMap = getActionMethodMap();
			Method method = methodMap.get(actionName);
			if (method == null) {
				throw new UnsupportedOperationException("action: " + actionName + " not supported yet!");
			}
			return (OperationFuture<R>) method.invoke(this, paramMap);
		} catch (Throwable ex) {
			OperationFutureHandler<R> op = ServiceUtil.getServiceContext().createOperationFuture();
			op.setException(ex);
			return op;
		}
	}

	private static Map<String, Method> loadMethod0(Class<?> cl) {
		// Locking on the class and re-reading the cache inside the lock means concurrent first
		// calls for one class scan it only once.
		synchronized(cl) {
			Map<String, Method> methodMap = classMethodsMap.get(cl);
			if (methodMap == null) {
				methodMap = new HashMap<>();
				// getMethods returns public methods only, inherited ones included. If two
				// qualifying methods share a name, the one listed last replaces the earlier one in
				// the map.
				Method[] methods = cl.getMethods();
				if (methods != null && methods.length > 0) {
					for (Method method : methods) {
						// 方法必须只有一个参数，参数类型为Map，返回为OperationFuture
						Class[] paramTypes = method.getParameterTypes();
						Class<?> returnType = method.getReturnType();
						// Types are compared exactly, so a method taking a HashMap or returning a
						// subtype of OperationFuture does not count as an action.
						if (paramTypes != null && returnType != null && paramTypes.length == 1
								&& OperationFuture.class.equals(returnType) && Map.class.equals(paramTypes[0])) {
							methodMap.put(method.getName(), method);
						}
					}
				}
				classMethodsMap.put(cl, Collections.unmodifiableMap(methodMap));
			}
			return methodMap;
		}
	}

	protected Map<String, Method> getActionMethodMap() {
		Class<?> cl = getClass();
		Map<String, Method> methodMap = classMethodsMap.get(cl);
		if (methodMap == null) {
			methodMap = loadMethod0(cl);
		}
		return methodMap;
	}

	@Override
	public boolean isSupportAction(String anctionName) {
		return getActionMethodMap().containsKey(anctionName);
	}

	@Override
	public Collection<String> getSupportActionNames() {
		return getActionMethodMap().keySet();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends EquipmentAction> T getParentEquipmentAction() {
		// Returns null when the equipment has no parent number or when no equipment with that
		// number is registered. The unchecked cast throws ClassCastException at the caller if T
		// does not match the parent's action class.
		String pid = equipment.getParentEquipmentNo();
		if (pid != null && pid.length() > 0) {
			Equipment p = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(pid);
			if (p != null) {
				return (T) p.getEquipmentAction();
			}
		}
		return null;
	}

}
