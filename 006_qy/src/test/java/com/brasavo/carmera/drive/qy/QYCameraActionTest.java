/*
 * Starts the NativeTransport process inside the test JVM on a free port, connects to it over TCP,
 * and sends requests the way the carpark does: first it loads Drive through
 * /NativeClassLoadAction, then it sends QYCameraAction ops. connectReceivePlateDisconnect shows
 * the camera a plate through Net_Stub_Plate and waits for the plateCaptureData push;
 * captureWithoutPlateRecognition saves a snapped picture to a temporary file.
 */
package com.brasavo.carmera.drive.qy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.TCPConnection;
import com.brasavo.framework.communication.tcp.CommonTCPCommunicationHandleFactory;
import com.brasavo.framework.communication.tcp.TCPConnectionFactoryCreator;
import com.brasavo.framework.communication.tcp.TcpConnectContext;
import com.brasavo.nativetransport.NativeTransport;
import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * The native process started in-process, asked the way the carpark's QYCameraAction asks it: loads
 * Drive, connects a camera of the NetSDK stand-in (stubs/native/NetSDK), receives the plate that the
 * test shows the camera as a push, and disconnects.
 */
public class QYCameraActionTest {

	/** The stand-in's own export, to show a camera a plate. */
	interface CameraStandIn extends Library {
		/**
		 * The tests expect 1 while the camera is connected and 0 after disConnect.
		 */
		int Net_Stub_Plate(byte[] ip, byte[] plate);
	}

	/** The carpark side's timeout pool (test stand-in). */
	static class Pool implements TimeoutObjectPool {
		final Map<Object, Object> map = new ConcurrentHashMap<Object, Object>();

		/**
		 * Keeps only the first object for each key and ignores the callback and the timeout, so
		 * entries never expire; restTimeout always returns false.
		 */
		public boolean addObject(Object key, Object obj, TimeoutCallback callback, long timeout, TimeUnit unit) {
			return map.putIfAbsent(key, obj) == null;
		}

		public boolean restTimeout(Object key, long timeout, TimeUnit unit) {
			return false;
		}

		public Object removeObject(Object key) {
			return map.remove(key);
		}

		public Object getObject(Object key) {
			return map.get(key);
		}

		public int getObjectsSize() {
			return map.size();
		}
	}

	/**
	 * Sends the header pairs to path and returns the answer's "result" header. The callback gives
	 * up after 8000 ms with a TimeoutException, which f.get rethrows wrapped in
	 * ExecutionException; f.get itself waits at most 10 seconds.
	 */
	static String request(TCPConnection conn, String path, String... headers) throws Exception {
		final CompletableFuture<String> f = new CompletableFuture<String>();
		RequestSender sender = conn.createRequest();
		for (int i = 0; i < headers.length; i += 2) {
			sender.setHeader(headers[i], headers[i + 1]);
		}
		sender.setRequestActionName(path);
		sender.setNeedEncrypt(false);
		sender.doRequest(null, new ReceiveCallback() {
			public void doReceiver(Receiver receiver, int sendId) {
				f.complete(receiver.getHeaderValue("result"));
			}

			public void onWaitTimeout() {
				f.completeExceptionally(new TimeoutException());
			}

			public long getWaitTimeoutMills() {
				return 8000;
			}
		});
		return f.get(10, TimeUnit.SECONDS);
	}

	/** Starts the native process in-process on a free port and connects to it as the carpark does. */
	private static TCPConnection startNativeTransport(TcpConnectContext connectContext) throws Exception {
		int port;
		// Binding port 0 asks the system for a free port; the socket is closed again so that
		// NativeTransport can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// NativeTransport reads its port from an argument of the form "port_<number>".
		NativeTransport.main(new String[] { "port_" + port });
		return new TCPConnectionFactoryCreator(connectContext, null, new Pool(),
				new CommonTCPCommunicationHandleFactory(null)).create(new InetSocketAddress("127.0.0.1", port), null, 8000, null);
	}

	/**
	 * GBK is the charset QYCameraAction decodes plate text with.
	 */
	private static byte[] c(String s) {
		return (s + "\0").getBytes(Charset.forName("GBK"));
	}

	@Test
	public void connectReceivePlateDisconnect() throws Exception {
		TcpConnectContext connectContext = new TcpConnectContext();
		try {
			TCPConnection conn = startNativeTransport(connectContext);
			final CompletableFuture<String> pushed = new CompletableFuture<String>();
			// The push handler is registered before any camera request, so the plate push cannot
			// arrive before there is a handler. The future completes with "op dipatch
			// plateNumber".
			conn.register("/NativeTrasportPushAction", r -> pushed.complete(r.getHeaderValue("op") + " "
					+ r.getHeaderValue("dipatch") + " " + r.getHeaderValue("plateNumber")));

			// Drive is loaded through the class-load action before any camera op.
			assertEquals("true", request(conn, "/NativeClassLoadAction", "op", "loadClassIfNeed", "className", Drive.class.getName()));
			assertEquals("true", request(conn, QYCameraAction.ACTION_NAME, "op", "connectIfNotConnect", "cameraId", "cam1",
					"ip", "127.0.0.1", "pwds", "CAMERA_PASSWORD_1,CAMERA_PASSWORD_2", "reciveRegPlate", "true"));
			assertEquals("true", request(conn, QYCameraAction.ACTION_NAME, "op", "triggerRegPlate", "cameraId", "cam1"));
			// triggerRegPlate answers as soon as the snap call returns; no plate has been shown
			// yet, so nothing has been pushed.
			assertEquals(false, pushed.isDone(), "the camera saw nothing yet");

			CameraStandIn camera = Native.load("NetSDK", CameraStandIn.class);
			assertEquals(1, camera.Net_Stub_Plate(c("127.0.0.1"), c("京A12345")));
			assertEquals("plateCaptureData cam1 京A12345", pushed.get(5, TimeUnit.SECONDS));

			assertEquals("true", request(conn, QYCameraAction.ACTION_NAME, "op", "disConnect", "cameraId", "cam1"));
			// After disConnect, the camera no longer takes the plate.
			assertEquals(0, camera.Net_Stub_Plate(c("127.0.0.1"), c("京A12345")));
		} finally {
			connectContext.dispose();
		}
	}

	@Test
	public void captureWithoutPlateRecognition() throws Exception {
		TcpConnectContext connectContext = new TcpConnectContext();
		File picture = File.createTempFile("qy_capture", ".jpg");
		TCPConnection conn = startNativeTransport(connectContext);
		try {
			assertEquals("true", request(conn, "/NativeClassLoadAction", "op", "loadClassIfNeed", "className", Drive.class.getName()));
			assertEquals("true", request(conn, QYCameraAction.ACTION_NAME, "op", "connectIfNotConnect", "cameraId", "cam2",
					"ip", "127.0.0.1", "reciveRegPlate", "false"));
			assertEquals("true", request(conn, QYCameraAction.ACTION_NAME, "op", "capture", "cameraId", "cam2",
					"savePath", picture.getAbsolutePath()));
			// The library returns a picture of 4 bytes, so the expected file size is 4.
			assertEquals(4, picture.length(), "the snapped picture is saved");
		} finally {
			// Disconnects and deletes the file in finally, so the camera and the file do not
			// outlive a failed assertion.
			request(conn, QYCameraAction.ACTION_NAME, "op", "disConnect", "cameraId", "cam2");
			picture.delete();
			connectContext.dispose();
		}
	}
}
