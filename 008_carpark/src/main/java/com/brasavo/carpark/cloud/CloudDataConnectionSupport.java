package com.brasavo.carpark.cloud;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.transfer.AbstractIOResponse;
import com.brasavo.framework.transfer.IOResponse;
import com.brasavo.framework.transfer.ResultResponseMap;

/**
 * What the cloud data connections share: the first frame from the cloud is the answer to the
 * connect request and goes to {@link CloudConnectionContext#handleConnectMessage}; after it, a
 * frame whose command ends with the response flag answers a frame sent (matched by message id),
 * any other is a request that the context's {@link CloudServiceAction} for its command answers
 * (a command with none is answered 404; an answer that is an {@link OperationFuture} is sent once it
 * completes).
 * Frames are signed with the connection's key and encrypted with the context's crypto.
 */
abstract class CloudDataConnectionSupport implements CloudDataConnection {

	protected final CloudConnectionContext context;
	private final String id;
	private final String signKey;
	private final Map<String, CloudDataResponseCallback> waiting = new ConcurrentHashMap<String, CloudDataResponseCallback>();
	protected volatile boolean connected;
	protected volatile boolean destroyed;
	protected volatile boolean started;
	private volatile long activTimeMills;

	protected CloudDataConnectionSupport(CloudConnectionContext context, String id, String signKey) {
		this.context = context;
		this.id = id;
		this.signKey = signKey;
	}

	/**
	 * Sends one text frame to the cloud.
	 */
	protected abstract void sendText(String text) throws IOException;

	@Override
	public void send(CloudDataProtocol protocol, final CloudDataResponseCallback responseCallback, long failureTimeMills) {
		if (!connected || destroyed) {
			if (responseCallback != null)
				responseCallback.onException(new IOException("send error! not connect cloud server!"));
			return;
		}
		final String msgId = protocol.getMsgId();
		if (responseCallback != null && msgId != null) {
			waiting.put(msgId, responseCallback);
			ServiceUtil.getServiceContext().delay(new JobTask() {
				@Override
				protected void doRun() throws Exception {
					if (waiting.remove(msgId, responseCallback))
						responseCallback.onWaitTimeout();
				}
			}, failureTimeMills > 0 ? failureTimeMills : 30000L, TimeUnit.MILLISECONDS);
		}
		try {
			sendText(protocol.toSendString(signKey, context.getTransferCrypto()));
		} catch (Exception ex) {
			if (msgId != null && responseCallback != null && waiting.remove(msgId, responseCallback))
				responseCallback.onException(ex);
		}
	}

	/**
	 * Handles one text frame from the cloud.
	 */
	protected void onText(String text) {
		if (destroyed || text == null || text.length() == 0)
			return;
		updateActiveState();
		if (!connected) {
			if (context.handleConnectMessage(text, this)) {
				connected = true;
			} else {
				destroy();
			}
			return;
		}
		final CloudDataProtocol protocol;
		try {
			protocol = CloudDataProtocol.parse(text, signKey, context.getTransferCrypto(),
					context.getCloudReceiveClassManager());
		} catch (ParseException ex) {
			ServiceLog.getLog().warn("云端数据无法解析: " + ex.getMessage());
			return;
		}
		String responseEndFlag = context.getResponseEndFlag();
		if (responseEndFlag != null && protocol.getCmd().endsWith(responseEndFlag)) {
			CloudDataResponseCallback callback = waiting.remove(protocol.getMsgId());
			if (callback != null) {
				try {
					callback.onResponse(protocol);
				} catch (Exception ex) {
					ServiceLog.getLog().warn("处理云端应答异常: " + protocol.getCmd(), ex);
				}
			}
			return;
		}
		CloudServiceAction action = context.getCloudServiceAction(protocol.getCmd());
		IOResponse ioResponse = new AbstractIOResponse() {
			@Override
			protected void send(String cmd, Object data) throws IOException {
				CloudDataProtocol response = new CloudDataProtocol();
				response.setId(protocol.getId());
				response.setName(protocol.getName());
				response.setCmd(cmd);
				response.setMsgId(protocol.getMsgId());
				response.setNonce(protocol.getNonce());
				response.setData(data);
				sendText(response.toSendString(signKey, context.getTransferCrypto()));
			}

			@Override
			protected void sendFailed(String cmd, Throwable ex) {
				ServiceLog.getLog().warn("Response: " + cmd + ", Excption!" + ex.getMessage());
			}
		};
		try {
			if (action == null) {
				ioResponse.doResponse(protocol.getCmd() + responseEndFlag,
						new ResultResponseMap("404", "不支持的请求命令: " + protocol.getCmd() + ", 此服务不授支持！"));
			} else {
				action.execute(protocol, ioResponse);
			}
		} catch (Exception ex) {
			ServiceLog.getLog().warn("处理云端请求异常: " + protocol.getCmd(), ex);
		}
	}

	/**
	 * 记录连接的最后活动时间
	 */
	public void updateActiveState() {
		activTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
	}

	public long getActivTimeMills() {
		return activTimeMills;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getSignKey() {
		return signKey;
	}

	@Override
	public boolean isDestroy() {
		return destroyed;
	}

	@Override
	public boolean isConnected() {
		return connected && !destroyed;
	}

	@Override
	public boolean isStarted() {
		return started && !destroyed;
	}

	@Override
	public void start() {
		started = true;
	}

	/**
	 * Ends the waits of the frames sent.
	 */
	@Override
	public void destroy() {
		destroyed = true;
		connected = false;
		for (String msgId : waiting.keySet()) {
			CloudDataResponseCallback callback = waiting.remove(msgId);
			if (callback != null)
				callback.onException(new IOException("cloud connection closed"));
		}
	}
}
