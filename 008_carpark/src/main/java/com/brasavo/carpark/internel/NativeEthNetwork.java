package com.brasavo.carpark.internel;

/**
 * The service context's link to the network tool process (ServiceContext.getNativeEthNetwork()),
 * through which the camera drivers search cameras and set their addresses. The work is
 * {@link com.brasavo.carpark.equipment.driver.NativeEthNetwork}'s; this is the name that the
 * callers in the service layer use.
 */
public class NativeEthNetwork extends com.brasavo.carpark.equipment.driver.NativeEthNetwork {
}
