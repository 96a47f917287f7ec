package com.brasavo.carpark.web.action.manage;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class CarparkRecordSearchAction {

    /**
     * The permission and menu labels are braced keys, so the menu text follows the current
     * language.
     */
    @Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuOperationLogQuery}] - ({permissionQuery})")
    @LeftMenu(name = "{menuOperationLogQuery}", parent_name = "{menuWebRecordQuery}", order = 318)
    @Path("/queryServiceOpLog.action")
    public void queryServiceOpLog(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // With no op parameter the page shell is rendered. With op=query the JSON rows for the
        // table are written. Any other op value returns without writing a response.
        String op =  request.getParameter("op");
        if(op == null) {
            request.setAttribute("select2Language", WebUtil.getSelect2Language());
            request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
            // The default range starts at midnight today and ends now. Example: opened at
            // 14:05:33, the range is 00:00:00 to 14:05:33 of the same day. The end time is
            // formatted before the fields are cleared, because the same Calendar is reused for the
            // start.
            Calendar cl = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            request.setAttribute("endTime", df.format(cl.getTime()));
            cl.set(Calendar.SECOND, 0);
            cl.set(Calendar.MINUTE, 0);
            cl.set(Calendar.HOUR_OF_DAY, 0);
            cl.set(Calendar.MILLISECOND, 0);
            request.setAttribute("startTime", df.format(cl.getTime()));
            request.setAttribute("opCatMap", Constants.getOpLogMap());
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            CommonDaoService commonDaoService =
                    (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            // Only users of the current project and carpark are listed, ordered by role_no
            // descending and then by user code.
            List<CarparkUser> userList = commonDaoService.selectList(
                    new SearchParam().addEQ("project_id", project_id)
                            .addEQ("carpark_id", carpark_id).setOrerbySql("role_no DESC,user_code"),CarparkUser.class, null);
            request.setAttribute("userList", userList);
            WebUtil.showMainContentWithHead(L.get("menuOperationLogQuery"), "report/operationLogRecord", request, response);
            return;
        }
        if("query".equals(op)){
            String op_des =  request.getParameter("op_des");
            String start_op_time =  request.getParameter("start_op_time");
            String end_op_time = request.getParameter("end_op_time");
            String op_cat = request.getParameter("op_cat");
            String op_user_code =  request.getParameter("op_user_code");
            CommonDaoService commonDaoService =
                    (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkOperationLog.class));
            if(op_des != null && (op_des = op_des.trim()).length()>0) {
                sp.addLike("op_des", op_des);
            }
            if(start_op_time != null && start_op_time.length() > 0) {
                // Times must match yyyy-MM-dd HH:mm:ss. Text that does not parse throws
                // ParseException out of this method. Both bounds are inclusive.
                sp.addGTE("op_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_op_time));
            }
            if(end_op_time != null && end_op_time.length() > 0) {
                sp.addLTE("op_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_op_time));
            }
            if(op_user_code!=null && (op_user_code=op_user_code.trim()).length()>0){
                sp.addEQ("op_user_code",op_user_code);
            }
            if(op_cat!=null && (op_cat=op_cat.trim()).length()>0)
            {
                // "cat,type" filters on both category and type
                int l=op_cat.indexOf(',');
                // Only a comma after at least one character splits the value; a leading comma (l
                // == 0) falls to the single-value branch, where Integer.valueOf throws
                // NumberFormatException on the whole string. Example: "3,12" filters op_cat = 3
                // and op_type = 12.
                if(l>0)
                {
                    Integer p1=Integer.valueOf(op_cat.substring(0,l).trim());
                    Integer p2=Integer.valueOf(op_cat.substring(l+1).trim());
                    sp.addEQ("op_cat",p1);
                    sp.addEQ("op_type",p2);
                }else
                {
                    sp.addEQ("op_cat",Integer.valueOf(op_cat));
                }
            }
            String defualtOrderBy="op_time desc";
            // op_time desc is used when the request carries no ordering of its own.
            String sortBy = WebUtil.getOrderBy(request, defualtOrderBy);
            sp.setOrder_by(sortBy);
            Pagination p = WebUtil.getPagination(request);
            List<Map<String, Object>> dataList = commonDaoService.selectList(sp,p);
            List<Map<String,Object>> resultList=new ArrayList<>(dataList==null?0:dataList.size());
            if(dataList!=null){
                // op1 is the locale-formatted copy of op_time in medium date and time style. The
                // raw Date stays under op_time.
                DateFormat dfx= DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM,  ServiceUtil.getServiceContext().getDateLocale());
                for(Map<String, Object> data : dataList)
                {
                    Integer _op_cat=(Integer)data.get("op_cat");
                    Integer _op_type=(Integer)data.get("op_type");
                    KeyValueEntry<String,List<KeyValueEntry<Integer,String>>> lo= Constants.getOpLogMap().get(_op_cat);
                    if(lo!=null){
                        // The numeric op_cat and op_type in each row map are overwritten with
                        // display text. Rows whose category is not in the op-log map keep their
                        // numbers, and a type with no matching entry keeps its number while the
                        // category becomes text.
                        data.put("op_cat",lo.getKey());
                        for(KeyValueEntry<Integer,String> l:lo.getValue()){
                            // _op_type is unboxed here, so a row whose category is known but whose
                            // op_type is null throws NullPointerException. Entries are compared by
                            // int value, not by Integer identity.
                            if(l.getKey().intValue()==_op_type.intValue()){
                                data.put("op_type",l.getValue());
                                break;
                            }
                        }
                    }
                    Date op1=(Date)data.get("op_time");
                    if(op1!=null){
                        data.put("op1",dfx.format(op1));
                    }
                    resultList.add(data);
                }
            }
            // The record count comes from the Pagination that selectList was given.
            WebUtil.printTableListJson(request, response,resultList,p.getRecordsCount());
            return;
        }
    }

    private void setMutiSelect(SearchParam sp, String key, String values, Class<?> cls) {
        // A null class means the values are treated as strings.
        if(cls==null) cls=String.class;
        if(key != null && key.length()>0 && values != null && (values = values.trim()).length() > 0) {
            int h1=values.indexOf(',');
            if(h1!=-1)
            {
                String[] as=values.split(",");
                for(String s : as)
                {
                    s=s.trim();
                    if(s.length()==0){
                        continue;
                    }
                    // With a comma, Integer and Long values each add their own addEQ on the same
                    // key, while other types go through addIN one value at a time. Blank pieces
                    // such as "1,,2" are skipped.
                    if(Integer.class.equals(cls) || int.class.equals(cls))
                    {
                        sp.addEQ(key, Integer.valueOf(s));
                    }else if(Long.class.equals(cls) || long.class.equals(cls))
                    {
                        sp.addEQ(key, Long.valueOf(s));
                    }else {
                        sp.addIN(key,s);
                    }
                }
                return;
            }else {
                if (Integer.class.equals(cls) || int.class.equals(cls)) {
                    sp.addEQ(key, Integer.valueOf(values));
                } else if (Long.class.equals(cls) || long.class.equals(cls)) {
                    sp.addEQ(key, Long.valueOf(values));
                } else {
                    sp.addEQ(key, values);
                }
            }
        }
    }
}
