/*
 * Decodes a byte stream from a camera TCP connection into packages, each a 32-byte header of eight
 * 4-byte fields plus an optional body, and encodes packages back into send buffers. parse is a
 * byte-by-byte state machine whose partial progress lives in instance fields, so a frame may span
 * several IoBuffer chunks. A frame opened by the bytes 0x7E 0x5A is a fragment that must close
 * with 0x5A 0x7E. Fragments are queued in spiltPackegeMap under a key built from their header
 * until the end fragment arrives; their bodies are then merged into one package for the handler.
 * Unmarked frames are handed to the handler as soon as their last byte arrives. Because the state
 * belongs to one byte stream, an instance must only be fed bytes from a single stream.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Holds no static state, so each stream gets its own instance; the constructor only sets the log
 * prefix.
 */
public class IceCameraTcpProtocol {

	public final static int ICE_CONTROL_TYPE_VDR_REQUEST_ALARM_DATA = 0x1007;

	public final static int ICE_CONTROL_TYPE_VDR_REQUEST_ALARM_DATA_RSP = 0x1008;
	// 查询实时报警数据(无图)
	public final static int ICE_CONTROL_TYPE_VDR_REQUEST_ALARM1_DATA = 0x1047;
	// 回应实时报警数据(无图)
	public final static int ICE_CONTROL_TYPE_VDR_REQUEST_ALARM1_DATA_NO_PIC_RSP = 0x1048;
	// 带密码获取实时报警数据
	public final static int REQUEST_ALARM_DATA_WITH_PWD = 0x1041;
	// 密码错误
	public final static int PWD_ERROR = 0xA00A0005;
	// 带密码获取实时报警数据的回应
	public final static int REQUEST_ALARM_DATA_WITH_PWD_RSP = 0x1042;
	// 回应实时事件(VLPR)
	public final static int ICE_EVENT_TYPE_VLPR_EVENT = 0x2002;
	// 事件确认
	public final static int ICE_EVENT_TYPE_ACK_RSP = 0x100F;
	// RS485数据事件
	public final static int ICE_RS485_DATA_EVENT = 0x2100;
	// RS232数据事件
	public final static int ICE_RS232_DATA_EVENT = 0x20FF;
	// 等待包头包长
	private static final int WAIT_PACKAGELEN = 0;
	// 等待包头类型
	private static final int WAIT_TYPE = 1;
	// 等待包头状态
	private static final int WAIT_STATUS = 2;
	// 等待包头通道
	private static final int WAIT_CHANNEL = 3;
	// 等待包头时间
	private static final int WAIT_TIME = 4;
	// 等待包头日期
	private static final int WAIT_DATE = 5;
	// 等待包头ID
	private static final int WAIT_ID = 6;
	// 等待包头等级
	private static final int WAIT_LEVEL = 7;
	// 等待包体
	private static final int WAIT_BODYDATA = 8;
	// 等待开始标志
	private static final int WAIT_BEGIN = 9;
	// 等待结束标志1
	private static final int WAIT_END1 = 10;
	// 等待结束标志2
	private static final int WAIT_END2 = 11;
	// 报文BEGIN，END标志
	private static final byte V_7E = (byte) 0x7E;
	/**
	 * Second marker byte: a fragment begins with 0x7E 0x5A and ends with 0x5A 0x7E.
	 */
	private static final byte V_5A = (byte) 0x5A;
	// 数据包最大长度
	private static final int MAXDATALEN = 5 * 1024 * 1024;
	// 最大等待超时
	private static final int MAX_WAIT_TIMEOUT_MILLS = 1000 * 5;
	// 包头长度
	private static final int HEAD_LENGTH = 32;
	// 日志前缀
	private String logName;

