/*
 * Creates ChargeContext instances; CarparkChargeFactory holds the active implementation.
 */
package com.brasavo.carpark.charge;

/**
 * 收费上下文实例工厂
 */
public interface ChargeContextFactory {
	
	ChargeContext create();
	
}
