/*
 * Base class for a connection that pushes a camera's live stream to a media server. RTP callbacks
 * from the camera arrive in onHandleRtpData. Once the push connection is up and a push session id
 * exists, the stored SDP is sent once, H.264 payloads are split into frames by H264FrameHelper,
 * and audio payloads are wrapped as they are. Every piece becomes a LiveDataFrame that
 * addLiveDataFrame numbers and queues. Only one doSend is in flight at a time, and
 * sendFrameCallback pulls the next frame when each send completes. Subclasses supply the transport
 * through doConnect, doSend, doRequestPushSessionId, disconnect and doClose, while close tears
 * down the queue, futures and listeners.
 */
package com.brasavo.carpark.p2p.media;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.p2p.media.rtsp.H264Frame;
import com.brasavo.carpark.p2p.media.rtsp.H264FrameHelper;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.communication.protocol.SendCallback;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BasicMediaPushConnection extends CameraConnServiceActionGetter
	implements MediaPushConnection {
	
	/**
	 * Set by onSdp, and sent once as a frame of type 2 ahead of the media data.
	 */
	protected String sdp;//sdp的字符串，用于向视频服务器说明设备信息
	
	protected volatile boolean closed; //连接是否已经关闭
	protected volatile OperationFutureHandler<Boolean> connectHandler; //连接操作的future，此future可用于判断连接是否已经成功
	protected volatile OperationFutureHandler<String> pushSessionIdFutureHandler;
	protected CameraLivePushEntry cameraLivePushEntry;

	/** 保存的是待发送的视频帧信息 */
	protected LinkedList<LiveDataFrame> sendQueue;
	/**
	 * True while a doSend is outstanding; it is read and written under the sendQueue lock, so only
	 * one thread drives sending at a time.
	 */
	protected volatile boolean streamSending = false;
	
	/**
	 * Scratch list filled by H264FrameHelper.findFrame and drained under its own lock in
	 * onHandleH264Data.
	 */
	protected List<H264Frame> h264FrameList = new LinkedList<H264Frame>();
	
	/** 是否已经发送出去了SDP的信息给到媒体服务器 */
	private boolean sendSdp;
	
	/**
	 * 视频的帧索引，每加入一帧递增一次，溢出后从1重新开始计数。
	 */
	private volatile int frameIndex = 0;
	
	/** 发送队列的最大大小（以帧数据为单位），缺使用默认值--(500) */
	protected int maxSendFrameSize;//发送队列元素的最大个数（单位是帧）
	
	/**
	 * Drained by close, so each listener registered before closing is notified once.
	 */
	protected ConcurrentLinkedQueue<CloseListener> closeListeners;

	/**
	 * Implementations must eventually call onCompleted or onException on the callback; otherwise
	 * streamSending stays true and queued frames are never sent.
	 */
	protected abstract void doSend(LiveDataFrame sendFrame, SendCallback callback);

	protected BasicMediaPushConnection(CameraLivePushEntry cameraLivePushEntry) {
		super();
		this.cameraLivePushEntry = cameraLivePushEntry;
		closed = false;
		sendQueue = new LinkedList<LiveDataFrame>();
		// When the queue already holds 500 frames, a new frame is dropped, but it still uses up a
		// frame index.
		maxSendFrameSize = 500;
		this.closeListeners = new ConcurrentLinkedQueue<CloseListener>();
	}
	
	/**
	 * A frame is silently discarded unless the connection is up, not closed, the connect future
	 * holds true and a non-empty push session id exists.
	 */
	protected void addLiveDataFrame(LiveDataFrame frame) {
		if (!isConnected()) {
			return;
		}
		if (this.isClosed()) {
			return;
		}
		if (connectHandler.getResult() == null || 
				!connectHandler.getResult()) {
			//如果尚未连接成功
			return;
		}
		if (getPushSessionId() == null ||
				getPushSessionId().length() == 0) {
			//如果尚未请求到一个PushSessionId
			return;
		}
		LiveDataFrame sendFrame = null;
		synchronized (this.sendQueue) {
			// Incrementing past 2147483647 wraps to a negative value, which is reset to 1, so
			// indices run 1..2147483647 and then restart at 1.
			this.frameIndex++;
			/*
			 * 经过此处以后{@link frameIndex}的值将会一直递增到系统最大值以后归0，
			 * 以保证循环发送帧索引小于2147483647即可
			 */
			if (this.frameIndex < 0) {
				this.frameIndex = 0;
				this.frameIndex++;
			}
			frame.setFrameIndex(this.frameIndex); // 同步帧索引
			// 队列已满时丢弃当前帧
			if (sendQueue.size() < this.maxSendFrameSize) {
				sendQueue.offer(frame);
			}
			// With no send in flight, this thread takes the queue head, which may be an earlier
			// frame rather than the one just added, and becomes the sender; setting the flag
			// inside the lock keeps frames in order.
			if (!this.streamSending) {
				sendFrame = sendQueue.poll();
				if (sendFrame != null) {
					this.streamSending = true;
				}
			}
		}
		// 只有我们在当前线程中获取到了待发送的包，才进行发送
		if (sendFrame != null) {
			// Sending happens outside the lock, so a slow doSend does not block producers from
			// queueing.
			doSend(sendFrame);
		}
	}

	/**
	 * Shared callback that chains sends. Each completion polls the next frame, and an empty queue
	 * clears streamSending so the next addLiveDataFrame starts a new chain. Any send error closes
	 * the whole connection.
	 */
	SendCallback sendFrameCallback = new SendCallback() {
		@Override
		public void onException(Throwable exception) {
			LogUtil.getLog().warn("发送视频流异常！" + exception.getMessage());
			BasicMediaPushConnection.this.close();
		}
		@Override
		public void onCompleted() {
			LiveDataFrame frame = null;
			// Polling and clearing the flag share one lock, so a producer cannot queue a frame in
			// between and find streamSending still true, which would strand that frame.
			synchronized (sendQueue) {
				frame = sendQueue.poll();
				if (frame == null) {
					// 当前队列中已经没有数据需要发送了
					streamSending = false;
				}
			}
			if (frame != null) {
				// 如果当前获取到了数据包，则需要发送当前数据；否则无需做什么
				doSend(frame);
			}
		}
	};

	/**
	 * 执行数据帧的实际发送工作
	 * 
	 * @param sendFrame 要发送的数据帧对象
	 */
	protected void doSend(LiveDataFrame sendFrame) {
		doSend(sendFrame, sendFrameCallback);
	}
	
	@Override
	public OperationFuture<Boolean> connect() {
		// The first call creates the future and starts doConnect; later calls get that same
		// future. The check is repeated inside the lock so that only one thread creates it.
		if (this.connectHandler != null) {
			return this.connectHandler;
		}
		boolean isClosed = false;
		synchronized (this) {
			if (this.connectHandler != null) {
				return this.connectHandler;
			}
			this.connectHandler = ServiceUtil.getServiceContext().createOperationFuture();
			isClosed = this.closed;
		}
		if (isClosed) {
			// Already closed: the future is cancelled and no connection attempt is made.
			this.connectHandler.cancel(true);
		} else {
			doConnect();
		}
		return this.connectHandler;
	}

	protected abstract void doConnect();

	@Override
	public OperationFuture<Boolean> getConnectFuture() {
		return this.connectHandler;
	}

	@Override
	public boolean isClosed() {
		// Checking has a side effect: a closed connection that still reports connected is
		// disconnected here.
		if (this.closed) {
			if (this.isConnected()) {
				this.disconnect();
			}
		}
		return this.closed;
	}

	protected abstract void disconnect();

	@Override
	public void close() {
		// Only the first caller gets past the locked flag change. Each later step has its own try,
		// so a failure in one does not skip the rest.
		if (this.closed) {
			return;
		}
		synchronized (this) {
			if (this.closed) {
				return;
			}
			this.closed = true;
		}
		try {
			synchronized (this.sendQueue) {
				this.sendQueue.clear();
				this.streamSending = false;
			}
		} catch (Throwable error) {
		}
		try {
			this.doClose();
		} catch (Throwable error) {
		}
		try {
			// A future is created even if connect was never called, so after close
			// getConnectFuture returns a cancelled future instead of null.
			if (this.connectHandler == null) {
				synchronized (this) {
					if (this.connectHandler == null) {
						this.connectHandler = ServiceUtil.getServiceContext().createOperationFuture();
					}
				}
			}
			if (!this.connectHandler.isDone()) {
				this.connectHandler.cancel(true);
			}
		} catch (Throwable error) {
		}
		try {
			OperationFutureHandler<String> future = this.pushSessionIdFutureHandler;
			if (future != null) {
				if (!future.isDone()) {
					// A pending session id request fails with an IOException.
					future.setException(new IOException("connection has been closed!"));
				}
			}
		} catch (Throwable error) {
		}
		if (this.closeListeners != null) {
			CloseListener l = null;
			// Each listener is removed as it is called, so it is notified at most once.
			while ((l = this.closeListeners.poll()) != null) {
				try {
					l.onClose(BasicMediaPushConnection.this);
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void addCloseListener(CloseListener l) {
		if (this.isClosed()) {
			if (l != null) {
				l.onClose(this);
			}
		} else {
			if (l != null) {
				this.closeListeners.offer(l);
				// Rechecks after adding, in case close ran in between; whichever of close's poll
				// or this remove takes the listener calls it, so it runs exactly once.
				if (this.isClosed()) {
					if (this.closeListeners.remove(l)) {
						l.onClose(this);
					}
				}
			}
		}
	}
	
	protected abstract void doClose();

	@Override
	public void removeCloseListener(CloseListener l) {
		if (l != null) {
			this.closeListeners.remove(l);
		}
	}

	@Override
	public String getPushHostName() {
		return this.cameraLivePushEntry.getPushHostName();
	}

	@Override
	public String getPushHostAppName() {
		return this.cameraLivePushEntry.getPushHostAppName();
	}

	@Override
	public String getPushHostGroupName() {
		return this.cameraLivePushEntry.getPushHostGroupName();
	}

	@Override
	public String getPushHSeq() {
		return this.cameraLivePushEntry.getPushHSeq();
	}


	@Override
	public void onConnect() {
	}

	@Override
	public void onException(int code, Throwable ex) {
		// Errors are only logged; the connection stays open.
		LogUtil.getLog().info("与摄像机通信错误！操作类型：" + code + ", 原因：" + ex.getMessage() + ".");
	}

	@Override
	public void onDisconnect() {
		try {
			LogUtil.getLog().info("与设备断开连接! 这将关闭与视频服务器连接");
		} finally {
			// The finally block makes sure close runs even if logging throws.
			this.close();
		}
	}

	@Override
	public void onSdp(String sdp) {
		this.sdp = sdp;
	}

	@Override
	public void onReadyPlay() {
		
	}
	
	@Override
	public void onHandleRtpData(int source, int channel, byte[] data, int dataOffset, int dataLength) {
		if (dataLength == 0) {
			return;
		}
		if (!this.isConnected()) {
			return;
		}
		if (this.isClosed()) {
			return;
		}
		if (this.getPushSessionId() == null ||
				this.getPushSessionId().length() == 0) {
			//如果尚未请求到一个PushSessionId
			return;
		}
		// Sent only once a push session id exists, encoded as UTF-8, falling back to the platform
		// default charset if that fails.
		if (!this.sendSdp && this.sdp != null && this.sdp.length() > 0) { //未发送SDP数据，通过sdp字符串向视频服务器说明设备流信息
			LiveDataFrame frame = new LiveDataFrame();
			byte[] vdata = null;
			try {
				vdata = this.sdp.getBytes("UTF-8");
			} catch (Exception error) {
				vdata = this.sdp.getBytes();
			}
			frame.setData(vdata);
			frame.setDataOffset(0);
			frame.setDataLength(vdata.length);
			frame.setFrameType(2); //表示SDP视频帧
			frame.setDataType(0);
			this.addLiveDataFrame(frame);
			this.sendSdp = true;
		}
		
		if (source == 0) { //视频流
			if (channel == 0) { //h.264 video
				byte[] vdata = null;
				// The whole array is reused when it is exactly the payload; otherwise the slice is
				// copied, so the parser always gets a zero-offset array.
				if (dataOffset == 0 && dataLength == data.length) {
					vdata = data;
				} else {
					vdata = new byte[dataLength];
					System.arraycopy(data, dataOffset, vdata, 0, dataLength);
				}
				onHandleH264Data(vdata);
				
			}
		} else if (source == 1) { //音频流
			// Audio is accepted only on source 1, channel 1. The frame references the caller's
			// array with its offset and length, without copying, as type 1 with data type 64;
			// other source and channel pairs are ignored.
			if (channel == 1) {
				LiveDataFrame frame = new LiveDataFrame();
				frame.setData(data);
				frame.setDataOffset(dataOffset);
				frame.setDataLength(dataLength);
				frame.setFrameType(1);
				frame.setDataType(64);
				this.addLiveDataFrame(frame);
			}
		}
		
	}
	
	private void onHandleH264Data(byte[] data) {
		//先将视频数据的真正数据帧分析出来
		if (data == null || data.length == 0) {
			return;
		}
		if (!this.isConnected()) {
			return;
		}
		if (this.isClosed()) {
			return;
		}
		if (this.getPushSessionId() == null ||
				this.getPushSessionId().length() == 0) {
			//如果尚未请求到一个PushSessionId
			return;
		}
		// Whatever frames findFrame leaves in the list are removed as they are queued, so the list
		// is empty again before the lock is released.
		synchronized (this.h264FrameList) {
			List<H264Frame> list = this.h264FrameList;
			H264FrameHelper.findFrame(data, list);
			Iterator<H264Frame> iterator = list.iterator();
			while(iterator.hasNext()) {
				H264Frame frame = iterator.next();
				iterator.remove();
				this.addH264DataFrame(frame);
			}
		}
	}
	
	/**
	 * 添加一个H.264视频流帧，此方法会在本连接接收到属于当前摄像扫描的视频帧数据时调用。
	 * @param h264frame 表示一个H.264视频流帧
	 */
	protected void addH264DataFrame(H264Frame h264frame) {
		if (!this.isConnected()) {
			return;
		}
		if (this.isClosed()) {
			return;
		}
		if (this.getPushSessionId() == null ||
				this.getPushSessionId().length() == 0) {
			//如果尚未请求到一个PushSessionId
			return;
		}
		// Video is sent as frame type 0 with data type 32, sharing the parsed frame's array,
		// offset and length.
		LiveDataFrame frame = new LiveDataFrame();
		frame.setData(h264frame.getData());
		frame.setDataOffset(h264frame.getDataOffset());
		frame.setDataLength(h264frame.getDataLength());
		frame.setFrameType(0); //表示H264视频帧
		frame.setDataType(32);
		this.addLiveDataFrame(frame);
	}
	
	protected abstract void doRequestPushSessionId();

	@Override
	public OperationFuture<String> requestPushSessionId() {
		// Only one request future is ever stored. When closed or not yet connected, a new failed
		// future is returned and not stored, so a later call can still start a real request.
		if (this.pushSessionIdFutureHandler != null) {
			return this.pushSessionIdFutureHandler;
		}
		if (this.isClosed()) {
			OperationFutureHandler<String> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new IOException("连接已关闭"));
			return future;
		}
		if (!this.isConnected()) {
			OperationFutureHandler<String> future = ServiceUtil.getServiceContext().createOperationFuture();
			future.setException(new IOException("还未能连接成功!"));
			return future;
		}
		synchronized (this) {
			if (this.pushSessionIdFutureHandler != null) {
				return this.pushSessionIdFutureHandler;
			}
			this.pushSessionIdFutureHandler = ServiceUtil.getServiceContext().createOperationFuture();
		}
		// Runs outside the lock; the subclass is expected to complete the stored future.
		doRequestPushSessionId();
		return this.pushSessionIdFutureHandler;
	}

	@Override
	public OperationFuture<String> getPushSessionIdFuture() {
		return this.pushSessionIdFutureHandler;
	}

	@Override
	public String getRemoteSignKey() {
		return this.cameraLivePushEntry.getSignKey();
	}
}