	/**
	 * Scratch buffer reused for every 4-byte header field; headBytesIndex counts how many of its
	 * bytes are filled.
	 */
	private byte[] headBytes = new byte[4];
	private volatile int headBytesIndex = 0;
	/**
	 * Package being assembled; null between frames, set once the length field is complete.
	 */
	private volatile IceCameraPackage framePackage;
	/**
	 * Current parser state, one of the WAIT_ constants; it decides how the next byte is used.
	 */
	private volatile int state = WAIT_PACKAGELEN;
	/**
	 * Time the first byte of the current frame arrived; 0 means no frame is in progress, which
	 * disables the timeout check in parse.
	 */
	private volatile long revPackLenMills;
	private volatile int bodyDataIndex;
	/**
	 * Body buffer sized exactly to the body length from the length field; bodyDataIndex is the
	 * next write position.
	 */
	private volatile byte[] bodyData;
	/**
	 * True after a 0x7E 0x5A opener; it makes the parser expect the closing marker and route the
	 * frame through fragment reassembly instead of handing it over at once.
	 */
	private volatile boolean splitFrame;
	/**
	 * Pending fragment queues keyed by SplitKey; touched only from parse and checkSpiltPackegeMap,
	 * so all access happens under the parse lock.
	 */
	private final Map<SplitKey, IceCameraPackageQueue> spiltPackegeMap = new HashMap<SplitKey, IceCameraPackageQueue>();

	/**
	 * Identifies one fragmented message by type, channel, time, date and level. Id and status are
	 * left out because id rises by one per fragment and status carries the first and last flags,
	 * so every fragment of a message maps to the same key.
	 */
	private static class SplitKey {
		private int headType;
		private int headChannel;
		private int headTime;
		private int headDate;
		private int headLevel;

		public SplitKey(IceCameraPackage pkg){
			headType = pkg.headType;
			headChannel = pkg.headChannel;
			headTime = pkg.headTime;
			headDate = pkg.headDate;
			headLevel = pkg.headLevel;
		}

		/**
		 * Combines exactly the fields compared in equals, so equal keys always hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + headChannel;
			result = prime * result + headDate;
			result = prime * result + headLevel;
			result = prime * result + headTime;
			result = prime * result + headType;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SplitKey other = (SplitKey) obj;
			if (headChannel != other.headChannel)
				return false;
			if (headDate != other.headDate)
				return false;
			if (headLevel != other.headLevel)
				return false;
			if (headTime != other.headTime)
				return false;
			if (headType != other.headType)
				return false;
			return true;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("SplitKey [headType=");
			builder.append(headType);
			builder.append(", headChannel=");
			builder.append(headChannel);
			builder.append(", headTime=");
			builder.append(headTime);
			builder.append(", headDate=");
			builder.append(headDate);
			builder.append(", headLevel=");
			builder.append(headLevel);
			builder.append("]");
			return builder.toString();
		}

	}

	/**
	 * Fragment queue; createMills marks when the first fragment arrived, for the 10-second expiry,
	 * and bufSize is the running sum of body lengths used to size the merged body.
	 */
	private static class IceCameraPackageQueue extends LinkedList<IceCameraPackage>{

		private static final long serialVersionUID = 1L;
		private long createMills = ServiceUtil.getServiceContext().currentTimeMillis();
		private int bufSize = 0;

		public IceCameraPackageQueue() {
		}

	}

	/**
	 * Callback for each complete package; parse catches and logs any exception it throws, so a
	 * failing handler never stops parsing of later bytes.
	 */
	public static interface IceCameraPackageHandler {
		void handlerPackage(IceCameraPackage pkg, Object attach) throws Exception;
	}

	/**
	 * Header fields appear in the order they are read and written on the wire; the body is a slice
	 * described by array, offset and length.
	 */
	public static class IceCameraPackage {

		private int headAndBodylen;
		private int headType;
		private int headStatus;
		private int headChannel;
		private int headTime;
		private int headDate;
		private int headId;
		private int headLevel;

		/**
		 * Only bodyDataLen bytes starting at bodyDataOffset count; both the merge in parse and
		 * toSendBuf read just that slice.
		 */
		private byte[] bodyData;
		private int bodyDataOffset;
		private int bodyDataLen;

		/* 当前数据包是否是一个拆分数据包 */
		private boolean spiltDataFrame;
		/* 当前拆包数量：只有当拆包全部接收完成后才有意义 */
		private int spiltDataFrameCount;

		public IceCameraPackage() {
		}

		public int getHeadAndBodylen() {
			return headAndBodylen;
		}

		public void setHeadAndBodylen(int headAndBodylen) {
			this.headAndBodylen = headAndBodylen;
		}

		public int getHeadType() {
			return headType;
		}

		public void setHeadType(int headType) {
			this.headType = headType;
		}

		public int getHeadStatus() {
			return headStatus;
		}

		public void setHeadStatus(int headStatus) {
			this.headStatus = headStatus;
		}

		public int getHeadChannel() {
			return headChannel;
		}

