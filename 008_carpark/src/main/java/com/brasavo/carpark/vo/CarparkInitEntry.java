/*
 * Bundles the car park, the local host and its local configuration for start-up. It can be built
 * empty and filled through setters, or built in one call.
 */
package com.brasavo.carpark.vo;

import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;

public class CarparkInitEntry {
	private Carpark carPark;
	private CarparkHost localHost;
	private CarparkLocalConfig localConfig;

	public CarparkInitEntry() {

	}

	/**
	 * this() runs the empty constructor, which does nothing, so this form only assigns the three
	 * values, and any of them may be null.
	 */
	public CarparkInitEntry(Carpark carPark, CarparkHost localHost, CarparkLocalConfig localConfig) {
		this();
		this.carPark = carPark;
		this.localHost = localHost;
		this.localConfig = localConfig;
	}

	public Carpark getCarPark() {
		return carPark;
	}

	public void setCarPark(Carpark carPark) {
		this.carPark = carPark;
	}

	public CarparkHost getLocalHost() {
		return localHost;
	}

	public void setLocalHost(CarparkHost localHost) {
		this.localHost = localHost;
	}

	public CarparkLocalConfig getLocalConfig() {
		return localConfig;
	}

	public void setLocalConfig(CarparkLocalConfig localConfig) {
		this.localConfig = localConfig;
	}

}
