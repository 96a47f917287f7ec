/*
 * Maps a command string to the class its received data should take.
 */
package com.brasavo.carpark.cloud;

public interface CloudReceiveClassManager {

	void addDataClass(String cmd, Class<?> dataClass);

	Class<?> getDataClass(String cmd);

}