		public void setHeadChannel(int headChannel) {
			this.headChannel = headChannel;
		}

		public int getHeadTime() {
			return headTime;
		}

		public void setHeadTime(int headTime) {
			this.headTime = headTime;
		}

		public int getHeadDate() {
			return headDate;
		}

		public void setHeadDate(int headDate) {
			this.headDate = headDate;
		}

		public int getHeadId() {
			return headId;
		}

		public void setHeadId(int headId) {
			this.headId = headId;
		}

		public int getHeadLevel() {
			return headLevel;
		}

		public void setHeadLevel(int headLevel) {
			this.headLevel = headLevel;
		}

		public byte[] getBodyData() {
			return bodyData;
		}

		public void setBodyData(byte[] bodyData) {
			this.bodyData = bodyData;
		}

		public int getBodyDataOffset() {
			return bodyDataOffset;
		}

		public void setBodyDataOffset(int bodyDataOffset) {
			this.bodyDataOffset = bodyDataOffset;
		}

		public int getBodyDataLen() {
			return bodyDataLen;
		}

		public void setBodyDataLen(int bodyDataLen) {
			this.bodyDataLen = bodyDataLen;
		}

		public boolean isSpiltDataFrame() {
			return spiltDataFrame;
		}

		public void setSpiltDataFrame(boolean spiltDataFrame) {
			this.spiltDataFrame = spiltDataFrame;
		}

		public int getSpiltDataFrameCount() {
			return spiltDataFrameCount;
		}

		public void setSpiltDataFrameCount(int spiltDataFrameCount) {
			this.spiltDataFrameCount = spiltDataFrameCount;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("IceCameraPackage [headAndBodylen=");
			builder.append(headAndBodylen);
			builder.append(", headType=");
			builder.append(headType);
			builder.append(", headStatus=");
			builder.append(headStatus);
			builder.append(", headChannel=");
			builder.append(headChannel);
			builder.append(", headTime=");
			builder.append(headTime);
			builder.append(", headDate=");
			builder.append(headDate);
			builder.append(", headId=");
			builder.append(headId);
			builder.append(", headLevel=");
			builder.append(headLevel);
			builder.append(", bodyDataOffset=");
			builder.append(bodyDataOffset);
			builder.append(", bodyDataLen=");
			builder.append(bodyDataLen);
			builder.append(", spiltDataFrame=");
			builder.append(spiltDataFrame);
			builder.append(", spiltDataFrameCount=");
			builder.append(spiltDataFrameCount);
			builder.append("]");
			return builder.toString();
		}

	}

	/**
	 * Resets per-frame state so the next byte is read as the start of a length field.
	 * spiltPackegeMap is left alone, so queued fragments survive a reset; callers copy
	 * framePackage first because it is set to null here.
	 */
	private void clear() {
		this.headBytesIndex = 0;
		this.revPackLenMills = 0;
		this.state = WAIT_PACKAGELEN;
		this.bodyData = null;
		this.framePackage = null;
		this.bodyDataIndex = 0;
		this.splitFrame = false;
	}

	/**
	 * Removes queues that are null, have a null key, or were created more than 10000 ms ago, and
	 * logs how many fragments each dropped queue held. It runs only while fragments are being
	 * processed, so stale queues stay until more fragment traffic arrives.
	 */
	private void checkSpiltPackegeMap() {
		if (spiltPackegeMap.isEmpty()) {
			return;
		}
		final long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
		for (Iterator<Map.Entry<SplitKey, IceCameraPackageQueue>> it = spiltPackegeMap
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<SplitKey, IceCameraPackageQueue> entry = it.next();
			if (entry.getValue() == null) {
				it.remove();
			}else if (entry.getKey() == null) {
				it.remove();
			} else {
				// Example: a queue created at 1000 ms is removed on a check at 11001 ms, but kept
				// on a check at 11000 ms.
				if (nowMills - entry.getValue().createMills > 10000) {
					it.remove();
					ServiceLog
							.getLog()
							.warn(this.logName
									+ ": Waiting for the end frame to time out, which will remove all packets that have been received before and discard the number of packets"
									+ entry.getValue().size() + ", Package key: " + entry.getKey());
				}
			}
		}
	}

