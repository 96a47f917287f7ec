package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ExportService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class CarparkRecordSearchAction {

    @Path("/queryEnterPassRecord.action")
    @Permission("查询与统计-记录查询-车辆入场记录查询")
    @LeftMenu(name = "车辆入场记录查询", parent_name = "记录查询", order = 312)
    public void queryEnterPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // A null op renders the search page; "query" returns one page of JSON; any other op with
        // the request attribute "export" set streams a CSV; "showDetail" renders one record.
        final String op = request.getParameter("op");
        if (op == null) {
            Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
            if (areaMap != null)
                request.setAttribute("areaMap", areaMap);

            Map<String, ChannelArea> channalAreaMap = ServiceUtil.getServiceContext().getDBConfigCache()
                    .getChannelAreas();

            Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache()
                    .getChannelsMap();

            // only channels that lead into at least one area
            List<CarparkChannel> channelList = new ArrayList<CarparkChannel>();
            if (channelMap != null && !channelMap.isEmpty()) {
                for (CarparkChannel c : channelMap.values()) {
                    ChannelArea channelArea = channalAreaMap.get(c.getChannel_no());
                    if (channelArea != null && channelArea.getEnterAreas() != null
                            && !channelArea.getEnterAreas().isEmpty())
                        channelList.add(c);
                }
            }
            request.setAttribute("channelList", channelList);

            Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
                    .getPassportTypeMap();
            if (passportTypeMap != null)
                request.setAttribute("passportTypeMap", passportTypeMap);

            Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
            if (carTypeMap != null)
                request.setAttribute("carTypeMap", carTypeMap);

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            request.setAttribute("endTime", dateFormat.format(calendar.getTime()));

            // Clearing every field below the day rolls the calendar back to local midnight, so the
            // default range runs from 00:00 today up to the moment the page was rendered.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            request.setAttribute("startTime", dateFormat.format(calendar.getTime()));

            WebUtil.showMainContentWithHead("车辆入场记录", "report/enterPassRecord", request, response);

        } else if ("query".equals(op) || request.getAttribute("export") != null) {

            final CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
                    CommonDaoService.class);

            SearchParam searchParam = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));

            String queryAttr1 = request.getParameter("queryAttr1");
            String queryValue1 = request.getParameter("queryValue1");

            String start_enter_time = request.getParameter("start_enter_time");
            String end_enter_time = request.getParameter("end_enter_time");
            String area_no = request.getParameter("area_no");
            String enter_channel_no = request.getParameter("enter_channel_no");
            String passport_type_no = request.getParameter("passport_type_no");

            String enter_car_type_no = request.getParameter("enter_car_type_no");

            String _record_des = request.getParameter("record_des");

            if (queryAttr1 != null) {
                queryAttr1 = queryAttr1.trim();
                // Only a plain column-style name made of letters, digits, underscore and dot is
                // accepted as the field to match. Anything else drops the free-text filter
                // completely rather than failing.
                if (queryAttr1.length() > 0 && queryAttr1.matches("[A-Za-z0-9_.]+")) {

                    if (queryValue1 != null) {
                        queryValue1 = queryValue1.trim();
                        if (queryValue1.length() > 0) {
                            if ("enter_plate".equals(queryAttr1)) {

                                // normalise plate input: upper case, no spaces, letter I read as digit 1
                                queryValue1 = queryValue1.toUpperCase();

                                // The first pattern strips the full-width ideographic space
                                // (U+3000) and the second the ASCII space. Both must be removed
                                // before the length check below, since input made only of spaces
                                // must add no filter.
                                queryValue1 = queryValue1.replaceAll("\u3000", "");
                                queryValue1 = queryValue1.replaceAll(" ", "");
                                queryValue1 = queryValue1.replaceAll("I", "1");

                                if (queryValue1.length() > 0)
                                    searchParam.addLike(queryAttr1, queryValue1);
                            } else
                                searchParam.addLike(queryAttr1, queryValue1);
                        }
                    }
                }
            }

            // The query is restricted to records whose exit_time is null, and this applies to both
            // the normal and the cancelled table.
            searchParam.addEQ("exit_time", null);

            // Both bounds must use the yyyy-MM-dd HH:mm:ss pattern the page is seeded with. A
            // value in another form makes parse throw, and the whole request fails.
            if (start_enter_time != null && start_enter_time.length() > 0)
                searchParam
                        .addGTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_enter_time));

            if (end_enter_time != null && end_enter_time.length() > 0)
                searchParam.addLTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_enter_time));

            if (area_no != null) {
                area_no = area_no.trim();
                if (area_no.length() > 0)
                    searchParam.addEQ("area_no", area_no);
            }

            if (enter_channel_no != null) {
                enter_channel_no = enter_channel_no.trim();
                if (enter_channel_no.length() > 0)
                    searchParam.addEQ("enter_channel_no", enter_channel_no);
            }

            if (passport_type_no != null) {
                passport_type_no = passport_type_no.trim();
                if (passport_type_no.length() > 0)
                    searchParam.addEQ("passport_type_no", passport_type_no);
            }

            if (enter_car_type_no != null) {
                enter_car_type_no = enter_car_type_no.trim();
                if (enter_car_type_no.length() > 0)
                    searchParam.addEQ("enter_car_type_no", enter_car_type_no);
            }

            if (_record_des != null)
                _record_des = _record_des.trim();

            // "11" selects the cancelled-record table
            boolean cancelled = _record_des != null && "11".equals(_record_des);

            if (!cancelled) {

                if (_record_des != null && _record_des.length() > 0) {

                    // A non-numeric record_des makes parseInt throw. The empty string is excluded
                    // by the length check just above.
                    int recordDesCode = Integer.parseInt(_record_des);

                    // 100: duplicate entries, 101: manually removed, otherwise a plate source
                    if (recordDesCode == 100)
                        searchParam.addEQ("record_state", 5);
                    else if (recordDesCode == 101) {
                        // Adding a not-equal-null condition selects only records that carry a
                        // removal time. These are the same rows that get the manual-removal text
                        // when listed.
                        searchParam.addNotEQ("remove_op_time", null);
                    }

                    else
                        searchParam.addEQ("enter_plate_source", recordDesCode);
                }

            } else {
                // Only the table name changes. The SearchParam keeps its conditions, so field
                // names used above must exist in the cancelled table too.
                searchParam.setTableName(commonDaoService.getTableName(CarparkCancelPassRecord.class));
            }

            // When op is not "query" here, the request came in through the export attribute.
            if (!"query".equals(op)) {

                // The insertion order of this LinkedHashMap is the column order of the exported
                // CSV, and its values are the header labels.
                Map<String, String> headAtrrMap = new LinkedHashMap<String, String>();
                headAtrrMap.put("enter_time", "入场时间");
                headAtrrMap.put("enter_plate", "入场车牌");
                headAtrrMap.put("enter_plate_source", "放行方式");
                headAtrrMap.put("area_name", "入场区域");
                headAtrrMap.put("enter_channel_name", "入场通道");
                headAtrrMap.put("passport_type_name", "车牌类型");
                headAtrrMap.put("enter_car_type_name", "车辆类型");
                headAtrrMap.put("car_owner_name", "车主姓名");
                headAtrrMap.put("car_owner_addr", "车主住址");
                headAtrrMap.put("enter_valid_date", "入场时有效期");
                headAtrrMap.put("enter_balance", "入场时余额");
                headAtrrMap.put("enter_host_name", "岗亭/主机");
                headAtrrMap.put("enter_duty_user_name", "值班员");

                headAtrrMap.put("enter_remark", "记录描述");

                final ExportService exportService = (ExportService) ServiceUtil.getServiceContext().getService(
                        ExportService.class);

                // The file is written as GBK so the Chinese headers and values keep a
                // single-byte-compatible legacy encoding in the download.
                response.setContentType("text/plain; charset=GBK");
                response.setCharacterEncoding("GBK");
                SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String fileName;
                if (cancelled)
                    fileName = "cancelEnterRecord_";
                else
                    fileName = "EnterRecord_";
                // The file name carries a yyyyMMddHHmmss stamp, for example
                // EnterRecord_20240101083000.csv, with a different prefix for the cancelled table.
                response.addHeader("Content-Disposition", "attachment;filename=" + fileName
                        + fileDateFormat.format(new Date()) + ".csv");
                response.setHeader("Pragma", "No-cache");
                response.setHeader("Cache-Control", "no-cache");
                response.setDateHeader("Expires", 0);

                PrintWriter out = response.getWriter();
                try {
                    exportService.exportEnterRecordCsv(searchParam, headAtrrMap, out);
                } finally {
                    out.close();
                }
            } else {

                String sortOrder = request.getParameter("sortOrder");
                String sortName = request.getParameter("sortName");

                // A client sort is used only when both parts are non-blank, the name fits the
                // column-name pattern, and the order is asc or desc in any case. Otherwise the
                // newest records by pass_time come first.
                if (sortName != null && (sortName = sortName.trim()).length() > 0 && sortOrder != null
                        && (sortOrder = sortOrder.trim()).length() > 0
                        && sortName.matches("[A-Za-z0-9_.]+")
                        && ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder))) {

                    searchParam.setOrder_by((sortName + " " + sortOrder).replaceAll("'", ""));
                } else {
                    searchParam.setOrder_by("pass_time desc");
                }

                Pagination pagination = WebUtil.getPagination(request);

                List<Map<String, Object>> dataList = commonDaoService.selectList(searchParam, pagination);

                // The list is sized to the page so no growth occurs, and it stays empty when the
                // DAO returns null.
                List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(dataList == null ? 0
                        : dataList.size());

                if (dataList != null && !dataList.isEmpty())
                    for (Map<String, Object> data : dataList) {

                        String enter_plate_pic = (String) data.get("enter_plate_pic");
                        String hostNo = (String) data.get("enter_host_no");
                        data.put("enter_plate_pic",
                                getPicUri(request.getContextPath(), enter_plate_pic, hostNo, true));

                        String enterPlate = (String) data.get("enter_plate");

                        String recordDesText = null;

                        Integer enter_plate_source = (Integer) data.get("enter_plate_source");

                        // A source label is produced only when the record also has a plate. Codes
                        // outside 0 to 4 leave the label empty.
                        if (enter_plate_source != null && enterPlate != null) {

                            if (enter_plate_source == 0)
                                recordDesText = "车牌识别";
                            else if (enter_plate_source == 1)
                                recordDesText = "人工放行";
                            else if (enter_plate_source == 2) {
                                recordDesText = "人工修改";
                            } else if (enter_plate_source == 3)
                                recordDesText = "ETC";
                            else if (enter_plate_source == 4)
                                recordDesText = "模糊匹配";
                        }

                        if (recordDesText == null)
                            recordDesText = "";

                        Integer record_state = (Integer) data.get("record_state");

                        // Parts join in a fixed order: the source label, then "、" and duplicate
                        // entry (state 5), then a line break and manual removal, then a comma and
                        // the remark. A separator is written only when text already precedes it,
                        // so a row with only a remark shows just the remark.
                        if (record_state != null && record_state == 5) {
                            if (recordDesText.length() > 0)
                                recordDesText += "、";
                            recordDesText += "重复入场";
                        }

                        if (data.get("remove_op_time") != null) {
                            if (recordDesText.length() > 0)
                                recordDesText += "<br>";

                            recordDesText += "人工移除在场记录";

                        }

                        String enter_remark = (String) data.get("enter_remark");

                        if (enter_remark != null && enter_remark.length() > 0) {
                            if (recordDesText.length() > 0)
                                recordDesText += ", ";
                            recordDesText += enter_remark;
                        }

                        data.put("record_des", recordDesText);

                        // Owner name and address pass through the sensitive-info masking for this
                        // request. A null or empty result keeps the stored value.
                        String car_owner_name = ServiceUtil
                                .getServiceContext()
                                .getHideSensitiveInfo()
                                .getWebSensitiveValue("car_owner_name", (String) data.get("car_owner_name"), request);
                        String car_owner_addr = ServiceUtil.getServiceContext().getHideSensitiveInfo()
                                .getWebSensitiveValue("address", (String) data.get("car_owner_addr"), request);

                        if (car_owner_name != null && car_owner_name.length() > 0)
                            data.put("car_owner_name", car_owner_name);

                        if (car_owner_addr != null && car_owner_addr.length() > 0)
                            data.put("car_owner_addr", car_owner_addr);

                        // Every value is converted to a string map before serialisation to JSON.
                        resultList.add(JavaBeanUtil.toStringMap(data));
                    }

                Map<String, Object> resMap = new HashMap<String, Object>();
                resMap.put("rows", resultList);
                // The total comes from the pagination after selectList has run, so it must be read
                // after the query.
                resMap.put("total", pagination.getRecordsCount());
                WebUtil.printFinshJson(response, GsonBuilder.create().toJson(resMap));
            }
        } else if ("showDetail".equals(op)) {

            // A missing or non-numeric id makes valueOf throw. The detail lookup reads only the
            // normal record table.
            Long id = Long.valueOf(request.getParameter("id"));

            final CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
                    CommonDaoService.class);

            SearchParam searchParam = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));

            searchParam.addEQ("id", id);

            Map<String, Object> dataMap = commonDaoService.selectOne(searchParam);
            if (dataMap == null) {
                WebUtil.printFinshHtml(response, "404notfound");
                return;
            }

            String car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo()
                    .getWebSensitiveValue("car_owner_name", (String) dataMap.get("car_owner_name"), request);
            String car_owner_addr = ServiceUtil.getServiceContext().getHideSensitiveInfo()
                    .getWebSensitiveValue("address", (String) dataMap.get("car_owner_addr"), request);
            if (car_owner_name != null && car_owner_name.length() > 0)
                dataMap.put("car_owner_name", car_owner_name);

            if (car_owner_addr != null && car_owner_addr.length() > 0)
                dataMap.put("car_owner_addr", car_owner_addr);

            String enter_car_pic = (String) dataMap.get("enter_car_pic");
            String enter_plate_pic = (String) dataMap.get("enter_plate_pic");

            String hostNo = (String) dataMap.get("enter_host_no");
            // The car picture is always rewritten, even when empty. The plate picture is rewritten
            // only when present, and with the last flag set to false.
            dataMap.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));

            if (enter_plate_pic != null && enter_plate_pic.length() > 0)
                dataMap.put("enter_plate_pic",
                        getPicUri(request.getContextPath(), enter_plate_pic, hostNo, false));

            Integer enter_plate_source = (Integer) dataMap.get("enter_plate_source");
            String text = null;

            String plateText = null;

            // One separator character joins every fragment of the detail lines.
            char separator = '、';

            if (enter_plate_source != null)
                if (enter_plate_source == 0)
                    text = "[车牌识别]";
                else if (enter_plate_source == 1)
                    text = "[人工放行]";
                else if (enter_plate_source == 2) {
                    String enter_plate_modify_user_name = (String) dataMap.get("enter_plate_modify_user_name");
                    if (enter_plate_modify_user_name != null && enter_plate_modify_user_name.length() > 0)
                        text = "[" + enter_plate_modify_user_name + "修改]";
                    else
                        text = "人工修改";

                    // Plate text for a modified plate prefers the recognised plate, then the ETC
                    // plate, and falls back to manual release.
                    String enter_reg_plate = (String) dataMap.get("enter_reg_plate");

                    if (enter_reg_plate != null && enter_reg_plate.length() > 0) {
                        plateText = "车牌识别：" + enter_reg_plate;
                    } else {
                        String enter_obu_plate = (String) dataMap.get("enter_obu_plate");

                        if (enter_obu_plate != null && enter_obu_plate.length() > 0) {
                            plateText = "ETC：" + enter_obu_plate;
                        }
                    }
                    if (plateText == null || plateText.length() == 0) {
                        plateText = "人工放行";
                    }

                } else if (enter_plate_source == 3)
                    text = "[ETC]";
                else if (enter_plate_source == 4) {
                    text = "[模糊匹配]";

                    String enter_reg_plate = (String) dataMap.get("enter_reg_plate");

                    if (enter_reg_plate != null && enter_reg_plate.length() > 0) {
                        plateText = "车牌识别：" + enter_reg_plate;
                    } else {
                        String enter_obu_plate = (String) dataMap.get("enter_obu_plate");

                        if (enter_obu_plate != null && enter_obu_plate.length() > 0) {
                            plateText = "ETC：" + enter_obu_plate;
                        }
                    }
                }

            if (text != null)
                dataMap.put("enter_plate_source", text);

            StringBuilder sbr = new StringBuilder(128);

            if (plateText != null && plateText.length() > 0) {
                if (sbr.length() > 0)
                    sbr.append(separator);

                sbr.append(plateText);
            }

            // The variable is reused for the pass-state text, so the source label must already be
            // stored above.
            text = "";

            Integer pass_state_value = (Integer) dataMap.get("pass_state_value");

            // Only states 1, 4, 6, 7 and 8 have a label. Others add nothing to the detail line.
            if (pass_state_value != null && pass_state_value > 0) {

                if (pass_state_value == 6)
                    text = "黑名单车";
                else if (pass_state_value == 7)
                    text = "未启用";
                else if (pass_state_value == 8)
                    text = "已停用";
                else if (pass_state_value == 4)
                    text = "已过期";
                else if (pass_state_value == 1)
                    text = "无权限";
            }

            if (text != null && text.length() > 0) {
                if (sbr.length() > 0)
                    sbr.append(separator);

                sbr.append(text);
            }

            Integer record_state = (Integer) dataMap.get("record_state");

            if (record_state != null && record_state == 5) {
                if (sbr.length() > 0)
                    sbr.append(separator);

                sbr.append("重复入场");
            }

            // State 1 reports a disconnected camera only when no plate was recognised.
            Integer lanState = (Integer) dataMap.get("enter_lan_state");
            if (lanState != null) {
                if (lanState == 1) {
                    String enter_reg_plate = (String) dataMap.get("enter_reg_plate");
                    if (enter_reg_plate == null || enter_reg_plate.length() == 0) {
                        if (sbr.length() > 0)
                            sbr.append(separator);

                        sbr.append("识别相机断线");
                    }

                } else if (lanState == 2) {
                    if (sbr.length() > 0)
                        sbr.append(separator);

                    sbr.append("服务器断线");
                } else if (lanState == 3) {
                    if (sbr.length() > 0)
                        sbr.append(separator);

                    sbr.append("存在离线主机");
                }
            }

            // With no other status text, line2 is just host and duty user, for example
            // "Host1、Alice". Otherwise they move to addLine0, which starts with the separator so
            // it can follow line2 directly.
            if (sbr.length() == 0)
                sbr.append(dataMap.get("enter_host_name")).append(separator)
                        .append(dataMap.get("enter_duty_user_name"));
            else {
                String addLine0 = separator + (String) dataMap.get("enter_host_name") + separator
                        + (String) dataMap.get("enter_duty_user_name");
                dataMap.put("addLine0", addLine0);
            }

            dataMap.put("line2", sbr.toString());

            String car_owner_no = (String) dataMap.get("car_owner_no");

            // Line 3 exists only for records with an owner number. Validity applies to pass_type 2
            // and balance to pass_type 1.
            if (car_owner_no != null && car_owner_no.length() > 0) {

                sbr = new StringBuilder(128);
                sbr.append(dataMap.get("car_owner_name"));
                Integer pass_type = (Integer) dataMap.get("pass_type");

                if (pass_type != null) {
                    if (pass_type == 2) {

                        Date enter_valid_date = (Date) dataMap.get("enter_valid_date");

                        if (enter_valid_date != null) {
                            if (sbr.length() > 0)
                                sbr.append(separator);

                            sbr.append("有效期：")
                                    .append(new SimpleDateFormat("yy年MM月dd日").format(enter_valid_date));
                        }
                    } else if (pass_type == 1) {

                        BigDecimal enter_balance = (BigDecimal) dataMap.get("enter_balance");

                        if (enter_balance != null) {
                            if (sbr.length() > 0)
                                sbr.append(separator);

                            sbr.append("余额：").append(enter_balance);
                        }
                    }
                }

                // This uses the masked address computed earlier, not the raw stored one.
                if (car_owner_addr != null && car_owner_addr.length() > 0) {

                    if (sbr.length() > 0)
                        sbr.append(separator);

                    sbr.append(car_owner_addr);
                }

                dataMap.put("line3", sbr.toString());
            }

            Date remove_op_time = (Date) dataMap.get("remove_op_time");

            String line4 = null;
            if (remove_op_time != null) {
                sbr = new StringBuilder(128);

                sbr.append(dataMap.get("remove_user_name"));
                sbr.append("在 ")
                        .append(new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(remove_op_time));
                sbr.append(" 将此记录从在场车辆移除。");

                line4 = sbr.toString();
            }

            String enter_remark = (String) dataMap.get("enter_remark");

            // The remark becomes line4 alone, or follows the removal sentence after ", ". line4
            // stays unset when both are absent.
            if (enter_remark != null && enter_remark.length() > 0) {
                if (line4 == null)
                    line4 = enter_remark;
                else {
                    line4 += (", " + enter_remark);
                }
            }
            if (line4 != null)
                dataMap.put("line4", line4);

            request.setAttribute("record", dataMap);
            WebUtil.dispathTemplatePage("report/enterPassRecord", request, response);
        }
    }
}
