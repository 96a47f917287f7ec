/*
 * Listener contract with three hooks, each taking a PlateRecognizedEvent; it extends
 * EventListener.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.event.app.PlateRecognizedEvent;

import java.util.EventListener;

public interface PlateRecognizedEventListener extends EventListener {

	void onRecognizedBeforeProcess(PlateRecognizedEvent ev);

	void onRecognized(PlateRecognizedEvent ev);

	void onRecognizedWhenProcess(PlateRecognizedEvent ev);
}
