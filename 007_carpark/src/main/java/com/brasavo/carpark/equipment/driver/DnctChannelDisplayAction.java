/*
 * Drives a serial LED display-and-voice unit that sits behind a camera UART: it builds framed
 * RS485 packets and sends them through the parent CameraUartAction. A scheduled job, started by
 * start(), runs connectIfNotConnected1 every 3.5 seconds. On each run it configures the serial
 * port once, sends a heartbeat, and, while the unit answers, pushes screen layout, idle texts,
 * clock time, the stored volume and timed light reversion. Public calls for text, parking-space
 * counts, speech and lights share one window-geometry scheme and one frame builder, toSendBytes,
 * and each of them first checks isWorkingProperly. The heartbeat timestamp, cached layout bytes
 * and the last-sent idle-text map are shared between the scheduled job and the send-completion
 * callbacks.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentConfigChanngedListener;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.PacketHandleEquipmentAction;
import com.brasavo.carpark.equipment.action.CameraUartAction;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.CarparkLoudspeakerAction;
import com.brasavo.carpark.equipment.action.DynLoudspeakerAction;
import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Besides text windows, it acts as its own loudspeaker (getDynLoudspeakerAction returns this) and
 * listens for equipment configuration changes so that layout and idle texts are re-sent at once.
 */
