package com.brasavo.carpark.equipment.onvif;

/**
 * The ONVIF calls that the client makes.
 */
public enum OnvifType {
	GET_MEDIA_PROFILES, GET_STREAM_URI
}
