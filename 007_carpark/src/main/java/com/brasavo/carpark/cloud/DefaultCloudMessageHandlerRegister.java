/*
 * Dispatches incoming cloud commands of the form "service.method" to handler objects by
 * reflection, then writes the outcome back through an IOResponse. registMessageHandler must run
 * first. It stores the service's factory and collects the interface methods that qualify, keyed by
 * name. It also registers each command's data class with the receive-class manager and makes this
 * object the action for each command. execute then splits the command, resolves the factory,
 * handler and method, invokes the method under a lock keyed by message, and turns the return value
 * into a response carrying responseCode and responseMsg.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.transfer.IOResponse;
import com.brasavo.framework.transfer.MessageResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultCloudMessageHandlerRegister implements CloudMessageHandlerRegister,
        CloudServiceAction {
    /**
     * Outer key is the service name, inner key the method name; only methods that passed the
     * checks in registMessageHandler appear. Because the inner key is the bare name, a later
     * qualifying method with the same name replaces an earlier one.
     */
    private ConcurrentHashMap<String, /* serviceName */
            Map<String, /* method name */Method>> remoteServiceMap = new ConcurrentHashMap<String, Map<String, Method>>();
    /**
     * One factory per service name; registering the same service name again replaces the stored
     * factory.
     */
    private ConcurrentHashMap<String, /* serviceName */
            CloudMessageHandlerFactory> facotryMap =
            new ConcurrentHashMap<String, CloudMessageHandlerFactory>();
    private final char DOT = '.';
    private CloudServiceActionManager serviceActionManager;
    private CloudReceiveClassManager receiveClassManager;
    /**
     * Appended to the request command to form the command of every reply, including error replies;
     * with a suffix "Resp", "park.enter" is answered as "park.enterResp".
     */
    private String responseSuffix;

    public DefaultCloudMessageHandlerRegister(
            CloudServiceActionManager serviceActionManager, CloudReceiveClassManager receiveClassManager,
            String responseSuffix) {
        this.serviceActionManager = serviceActionManager;
        this.receiveClassManager = receiveClassManager;
        this.responseSuffix = responseSuffix;
    }

    public CloudServiceActionManager getServiceActionManager() {
        return serviceActionManager;
    }

    public CloudReceiveClassManager getReceiveClassManager() {
        return receiveClassManager;
    }

    @Override
    public void execute(CloudDataProtocol request, IOResponse ioresponse) throws Exception {
        Object response;
        Class<?> returnClass;
        try {
            // The invoked method receives the context as its second argument, so storing the
            // request there lets the handler reach the whole request.
            request.getContext().put("serviceRequest", request);
            String cmd = request.getCmd();
            // Splits at the last dot, so "a.b.enter" gives service "a.b" and method "enter". With
            // no dot, lastIndexOf returns -1, substring(0, -1) throws, and the catch below answers
            // 500.
            int h = cmd.lastIndexOf(this.DOT);
            String serviceName = cmd.substring(0, h);
            String methodName = cmd.substring(h + 1);
            CloudMessageHandlerFactory factory = this.facotryMap.get(serviceName);
            if (factory == null) {
                LinkedHashMap<Object, Object> data = new LinkedHashMap<Object, Object>();
                data.put("responseCode", "404");
                data.put("responseMsg", "不支持的请求命令: " + cmd + ", 此服务不授支持！");
                try {
                    ioresponse.doResponse(request.getCmd() + this.responseSuffix, data);
                } catch (Throwable ex) {
                    ServiceLog.getLog().warn("响应失败", ex);
                }
                return;
            }
            // The factory may return null for a known service name, which gets the same 404 as a
            // missing factory.
            Object service = factory.getCloudMessageHandler(serviceName);
            if (service == null) {
                LinkedHashMap<Object, Object> data = new LinkedHashMap<Object, Object>();
                data.put("responseCode", "404");
                data.put("responseMsg", "不支持的请求命令: " + cmd + ", 此服务不授支持！");
                try {
                    ioresponse.doResponse(request.getCmd() + this.responseSuffix, data);
                } catch (Throwable ex) {
                    ServiceLog.getLog().warn("响应失败", ex);
                }
                return;
            }
            // No method map exists when none of the interface's methods qualified at registration,
            // even though the factory was stored.
            Map<String, Method> methodMap = this.remoteServiceMap.get(serviceName);
            if (methodMap == null) {
                LinkedHashMap<Object, Object> data = new LinkedHashMap<Object, Object>();
                data.put("responseCode", "404");
                data.put("responseMsg", "不支持的请求命令: " + cmd + ", 此服务不授支持！");
                try {
                    ioresponse.doResponse(request.getCmd() + this.responseSuffix, data);
                } catch (Throwable ex) {
                    ServiceLog.getLog().warn("响应失败", ex);
                }
                return;
            }
            Method method = methodMap.get(methodName);
            if (method == null) {
                LinkedHashMap<Object, Object> data = new LinkedHashMap<Object, Object>();
                data.put("responseCode", "404");
                data.put("responseMsg", "不支持的请求命令: " + cmd + ", 此服务不授支持！");
                try {
                    ioresponse.doResponse(request.getCmd() + this.responseSuffix, data);
                } catch (Throwable ex) {
                    ServiceLog.getLog().warn("响应失败", ex);
                }
                return;
            }
            // Kept outside the try so the normalization below can tell void methods from methods
            // that returned null.
            returnClass = method.getReturnType();
            KeyLockManager keyLockManager = ServiceUtil.getServiceContext().getKeyLockManager();
            StringBuilder keyBuf = new StringBuilder(128);
            // The key joins class name, msgId and cmd, for example "<class>_42_park.enter".
            // Invocations that share a message id and command therefore synchronize on the lock
            // obtained for that key, while other messages use other keys.
            keyBuf.append(this.getClass().getName()).append('_').append(request.getMsgId())
                    .append('_').append(request.getCmd());
            String key = keyBuf.toString();
            Object lock = keyLockManager.getLock(key);
            try {
                synchronized (lock) {
                    response = method.invoke(service, request.getData(), request.getContext());
                }
            } finally {
                // Released in finally so the lock is returned even when the handler throws.
                keyLockManager.releaseLock(lock);
            }
        } catch (Throwable ex) {
            ServiceLog.getLog().warn(ex.getMessage(), ex);
            LinkedHashMap<Object, Object> data = new LinkedHashMap<Object, Object>();
            data.put("responseCode", "500");
            String msg;
            // InvocationTargetException wraps the handler's own exception, so its message is used
            // in place of the wrapper's.
            if (ex instanceof InvocationTargetException) {
                InvocationTargetException e = ((InvocationTargetException) ex);
                if (e.getTargetException() != null) {
                    msg = "服务器内部处理错误！" + e.getTargetException().getMessage();
                } else {
                    msg = "服务器内部处理错误！" + ex.getMessage();
                }
            } else {
                msg = "服务器内部处理错误！" + ex.getMessage();
            }
            data.put("responseMsg", msg);
            try {
                ioresponse.doResponse(request.getCmd() + this.responseSuffix, data);
            } catch (Throwable ex1) {
                ServiceLog.getLog().warn("响应失败", ex1);
            }
            return;
        }
        Object data;
        // From here on, each accepted return type is turned into a reply payload.
        if (!void.class.equals(returnClass)) {
            if (response != null) {
                // Defaults of "0" and "SUCCESS" are added only when responseCode is missing or
                // empty; a code the handler set is kept, and the same map object is sent.
                if (response instanceof Map<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> responseDataMap = (Map<Object, Object>) response;
                    String responseCode = (String) responseDataMap.get("responseCode");
                    if (responseCode == null || responseCode.length() == 0) {
                        responseDataMap.put("responseCode", "0");
                        responseDataMap.put("responseMsg", "SUCCESS");
                    }
                    data = responseDataMap;
                } else if (response instanceof Boolean) {
                    Map<String, Object> data1 = CloudResultResponse.createSuccessResponse();
                    Boolean b =
                            (Boolean) response;
                    if (!b.booleanValue()) {
                        data1.put("responseCode", "501");
                        data1.put("responseMsg", "操作失败");
                    }
                    data = data1;
                } else if (response instanceof OperationFuture<?>) {
                    data = response;
                } else if (response instanceof MessageResult) {
                    // Filled in place when the code is missing or empty, and the same instance is
                    // sent.
                    MessageResult r = (MessageResult) response;
                    if (r.getResponseCode() == null || r.getResponseCode().length() == 0) {
                        r.setResponseCode("0");
                        r.setResponseMsg("SUCCESS");
                    }
                    data = r;
                } else {
                    // For other bean types the defaults go through a JavaBeanMap built over the
                    // object, and the original object is what gets sent.
                    JavaBeanMap map = new JavaBeanMap(response);
                    String responseCode = (String) map.get("responseCode");
                    if (responseCode == null || responseCode.length() == 0) {
                        map.put("responseCode", "0");
                        map.put("responseMsg", "SUCCESS");
                    }
                    data = response;
                }
            } else {
                // A null from a non-void method is reported as 502 rather than success.
                LinkedHashMap<Object, Object> data1 = new LinkedHashMap<Object, Object>();
                data1.put("responseCode", "502");
                data1.put("responseMsg", "操作失败");
                data = data1;
            }
        } else {
            // A void method that returns normally always counts as success.
            data = CloudResultResponse.createSuccessResponse();
        }
        try {
            ioresponse.doResponse(request.getCmd() + this.responseSuffix, data);
        } catch (Throwable ex) {
            ServiceLog.getLog().warn("响应失败", ex);
        }
    }

    /**
     * Fails with a RuntimeException for a non-interface class before anything is stored.
     * Qualifying methods take exactly two parameters, the second declared exactly as Map. Their
     * return type must be void, boolean/Boolean, a Map, MessageResult or OperationFuture subtype,
     * or a bean with responseCode and responseMsg properties.
     */
    @Override
    public void registMessageHandler(
            Class<? extends CloudMessageHandler> romteServiceCl, String serviceName,
            CloudMessageHandlerFactory factory) {
        if (!romteServiceCl.isInterface()) {
            throw new RuntimeException(romteServiceCl + " is not a interface!");
        }
        // The factory is stored before the scan, so a service whose interface has no qualifying
        // method still gets a factory but no method map.
        this.facotryMap.put(serviceName, factory);
        // getMethods also returns public methods inherited from super-interfaces, so those are
        // registered under this service name too.
        Method[] ms = romteServiceCl.getMethods();
        for (Method m : ms) {
            Class[] cls = m.getParameterTypes();
            if (cls != null && cls.length == 2 && Map.class.equals(cls[1])) {
                Class<?> returnCl = m.getReturnType();
                boolean canLoad =
                        void.class.equals(returnCl) || Boolean.class.equals(returnCl)
                                || boolean.class.equals(returnCl) || Map.class.isAssignableFrom(returnCl)
                                || MessageResult.class.isAssignableFrom(returnCl)
                                || OperationFuture.class.isAssignableFrom(returnCl);
                if (!canLoad) {
                    // Bean return types are accepted only when get/set entries exist for both
                    // responseCode and responseMsg, matching what execute fills in.
                    Map<String, JavaBeanUtil.GetSetMethod> map = JavaBeanUtil.getGetSetMethods(returnCl);
                    if (map.get("responseCode") != null && map.get("responseMsg") != null) {
                        canLoad = true;
                    }
                }
                if (canLoad) {
                    Map<String, Method> methodMap = this.remoteServiceMap.get(serviceName);
                    if (methodMap == null) {
                        Map<String, Method> newmehtodMap = new ConcurrentHashMap<String, Method>();
                        // putIfAbsent ensures one inner map per service even if two registrations
                        // for the same service run at once; the loser uses the winner's map.
                        Map<String, Method> oldmehtodMap =
                                this.remoteServiceMap.putIfAbsent(serviceName, newmehtodMap);
                        if (oldmehtodMap != null) {
                            methodMap = oldmehtodMap;
                        } else {
                            methodMap = newmehtodMap;
                        }
                    }
                    String methodName = m.getName();
                    methodMap.put(methodName, m);
                    String cmd = serviceName + "." + methodName;
                    // A first parameter typed as Map needs no data class; any other type is
                    // recorded under the command so incoming data can be matched to that class.
                    if (!Map.class.equals(cls[0])) {
                        this.receiveClassManager.addDataClass(cmd, cls[0]);
                    }
                    // The same register object is the action for every accepted command, so all of
                    // them arrive at execute.
                    this.serviceActionManager.addAction(cmd, this);
                }
            }
        }
    }

}
