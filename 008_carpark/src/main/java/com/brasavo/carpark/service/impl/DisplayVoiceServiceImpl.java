/*
 * Turns pass-flow events into lane output. Each public prompt method picks a message key and
 * resolves its display and voice text through getText, which tries the web-set attribute, then the
 * device-language pack, then built-in English. It hands the lines and a StaticVoice callback to
 * displayAndPlay, which walks the channel's equipment, writes to every lane display, and feeds
 * each loudspeaker either TTS text or chip codes. Fee prompts also stamp the session, re-show the
 * fee on a scheduled task while the session waits for payment, and attach a state listener that
 * clears the screen on cancel. displayRemainSpaceIfNeed separately pushes remaining-space counts
 * to space displays and remembers the last counts per device.
 */
package com.brasavo.carpark.service.impl;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.DBConfigCache;
import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.conn.udp.net.LanPassChannelHandleAction;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.CarparkLoudspeakerAction;
import com.brasavo.carpark.equipment.action.DynLoudspeakerAction;
import com.brasavo.carpark.equipment.action.LoudspeakerAction;
import com.brasavo.carpark.equipment.action.ParkingSpaceDisplayAction;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceAction;
import com.brasavo.carpark.equipment.driver.WlykLaneDisplayAction;
import com.brasavo.carpark.event.app.PlayCostEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.pass.filter.FilterConstants;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.cloud.client.HostSate;
import com.brasavo.framework.Service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 显示与语音提示服务：把通道的提示信息交给通道上的车道屏(CarChannelDisplayAction)显示，
 * 并交给通道上的喇叭(LoudspeakerAction)播报。支持TTS的喇叭播报文字，其余喇叭播报
 * StaticLoudSpeakerServiceAction给出的语音编码。
 * 每条提示的文字可以在网页"系统显示和语音"中按key设置(属性类型16，key_display与key_voice)，
 * 未设置或为default时使用设备显示语言中的默认文字。
 */
@Service(value = "displayVoiceService")
public class DisplayVoiceServiceImpl implements DisplayVoiceService {

	/**
	 * 会话属性：清除显示信息的会话状态监听器(PassChannel新建会话前从旧会话上移除)。
	 */
	public static final String CLEAR_DISPLAY_LISTENER_KEY = "DisplayVoiceServiceImpl.clearDisplayMessageSessionStateChangeListener";

	/**
	 * 显示与语音文字的属性类型(见CarparkDispalyAndVoiceAction)
	 */
	private static final int DISPLAY_VOICE_ATTRIBUTE_TYPE = 16;

	/**
	 * 一般提示在车道屏上的显示秒数
	 */
	private static final int MSG_DISPLAY_SECS = 10;

	/**
	 * 收费信息的显示秒数；等待缴费时每MONEY_REDISPLAY_SECS秒重新显示一次，使其一直显示到缴费结束
	 */
	private static final int MONEY_DISPLAY_SECS = 20;
	/**
	 * Shorter than MONEY_DISPLAY_SECS so each re-show lands before the previous one expires. The
	 * fee is shown at 0 s for 20 s, then re-shown 15 s after each run ends, so it stays on screen
	 * while waiting as long as a redraw takes under 5 s.
	 */
	private static final int MONEY_REDISPLAY_SECS = 15;

	/**
	 * 余位显示：数量未变时最多隔这么久重发一次(设备重启后可恢复显示)
	 */
	private static final long SPACE_RESEND_MILLS = 60000L;

	/**
	 * 每条提示的key(即语言包中的key)，及语言包无此key时的文字：{key, 文字}。
	 */
	private static final String[][] MESSAGE_DEFINES = {
			{ "enterPlateNumberTip", "Please enter the plate number" },
			{ "notDetectedCar", "No vehicle detected" },
			{ "blacklistCar", "Blacklist car" },
			{ "permissionDenied", "Permission denied" },
			{ "noPermissionToEntry", "No permission to enter" },
			{ "noPermissionToLeave", "No permission to leave" },
			{ "repeatEntryParkingArea", "Repeat entry" },
			{ "displayParkingRecordNotFound", "Parking record not found" },
			{ "monthlyPassExpired", "Monthly pass expired" },
			{ "parkingFull", "Parking full" },
			{ "displayParkingFullWaitInLine", "Parking full, please wait in line" },
			{ "passSuccessEnter", "Welcome" },
			{ "passSuccessExit", "Have a safe trip" },
			{ "payTip1", "Please pay" },
			{ "selfPayMoney", "Please scan the code to pay" },
			{ "payAtOtherLane", "Please pay at a manned lane" },
			{ "payAtOtherLaneNoCloud", "Online payment unavailable, please pay at a manned lane" },
			{ "processError1", "Pass error" },
			{ "confirmPass", "The duty officer is confirming your identity information. Please wait a moment" } };

