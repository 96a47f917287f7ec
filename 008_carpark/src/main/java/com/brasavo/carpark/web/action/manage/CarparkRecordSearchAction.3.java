package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.ClientHost;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.util.Date;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Actions under /manage for editing, removing and exporting parking presence records; each write
 * records the operator and the current time.
 */
@Action("/manage")
public class CarparkRecordSearchAction {
    
    private static String getPicUri(String contexPath,String pictureUrl,String card_no,boolean fake) throws Exception{
        return WebUtil.getPicUri(contexPath, pictureUrl, card_no, fake);
    }
    /**
     * 修改车牌
     */
    @WritePermission
    @Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuParkingRecord}] - ({menuParkingRecordOp1})")
    @Path("/modifyPresenceRecordPlate.action")
    public void modifyPresenceRecordPlate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // id must be present and numeric, or Long.parseLong throws before anything is changed.
        long id = Long.parseLong(request.getParameter("id"));
        String newPlate = request.getParameter("newPlate");
        String oldPlate = request.getParameter("oldPlate");
        // Single and double quotes are stripped from the new plate only, so "A'1\"2" is stored as
        // "A12". The old plate is passed on exactly as sent. newPlate must be present.
        newPlate = newPlate.replaceAll("'", "").replaceAll("\"", "");
        
        Date opTime = WebUtil.getNow();
        
        String user_code;
        String user_name;
        // A client-host login takes precedence; the manage-user session is consulted only when no
        // client host is bound to the request.
        ClientHost clientHost = WebUtil.getLoginClientHost(request);
        if(clientHost != null){
            user_code = clientHost.getUserCode();
            user_name = clientHost.getUserName();
        }else{
            CarparkUser user = WebUtil.getLoginManageUser(request);
            user_code = user.getUser_code();
            user_name = user.getUser_name();
        }
        
        ApplicationService as = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
        // The operator's code and name are passed with the edit so the change can be attributed.
        as.modifyEnterPlate(id, oldPlate, newPlate, opTime,user_code, user_name);
        
        WebUtil.printFinshJson(0, "Success", response);
    }
    /**
     * 修改车型
     */
    @WritePermission
    @Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuParkingRecord}] - ({menuParkingRecordOp3})")
    @Path("/modifyPresenceRecordCartype.action")
    public void modifyPresenceRecordCartype(HttpServletRequest request, HttpServletResponse response) throws Exception {
        long id = Long.parseLong(request.getParameter("id"));
        Date opTime = WebUtil.getNow();
        
        String newCarTypeNo = request.getParameter("modifyCarTypeNo");
        // The old car type number is passed to the service as its remark argument.
        String remark = request.getParameter("oldCarTypeNo");
        
        String user_code;
        String user_name;
        ClientHost clientHost = WebUtil.getLoginClientHost(request);
        if(clientHost != null){
            user_code = clientHost.getUserCode();
            user_name = clientHost.getUserName();
        }else{
            CarparkUser user = WebUtil.getLoginManageUser(request);
            user_code = user.getUser_code();
            user_name = user.getUser_name();
        }
        RecordSaveService recordSaveService = (RecordSaveService) 
                ServiceUtil.getServiceContext().getService(RecordSaveService.class);
        
        // The true flag is passed the same way in the removal path.
        String msg = recordSaveService.modifyPresenceCarType(id, remark, newCarTypeNo, user_code, user_name, opTime,true);
        // Only the exact string "SUCCESS" counts as success; any other message is sent back to the
        // caller with code 1.
        if("SUCCESS".equals(msg)){
            WebUtil.printFinshJson(0, "Success", response);
        }else{
            WebUtil.printFinshJson(1, msg, response);
        }
        
        
    }
    
    @WritePermission
    @Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuParkingRecord}] - ({menuParkingRecordOp2})")
    @Path("/removePresenceRecord.action")
    public void removePresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deleteByQuery = request.getParameter("deleteByQuery");
        // deleteByQuery=1 removes every record matched by the current query
        if(deleteByQuery != null && "1".equals(deleteByQuery)){
            // The flag is set before delegating so the shared query path removes the matched
            // records instead of listing them.
            request.setAttribute("removeByQuery", Boolean.TRUE);
            queryPresenceRecord(request, response);
        }else{
            // Single-record removal requires a numeric id, as in the edits above.
            long id = Long.parseLong(request.getParameter("id"));
            Date opTime = WebUtil.getNow();

            String user_code;
            String user_name;
            ClientHost clientHost = WebUtil.getLoginClientHost(request);
            if(clientHost != null){
                user_code = clientHost.getUserCode();
                user_name = clientHost.getUserName();
            }else{
                CarparkUser user = WebUtil.getLoginManageUser(request);
                user_code = user.getUser_code();
                user_name = user.getUser_name();
            }

            RecordSaveService recordSaveService = (RecordSaveService) 
                    ServiceUtil.getServiceContext().getService(RecordSaveService.class);
            recordSaveService.removeCarparkPresenceRecord(id, user_code, user_name, opTime, true);

            WebUtil.printFinshJson(0, "Success", response);
        }
    }
    /**
     * 导出数据
     */
    @Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuParkingRecord}] - ({permissionExport})")
    @Path("/exportPresenceRecord.action")
    public void exportPresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The flag must be set before the call so the shared query path produces an export instead
        // of a page of results.
        request.setAttribute("export", Boolean.TRUE);
        this.queryPresenceRecord(request, response);
    }
    
}
