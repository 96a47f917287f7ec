/*
 * Sends requests as text built with the subclass's sign key and crypto, and matches incoming
 * answers to waiting requests through a shared timeout pool under keys the subclass defines. A
 * wait is registered in the pool before its text is sent. An answer or a send failure acts only if
 * it removes the entry itself, so a late or duplicate event finds nothing. Incoming text is
 * parsed, tagged with this connection in its context, and then routed either to a waiting entry or
 * to a registered action. Business work and callbacks run on the subclass's pool, or inline when
 * there is none.
 */
package com.brasavo.framework.transfer;

import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.TimeoutObjectPool;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 以文本消息传输{@link DataProtocol}的双向连接。
 * 命令字以"Result"结尾的消息是应答，按{@link #getWaitResponseKey(DataResponse)}交给等待它的请求；
 * 其他消息是请求，交给{@link ServiceActionManager}中该命令字的{@link ServiceAction}处理，
 * 以{@link ServiceIOResponse}应答命令字加"Result"。子类提供消息的实际发送，并把收到的消息交给{@link #hanldeMessage(String)}。
 */
public abstract class DefaultDataConnection {

	/**
	 * Marks a message as an answer, and is appended to a request's command to build its answer's
	 * command, so "login" is answered as "loginResult".
	 */
	private static final String RESPONSE_SUFFIX = "Result";

	/** 收到的协议帧的context中，本连接的键 */
	public static final String CONTEXT_CONNECTION = "dataConnection";

	/**
	 * 发送一条文本消息
	 */
	public abstract void directSend(String data, SendCallback callback) throws IOException;

	/**
	 * @return 签名秘钥，为null时不签名
	 */
	public abstract String getSignKey();

	/**
	 * @return 数据域加解密器，为null时不加密
	 */
	public abstract TransferCrypto getCrypto();

	/**
	 * @return 保存等待应答的请求的超时池
	 */
	public abstract TimeoutObjectPool getTimeoutObjectPool();

	/**
	 * @return 请求所等待的应答的键
	 */
	protected abstract Object createWaitResponseKey(DataRequest request);

	/**
	 * @return 应答的键，与{@link #createWaitResponseKey(DataRequest)}相等时交给该请求
	 */
	protected abstract Object getWaitResponseKey(DataResponse dataResponse);

	/**
	 * @return 执行业务和回调的线程池，为null时在当前线程执行
	 */
	protected abstract ExecutorService getWorkThreadPool();

	protected abstract OperationFutureHandler<DataResponse> createDefaultOperationFuture();

	protected abstract void exceptionCaught(Throwable ex);

	/**
	 * @return 新的消息id
	 */
	protected abstract String createMsgId(String cmd, Object tag);

	/**
	 * @param msgId 为null时由{@link #createMsgId(String, Object)}生成
	 */
	public DataRequest createDataRequest(String cmd, String msgId, Object data) {
		DataProtocol p = new DataProtocol();
		p.setCmd(cmd);
		// The data is passed as the tag when an id has to be generated.
		p.setMsgId(msgId == null ? createMsgId(cmd, data) : msgId);
		p.setData(data);
		// Each built request gets the current time and a fresh 16-character random nonce.
		p.setTimeMills(String.valueOf(System.currentTimeMillis()));
		p.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
		return p;
	}

	/**
	 * 发送，不等待应答
	 */
	public void send(DataRequest request, SendCallback callback) throws IOException {
		DataProtocol p;
		// A request of another type is rebuilt as a DataProtocol with the same command, id and
		// data, which also gives it a new timestamp and nonce; only DataProtocol builds the send
		// text.
		if (request instanceof DataProtocol) {
			p = (DataProtocol) request;
		} else {
			p = (DataProtocol) createDataRequest(request.getCmd(), request.getMsgId(), request.getData());
		}
		directSend(p.toSendString(getSignKey(), getCrypto()), callback);
	}

	/**
	 * 发送并等待应答
	 *
	 * @param callback 可为null
	 * @return 应答的结果，超时为{@link TimeoutException}
	 */
	public OperationFuture<DataResponse> send(DataRequest request, DataResponseCallback callback, long waitTimeoutMills)
			throws IOException {
		// The subclass supplies a new future for each call, and that future is what the caller
		// receives.
		final WaitEntry entry = new WaitEntry(createDefaultOperationFuture(), callback);
		final Object key = createWaitResponseKey(request);
		// The entry is registered before sending, so an answer that arrives before directSend
		// returns is still matched.
		getTimeoutObjectPool().addObject(key, entry, new TimeoutObjectPool.TimeoutCallback() {
			@Override
			public void onTimeout(Object k, Object value) throws Exception {
				((WaitEntry) value).onWaitTimeout();
			}

			// The timeout handler calls user callbacks, so the pool is asked to run it in a
			// separate thread.
			public boolean isRunInSeparateThreadExeOnTimeout() {
				return true;
			}
		}, waitTimeoutMills, TimeUnit.MILLISECONDS);
		try {
			send(request, new SendCallback() {
				@Override
				public void onSendComplete() {
				}

				@Override
				public void onSendException(Throwable ex) {
					// The failure is reported only by the caller that removes the entry, so a send
					// error after an answer or a timeout has already taken the entry is dropped.
					if (getTimeoutObjectPool().removeObject(key) != null) {
						entry.onException(ex);
					}
				}
			});
		} catch (IOException ex) {
			// A send that fails at once removes the wait without completing the future, and the
			// caller gets the IOException instead.
			getTimeoutObjectPool().removeObject(key);
			throw ex;
		}
		return entry.future;
	}

	/**
	 * 处理收到的一条文本消息
	 */
	public void hanldeMessage(String message) {
		try {
			// Any failure in parsing or dispatch goes to exceptionCaught and is not thrown to the
			// transport that delivered the message.
			DataProtocol protocol = parseReceiveData(message);
			setContext(protocol);
			hanldeReceiveData(protocol);
		} catch (Throwable ex) {
			exceptionCaught(ex);
		}
	}

	protected DataProtocol parseReceiveData(String message) {
		return DataProtocol.parse(message, getSignKey(), getCrypto());
	}

	/**
	 * 在协议帧的context中放入本连接
	 */
	protected void setContext(DataProtocol protocol) {
		protocol.getContext().put(CONTEXT_CONNECTION, this);
	}

	protected void hanldeReceiveData(final DataProtocol protocol) throws IOException {
		String cmd = protocol.getCmd();
		// A message without a command is dropped without an answer.
		if (cmd == null) {
			return;
		}
		if (cmd.endsWith(RESPONSE_SUFFIX)) {
			// Removing the entry claims it, so an answer arriving after the timeout or a duplicate
			// answer finds nothing and is ignored.
			final WaitEntry entry = (WaitEntry) getTimeoutObjectPool().removeObject(getWaitResponseKey(protocol));
			if (entry != null) {
				runWork(() -> entry.onResponse(protocol));
			}
			return;
		}
		// The answer carries the request's msgId, so the peer can match it to its own waiting
		// request.
		final ServiceIOResponse response = new ServiceIOResponse(this, protocol.getMsgId());
		final ServiceAction action = ServiceActionManager.getInstance().getServiceAction(cmd);
		// An unknown command is answered "404" on the receiving thread, without using the work
		// pool.
		if (action == null) {
			ResultResponse res = new ResultResponse();
			res.setResponseCode("404");
			res.setResponseMsg("不支持的请求命令: " + cmd);
			response.doResponse(cmd + RESPONSE_SUFFIX, res);
			return;
		}
		// If the action throws before answering, a "500" result is sent so the peer is not left
		// waiting; isSubmit prevents a second answer when the action already responded.
		runWork(() -> {
			try {
				action.execute(protocol, response);
			} catch (Throwable ex) {
				exceptionCaught(ex);
				if (!response.isSubmit()) {
					try {
						response.doResponse(protocol.getCmd() + RESPONSE_SUFFIX, new ResultResponseMap("500", "服务器内部错误"));
					} catch (Throwable ex1) {
						exceptionCaught(ex1);
					}
				}
			}
		});
	}

	private void runWork(Runnable r) {
		ExecutorService pool = getWorkThreadPool();
		if (pool != null) {
			try {
				// If the pool refuses the task, the work runs on the calling thread instead of
				// being lost.
				pool.execute(r);
				return;
			} catch (Exception ex) {
			}
		}
		r.run();
	}

	/**
	 * 一个等待应答的请求
	 */
	private class WaitEntry {
		private final OperationFutureHandler<DataResponse> future;
		private final DataResponseCallback callback;

		private WaitEntry(OperationFutureHandler<DataResponse> future, DataResponseCallback callback) {
			this.future = future;
			this.callback = callback;
		}

		private void onResponse(DataResponse response) {
			// The future is completed before the callback, so its result is set even if the
			// callback throws; exceptions from the callback go to exceptionCaught.
			future.setResult(response);
			if (callback != null) {
				try {
					callback.onResponse(response);
				} catch (Throwable ex) {
					exceptionCaught(ex);
				}
			}
		}

		private void onWaitTimeout() {
			future.setException(new TimeoutException("wait response timeout!"));
			if (callback != null) {
				callback.onWaitTimeout();
			}
		}

		private void onException(Throwable ex) {
			future.setException(ex);
			if (callback != null) {
				callback.onException(ex);
			}
		}
	}

}
