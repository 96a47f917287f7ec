package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.vo.DiscountVo;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.Service;
import com.brasavo.framework.transfer.ResultResponse;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Remote service calls for password changes, car type and presence record updates, vehicle scanning,
 * pass session lookup, and discount conversion helpers.
 */
@Service
public class CommonRemoteServiceImpl implements CommonRemoteService {


    @Override
    public Map<String, String> modifyUserPassword(Map<String, String> paramMap, Map<String, Object> context) {
        Map<String, String> returnMap = new HashMap<>();
        returnMap.put("responseCode", "0");
        returnMap.put("responseMsg", "success");
        try {
            String userCode = paramMap.get("userCode");
            String oldPwd = paramMap.get("oldPwd");
            String newPwd = paramMap.get("newPwd");
            if (oldPwd == null || oldPwd.length() == 0) {
                returnMap.put("returnCode", "5");
                returnMap.put("returnMsg", "原密码为空");
                return returnMap;
            }
            String hostNo = (String) paramMap.get("hostNo");
            if (hostNo == null || hostNo.length() == 0 || ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo) == null) {
                returnMap.put("returnCode", "6");
                returnMap.put("returnMsg", "主机无权限");
                return returnMap;
            }
            ApplicationService service = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
            int v = service.modifyUserPwd(userCode, oldPwd, newPwd);
            if (v == 0) {
                returnMap.put("returnCode", "0");
                returnMap.put("returnMsg", "操作成功，密码已修改。");
            } else if (v == 1) {
                returnMap.put("returnCode", "1");
                returnMap.put("returnMsg", "新密码不能为空！");
            } else if (v == 2) {
                returnMap.put("returnCode", "2");
                returnMap.put("returnMsg", "用户不存在，或已被删除！");
            } else if (v == 3) {
                returnMap.put("returnCode", "3");
                returnMap.put("returnMsg", "原登录密码不正确！");
            } else {
                returnMap.put("returnCode", "4");
                returnMap.put("returnMsg", "操作失败！");
            }
        } catch (Exception ex) {
            ServiceLog.getLog().warn("", ex);
            returnMap.put("returnCode", "4");
            returnMap.put("returnMsg", "操作失败！服务器异常!");
        }
        return returnMap;
    }

    @Override
    public ResultResponse handleModifyPresenceCarType(Map<String, String> paramMap, Map<String, Object> context) {
        ResultResponse r = new ResultResponse();
        try {
            RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);

            long id = Long.parseLong((String) paramMap.get("id"));
            long opTimeMills = Long.parseLong((String) paramMap.get("opTimeMills"));
            String userCode = paramMap.get("userCode").toString();
            String userName = paramMap.get("userName").toString();
            Date opTime = new Date(opTimeMills);
            String oldCarTypeNo = paramMap.get("oldCarTypeNo").toString();
            String newCarTypeNo = paramMap.get("newCarTypeNo").toString();
            recordSaveService.modifyPresenceCarType(id, oldCarTypeNo, newCarTypeNo, userCode, userName, opTime, false);
            r.setResponseCode("0");
            r.setResponseMsg("success");
        } catch (Throwable e) {
            r.setResponseCode("1");
            r.setResponseMsg("操作失败,远程异常:" + e.getMessage());
            ServiceLog.getLog().warn("修改在场车辆类型异常！", e);
        }
        return r;
    }


    @Override
    @SuppressWarnings("all")
    public ResultResponse handleRemoveCarparkPresenceRecord(Map<String, String> paramMap,
                                                            Map<String, Object> context) {
        ResultResponse r = new ResultResponse();
        try {
            RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(
                    RecordSaveService.class);
            //# 做兼容处理
            if (paramMap.get("exit_record_no") != null && paramMap.get("passport_number") != null
                    && paramMap.get("exit_time") != null && paramMap.get("id") == null) {
                return handleCloseEscapeOrder(paramMap, context);
            }
            long id = Long.parseLong((String) paramMap.get("id"));
            long opTimeMills = Long.parseLong((String) paramMap.get("opTimeMills"));
            String userCode = paramMap.get("userCode").toString();
            String userName = paramMap.get("userName").toString();
            Date opTime = new Date(opTimeMills);

            recordSaveService.removeCarparkPresenceRecord(id, userCode, userName, opTime, false);
            r.setResponseCode("0");
            r.setResponseMsg("success");
        } catch (Throwable e) {
            r.setResponseCode("1");
            r.setResponseMsg("操作失败,远程异常:" + e.getMessage());
            ServiceLog.getLog().warn("移除场内记录异常！", e);
        }
        return r;
    }


    @Override
    @SuppressWarnings("all")
    public Map<String, Object> scanCarPass(Map<String, String> paramMap, Map<String, Object> context) {
        final String RETURN_CODE = "returnCode";
        final String RETURN_MSG = "returnMsg";
        Map<String, Object> returnMap = CloudResultResponse.createSuccessResponse();
        try {
            String channelNo = paramMap.get("channelNo");
            String passportNumber = paramMap.get("passportNumber");
            if (passportNumber == null || passportNumber.length() == 0) {
                return CloudResultResponse.createResponse("403", "缺少参数卡号");
            }
            if (channelNo == null || channelNo.length() == 0) {
                return CloudResultResponse.createResponse("403", "缺少通道号");
            }
            PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
            if (passChannel == null) {
                returnMap.put(RETURN_CODE, "501");
                returnMap.put(RETURN_MSG, "通道未连接");
                return returnMap;
            }
            String plateNumber = paramMap.get("plateNumber");
            String forceTempStr = paramMap.get("forceTemp");

            boolean forceTemp = "true".equals(forceTempStr) ? true : false;

            if (!ServiceUtil.getServiceContext().isDevEnvironment()) {
                List<Equipment> list = passChannel.getEquipmentList(9);
                if (list != null && !list.isEmpty()) {
                    boolean ok = false;
                    for (Equipment eq : list) {
                        if (eq.getEquipmentAction() != null
                                && eq.getEquipmentAction().isWorkingProperly()) {
                            ok = true;
                            break;
                        }
                    }
                    if (!ok) {
                        returnMap.put(RETURN_CODE, "501");
                        returnMap.put(RETURN_MSG, "设备未连接!");
                        return returnMap;
                    }
                }
            }

            ReadPassportNumberEvent revent = new ReadPassportNumberEvent(passChannel, passportNumber, 1, channelNo);
            revent.setPlateNumber(plateNumber);
            revent.setUserScan(true);
            revent.setScanCode(passportNumber);
            revent.setForceTemp(forceTemp);

            OperationFutureHandler<Map<String, Object>> remoteExeHandler = ServiceUtil.getServiceContext().createOperationFuture();
            revent.setRemoteExeHandler(remoteExeHandler);
            ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(revent);

            Map<String, Object> reMap = remoteExeHandler.get(10, TimeUnit.SECONDS);
            if (reMap != null) {
                boolean success = "0".equals(reMap.get("responseCode"));
                if (success) {
                    if (reMap.get(RETURN_CODE) == null) {
                        returnMap.put(RETURN_CODE, "0");
                        returnMap.put(RETURN_MSG, reMap.get("responseMsg"));
                    } else {
                        returnMap.put(RETURN_CODE, reMap.get(RETURN_CODE));
                        returnMap.put(RETURN_MSG, reMap.get(RETURN_MSG) == null ? "" : reMap.get(RETURN_MSG));
                    }
                } else {
                    returnMap.put(RETURN_CODE, reMap.get("responseCode"));
                    returnMap.put(RETURN_MSG, reMap.get("responseMsg"));
                }
                for (Map.Entry<String, Object> e : reMap.entrySet()) {
                    if ("responseCode".equals(e.getKey()) || "responseMsg".equals(e.getKey())
                            || RETURN_CODE.equals(e.getKey())
                            || RETURN_MSG.equals(e.getKey())) {
                        continue;
                    }
                    returnMap.put(e.getKey(), e.getValue());
                }
            } else {
                returnMap.put(RETURN_CODE, "501");
                returnMap.put(RETURN_MSG, "执行放行流程超时");
            }
        } catch (Exception ex) {
            returnMap.put(RETURN_CODE, "500");
            returnMap.put(RETURN_MSG, "内部错误");
            ServiceLog.getLog().warn("", ex);
        }
        return returnMap;
    }


    @SuppressWarnings("all")
    @Override
    public Map<String, Object> queryPassSession(Map<String, String> paramMap,
                                                Map<String, Object> context) throws Exception {
        String plateNumber = paramMap.get("plateNumber0");
        String passportNumber = paramMap.get("passportNumber0");
        String mediumType = paramMap.get("mediumType0");
        String scanPassportNumber = paramMap.get("scanPassportNumber0");
        int medium_type = 1;
        if (scanPassportNumber != null && scanPassportNumber.length() > 0) {
            passportNumber = scanPassportNumber;
        } else {
            if (passportNumber != null && passportNumber.length() > 0
                    && mediumType != null && mediumType.length() > 0) {
                try {
                    medium_type = Integer.parseInt(mediumType);
                } catch (Exception ex) {
                }
            }
        }

        boolean queryByCondition = (plateNumber != null && plateNumber.length() > 0) || (passportNumber != null && passportNumber.length() > 0);

        final String RETURN_CODE = "returnCode";
        final String RETURN_MSG = "returnMsg";
        Map<String, Object> returnMap = CloudResultResponse.createSuccessResponse();
        try {
            String channelNo = paramMap.get("channelNo");
            if (channelNo == null || channelNo.length() == 0) {
                return CloudResultResponse.createResponse("403", "缺少通道号");
            }
            PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
            if (passChannel == null) {
                returnMap.put(RETURN_CODE, "501");
                returnMap.put(RETURN_MSG, "通道未连接");
                return returnMap;
            }

            Collection<PassSession> cl = passChannel.getSessions();
            PassSession passSession = null;
            //# 无查询条件时取通道上最后一个待处理的会话
            if (!queryByCondition) {
                for (PassSession s : cl) {
                    if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG || s.getSessionState() == PassSession.SessionState.WAIT_PAY) {
                        String passplate = s.getPassPlate();
                        if (passplate != null && s.getReadPassportNumberEvent() != null
                                && s.getReadPassportNumberEvent()
                                .isManualTrigger() && "请输入车牌".equals(passplate)) {
                            continue;
                        }
                        passSession = s;
                    }
                }
            } else {
                //# 先按卡号和介质类型匹配，再按车牌匹配
                if (passportNumber != null && passportNumber.length() > 0) {
                    for (PassSession s : cl) {
                        if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG || s.getSessionState() == PassSession.SessionState.WAIT_PAY) {
                            String passplate = s.getPassPlate();
                            if ((passplate != null && s.getReadPassportNumberEvent() != null
                                    && s.getReadPassportNumberEvent()
                                    .isManualTrigger() && "请输入车牌".equals(passplate))
                                    || s.getReadPassportNumberEvent() == null
                                    || !passportNumber.equals(
                                    s.getReadPassportNumberEvent().getPassportNumber())
                                    || medium_type != s.getReadPassportNumberEvent()
                                    .getPassportMediumType()) {
                                continue;
                            }
                            passSession = s;
                            break;
                        }
                    }
                }
                if (passSession == null && plateNumber != null && plateNumber.length() > 0
                        && ((passportNumber == null || passportNumber.length() <= 0)
                        || !(6 == medium_type
                        && plateNumber.equals(passportNumber)))) {
                    PassSession samePlateSession = null;
                    for (PassSession s : cl) {
                        if (s.getSessionState() == PassSession.SessionState.OPEN_DIALOG || s.getSessionState() == PassSession.SessionState.WAIT_PAY) {
                            String passplate = s.getPassPlate();
                            if ((passplate != null && s.getReadPassportNumberEvent() != null
                                    && s.getReadPassportNumberEvent()
                                    .isManualTrigger() && "请输入车牌".equals(passplate))) {
                                continue;
                            }
                            if (s.getReadPassportNumberEvent() != null && plateNumber
                                    .equals(s.getReadPassportNumberEvent().getPassportNumber())
                                    && 6 == s
                                    .getReadPassportNumberEvent().getPassportMediumType()) {
                                passSession = s;
                            }
                            if (passplate != null && plateNumber.equals(passplate)) {
                                samePlateSession = s;
                            }
                        }
                    }
                    if (passSession == null && samePlateSession != null) {
                        passSession = samePlateSession;
                    }
                }
            }

            if (passSession != null) {
                setQueryPassSessionResult(passSession, returnMap);
            } else {
                returnMap.put(RETURN_CODE, "3");
                returnMap.put(RETURN_MSG, "打卡处理");
            }

        } catch (Exception ex) {
            returnMap.put(RETURN_CODE, "500");
            returnMap.put(RETURN_MSG, "内部错误");
            ServiceLog.getLog().warn("", ex);
        }
        return returnMap;
    }

    public static void setQueryFeeDicount(Cost cost, CarparkQueryFee queryFee) {
        if (cost == null) {
            return;
        }
        if (queryFee == null) {
            return;
        }
        List<CarparkPassDiscount> disocuntList = cost.getDiscountList();
        if (disocuntList == null || disocuntList.isEmpty()) {
            return;
        }
        //带 id 的优惠复制成新对象，只保留需要的字段
        List<CarparkPassDiscount> disList = new ArrayList<>(disocuntList.size());
        for (CarparkPassDiscount c : disocuntList) {
            if (c.getId() == null) {
                disList.add(c);
            } else {
                CarparkPassDiscount c1 = new CarparkPassDiscount();
                c1.setId(c.getId());
                c1.setDiscount_no(c.getDiscount_no());
                c1.setDiscount_amount(c.getDiscount_amount());
                c1.setDiscount_time(c.getDiscount_time());
                c1.setDiscount_method(c.getDiscount_method());
                c1.setDiscount_value(c.getDiscount_value());
                disList.add(c1);
            }
        }
        queryFee.setDiscounts_json(GsonBuilder.create().toJson(disList));
    }

    public static void setDicountListToQueryMap(Cost cost, Map<String, Object> returnMap) {
        if (cost == null) {
            return;
        }
        if (returnMap == null) {
            return;
        }
        List<CarparkPassDiscount> disocuntList = cost.getDiscountList();
        if (disocuntList == null || disocuntList.isEmpty()) {
            return;
        }
        List<DiscountVo> list = new ArrayList<>(disocuntList.size());
        for (CarparkPassDiscount c : disocuntList) {
            DiscountVo vo = new DiscountVo();
            vo.setId(c.getId());
            vo.setDisNo(c.getDiscount_no());
            vo.setDisTime(c.getDiscount_time());
            vo.setDisMeth(c.getDiscount_method());
            vo.setDisVal(c.getDiscount_value());
            vo.setDisDes(c.getDiscount_value_des());
            vo.setAmount(c.getDiscount_amount() == null ? Constants.MONEY_ZERO : c.getDiscount_amount());
            vo.setMerName(c.getDiscount_merchant_name());
            vo.setMerNo(c.getDiscount_merchant_no());
            vo.setProjNo(c.getDiscount_project_no());
            vo.setProjName(c.getDiscount_project_name());
            vo.setCno(c.getCoupon_no());
            vo.setCorderNo(c.getCoupon_order_no());
            vo.setDisSource(c.getDiscount_source());
            list.add(vo);
        }
        String discountList = GsonBuilder.create().toJson(list);
        returnMap.put("discountList", discountList);
    }
}
