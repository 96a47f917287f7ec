/*
 * Runs GUI work on the Swing event thread and reports the outcome through an OperationFuture, and
 * looks up a component's native ID through JNA.
 */
package com.brasavo.carpark.gui.util;

import com.sun.jna.Native;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.awt.Component;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

public class CarparkGuiUtil {
	
	
	public static <V> OperationFuture<V> invokeLater(final Callable<V> callable){
		final OperationFutureHandler<V> df = ServiceUtil.getServiceContext().createOperationFuture();
		
		// On the event thread the callable runs at once, so the future is already complete when it
		// is returned. On any other thread it is queued. In both cases a Throwable is logged and
		// stored in the future rather than thrown.
		if(SwingUtilities.isEventDispatchThread()){
			try{
				V v;
				v = callable.call();
				df.setResult(v);
				
			}catch(Throwable t){
				GuiLog.getLog().error("", t);
				df.setException(t);
			}
		}else{
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					try{
						V v;
						v = callable.call();
						df.setResult(v);
					}catch(Throwable t){
						GuiLog.getLog().error("", t);
						df.setException(t);
					}
				}
			});
		}
		
		return df;
	}
	
	public static long getComponentID(Component c){
		return Native.getComponentID(c);
	}

}
