package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.ThirdApiService;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.CarparkCommonService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.service.remote.ThirdInvokeService;
import com.brasavo.carpark.vo.ParingSpaceVo;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Service
public class ThirdInvokeServiceImpl implements ThirdInvokeService {


  @Override
  @ThirdApiService
  public void queryPlateDiscounts(Map<String, String> paramMap, PrintWriter writer) {
    String plateNumber = paramMap.get("plateNumber");
    if (plateNumber == null || plateNumber.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数：plateNumber 或值为空");
      return;
    }
    final CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    SearchParam sp = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
    sp.addEQ("enter_plate", plateNumber);

    // Only records at area level 1 count as the car being on site. Records at other levels are
    // ignored.
    sp.addEQ("area_level", 1);//车辆必须在场区内
    sp.setOrder_by("enter_time ASC");
    List<CarparkPresenceRecord> list = daoService.selectList(sp, CarparkPresenceRecord.class, null);

    if (list == null || list.isEmpty()) {//车辆不在场内
      printErr(writer, "CAR_NOT_ENTER", "车牌:" + plateNumber + ", 不在场内");
      return;
    }
    // Records are sorted by enter_time ascending, so this picks the earliest entry when one plate
    // has several in-area records.
    CarparkPresenceRecord r1 = list.get(0);//如果有多张记录，取入场时间最早的那一条，并一定是当前请求的车牌

    //车辆当前存在的优惠记录
    ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
    // Discounts are looked up by the passport number, medium type and entry time of the chosen
    // record, so only discounts tied to this stay are returned.
    List<CarparkPassDiscount> discountList = applicationService.getPassDiscountList(
            r1.getPassport_number(), r1.getMedium_type(), r1.getEnter_time());

    List<Map<String, String>> recordList = new ArrayList<Map<String, String>>(discountList == null ? 0 : discountList.size());
    Calendar cl = Calendar.getInstance();


    if (discountList != null && !discountList.isEmpty()) {//车辆存在优惠记录
      final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      final String enterTimeStr = df.format(r1.getEnter_time());

      for (CarparkPassDiscount discount : discountList) {
        Map<String, String> rMap = new LinkedHashMap<String, String>();
        rMap.put("discountRecordNo", discount.getDiscount_no());//优惠记录编号
        rMap.put("discountTime", df.format(discount.getDiscount_time()));//优惠时间
        rMap.put("plateNumber", plateNumber);
        rMap.put("enterTime", enterTimeStr);//入场时间

        rMap.put("discountProjNo", discount.getDiscount_project_no() == null ? "" : discount.getDiscount_project_no());//优惠项目编号
        rMap.put("discountProjName", discount.getDiscount_project_name() == null ? "" : discount.getDiscount_project_name());//优惠项目名称

        //优惠描述
        rMap.put("discountProjDesc", discount.getDiscount_value_des() == null || discount.getDiscount_value_des().length() == 0 ?
                applicationService.getDiscountValueDes(discount.getDiscount_method(), discount.getDiscount_value())
                : discount.getDiscount_value_des());
        //优惠方式
        rMap.put("discountMethod", discount.getDiscount_method().toString());
        if (discount.getDiscount_method().intValue() == 3) {
          // For discount method 3 the minute count is sent as a timestamp counted from a fixed
          // base of 2018-01-01 00:00:00. For example, 90 minutes becomes "2018-01-01 01:30:00".
          // The Calendar is reset on every pass because cl is shared across loop iterations and
          // add() would otherwise accumulate.
          cl.set(2018, 0, 1, 0, 0, 0);
          cl.set(Calendar.MILLISECOND, 0);
          cl.add(Calendar.MINUTE, discount.getDiscount_value());
          rMap.put("discountValue", df.format(cl.getTime()));//优惠值
        } else {
          rMap.put("discountValue", discount.getDiscount_value().toString());//优惠值
        }

        rMap.put("discountMerchNo", discount.getDiscount_merchant_no());//优惠商户编号
        rMap.put("discountMerchName", discount.getDiscount_merchant_name());//优惠商户名称
        //优惠来源及描述
        if (discount.getDiscount_source() != null) {
          rMap.put("discountSourceType", discount.getDiscount_source().toString());//优惠来源
          // If the source code has no entry in the map, the description is stored as null.
          rMap.put("discountSourceDesc", (String) Constants.getDisocuntSourceMap().get(discount.getDiscount_source()));//来源描述
        }
        rMap.put("operationCode", discount.getOperation_user_code());//操作员编号
        // This key was already set a few lines above. LinkedHashMap keeps the first insertion
        // position, so the JSON field order does not change.
        rMap.put("discountMerchName", discount.getDiscount_merchant_name());

        recordList.add(rMap);
      }
    }


    Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
    dataMap.put("code", "SUCCESS");
    dataMap.put("msg", "操作成功");
    dataMap.put("data", recordList);
    writer.print(GsonBuilder.create().toJson(dataMap));
  }

