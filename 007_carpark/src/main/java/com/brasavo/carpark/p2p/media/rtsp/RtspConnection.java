/*
 * Drives an RTSP client session over one TCP connection using MINA. start parses the URL and
 * connects; once the session is initialised, OPTIONS is sent, and each successful reply triggers
 * the next request in a fixed order: OPTIONS, DESCRIBE (repeated once with credentials after a
 * 401), SETUP and PLAY. Each request is paired with a ResponseHandler that is put in the timeout
 * pool and set as currentHandler before the write, and a reply reaches it only when its CSeq and
 * session id match. Stage data such as the RTSP session id, control URL, range and auth parameters
 * is kept as IoSession attributes. Interleaved RTP data is passed on to the MediaStreamCallback,
 * and stop tears everything down, sending TEARDOWN only after PLAY has succeeded.
 */
package com.brasavo.carpark.p2p.media.rtsp;

import com.brasavo.carpark.equipment.action.MediaProfile;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.TimeoutObjectPool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Rtsp 连接
 */
public class RtspConnection implements IoHandler, IoSessionInitializer<ConnectFuture>, RtspResponseModelHandler {
	/**
	 * tcp 连接器
	 */
	private NioSocketConnector connector;
	/**
	 * Rtsp url
	 */
	private String rtspUrl;
	/**
	 * Rtsp 服务主机
	 */
	private String host;

	/**
	 * Rtsp 服务端口
	 */
	private int port;
	/**
	 * 音视频数据回调接口
	 */
	private MediaStreamCallback mediaStreamCallback;
	/**
	 * connector 是否本地创建
	 */
	private boolean localCreate;

	/**
	 * RTSP 协议头
	 */
	private static final String PROTOCOL = "rtsp://";
	/**
	 * tcp 会话
	 */
	private IoSession ioSession;

	/**
	 * CSeq 序号
	 */
	private AtomicLong sendSeq = new AtomicLong(0);

	/**
	 * 连接 Future
	 */
	private volatile ConnectFuture connectFuture;
	/**
	 * 是否已启动
	 */
	private AtomicBoolean started = new AtomicBoolean();

	/**
	 * 超时对象池
	 */
	private TimeoutObjectPool timeoutObjectPool;

	/**
	 * 当前响应的处理器
	 */
	private volatile ResponseHandler currentHandler;

	/**
	 * 正常响应代码
	 */
	private static final String SUCCESS_CODE = "200";
	/**
	 * 鉴权失败响应代码
	 */
	private static final String AUTH_CODE = "401";

	/**
	 * 401 鉴权参数的会话属性名
	 */
	private static final String ATTR_AUTH_PARAM = "AUTH_PARAM_401";

	/**
	 * 相机编号
	 */
	private String cameraNo = null;
	/**
	 * 用户名
	 */
	private String userName;
	/**
	 * 密码
	 */
	private String pwd;

	/**
	 * 媒体信息
	 */
	private MediaProfile mediaProfile;

	/**
	 * The returned profile may have been changed by the DESCRIBE handling, which fills in its
	 * video encoding from the SDP when the profile had none.
	 */
	public MediaProfile getMediaProfile() {
		return mediaProfile;
	}

	public String getCameraNo() {
		return cameraNo;
	}

	/**
	 * @param rtspUrl
	 * @param mediaStreamCallback
	 * @param pool
	 * @param userName
	 * @param pwd
	 */
	public RtspConnection(String rtspUrl, MediaStreamCallback mediaStreamCallback,
			TimeoutObjectPool pool, String userName, String pwd) {
		// Passes null for the connector, camera number and media profile, so doStart builds its
		// own connector and stop disposes it, and DESCRIBE has no profile encoding to fall back
		// on.
		this(null, rtspUrl, mediaStreamCallback, pool, null, userName, pwd, null);
	}

	/**
	 * @param connector
	 * @param rtspUrl
	 * @param mediaStreamCallback
	 * @param pool
	 * @param cameraNo
	 * @param userName
	 * @param pwd
	 * @param mediaProfile
	 */
	public RtspConnection(
			NioSocketConnector connector,
			String rtspUrl, MediaStreamCallback mediaStreamCallback,
			TimeoutObjectPool pool, String cameraNo, String userName, String pwd, MediaProfile mediaProfile) {
		this.connector = connector;
		this.rtspUrl = rtspUrl;
		this.mediaStreamCallback = mediaStreamCallback;
		this.timeoutObjectPool = pool;
		this.userName = userName;
		this.pwd = pwd;
		this.cameraNo = cameraNo;
		// Seeding the last-video time with the construction time means a caller measuring silence
		// counts from creation until the first video packet arrives.
		this.lastRevVideoMills = ServiceUtil.getServiceContext().currentTimeMillis();
		this.mediaProfile = mediaProfile;
	}

	/**
	 * 从 rtspUrl 拆分 host 和 port
	 * 
	 * @throws IOException
	 */
	private void parseUrl() throws IOException {
		if (this.rtspUrl == null || this.rtspUrl.length() == 0) {
			throw new IOException("invalid rtsp url!");
		}

		if (!this.rtspUrl.startsWith(PROTOCOL)) {
			throw new IOException("invalid rtsp url!");
		}

		String hostPort = this.rtspUrl.substring(PROTOCOL.length());
		int slashIndex = hostPort.indexOf('/');
		if (slashIndex == -1) {
			throw new IOException("invalid rtsp url! ");
		}
		hostPort = hostPort.substring(0, slashIndex);

		// Only the first colon splits host from port, so any text after it that is not a whole
		// integer, such as 80:1, makes parseInt fail and becomes the IOException.
		int colonIndex = hostPort.indexOf(':');
		if (colonIndex == -1) {
			this.port = 554;
			this.host = hostPort;
		} else {
			this.host = hostPort.substring(0, colonIndex);
			try {
				this.port = Integer.parseInt(hostPort.substring(colonIndex + 1));
			} catch (Exception ex) {
				throw new IOException("invalid rtsp url! ");
			}
		}
		if (this.host == null || this.host.length() == 0) {
			throw new IOException("invalid rtsp url! ");
		}
		// Ports outside 1 to 65535 are rejected here, before InetSocketAddress is built in
		// doStart.
		if (this.port > 65535 || this.port <= 0) {
			throw new IOException("invalid rtsp url! ");
		}
	}

