/*
 * Runs an empty JavaFX application on a daemon thread, so the JavaFX platform is available without
 * a window. A static flag lets main start it only once until exit clears the flag and shuts the
 * platform down.
 */
package com.brasavo.carpark.gui;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

@Deprecated
public class HaltApplication extends Application {

	private static AtomicBoolean statrd = new AtomicBoolean(false);
	
	@Override
	public void start(Stage primaryStage) throws Exception {
	}

	public static void run1(String[] args){
		launch(args);
	}
	
	public static void main(String[] args) {
		
		if(statrd.compareAndSet(false, true)){
			
			// Keeps the platform running even when no JavaFX windows are open.
			Platform.setImplicitExit(false);
			Thread t = new Thread(new Runnable(){

				@Override
				public void run() {
					HaltApplication.run1(args);
				}
				
			});
			
			// Daemon, so the launch thread never keeps the JVM alive.
			t.setDaemon(true);
			t.start();
			
		}
	}

	public static void exit(){
		if(statrd.compareAndSet(true, false)){
			try{
				// Any exception from shutting down the platform is silently ignored.
				Platform.exit();
			}catch(Exception e){
			}
		}
	}
	
}
