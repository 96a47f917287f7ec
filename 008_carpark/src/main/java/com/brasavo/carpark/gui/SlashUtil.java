/*
 * Forwards startup progress text to an optional splash object that is found by reflection, and
 * always writes the text to the service log first. The class named by the system property
 * parking.launcher.class is loaded and its getStartSlashUI method is called. The returned object's
 * addProcessCount, setprocessMessage, getSlashWindow and disposeWindow methods are then cached
 * next to it in one array. hasStartSlashUI runs this lookup once, and every other method uses the
 * cached array. After disposeSlashUI clears the array, it is not rebuilt, so later messages only
 * reach the log.
 */
package com.brasavo.carpark.gui;

import com.brasavo.carpark.internel.ServiceLog;

import java.awt.Component;
import java.lang.reflect.Method;

public class SlashUtil {
	/**
	 * Slot 0 holds the splash object, and slots 1 to 4 hold its addProcessCount,
	 * setprocessMessage, getSlashWindow and disposeWindow methods; the field is null when no
	 * splash is available or after disposal.
	 */
	private static Object[] uiInfo;
	/**
	 * Set to true before the lookup runs, so a failed lookup is never retried.
	 */
	private static volatile boolean loadInfo = false;

	public static void publishStartMessage(String message) {
		ServiceLog.getLog().info(message);
		if (hasStartSlashUI())
			publishStartMessage(uiInfo, message);
	}

	public static void addStartProcessValue(int processValue, String message) {
		ServiceLog.getLog().info(message);
		if (hasStartSlashUI())
			addProcessMessage(uiInfo, processValue, message);
	}

	/**
	 * Uses double-checked locking so the reflective lookup runs at most once, even when several
	 * threads report progress at the same time.
	 */
	public static boolean hasStartSlashUI() {
		if (!loadInfo)
			synchronized (SlashUtil.class) {
				if (!loadInfo) {
					loadInfo = true;
					uiInfo = getPublishObject(true);
				}
			}
		if (uiInfo != null) {
			return true;
		} else {
			return false;
		}
	}

	private static void addProcessMessage(Object[] objs, int processValue,
			String message) {
		try {
			if (objs != null) {
				// public void addProcessCount(int percentage,String progessText)
				((Method) objs[1]).invoke(objs[0], processValue, message);
			}
		} catch (Exception ex) {
			ServiceLog.getLog().error("Error calling startup interface to display information and progress bar!", ex);
		}
	}

	private static void publishStartMessage(Object[] objs, String message) {
		try {
			if (objs != null) {
				// public void setprocessMessage(String progessMessage);
				((Method) objs[2]).invoke(objs[0], message);
			}
		} catch (Exception ex) {
			ServiceLog.getLog().error("Call startup interface display information error!", ex);
		}
	}

	/**
	 * Because loadInfo stays true, clearing uiInfo here makes hasStartSlashUI return false from
	 * now on. Any error from disposeWindow is swallowed and leaves uiInfo set.
	 */
	public static void disposeSlashUI() {
		try {
			if (!hasStartSlashUI())
				return;
			if (uiInfo == null)
				return;
			// public  void disposeWindow();
			((Method) uiInfo[4]).invoke(uiInfo[0]);
			uiInfo = null;
		} catch (Throwable err) {
			
		}
	}

	/**
	 * Returns null if there is no splash, if the call fails, or if the result is not an AWT
	 * Component.
	 */
	public static Object getStartSlashWidnow() {
		try {
			if (!hasStartSlashUI())
				return null;
			if (uiInfo == null)
				return null;
			// public Component getSlashWindow();
			Object re = ((Method) uiInfo[3]).invoke(uiInfo[0]);
			if (re == null)
				return null;
			if (!(re instanceof Component))
				return null;
			return re;
		} catch (Throwable ex) {
			return null;
		}
	}

	/**
	 * Any failure, such as an unset property, a missing class or a missing method, ends in the
	 * final return null, so startup continues without a splash. The only caller passes true, which
	 * selects getStartSlashUI.
	 */
	private static Object[] getPublishObject(boolean start) {
		try {
			String className = System.getProperty("parking.launcher.class");
			if (className == null)
				return null;

			Class<?> cl = Class.forName(className, true,
					ClassLoader.getSystemClassLoader());
			if (cl == null)
				return null;
			Method m = cl.getMethod(start ? "getStartSlashUI"
					: "getStopSlashUI");
			if (m == null)
				return null;
			// The class object is passed as the target; Method.invoke ignores the target for
			// static methods.
			Object obj = m.invoke(cl);
			if (obj == null)
				return null;
			Object[] obs = new Object[5];
			obs[0] = obj;
			Method m1 = obj.getClass().getMethod("addProcessCount",
					int.class, String.class);
			if (m1 == null)
				return null;
			obs[1] = m1;

			Method m2 = obj.getClass().getMethod("setprocessMessage",
					String.class);
			if (m2 == null)
				return null;
			obs[2] = m2;

			Method m3 = obj.getClass().getMethod("getSlashWindow");
			if (m3 == null)
				return null;
			obs[3] = m3;
			
			Method m4 = obj.getClass().getMethod("disposeWindow");
			if (m4 == null)
				return null;
			obs[4] = m4;

			return obs;
		} catch (Throwable e) {
		}
		return null;
	}
}
