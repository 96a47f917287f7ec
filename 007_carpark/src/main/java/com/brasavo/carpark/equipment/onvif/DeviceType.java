/*
 * Two constants naming device types: ONVIF and UPNP.
 */
package com.brasavo.carpark.equipment.onvif;

public enum DeviceType {
    ONVIF, UPNP
}