	/**
	 * Feeds every remaining byte of buf through the state machine and calls handler for each
	 * finished package, possibly several per call or none if the frame is still incomplete. Each
	 * failure log is printed at most once per call through the logged flag.
	 */
	public synchronized void parse(IoBuffer buf, IceCameraPackageHandler handler, Object attach) {
		if (buf == null) {
			return;
		}
		boolean logged = false;
		// Timeout is checked only on entry: if the current frame started more than 5000 ms before
		// this chunk arrived, its partial data is thrown away before the new bytes are read.
		if (this.revPackLenMills != 0) {
			final long revMills = ServiceUtil.getServiceContext()
					.currentTimeMillis();
			// drop buffer
			if (revMills - this.revPackLenMills > MAX_WAIT_TIMEOUT_MILLS) {
				clear();
				ServiceLog
						.getLog()
						.warn(this.logName
								+ ": Data parsing error! Data loss occurred! Waiting for a complete datagram for more than "
								+ MAX_WAIT_TIMEOUT_MILLS
								+ " ms will discard previously received data");
			}
		}

		// Each branch consumes the current byte and ends with continue, so exactly one state
		// handles each byte.
		while (buf.hasRemaining()) {

			// 获取数据
			byte current = buf.get();

			if (this.state == WAIT_PACKAGELEN) {

				// Only the first byte of a new, unmarked frame may be a 0x7E opener; inside a
				// fragment, after 0x7E 0x5A, that byte is always treated as length data.
				if (this.headBytesIndex == 0 && splitFrame == false) {

					this.revPackLenMills = ServiceUtil.getServiceContext()
							.currentTimeMillis();

					if (current == V_7E) {
						this.state = WAIT_BEGIN;
						continue;
					}
				}

				// Length bytes accumulate until four are collected, including any 0x7E byte copied
				// back by the WAIT_BEGIN branch.
				this.headBytes[this.headBytesIndex++] = current;

				if (this.headBytesIndex == this.headBytes.length) {

					int packLen = bytesToInt(headBytes, 0);

					// Frames longer than 5 * 1024 * 1024 = 5242880 bytes are rejected; after the
					// reset, the next byte is read as the start of a new length field.
					if (packLen > MAXDATALEN) {
						clear();
						if (!logged) {
							logged = true;
							ServiceLog.getLog().warn(
									this.logName
											+ ": Data length error! The data length is too large: "
											+ packLen);
						}
						continue;
					}

					// A length below 32 cannot hold the header itself, so the frame is dropped in
					// the same way.
					if (packLen < HEAD_LENGTH) {
						clear();
						if (!logged) {
							logged = true;
							ServiceLog
									.getLog()
									.warn(this.logName
											+ ": Data length error! The data length is less than"
											+ HEAD_LENGTH + ", datalength: "
											+ packLen);
						}
						continue;
					}

					this.framePackage = new IceCameraPackage();
					this.framePackage.setHeadAndBodylen(packLen);

					this.bodyDataIndex = 0;

					// The length counts header plus body; for example a length of 40 gives an
					// 8-byte body. A length of exactly 32 leaves the body length at 0.
					if (packLen > HEAD_LENGTH) {
						this.framePackage.setBodyDataLen(packLen - HEAD_LENGTH);
					}

					this.headBytesIndex = 0;
					this.state = WAIT_TYPE;
				}

				continue;
			}

			// The remaining seven header fields are read the same way, four bytes each, in the
			// order type, status, channel, time, date, id, level.
			if (this.state == WAIT_TYPE) {

				this.headBytes[this.headBytesIndex++] = current;

				if (this.headBytesIndex == this.headBytes.length) {
					this.framePackage.setHeadType(bytesToInt(this.headBytes, 0));
					this.headBytesIndex = 0;
					this.state = WAIT_STATUS;
				}

				continue;
			}

			if (this.state == WAIT_STATUS) {

				this.headBytes[this.headBytesIndex++] = current;

				if (this.headBytesIndex == this.headBytes.length) {
					this.framePackage.setHeadStatus(bytesToInt(this.headBytes,
							0));
					this.headBytesIndex = 0;
					this.state = WAIT_CHANNEL;
				}

				continue;
			}

			if (this.state == WAIT_CHANNEL) {

				this.headBytes[this.headBytesIndex++] = current;

				if (this.headBytesIndex == this.headBytes.length) {
					this.framePackage.setHeadChannel(bytesToInt(
							this.headBytes, 0));
					this.headBytesIndex = 0;
					this.state = WAIT_TIME;
				}

				continue;
			}

			if (this.state == WAIT_TIME) {

				this.headBytes[this.headBytesIndex++] = current;

				if (this.headBytesIndex == this.headBytes.length) {
					this.framePackage.setHeadTime(bytesToInt(this.headBytes, 0));
					this.headBytesIndex = 0;
					this.state = WAIT_DATE;
				}

				continue;
			}

			if (this.state == WAIT_DATE) {

				this.headBytes[this.headBytesIndex++] = current;

				if (this.headBytesIndex == this.headBytes.length) {
					this.framePackage.setHeadDate(bytesToInt(this.headBytes, 0));
					this.headBytesIndex = 0;
					this.state = WAIT_ID;
				}

				continue;
			}

			if (this.state == WAIT_ID) {

				this.headBytes[this.headBytesIndex++] = current;

				if (this.headBytesIndex == this.headBytes.length) {
					this.framePackage.setHeadId(bytesToInt(this.headBytes, 0));
					this.headBytesIndex = 0;
					this.state = WAIT_LEVEL;
				}

				continue;
			}

			if (this.state == WAIT_LEVEL) {

				this.headBytes[this.headBytesIndex++] = current;

				if (this.headBytesIndex == this.headBytes.length) {
					this.framePackage.setHeadLevel(bytesToInt(this.headBytes,
							0));

					// The level field is the last header field, so the body length decides whether
					// body bytes follow or the frame is complete now.
					if (this.framePackage.getBodyDataLen() > 0) {
						this.bodyData = new byte[this.framePackage.getBodyDataLen()];
						this.framePackage.setBodyData(this.bodyData);
						this.bodyDataIndex = 0;
						this.framePackage.setBodyDataOffset(0);
						this.headBytesIndex = 0;
						this.state = WAIT_BODYDATA;
					} else {
						// 无包体数据
						if (this.splitFrame) {
							// A fragment with an empty body must still consume the two closing
							// marker bytes before it counts as received.
							this.state = WAIT_END1;
						} else {
							// The package is kept in a local before clear nulls framePackage; the
							// handler is called after the reset, so a handler exception cannot
							// leave the parser mid-frame.
							IceCameraPackage pkg = this.framePackage;
							clear();
							try {
								if (handler != null) {
									handler.handlerPackage(pkg, attach);
								}
							} catch (Exception ex) {
								ServiceLog
										.getLog()
										.warn(this.logName
												+ ": Handling application data exception: "
												+ ex.getMessage(), ex);
							}
						}
					}
				}

				continue;
			}

			if (this.state == WAIT_BODYDATA) {

				// bodyData was allocated to the exact body length, so the frame ends when the
				// index reaches the array length.
				this.bodyData[this.bodyDataIndex++] = current;

				if (this.bodyDataIndex == this.bodyData.length) {

					if (this.splitFrame) {
						this.state = WAIT_END1;
					} else {
						IceCameraPackage pkg = this.framePackage;
						clear();
						try {
							if (handler != null) {
								handler.handlerPackage(pkg, attach);
							}
						} catch (Exception ex) {
							ServiceLog
									.getLog()
									.warn(this.logName
											+ ": Handling application data exception: "
											+ ex.getMessage(), ex);
						}
					}
				}

				continue;
			}

			// After a 0x7E, a 0x5A means a fragment opener. Any other byte means the 0x7E was the
			// first length byte, so both bytes are stored as length bytes 0 and 1 and length
			// reading goes on from index 2.
			if (this.state == WAIT_BEGIN) {
				if(current == V_5A){
					splitFrame = true;
				}else{
					this.headBytes[this.headBytesIndex++] = V_7E;
					this.headBytes[this.headBytesIndex++] = current;
				}
				this.state = WAIT_PACKAGELEN;
				continue;
			}

			// The first closing byte must be 0x5A; anything else drops the frame and parsing
			// resumes at a new length field.
			if (this.state == WAIT_END1) {
				if (current == V_5A) {
					this.state = WAIT_END2;
				} else {
					clear();
					if (!logged) {
						logged = true;
						ServiceLog.getLog().warn(this.logName
								+ ": Unpacking end flag error: expected: "
								+ V_5A + ", but: " + current);
					}
				}
				continue;
			}

			// Once 0x7E completes the closing marker, the fragment is sorted by its status bits:
			// 0x80 marks the first fragment and 0x40 the last.
			if (this.state == WAIT_END2) {
				if (current == V_7E) {

					IceCameraPackage pkg = this.framePackage;
					clear();
					SplitKey splitKey = new SplitKey(pkg);

					boolean isfirst = (pkg.getHeadStatus() & 0x80) == 0x80;
					boolean isend = (pkg.getHeadStatus() & 0x40) == 0x40;

					// A fragment that is both first and last is a whole message: it is delivered
					// with a count of 1, and any older queue under the same key is discarded.
					if (isfirst && isend) {
						pkg.setSpiltDataFrame(true);
						pkg.setSpiltDataFrameCount(1);
						spiltPackegeMap.remove(splitKey);
						checkSpiltPackegeMap();
						try {
							if (handler != null) {
								handler.handlerPackage(pkg, attach);
							}
						} catch (Exception ex) {
							ServiceLog
									.getLog()
									.warn(this.logName
											+ ": Handling application data exception: "
											+ ex.getMessage(), ex);
						}
						continue;
					}

					// A first fragment always starts a new queue; put replaces any unfinished
					// queue with the same key, and those fragments are lost.
					if (isfirst) {
						checkSpiltPackegeMap();
						IceCameraPackageQueue queue = new IceCameraPackageQueue();
						queue.offerLast(pkg);
						queue.bufSize += pkg.getBodyDataLen();
						spiltPackegeMap.put(splitKey,
								queue);
						continue;
					}

					// The last fragment takes its queue out of the map, while middle fragments
					// leave it there for the fragments still to come.
					IceCameraPackageQueue queue;
					if(isend){
						queue = spiltPackegeMap.remove(splitKey);
					}else{
						queue = spiltPackegeMap.get(splitKey);
					}
					checkSpiltPackegeMap();

					// No queue means the first fragment never arrived, or its queue expired or was
					// dropped, so this fragment is discarded.
					if (queue == null) {
						ServiceLog
								.getLog()
								.warn(this.logName
										+ ": The cache queue corresponding to the packet cannot be found, which may be caused by network delay, waiting timeout, or packet loss, packet: "
										+ pkg);
						continue;
					}

					IceCameraPackage lastPkg = queue.peekLast();

					// An empty queue has no fragment to check the id against; the queue is removed
					// and this fragment is dropped.
					if (lastPkg == null) {
						if (!isend) {
							spiltPackegeMap.remove(splitKey);
						}
						ServiceLog
								.getLog()
								.warn(this.logName
										+ ": Unable to find the multi packet start frame index, which may be caused by network delay and waiting timeout, and the packet will be discarded, packet: "
										+ pkg);
						continue;
					}

					// Fragment ids must be consecutive: after id 5 only id 6 is accepted. On a gap
					// the whole queue is discarded together with this fragment.
					if (lastPkg.headId + 1 != pkg.headId) {
						String sm = "";
						if (!isend) {
							spiltPackegeMap.remove(splitKey);
							sm = ", And subsequently receive index packets corresponding to this type";
						}
						ServiceLog
								.getLog()
								.warn(this.logName
										+ ": Packet loss, expected frame index: "
										+ (lastPkg.headId + 1)
										+ ", but the received frame index is "
										+ pkg.headId
										+ ", This will discard "
										+ queue.size()
										+ " packets and this packet "
										+ sm
										+ " that have been received before.  this packet: "
										+ pkg);
						continue;
					}

					// The merged body is capped at 5242880 - 32 = 5242848 bytes so the merged
					// package with its header stays within the single-frame limit; the logged
					// total is computed as a long so it cannot overflow.
					if (queue.bufSize + pkg.getBodyDataLen() > MAXDATALEN - HEAD_LENGTH) {
						if (!isend) {
							spiltPackegeMap.remove(splitKey);
						}
						ServiceLog
								.getLog()
								.warn(this.logName
										+ ": Data length error! The merged data length is too large: "
										+ ((long) queue.bufSize + pkg.getBodyDataLen() + HEAD_LENGTH)
										+ ", This will discard "
										+ queue.size()
										+ " packets and this packet that have been received before.  this packet: "
										+ pkg);
						continue;
					}

					// Middle fragments stop here after being queued; only the last fragment goes
					// on to the merge.
					queue.offerLast(pkg);
					queue.bufSize += pkg.getBodyDataLen();

					if (!isend) {
						continue;
					}

					// begin merge
					byte[] bufdata = new byte[queue.bufSize];
					int bufIndex = 0;
					int frameCount = queue.size();
					IceCameraPackage splitPkg;
					while ((splitPkg = queue.poll()) != null) {
						if (splitPkg.getBodyData() != null
								&& splitPkg.getBodyDataLen() > 0) {
							System.arraycopy(splitPkg.getBodyData(),
									splitPkg.getBodyDataOffset(), bufdata,
									bufIndex, splitPkg.getBodyDataLen());
							bufIndex += splitPkg.getBodyDataLen();
						}
					}
					pkg.setBodyDataOffset(0);
					pkg.setBodyDataLen(bufdata.length);
					pkg.setBodyData(bufdata);
					pkg.setHeadAndBodylen(pkg.getBodyDataLen() + HEAD_LENGTH);
					pkg.setSpiltDataFrame(true);
					pkg.setSpiltDataFrameCount(frameCount);
					// end merge
					try {
						if (handler != null) {
							handler.handlerPackage(pkg, attach);
						}
					} catch (Exception ex) {
						ServiceLog
								.getLog()
								.warn(this.logName
										+ ": Handling application data exception: "
										+ ex.getMessage(), ex);
					}

				} else {
					// A wrong second closing byte drops the frame and logs at most once per call,
					// like the first closing byte.
					clear();
					if (!logged) {
						logged = true;
						ServiceLog.getLog().warn(this.logName
								+ ": Unpacking end flag error: expected: "
								+ V_7E + ", but: " + current);
					}
				}
				continue;
			}
		}
	}

