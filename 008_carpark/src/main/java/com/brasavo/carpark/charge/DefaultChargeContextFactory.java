/*
 * Default ChargeContextFactory; returns a fresh DefaultChargeContext on every create call.
 */
package com.brasavo.carpark.charge;

/**
 * 默认收费上下文实例工厂
 */
public class DefaultChargeContextFactory implements ChargeContextFactory {
	
	@Override
	public ChargeContext create() {
		return new DefaultChargeContext();
	}
	
}
