package com.brasavo.carpark.equipment.onvif;

/**
 * ONVIF media call GetProfiles; the profiles go to an {@link OnvifMediaProfileListener}.
 */
public class GetMediaProfilesRequest implements OnvifRequest {

	private final OnvifMediaProfileListener listener;
	private String xml;

	public GetMediaProfilesRequest(OnvifMediaProfileListener listener) {
		this.listener = listener;
	}

	@Override
	public String getXml() {
		return xml;
	}

	/**
	 * Builds the request body for the device; called by {@link OnvifExecutor} before sending.
	 */
	void build(OnvifDevice onvifDevice) {
		this.xml = OnvifXMLBuilder.createEnvelope(onvifDevice, "<trt:GetProfiles/>");
	}

	@Override
	public OnvifType getType() {
		return OnvifType.GET_MEDIA_PROFILES;
	}

	@Override
	public String getUrlForRequest(OnvifDevice onvifDevice) {
		return onvifDevice.getHostName() + "/onvif/media_service";
	}

	@Override
	public OnvifResponseListener getOnvifResponseListener() {
		return listener;
	}
}