	/**
	 * Convert To Send Buffer
	 * 
	 * @param pkg
	 * @return
	 */
	public static IoBuffer toSendBuf(IceCameraPackage pkg) {

		// The length field is always recomputed as 32 plus the body length and stored back into
		// pkg, so any earlier headAndBodylen is ignored; a 10-byte body gives 42.
		int len = HEAD_LENGTH + pkg.getBodyDataLen();
		pkg.setHeadAndBodylen(len);

		IoBuffer buf = IoBuffer.allocate(len);

		// Header fields are written in the same order parse reads them. No 0x7E 0x5A markers are
		// added, so the result is an unmarked frame.
		putInt(buf, len);

		putInt(buf, pkg.getHeadType());

		putInt(buf, pkg.getHeadStatus());

		putInt(buf, pkg.getHeadChannel());

		putInt(buf, pkg.getHeadTime());

		putInt(buf, pkg.getHeadDate());

		putInt(buf, pkg.getHeadId());

		putInt(buf, pkg.getHeadLevel());

		if (pkg.getBodyDataLen() > 0) {
			buf.put(pkg.getBodyData(), pkg.getBodyDataOffset(),
					pkg.getBodyDataLen());
		}

		// flip sets the limit to the bytes written and the position to 0, so the buffer is ready
		// to be read or sent.
		buf.flip();

		return buf;
	}

