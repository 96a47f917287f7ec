/*
 * Routes each request to a method of the concrete class chosen by a header. The constructor
 * reflects over the class's public methods and keeps, by name, those that take a single Receiver
 * and return void, except service itself. service reads the name from the header given by
 * getMethodHeadName and invokes the match. A missing name, an unknown method or an exception is
 * answered with a signed error response.
 */
package com.brasavo.carpark.conn.udp.net;

import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ServiceAction;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class LanMethodServiceAction implements ServiceAction {
	
	/**
	 * Keyed by name only, so of two qualifying public methods with the same name, the one returned
	 * later by getMethods wins.
	 */
	private Map<String,Method> methodsMap = new HashMap<String,Method>();
	protected LanMethodServiceAction() {
		Method[] methods = this.getClass().getMethods();
		String inv = "service";
		for(Method method:methods) {
			
			String methodName = method.getName();
			Class[] pty = method.getParameterTypes();
			if(pty!=null && pty.length==1) {
				if(pty[0].equals(Receiver.class)) {
					Class<?> rtp = method.getReturnType();
		            if (void.class.equals(rtp)||Void.class.equals(rtp)) {
		            	
		            	if(!inv.equals(methodName)) {		           
		            		methodsMap.put(methodName, method);
		            	}		            	
		            }
				}
			}
			
		}
	}
	
	protected String getMethodHeadName() {
		return "op";
	}
	
	protected String getSignKey() {
		Carpark carpark = ServiceUtil.getServiceContext().getCarpark();
		if(carpark!=null) {
			return carpark.getLan_sign_key();
		}
		// Without a carpark, a fresh random 32-character key is used, so a peer checking with the
		// LAN key will not get a matching sign.
		return RandomStringGenerator.getDefaultInstance().getNewString(32);
	}
	@Override
	public void service(Receiver request) throws Exception {
		String methodName = request.getHeaderValue(getMethodHeadName());
		if(methodName==null || methodName.length()==0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数:" + getMethodHeadName(),getSignKey());
			return ;
		}
		Method method = this.methodsMap.get(methodName);
		if(method==null) {
			TransferRpcUtil.doSimpleResponse(request, "RESP_CODE_METHOD_NOTFOUND", "服务方法:" + methodName + "未找到",getSignKey());
			return ;
		}
		try {
			// Exceptions from the call, including the method's own exceptions wrapped by
			// reflection, are logged and answered with SYS_ERROR.
			method.invoke(this, request);
		}catch(Exception ex) {
			ServiceLog.getLog().warn("执行方法：" + methodName + ",内部错误", ex);
			TransferRpcUtil.doSimpleResponse(request, "SYS_ERROR", "远程内部服务错误",getSignKey());
		}		
	}


}
