/*
 * Binds one device to an OnvifExecutor and turns each client call into a request object sent
 * through that executor for this device. Each request wraps the caller's listener, so parsed
 * results or errors come back through that listener, never through return values.
 */
package com.brasavo.carpark.equipment.onvif;

public class OnvifDeviceClient implements OnvifClient {
    private OnvifExecutor executor;
    private OnvifDevice onvifDevice;

    /**
     * Package-private, so instances come only from code in this package, such as
     * DefaultOnvifClientFactory.
     */
    OnvifDeviceClient(OnvifExecutor onvifExecutor, OnvifDevice onvifDevice) {
        this.executor = onvifExecutor;
        this.onvifDevice = onvifDevice;
    }

    @Override
    public OnvifDevice getOnvifDevice() {
        return onvifDevice;
    }

    @Override
    public void requestMediaProfiles(OnvifMediaProfileListener onvifMediaProfileListener) {
        executor.sendRequest(onvifDevice, new GetMediaProfilesRequest(onvifMediaProfileListener));
    }

    @Override
    public void requestMediaStreamProfiles(OnvifMediaProfile onvifMediaProfile, OnvifMediaStreamUriListener mediaStreamUriListener) {
        executor.sendRequest(onvifDevice, new GetMediaStreamUriRequest(onvifMediaProfile, mediaStreamUriListener));
    }
}