	/**
	 * 关闭连接
	 */
	public void stop() {
		// The compare-and-set makes the teardown run once per start, even when the timeout,
		// write-failure, close and error paths call stop at the same time. Clearing currentHandler
		// first makes any late response fail the CSeq match in onReceiveFinish, so it is ignored.
		if (started.compareAndSet(true, false)) {
			currentHandler = null;
			// When no connect was attempted, as after start with an empty URL, the field is null,
			// and each block below ends in its own empty catch.
			ConnectFuture connectFuture = this.connectFuture;
			this.connectFuture = null;
			try {
				if (!connectFuture.isDone()) {
					connectFuture.cancel();
				}
			} catch (Exception ex) {
			}
			// A session made by a completed connect is closed immediately, without waiting for
			// pending writes.
			try {
				if (connectFuture.getException() == null &&
						connectFuture.getSession() != null) {
					connectFuture.getSession().close(true);
				}
			} catch (Exception ex) {
			}
			try {
				if (this.ioSession != null) {
					if (!this.ioSession.isClosing() || this.ioSession.isConnected()) {
						try {
							// TEARDOWN is sent only when SETUP stored a Session attribute and PLAY
							// succeeded and set PLAYING. The write is awaited for at most one
							// second, and the session is closed in finally whether or not it went
							// out.
							if (this.ioSession.getAttribute("Session") != null
									&& this.ioSession.getAttribute("PLAYING") != null) {
								IoBuffer buf = RtspProtocol.toSendBufer(
										this.createOptionsTEARDOWNequest(this.sendSeq.incrementAndGet(),
												(String) this.ioSession.getAttribute("Session")));
								this.ioSession.write(buf).await(1L, TimeUnit.SECONDS);
							}
						} catch (Exception ex) {
						} finally {
							this.ioSession.close(true);
						}
					}
					this.ioSession = null;
				}
			} catch (Exception ex) {
			}

			// A connector supplied by the caller may serve other connections, so only one built in
			// doStart is disposed.
			if (this.connector != null && this.localCreate) {
				this.connector.dispose();
				this.connector = null;
			}

		}
	}

	/**
	 * 是否已启动
	 */
	public boolean isStarted() {
		return started.get();
	}

	/**
	 * 是否已连接
	 */
	public boolean isConnected() {
		// Copies the field to a local so the null check and isConnected use the same session, even
		// if stop clears the field meanwhile.
		IoSession session = this.ioSession;
		return session != null && session.isConnected();
	}

	/**
	 * 启动连接
	 */
	private void doStart() {
		// Any failure here, from a malformed URL to a connector error, is reported through
		// onException with code 0 and then stops the connection.
		try {
			this.parseUrl();
			if (this.connector == null) {
				// A connector is built only when none was supplied: a 5-second connect timeout, an
				// 8 KiB initial and 64 KiB maximum read buffer, and 64 KiB socket buffers, with
				// this object as the handler.
				this.connector = new NioSocketConnector();
				connector.setConnectTimeoutMillis(5L * 1000L);

				connector.getSessionConfig().setReadBufferSize(8 * 1024);
				connector.getSessionConfig().setMaxReadBufferSize(64 * 1024);
				connector.getSessionConfig().setReceiveBufferSize(64 * 1024);
				connector.getSessionConfig().setSendBufferSize(64 * 1024);
				connector.setHandler(this);
				this.localCreate = true;
			}
			// Passing this as the session initializer makes initializeSession run for the new
			// session, which is where the OPTIONS request starts the handshake.
			this.connectFuture = connector.connect(new InetSocketAddress(host, port), this);
			connectFuture.addListener(new IoFutureListener<IoFuture>() {

				@Override
				public void operationComplete(IoFuture ioFuture) {
					ConnectFuture future = (ConnectFuture) ioFuture;
					// Only a failed connect is handled here; a successful one carries on through
					// initializeSession.
					if (future.getException() != null) {
						try {
							if (mediaStreamCallback != null) {
								mediaStreamCallback.onException(0, future.getException());
							}
						} finally {
							stop();
						}
					}
				}
			});

		} catch (Throwable ex) {
			try {
				if (this.mediaStreamCallback != null) {
					this.mediaStreamCallback.onException(0, ex);
				}
			} finally {
				this.stop();
			}

		}
	}

