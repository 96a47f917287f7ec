package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.util.List;
import java.util.Map;

/**
 * 重复入场策略
 * 
 * CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_1
 * CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_0
 * CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_1
 * CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_0
 *
 */
public class PassRepeatEnterFilter implements PassFilter {

    /**
     * Decides whether a vehicle already inside the first entry area may enter again. Returning
     * false stops the pass, and every such path first marks exception 2 as forbidden and sets the
     * session to CANCELED. Returning true lets the pass continue, possibly with exception 2 marked
     * as allowed or as needing confirmation.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean doFilter(PassSession session) throws Exception {
        //手输车牌入场允许继续
        if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger() && "请输入车牌".equals(session.getReadPassportNumberEvent().getPassportNumber())) {
            // A manual trigger carrying the placeholder plate text skips every repeat check, so no
            // allow or confirm marker is added.
            return true;
        }
        // Assumes "channelArea" is always set on the session. A null here throws before any area
        // check. A channel with no entry areas falls through to the final return true.
        ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
        if (channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()) {
            Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) session.getAttribute("areaPresenceRecordMap");

            // Only the first entry area is checked, even when the channel enters several areas.
            CarparkArea enterArea = (CarparkArea) channelArea.getEnterAreas().get(0);
            // Assumes "areaPresenceRecordMap" is present whenever entry areas exist. A record
            // under the area number means this passport is already counted as inside that area.
            CarparkPresenceRecord repeateEnterRecord = areaPresenceRecordMap.get(enterArea.getArea_no());
            boolean repeateEnter = repeateEnterRecord != null; //重复入场
            if (repeateEnter) {
                // An operator-triggered read always allows a repeat entry, before any configured
                // strategy is consulted.
                if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger()) { //手动触发，重复入场自动继续
                    session.getAllowPassExcetpions().add(2); //允许重复入场
                    return true; //允许重复入场
                }
                CarparkChannel channel = session.getPassChannel().getChannel();
                CarparkPassportType passportType = session.getPassportType();
                // Channel mode 1, or a channel owned by another host, counts as unmanned. Such
                // channels never get a confirm marker below, only allow or forbid.
                boolean unManned = (channel.getChannel_mode() == 1 || session.getPassChannel().isOtherHostChannel());
                // Selects the PLATE strategy key rather than SCAN. Besides an RSU read or a manual
                // trigger, this holds when a plate event exists and the read medium type is 6.
                // Everything else uses the SCAN key.
                boolean isPlate = (session.isRsuReader() || session.getReadPassportNumberEvent().isManualTrigger() || (session.getPlateRecognizedEvent() != null && session.getReadPassportNumberEvent().getPassportMediumType() == 6));
                String keyName = null;
                if (unManned) {
                    if (isPlate) {
                        keyName = "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_1";
                    } else {
                        keyName = "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_1";
                    }
                } else {
                    if (isPlate) {
                        keyName = "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_0";
                    } else {
                        keyName = "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_0";
                    }
                }
                String value = null;
                // GUI confirmation, a manual trigger, or the unpaid/unconfirmed pass-through flag
                // forces value 2, so the stored strategy is ignored. On an unmanned channel that
                // still ends in allow.
                if (session.getAttribute("GUI_CONFIRM") != null || session.getReadPassportNumberEvent().isManualTrigger() || session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null) {
                    value = "2";
                } else {
                    value = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(channel.getChannel_no(), passportType.getPassport_type_no(), keyName);
                }

                // With no configured value, plate reads default to 1 (allow). Scans default to 1
                // for pass types 2 and 4 and to 3 (forbid) otherwise. Both area-level branches
                // currently give the same result.
                if (value == null || value.length() == 0) {
                    if (isPlate) {
                        value = "1";
                    } else {
                        if (enterArea.getArea_level() > 1) { //多级区域
                            if (passportType.getPass_type() == 2 || passportType.getPass_type() == 4) {
                                value = "1";
                            } else {
                                value = "3";
                            }
                        } else {
                            if (passportType.getPass_type() == 2 || passportType.getPass_type() == 4) {
                                value = "1";
                            } else {
                                value = "3";
                            }
                        }
                    }
                }
                // Value 3 forbids the repeat entry. Any other value, including unknown ones,
                // continues to the allow or confirm handling below.
                if ("3".equals(value)) {
                    if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan()) {
                        CarparkPresenceRecord enterRecord = areaPresenceRecordMap.get(enterArea.getArea_no());
                        // The extra "not yet exited" error is shown to the scanning user only when
                        // the plate bound at entry differs from the plate now scanned.
                        if (enterRecord != null && enterRecord.getEnter_plate() != null && enterRecord.getEnter_plate().length() > 0 && session.getReadPassportNumberEvent().getPlateNumber() != null && !session.getReadPassportNumberEvent().getPlateNumber().equals(enterRecord.getEnter_plate())) {
                            String vl = Constants.getScanName(session.getReadPassportNumberEvent().getPassportNumber());
                            String msg = "您" + vl + "扫一扫入场的车牌" + enterRecord.getEnter_plate() + "未离场，请先离场";
                            session.getReadPassportNumberEvent().triggerPassError(msg);
                        }
                    }

                    session.getForbidPassExceptions().add(2);
                    session.setSessionState(PassSession.SessionState.CANCELED);
                    //播报禁止通行消息
                    DisplayVoiceService displayVoiceService = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
                    // Display and voice failures are only logged, so the rejection still completes
                    // and the event is still published.
                    try {
                        displayVoiceService.repeatEnter(session);
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn("播报异常", ex);
                    }
                    String sx = null;
                    if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan()) {
                        String vl = Constants.getScanName(session.getReadPassportNumberEvent().getPassportNumber());
                        sx = channel.getChannel_name() + "：" + vl + "扫一扫，入场凭证号：" + session.getReadPassportNumberEvent().getPassportNumber() + " 未离场";
                        CarparkPresenceRecord enterRecord = areaPresenceRecordMap.get(enterArea.getArea_no());
                        if (enterRecord != null && enterRecord.getEnter_plate() != null && enterRecord.getEnter_plate().length() > 0 && !enterRecord.getEnter_plate().equals(session.getReadPassportNumberEvent().getPlateNumber())) {
                            sx += "，场内绑定车牌：" + enterRecord.getEnter_plate();
                            sx += "，本次入场车牌：" + session.getReadPassportNumberEvent().getPlateNumber();
                            sx += "，拒绝入场";
                        } else {
                            sx += "入场车牌：" + session.getReadPassportNumberEvent().getPlateNumber() + "，重复入场";
                        }
                    } else {
                        String passPalte = session.getPassPlate();
                        sx = channel.getChannel_name() + "：" + (passPalte == null || passPalte.length() == 0 ? session.getReadPassportNumberEvent().getPassportNumber() : passPalte) + "，重复入场！禁止通行，" + session.getPassportType().getPassport_type_name() + "、" + session.getCarType().getCar_type_name();
                    }
                    //发布系统消息
                    ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, sx, 4, 10000));
                    // Sends a synchronous information event with type 4 and 10000. The message
                    // names the channel, the passport, and when they differ, the bound and current
                    // plates.
                    return false;
                } else {
                    if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan() && session.getReadPassportNumberEvent().getPlateNumber() != null && session.getReadPassportNumberEvent().getPlateNumber().length() > 0) {
                        //扫码重复入场提示未离场车牌
                        if (repeateEnterRecord != null && repeateEnterRecord.getEnter_plate() != null && repeateEnterRecord.getEnter_plate().length() > 0 && repeateEnterRecord.getPassport_number() != null && repeateEnterRecord.getPassport_number().equals(session.getReadPassportNumberEvent().getPassportNumber()) && !repeateEnterRecord.getEnter_plate().equals(session.getReadPassportNumberEvent().getPlateNumber())) {
                            String vl = Constants.getScanName(session.getReadPassportNumberEvent().getPassportNumber());
                            String msg = "您之前" + vl + "扫一扫入场的车牌 " + repeateEnterRecord.getEnter_plate() + " 未离场，请先离场，不可同一" + vl + "号绑定多个车牌入场！";
                            session.getReadPassportNumberEvent().triggerPassError(msg);
                            session.getForbidPassExceptions().add(2);
                            session.setSessionState(PassSession.SessionState.CANCELED);
                            //播报禁止通行消息
                            DisplayVoiceService displayVoiceService = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
                            try {
                                displayVoiceService.displayAndPlayMsg(session.getPassChannel(), "您" + vl + "号绑定的入场车牌：" + repeateEnterRecord.getEnter_plate() + "，未离场，不可绑定多个车牌入场！");
                            } catch (Exception ex) {
                                ServiceLog.getLog().warn("播报异常", ex);
                            }
                            String sx = channel.getChannel_name() + "：" + vl + "扫一扫，入场凭证号：" + session.getReadPassportNumberEvent().getPassportNumber() + " 未离场";
                            sx += "，场内绑定车牌：" + repeateEnterRecord.getEnter_plate();
                            sx += "，本次入场车牌：" + session.getReadPassportNumberEvent().getPlateNumber();
                            sx += "，试图绑定多辆车入场，拒绝入场";
                            //发布系统消息
                            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, sx, 4, 10000));
                            return false;
                        }
                    }

                    // Value 2 only asks for confirmation on manned channels. Unmanned channels
                    // allow whatever non-3 value is set.
                    if (unManned) {
                        session.getAllowPassExcetpions().add(2); //允许重复入场
                    } else {
                        if ("2".equals(value)) {
                            session.getConfirmPassExceptions().add(2); //显示窗口确认重复入场
                        } else {
                            session.getAllowPassExcetpions().add(2); //允许重复入场
                        }
                    }
                    return true; //允许重复入场
                }
            }
            // Reached when the passport has no presence record in the entry area. For a scan
            // carrying a plate, the presence table is then searched by plate to catch the same car
            // entering under another passport.
            if (session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isUserScan() && session.getReadPassportNumberEvent().getPlateNumber() != null && session.getReadPassportNumberEvent().getPlateNumber().length() > 0) {
                String errPassportNumberMsg = null;
                String errPassportNumberMsg1 = null;
                String errPassportNumberMsg2 = null;
                CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
                // The query field list does not include exit_time, so whether the exit_time skip
                // below can ever apply depends on what selectList fills in.
                List<CarparkPresenceRecord> countList = commonDaoService.selectList(new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class)).setQueryFields("id", "passport_number", "medium_type", "area_no", "area_level", "enter_time", "area_level").addEQ("enter_plate", session.getReadPassportNumberEvent().getPlateNumber()), CarparkPresenceRecord.class, null);
                if (countList != null && !countList.isEmpty()) {
                    for (CarparkPresenceRecord r : countList) {
                        if (r.getExit_time() != null) {
                            continue;
                        }
                        // A matching area number marks a repeat entry even when the record's area
                        // level is deeper than the entry area's.
                        if (enterArea.getArea_no().equals(r.getArea_no())) {
                            repeateEnter = true;
                        }
                        // Records in deeper areas (a higher area_level) are not used for the
                        // earlier-scan-method check.
                        if ((r.getArea_level() != null && r.getArea_level() > enterArea.getArea_level())) {
                            continue;
                        }
                        // Only the first record with medium type 1 under a different passport
                        // number produces the hint to keep using the earlier scan method. The hint
                        // is set only when getScanName returns a non-empty name.
                        if (errPassportNumberMsg == null && r.getMedium_type() != null && r.getMedium_type() == 1 && !r.getPassport_number().equals(session.getReadPassportNumberEvent().getPassportNumber())) {
                            String wx = Constants.getScanName(r.getPassport_number());
                            if (wx != null && wx.length() > 0) {
                                errPassportNumberMsg = "车牌号：" + session.getReadPassportNumberEvent().getPlateNumber() + " 之前使用【" + wx + "】入的场，请继续使用" + wx + "扫一扫入场";
                                errPassportNumberMsg1 = "车牌号：" + session.getReadPassportNumberEvent().getPlateNumber() + " 之前使用【" + wx + "】入的场，已经提示车主：继续使用" + wx + "扫一扫入场";
                                String wx1 = Constants.getScanName(session.getReadPassportNumberEvent().getPassportNumber());
                                if (wx1 != null && wx1.length() > 0) {
                                    errPassportNumberMsg1 += "，当前入场方式：" + wx1 + "扫一扫";
                                }
                                errPassportNumberMsg2 = "请继续使用" + wx + "扫一扫入场";
                            }
                        }
                    }
                }
                // The plate-based repeat uses only the SCAN keys. The pass-through flag does not
                // force value 2 here.
                if (repeateEnter) {
                    CarparkChannel channel = session.getPassChannel().getChannel();
                    CarparkPassportType passportType = session.getPassportType();
                    boolean unManned = channel.getChannel_mode() == 1 || session.getPassChannel().isOtherHostChannel();
                    String keyName = null;
                    if (unManned) {
                        keyName = "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_1";
                    } else {
                        keyName = "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_0";
                    }
                    String value = null;
                    if (session.getAttribute("GUI_CONFIRM") != null || session.getReadPassportNumberEvent().isManualTrigger()) {
                        value = "2";
                    } else {
                        value = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(channel.getChannel_no(), passportType.getPassport_type_no(), keyName);
                    }
                    // Same defaults as the scan branch above: pass types 2 and 4 allow, others
                    // forbid.
                    if (value == null || value.length() == 0) {
                        if (enterArea.getArea_level() > 1) { //多级区域
                            if (passportType.getPass_type() == 2 || passportType.getPass_type() == 4) {
                                value = "1";
                            } else {
                                value = "3";
                            }
                        } else {
                            if (passportType.getPass_type() == 2 || passportType.getPass_type() == 4) {
                                value = "1";
                            } else {
                                value = "3";
                            }
                        }
                    }
                    // Values other than 3 fall through without adding any allow or confirm marker
                    // for exception 2.
                    if ("3".equals(value)) {
                        session.getReadPassportNumberEvent().triggerPassError("车牌号：" + session.getReadPassportNumberEvent().getPlateNumber() + " 已在场内，请不要重复入场");
                        session.getForbidPassExceptions().add(2);
                        session.setSessionState(PassSession.SessionState.CANCELED);
                        //播报禁止通行消息
                        DisplayVoiceService displayVoiceService = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
                        try {
                            displayVoiceService.repeatEnter(session);
                        } catch (Exception ex) {
                            ServiceLog.getLog().warn("播报异常", ex);
                        }
                        String vl = Constants.getScanName(session.getReadPassportNumberEvent().getPassportNumber());
                        String sx = channel.getChannel_name() + "：" + vl + "扫一扫，入场凭证号：" + session.getReadPassportNumberEvent().getPassportNumber() + "，绑定的车牌：" + session.getReadPassportNumberEvent().getPlateNumber() + " 已在场内，禁止入场";
                        //发布系统消息
                        ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, sx, 4, 10000));
                        return false;
                    }
                }
                // The earlier-scan-method rejection is checked only after the repeat check, so a
                // forbidden repeat takes priority. It applies even when value is not 3.
                if (errPassportNumberMsg != null && errPassportNumberMsg.length() > 0) {
                    session.getReadPassportNumberEvent().triggerPassError(errPassportNumberMsg);
                    session.getForbidPassExceptions().add(2);
                    session.setSessionState(PassSession.SessionState.CANCELED);
                    //播报禁止通行消息
                    DisplayVoiceService displayVoiceService = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
                    try {
                        displayVoiceService.displayAndPlayMsg(session.getPassChannel(), errPassportNumberMsg2);
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn("播报异常", ex);
                    }
                    // The operator message (msg1) is worded differently from the driver-facing
                    // text (msg) and the spoken text (msg2).
                    String sx = session.getPassChannel().getChannel().getChannel_name() + "：" + errPassportNumberMsg1;
                    //发布系统消息
                    ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, sx, 4, 10000));
                    return false;
                }
            }
        }
        // Also reached when no repeat is found and no hint was set, or when the channel has no
        // entry areas.
        return true;
    }

}
