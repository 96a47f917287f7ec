/*
 * Dispatches named actions to public methods of the concrete subclass by reflection and wraps
 * every outcome in an OperationFuture. A table of methods shaped OperationFuture name(Map) is
 * built once per class and cached in a static map that all instances share. doAction,
 * isSupportAction and getSupportActionNames all read that table through getActionMethodMap. The
 * equipment and driver are injected by setters, and getParentEquipmentAction needs the equipment
 * set first.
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

/**
 * 允许线程安全
 */
public abstract class AbstractEquipmentAction implements EquipmentAction{
    
    /**
     * Keyed by concrete class, so every instance of one subclass shares a single action table that
     * is built once.
     */
    private static Map<Class<?>,Map<String, Method>> classMethodsMap = new ConcurrentHashMap<Class<?>, Map<String,Method>>();
    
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
    public <R> OperationFuture<R> doAction(String actionName, Map<?,?> paramMap) {
    	
    	try{
    		
    		Map<String,Method> methodMap = getActionMethodMap();
    		
    		Method method = methodMap.get(actionName);
    		if (method==null) {
    			throw new UnsupportedOperationException("action:"+actionName + " not supported yet!");
    		}
    		
    		// Failures never propagate from here. An unknown name, an argument error or an
    		// exception thrown inside the action (which reflection delivers wrapped in
    		// InvocationTargetException) all end in the catch, which returns a future already
    		// completed with that Throwable.
    		return (OperationFuture<R>)method.invoke(this, paramMap);
    		
    	}catch(Throwable ex){
    		
    		OperationFutureHandler<R> op = ServiceUtil.getServiceContext().createOperationFuture();
    		op.setException(ex);
    		
    		return op;
    		
    	}
    }
    

    // 收集形如 OperationFuture xxx(Map) 的公共方法作为动作
    private static Map<String,Method>  loadMethod0(Class<?> cl){
    	// Locking on the class object and re-reading the cache means concurrent first calls for
    	// one class scan it only once.
    	synchronized (cl) {
    		Map<String,Method> mp = classMethodsMap.get(cl);
    		if (mp==null) {
    			mp = new HashMap<String, Method>();
    			
    			// getMethods yields public methods including inherited ones, so actions declared
    			// in superclasses or interfaces count too. Types must match exactly: a return type
    			// that is a subtype of OperationFuture, or a parameter of HashMap, is skipped. For
    			// overloads of one name, the last one seen wins.
    			Method[] methods = cl.getMethods();
    			
    			if (methods!=null && methods.length>0) {
    				for (Method m : methods) {
    					Class<?>[] paramTypes = m.getParameterTypes();
    					
    					Class<?> returnType = m.getReturnType();
    					
    					if (paramTypes!=null && returnType!=null && paramTypes.length==1 && 
    							( OperationFuture.class.equals(returnType) && Map.class.equals(paramTypes[0]))) {
    						mp.put(m.getName(), m);
    					}
    				}
    			}
    			
    			classMethodsMap.put(cl, Collections.unmodifiableMap(mp));
    		}
    		
    		return mp;
		}
    }
    
    protected Map<String,Method> getActionMethodMap(){
    	Class<?> cl = getClass();
    	
    	// Lock-free fast path; only a miss goes to the synchronized loader.
    	Map<String,Method> methodMap = classMethodsMap.get(cl);
    	if (methodMap==null) {
    		methodMap = loadMethod0(cl);
		}
    	
    	return methodMap;
    }
    
    
    @Override
    public boolean isSupportAction(String anctionName){
    	return getActionMethodMap().containsKey(anctionName);
    }

    @Override
    public Collection<String> getSupportActionNames(){
    	return getActionMethodMap().keySet();
    }
    
    /**
     * 获取父级设备动作
     */
    @SuppressWarnings("unchecked")
    @Override
	public <T extends EquipmentAction> T getParentEquipmentAction(){
        
        // Returns null when the equipment has no parent number, the number is empty, or no
        // equipment with that number is registered; the cast to T is unchecked.
        String pid = equipment.getParentEquipmentNo();
        
        if (pid!=null && pid.length()>0) {
            
            Equipment p = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(pid);
            
            if (p !=null) {
                return (T)p.getEquipmentAction();
            }
        }
        
        return null;
    }
}
