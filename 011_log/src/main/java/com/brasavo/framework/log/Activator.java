/*
 * Registers the log module with the OSGi framework and reports its start and stop progress to an
 * optional launcher splash UI, which is found by reflection from a system property. The splash
 * target and two of its methods are held in a three-slot array shared by the helper methods. Every
 * reflective failure is swallowed, so progress reporting never blocks loading or shutdown.
 */
package com.brasavo.framework.log;

import com.brasavo.framework.log.start.LogStartService;

import java.lang.reflect.Method;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	//加载框架日志服务记录类
	@Override
	public void start(BundleContext bundleContext) throws Exception {// Launcher 启动进度提示
		// Null when the property is unset or any lookup fails; progress calls are then skipped.
		Object objs[] = Activator.getPublishObject(true);
		if (objs != null) {
			Activator.publishStartMessage(objs, "Loading log module...");
		}
		LogManagerUtil.loadLog();
		bundleContext.registerService(LogStartService.class,new LogStartService(), null);
		if (objs != null) {
			Activator.addProcessMessage(objs, 1, "The log module is loaded。");
		}
	}

	// Launcher 启动进度提示
	private static void addProcessMessage(Object[] objs, int processValue,
			String message) {
		try {
			if (objs != null) {
				((Method) objs[1]).invoke(objs[0], processValue, message);
			}
		} catch (Exception e) {
		}
	}

	private static void publishStartMessage(Object[] objs, String message) {
		try {
			if (objs != null) {
				((Method) objs[2]).invoke(objs[0], message);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Slot 0 holds the UI object, slot 1 addProcessCount(int, String) and slot 2
	 * setprocessMessage(String); the helpers index by these positions.
	 */
	private static Object[] getPublishObject(boolean start) {
		try {
			String className = System
					.getProperty("parking.launcher.class");
			if (className == null) {
				return null;
			}
			Class<?> cl = Class.forName(className, true,
					ClassLoader.getSystemClassLoader());
			if (cl == null) {
				return null;
			}
			Method m = cl.getMethod(start ? "getStartSlashUI" : "getStopSlashUI");
			if (m == null) {
				return null;
			}
			Object obj = m.invoke(cl);
			if (obj == null) {
				return null;
			}
			Object obs[] = new Object[3];
			obs[0] = obj;

			Method m1 = obj.getClass().getMethod("addProcessCount",
					new Class[] { int.class, String.class });
			if (m1 == null) {
				return null;
			}
			obs[1] = m1;

			Method m2 = obj.getClass().getMethod("setprocessMessage",
					new Class[] { String.class });

			if (m2 == null) {
				return null;
			}
			obs[2] = m2;

			return obs;
		} catch (Throwable e) {

		}

		return null;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {// 系统关闭时停止日志线程池
		Object objs[]=Activator.getPublishObject(false);
		// May pass null here; the helper checks for it.
		Activator.publishStartMessage(objs,"Shutting down log module...");
		try {
			// 通过系统类加载器取得日志线程池并停止
			String LogThreadPoolClassName = LogThreadPool.class.getName();
			ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
			// Resolves the class through the system loader, which may differ from this bundle's
			// own LogThreadPool class.
			Class<?> cls = Class.forName(LogThreadPoolClassName, false,
					systemLoader);
			if (cls != null) {
				Object obj = cls.getMethod("getLogThreadPool").invoke(cls);
				cls.getMethod("stop").invoke(obj);
			}
		} catch (Throwable e) {
			// Errors are only printed, and the shutdown message is still sent.
			e.printStackTrace();
		}
		Activator.addProcessMessage(objs, 1, "Log module shut down successfully");
	}
}
