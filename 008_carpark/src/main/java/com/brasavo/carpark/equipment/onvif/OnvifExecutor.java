/*
 * Sends each ONVIF request as an HTTP POST of its SOAP XML to the URL the request names for the
 * device, then reports the outcome to that request's listener. sendRequest builds the XML of the
 * two request types it knows, enqueues the call and returns at once, so the listener runs later on
 * a thread of the executor given at construction.
 */
package com.brasavo.carpark.equipment.onvif;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posts ONVIF requests to a device over HTTP, asynchronously, and hands the answer to the
 * request's listener: the body of a 2xx answer to onSuccessReceived, anything else to onError
 * with the HTTP code (-1 for a network failure).
 */
public class OnvifExecutor {

	private static final MediaType SOAP = MediaType.parse("application/soap+xml; charset=utf-8");

	private final OkHttpClient client;

	/**
	 * All calls share the given executor and connection pool; a connect longer than 5 seconds or a
	 * read waiting over 10 seconds ends in onFailure.
	 */
	OnvifExecutor(ExecutorService executorService, ConnectionPool connectionPool) {
		this.client = new OkHttpClient.Builder().dispatcher(new Dispatcher(executorService))
				.connectionPool(connectionPool).connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
				.build();
	}

	void sendRequest(final OnvifDevice device, final OnvifRequest request) {
		// Building must precede getXml below, since these requests hold no XML until build runs;
		// each send builds anew, giving a fresh nonce and timestamp when the device has a user.
		if (request instanceof GetMediaProfilesRequest)
			((GetMediaProfilesRequest) request).build(device);
		else if (request instanceof GetMediaStreamUriRequest)
			((GetMediaStreamUriRequest) request).build(device);
		Request httpRequest = new Request.Builder().url(request.getUrlForRequest(device))
				.post(RequestBody.create(SOAP, request.getXml())).build();
		client.newCall(httpRequest).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				request.getOnvifResponseListener().onError(device, request, -1, String.valueOf(e));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				ResponseBody body = response.body();
				try {
					// The whole body is read into a string before the status is checked, so an
					// error answer's text can be appended to the message passed to onError.
					String content = body == null ? null : body.string();
					if (response.isSuccessful())
						request.getOnvifResponseListener().onSuccessReceived(device, request, content);
					else
						request.getOnvifResponseListener().onError(device, request, response.code(),
								response.message() + (content == null ? "" : ": " + content));
				} finally {
					// Closing in finally returns the connection to the pool even when the listener
					// throws.
					response.close();
				}
			}
		});
	}
}