	/**
	 * 启动
	 */
	public void start() {
		// Only the change from stopped to started does anything, so repeated calls are ignored.
		// Because stop resets the flag, a stopped connection can be started again.
		boolean changed = started.compareAndSet(false, true);
		if (changed) {
			if (this.rtspUrl == null || this.rtspUrl.length() <= 0) {
				this.stop();
			} else {
				this.doStart();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.mina.core.service.IoHandler#
	 * sessionCreated(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionCreated(IoSession ioSession) throws Exception {
		// Reports the connection when the session is created, before the OPTIONS exchange, so
		// onConnect does not mean the stream is playing.
		if (this.mediaStreamCallback != null) {
			this.mediaStreamCallback.onConnect();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.mina.core.service.IoHandler#
	 * sessionOpened(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionOpened(IoSession ioSession) throws Exception {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.mina.core.service.IoHandler#
	 * sessionClosed(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionClosed(IoSession ioSession) throws Exception {
		// When the session closes while the connection is started, stop runs first to clean up.
		// onDisconnect is then called in finally, even if stop threw.
		try {
			if (this.started.get()) {
				this.stop();
			}
		} finally {
			if (this.mediaStreamCallback != null) {
				this.mediaStreamCallback.onDisconnect();
			} else {
				LogUtil.getLog().warn("连接已被断开: ");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.mina.core.service.IoHandler#
	 * sessionIdle(org.apache.mina.core.session.IoSession,
	 * org.apache.mina.core.session.IdleStatus)
	 */
	@Override
	public void sessionIdle(IoSession ioSession, IdleStatus idleStatus) throws Exception {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.mina.core.service.IoHandler#
	 * exceptionCaught(org.apache.mina.core.session.IoSession, java.lang.Throwable)
	 */
	@Override
	public void exceptionCaught(IoSession ioSession, Throwable throwable)
			throws Exception {
		// Code 7 marks I/O-level errors. Unlike a parse failure in messageReceived, this path does
		// not stop the connection by itself.
		if (this.mediaStreamCallback != null) {
			this.mediaStreamCallback.onException(7, throwable);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.mina.core.service.IoHandler#
	 * messageReceived(org.apache.mina.core.session.IoSession, java.lang.Object)
	 */
	@Override
	public void messageReceived(IoSession ioSession, Object o) throws Exception {
		// Each session carries its own RtspProtocol parser, installed in initializeSession, and
		// this object is given to it as the RtspResponseModelHandler. Any exception during parsing
		// is reported with code 7 and stops the connection.
		try {
			IoBuffer ioBuffer = (IoBuffer) o;

			RtspProtocol rtspProtocol = (RtspProtocol) ioSession.getAttribute(RtspProtocol.class.getName());
			rtspProtocol.parse(ioSession, ioBuffer, this);
		} catch (Exception ex) {
			try {
				if (this.mediaStreamCallback != null) {
					this.mediaStreamCallback.onException(7, ex);
				} else {
					LogUtil.getLog().warn("解析错误! ", ex);
				}
			} finally {
				this.stop();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.mina.core.service.IoHandler#
	 * messageSent(org.apache.mina.core.session.IoSession, java.lang.Object)
	 */
	@Override
	public void messageSent(IoSession ioSession, Object o) throws Exception {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.mina.core.session.IoSessionInitializer#
	 * initializeSession(org.apache.mina.core.session.IoSession,
	 * org.apache.mina.core.future.IoFuture)
	 */
	@Override
	public void initializeSession(IoSession ioSession, ConnectFuture connectFuture) {
		// A connect that completes after stop is closed at once, so no handshake starts on a
		// stopped connection.
		if (!this.isStarted()) {
			ioSession.close(true);
			return;
		}

		// The session is stored before the first send because stop uses it to send TEARDOWN and
		// close, and isConnected reads it.
		this.ioSession = ioSession;
		ioSession.setAttribute("BRASAVO_TCPCONNECTIOHANLER", this);
		ioSession.setAttribute(RtspProtocol.class.getName(), new RtspProtocol());
		// OPTIONS opens the chain with opType 1 and a 6-second response timeout. Its CSeq comes
		// from the shared counter, so on a fresh connection the first request carries 1.
		ResponseHandler handler = new ResponseHandler(this.sendSeq.incrementAndGet(), ioSession.getId(), 1);
		this.send(ioSession, RtspProtocol.toSendBufer(this.createOptionsRequest(handler.seq)), handler, 6L * 1000L);
	}

	/**
	 * 创建 OPTIONS 请求
	 * 
	 * @param seq
	 * @return
	 */
	private RtspRequestModel createOptionsRequest(long seq) {
		// All request builders set the same version and User-Agent. The CSeq is the value held by
		// the matching ResponseHandler, which onReceiveFinish compares against.
		RtspRequestModel request = new RtspRequestModel();
		request.setMethod("OPTIONS");
		request.setUri(this.rtspUrl);
		request.setVersion("RTSP/1.0");
		request.getHeaders().put("CSeq", String.valueOf(seq));
		request.getHeaders().put("User-Agent", "RTSPClientEx (LIVE555 Streaming Media v2018.12.14)");
		return request;
	}

	/**
	 * 创建 DESCRIBE 请求
	 * 
	 * @param seq
	 * @param Authorization
	 * @return
	 */
	private RtspRequestModel createOptionsDESCRIBERequest(long seq, String Authorization) {
		RtspRequestModel request = new RtspRequestModel();
		request.setMethod("DESCRIBE");
		request.setUri(this.rtspUrl);
		request.setVersion("RTSP/1.0");
		request.getHeaders().put("CSeq", String.valueOf(seq));
		request.getHeaders().put("User-Agent", "RTSPClientEx (LIVE555 Streaming Media v2018.12.14)");
		request.getHeaders().put("Accept", "application/sdp");
		// The first DESCRIBE is sent with null and so carries no Authorization; the retry after a
		// 401 passes the computed header value.
		if (Authorization != null && Authorization.length() > 0) {
			request.getHeaders().put("Authorization", Authorization);
		}
		return request;
	}

	/**
	 * 创建 TEARDOWN 请求
	 * 
	 * @param seq
	 * @param sessionId
	 * @return
	 */
	private RtspRequestModel createOptionsTEARDOWNequest(long seq, String sessionId) {
		RtspRequestModel request = new RtspRequestModel();
		request.setMethod("TEARDOWN");
		request.setUri(this.rtspUrl);
		request.setVersion("RTSP/1.0");
		request.getHeaders().put("CSeq", String.valueOf(seq));
		request.getHeaders().put("User-Agent", "RTSPClientEx (LIVE555 Streaming Media v2018.12.14)");
		// The Session value is the id stored from the SETUP response, with any timeout parameter
		// removed.
		request.getHeaders().put("Session", sessionId);
		return request;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModelHandler#onReceiveStatusFinish
	 * (org.apache.mina.core.session.IoSession,
	 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModel)
	 */
	@Override
	public void onReceiveStatusFinish(IoSession session,
			RtspResponseModel responseModel) {
		// The three partial callbacks only log, and only in a development environment; work on a
		// response starts in onReceiveFinish.
		if (ServiceUtil.getServiceContext().isDevEnvironment()) {
			LogUtil.getLog().info("响应状态接收完毕："
					+ responseModel.getVersion() + " " + responseModel.getCode() + " " + responseModel.getStatus());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModelHandler#onReceiveHeaderFinish
	 * (org.apache.mina.core.session.IoSession,
	 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModel)
	 */
	@Override
	public void onReceiveHeaderFinish(IoSession session,
			RtspResponseModel responseModel) {
		if (ServiceUtil.getServiceContext().isDevEnvironment()) {
			LogUtil.getLog().info("header 接收完毕：" + responseModel.getHeaders());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModelHandler#onReceiveBodyFinish
	 * (org.apache.mina.core.session.IoSession,
	 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModel)
	 */
	@Override
	public void onReceiveBodyFinish(IoSession session,
			RtspResponseModel responseModel) {
		if (ServiceUtil.getServiceContext().isDevEnvironment()) {
			LogUtil.getLog().info("body 接收完毕: 长度:"
					+ ((responseModel.getBody() == null) ? 0 : responseModel.getBody().length));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModelHandler#onReceiveFinish
	 * (org.apache.mina.core.session.IoSession,
	 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModel)
	 */
	@Override
	public void onReceiveFinish(IoSession session,
			RtspResponseModel responseModel) {
		if (ServiceUtil.getServiceContext().isDevEnvironment()) {
			LogUtil.getLog().info("响应全部接收完毕");
		}
		// A response is dispatched only when its CSeq equals the current handler's sequence and it
		// arrived on the same session. Responses without a CSeq, late ones after a timeout or
		// stop, and ones from an earlier session are dropped.
		String seq = (String) responseModel.getHeaders().get("CSeq");
		if (seq != null && seq.length() > 0) {
			ResponseHandler current = this.currentHandler;

			if (current != null && current.sessionId == session.getId() &&
					String.valueOf(current.seq).equals(seq)) {
				current.onReceiveFinish(session, responseModel);
			}
		}
	}

	/**
	 * 最后接收到视频消息的时间
	 */
	private volatile long lastRevVideoMills;

	/**
	 * @return
	 */
	public long getLastRevVideoMills() {
		return lastRevVideoMills;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModelHandler#onHandleRtpData
	 * (int, int, byte[], int, int)
	 */
	@Override
	public void onHandleRtpData(int channelType, int dataType, byte[] data, int offset, int length) {
		// RTP data arriving after stop is dropped.
		if (!this.isStarted()) {
			return;
		}
		// 通道 0 为视频
		if (channelType == 0) {
			// Only channel 0 refreshes the timestamp, so a caller reading getLastRevVideoMills
			// sees video silence even while other channels keep delivering data.
			this.lastRevVideoMills = ServiceUtil.getServiceContext().currentTimeMillis();
		}
		// The identity check keeps data from being fed back into this object if it were also its
		// own callback.
		if (this.mediaStreamCallback != null && this.mediaStreamCallback != this) {
			this.mediaStreamCallback.onHandleRtpData(channelType, dataType, data, offset, length);
		}
	}

	/**
	 * 响应处理器
	 */
	private class ResponseHandler implements RtspResponseModelHandler, TimeoutObjectPool.TimeoutCallback,
			IoFutureListener<IoFuture> {

		/**
		 * CSeq of the request this handler waits for, compared as a string with the response's
		 * CSeq header.
		 */
		private long seq;

		/**
		 * MINA session id, so a response on a later session cannot complete a handler made for an
		 * earlier one.
		 */
		private long sessionId;

		/**
		 * 1 OPTIONS, 2 DESCRIBE, 3 SETUP, 4 PLAY, 6 TEARDOWN
		 */
		private int opType;

		/**
		 * @param seq
		 * @param sessionId
		 * @param opType
		 */
		public ResponseHandler(long seq, long sessionId, int opType) {
			// opType chooses the stage handler in onReceiveFinish and is also the code passed to
			// onException when the stage fails.
			this.seq = seq;
			this.sessionId = sessionId;
			this.opType = opType;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModelHandler#onReceiveStatusFinish
		 * (org.apache.mina.core.session.IoSession,
		 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModel)
		 */
		@Override
		public void onReceiveStatusFinish(IoSession session,
				RtspResponseModel responseModel) {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModelHandler#onReceiveHeaderFinish
		 * (org.apache.mina.core.session.IoSession,
		 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModel)
		 */
		@Override
		public void onReceiveHeaderFinish(IoSession session,
				RtspResponseModel responseModel) {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModelHandler#onReceiveBodyFinish
		 * (org.apache.mina.core.session.IoSession,
		 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModel)
		 */
		@Override
		public void onReceiveBodyFinish(IoSession session,
				RtspResponseModel responseModel) {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModelHandler#onReceiveFinish
		 * (org.apache.mina.core.session.IoSession,
		 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModel)
		 */
		@Override
		public void onReceiveFinish(IoSession session,
				RtspResponseModel responseModel) {
			// Removing the handler from the timeout pool first keeps onTimeout from failing a
			// request that has just been answered. Clearing currentHandler leaves the slot free
			// for the next stage's send to install its own handler.
			timeoutObjectPool.removeObject(this);
			currentHandler = null;
			if (this.opType == 1) {
				handleOPTIONS(session, responseModel);
			} else if (this.opType == 2) {
				handleDESCRIBE(session, responseModel);
			} else if (this.opType == 3) {
				handleSETUP(session, responseModel);
			} else if (this.opType == 4) {
				handlePLAY(session, responseModel);
			} else if (this.opType == 5) {
			} else if (this.opType == 6) {
				handleTEARDOWN(session, responseModel);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.brasavo.carpark.p2p.media.rtsp.RtspResponseModelHandler#onHandleRtpData
		 * (int, int, byte[], int, int)
		 */
		@Override
		public void onHandleRtpData(int channelType, int dataType,
				byte[] data, int offset, int length) {
		}

		/**
		 * 处理 OPTIONS 的响应
		 * 
		 * @param session
		 * @param responseModel
		 */
		private void handleOPTIONS(IoSession session, RtspResponseModel responseModel) {
			// OPTIONS succeeds only with status 200 and a Public header naming PLAY, DESCRIBE and
			// SETUP. The check is a plain substring test, and the first missing method in that
			// order is the one reported.
			if (!SUCCESS_CODE.equals(responseModel.getCode())) {
				this.handleException(new IOException("OPTIONS response error code: "
						+ responseModel.getCode() + ", "
						+ responseModel.getStatus() + ", " + responseModel.getVersion()));
			} else {

				String supportOptions = (String) responseModel.getHeaders().get("Public");

				if (supportOptions == null || supportOptions.length() == 0) {
					this.handleException(new IOException(
							"RSTP response OPTIONS Public header not found! "));
				} else {
					if (!supportOptions.contains("PLAY")) {
						this.handleException(new IOException(
								"PLAY operation not supported by the RSTP server, Public: " + supportOptions));
					} else if (!supportOptions.contains("DESCRIBE")) {
						this.handleException(new IOException(
								"DESCRIBE operation not supported by the RSTP server, Public: " + supportOptions));
					} else if (!supportOptions.contains("SETUP")) {
						this.handleException(new IOException(
								"SETUP operation not supported by the RSTP server, Public: " + supportOptions));
					} else {
						// The next stage is DESCRIBE without credentials, with opType 2 and a
						// 6-second timeout.
						ResponseHandler handler = new ResponseHandler(sendSeq.incrementAndGet(),
								session.getId(), 2);
						send(session,
								RtspProtocol.toSendBufer(createOptionsDESCRIBERequest(handler.seq, null)), handler,
								6L * 1000L);
					}
				}

			}
		}

		/**
		 * @param digAlg
		 * @return
		 */
		private MessageDigest createMessageDigest(String digAlg) {
			try {
				// A failed lookup is wrapped in an unchecked IllegalArgumentException that names
				// the algorithm.
				return MessageDigest.getInstance(digAlg);
			} catch (Exception ex) {
				throw new IllegalArgumentException("Unsupported algorithm in HTTP Digest authentication: "
						+ digAlg, ex);
			}
		}

		/**
		 * @param requestURI
		 * @param nonce
		 * @param realm
		 * @param method
		 * @param charset
		 * @param userName
		 * @param userPwd
		 * @return
		 */
		private String digestMd5Authenticate(String requestURI, String nonce,
				String realm, String method, String charset, String userName, String userPwd) {
			// Computes the Digest response without qop: MD5 of method:uri, MD5 of
			// user:realm:password, then MD5 of ha1:nonce:ha2, each hash turned into hex text
			// before the next step. One digester is reused because digest() resets it after each
			// call. SETUP and PLAY pass their own URIs, so each request gets a different response
			// value.
			if (charset == null || charset.length() == 0) {
				charset = "ISO-8859-1";
			}
			MessageDigest digester = createMessageDigest("MD5");
			String a2 = method + ":" + requestURI;
			String hasha2 = BytesTool.byteArrayToHexString(
					digester.digest(getBytes(a2, charset)));
			String a1 = userName + ":" + realm + ":" + userPwd;
			String checksum = BytesTool.byteArrayToHexString(
					digester.digest(getBytes(a1, charset)));
			String responseInput = checksum + ":" + nonce + ":" + hasha2;
			String hex = BytesTool.byteArrayToHexString(
					digester.digest(getBytes(responseInput, charset)));
			return hex;
		}

		/**
		 * @param charset
		 * @param userName
		 * @param userPwd
		 * @return
		 */
		private String basicAuthenticate(String charset, String userName, String userPwd) {
			// Basic credentials are the Base64 of user:password in the given charset; for example,
			// user u and password p give u:p and the value dTpw.
			if (charset == null || charset.length() == 0) {
				charset = "ISO-8859-1";
			}
			String a1 = userName + ":" + userPwd;
			return Base64.getEncoder().encodeToString(getBytes(a1, charset));
		}

		/**
		 * @param s
		 * @param charset
		 * @return
		 */
		private byte[] getBytes(String s, String charset) {
			// An unknown charset name falls back to the platform default charset instead of
			// failing.
			try {
				return s.getBytes(charset);
			} catch (UnsupportedEncodingException ex) {
				return s.getBytes();
			}
		}

		/**
		 * @param session
		 * @return
		 */
		@SuppressWarnings("unchecked")
		private Map<String, String> getAuthParam(IoSession session) {
			// Null means no 401 has been answered on this session yet. handleDESCRIBE uses that to
			// allow one authenticated retry, and SETUP and PLAY add Authorization only when
			// parameters are present.
			Map<String, String> authParam = (Map<String, String>) session.getAttribute(ATTR_AUTH_PARAM);
			return authParam;
		}

		/**
		 * 构建鉴权参数
		 * 
		 * @param responseModel
		 * @param authParam
		 * @return
		 */
		private String buildAuthParam(RtspResponseModel responseModel, Map<String, String> authParam) {
			// Fills authParam from the WWW-Authenticate header and returns null on success, or an
			// error message that the caller wraps in an IOException. For Digest realm="cam",
			// nonce="abc", the map gets authType Digest, realm cam and nonce abc, plus the
			// defaults algorithm MD5 and charset ISO-8859-1.
			String header = (String) responseModel.getHeaders().get("WWW-Authenticate");

			if (header == null || header.length() == 0) {
				return "Missing WWW-Authenticate in authentication header! " + responseModel.getHeaders();
			}

			header = header.trim();

			if (header.startsWith("Digest ")) {
				authParam.put("authType", "Digest");

				String paramText = header.substring(7).trim();
				// Parameters are split on commas and each pair on its first equals sign. Pairs
				// without an equals sign are skipped, and quotes are removed only when the value
				// both starts and ends with one.
				String[] pairs = paramText.split(",");

				for (String pair : pairs) {
					int eqIndex = pair.indexOf('=');
					if (eqIndex != -1) {
						String name = pair.substring(0, eqIndex).trim();
						String value = pair.substring(eqIndex + 1).trim();
						// 去掉包围的双引号
						if (value.indexOf('"') == 0 && value.lastIndexOf('"') == value.length() - 1) {
							value = value.substring(1, value.length() - 1);
						}
						authParam.put(name, value);
					}
				}

				// A Digest response cannot be computed without nonce and realm, so if either is
				// absent the stage fails before any request is sent.
				String nonce = authParam.get("nonce");
				String realm = authParam.get("realm");
				if (nonce == null || nonce.length() == 0) {
					return "Missing nonce in authentication header! " + responseModel.getHeaders();
				}
				if (realm == null || realm.length() == 0) {
					return "Missing realm in authentication header! " + responseModel.getHeaders();
				}
				String algorithm = authParam.get("algorithm");
				if (algorithm == null || algorithm.length() == 0) {
					algorithm = "MD5";
					authParam.put("algorithm", "MD5");
				}
				// Only MD5 is accepted, compared without regard to case; any other algorithm ends
				// the handshake with an error.
				if (!"MD5".equalsIgnoreCase(algorithm)) {
					return "Unsupported data signature algorithm (" + algorithm +
							") currently! " + responseModel.getHeaders();
				} else {
					String charset = authParam.get("charset");
					if (charset == null || charset.length() == 0) {
						authParam.put("charset", "ISO-8859-1");
					}
				}
			} else if (header.startsWith("Basic ")) {
				// Basic needs no server parameters, so only the type is recorded, and the charset
				// default is applied later in basicAuthenticate.
				authParam.put("authType", "Basic");
			} else {
				return "Unknown WWW-Authenticate: " + header;
			}
			return null;
		}

		/**
		 * 获取鉴权认证串
		 * 
		 * @param requestURI
		 * @param method
		 * @param authParam
		 * @param userName
		 * @param userPwd
		 * @return
		 */
		private String getAuthorization(String requestURI, String method, Map<String, String> authParam,
				String userName, String userPwd) {
			// Builds the Authorization header value from the stored parameters for the given
			// method and URI. It returns null when the type is neither Digest nor Basic, or when
			// the algorithm is not MD5. The Digest form carries username, realm, nonce, uri and
			// response, with no qop, cnonce or opaque fields.
			String header = authParam.get("authType");
			String charset = authParam.get("charset");

			String returnValue = null;
			if ("Digest".equals(header)) {
				String nonce = authParam.get("nonce");
				String realm = authParam.get("realm");

				String resp = null;
				String algorithm = authParam.get("algorithm");
				if (algorithm == null || algorithm.length() == 0 || "MD5".equalsIgnoreCase(algorithm)) {
					resp = digestMd5Authenticate(requestURI, nonce, realm, method,
							charset, userName, userPwd);
				}
				if (resp != null) {
					StringBuilder sbr = new StringBuilder();
					sbr.append("Digest").append(" ");
					sbr.append("username=\"").append(userName).append("\"").append(", ");
					sbr.append("realm=\"").append(realm).append("\"").append(", ");
					sbr.append("nonce=\"").append(nonce).append("\"").append(", ");
					sbr.append("uri=\"").append(requestURI).append("\"").append(", ");
					sbr.append("response=\"").append(resp).append("\"");
					returnValue = sbr.toString();
				}
			} else if ("Basic".equals(header)) {
				String basicCredentials = basicAuthenticate(charset, userName, userPwd);
				returnValue = "Basic" + " " + basicCredentials;
			}
			return returnValue;
		}

		/**
		 * 处理 DESCRIBE 响应
		 * 
		 * @param session
		 * @param responseModel
		 */
		private void handleDESCRIBE(IoSession session, RtspResponseModel responseModel) {

			// On a 401, the first attempt builds auth parameters and resends DESCRIBE with
			// credentials. A second 401 finds the parameters already stored and fails, which
			// limits the retry to one. Any other non-200 code fails directly.
			if (!SUCCESS_CODE.equals(responseModel.getCode())) {
				if (AUTH_CODE.equals(responseModel.getCode())) {
					// 鉴权请求
					Map<String, String> authParam = getAuthParam(session);

					if (authParam != null) {
						this.handleException(new IOException("DESCRIBE response error code: "
								+ responseModel.getCode() + ", "
								+ responseModel.getStatus() + ", auth failed! " + responseModel.getVersion()));
					} else {
						authParam = new HashMap<>();
						// 401 构建鉴权参数
						String errorMessage = buildAuthParam(responseModel, authParam);
						if (errorMessage != null) {
							this.handleException(new IOException("DESCRIBE response error code: "
									+ responseModel.getCode() + ", "
									+ responseModel.getStatus() + ", " + responseModel.getVersion()
									+ ", " + errorMessage));
						} else {
							String Authorization = getAuthorization(rtspUrl, "DESCRIBE", authParam,
									userName, pwd);
							if (Authorization == null) {
								this.handleException(new IOException("DESCRIBE response error code: "
										+ responseModel.getCode() + ", "
										+ responseModel.getStatus() + ", " + responseModel.getVersion()
										+ ", getAuthorization return null!"));
							} else {
								// Storing the parameters marks the retry as used and lets SETUP
								// and PLAY sign their own requests with them.
								session.setAttribute(ATTR_AUTH_PARAM, authParam);

								ResponseHandler handler = new ResponseHandler(sendSeq.incrementAndGet(),
										session.getId(), 2);
								send(session,
										RtspProtocol.toSendBufer(createOptionsDESCRIBERequest(handler.seq, Authorization)),
										handler, 6L * 1000L);
							}
						}
					}
				} else {
					this.handleException(new IOException("DESCRIBE response error code: "
							+ responseModel.getCode() + ", "
							+ responseModel.getStatus() + ", " + responseModel.getVersion()));
				}

			} else {
				// A 200 response must carry a Content-Type exactly equal to application/sdp and a
				// non-empty body. The body is decoded with the platform default charset.
				if (!"application/sdp".equals(
						responseModel.getHeaders().get("Content-Type"))) {
					this.handleException(new IOException(
							"DESCRIBE response error!, Content-Type error, expect:application/sdp, current:"
									+ (String) responseModel.getHeaders().get("Content-Type")));
				} else {
					if (responseModel.getBody() == null || responseModel.getBody().length == 0) {
						this.handleException(new IOException(
								"DESCRIBE response error!, content is empty "));
					} else {
						String bodyLine = new String(responseModel.getBody());
						if (ServiceUtil.getServiceContext().isDevEnvironment()) {
							LogUtil.getLog().info("sdp: " + bodyLine);
						}
						// Splitting on both CR and LF, then trimming, handles either line ending.
						// Lines before the first m= line belong to no media section and are
						// ignored; each later line is handed to the current section.
						StringTokenizer st = new StringTokenizer(bodyLine, "\r\n");
						List<SDPMedia> mediaList = new LinkedList<>();
						SDPMedia media = null;
						while (st.hasMoreTokens()) {
							String line = st.nextToken().trim();
							if (line.length() > 0) {
								if (line.startsWith("m=")) {
									media = new SDPMedia();
									mediaList.add(media);
								}

								if (media != null) {
									media.setKeyValue(line);
								}
							}

						}

						// The video section used is always the first m=video one. The scan stops
						// at the first video section that has a control, so audio sections after
						// it are never considered, and audioMedia is the last audio section seen
						// before that point.
						SDPMedia videoMedia = null;
						SDPMedia audioMedia = null;
						for (SDPMedia m : mediaList) {
							if (m.isVideo()) {
								if (videoMedia == null) {
									videoMedia = m;
								}
								if (m.getControl() != null && m.getControl().length() > 0) {
									break;
								}
							} else if (m.isAudio()) {
								audioMedia = m;
							}
						}
						String control = null;
						if (videoMedia == null) {
							this.handleException(new IOException(
									"DESCRIBE response sdp error!, m=video not found!"));
							return;
						}

						control = videoMedia.getControl();

						// If the SDP gives no encoding, the media profile's encoding is used, and
						// without one the handshake fails. An encoding present in the SDP is
						// upper-cased and copied into the profile when the profile had none.
						if (videoMedia.getEncoding() == null || videoMedia.getEncoding().length() == 0) {
							if (mediaProfile != null &&
									mediaProfile.getVideo_Encoding() != null &&
									mediaProfile.getVideo_Encoding().length() > 0) {
								videoMedia.setEncoding(mediaProfile.getVideo_Encoding());
							} else {
								this.handleException(new IOException(
										"Unknown video encoding name! " + videoMedia));
								return;
							}
						} else {
							videoMedia.setEncoding(videoMedia.getEncoding().toUpperCase(Locale.US));
							if (mediaProfile != null && (mediaProfile.getVideo_Encoding() == null ||
									mediaProfile.getVideo_Encoding().length() == 0)) {
								mediaProfile.setVideo_Encoding(videoMedia.getEncoding());
							}
						}

						// SETUP needs the control attribute of the chosen video section to build
						// its URL.
						if (control == null || control.length() == 0) {
							this.handleException(new IOException(
									"DESCRIBE response error!, a=control: not found!"));
							return;
						}

						RtspProtocol rtspProtocol = (RtspProtocol) session.getAttribute(
								RtspProtocol.class.getName());
						// A video RTP parser is required, while an audio encoding that the factory
						// cannot handle is skipped without error.
						RtpProtocol videoRtpProtocol = RtpProtocolFactory.createRtpProtocol(videoMedia);
						if (videoRtpProtocol == null) {
							this.handleException(new IOException("Video encoding "
									+ videoMedia.getEncoding() + " not currently supported " + videoMedia + ""));
							return;
						} else {
							rtspProtocol.setRtpVideoProtocol(videoRtpProtocol);
						}

						if (audioMedia != null) {
							RtpProtocol audioRtpProtocol = RtpProtocolFactory.createRtpProtocol(audioMedia);
							if (audioRtpProtocol != null) {
								rtspProtocol.setRtpAudioProtocol(audioRtpProtocol);
							}
						}

						// The control URL and the optional range are kept on the session for the
						// PLAY request built in handleSETUP.
						session.setAttribute("Control", control);
						String range = videoMedia.getRange();
						if (range != null && range.length() > 0) {
							session.setAttribute("Range", range);
						}

						String channelUrl = control;

						if (!control.startsWith(PROTOCOL)) {
							// a=control:rtsp://192.168.3.172:8554/xxxx/trackID=0
							// a=control:trackID=0
							if (!rtspUrl.endsWith("/")) {
								channelUrl = rtspUrl + "/" + control;
								session.setAttribute("Control", channelUrl);
							} else {
								channelUrl = rtspUrl + control;
								session.setAttribute("Control", channelUrl);
							}
						}
						ResponseHandler handler = new ResponseHandler((sendSeq.incrementAndGet()), session.getId(),
								3);

						RtspRequestModel request = new RtspRequestModel();
						request.setMethod("SETUP");
						request.setUri(channelUrl);
						request.setVersion("RTSP/1.0");
						request.getHeaders().put("CSeq", String.valueOf(handler.seq));
						// Asks for RTP over the RTSP TCP connection on interleaved channels 0 and
						// 1, so media arrives through messageReceived on this same session.
						request.getHeaders().put("Transport",
								"RTP/AVP/TCP;unicast;interleaved=0-1");

						// After a 401 retry, SETUP is signed with its own method and channel URL.
						Map<String, String> authParam = getAuthParam(session);

						if (authParam != null) {
							String Authorization = getAuthorization(channelUrl, "SETUP",
									authParam, userName, pwd);
							if (Authorization != null && Authorization.length() > 0) {
								request.getHeaders().put("Authorization", Authorization);
							}
						}

						send(session,
								RtspProtocol.toSendBufer(request),
								handler, 6L * 1000L);

						// The SDP is passed to the callback only after SETUP is sent; a failure in
						// the callback is logged and does not stop the handshake.
						try {
							if (mediaStreamCallback != null) {
								mediaStreamCallback.onSdp(bodyLine);
							}
						} catch (Exception ex) {
							LogUtil.getLog().error("mediaStreamCallback.onSdp", ex);
						}
					}
				}
			}
		}

		/**
		 * 处理 SETUP 请求的响应
		 * 
		 * @param session
		 * @param responseModel
		 */
		private void handleSETUP(IoSession session, RtspResponseModel responseModel) {
			// A 200 response must carry a Session header; its id, stripped of parameters, is
			// stored for PLAY and TEARDOWN.
			if (!SUCCESS_CODE.equals(responseModel.getCode())) {
				this.handleException(new IOException("SETUP response error code: "
						+ responseModel.getCode() + ", "
						+ responseModel.getStatus() + ", " + responseModel.getVersion()));
			} else {
				String sessionId = (String) responseModel.getHeaders().get("Session");
				long sessionTimeoutSec = 0L;
				if (sessionId == null || (sessionId = sessionId.trim()).length() == 0) {
					this.handleException(new IOException(
							"RTSP SETUP OPTIONS error! Session header not found! "));
				} else {

					// Parameters after the id are scanned for timeout=N: for ABC;timeout=60, the
					// id becomes ABC and the timeout 60 seconds. A missing or unparsable value
					// leaves 0, and then no SessionTimeoutSecs attribute is set.
					if (sessionId.indexOf(';') != -1) {
						// 1; timeout=120
						String[] parts = sessionId.split(";");
						sessionId = parts[0];
						String timeoutName = "timeout";
						for (int i = 1; i < parts.length; i++) {
							try {
								String s = parts[i].trim();
								if (s.startsWith(timeoutName)) {
									int eqIndex = s.indexOf('=');
									if (eqIndex != -1) {
										String x = s.substring(0, eqIndex).trim();
										String y = s.substring(eqIndex + 1).trim();
										if (timeoutName.equals(x)) {
											if (y.length() > 0) {
												try {
													sessionTimeoutSec = Long.parseLong(y);
												} catch (Exception ex) {
												}
											}
										}
									}
								}
							} catch (Exception ex) {
								LogUtil.getLog().warn("handle error: " + parts[i]);
							}
						}
					}

					session.setAttribute("Session", sessionId);
					if (sessionTimeoutSec > 0L) {
						session.setAttribute("SessionTimeoutSecs", sessionTimeoutSec);
					}

					ResponseHandler handler = new ResponseHandler(sendSeq.incrementAndGet(), session.getId(),
							4);

					RtspRequestModel request = new RtspRequestModel();
					request.setMethod("PLAY");
					// PLAY targets the channel URL saved as Control, not rtspUrl. It uses the SDP
					// range, or npt=0.00- when the SDP gave none.
					String uri = (String) session.getAttribute("Control");
					request.setUri(uri);
					request.setVersion("RTSP/1.0");
					request.getHeaders().put("CSeq", String.valueOf(handler.seq));
					request.getHeaders().put("User-Agent", "RTSPClientEx (LIVE555 Streaming Media v2018.12.14)");
					request.getHeaders().put("Session", sessionId);
					request.getHeaders().put("Range",
							session.getAttribute("Range") == null ? "npt=0.00-" : (String) session
									.getAttribute("Range"));
					Map<String, String> authParam = getAuthParam(session);

					if (authParam != null) {
						String Authorization = getAuthorization(uri, "PLAY",
								authParam, userName, pwd);
						if (Authorization != null && Authorization.length() > 0) {
							request.getHeaders().put("Authorization", Authorization);
						}
					}

					// The PLAY CSeq is recorded on the session before sending and removed once
					// PLAY succeeds.
					session.setAttribute("WAIT_PLAY_RESPONSE", String.valueOf(handler.seq));
					send(session, RtspProtocol.toSendBufer(request),
							handler, 6L * 1000L);
				}
			}
		}

		/**
		 * 处理 PLAY 请求的响应
		 * 
		 * @param session
		 * @param responseModel
		 */
		private void handlePLAY(IoSession session, RtspResponseModel responseModel) {
			// Setting PLAYING is what lets stop send TEARDOWN later. Errors from onReadyPlay are
			// only logged, so the connection stays up.
			if (!SUCCESS_CODE.equals(responseModel.getCode())) {
				this.handleException(new IOException("PLAY response error code: "
						+ responseModel.getCode() + ", "
						+ responseModel.getStatus() + ", " + responseModel.getVersion()));
			} else {
				session.removeAttribute("WAIT_PLAY_RESPONSE");
				session.setAttribute("PLAYING", Boolean.TRUE);

				try {
					if (mediaStreamCallback != null) {
						mediaStreamCallback.onReadyPlay();
					}
				} catch (Exception ex) {
					LogUtil.getLog().error("mediaStreamCallback.onReadyPlay", ex);
				}
			}

		}

		/**
		 * 处理 TEARDOWN 请求的响应
		 * 
		 * @param session
		 * @param responseModel
		 */
		private void handleTEARDOWN(IoSession session, RtspResponseModel responseModel) {
			// A TEARDOWN reply ends the connection through the same stop path as a local stop.
			stop();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o) {
			// Equality and the hash use seq, session id and opType, which lets removeObject(this)
			// find the entry that send registered in the timeout pool.
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			ResponseHandler handler = (ResponseHandler) o;

			if (seq != handler.seq)
				return false;
			if (sessionId != handler.sessionId)
				return false;
			return opType == handler.opType;

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			int result = (int) (seq ^ (seq >>> 32));
			result = 31 * result + (int) (sessionId ^ (sessionId >>> 32));
			result = 31 * result + opType;
			return result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.apache.mina.core.future.IoFutureListener#operationComplete(org.apache.
		 * mina.core.future.IoFuture)
		 */
		@Override
		public void operationComplete(IoFuture ioFuture) {
			// Only a failed write matters here. If the handler was still in the timeout pool, it
			// reports the failure itself. If the pool had already removed it, as after a timeout,
			// only currentHandler is cleared, so the error is not reported twice. The connection
			// is stopped either way.
			if (ioFuture instanceof WriteFuture) {
				WriteFuture writeFuture = (WriteFuture) ioFuture;
				try {
					if (writeFuture.getException() != null) {
						ResponseHandler handler = (ResponseHandler) timeoutObjectPool.removeObject(this);
						if (handler != null) {
							handler.handleException(writeFuture.getException());
						} else {
							currentHandler = null;
						}
					}
				} finally {
					if (writeFuture.getException() != null) {
						stop();
					}
				}
			}
		}

		/**
		 * @param ex
		 */
		protected void handleException(Throwable ex) {
			// This is the failure path for every stage: it clears currentHandler, logs, stops the
			// connection, and finally reports to the callback with opType as the code, so 1 to 4
			// identify OPTIONS through PLAY. Each step sits in a finally block so a throw in one
			// does not skip the next.
			try {
				currentHandler = null;
				LogUtil.getLog().warn("request rstp server error! operation: "
						+ opType + " host:" + host + ":" + port + " --> " + "cause:" + ex.getMessage());
			} finally {
				try {
					stop();
				} finally {
					try {
						if (mediaStreamCallback != null) {
							mediaStreamCallback.onException(
									opType, ex);
						}
					} catch (Exception ex1) {
						LogUtil.getLog().error("mediaStreamCallback.onReadyPlay", ex1);
					}
				}

			}
		}

		/**
		 * Called by the timeout pool when no matching response arrived within the wait that send
		 * registered, which is 6 seconds for every request here. It fails the stage with a
		 * TimeoutException.
		 */
		@Override
		public void onTimeout(Object key, Object value) throws Exception {
			this.handleException(new TimeoutException("wait response timeout!"));
		}
	}

	/**
	 * 发送请求
	 * 
	 * @param session
	 * @param buf
	 * @param handler
	 * @param waitMills
	 */
	private void send(IoSession session, IoBuffer buf, ResponseHandler handler, long waitMills) {
		// A non-positive wait becomes 5 seconds. A missing, disconnected or closing session fails
		// the handler at once.
		if (waitMills <= 0L) {
			waitMills = 5L * 1000L;
		}

		if (session == null || !session.isConnected() || session.isClosing()) {
			handler.handleException(new IOException("session is invalid! unconnected!"));
			return;
		}
		try {
			// The parser is reset, and the handler is registered for timeout and made current,
			// before the write, so a response that arrives quickly still finds its handler. The
			// handler also listens on the write future to catch write failures. Any exception on
			// this path goes through handleException.
			RtspProtocol protocol = (RtspProtocol) session.getAttribute(RtspProtocol.class.getName());
			protocol.reset();
			timeoutObjectPool.addObject(handler, handler, handler, waitMills, TimeUnit.MILLISECONDS);
			currentHandler = handler;
			session.write(buf)
					.addListener(handler);
		} catch (Throwable ex) {
			handler.handleException(ex);
		}
	}
}
