package com.brasavo.carpark.equipment.onvif;

/**
 * ONVIF media call GetStreamUri (RTP-Unicast over RTSP) for one profile; the URI goes to an
 * {@link OnvifMediaStreamUriListener}.
 */
public class GetMediaStreamUriRequest implements OnvifRequest {

	private final OnvifMediaProfile mediaProfile;
	private final OnvifMediaStreamUriListener listener;
	private String xml;

	public GetMediaStreamUriRequest(OnvifMediaProfile mediaProfile, OnvifMediaStreamUriListener listener) {
		this.mediaProfile = mediaProfile;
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
		String token = mediaProfile.getToken() == null ? "" : OnvifXMLBuilder.escape(mediaProfile.getToken());
		this.xml = OnvifXMLBuilder.createEnvelope(onvifDevice,
				"<trt:GetStreamUri><trt:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream>"
						+ "<tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport></trt:StreamSetup>"
						+ "<trt:ProfileToken>" + token + "</trt:ProfileToken></trt:GetStreamUri>");
	}

	public OnvifMediaProfile getMediaProfile() {
		return mediaProfile;
	}

	@Override
	public OnvifType getType() {
		return OnvifType.GET_STREAM_URI;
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