public class DnctChannelDisplayAction extends PacketHandleEquipmentAction implements CarChannelDisplayAction, DynLoudspeakerAction,
		EquipmentConfigChanngedListener {

	/**
	 * Handle of the periodic connect-and-refresh job; start() and stop() cancel it before
	 * replacing or releasing it.
	 */
	private ScheduledFuture<?> shedule;

	/**
	 * Set once setSerialIfNeed reports 0; cleared whenever the parent camera action is not
	 * working, so the serial parameters are sent again after it recovers.
	 */
	private boolean checkSeriaSetingok = false;
	// 收到心跳时间
	private volatile long receiveheardbeatTimemills;

	/**
	 * Frame sequence counter; only the low 24 bits are written into each frame.
	 */
	private AtomicInteger seq = new AtomicInteger(0);
	/**
	 * Upper bound for the 24-bit sequence; reaching it resets the counter so the value always fits
	 * the three sequence bytes.
	 */
	private static final int MAX_SEQ = 0xFFFFFF;

	// 下次执行时间同步时间
	private long nextExeSynTimeMills;

	/**
	 * Passed as the wait argument to every sendNoResponseRS485Data call in this class.
	 */
	private long watitSendMills = 80;

	public DnctChannelDisplayAction(Equipment equipment, EquipmentDriver driver) {
		setEquipment(equipment);
		setDriver(driver);
	}

	/**
	 * Time at which the light state set by lightGreen is reverted by the scheduled job; 0 means
	 * nothing is pending. Guarded by lightLock.
	 */
	private volatile long redLightMills;

	private final Object lightLock = new Object();

	/**
	 * Last volume the unit accepted; null until a volume send succeeds, which also makes
	 * canPlayVoice allow all speech.
	 */
	private Volume currentVolume;

	/**
	 * Serialises display0 so the deadline check, the extra window-5 frame and the main frame are
	 * not interleaved between callers.
	 */
	private Object displayLock = new Object();

	/**
	 * Maps a window position to the time its last non-parking-space text expires; display0 reads
	 * it to hold back parking-space counts on that window.
	 */
	private Hashtable<Integer, Long> dispLayInfoTimeTable = new Hashtable<Integer, Long>();

	/**
	 * Cancels the job with interruption and stops listening for config changes; safe to call when
	 * start() never ran.
	 */
	synchronized void stop() {
		if (shedule != null) {
			shedule.cancel(true);
		}
		equipment.removeEquipmentConfigChanngedListener(this);
	}

	/**
	 * Any running job is cancelled first, so repeated start() calls leave a single job. The first
	 * run comes after 2 seconds and then every 3.5 seconds; errors are logged inside the task so
	 * they do not propagate out of the scheduled run.
	 */
	synchronized void start() {
		if (shedule != null && !shedule.isCancelled()) {
			shedule.cancel(true);
		}
		shedule = ServiceUtil.getServiceContext().schedule(new JobTask() {

			@Override
			protected void doRun() throws Exception {
				try {
					connectIfNotConnected1();
				} catch (Throwable ex) {
					ServiceLog.getLog().error("连接显示屏[" + equipment.getName() + "]异常", ex);
				}
			}

		}, 2000, 3500, TimeUnit.MILLISECONDS);
		equipment.addEquipmentConfigChanngedListener(this);
	}

	/**
	 * Returns the parent action only when it is a CameraUartAction that reports itself working;
	 * every send path in this class needs it and treats null as not connected.
	 */
	protected CameraUartAction getWorkingCameraUartAction() {
		EquipmentAction action = getParentEquipmentAction();
		if (action != null && action instanceof CameraUartAction && action.isWorkingProperly()) {
			return (CameraUartAction) action;
		}
		return null;
	}

	/** 是否存在心跳检测模式 **/
	protected boolean isSupportHeartbeat() {
		// Only an explicit value equal to Constants.NO_STR turns heartbeat off; a missing key
		// counts as supported.
		final EquipmentConfig config = equipment.getEquipmentConfig();
		final String v = config.getConfigValue("support_heartbeat");
		boolean notSuport = (v != null && Constants.NO_STR.equals(v));
		return !notSuport;
	}

	/**
	 * A plain increment is used until it reaches MAX_SEQ; then the reset is done under a lock and
	 * re-checked so that only one thread resets and others just take the next number after it.
	 */
	private int getSeq() {
		int h = seq.incrementAndGet();
		if (h >= MAX_SEQ) {
			synchronized (seq) {
				if (seq.get() >= MAX_SEQ) {
					seq.set(0);
				}
				h = seq.incrementAndGet();
			}
		}
		return h;
	}

	/**
	 * Numbers the frame with the next sequence value.
	 */
	private byte[] toSendBytes(byte cmd, byte[] data) {
		return toSendBytes(getSeq(), cmd, data);
	}

	/**
	 * Frame layout is AA 55, three sequence bytes (high first), 3A, length byte DL = payload + 2,
	 * command, payload, XOR check. Payload is capped at 0xF5 bytes, so DL never exceeds 0xF7 and
	 * fits one byte. Example: a heartbeat with command 0x01 and no data is 9 bytes long, with DL 2
	 * and a check byte equal to 0x01.
	 */
	private static byte[] toSendBytes(int sendSeq, byte cmd, byte[] data) {
		final int dataLen;
		if (data == null) {
			dataLen = 0;
		} else {
			dataLen = data.length > 0xF5 ? 0xF5 : data.length;
		}
		// Six header bytes plus length, command and check byte, plus the payload.
		final byte sendData[] = new byte[6 + 3 + dataLen];
		int index = 0;
		sendData[index++] = (byte) 0xAA;
		sendData[index++] = (byte) 0x55;
		sendData[index++] = (byte) (sendSeq >> 16);
		sendData[index++] = (byte) (sendSeq >> 8);
		sendData[index++] = (byte) (sendSeq);
		sendData[index++] = (byte) 0x3A;
		byte DL = (byte) (dataLen + 2);
		sendData[index++] = DL;
		sendData[index++] = cmd;
		if (dataLen > 0) {
			System.arraycopy(data, 0, sendData, index, dataLen);
			index += dataLen;
		}

		// The check byte starts from the command and is XORed with each data byte; the header and
		// length bytes are not part of it.
		byte xor = cmd;
		if (dataLen > 0) {
			for (byte b : data) {
				xor = (byte) (xor ^ b);
			}
		}
		sendData[index++] = xor;
		return sendData;
	}

	/**
	 * RS485 port index on the camera, from the "uatIndex" setting; defaults to 0.
	 */
	protected int getUatIndex() {
		final EquipmentConfig config = equipment.getEquipmentConfig();
		Integer uatIndex = config.getConfigIntValue("uatIndex");
		if (uatIndex == null) {
			uatIndex = 0;
		}
		return uatIndex;
	}

	/**
	 * Four-byte layout payload in the order scan count, vertical flag (1 or 0), module count,
	 * reserved 0; checkAndSetConfigData compares it with the last accepted copy.
	 */
	private byte[] createConfigData() {
		// 扫描数；是否竖屏；模组数；保留位
		byte st = isVerticalScreen() ? (byte) 1 : (byte) 0;
		final byte[] result = new byte[] { (byte) getDislaySaoCount(), st, (byte) getDislayModuleCount(), 0 };
		return result;
	}

	/**
	 * Any missing, empty or non-numeric value gives null, so callers fall back to their own
	 * defaults.
	 */
	private Integer getCurrentConfigMapIntValue(String key) {
		if (key == null)
			return null;
		String value = (String) getCurrentConfigMap().get(key);
		if (value == null || value.length() == 0)
			return null;
		try {
			return Integer.valueOf(value);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The "display_type_style" setting selects a preset map from the driver; unknown styles fall
	 * back to preset "0", and an empty map is used if that is absent too.
	 */
	private Map<String, String> getCurrentConfigMap() {
		String display_type_style = equipment.getEquipmentConfig().getConfigValue("display_type_style");
		if (display_type_style == null || display_type_style.length() == 0) {
			display_type_style = "0";
		}
		Map<String, String> m = DnctChannelDisplayDriver.getConfigMap().get(display_type_style);
		if (m == null)
			m = DnctChannelDisplayDriver.getConfigMap().get("0");
		return m = m != null ? m : Collections.emptyMap();
	}

	/**
	 * Scan count must be 0, 1 or 2; anything else, or no value, becomes 1.
	 */
	private int getDislaySaoCount() {
		Integer saoCount = getCurrentConfigMapIntValue("display_sao");
		if (saoCount == null)
			saoCount = 1;
		if (saoCount < 0 || saoCount > 2)
			saoCount = 1;
		return saoCount;
	}

	/**
	 * Module count must be 1 or 2; anything else, or no value, becomes 1.
	 */
	private int getDislayModuleCount() {
		Integer moduleCount = getCurrentConfigMapIntValue("display_mozu");
		if (moduleCount == null)
			moduleCount = 1;
		if (moduleCount < 1 || moduleCount > 2)
			moduleCount = 1;
		return moduleCount;
	}

	/**
	 * When true, forces checkAndSetConfigData to send the layout even if it is unchanged; a
	 * successful send clears it.
	 */
	private volatile boolean setSaoMiaoF;

	/**
	 * Layout bytes last accepted by the unit (result 0); null means they must be sent again.
	 */
	private volatile byte[] saoMiaoData;

	/**
	 * Sends the layout (command 0x0B) only if it changed or was never accepted. Clearing adMap and
	 * nextExeSynTimeMills before sending makes the same cycle resend every idle text and the
	 * clock, since checkAndSetAd and the time sync run after this call in connectIfNotConnected1.
	 */
	private void checkAndSetConfigData() {
		final CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			return;
		}
		if (!isWorkingProperly()) {
			return;
		}
		byte[] savedData = saoMiaoData;
		final byte[] data = createConfigData();
		if (savedData == null || setSaoMiaoF || !Arrays.equals(savedData, data)) {
			adMap = null;
			nextExeSynTimeMills = 0;
			byte[] fBytes = toSendBytes((byte) 0x0B, data);
			action.sendNoResponseRS485Data(getUatIndex(), fBytes, watitSendMills).addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

				@Override
				public void waitCompleteTimeout() {

				}

				@Override
				public void operationComplete(OperationFuture<Integer> f) {
					// Only a result of 0 counts as accepted; any other outcome leaves saoMiaoData
					// as it was, so the next cycle retries.
					if (f.getException() == null && f.getResult() != null && f.getResult() == 0) {
						setSaoMiaoF = false;
						saoMiaoData = data;
					}
				}

			});
		}
	}

	/**
	 * Deletes every window index from the active count up to 7. Example: with 2 windows, indexes 2
	 * to 7 are deleted and windows 0 and 1 remain, because window ids are position - 1.
	 */
	private void delAd() {
		int displayCcount = getDisplayCount();
		final boolean vertical = isVerticalScreen();
		// Window count is normalised the same way as in getAdMap and display1: clamped to 2..4,
		// and 4 vertical windows on two modules become 5.
		if (displayCcount < 2) {
			displayCcount = 2;
		} else if (displayCcount > 4) {
			displayCcount = 4;
		}
		final int modeCount = getDislayModuleCount();
		if (displayCcount == 4 && vertical && modeCount == 2) {
			displayCcount = 5;
		}
		for (int i = displayCcount; i < 8; i++) {
			deleteAd(i);
		}
	}

	/**
	 * Builds the idle text per window as "ad_<position>_<command>" mapped to the hex of a 15-byte
	 * header plus text. Only type 1 (configured text, command 0x3B) and type 3 (date template,
	 * command 0x3C) produce entries; every other type is skipped. Window 5 exists only in the
	 * 5-window vertical layout and always shows "P".
	 */
	private Map<String, String> getAdMap() {
		final Map<String, String> aMap = new LinkedHashMap<String, String>();
		int displayCcount = getDisplayCount();
		final boolean vertical = isVerticalScreen();
		if (displayCcount < 2) {
			displayCcount = 2;
		} else if (displayCcount > 4) {
			displayCcount = 4;
		}
		final int modeCount = getDislayModuleCount();
		if (displayCcount == 4 && vertical && modeCount == 2) {
			displayCcount = 5;
		}
		EquipmentConfig config = equipment.getEquipmentConfig();
		for (int i = 1; i <= displayCcount; i++) {
			final int freeType;
			final int actionType;
			final int colorType;
			if (i < 5) {
				// Equipment use 1 reads the "_free_type", "_action" and "_color" keys; any other
				// use reads the "_type", "_action1" and "_color1" keys. The type default is 1 for
				// use 1 and 2 otherwise.
				if (equipment.getUse() == 1) {
					Integer freeTypeValue = config.getConfigIntValue("display_position_" + i + "_free_type");
					if (freeTypeValue == null)
						freeType = 1;
					else
						freeType = freeTypeValue;
					Integer actionTypeValue = config.getConfigIntValue("display_position_" + i + "_action");
					if (actionTypeValue != null)
						actionType = actionTypeValue;
					else
						actionType = 3;

					Integer colorTypeValue = config.getConfigIntValue("display_position_" + i + "_color");
					if (colorTypeValue != null)
						colorType = colorTypeValue;
					else
						colorType = 2;
				} else {
					Integer freeTypeValue = config.getConfigIntValue("display_position_" + i + "_type");
					if (freeTypeValue == null)
						freeType = 2;
					else
						freeType = freeTypeValue;

					Integer actionTypeValue = config.getConfigIntValue("display_position_" + i + "_action1");
					if (actionTypeValue != null)
						actionType = actionTypeValue;
					else
						actionType = 3;

					Integer colorTypeValue = config.getConfigIntValue("display_position_" + i + "_color1");
					if (colorTypeValue != null)
						colorType = colorTypeValue;
					else
						colorType = 2;
				}
			} else {
				freeType = 1;
				actionType = 3;
				colorType = 1;
			}

			final String adText;
			final int cmd;
			if (freeType == 1) {
				cmd = 0x3B;
				if (i < 5) {
					if (equipment.getUse() == 1) {
						// The text key is the type key with "1" appended, for example
						// "display_position_2_free_type1".
						adText = config.getConfigValue("display_position_" + i + "_free_type" + 1);
					} else {
						adText = config.getConfigValue("display_position_" + i + "_type" + 1);
					}
				} else {
					adText = "P";
				}

			} else if (freeType == 3) {
				adText = "y年m月d日h时f分";
				cmd = 0x3C;
			} else {
				continue;
			}
			String adText2 = adText;
			// When no text is configured, each of windows 1 to 4 gets its own built-in phrase, and
			// window 5 gets "P".
			if (adText2 == null || adText2.length() == 0) {
				if (i == 1) {
					adText2 = "减速慢行";
				} else if (i == 2) {
					adText2 = "一车一杆";
				} else if (i == 3) {
					adText2 = "注意安全";
				} else if (i == 4) {
					adText2 = "车牌识别";
				} else {
					adText2 = "P";
				}
			}

			// Text goes through ServiceUtil.getString with 160 and GBK, then is encoded as GBK,
			// falling back to GB2312 and then the platform charset.
			final String text = ServiceUtil.getString(adText2, 160, "GBK");
			byte sendText[];
			try {
				sendText = text.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				try {
					sendText = text.getBytes("GB2312");
				} catch (Exception ex) {
					sendText = text.getBytes();
				}
			}
			// 窗口行号
			final byte TWID = (byte) (i - 1);
			byte ETM;
			// Configured actions outside 1..4 become 3.
			if (actionType < 1 || actionType > 4) {
				ETM = 3;
			} else {
				ETM = (byte) actionType;
			}
			// Text that fits the window's byte limit is shown static (mode 0). The limit is 8
			// bytes, except 4 in the vertical 4-window layout and 4, 8 or 2 by position in the
			// 5-window layout. Example: "P" is 1 byte, so window 5 is always static.
			final int maxDisplayBytes;
			if (vertical) {
				if (displayCcount == 4) {
					maxDisplayBytes = 4;
				} else if (displayCcount == 5) {
					if (i == 1 | i == 4) {
						maxDisplayBytes = 4;
					} else if (i == 5) {
						maxDisplayBytes = 2;
					} else {
						maxDisplayBytes = 8;
					}
				} else {
					maxDisplayBytes = 8;
				}
			} else {
				maxDisplayBytes = 8;
			}
			if (sendText.length <= maxDisplayBytes) {
				ETM = 0;
			}

			byte XST = 0, YST = 0, XEN = 0, YEN = 0, MC = 0;

			// Window geometry as start and end coordinates; MC depends on the mode and stays 0 for
			// static text. This table repeats display1's, and the two must be kept in step.
			if (vertical) {
				if (displayCcount == 4) {
					if (i == 1) {
						XST = 0;
						XEN = 32;
						YST = 48;
						YEN = 64;
						if (ETM == 3 || ETM == 4) {
							MC = 32;
						} else if (ETM == 1 || ETM == 2) {
							MC = 16;
						}
					} else if (i == 2) {
						XST = 16;
						XEN = 32;
						YST = 16;
						YEN = 48;
						if (ETM == 3 || ETM == 4) {
							MC = 16;
						} else if (ETM == 1 || ETM == 2) {
							MC = 16;
						}
					} else if (i == 3) {
						XST = 0;
						XEN = 16;
						YST = 16;
						YEN = 48;
						if (ETM == 3 || ETM == 4) {
							MC = 16;
						} else if (ETM == 1 || ETM == 2) {
							MC = 16;
						}
					} else if (i == 4) {
						XST = 0;
						XEN = 32;
						YST = 0;
						YEN = 16;
						if (ETM == 3 || ETM == 4) {
							MC = 32;
						} else if (ETM == 1 || ETM == 2) {
							MC = 16;
						}
					}
				} else if (displayCcount == 5) {
					if (i == 1) {
						XST = 0;
						XEN = 32;
						YST = 112;
						// The end of 128 does not fit a signed Java byte, so it is written as
						// -128, which is the same 0x80 bit pattern.
						YEN = -128;
						if (ETM == 3 || ETM == 4) {
							MC = 32;
						} else if (ETM == 1 || ETM == 2) {
							MC = 16;
						}
					} else if (i == 2) {
						XST = 16;
						XEN = 32;
						YST = 16;
						YEN = 80;
						if (ETM == 3 || ETM == 4) {
							MC = 16;
						} else if (ETM == 1 || ETM == 2) {
							MC = 16;
						}
					} else if (i == 3) {
						XST = 0;
						XEN = 16;
						YST = 16;
						YEN = 80;
						if (ETM == 3 || ETM == 4) {
							MC = 16;
						} else if (ETM == 1 || ETM == 2) {
							MC = 16;
						}
					} else if (i == 4) {
						XST = 0;
						XEN = 32;
						YST = 0;
						YEN = 16;
						if (ETM == 3 || ETM == 4) {
							MC = 32;
						} else if (ETM == 1 || ETM == 2) {
							MC = 16;
						}
					} else {
						XST = 8;
						XEN = 24;
						YST = 80;
						YEN = 112;
					}
				} else {
					if (i == 1) {
						XST = 0;
						XEN = 16;
						YST = 0;
						YEN = 64;
						if (ETM == 3 || ETM == 4) {
							MC = 16;
						} else if (ETM == 1 || ETM == 2) {
							MC = 16;
						}
					} else {
						XST = 16;
						XEN = 32;
						YST = 0;
						YEN = 64;
						if (ETM == 3 || ETM == 4) {
							MC = 16;
						} else if (ETM == 1 || ETM == 2) {
							MC = 16;
						}
					}
				}
			} else {
				XST = 0;
				XEN = 64;
				if (ETM == 3 || ETM == 4) {
					MC = 64;
				} else if (ETM == 1 || ETM == 2) {
					MC = 16;
				}
				if (displayCcount == 2) {
					if (i == 1) {
						XST = 0;
						XEN = 64;
						YST = 48;
						YEN = 64;
					} else {
						YST = 32;
						YEN = 48;
					}
				} else {
					if (i == 1) {
						YST = 48;
						YEN = 64;
					} else if (i == 2) {
						YST = 32;
						YEN = 48;
					} else if (i == 3) {
						YST = 16;
						YEN = 32;
					} else {
						YST = 0;
						YEN = 16;
					}
				}
			}

			// Mode 3 or 4 uses speed value 10, mode 1 or 2 uses 80, and static text uses 1.
			final byte ETS;
			if (ETM == 3 || ETM == 4) {
				ETS = 10;
			} else if (ETM == 1 || ETM == 2) {
				ETS = 80;
			} else {
				ETS = 1;
			}
			final byte DT = 0;
			// Idle texts use 0xFF here, while display1 puts the display time in this byte.
			final byte DRS = -1;
			byte FINDEX = 1;

			// Window 5 uses font index 2; all other windows use 1.
			if (i == 5) {
				FINDEX = 2;
			}

			final byte BC = 0;

			byte TC1 = (byte) colorType;
			byte TC2 = (byte) colorType;

			final byte TL = (byte) sendText.length;

			// Header order is window id, mode, XST, YST, XEN, YEN, MC, speed, DT, duration, font,
			// two colours, background, text length, followed by the text bytes.
			final byte sendDataBytes[] = new byte[15 + sendText.length];
			int index = 0;
			sendDataBytes[index++] = TWID;
			sendDataBytes[index++] = ETM;
			sendDataBytes[index++] = XST;
			sendDataBytes[index++] = YST;
			sendDataBytes[index++] = XEN;
			sendDataBytes[index++] = YEN;
			sendDataBytes[index++] = MC;
			sendDataBytes[index++] = ETS;
			sendDataBytes[index++] = DT;
			sendDataBytes[index++] = DRS;
			sendDataBytes[index++] = FINDEX;
			sendDataBytes[index++] = TC1;
			sendDataBytes[index++] = TC2;
			sendDataBytes[index++] = BC;
			sendDataBytes[index++] = TL;
			System.arraycopy(sendText, 0, sendDataBytes, index, sendText.length);
			// The command is kept in the key so checkAndSetAd can rebuild the frame from the map
			// alone.
			aMap.put("ad_" + i + "_" + cmd, BytesTool.byteArrayToHexString(sendDataBytes));
		}
		return aMap;
	}

	/**
	 * Idle texts the unit is believed to hold, keyed like getAdMap. Null or empty means none are
	 * known, so all of them are sent.
	 */
	private volatile Map<String, String> adMap;

	/**
	 * Sends only entries whose hex differs from what was last sent. Unchanged entries are copied
	 * into the new map at once. A changed entry keeps its old value until its send reports 0, at
	 * which point the completion callback stores the new value. The new map is installed before
	 * the callbacks run, so a failed send leaves the old value (or no entry) and the next cycle
	 * retries.
	 */
	private void checkAndSetAd() {
		final CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			return;
		}
		if (!isWorkingProperly()) {
			return;
		}

		final Map<String, String> adMap = getAdMap();
		// 可用的广告数据
		final Map<String, String> opMap = new LinkedHashMap<String, String>();
		// 旧的广告数据
		Map<String, String> oldMap = this.adMap;
		if (oldMap != null && !oldMap.isEmpty()) {
			opMap.putAll(oldMap);
		}
		// 添加发送成功的广告数据
		final Map<String, String> newMap = new Hashtable<String, String>();

		for (final Map.Entry<String, String> entry : adMap.entrySet()) {
			String AD = "ad_";
			if (entry.getKey().startsWith(AD)) {
				if (!entry.getValue().equals(opMap.get(entry.getKey()))) {
					// The command is the number after the last underscore. Example: "ad_2_59"
					// gives 59, which is 0x3B.
					int cmd = Integer.parseInt(entry.getKey().substring(entry.getKey().lastIndexOf('_') + 1));
					byte[] sendData = BytesTool.hexStringToByteArray(entry.getValue());
					final byte[] data = toSendBytes((byte) cmd, sendData);
					if (opMap.get(entry.getKey()) != null) {
						newMap.put(entry.getKey(), opMap.get(entry.getKey()));
					}
					final String key = entry.getKey();
					final String value = entry.getValue();
					OperationFuture<Integer> op = action.sendNoResponseRS485Data(getUatIndex(), data, watitSendMills);
					op.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

						@Override
						public void waitCompleteTimeout() {
						}

						@Override
						public void operationComplete(OperationFuture<Integer> f) {
							if (f.getException() == null && f.getResult() != null && f.getResult() == 0) {
								newMap.put(key, value);
							}
						}
					});
				} else {
					newMap.put(entry.getKey(), entry.getValue());
				}
			}
		}
		this.adMap = newMap;
	}

	/** 删除位置 **/

	public void deleteAd(int index) {
		// Window indexes outside 0..7 are ignored, and nothing is sent unless the unit is
		// connected and answering. The result of the send is not returned.
		if (index < 0 || index > 7)
			return;
		final CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			return;
		}
		if (!isWorkingProperly()) {
			return;
		}

		final byte[] data = toSendBytes((byte) 0x3D, new byte[] { (byte) index });
		action.sendNoResponseRS485Data(getUatIndex(), data, watitSendMills);
	}

	/**
	 * Window count seen on the last healthy cycle; it starts at 0, so the first cycle with a
	 * nonzero count runs delAd.
	 */
	private volatile int currentDisplayCount;

	/**
	 * The periodic job body. Its steps are: configure the serial port (blocking up to 8 seconds),
	 * send a heartbeat, then, only while heartbeats are fresh, send layout, idle texts, pending
	 * light reversion, first volume, clock sync and deletion of unused windows. It returns early
	 * at each failed step, so later steps wait for the next 3.5-second run.
	 */
	public void connectIfNotConnected1() {
		final CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			if (checkSeriaSetingok) {
				checkSeriaSetingok = false;
			}
			return;
		}
		// Fixed serial settings: 9600 baud, 8 data bits, 1 stop bit, no parity and no flow
		// control, on the configured port.
		if (!checkSeriaSetingok) {
			final EquipmentConfig config = equipment.getEquipmentConfig();
			Integer uatIndex = config.getConfigIntValue("uatIndex");
			if (uatIndex == null) {
				uatIndex = 0;
			}
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("uatIndex", uatIndex);
			param.put("dataBits", 8);
			param.put("baudRate", 9600);
			param.put("stopBits", 1);
			param.put("screen_mode", 2);
			param.put("parity", "PARITY_NONE");
			param.put("flowControl", "NONE");
			final OperationFuture<Integer> operf = action.setSerialIfNeed(param);
			try {
				Integer ok = operf.get(8, TimeUnit.SECONDS);
				if (ok != null && ok == 0) {
					checkSeriaSetingok = true;
				} else {
					return;
				}
			} catch (Exception ex) {
				LogUtil.getLog().warn(ex.getMessage());
				return;
			}
		}
		if (!checkSeriaSetingok) {
			return;
		}
		// The reply is handled by rReceiveDataHandler, which refreshes the heartbeat time;
		// isWorkingProperly below depends on replies to earlier heartbeats.
		if (isSupportHeartbeat()) {
			final byte[] heartBitdata = toSendBytes((byte) 0x1, null);
			action.sendHaveResponseRS485Data(getUatIndex(), heartBitdata, rReceiveDataHandler);
		}
		if (isWorkingProperly()) {
			checkAndSetConfigData();
			checkAndSetAd();

			// When the deadline set by lightGreen has passed, the job sends command 0x35 with {0,
			// 0xFF} once and clears the deadline.
			synchronized (lightLock) {
				if (redLightMills > 0 && ServiceUtil.getServiceContext().currentTimeMillis() >= redLightMills) {
					redLightMills = 0;
					final byte[] redLightBytes = toSendBytes((byte) 0x35, new byte[] { 0, (byte) 0xFF });
					action.sendNoResponseRS485Data(getUatIndex(), redLightBytes, watitSendMills);
				}
			}

			ApplicationService applicationService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
			Volume volume = applicationService.getVolume(equipment);
			// The stored volume is pushed only while no volume has been accepted yet, and without
			// speaking it; later changes come through setVolume.
			if (volume != null && currentVolume == null) {
				setVolume0(volume, false);
			}

			final long currntMills = ServiceUtil.getServiceContext().currentTimeMillis();

			// Clock payload: year low byte, year high byte, month 1..12, day, hour, minute,
			// second, and weekday with Sunday as 0 (Calendar counts Sunday as 1).
			if (currntMills > nextExeSynTimeMills) {
				final Calendar cl = Calendar.getInstance();
				int year = cl.get(Calendar.YEAR);
				int month = cl.get(Calendar.MONTH) + 1;
				int day = cl.get(Calendar.DAY_OF_MONTH);
				int hour = cl.get(Calendar.HOUR_OF_DAY);
				int minus = cl.get(Calendar.MINUTE);
				int sec = cl.get(Calendar.SECOND);
				int week = cl.get(Calendar.DAY_OF_WEEK) - 1;

				final byte[] data = new byte[] { (byte) year, (byte) (year >> 8), (byte) month, (byte) day, (byte) hour, (byte) minus, (byte) sec,
						(byte) week };
				final byte[] sendData = toSendBytes((byte) 0x05, data);
				final OperationFuture<Integer> op = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
				op.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

					@Override
					public void operationComplete(OperationFuture<Integer> f) {
						if (f.getException() == null) {
							if (f.getResult() == null || f.getResult() != 0) {
								ServiceLog.getLog().warn("设置屏" + equipment.getName() + "时间参数失败");
							} else {
								// The next sync is scheduled from the time this cycle started. On
								// failure nothing is changed, so the next cycle tries again.
								nextExeSynTimeMills = currntMills + TimeUnit.MINUTES.toMillis(10);
							}
						} else {

							ServiceLog.getLog().warn("设置屏" + equipment.getName() + "时间参数异常：原因:" + f.getException().getMessage());
						}
					}

					@Override
					public void waitCompleteTimeout() {

					}
				});
			}

			int displayCout = getDisplayCount();
			// When the configured window count changes, windows beyond the new count are deleted
			// from the unit.
			if (currentDisplayCount != displayCout) {
				currentDisplayCount = displayCout;
				delAd();
			}
		}
	}

	/**
	 * Any reply counts as a heartbeat and is accepted as complete; the content is not checked, and
	 * the result is always 0.
	 */
	private ReceiveDataHandler<Integer> rReceiveDataHandler = new ReceiveDataHandler<Integer>() {
		int result;

		@Override
		public boolean handleData(byte[] data, int offset, int len) {
			receiveheardbeatTimemills = ServiceUtil.getServiceContext().currentTimeMillis();
			return true;
		};

		@Override
		public Integer getResponseResult() {
			return result;
		}
	};

	@Override
	public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> remainSpaceMap) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		if (remainSpaceMap == null || remainSpaceMap.isEmpty()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		// 获取空位配置
		List<DisplaySpaceConfig> list = getSpaceCofigList();
		if (list == null || list.isEmpty()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		OperationFuture<Integer> f = null;
		for (DisplaySpaceConfig config : list) {
			Integer v = remainSpaceMap.get(config.spaceTypeNo);
			if (v == null)
				continue;
			f = display0(60, config.screenIndex, config.spacefix + v, true);
		}
		if (f == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		return f;
	}

	/**
	 * One window that shows a parking-space count: its position, the text placed before the
	 * number, and the space type number used to look up the count.
	 */
	private static class DisplaySpaceConfig {
		int screenIndex;
		String spacefix;
		// 车位类型编号
		String spaceTypeNo;
	}

	/**
	 * Returns null, not an empty list, when no window shows spaces. Use 1 needs "_free_type" to be
	 * 2 explicitly. Use 2 treats a missing "_type" as 2, so every window shows spaces by default.
	 * Other uses give null. An empty type number becomes "0", and a prefix of "0" means no prefix.
	 */
	public List<DisplaySpaceConfig> getSpaceCofigList() {
		int screenCount = getDisplayCount();
		List<DisplaySpaceConfig> list = null;
		final EquipmentConfig config = equipment.getEquipmentConfig();

		if (equipment.getUse() == 1) {
			for (int i = 1; i <= screenCount; i++) {
				Integer displayType = config.getConfigIntValue("display_position_" + i + "_free_type");
				if (displayType != null && displayType == 2) {
					String spaceTypeNo = config.getConfigValue("display_position_" + i + "_free_type2");
					if (spaceTypeNo == null || spaceTypeNo.length() == 0) {
						spaceTypeNo = "0";
					}
					String prefix = config.getConfigValue("display_position_" + i + "_free_type2_prefix");
					if (prefix == null || prefix.length() == 0 || "0".equals(prefix)) {
						prefix = "";
					}
					if (list == null)
						list = new LinkedList<DnctChannelDisplayAction.DisplaySpaceConfig>();
					DisplaySpaceConfig c = new DisplaySpaceConfig();
					c.screenIndex = i;
					c.spacefix = prefix;
					c.spaceTypeNo = spaceTypeNo;
					list.add(c);
				}
			}
		} else if (equipment.getUse() == 2) {
			for (int i = 1; i <= screenCount; i++) {
				Integer displayType = config.getConfigIntValue("display_position_" + i + "_type");
				if (displayType == null) {
					displayType = 2;
				}
				if (displayType == 2) {
					String spaceTypeNo = config.getConfigValue("display_position_" + i + "_type2");
					if (spaceTypeNo == null || spaceTypeNo.length() == 0) {
						spaceTypeNo = "0";
					}
					String prefix = config.getConfigValue("display_position_" + i + "_type2_prefix");
					if (prefix == null || prefix.length() == 0 || "0".equals(prefix)) {
						prefix = "";
					}
					if (list == null)
						list = new LinkedList<DnctChannelDisplayAction.DisplaySpaceConfig>();
					DisplaySpaceConfig c = new DisplaySpaceConfig();
					c.screenIndex = i;
					c.spacefix = prefix;
					c.spaceTypeNo = spaceTypeNo;
					list.add(c);
				}
			}
		}
		return list;
	}

	@Override
	public Set<String> getNeedDisplaySpaceTypeNos() {
		List<DisplaySpaceConfig> spaces = getSpaceCofigList();
		if (spaces == null || spaces.isEmpty())
			return null;
		Set<String> plateSet = new HashSet<String>();
		for (DisplaySpaceConfig c : spaces) {
			plateSet.add(c.spaceTypeNo);
		}
		return plateSet;
	}

	@Override
	public boolean isWorkingProperly() {
		final EquipmentAction action = getParentEquipmentAction();
		if (action == null) {
			return false;
		}
		if (!action.isWorkingProperly()) {
			return false;
		}
		if (isSupportHeartbeat()) {
			final long timeMills = ServiceUtil.getServiceContext().currentTimeMillis();
			if (timeMills - receiveheardbeatTimemills > 7 * 1000) {
				if (nextExeSynTimeMills != 0) {
					nextExeSynTimeMills = 0;
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
		return null;
	}

	@Override
	public DynLoudspeakerAction getDynLoudspeakerAction() {
		return this;
	}

	/**
	 * 
	 * [0]：开始时间（小时）；0~24 <br>
	 * [1]：结束时间（小时）；0~24 <br>
	 * [2]：白天音量（挡位）<br>
	 * [3]：晚间音量（挡位）
	 */
	private byte[] getVolumeBytes(Volume volume) {
		final byte[] bytes = new byte[4];
		bytes[0] = (byte) volume.getDayBeginHour();
		bytes[1] = (byte) volume.getDayEndHour();
		int dayVolume = Math.round((float) volume.getDayVolume() / 100 * 10);
		if (dayVolume <= 0) {
			dayVolume = 1;
		} else if (dayVolume >= 10) {
			dayVolume = 10;
		}
		int nightVolume = Math.round((float) volume.getNightVolume() / 100 * 10);
		if (nightVolume <= 0) {
			nightVolume = 1;
		} else if (nightVolume >= 10) {
			nightVolume = 10;
		}
		bytes[2] = (byte) dayVolume;
		bytes[3] = (byte) nightVolume;
		return bytes;
	}

	/**
	 * 设置音量
	 * 
	 * @param playVoiceWhenSuccess
	 *            设置成功后是否播报当前音量
	 */
	private OperationFuture<Integer> setVolume0(final Volume volume, final boolean playVoiceWhenSuccess) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		if (volume == null) {

			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new NullPointerException("volume is null"));
			return h;
		}
		byte[] data = getVolumeBytes(volume);
		byte[] sendBytes = toSendBytes((byte) 0xA0, data);
		final OperationFuture<Integer> f1 = action.sendNoResponseRS485Data(getUatIndex(), sendBytes, watitSendMills);
		f1.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

			@Override
			public void waitCompleteTimeout() {
			}

			@Override
			public void operationComplete(OperationFuture<Integer> da) {
				if (da.getException() == null && da.getResult() != null && da.getResult() == 0) {
					currentVolume = volume;
					if (playVoiceWhenSuccess) {
						int value;
						final Calendar cl = Calendar.getInstance();
						int hour = cl.get(Calendar.HOUR_OF_DAY);
						int min = cl.get(Calendar.MINUTE);
						// Day time runs from the begin hour to the end hour in minutes of the day;
						// the minute parts are not used here, unlike canPlayVoice.
						int v = hour * 60 + min;
						int begin = volume.getDayBeginHour() * 60 + 0;
						int end = volume.getDayEndHour() * 60 + 0;
						boolean night = v < begin || v > end;
						if (night) {
							if (volume.getNightVolume() == 0) {
								return;
							}
							int nightVolume = Math.round((float) volume.getNightVolume() / 100 * 10);
							if (nightVolume <= 0) {
								nightVolume = 1;
							} else if (nightVolume >= 10) {
								nightVolume = 10;
							}
							value = nightVolume;
						} else {
							if (volume.getDayVolume() == 0) {
								return;
							}
							int dayVolume = Math.round((float) volume.getDayVolume() / 100 * 10);
							if (dayVolume <= 0) {
								dayVolume = 1;
							} else if (dayVolume >= 10) {
								dayVolume = 10;
							}
							value = dayVolume;
						}
						play("音量:" + value);
					}
				}
			}

		});
		return f1;
	}

	@Override
	public OperationFuture<Integer> setVolume(Volume volume) {
		return setVolume0(volume, true);
	}

	@Override
	public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
		checkAndSetConfigData();
		checkAndSetAd();
	}

	@Override
	public OperationFuture<Integer> play(String text) {
		return play(text, null, null);
	}

	@Override
	public OperationFuture<Integer> play(String text, Integer volume, PlayFinishCallback finishCallback) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}

		if (text == null || text.length() == 0) {

			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}

		if (!canPlayVoice()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}

		text = ServiceUtil.getString(text, 80, "GB2312");
		byte[] sendText;
		try {

			sendText = text.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(e);
			return h;
		}
		if (sendText.length == 0) {
			final OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}

		// The payload is a priority byte 0x02, a length byte, and then the text bytes.
		byte[] data = new byte[sendText.length + 2];

		// 播放优先级
		data[0] = 0x2;
		// 数据长度
		data[1] = (byte) sendText.length;

		System.arraycopy(sendText, 0, data, 2, sendText.length);
		byte[] sendData = toSendBytes((byte) 0x30, data);

		final OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);

		return result;
	}

	@Override
	public boolean isSurpportFinishCallback() {
		return false;
	}

	/**
	 * Sends raw voice codes with command 0x31, keeping at most the first 80. The payload layout is
	 * the same as play(String): priority, length, codes.
	 */
	public OperationFuture<Integer> play(byte... codes) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		if (codes == null || codes.length == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		if (!canPlayVoice()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}

		int len = codes.length > 80 ? 80 : codes.length;

		byte[] data = new byte[len + 2];

		// 播放优先级
		data[0] = 0x2;
		// 数据长度
		data[1] = (byte) len;

		System.arraycopy(codes, 0, data, 2, len);
		byte[] sendData = toSendBytes((byte) 0x31, data);
		OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
		return result;
	}

	/**
	 * Converts a plate into per-character voice codes and silently drops characters it has no code
	 * for. A leading "WJ" or "武警" becomes "武". Empty input, or input with no known characters,
	 * gives an empty array.
	 */
	public byte[] getPlateCodes(String plate) {
		if (plate == null || plate.length() == 0) {
			return new byte[0];
		}
		if (plate.startsWith("WJ")) {
			plate = "武" + plate.substring(2);
		} else if (plate.startsWith("武警")) {
			plate = "武" + plate.substring(2);
		}
		List<Byte> plateCode = new ArrayList<Byte>(plate.length());
		for (int i = 0; i < plate.length(); i++) {
			char v = plate.charAt(i);
			byte d;
			switch (v) {
			case '0':
				d = 0x00;
				break;
			case '1':
				d = 0x01;
				break;
			case '2':
				d = 0x02;
				break;
			case '3':
				d = 0x03;
				break;
			case '4':
				d = 0x04;
				break;
			case '5':
				d = 0x05;
				break;
			case '6':
				d = 0x06;
				break;
			case '7':
				d = 0x07;
				break;
			case '8':
				d = 0x08;
				break;
			case '9':
				d = 0x09;
				break;
			case 'A':
				d = 0x0F;
				break;
			case 'B':
				d = 0x10;
				break;
			case 'C':
				d = 0x11;
				break;
			case 'D':
				d = 0x12;
				break;
			case 'E':
				d = 0x13;
				break;
			case 'F':
				d = 0x14;
				break;
			case 'G':
				d = 0x15;
				break;
			case 'H':
				d = 0x16;
				break;
			case 'I':
				d = 0x17;
				break;
			case 'J':
				d = 0x18;
				break;
			case 'K':
				d = 0x19;
				break;
			case 'L':
				d = 0x1A;
				break;
			case 'M':
				d = 0x1B;
				break;
			case 'N':
				d = 0x1C;
				break;
			case 'O':
				d = 0x1D;
				break;
			case 'P':
				d = 0x1E;
				break;
			case 'Q':
				d = 0x1F;
				break;
			case 'R':
				d = 0x20;
				break;
			case 'S':
				d = 0x21;
				break;
			case 'T':
				d = 0x22;
				break;
			case 'U':
				d = 0x23;
				break;
			case 'V':
				d = 0x24;
				break;
			case 'W':
				d = 0x25;
				break;
			case 'X':
				d = 0x26;
				break;
			case 'Y':
				d = 0x27;
				break;
			case 'Z':
				d = 0x28;
				break;
			case '京':
				d = 0x29;
				break;
			case '津':
				d = 0x2A;
				break;
			case '冀':
				d = 0x2B;
				break;
			case '晋':
				d = 0x2C;
				break;
			case '蒙':
				d = 0x2D;
				break;
			case '辽':
				d = 0x2E;
				break;
			case '吉':
				d = 0x2F;
				break;
			case '黑':
				d = 0x30;
				break;
			case '沪':
				d = 0x31;
				break;
			case '苏':
				d = 0x32;
				break;
			case '浙':
				d = 0x33;
				break;
			case '皖':
				d = 0x34;
				break;
			case '闽':
				d = 0x35;
				break;
			case '赣':
				d = 0x36;
				break;
			case '鲁':
				d = 0x37;
				break;
			case '豫':
				d = 0x38;
				break;
			case '鄂':
				d = 0x39;
				break;
			case '湘':
				d = 0x3A;
				break;
			case '粤':
				d = 0x3B;
				break;
			case '桂':
				d = 0x3C;
				break;
			case '琼':
				d = 0x3D;
				break;
			case '渝':
				d = 0x3E;
				break;
			case '川':
				d = 0x3F;
				break;
			case '贵':
				d = 0x40;
				break;
			case '云':
				d = 0x41;
				break;
			case '藏':
				d = 0x42;
				break;
			case '陕':
				d = 0x43;
				break;
			case '甘':
				d = 0x44;
				break;
			case '青':
				d = 0x45;
				break;
			case '宁':
				d = 0x46;
				break;
			case '新':
				d = 0x47;
				break;
			case '军':
				d = 0x4C;
				break;
			case '空':
				d = 0x4D;
				break;
			case '海':
				d = 0x4E;
				break;
			case '北':
				d = 0x4F;
				break;
			case '沈':
				d = 0x50;
				break;
			case '兰':
				d = 0x51;
				break;
			case '济':
				d = 0x52;
				break;
			case '南':
				d = 0x53;
				break;
			case '广':
				d = 0x54;
				break;
			case '成':
				d = 0x55;
				break;
			case '学':
				d = 0x5D;
				break;
			case '领':
				d = 0x5C;
				break;
			case '台':
				d = 0x4A;
				break;
			case '港':
				d = 0x48;
				break;
			case '澳':
				d = 0x49;
				break;
			case '警':
				d = 0x4B;
				break;
			case '武':
				d = 0x61;
				break;
			default:
				d = -1;
			}
			if (d != -1)
				plateCode.add(d);
		}

		if (plateCode.isEmpty())
			return new byte[0];
		byte[] rb = new byte[plateCode.size()];
		for (int i = 0; i < plateCode.size(); i++) {
			rb[i] = plateCode.get(i);
		}
		return rb;
	}

	/**
	 * Converts amounts and durations into codes. "秒" is removed first, and any other unsupported
	 * character makes the whole result empty rather than partial. Since every remaining character
	 * maps to one byte, the array is always filled.
	 */
	public byte[] getMoneyOrDayTimeCode(String str) {
		if (str == null || str.length() == 0) {
			return new byte[0];
		}
		if (str.indexOf('秒') != -1) {
			str = str.replace("秒", "");
		}
		byte _data[] = new byte[str.length()];
		int index = 0;
		for (int i = 0; i < str.length(); i++) {
			char v = str.charAt(i);
			byte d;
			switch (v) {
			case '0':
				d = 0x00;
				break;
			case '1':
				d = 0x01;
				break;
			case '2':
				d = 0x02;
				break;
			case '3':
				d = 0x03;
				break;
			case '4':
				d = 0x04;
				break;
			case '5':
				d = 0x05;
				break;
			case '6':
				d = 0x06;
				break;
			case '7':
				d = 0x07;
				break;
			case '8':
				d = 0x08;
				break;
			case '9':
				d = 0x09;
				break;
			case '点':
				d = 0x0E;
				break;
			case '十':
				d = 0x0A;
				break;
			case '百':
				d = 0x0B;
				break;
			case '千':
				d = 0x0C;
				break;
			case '万':
				d = 0x0D;
				break;
			case '元':
				d = 0x63;
				break;
			case '角':
				d = 0x64;
				break;
			case '年':
				d = (byte) (0x99);
				break;
			case '月':
				d = (byte) (0xAA);
				break;
			case '天':
				d = (byte) (0x83);
				break;
			case '日':
				d = (byte) (0x65);
				break;
			case '时':
				d = (byte) (0x89);
				break;
			case '分':
				d = (byte) (0x8A);
				break;
			default:
				// 存在不支持的字符
				return new byte[0];
			}
			_data[index++] = d;
		}
		return _data;
	}

	@Override
	public int getDisplayCount() {
		final EquipmentConfig config = equipment.getEquipmentConfig();
		Integer display_count = config.getConfigIntValue("display_count");
		if (display_count == null) {
			display_count = 2;
		}
		return display_count;
	}

	@Override
	public OperationFuture<Integer> display(int displayTimes, int position, final String text) {
		return display0(displayTimes, position, text, false);
	}

	@Override
	public boolean isVerticalScreen() {
		Integer displayType = getCurrentConfigMapIntValue("display_tyle");
		return displayType != null && displayType == 1;
	}

	/**
	 * When spaceInfo is false, the window's expiry is recorded as now plus displayTimes seconds.
	 * When it is true on use-1 equipment, sending is skipped with result 0 until that expiry.
	 * Example: a 10-second text on position 2 holds back count updates for position 2 for 10
	 * seconds.
	 */
	private OperationFuture<Integer> display0(int displayTimes, int position, String text, boolean spaceInfo) {
		synchronized (displayLock) {
			if (!isWorkingProperly()) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setException(new Exception("设备未连接"));
				return h;
			}
			CameraUartAction action = getWorkingCameraUartAction();
			if (action == null) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setException(new Exception("设备未连接"));
				return h;
			}
			if (text == null || text.length() == 0) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setResult(0);
				return h;
			}
			text = ServiceUtil.getString(text, 160, "GBK");
			byte[] sendText;
			try {
				sendText = text.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
				h.setException(e);
				return h;
			}
			if (!spaceInfo) {
				// 记录该位置信息显示的截止时间
				dispLayInfoTimeTable.put(position, ServiceUtil.getServiceContext().currentTimeMillis() + displayTimes * 1000);
			} else if (equipment.getUse() == 1) {
				// 该位置信息未到截止时间时不显示车位数
				Long x = dispLayInfoTimeTable.get(position);
				if (x != null && ServiceUtil.getServiceContext().currentTimeMillis() < x) {
					OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
					h.setResult(0);
					return h;
				}
			}
			// In the 5-window vertical layout, writing position 1 also redraws window 5 with "P";
			// only the future for the main text is returned.
			if (position == 1 && isVerticalScreen() && getDislayModuleCount() == 2 && getDisplayCount() == 4) {
				display1(displayTimes, 5, "P".getBytes(), action);
			}
			return display1(displayTimes, position, sendText, action);
		}
	}

	/**
	 * Reads a config integer and keeps its low byte; a null config or missing key gives the
	 * default.
	 */
	private byte getconfigByteValue(EquipmentConfig config, String key, byte defualtValue) {
		if (config == null)
			return defualtValue;
		Integer v = config.getConfigIntValue(key);
		if (v == null) {
			return defualtValue;
		}
		return v.byteValue();
	}

	/**
	 * Builds and sends one window frame with command 0x3A. Position is clamped to 1..5, colour to
	 * 1..3 (default 2), and action to 1..4 (default 3); text that fits the window limit is shown
	 * static. Example: horizontal, 2 windows, position 2 and 4 bytes of GBK text give mode 0, MC
	 * 0, speed 1 and a rectangle of 0..64 by 32..48.
	 */
	private OperationFuture<Integer> display1(int displayTimes, int position, byte[] sendText, CameraUartAction action) {
		if (sendText == null || sendText.length == 0) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setResult(0);
			return h;
		}
		if (position < 1) {
			position = 1;
		} else if (position > 5) {
			position = 5;
		}
		int displayCcount = getDisplayCount();
		final boolean vertical = isVerticalScreen();
		if (displayCcount < 2) {
			displayCcount = 2;
		} else if (displayCcount > 4) {
			displayCcount = 4;
		}
		final int modeCount = getDislayModuleCount();
		if (displayCcount == 4 && vertical && modeCount == 2) {
			displayCcount = 5;
		}
		// 窗口行号
		byte TWID = (byte) (position - 1);
		if (TWID < 0) {
			TWID = 0;
		} else if (TWID > 7) {
			TWID = 7;
		}
		byte ETM;
		byte TC1, TC2;
		if (this.equipment.getUse() == 1) {
			byte color = getconfigByteValue(equipment.getEquipmentConfig(), "display_position_" + position + "_color",
					(byte) 2);
			byte ac = getconfigByteValue(equipment.getEquipmentConfig(), "display_position_" + position + "_action",
					(byte) 3);
			if (color < 1 || color > 3) {
				color = 2;
			}
			if (ac < 1 || ac > 4) {
				ac = 3;
			}
			ETM = ac;
			TC1 = color;
			TC2 = color;
		} else {
			byte color = getconfigByteValue(equipment.getEquipmentConfig(), "display_position_" + position + "_color1",
					(byte) 2);
			byte ac = getconfigByteValue(equipment.getEquipmentConfig(), "display_position_" + position + "_action1",
					(byte) 3);
			if (color < 1 || color > 3) {
				color = 2;
			}
			if (ac < 1 || ac > 4) {
				ac = 3;
			}
			ETM = ac;
			TC1 = color;
			TC2 = color;
		}
		final int maxDisplayBytes;
		if (vertical) {
			if (displayCcount == 4) {
				maxDisplayBytes = 4;
			} else if (displayCcount == 5) {
				if (position == 1 | position == 4) {
					maxDisplayBytes = 4;
				} else if (position == 5) {
					maxDisplayBytes = 2;
				} else {
					maxDisplayBytes = 8;
				}
			} else {
				maxDisplayBytes = 8;
			}
		} else {
			maxDisplayBytes = 8;
		}
		if (sendText.length <= maxDisplayBytes) {
			ETM = 0;
		}
		byte XST = 0, YST = 0, XEN = 0, YEN = 0, MC = 0;

		if (vertical) {
			if (displayCcount == 4) {
				if (position == 1) {
					XST = 0;
					XEN = 32;
					YST = 48;
					YEN = 64;
					if (ETM == 3 || ETM == 4) {
						MC = 32;
					} else if (ETM == 1 || ETM == 2) {
						MC = 16;
					}
				} else if (position == 2) {
					XST = 16;
					XEN = 32;
					YST = 16;
					YEN = 48;
					if (ETM == 3 || ETM == 4) {
						MC = 16;
					} else if (ETM == 1 || ETM == 2) {
						MC = 16;
					}
				} else if (position == 3) {
					XST = 0;
					XEN = 16;
					YST = 16;
					YEN = 48;
					if (ETM == 3 || ETM == 4) {
						MC = 16;
					} else if (ETM == 1 || ETM == 2) {
						MC = 16;
					}
				} else {
					XST = 0;
					XEN = 32;
					YST = 0;
					YEN = 16;
					if (ETM == 3 || ETM == 4) {
						MC = 32;
					} else if (ETM == 1 || ETM == 2) {
						MC = 16;
					}
				}
			} else if (displayCcount == 5) {
				if (position == 1) {
					XST = 0;
					XEN = 32;
					YST = 112;
					YEN = -128;
					if (ETM == 3 || ETM == 4) {
						MC = 32;
					} else if (ETM == 1 || ETM == 2) {
						MC = 16;
					}
				} else if (position == 2) {
					XST = 16;
					XEN = 32;
					YST = 16;
					YEN = 80;
					if (ETM == 3 || ETM == 4) {
						MC = 16;
					} else if (ETM == 1 || ETM == 2) {
						MC = 16;
					}
				} else if (position == 3) {
					XST = 0;
					XEN = 16;
					YST = 16;
					YEN = 80;
					if (ETM == 3 || ETM == 4) {
						MC = 16;
					} else if (ETM == 1 || ETM == 2) {
						MC = 16;
					}
				} else if (position == 4) {
					XST = 0;
					XEN = 32;
					YST = 0;
					YEN = 16;
					if (ETM == 3 || ETM == 4) {
						MC = 32;
					} else if (ETM == 1 || ETM == 2) {
						MC = 16;
					}
				} else {
					XST = 8;
					XEN = 24;
					YST = 80;
					YEN = 112;
				}
			} else {
				if (position == 1) {
					XST = 0;
					XEN = 16;
					YST = 0;
					YEN = 64;
					if (ETM == 3 || ETM == 4) {
						MC = 16;
					} else if (ETM == 1 || ETM == 2) {
						MC = 16;
					}
				} else {
					XST = 16;
					XEN = 32;
					YST = 0;
					YEN = 64;
					if (ETM == 3 || ETM == 4) {
						MC = 16;
					} else if (ETM == 1 || ETM == 2) {
						MC = 16;
					}
				}
			}
		} else {
			XST = 0;
			XEN = 64;
			if (ETM == 3 || ETM == 4) {
				MC = 64;
			} else if (ETM == 1 || ETM == 2) {
				MC = 16;
			}
			if (displayCcount == 2) {
				if (position == 1) {
					XST = 0;
					XEN = 64;
					YST = 48;
					YEN = 64;
				} else {
					YST = 32;
					YEN = 48;
				}
			} else {
				if (position == 1) {
					YST = 48;
					YEN = 64;
				} else if (position == 2) {
					YST = 32;
					YEN = 48;
				} else if (position == 3) {
					YST = 16;
					YEN = 32;
				} else {
					YST = 0;
					YEN = 16;
				}
			}
		}

		final byte ETS;
		if (ETM == 3 || ETM == 4) {
			ETS = 10;
		} else if (ETM == 1 || ETM == 2) {
			ETS = 80;
		} else {
			ETS = 1;
		}
		// 显示时间；单位s。
		if (displayTimes > 0xFF) {
			displayTimes = 0xFF;
		}
		final byte DRS = (byte) displayTimes;
		byte FINDEX = 1;

		if (position == 5) {
			FINDEX = 2;
		}

		final byte BC = 0;
		final byte TL = (byte) sendText.length;

		final byte sendDataBytes[] = new byte[15 + sendText.length];
		int index = 0;
		sendDataBytes[index++] = TWID;
		sendDataBytes[index++] = ETM;
		sendDataBytes[index++] = XST;
		sendDataBytes[index++] = YST;
		sendDataBytes[index++] = XEN;
		sendDataBytes[index++] = YEN;
		sendDataBytes[index++] = MC;
		sendDataBytes[index++] = ETS;
		sendDataBytes[index++] = DT;
		sendDataBytes[index++] = DRS;
		sendDataBytes[index++] = FINDEX;
		sendDataBytes[index++] = TC1;
		sendDataBytes[index++] = TC2;
		sendDataBytes[index++] = BC;
		sendDataBytes[index++] = TL;
		System.arraycopy(sendText, 0, sendDataBytes, index, sendText.length);
		byte[] dataV = toSendBytes((byte) 0x3A, sendDataBytes);
		return action.sendNoResponseRS485Data(getUatIndex(), dataV, watitSendMills);
	}

	/**
	 * The DT byte in every window frame is always 0.
	 */
	private static final byte DT = 0;

	/**
	 * Speech is allowed unless the current period's volume is 0. Day runs from begin to end in
	 * minutes, with both ends counted as day. Example: 07:00 to 22:00 is 420..1320, so 23:10
	 * (1390) is night.
	 */
	private boolean canPlayVoice() {
		final Volume volume = currentVolume;
		if (volume == null)
			return true;
		final Calendar cl = Calendar.getInstance();

		int hour = cl.get(Calendar.HOUR_OF_DAY);
		int min = cl.get(Calendar.MINUTE);
		int v = hour * 60 + min;
		int begin = volume.getDayBeginHour() * 60 + volume.getDayBeginMins();
		int end = volume.getDayEndHour() * 60 + volume.getDayEndMins();
		boolean night = v < begin || v > end;
		if (night) {
			if (volume.getNightVolume() == 0) {
				return false;
			}
		} else {
			if (volume.getDayVolume() == 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isSupportTrafficLights() {
		final EquipmentConfig config = equipment.getEquipmentConfig();
		String v = config.getConfigValue("trafficLights");
		if (v != null && "1".equals(v)) {
			return true;
		}
		return false;
	}

	@Override
	public OperationFuture<Integer> lightGreen(int sec) {
		if (!isWorkingProperly()) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		final CameraUartAction action = getWorkingCameraUartAction();
		if (action == null) {
			OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
			h.setException(new Exception("设备未连接"));
			return h;
		}
		if (sec <= 0) {
			sec = 1;
		}
		final byte secx = sec > 0xFF ? (byte) 0xFF : (byte) sec;
		synchronized (lightLock) {
			redLightMills = ServiceUtil.getServiceContext().currentTimeMillis() + (secx & 0xFF) * 1000;
			final byte[] redLightBytes = toSendBytes((byte) 0x35, new byte[] { 1, secx });
			OperationFuture<Integer> future = action.sendNoResponseRS485Data(getUatIndex(), redLightBytes, watitSendMills);
			return future;
		}
	}

	@Override
	public OperationFuture<Integer> displayQrCode(int sec, String qrContent, String lineMsg) {
		final OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().createOperationFuture();
		opHander.setResult(1);
		return opHander;
	}

	@Override
	public int getDisplayQrCodeType() {
		final EquipmentConfig config = equipment.getEquipmentConfig();
		Integer codeType = config.getConfigIntValue("display_qrcode");
		if (codeType != null) {
			return codeType;
		}
		return 0;
	}

	@Override
	public String getDisplayStaticQrCodeContent() {
		final EquipmentConfig config = equipment.getEquipmentConfig();
		return config.getConfigValue("qrcode_content");
	}

	@Override
	public OperationFuture<Integer> display(int displayTimes, String[] texts) {
		OperationFuture<Integer> pf = null;
		if (texts != null && texts.length > 0) {
			int position = 1;
			for (String s : texts) {
				if (s != null && s.length() > 0) {
					pf = display(displayTimes, position, s);
					position++;
				}
			}
		}
		return pf;
	}

}
