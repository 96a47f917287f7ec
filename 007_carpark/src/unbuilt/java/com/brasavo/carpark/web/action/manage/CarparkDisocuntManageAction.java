/*
 * Serves the car park discount rule pages under /manage. One handler lists the rules for display,
 * and three others create, modify and delete them, all limited to the project and car park read
 * from the service context. The two save handlers turn the submitted value into one integer
 * discount_value, chosen by discount_method: yuan amounts become fen, durations and percentages
 * stay integers, and a clock time is packed into hour, minute and second bytes. The list handler
 * reverses that encoding to build display strings before passing the rows to the carparkDiscount
 * template. Outcomes are sent back through WebUtil.printFinshJson, with code 1 for an error and 0
 * for success.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class CarparkDisocuntManageAction {

    @Permission("业务办理-商户/折扣管理-车场折扣设置(查询)")
    @LeftMenu(name = "车场折扣设置", parent_name = "商户/折扣管理", order = 221)
    @Path("/showCarparkDiscountSetting.action")
    public void showCarparkDiscountSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // op chooses what to render. A null op renders the page shell, "showSearch" renders the
        // rule list, and any other value returns without writing a response.
        String op = request.getParameter("op");
        if (op == null) {
            //显示车场折扣设置首页
            WebUtil.showMainContentWithHead("车场折扣规则设置", "carparkDiscount", request, response);
            return;
        }
        if ("showSearch".equals(op)) {
            String useType = request.getParameter("useType"); //使用类型，为 1 或 2 时同时包含 3 的规则
            //搜索车场折扣设置数据
            CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

            // Rows are limited to the current car park and project, and ordered by id so the list
            // keeps the same order between loads.
            SearchParam searchParm = new SearchParam(daoService.getTableName(CarparkDiscountProject.class));
            searchParm.addEQ("carpark_id", carpark_id);
            searchParm.addEQ("project_id", project_id);
            searchParm.setOrerbySql("id");
            // useType "1" becomes use_type IN (1, 3) and "2" becomes IN (2, 3). Any other value,
            // including null, adds no use_type condition, so every rule of the car park is
            // returned.
            if ("1".equals(useType)) {
                searchParm.addIN("use_type", 1);
                searchParm.addIN("use_type", 3);
            } else if ("2".equals(useType)) {
                searchParm.addIN("use_type", 2);
                searchParm.addIN("use_type", 3);
            }

            List<Map<String, Object>> dataList = daoService.selectList(searchParm, null);
            // Each row map is edited in place with three derived keys. dataList is set on the
            // request only when it has rows, so the template sees no dataList attribute for an
            // empty result.
            if (dataList != null && !dataList.isEmpty()) {
                ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
                for (Map<String, Object> m : dataList) {
                    // Both casts expect the columns to come back as Integer. discount_method picks
                    // the decoding branch below.
                    int discountMethod = ((Integer) m.get("discount_method")).intValue(); //折扣方式
                    int discountValue = ((Integer) m.get("discount_value")).intValue(); //折扣值
                    String discount_value0, discount_value_des, discount_des;

                    if (discountMethod == 3) {//等于3表示是免费时间，按时分秒显示折扣时间
                        // Unpacks the value written by the save handlers. Shifting left 8 and then
                        // unsigned right 24 keeps bits 16-23 (hour), and the next two lines keep
                        // bits 8-15 (minutes) and bits 0-7 (seconds). For example, 531973 gives
                        // hour 8, minutes 30 and seconds 5.
                        int hour = discountValue << 8 >>> 24;
                        int mins = discountValue << 16 >>> 24;
                        int secs = discountValue << 24 >>> 24;
                        StringBuilder sbr = new StringBuilder(16);
                        // Each field is padded to two digits, so 531973 is shown as "08:30:05",
                        // the same HH:mm:ss form the save handlers parse.
                        if (hour < 10) sbr.append('0');
                        sbr.append(hour).append(':');
                        if (mins < 10) sbr.append('0');
                        sbr.append(mins).append(':');
                        if (secs < 10) sbr.append('0');
                        sbr.append(secs);
                        discount_value0 = sbr.toString();
                        discount_value_des = new StringBuilder("默认时间:").append(discount_value0).toString();
                        discount_des = "多用于酒店住宿打折，免费日期/时间由操作员自定义，免费时间内允许多次出入";
                    } else {
                        // The service description is computed for every method except the time
                        // method. Method 5 replaces it below, and an unknown method keeps it while
                        // its two value strings are left empty.
                        discount_des = appService.getDiscountValueDes(discountMethod, discountValue);
                        if (discountMethod == 1) {  //免费抵扣时长方式
                            discount_value_des = appService.getTimeLenDes(discountValue);
                            discount_value0 = String.valueOf(discountValue);
                        } else if (discountMethod == 0) { //免费抵扣金额方式
                            // Stored fen are turned back into yuan with two decimals, so 1234
                            // becomes "12.34" and 500 becomes "5.00". The HALF_UP scale also
                            // absorbs any binary error from the double division.
                            discount_value0 = new BigDecimal(discountValue / 100d).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
                            discount_value_des = new StringBuilder(discount_value0).append("元").toString();
                        } else if (discountMethod == 2) { //折扣方式
                            discount_value0 = String.valueOf(discountValue);
                            discount_value_des = new StringBuilder(discount_value0).append("%").toString();
                        } else if (discountMethod == 5) { //一口价
                            discount_value0 = new BigDecimal(discountValue / 100d).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
                            discount_value_des = new StringBuilder(discount_value0).append("元").toString();
                            // For the fixed-price method, the description is built from the prefix
                            // text and the formatted amount instead of coming from the service.
                            discount_des = new StringBuilder("优惠到").append(discount_value_des).toString();
                        } else {
                            discount_value0 = "";
                            discount_value_des = "";
                        }
                    }

                    // discount_value0 takes the same form the save handlers accept in their
                    // discount_value0 parameter: yuan for methods 0 and 5, HH:mm:ss for method 3,
                    // and a plain integer otherwise. The other two keys are display text only.
                    m.put("discount_value0", discount_value0);
                    m.put("discount_value_des", discount_value_des);
                    m.put("discount_des", discount_des);
                }
                request.setAttribute("dataList", dataList);
            }
            // The template is rendered whether or not any rows were found.
            WebUtil.dispathTemplatePage("carparkDiscount", request, response);
        }
    }

    @WritePermission
    @Permission("业务办理-商户/折扣管理-车场折扣设置-新增折扣规则")
    @Path("/addCarparkDiscountSetting.action")
    public void addCarparkDiscountSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String discount_project_name = request.getParameter("discount_project_name"); //折扣名
        String _discount_method = request.getParameter("discount_method");//抵扣方式 0 金额 1 时长 2 百分比 3 免费日期时间段  5 一口价
        String discount_value0 = request.getParameter("discount_value0");//折扣值，如果抵扣方式是金额，单位为元，保存时转换为分
        String _use_type = request.getParameter("use_type"); //车辆使用类型
        String _settle_method = request.getParameter("settle_method"); //结算方式

        // Name and value are trimmed in the same expression that tests them, so the later checks
        // and the stored name use the trimmed strings. Blank input is rejected with code 1.
        if (discount_project_name == null || (discount_project_name = discount_project_name.trim()).length() == 0) {
            WebUtil.printFinshJson(1, "折扣名不能为空", response);
            return;
        }
        if (discount_value0 == null || (discount_value0 = discount_value0.trim()).length() == 0) {
            WebUtil.printFinshJson(1, "折扣值不能为空", response);
            return;
        }

        // These parses run after the blank checks but before the method is validated. A missing or
        // non-numeric discount_method, use_type or settle_method throws NumberFormatException out
        // of the handler instead of returning a JSON error.
        int discount_method = Integer.parseInt(_discount_method);
        Integer use_type = Integer.valueOf(_use_type);
        Integer settle_method = Integer.valueOf(_settle_method);
        int discount_value;
        // Worked amount: "12.345" yuan times 100 is 1234.500. setScale(2) makes it 1234.50, and
        // intValue drops the fraction, so 1234 fen is stored. Text that is not a number makes the
        // BigDecimal constructor throw NumberFormatException.
        if (discount_method == 0) {
            //抵扣方式为金额，折扣值保存为分
            discount_value = new BigDecimal(discount_value0).multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP).intValue();
        } else if (discount_method == 1) {
            //以时长作为折扣值保存
            discount_value = Integer.parseInt(discount_value0);
        } else if (discount_method == 2) {
            //以百分比作为折扣值保存
            discount_value = Integer.parseInt(discount_value0);
            // Percentages are clamped to 0..100, so an input of 150 is stored as 100 and -5 as 0.
            if (discount_value < 0)
                discount_value = 0;
            else if (discount_value > 100)
                discount_value = 100;
        } else if (discount_method == 3) {
            //等于3表示免费时间
            //这个是24小时时分秒的时间，时、分、秒各占8位保存
            try {
                // A fixed date is put in front only so the pattern can parse a bare HH:mm:ss, and
                // the date part is thrown away. SimpleDateFormat is lenient by default, so
                // 24:00:00 rolls over to the next day and stores hour 0. Text that does not fit
                // the pattern, such as "08:30", throws and is reported as a format error.
                Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(new StringBuilder("2018-01-01 ").append(discount_value0).toString());
                Calendar cl = Calendar.getInstance();
                cl.setTime(d);
                int hour = cl.get(Calendar.HOUR_OF_DAY);
                int mins = cl.get(Calendar.MINUTE);
                int secs = cl.get(Calendar.SECOND);
                // Packs the hour into bits 16-23, the minutes into bits 8-15 and the seconds into
                // bits 0-7. For example, 08:30:05 becomes (8<<16)|(30<<8)|5 = 531973, which the
                // list handler unpacks with the matching shifts.
                discount_value = hour;
                discount_value = discount_value << 8;
                discount_value |= mins;
                discount_value = discount_value << 8;
                discount_value |= secs;
            } catch (Exception ex) {
                WebUtil.printFinshJson(1, new StringBuilder(discount_value0).append(" 时间格式错误!").toString(), response);
                return;
            }
        } else if (discount_method == 5) {
            //一口价，金额由元转换为分保存
            discount_value = new BigDecimal(discount_value0).multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP).intValue();
        } else {
            // Only methods 0, 1, 2, 3 and 5 get this far, so any other number, 4 included, is
            // rejected before anything is saved.
            WebUtil.printFinshJson(1, "未知的折扣方式", response);
            return;
        }

        // The limit counts UTF-8 bytes, not characters. A name of 15 Chinese characters (3 bytes
        // each) is 45 bytes and passes, while 16 is rejected. This check runs after the value is
        // parsed, so a bad value is reported before an overlong name.
        if (discount_project_name.getBytes("UTF-8").length > 45) {
            WebUtil.printFinshJson(1, "折扣名称大长", response);
            return;
        }

        CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

        //判断该折扣规则名称是否已经存在
        long count = daoService.selectCount(new SearchParam(daoService.getTableName(CarparkDiscountProject.class)).addEQ("discount_project_name", discount_project_name).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
        // A row with the same trimmed name in this project and car park blocks the insert, so
        // names are unique per car park.
        if (count > 0) {
            WebUtil.printFinshJson(1, new StringBuilder(discount_project_name).append(" 已存在，名称不能相同").toString(), response);
            return;
        }
        // The created and last-updated times share one timestamp, so a new row starts with them
        // equal.
        Date now = ServiceUtil.getNow();
        CarparkDiscountProject c = new CarparkDiscountProject();
        c.setId(daoService.getSequece("ck_common_seq")); //主键取自公共序列
        c.setCarpark_id(carpark_id);
        c.setCreated_time(now);
        c.setDiscount_method(discount_method);
        c.setDiscount_project_name(discount_project_name);
        // The rule number is built from the id, so id 1001 gives "C1001". setId must therefore run
        // before this line.
        c.setDiscount_project_no(new StringBuilder("C").append(c.getId()).toString());
        c.setDiscount_value(discount_value);
        c.setLast_updated_time(now);
        c.setProject_id(project_id);
        c.setUse_type(use_type);
        c.setSettle_method(settle_method);
        daoService.insert(c);
        WebUtil.printFinshJson(0, "操作成功", response);
    }

    @WritePermission
    @Permission("业务办理-商户/折扣管理-车场折扣设置-修改折扣规则")
    @Path("/modifyCarparkDiscountSetting.action")
    public void modifyCarparkDiscountSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The id is parsed before any other check, so a missing or non-numeric id throws
        // NumberFormatException before the name and value are validated.
        Long id = Long.valueOf(request.getParameter("id"));
        String discount_project_name = request.getParameter("discount_project_name"); //折扣名
        String _discount_method = request.getParameter("discount_method");//抵扣方式 0 金额 1 时长 2 百分比 3 免费日期时间段 5 一口价
        String discount_value0 = request.getParameter("discount_value0");//折扣值，如果抵扣方式是金额，单位为元，保存时转换为分
        String _settle_method = request.getParameter("settle_method"); //结算方式
        String _use_type = request.getParameter("use_type"); //车辆使用类型

        if (discount_project_name == null || (discount_project_name = discount_project_name.trim()).length() == 0) {
            WebUtil.printFinshJson(1, "折扣名不能为空", response);
            return;
        }
        if (discount_value0 == null || (discount_value0 = discount_value0.trim()).length() == 0) {
            WebUtil.printFinshJson(1, "折扣值不能为空", response);
            return;
        }

        // The parsing and value encoding below match addCarparkDiscountSetting branch for branch.
        // A stored value therefore means the same thing whichever handler wrote it, and the list
        // handler can decode it in one way.
        int discount_method = Integer.parseInt(_discount_method);
        Integer use_type = Integer.valueOf(_use_type);
        Integer settle_method = Integer.valueOf(_settle_method);
        int discount_value;
        if (discount_method == 0) {
            //抵扣方式为金额，折扣值保存为分
            discount_value = new BigDecimal(discount_value0).multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP).intValue();
        } else if (discount_method == 1) {
            //以时长作为折扣值保存
            discount_value = Integer.parseInt(discount_value0);
        } else if (discount_method == 2) {
            //以百分比作为折扣值保存
            discount_value = Integer.parseInt(discount_value0);
            if (discount_value < 0)
                discount_value = 0;
            else if (discount_value > 100)
                discount_value = 100;
        } else if (discount_method == 3) {
            //等于3表示免费时间，24小时时分秒，时、分、秒各占8位保存
            try {
                Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(new StringBuilder("2018-01-01 ").append(discount_value0).toString());
                Calendar cl = Calendar.getInstance();
                cl.setTime(d);
                int hour = cl.get(Calendar.HOUR_OF_DAY);
                int mins = cl.get(Calendar.MINUTE);
                int secs = cl.get(Calendar.SECOND);
                discount_value = hour;
                discount_value = discount_value << 8;
                discount_value |= mins;
                discount_value = discount_value << 8;
                discount_value |= secs;
            } catch (Exception ex) {
                WebUtil.printFinshJson(1, new StringBuilder(discount_value0).append(" 时间格式错误!").toString(), response);
                return;
            }

        } else if (discount_method == 5) {
            //以金额作为折扣值保存，单位为分，固定值为一口价
            discount_value = new BigDecimal(discount_value0).multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP).intValue();
        } else {
            WebUtil.printFinshJson(1, "未知的折扣方式", response);
            return;
        }

        if (discount_project_name.getBytes("UTF-8").length > 45) {
            WebUtil.printFinshJson(1, "折扣名称大长", response);
            return;
        }

        CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

        // The lookup matches the project and car park as well as the id, so an id that belongs to
        // another car park is reported as not existing.
        CarparkDiscountProject p = daoService.selectOne(new SearchParam().addEQ("id", id).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id), CarparkDiscountProject.class);
        if (p == null) {
            WebUtil.printFinshJson(1, "数据不存在，可能已被删除", response);
            return;
        }
        //判断折扣规则名称是否已经存在
        if (!discount_project_name.equals(p.getDiscount_project_name())) {
            // This query runs only when the name has changed, and it leaves out this row's id, so
            // saving a rule under its own name never counts as a duplicate.
            long count = daoService.selectCount(new SearchParam(daoService.getTableName(CarparkDiscountProject.class)).addNotEQ("id", id).addEQ("discount_project_name", discount_project_name).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
            if (count > 0) {
                WebUtil.printFinshJson(1, new StringBuilder(discount_project_name).append(" 已存在，名称不能相同").toString(), response);
                return;
            }
        }

        // Method, name, value, use type and settle method are all replaced from the request. The
        // created time, project, car park and rule number keep their stored values.
        p.setDiscount_method(discount_method);
        p.setDiscount_project_name(discount_project_name);
        p.setDiscount_value(discount_value);
        p.setLast_updated_time(WebUtil.getNow());
        p.setUse_type(use_type);
        p.setSettle_method(settle_method);

        // The entity was loaded by selectOne above, so its primary key names the row to update.
        daoService.updateIfChangedByPrimeryKey(p, new String[]{"last_updated_time"});
        WebUtil.printFinshJson(0, "操作成功", response);
    }

    @WritePermission
    @Permission("业务办理-商户/折扣管理-车场折扣设置-删除折扣规则")
    @Path("/delCarparkDiscountSetting.action")
    public void delCarparkDiscountSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long id = Long.valueOf(request.getParameter("id"));
        CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        // The lookup and the delete both match id, project and car park, so only a rule of the
        // current car park can be removed.
        CarparkDiscountProject p = daoService.selectOne(new SearchParam().addEQ("id", id).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id), CarparkDiscountProject.class);
        // A missing rule still gets a success reply, so a delete sent again for a rule that is
        // already gone reports success and not an error.
        if (p == null) {
            WebUtil.printFinshJson(0, "操作成功", response);
            return;
        }
        //实际上是在删除数据，而不是设置状态为无效
        daoService.delete(new SearchParam(daoService.getTableName(CarparkDiscountProject.class)).addEQ("id", id).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
        // A success reply is sent once the delete call returns without throwing.
        WebUtil.printFinshJson(0, "操作成功", response);
    }

}