  @Override
  @ThirdApiService
  public void queryLaneLatestSession(Map<String, String> paramMap, PrintWriter writer) throws Exception {
    String channelNo = paramMap.get("channelNo");
    if (channelNo == null || channelNo.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数：channelNo 或值为空");
      return;
    }
    Map<String, String> paramMapx = new HashMap<String, String>();
    paramMapx.put("channelNo", channelNo);
    if (paramMap.get("plateNumber") != null) {
      // The plate is forwarded under the key "plateNumber0", which is the name the cloud query
      // reads. An empty string is still forwarded, because only null is skipped.
      paramMapx.put("plateNumber0", paramMap.get("plateNumber"));
    }

    CloudMsgService cloudMsgService = (CloudMsgService) ServiceUtil.getServiceContext().getService("cloudMsgService");
    Map<String, Object> zmap = cloudMsgService.queryPassSession(paramMapx, new HashMap<>());

    // The response fields are removed before the rest of zmap is merged, so they never appear
    // twice in the output. A remote code of "0" is mapped to SUCCESS. Any other code, including
    // null, is passed through as is together with its message.
    String errMsg = (String) zmap.remove("responseMsg");
    String respCode = (String) zmap.remove("responseCode");
    boolean success = "0".equals(respCode);
    if (success) {
      respCode = "SUCCESS";
      errMsg = "操作成功";
    }


    Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
    dataMap.put("code", respCode);
    dataMap.put("msg", errMsg);

    if (success) {
      // Remote payload fields are copied to the top level of the response only on success.
      dataMap.putAll(zmap);
    }

    writer.print(GsonBuilder.create().toJson(dataMap));
  }

