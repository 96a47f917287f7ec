/*
 * Bundles a passport with its passport type, car type and car owner so that they can be passed
 * around as one value.
 */
package com.brasavo.carpark.vo;

import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;

/**
 * All fields start as null, and the getters return exactly the references that were set; nothing
 * checks that the four records belong together.
 */
public class PassVo {
	private CarparkPassport passport;
	private CarparkPassportType passportType;
	private CarparkCarType carType;
	private CarparkCarOwner carOwner;

	public CarparkPassport getPassport() {
		return passport;
	}

	public void setPassport(CarparkPassport passport) {
		this.passport = passport;
	}

	public CarparkPassportType getPassportType() {
		return passportType;
	}

	public void setPassportType(CarparkPassportType passportType) {
		this.passportType = passportType;
	}

	public CarparkCarType getCarType() {
		return carType;
	}

	public void setCarType(CarparkCarType carType) {
		this.carType = carType;
	}

	public CarparkCarOwner getCarOwner() {
		return carOwner;
	}

	public void setCarOwner(CarparkCarOwner carOwner) {
		this.carOwner = carOwner;
	}

}
