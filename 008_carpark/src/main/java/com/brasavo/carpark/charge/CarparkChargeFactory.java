/*
 * Holds process-wide instances of the charge scheme, the charge algorithm and the charge context
 * factory. Each getter creates the default implementation on its first call, using double-checked
 * locking on the class. Each setter replaces the instance outright.
 */
package com.brasavo.carpark.charge;

/**
 * 停车收费工厂类
 */
public class CarparkChargeFactory {
	
	private static CarparkCharge carparkCharge;
	private static ChargeAlgorithm chargeAlgorithm;
	private static ChargeContextFactory chargeContextFactory;
	
	/**
	 * 获取停车收费方案定义对象
	 */
	public static CarparkCharge getCarparkCharge() {
		// The second null check inside the lock keeps two racing first callers from building two
		// defaults.
		if (carparkCharge == null) {
			synchronized (CarparkChargeFactory.class) {
				if (carparkCharge == null) {
					carparkCharge = new DefaultCarparkCharge();
				}
			}
		}
		return carparkCharge;
	}
	
	/**
	 * 设置停车收费方案定义对象。
	 */
	public static void setCarparkCharge(CarparkCharge charge) {
		// No lock is taken. Setting before the first get means the default is never built, a later
		// set replaces it for subsequent callers, and setting null makes the next get build a new
		// default.
		carparkCharge = charge;
	}
	
	/**
	 * 获取收费算法
	 */
	public static ChargeAlgorithm getChargeAlgorithm() {
		if(chargeAlgorithm == null) {
			synchronized (CarparkChargeFactory.class) {
				if (chargeAlgorithm == null) {
					chargeAlgorithm = new DefaultChargeAlgorithm();
				}
			}
		}
		return chargeAlgorithm;
	}
	
	/**
	 * 设置收费算法
	 */
	public static void setChargeAlgorithm(ChargeAlgorithm algorithm) {
		chargeAlgorithm = algorithm;
	}

	/**
	 * 获取收费上下文实例工厂
	 */
	public static ChargeContextFactory getChargeContextFactory() {
		if(chargeContextFactory == null) {
			synchronized (CarparkChargeFactory.class) {
				if (chargeContextFactory == null) {
					chargeContextFactory = new DefaultChargeContextFactory();
				}
			}
		}
		return chargeContextFactory;
	}
	
	/**
	 * 设置收费上下文实例工厂
	 */
	public static void setChargeContextFactory(ChargeContextFactory factory) {
		chargeContextFactory = factory;
	}
}