	/**
	 * 最后一次发给各余位屏的余位数量及时间，key=设备编号
	 */
	private final Map<String, Map<String, Integer>> lastSpaceCounts = new ConcurrentHashMap<String, Map<String, Integer>>();
	/**
	 * Keyed by the same equipment number as lastSpaceCounts. Both maps are written together only
	 * after displayParkingSpaces returns normally, so a send that throws is retried on the next
	 * call.
	 */
	private final Map<String, Long> lastSpaceMills = new ConcurrentHashMap<String, Long>();

	/**
	 * 取一个喇叭的静态语音编码
	 */
	private interface StaticVoice {
		/**
		 * Called only for loudspeakers without a dynamic (TTS) action, so each prompt builds its
		 * chip codes lazily at play time from the session or channel it captured. Returning null
		 * or an empty array plays nothing.
		 */
		byte[] getCodes(StaticLoudSpeakerServiceAction action);
	}

	/**
	 * Builds the key-to-text map in MESSAGE_DEFINES order, since LinkedHashMap keeps insertion
	 * order. Unlike getText, it uses the one-argument L.get and ignores attribute overrides; it
	 * falls back to the built-in English text when the pack has no entry.
	 */
	@Override
	public Map<String, String> getSystemDefaultDisplayAndVoiceKeyMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String[] d : MESSAGE_DEFINES) {
			String text = L.get(d[0]);
			map.put(d[0], text == null ? d[1] : text);
		}
		return map;
	}

	/**
	 * 设备显示与播报使用的语言(策略SYSTEM_DEVICE_LANGUAGE，未设置时为软件当前语言)
	 */
	@Override
	public Locale getDeviceDisplayLocale() {
		return WlykLaneDisplayAction.getLocale();
	}

	@Override
	public void playWhenNoplate(final PassChannel channel) {
		// There is no session here, so there is no plate line and no NOT_PLAY_VOICE check: the tip
		// is both shown and offered to the speakers.
		String key = "enterPlateNumberTip";
		displayAndPlay(channel, MSG_DISPLAY_SECS, new String[] { getText(key, false) }, getText(key, true), new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_playWhenNoplate(channel);
			}
		});
	}

	@Override
	public void notDetectedCar(final PassChannel channel) {
		String key = "notDetectedCar";
		displayAndPlay(channel, MSG_DISPLAY_SECS, new String[] { getText(key, false) }, getText(key, true), new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_notDetectedCar(channel);
			}
		});
	}

	@Override
	public void blacklistCar(final PassSession session) {
		prompt(session, "blacklistCar", new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_blacklistCar(session);
			}
		});
	}

	@Override
	public void forbidPass(final PassSession session) {
		prompt(session, "permissionDenied", new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_forbidPass(session);
			}
		});
	}

	@Override
	public void noPermissionPass(final PassSession session) {
		// A channel counts as exit only when it has exit areas and no entry areas (see
		// isExitChannel), so a mixed channel gets the entry wording.
		String key = isExitChannel(session.getPassChannel()) ? "noPermissionToLeave" : "noPermissionToEntry";
		prompt(session, key, new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_noPermissionPass(session);
			}
		});
	}

	@Override
	public void repeatEnter(final PassSession session) {
		prompt(session, "repeatEntryParkingArea", new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_repeatEnter(session);
			}
		});
	}

	@Override
	public void enterRecordNotFount(final PassSession session) {
		prompt(session, "displayParkingRecordNotFound", new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_enterRecordNotFount(session);
			}
		});
	}

	@Override
	public void dateExpired(final PassSession session) {
		prompt(session, "monthlyPassExpired", new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_dateExpired(session);
			}
		});
	}

	@Override
	public void parkingFull(final PassSession session) {
		prompt(session, "parkingFull", new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_parkingFull(session);
			}
		});
	}

	@Override
	public void parkingFullQueue(final PassSession session) {
		prompt(session, "displayParkingFullWaitInLine", new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_parkingFullQueue(session);
			}
		});
	}

	/**
	 * 放行后的显示与语音：通道-通行证类型策略CHANNEL_PASS_DISPLAY_VOICE有自定义内容时用它，
	 * 否则入口用passSuccessEnter，出口用passSuccessExit。月票车加剩余天数，储值车加余额。
	 */
	@Override
	public void playPassSuccess(final PassSession session) {
		final PassChannel channel = session.getPassChannel();
		final boolean exit = isExitChannel(channel);
		String key = exit ? "passSuccessExit" : "passSuccessEnter";
		final CarparkPassportType passportType = session.getPassportType();
		final CarparkPassport passport = session.getPassport();
		DBConfigCache cache = ServiceUtil.getServiceContext().getDBConfigCache();

		String passText = null;
		// A non-blank channel/passport-type strategy value other than "default" (compared in any
		// case) replaces both the display and the voice text. It is not looked up at all when the
		// session has no passport type.
		if (passportType != null) {
			String v = cache.getChannelPassportTypeStrategyValue(channel.getChannelNo(), passportType.getPassport_type_no(), "CHANNEL_PASS_DISPLAY_VOICE");
			if (v != null && v.trim().length() > 0 && !"default".equalsIgnoreCase(v.trim())) {
				passText = v.trim();
			}
		}
		String displayText = passText != null ? passText : getText(key, false);
		final String voiceText = passText != null ? passText : getText(key, true);

		Integer remainDays = null;
		BigDecimal balance = null;
		String remainInfo = null;
		double remindMoney = 0;
		// Pass type 2 with a deadline takes the monthly branch, and type 1 with a balance takes
		// the stored-value branch. Any other combination adds no remain line and leaves remainDays
		// and balance null.
		if (passport != null && passportType != null && passportType.getPass_type() != null) {
			if (passportType.getPass_type().intValue() == 2 && passport.getDeadline() != null) {
				// 月票：到期日前的剩余天数
				long mills = passport.getDeadline().getTime() - ServiceUtil.getServiceContext().currentTimeMillis();
				// Integer division truncates toward zero: 2.5 days left gives 2, 0.5 days past the
				// deadline gives 0, and 1.5 days past gives -1. The text below clamps that to 0,
				// while fRemainDays keeps the raw value for the voice chip.
				remainDays = (int) (mills / TimeUnit.DAYS.toMillis(1));
				// 显示与TTS用数字；语音芯片按remainDays自行编码
				String unit = L.get(getDeviceDisplayLocale(), "labelUnitDays");
				remainInfo = Math.max(remainDays, 0) + " " + (unit == null ? "days" : unit);
			} else if (passportType.getPass_type().intValue() == 1 && passport.getBalance() != null) {
				// 储值：余额，余额低于策略REMIND_BLANCE_MONEY时提醒
				balance = passport.getBalance();
				String v = cache.getPassportTypeStrategyValue(passportType.getPassport_type_no(), "REMIND_BLANCE_MONEY");
				try {
					// A missing, empty or unparsable REMIND_BLANCE_MONEY leaves remindMoney at 0,
					// which turns off the low-balance reminder because needRemainMoney requires a
					// value above 0.
					remindMoney = v == null || v.length() == 0 ? 0 : Double.parseDouble(v);
				} catch (NumberFormatException ex) {
					remindMoney = 0;
				}
				String label = L.get(getDeviceDisplayLocale(), "balance");
				// 出口显示与TTS用本次扣款后的余额(会话中的通行证是扣款前读的)；语音芯片自行减去扣款
				Cost cost = exit ? (Cost) session.getAttribute("pass_cost") : null;
				// Example: a balance of 50.00 read before the exit charge, with deduct_money
				// 12.00, shows 38.00. At an entrance, or with no cost or no deduction, the stored
				// balance is shown unchanged.
				BigDecimal shown = cost == null || cost.getDeduct_money() == null ? balance : balance.subtract(cost.getDeduct_money());
				remainInfo = (label == null ? "Balance" : label) + " " + ServiceUtil.getMoneyStr(shown, getDeviceDisplayLocale());
			}
		}

		final String plate = session.getPassPlate();
		// Final copies for the anonymous StaticVoice below, which runs later inside
		// displayAndPlay, once per code-chip speaker.
		final String fRemainInfo = remainInfo;
		final Integer fRemainDays = remainDays;
		final BigDecimal fBalance = balance;
		final double fRemindMoney = remindMoney;
		final boolean needRemainMoney = balance != null && remindMoney > 0;
		StaticVoice staticVoice = new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				if (exit) {
					// The cost is read again at play time. The chip receives both the deduction
					// and the pre-deduction balance (fBalance), rather than the already reduced
					// figure shown on screen.
					Cost cost = (Cost) session.getAttribute("pass_cost");
					return action.get_playSuccessExit(session, true, false, plate, fRemainInfo, fRemainDays, fBalance, fRemainDays != null,
							needRemainMoney, false, false, fRemindMoney, voiceText,
							passportType != null && passportType.getPass_type() != null && passportType.getPass_type().intValue() == 1,
							cost == null ? null : cost.getDeduct_money(), fBalance);
				}
				return action.get_playSuccessEnter(session, true, false, plate, fRemainInfo, fRemainDays, fBalance, fRemainDays != null,
						needRemainMoney, false, false, fRemindMoney, voiceText);
			}
		};
		// TTS speakers hear plate, text and remain line joined by single spaces with empty parts
		// skipped, e.g. "ABC123 Have a safe trip 12 days".
		String voice = join(plate, voiceText, remainInfo);
		boolean voiceOff = isVoiceOff(session);
		// With NOT_PLAY_VOICE both voice forms are null, so only the screen shows the three lines,
		// with null ones removed by compact.
		displayAndPlay(channel, MSG_DISPLAY_SECS, new String[] { plate, displayText, remainInfo }, voiceOff ? null : voice, voiceOff ? null : staticVoice);
	}

	/**
	 * 显示并播报应缴费用，并抛出PlayCostEvent，收费终端据此发起收款(MPay二维码失败后重新显示收费调用playMoney0，不再抛出)。
	 */
	@Override
	public void playMoney(PassSession session) {
		// Display and voice go out first, then PlayCostEvent is thrown synchronously, so listeners
		// run after the fee is already on the lane.
		playMoney0(session, false, true);
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new PlayCostEvent(session));
	}

	/**
	 * 显示并播报应缴费用。
	 * 
	 * @param lanHost
	 *            true: 通道由局域网车道管理主机管理时，请它在车道上显示收费；false: 由本机的车道屏与喇叭显示播报
	 * @param showQrCode
	 *            车道屏配置了静态收款二维码时是否同时显示
	 */
	public void playMoney0(final PassSession session, boolean lanHost, boolean showQrCode) {
		// The LAN branch writes to no local device and starts no redisplay task or cancel
		// listener; it only forwards the fee to the managing host.
		if (lanHost) {
			displayMoneyOnLanHost(session);
		} else {
			// waitPay is true, so this path stamps the session, keeps redrawing the fee while the
			// session waits, and registers the cancel listener.
			displayMoney(session, "payTip1", showQrCode, true, new StaticVoice() {
				public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
					return action.get_playMoney(session);
				}
			});
		}
	}

	/**
	 * 局域网主机收费：通道由车道管理主机管理时，请它在车道上显示和播报收费
	 */
	@Override
	public void playMoneyLanHost(PassSession session) {
		// Unlike playMoney, this path throws no PlayCostEvent.
		playMoney0(session, true, true);
	}

	/**
	 * 无人值守通道等待车主扫码缴费：显示收款二维码与金额
	 */
	@Override
	public void playSefPayMoney(final PassSession session) {
		// The flag is set before displayMoney runs, so it is present even when displayMoney
		// returns early for a missing cost.
		session.setAttribute("ALREAD_DISPLAY_SEF_PAY", Boolean.TRUE);
		displayMoney(session, "selfPayMoney", true, true, new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_playMoney(session);
			}
		});
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new PlayCostEvent(session));
	}

	/**
	 * 需缴费但未连接云平台，不能在线缴费
	 */
	@Override
	public void playOherChanelPassPayDisCloud(final PassSession session) {
		// With no QR code and waitPay false, the fee is shown once for MONEY_DISPLAY_SECS, with no
		// payment-code timestamp, redisplay task or cancel listener.
		displayMoney(session, "payAtOtherLaneNoCloud", false, false, new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_playOtherChanelPassPayDisCloud(session);
			}
		});
	}

	/**
	 * 需缴费但本通道不允许缴费
	 */
	@Override
	public void playOherChanelPassPay(final PassSession session) {
		// Same one-shot behaviour as the no-cloud variant; only the text key and the chip codes
		// differ.
		displayMoney(session, "payAtOtherLane", false, false, new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_playOtherChanelPassPay(session);
			}
		});
	}

	@Override
	public void playPassError(final PassSession session) {
		prompt(session, "processError1", new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_playPassError(session);
			}
		});
	}

	@Override
	public void playConfirmPass(final PassSession session) {
		prompt(session, "confirmPass", new StaticVoice() {
			public byte[] getCodes(StaticLoudSpeakerServiceAction action) {
				return action.get_playConfirmPass(session);
			}
		});
	}

	/**
	 * 扫码支付过程中的提示
	 * 
	 * @param voiceMsg
	 *            播报的文字
	 * @param displayMsg
	 *            车道屏显示的文字
	 * @param displaySecs
	 *            显示秒数
	 */
	@Override
	public void displayScanPayMsg(PassSession session, String voiceMsg, String displayMsg, int displaySecs) {
		// No StaticVoice is passed, so only TTS speakers announce scan-pay messages and code-chip
		// speakers stay silent. A null displayMsg leaves just the plate line.
		displayAndPlay(session.getPassChannel(), displaySecs, new String[] { session.getPassPlate(), displayMsg },
				isVoiceOff(session) ? null : voiceMsg, null);
	}

	/**
	 * 通道直接显示提示信息(不找车)：第一行msgType，第二行msg。只显示，不播报。
	 */
	@Override
	public void displayMsg(PassChannel channel, String msg, String msgType, boolean unitConversion) {
		// msgType goes on the first line. A null or empty part is dropped by compact, so a lone
		// message moves up to the first line.
		displayAndPlay(channel, MSG_DISPLAY_SECS, new String[] { msgType, msg }, null, null);
	}

	/**
	 * 显示无感支付中信息：第一行车牌，第二行信息
	 */
	@Override
	public void displaySenselessPaying(PassChannel channel, String plate, String msg) {
		displayAndPlay(channel, MSG_DISPLAY_SECS, new String[] { plate, msg }, null, null);
	}

	/**
	 * 把余位数量发给配置了显示车位类型的余位屏与车道屏。车道上的屏显示该通道入口区域的余位，
	 * 不在通道上的屏显示各一级区域的余位；有多个区域时显示剩余车位少的那个。
	 * 数量未变化时不重发(最多隔SPACE_RESEND_MILLS重发一次)。
	 */
	@Override
	public void displayRemainSpaceIfNeed() {
		Enumeration<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager().getAllEquipments();
		// A null enumeration returns at once, leaving the remembered counts untouched.
		if (eqs == null) {
			return;
		}
		ParkingSpace parkingSpace = ParkingSpace.getInstance();
		long now = System.currentTimeMillis();
		while (eqs.hasMoreElements()) {
			Equipment eq = eqs.nextElement();
			EquipmentAction action = eq.getEquipmentAction();
			if (!(action instanceof ParkingSpaceDisplayAction)) {
				continue;
			}
			ParkingSpaceDisplayAction displayAction = (ParkingSpaceDisplayAction) action;
			try {
				Set<String> spaceTypeNos = displayAction.getNeedDisplaySpaceTypeNos();
				// Displays without configured space types are skipped before any state is recorded
				// for them.
				if (spaceTypeNos == null || spaceTypeNos.isEmpty()) {
					continue;
				}
				List<String> areaNos = getDisplayAreaNos(eq);
				Map<String, Integer> counts = new HashMap<String, Integer>();
				for (String spaceTypeNo : spaceTypeNos) {
					Integer min = null;
					// An "r-" entry is already a full remaining-space key. Otherwise the key is
					// built per area as r-a_<area>-d_<type>, except type "0", which asks
					// getRemainSpace(areaNo) for the area instead.
					if (spaceTypeNo.startsWith("r-")) {
						// 屏上配置的是完整的余位key
						min = parkingSpace.getRemainSpaceInfo(spaceTypeNo).getRemain();
					} else {
						for (String areaNo : areaNos) {
							int remain = "0".equals(spaceTypeNo) ? parkingSpace.getRemainSpace(areaNo)
									: parkingSpace.getRemainSpaceInfo("r-a_" + areaNo + "-d_" + spaceTypeNo).getRemain();
							// Keeps the smallest count across areas, e.g. areas with 12 and 5 free
							// show 5. With no areas, min stays null and that type is left out of
							// counts.
							if (min == null || remain < min) {
								min = remain;
							}
						}
					}
					if (min != null) {
						counts.put(spaceTypeNo, min);
					}
				}
				String eqNo = String.valueOf(eq.getEquipmentNo());
				Long lastMills = lastSpaceMills.get(eqNo);
				// Skips only when the counts equal the last ones and those were sent under 60 s
				// ago. Equal counts at 0 s and 30 s are not resent, but at 61 s they are; any
				// change is sent at once.
				if (counts.equals(lastSpaceCounts.get(eqNo)) && lastMills != null && now - lastMills < SPACE_RESEND_MILLS) {
					continue;
				}
				displayAction.displayParkingSpaces(counts);
				lastSpaceCounts.put(eqNo, counts);
				lastSpaceMills.put(eqNo, now);
			} catch (Exception ex) {
				ServiceLog.getLog().warn("display remain space: " + eq.getName(), ex);
			}
		}
	}

	/**
	 * 余位屏显示的区域：所在通道的入口区域；不在通道上或通道没有入口区域时为所有一级区域
	 */
	private List<String> getDisplayAreaNos(Equipment eq) {
		DBConfigCache cache = ServiceUtil.getServiceContext().getDBConfigCache();
		List<String> areaNos = new LinkedList<String>();
		// Entry areas of every channel the device belongs to are merged without duplicates, in
		// first-seen order.
		if (eq.getChannelNos() != null) {
			Map<String, ChannelArea> channelAreas = cache.getChannelAreas();
			for (String channelNo : eq.getChannelNos()) {
				ChannelArea ca = channelAreas == null ? null : channelAreas.get(channelNo);
				if (ca != null && ca.getEnterAreas() != null) {
					for (CarparkArea area : ca.getEnterAreas()) {
						if (!areaNos.contains(area.getArea_no())) {
							areaNos.add(area.getArea_no());
						}
					}
				}
			}
		}
		// Falls back to all level-1 areas when the device is on no channel or its channels have no
		// entry areas. With no area map the list stays empty, and the caller then fills only "r-"
		// types.
		if (areaNos.isEmpty() && cache.getAreasMap() != null) {
			for (CarparkArea area : cache.getAreasMap().values()) {
				if (area.getArea_level() != null && area.getArea_level().intValue() == 1) {
					areaNos.add(area.getArea_no());
				}
			}
		}
		return areaNos;
	}

	/**
	 * 显示并播报一条与会话有关的提示：第一行车牌，第二行提示
	 */
	private void prompt(PassSession session, String key, StaticVoice staticVoice) {
		// NOT_PLAY_VOICE silences both the TTS text and the chip codes, but the plate and prompt
		// lines are still shown; a null plate leaves just the prompt.
		boolean voiceOff = isVoiceOff(session);
		displayAndPlay(session.getPassChannel(), MSG_DISPLAY_SECS, new String[] { session.getPassPlate(), getText(key, false) },
				voiceOff ? null : getText(key, true), voiceOff ? null : staticVoice);
	}

	/**
	 * 显示并播报应缴金额。waitPay为true时，会话等待缴费期间收费信息一直显示(定时重新显示)，
	 * 会话从等待缴费转为取消时清除显示。
	 */
	private void displayMoney(final PassSession session, String key, boolean showQrCode, boolean waitPay, StaticVoice staticVoice) {
		Cost cost = (Cost) session.getAttribute("pass_cost");
		// Without a cost or a cash amount nothing is shown, spoken or scheduled, so the call is a
		// silent no-op.
		if (cost == null || cost.getCash() == null) {
			return;
		}
		final PassChannel channel = session.getPassChannel();
		Locale locale = getDeviceDisplayLocale();
		String moneyStr = ServiceUtil.getMoneyStr(cost.getCash(), locale);
		final String plate = session.getPassPlate();
		// The key text and the amount (formatted by getMoneyStr for the device locale) are joined
		// with one space; the voice string below is built the same way from the voice text.
		final String moneyLine = getText(key, false) + " " + moneyStr;
		String voice = isVoiceOff(session) ? null : getText(key, true) + " " + moneyStr;

		if (waitPay) {
			// 收费显示播报时的会话才接收扫到的付款码(ChannelPayCodeEventListener、PassChannel.getCurrentHandleSession)
			session.setAttribute(FilterConstants.PLAY_HANDLE_SESSION_MILLS, ServiceUtil.getServiceContext().currentTimeMillis());
		}
		if (showQrCode) {
			// The QR code goes out before the text display, and both use MONEY_DISPLAY_SECS.
			showStaticQrCode(channel, moneyLine);
		}
		displayAndPlay(channel, MONEY_DISPLAY_SECS, new String[] { plate, moneyLine }, voice, isVoiceOff(session) ? null : staticVoice);

		if (!waitPay) {
			return;
		}
		// Cancels any task left by an earlier fee display of this session first, so repeated calls
		// never leave two tasks redrawing the lane.
		stopRedisplay(session);
		// The task reads this field on each run instead of capturing moneyLine, so changing or
		// nulling it on the session changes or stops what is redrawn.
		session.setDsiplay1MsgWhenMoney(moneyLine);
		ScheduledFuture<?> task = ServiceUtil.getServiceContext().getScheduledExecutorService().scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					// The task stops itself once the session is neither OPEN_DIALOG nor WAIT_PAY,
					// or another session has become the channel's current one. This keeps a
					// finished or replaced session from overwriting the lane.
					if (!isWaitingPay(session) || channel.getCurrentHandleSession() != session) {
						stopRedisplay(session);
						return;
					}
					String msg = session.getDsiplay1MsgWhenMoney();
					if (msg != null) {
						// The redraw is text only; the voice is not repeated.
						displayAndPlay(channel, MONEY_DISPLAY_SECS, new String[] { plate, msg }, null, null);
					}
				} catch (Exception ex) {
					// The catch is needed because an exception escaping run() would silently
					// suppress every later execution of a fixed-delay task.
					ServiceLog.getLog().warn("redisplay money", ex);
				}
			}
		}, MONEY_REDISPLAY_SECS, MONEY_REDISPLAY_SECS, TimeUnit.SECONDS);
		session.setReDisplayPayMsg1Task(task);
		// Registered after the task is stored on the session, so a cancel finds the task to stop
		// and then clears the screen.
		addClearDisplayListener(session);
	}

	/**
	 * 车道屏配置为静态码(类型2)且有二维码内容时显示收款二维码
	 */
	private void showStaticQrCode(PassChannel channel, String lineMsg) {
		List<Equipment> list = channel.getEquipmentList();
		if (list == null) {
			return;
		}
		for (Equipment eq : list) {
			EquipmentAction action = eq.getEquipmentAction();
			if (!(action instanceof CarChannelDisplayAction)) {
				continue;
			}
			try {
				CarChannelDisplayAction display = (CarChannelDisplayAction) action;
				String content = display.getDisplayStaticQrCodeContent();
				// Only displays with QR type 2 and non-empty content show the code; other displays
				// get nothing from this method.
				if (display.getDisplayQrCodeType() == 2 && content != null && content.length() > 0) {
					// 各车道屏驱动以第一个参数为显示秒数
					display.displayQrCode(MONEY_DISPLAY_SECS, content, lineMsg);
				}
			} catch (Exception ex) {
				ServiceLog.getLog().warn("display qrcode: " + eq.getName(), ex);
			}
		}
	}

	/**
	 * 通道由局域网车道管理主机管理时，把收费信息发给它显示
	 */
	private void displayMoneyOnLanHost(PassSession session) {
		PassChannel channel = session.getPassChannel();
		HostSate hostSate = channel.getLanConnectManageHostState();
		// Nothing is sent when the managing host or its socket address is unknown, or when there
		// is no cash amount.
		if (hostSate == null || hostSate.getLanSocketAddress() == null) {
			return;
		}
		Cost cost = (Cost) session.getAttribute("pass_cost");
		if (cost == null || cost.getCash() == null) {
			return;
		}
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("channelNo", channel.getChannelNo());
		// The id saved under SLAVE_HOST_SESSIONID_ plus the host number is added only when
		// present.
		String remoteSessionId = session.getAttribute("SLAVE_HOST_SESSIONID_" + hostSate.getHostNo());
		if (remoteSessionId != null) {
			paramMap.put("passSessionId", remoteSessionId);
		}
		if (session.getPassPlate() != null) {
			paramMap.put("plate", session.getPassPlate());
		}
		// toPlainString avoids exponent notation, e.g. a BigDecimal of 1E+1 is sent as "10".
		paramMap.put("money", cost.getCash().toPlainString());
		paramMap.put("playVoice", isVoiceOff(session) ? "0" : "1");
		LanPassChannelHandleAction.doDisplayPaySession(hostSate.getHostNo(), hostSate.getLanSocketAddress(), paramMap);
	}

	/**
	 * OPEN_DIALOG counts as waiting too, so the fee stays on screen while a confirm dialog is
	 * open.
	 */
	private static boolean isWaitingPay(PassSession session) {
		return session.getSessionState() == PassSession.SessionState.OPEN_DIALOG
				|| session.getSessionState() == PassSession.SessionState.WAIT_PAY;
	}

	/**
	 * Clears the stored line first, then cancels without interrupting a redraw in progress and
	 * forgets the task. A second call finds no task and only clears the line again.
	 */
	private static void stopRedisplay(PassSession session) {
		session.setDsiplay1MsgWhenMoney(null);
		ScheduledFuture<?> task = session.getReDisplayPayMsg1Task();
		if (task != null) {
			task.cancel(false);
			session.setReDisplayPayMsg1Task(null);
		}
	}

	/**
	 * 会话从等待缴费(或确认对话框)转为取消时，停止重新显示并清除车道屏上的收费信息
	 */
	private void addClearDisplayListener(PassSession session) {
		// One listener per session: the attribute marks an existing registration, so repeated fee
		// displays do not stack listeners.
		if (session.getAttribute(CLEAR_DISPLAY_LISTENER_KEY) != null) {
			return;
		}
		PassSession.SessionStateChangeListener listener = new PassSession.SessionStateChangeListener() {
			public void sessionStateChanged(PassSession s, PassSession.SessionState oldState, PassSession.SessionState newState) {
				// Only a cancel out of a waiting state triggers it; other transitions keep the
				// listener registered and leave the redisplay task to stop itself.
				if ((oldState == PassSession.SessionState.OPEN_DIALOG || oldState == PassSession.SessionState.WAIT_PAY)
						&& newState == PassSession.SessionState.CANCELED) {
					// Removes itself and its marker before clearing, so a later fee display on the
					// same session can register a fresh listener.
					s.removeSessionStateChangeListener(this);
					s.removeAttribute(CLEAR_DISPLAY_LISTENER_KEY);
					stopRedisplay(s);
					clearDisplay(s.getPassChannel());
				}
			}
		};
		session.setAttribute(CLEAR_DISPLAY_LISTENER_KEY, listener);
		session.addSessionStateChangeListener(listener);
	}

	/**
	 * 以1秒的空白覆盖车道屏的临时信息，之后车道屏回到空闲显示
	 */
	private void clearDisplay(PassChannel channel) {
		List<Equipment> list = channel.getEquipmentList();
		if (list == null) {
			return;
		}
		for (Equipment eq : list) {
			EquipmentAction action = eq.getEquipmentAction();
			if (!(action instanceof CarChannelDisplayAction)) {
				continue;
			}
			try {
				CarChannelDisplayAction display = (CarChannelDisplayAction) action;
				// One blank per display line, and at least one even when the device reports 0
				// lines; they are shown for 1 second.
				String[] blanks = new String[Math.max(display.getDisplayCount(), 1)];
				java.util.Arrays.fill(blanks, " ");
				display.display(1, blanks);
			} catch (Exception ex) {
				ServiceLog.getLog().warn("clear display: " + eq.getName(), ex);
			}
		}
	}

	/**
	 * 把文字显示在通道的车道屏上，并由通道的喇叭播报：支持TTS的喇叭播报voiceText，
	 * 其余喇叭播报staticVoice给出的编码。lines、voiceText、staticVoice为null时不做相应输出。
	 * 一台设备出错不影响其他设备。
	 */
	private void displayAndPlay(PassChannel channel, int displaySecs, String[] lines, String voiceText, StaticVoice staticVoice) {
		// A null channel, or a channel without equipment, produces no output.
		if (channel == null) {
			return;
		}
		List<Equipment> list = channel.getEquipmentList();
		if (list == null || list.isEmpty()) {
			return;
		}
		// compact drops null and empty lines, so e.g. {null, "Welcome", null} becomes one line. If
		// nothing remains, the displays are not written at all.
		String[] texts = lines == null ? null : compact(lines);
		for (Equipment eq : list) {
			EquipmentAction action = eq.getEquipmentAction();
			try {
				// A device whose action is both a display and a loudspeaker does both. An
				// exception on one device is logged and the loop goes on to the next.
				if (texts != null && texts.length > 0 && action instanceof CarChannelDisplayAction) {
					((CarChannelDisplayAction) action).display(displaySecs, texts);
				}
				if (action instanceof LoudspeakerAction) {
					play((LoudspeakerAction) action, voiceText, staticVoice);
				}
			} catch (Exception ex) {
				ServiceLog.getLog().warn(channel.getChannel().getChannel_name() + ": display or play error: " + eq.getName(), ex);
			}
		}
	}

	private void play(LoudspeakerAction speaker, String voiceText, StaticVoice staticVoice) {
		// A TTS-capable speaker only ever speaks voiceText. If that is null or empty it stays
		// silent; the chip codes are not a fallback.
		DynLoudspeakerAction dyn = speaker.getDynLoudspeakerAction();
		if (dyn != null) {
			if (voiceText != null && voiceText.length() > 0) {
				dyn.play(voiceText);
			}
			return;
		}
		CarparkLoudspeakerAction codeSpeaker = speaker.getCarparkLoudspeakerAction();
		// On the code-chip path the StaticVoice callback runs here, once per speaker, and only
		// when the speaker supplies a static service action.
		if (codeSpeaker != null && staticVoice != null) {
			StaticLoudSpeakerServiceAction codes = codeSpeaker.getStaticLoudSpeakerServiceAction();
			if (codes != null) {
				byte[] data = staticVoice.getCodes(codes);
				if (data != null && data.length > 0) {
					codeSpeaker.play(data);
				}
			}
		}
	}

	/**
	 * 提示文字：网页上设置的key_display/key_voice，未设置或为default时为默认文字
	 */
	private String getText(String key, boolean voice) {
		// Custom text lives under attribute type 16 with keys such as "parkingFull_display" or
		// "parkingFull_voice". The value is trimmed, and the exact, case-sensitive string
		// "default" means fall back.
		Map<Integer, Map<String, CarparkAttribute>> typeMap = ServiceUtil.getServiceContext().getDBConfigCache().getAttributeTypeMap();
		Map<String, CarparkAttribute> attrs = typeMap == null ? null : typeMap.get(DISPLAY_VOICE_ATTRIBUTE_TYPE);
		if (attrs != null) {
			CarparkAttribute attr = attrs.get(key + (voice ? "_voice" : "_display"));
			if (attr != null && attr.getAttribute_value() != null) {
				String v = attr.getAttribute_value().trim();
				if (v.length() > 0 && !"default".equals(v)) {
					return v;
				}
			}
		}
		// The fallback is the language pack for the device locale, then the built-in English text.
		// A key not in MESSAGE_DEFINES returns null, which compact and join then drop.
		for (String[] d : MESSAGE_DEFINES) {
			if (d[0].equals(key)) {
				String text = L.get(getDeviceDisplayLocale(), d[0]);
				return text == null ? d[1] : text;
			}
		}
		return null;
	}

	/**
	 * 出口通道：只有出口区域、没有入口区域的通道(与通道策略的用词一致)
	 */
	private static boolean isExitChannel(PassChannel channel) {
		// A channel without a ChannelArea entry counts as an entrance, and so does one with both
		// entry and exit areas.
		ChannelArea ca = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channel.getChannelNo());
		if (ca == null) {
			return false;
		}
		boolean enter = ca.getEnterAreas() != null && !ca.getEnterAreas().isEmpty();
		boolean exit = ca.getExitAreas() != null && !ca.getExitAreas().isEmpty();
		return exit && !enter;
	}

	/**
	 * 会话带有NOT_PLAY_VOICE属性时只显示不播报
	 */
	private static boolean isVoiceOff(PassSession session) {
		return session.getAttribute("NOT_PLAY_VOICE") != null;
	}

	private static String[] compact(String[] lines) {
		Collection<String> list = new LinkedList<String>();
		for (String s : lines) {
			if (s != null && s.length() > 0) {
				list.add(s);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Example: join("ABC123", "Welcome", null) gives "ABC123 Welcome"; all parts empty gives "".
	 */
	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			if (s != null && s.length() > 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}
}