	/**
	 * Little-endian conversion
	 * 
	 * @param bytes
	 * @param offset
	 * @return
	 */
	public static int bytesToInt(byte[] bytes, int offset) {
		// The four bytes from offset are passed to makeInt from offset + 3 down to offset; offset
		// + 3 must lie inside the array.
		return BytesTool.makeInt(bytes[offset + 3], bytes[offset + 2],
				bytes[offset + 1], bytes[offset + 0]);
	}

	/**
	 * Little-endian conversion
	 * 
	 * @param buf
	 * @param x
	 */
	public static void putInt(IoBuffer buf, int x) {
		// Writes the least significant byte first; 0x01020304 becomes 04 03 02 01.
		buf.put((byte) (x >> 0));
		buf.put((byte) (x >> 8));
		buf.put((byte) (x >> 16));
		buf.put((byte) (x >> 24));
	}

	/**
	 * Puts the bytes in the same order as putInt, least significant byte at index 0.
	 */
	public static byte[] intToBytes(int x) {
		byte[] bytes = new byte[4];
		bytes[3] = (byte) (x >> 24);
		bytes[2] = (byte) (x >> 16);
		bytes[1] = (byte) (x >> 8);
		bytes[0] = (byte) (x >> 0);
		return bytes;
	}

	public IceCameraTcpProtocol(String logname) {
		// A null name becomes an empty prefix, so log messages never start with the text "null".
		if (logname == null) {
			logname = "";
		}
		this.logName = logname;
	}
}
