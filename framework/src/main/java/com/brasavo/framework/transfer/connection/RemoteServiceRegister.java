/*
 * Exposes methods of service objects as commands through reflection. registRemoteService records
 * each public method of the given interface that has two parameters, the second declared exactly
 * as Map, under "serviceName.methodName". It registers the data class for that command when the
 * first parameter is not Map, and makes this object the action for the command. execute looks the
 * command up, invokes the method with the request's data and context, and sends the converted
 * return value under the command plus "Result".
 */
package com.brasavo.framework.transfer.connection;

import com.brasavo.framework.transfer.DataProtocol;
import com.brasavo.framework.transfer.IOResponse;
import com.brasavo.framework.transfer.MessageResult;
import com.brasavo.framework.transfer.ReceiveClassManager;
import com.brasavo.framework.transfer.ResultResponseMap;
import com.brasavo.framework.transfer.ServiceAction;
import com.brasavo.framework.transfer.ServiceActionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程服务注册器。注册一个远程服务接口的实现后，接口中形如 result method(param, Map context) 的每个方法
 * 以命令字"serviceName.methodName"登记到{@link ServiceActionManager}：请求的数据域为第一个参数，
 * 请求的context为第二个参数，返回值以命令字加"Result"应答，抛出的异常应答为响应码"500"。
 */
public class RemoteServiceRegister implements ServiceAction {

	/**
	 * Appended to the request command to form the reply command, e.g. "order.pay" is answered as
	 * "order.payResult".
	 */
	private static final String RESPONSE_SUFFIX = "Result";

	/** 命令字 -> {服务实现, 方法} */
	private final Map<String, Object[]> methodMap = new ConcurrentHashMap<String, Object[]>();

	/**
	 * @param remoteServiceClass 远程服务接口（或其他主机调用的云端消息处理接口）
	 * @param serviceName 服务名，调用方默认为接口简单类名首字母小写
	 * @param service 接口的实现
	 */
	public void registRemoteService(Class<?> remoteServiceClass, String serviceName, Object service) {
		// getMethods includes inherited public methods. Overloads sharing a name map to one
		// command, so whichever comes last in getMethods wins, and registering the same
		// serviceName again replaces the earlier entries.
		for (Method m : remoteServiceClass.getMethods()) {
			Class<?>[] cls = m.getParameterTypes();
			if (cls.length != 2 || !Map.class.equals(cls[1])) {
				continue;
			}
			String cmd = serviceName + "." + m.getName();
			methodMap.put(cmd, new Object[] { service, m });
			if (!Map.class.equals(cls[0])) {
				ReceiveClassManager.getInstance().addDataClass(cmd, cls[0]);
			}
			ServiceActionManager.getInstance().addAction(cmd, this);
		}
	}

	@Override
	public void execute(DataProtocol request, IOResponse response) throws Exception {
		String resultCmd = request.getCmd() + RESPONSE_SUFFIX;
		Object[] entry = methodMap.get(request.getCmd());
		// A command that reached this action but has no entry here is answered with 404.
		if (entry == null) {
			response.doResponse(resultCmd, new ResultResponseMap("404", "不支持的请求命令: " + request.getCmd()));
			return;
		}
		Method method = (Method) entry[1];
		Object result;
		// Only InvocationTargetException is caught here; IllegalAccessException or
		// IllegalArgumentException, e.g. for data of the wrong type, propagate out of execute.
		try {
			result = method.invoke(entry[0], request.getData(), request.getContext());
		} catch (InvocationTargetException ex) {
			// The exception thrown by the service method is unwrapped, so its message goes into
			// the 500 reply rather than the reflection wrapper's.
			Throwable t = ex.getTargetException() == null ? ex : ex.getTargetException();
			response.doResponse(resultCmd, new ResultResponseMap("500", "服务器内部处理错误！" + t.getMessage()));
			return;
		}
		response.doResponse(resultCmd, toResponseData(method.getReturnType(), result));
	}

	/**
	 * Void methods answer 0/SUCCESS, a null result gives 502, and Boolean true or false gives 0 or
	 * 501. A MessageResult or Map gets 0/SUCCESS filled in only when its code is empty, so a code
	 * set by the service is kept; any other result is sent unchanged.
	 */
	@SuppressWarnings("unchecked")
	private Object toResponseData(Class<?> returnClass, Object result) {
		if (void.class.equals(returnClass)) {
			return new ResultResponseMap("0", "SUCCESS");
		}
		if (result == null) {
			return new ResultResponseMap("502", "操作失败");
		}
		if (result instanceof Boolean) {
			return ((Boolean) result).booleanValue() ? new ResultResponseMap("0", "SUCCESS") : new ResultResponseMap("501", "操作失败");
		}
		if (result instanceof MessageResult) {
			MessageResult r = (MessageResult) result;
			if (r.getResponseCode() == null || r.getResponseCode().length() == 0) {
				r.setResponseCode("0");
				r.setResponseMsg("SUCCESS");
			}
		} else if (result instanceof Map) {
			// The map is changed in place, and the same object is then sent as the reply.
			Map<Object, Object> map = (Map<Object, Object>) result;
			Object code = map.get("responseCode");
			if (code == null || code.toString().length() == 0) {
				map.put("responseCode", "0");
				map.put("responseMsg", "SUCCESS");
			}
		}
		return result;
	}

}