  @Override
  @ThirdApiService
  public void modifyPresenceCarType(Map<String, String> paramMap, PrintWriter writer) throws Exception {
    String enterRecordNo = paramMap.get("enterRecordNo");
    if (enterRecordNo == null || enterRecordNo.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数：enterRecordNo 或值为空");
      return;
    }
    String oldCarTypeNo = paramMap.get("oldCarTypeNo");
    String newCarTypeNo = paramMap.get("newCarTypeNo");
    if (newCarTypeNo == null || newCarTypeNo.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数：newCarTypeNo 或值为空");
      return;
    }
    String opUserCode = paramMap.get("opUserCode");
    if (opUserCode != null && opUserCode.length() > 0) {
      // Operator code and name are cut to at most 45 characters. When missing or empty, fixed
      // placeholder values for third-party callers are used instead.
      opUserCode = ServiceUtil.getString(opUserCode, 45);
    } else {
      opUserCode = "ORTHER_APP_USER_CODE";
    }
    String opUserName = paramMap.get("opUserName");
    if (opUserName != null && opUserName.length() > 0) {
      opUserName = ServiceUtil.getString(opUserName, 45);
    } else {
      opUserName = "第三方应用";
    }


    Map<String, Object> paramMapx = new HashMap<String, Object>();
    paramMapx.put("enterRecordNo", enterRecordNo);
    paramMapx.put("opUserCode", opUserCode);
    paramMapx.put("opUserName", opUserName);
    paramMapx.put("opTime", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
    // oldCarTypeNo is optional and is sent only when it is present. An empty string still counts
    // as present.
    if (oldCarTypeNo != null) {
      paramMapx.put("oldCarTypeNo", oldCarTypeNo);
    }
    paramMapx.put("newCarTypeNo", newCarTypeNo);


    CloudMsgService cloudMsgService = (CloudMsgService) ServiceUtil.getServiceContext().getService("cloudMsgService");
    Map<String, Object> zmap = cloudMsgService.modifyPresenceCartype(paramMapx, new HashMap<>());

    String errMsg = (String) zmap.remove("responseMsg");
    String respCode = (String) zmap.remove("responseCode");
    boolean success = "0".equals(respCode);
    if (success) {
      respCode = "SUCCESS";
      errMsg = "操作成功";
    }


    Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
    dataMap.put("code", respCode);
    dataMap.put("msg", errMsg);

    writer.print(GsonBuilder.create().toJson(dataMap));
  }

  @Override
  public void queryParkingExceedCars(Map<String, String> paramMap, PrintWriter writer) {
    String timeBegin = paramMap.get("timeBegin");
    if (timeBegin == null || timeBegin.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数值: timeBegin");
      return;
    }

    String timeEnd = paramMap.get("timeEnd");
    if (timeEnd == null || timeEnd.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数值: timeEnd");
      return;
    }


    //解析时间
    final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date qTimeBegin;
    try {
      qTimeBegin = df.parse(timeBegin);
    } catch (Exception ex) {
      printErr(writer, "PARAM_ERROR", "timeBegin日期格式错误,应该为: yyyy-MM-dd HH:mm:ss");
      return;
    }
    Date qTimeEnd;
    try {
      qTimeEnd = df.parse(timeEnd);
    } catch (Exception ex) {
      printErr(writer, "PARAM_ERROR", "timeEnd日期格式错误,应该为: yyyy-MM-dd HH:mm:ss");
      return;
    }

    if (qTimeBegin.getTime() >= qTimeEnd.getTime()) {
      printErr(writer, "PARAM_ERROR", "查询的开始时间必须小于结束时间");
      return;
    }

    // The window is rejected at 32 full days or more, so anything up to but not including 32 days
    // passes. For example, begin 01-01 00:00 and end 02-01 23:59:59 is just under 32 days and is
    // accepted.
    if (qTimeEnd.getTime() - qTimeBegin.getTime() >= TimeUnit.DAYS.toMillis(32)) {
      printErr(writer, "PARAM_ERROR", "查询的时间范围不能超过31天");
      return;
    }


    String _exceedMins = paramMap.get("exceedMins");
    if (_exceedMins == null || _exceedMins.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数值: exceedMins");
      return;
    }

    long exceedMins;
    try {
      exceedMins = Long.parseLong(_exceedMins);
    } catch (Exception ex) {
      printErr(writer, "PARAM_ERROR", "错误参数值: exceedMins，必须是大于或等于0的整数");
      return;
    }
    // Zero is rejected here too, even though the message says values of 0 or more are allowed.
    // Only positive minute counts pass.
    if (exceedMins <= 0) {
      printErr(writer, "PARAM_ERROR", "错误参数值: exceedMins，必须是大于或等于0的整数");
      return;
    }

    String plateNumber = paramMap.get("plateNumber");
    if (plateNumber != null && plateNumber.length() > 0) {
      // The plate is upper-cased so that lowercase input matches stored plates.
      plateNumber = plateNumber.toUpperCase();
    }

    String passportTypeName = paramMap.get("passportTypeName");
    String passportTypeNo = null;
    if (passportTypeName != null) {
      // A name that is blank after trimming means no type filter. A non-blank name must match a
      // cached passport type name exactly, or the request is rejected.
      passportTypeName = passportTypeName.trim();
      if (passportTypeName.length() > 0) {
        Map<String, CarparkPassportType> map = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
        if (map != null) {
          for (CarparkPassportType t : map.values()) {
            if (passportTypeName.equals(t.getPassport_type_name())) {
              passportTypeNo = t.getPassport_type_no();
              break;
            }
          }
        }

        if (passportTypeNo == null || passportTypeNo.length() == 0) {
          printErr(writer, "PARAM_ERROR", "无效参数值: passportTypeName，类型不存在");
          return;
        }
      }
    }

    final String begin = "{\"code\":\"SUCCESS\",\"msg\":\"操作成功\",\"data\":[";
    final String end = "]}";
    final CarparkCommonService carparkCommonService = (CarparkCommonService) ServiceUtil.getServiceContext().getService(CarparkCommonService.class);

    writer.print(begin);

    // Opens the JSON envelope before streaming so each over-time record can be written and flushed
    // as soon as the callback yields it. The whole list is never held in memory. If the query
    // fails partway, the output is left with no closing "]}".
    carparkCommonService.queryParkingExceedCars(
            qTimeBegin, qTimeEnd, exceedMins, null, plateNumber, false, null
            , passportTypeNo, null
            , null, null, null,
            new ObjectCreateCallback<Map<String, String>>() {

              // Per-call state of this anonymous callback. A comma goes before every record except
              // the first, so the array stays valid JSON even when zero records arrive.
              boolean isprintFirst = true;

              @Override
              public void createSuccess(final Map<String, String> returnMap) {
                if (isprintFirst) {
                  isprintFirst = false;
                } else {
                  writer.print(',');
                }
                writer.print(GsonBuilder.create().toJson(returnMap));
                writer.flush();
              }

              // Exceptions reported through the callback are ignored here. The response still gets
              // the closing "]}" and reads as SUCCESS with whatever records were already written.
              public void onException(Throwable ex) {
              }
            });

    writer.print(end);
  }


  @Override
  public void queryParkingSpaces(Map<String, String> paramMap, PrintWriter writer) {
    Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
    List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(areaMap.size());

    for (CarparkArea t : areaMap.values()) {
      Map<String, Object> cMap = new LinkedHashMap<String, Object>();
      cMap.put("area_no", t.getArea_no());
      cMap.put("area_name", t.getArea_name());
      // Remaining-space info is looked up by the "r-as_" prefix plus the area number.
      ParingSpaceVo av = ParkingSpace.getInstance().getRemainSpaceInfo("r-as_" + t.getArea_no());
      cMap.put("total_space", String.valueOf(av.getTotal()));
      cMap.put("remain_space", String.valueOf(av.getRemain()));
      dataList.add(cMap);
    }

    Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
    dataMap.put("code", "SUCCESS");
    dataMap.put("msg", "操作成功");
    dataMap.put("data", dataList);
    writer.print(GsonBuilder.create().toJson(dataMap));
  }

  @Override
  public void setRemianSpaces(Map<String, String> paramMap, PrintWriter writer) {
    String area_no = paramMap.get("area_no");
    if (area_no == null || area_no.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数：area_no 或值为空");
      return;
    }
    // Only area numbers present in the cached area config are accepted, which are the same ones
    // returned by queryParkingSpaces.
    if (!ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().containsKey(area_no)) {
      printErr(writer, "PARAM_ERROR", "参数：area_no 无效, 请使用queryParkingSpaces获取的场区编号");
      return;
    }
    String remain_space = paramMap.get("remain_space");
    if (remain_space == null || remain_space.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数：remain_space 或值为空");
      return;
    }
    int remain_space0;
    try {
      // Any integer passes, including negative values. No range check is made before adjusting.
      remain_space0 = Integer.parseInt(remain_space);
    } catch (Exception ex) {
      printErr(writer, "PARAM_ERROR", "参数：remain_space 必须是整数");
      return;
    }

    String opUserCode = paramMap.get("opUserCode");
    if (opUserCode != null && opUserCode.length() > 0) {
      opUserCode = ServiceUtil.getString(opUserCode, 45);
    } else {
      opUserCode = "ORTHER_APP_USER_CODE";
    }
    String opUserName = paramMap.get("opUserName");
    if (opUserName != null && opUserName.length() > 0) {
      opUserName = ServiceUtil.getString(opUserName, 45);
    } else {
      opUserName = "第三方应用";
    }

    RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
    // The adjustment is recorded under the operator and the current time. The second argument is
    // passed as an empty string.
    recordSaveService.adjustParkingSpace(area_no, "", remain_space0, opUserCode, opUserName, ServiceUtil.getNow(), true);

    Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
    dataMap.put("code", "SUCCESS");
    dataMap.put("msg", "操作成功");
    writer.print(GsonBuilder.create().toJson(dataMap));
  }

}
