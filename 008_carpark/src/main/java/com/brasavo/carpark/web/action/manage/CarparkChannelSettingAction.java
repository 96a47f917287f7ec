/*
 * Serves the lane (channel) settings pages under "/manage". One handler builds the view model for
 * a single lane, and three write handlers add, delete and update lanes. Each handler reads the
 * current carpark and project ids from the service context and scopes its queries by them. The
 * view handler turns the area-to-lane relations from BasicSettingService into request attributes
 * and picks one lane to display. The add and update handlers validate form fields and parse an
 * "areaNo,direction;..." string into CarparkChannelArea rows; their writes run in one SqlSession
 * that is committed at the end, rolled back on any exception and always closed.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelArea;
import com.brasavo.carpark.dto.CarparkChannelEquipment;
import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassPermissionChannel;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

/**
 * 车道设置
 *
 */
@Action("/manage")
public class CarparkChannelSettingAction{
    /**
     * Renders the lane settings page with every area and its lanes, the candidate host list, one
     * selected lane, that lane's per-area values and a display string for its managing hosts. It
     * stops early and renders with fewer attributes when there are no relations or no lanes.
     */
    @Permission(value="[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebLaneSettings}] - ({permissionQuery})")//permissionQuery
    @LeftMenu(name = "{menuWebLaneSettings}", parent_name="{menuWebBasicSettings}", order = 112)
    @Path("/showCarparkChannel.action")
    public void showCarparkChannel(HttpServletRequest request, HttpServletResponse response)throws Exception{
        CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();

        BasicSettingService basicSettingService = (BasicSettingService)ServiceUtil.getServiceContext().getService(BasicSettingService.class);
        // Each area maps to its lanes, and each lane is paired with an Integer that is later shown
        // per area in channelAreaMap.
        Map<CarparkArea, List<KeyValueEntry<CarparkChannel,Integer>>> areaChannelRelations = basicSettingService.getAreaChannelRelations(carpark_id, project_id, commonDaoService);
        
        // With no areas at all, the page is rendered with none of the attributes below set.
        if(areaChannelRelations==null || areaChannelRelations.isEmpty()){
            WebUtil.showMainContentWithHead(L.get("menuWebLaneSettings"), "carparkChannel", request, response);
            return;
        }
        
        // The list keeps the iteration order of the relations map. The second map lets the view
        // look up an area's lanes by area_no; a later area with the same area_no would replace an
        // earlier one.
        List<CarparkArea> areaList = new ArrayList<CarparkArea>(areaChannelRelations.size());
        Map<String, List<KeyValueEntry<CarparkChannel, Integer>>> areaChannelRelationsByNo = new HashMap<>();
        for(Map.Entry<CarparkArea, List<KeyValueEntry<CarparkChannel, Integer>>> e :  areaChannelRelations.entrySet()){
            areaList.add(e.getKey());
            areaChannelRelationsByNo.put(e.getKey().getArea_no(), e.getValue());
        }
        request.setAttribute("areaList",areaList);
        request.setAttribute("areaChannelRelationsMap",areaChannelRelationsByNo);

        // The default lane is the first non-null lane found, scanning areas in the relations map's
        // iteration order and lanes in list order. The outer break stops at the first area that
        // yields one.
        CarparkChannel firstShowChannel = null;
        for(List<KeyValueEntry<CarparkChannel, Integer>> list : areaChannelRelations.values()){
            if(list!=null && !list.isEmpty()){
                for(KeyValueEntry<CarparkChannel, Integer> c : list){
                    if(c.getKey()!=null){
                        firstShowChannel = c.getKey();
                        break;
                    }
                }
            }
            if(firstShowChannel!=null){
                break;
            }
        }

        // Only hosts whose host_use is 1 or 3 are candidates as managing hosts. The attribute is
        // set only when at least one such host exists.
        List<CarparkHost> hostList = commonDaoService.selectList(new SearchParam()
                .addINList("host_use", new Object[]{Integer.valueOf(1),Integer.valueOf(3)}).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id),
                CarparkHost.class,null);

        if (hostList != null && !hostList.isEmpty()) {
            request.setAttribute("hostList", hostList);
        }
        
        // Areas exist but none has a lane, so the page still gets areaList, the relations map and
        // hostList, but no selected lane.
        if(firstShowChannel==null){
            WebUtil.showMainContentWithHead(L.get("menuWebLaneSettings"), "carparkChannel", request, response);
            return;
        }
        
        /**
         * 判断指定车道在否在显示
         */
        CarparkChannel carparkChannel = null;
        // An optional channelNo parameter selects a specific lane and is matched against
        // channel_no across all areas. If it is absent or matches nothing, the default lane from
        // above is used, so a stale channel number still shows a page.
        String selectChannelNo = request.getParameter("channelNo");
        if(selectChannelNo!=null && selectChannelNo.length()>0){
            for(List<KeyValueEntry<CarparkChannel, Integer>> list : areaChannelRelations.values()){
                if(list!=null && !list.isEmpty()){
                    for(KeyValueEntry<CarparkChannel, Integer> c : list){
                        if( c.getKey()!=null && selectChannelNo.equals(c.getKey().getChannel_no()) ){
                            carparkChannel = c.getKey();
                            break;
                        }
                    }
                }
                if(carparkChannel!=null){
                    break;
                }
            }
        }
        
        if(carparkChannel==null){
            carparkChannel = firstShowChannel;
        }
        
        request.setAttribute("channel", carparkChannel);

        // Collects every area the selected lane belongs to, keyed by area_no, with the area name
        // paired with the Integer from the relation as the value. LinkedHashMap keeps the areas in
        // relation-map order. For example, lane C12 listed under A1 with 0 and A2 with 1 gives
        // {A1=(name of A1, 0), A2=(name of A2, 1)}.
        Map<String,KeyValueEntry<String, Integer>> channelAreaMap = new LinkedHashMap<>();
        for(Map.Entry<CarparkArea, List<KeyValueEntry<CarparkChannel, Integer>>> e : areaChannelRelations.entrySet()){
            for(KeyValueEntry<CarparkChannel, Integer> m : e.getValue()){
                if(m.getKey().getChannel_no().equals(carparkChannel.getChannel_no())){
                    KeyValueEntry<String, Integer> x = new KeyValueEntry<>(e.getKey().getArea_name(), m.getValue());
                    channelAreaMap.put(e.getKey().getArea_no(), x);
                }
            }
        }
        
        // Resolves the lane's primary and secondary managing host numbers against the candidate
        // list. A null or empty host number never matches, and if several hosts share a number,
        // the last one in the list wins.
        CarparkHost managerHost = null;
        CarparkHost slaveManagerHost = null;
        if (hostList != null && !hostList.isEmpty()) {
            for(CarparkHost h : hostList){
                if((carparkChannel.getManaged_host_no()!=null && carparkChannel.getManaged_host_no().length()>0) && h.getHost_no().equals(carparkChannel.getManaged_host_no())){
                    managerHost = h;
                }
                if((carparkChannel.getSlave_managed_host_no()!=null && carparkChannel.getSlave_managed_host_no().length()>0) && h.getHost_no().equals(carparkChannel.getSlave_managed_host_no())){
                    slaveManagerHost = h;
                }
            }
        }
        
        if(managerHost!=null){
            request.setAttribute("managerHost", managerHost);
        }
        // Builds a label for both managing hosts, each with a type suffix. The primary host gets a
        // suffix only for types 1 and 3; the secondary gets the computer suffix for type 1 and the
        // control board suffix for any other type. For example, primary "Gate PC" of type 1 and
        // secondary "Board 2" of type 3 give "Gate PC (computer label), Board 2 (control board
        // label)".
        StringBuilder svB = new StringBuilder(64);
        if(managerHost!=null){
            svB.append(managerHost.getHost_name());
            if(managerHost.getHost_type()==1){
                svB.append(new StringBuilder(" (").append(L.get("hostTypeComputer")).append(")"));
            }else if(managerHost.getHost_type()==3){
                svB.append(new StringBuilder(" (").append(L.get("equipmentControlBoard")).append(")"));
            }
        }
        if(slaveManagerHost!=null){
            // The separator is added only when the primary part is non-empty, so a lone secondary
            // host has no leading comma.
            if(svB.length()>0){
                svB.append(", ");
            }
            svB.append(slaveManagerHost.getHost_name());
            if(slaveManagerHost.getHost_type()==1){
                svB.append(new StringBuilder(" (").append(L.get("hostTypeComputer")).append(")"));
            }else{
                svB.append(new StringBuilder(" (").append(L.get("equipmentControlBoard")).append(")"));
            }
        }
        // The attribute stays unset when neither host was found.
        if(svB.length()>0){
            request.setAttribute("managerHostsName", svB.toString());
        }
        request.setAttribute("channelAreaMap", channelAreaMap);
        
        WebUtil.showMainContentWithHead(L.get("menuWebLaneSettings"), "carparkChannel", request, response);
    }

    /**
     * Creates a lane from form fields, together with its area links and default equipment, in one
     * transaction. It replies with status 0 and the new channel_no; status 1 marks a validation
     * error and 2 a lane insert that reported no rows.
     */
    @WritePermission
    @Permission(value="[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebLaneSettings}] - ({permissionAdd})")//permissionAdd
    @Path("/addCarparkChannel.action")
    public void addCarparkChannel(HttpServletRequest request, HttpServletResponse response)throws Exception{
        String channel_name = request.getParameter("channel_name");
        String channel_type_str = request.getParameter("channel_type");
        String channel_mode_str = request.getParameter("channel_mode");
        String ra_areaNos = request.getParameter("ra_areaNos");
        String manageHostNo = request.getParameter("manageHostNo");
        // A missing host number becomes empty, so the lane is stored with an empty managed_host_no
        // rather than null.
        if(manageHostNo==null){
            manageHostNo = "";
        }

        // The name is trimmed here, and blank or missing names are rejected before any database
        // access.
        if(channel_name==null || (channel_name=channel_name.trim()).length()==0){
            WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelLaneName")), response);
            return;
        }
        
        // Double quotes are removed before the length check and before the duplicate-name query,
        // so Gate "1" is stored and compared as Gate 1. The limit counts UTF-8 bytes, not
        // characters: 34 three-byte characters make 102 bytes and are rejected, while 100 ASCII
        // characters pass.
        channel_name = channel_name.replaceAll("\"", "");
        if(channel_name.getBytes("UTF-8").length>100){
            WebUtil.printFinshJson(1, L.get("characterTooLong", L.get("labelLaneName")), response);
            return;
        }
        
        // A missing or non-numeric type or mode is not an error. The NullPointerException or
        // NumberFormatException is caught and the value falls back to 0.
        Integer channel_type;
        try {
            channel_type = Integer.valueOf(channel_type_str.trim());
        } catch (Exception e) {
            channel_type = 0;
        }

        Integer channel_mode ;
        try {
            channel_mode = Integer.valueOf(channel_mode_str.trim());
        } catch (Exception e) {
            channel_mode = 0;
        }
        // ra_areaNos must be present here; its format is checked when it is parsed below.
        if(ra_areaNos==null || (ra_areaNos=ra_areaNos.trim()).length()==0){
            WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelAssociatedArea")), response);
            return;
        }
        
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        
        CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        
        // Lane names must be unique within the carpark and project. This check runs before, and
        // outside, the insert transaction.
        long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkChannel.class))
                .addEQ("channel_name", channel_name)
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
                );
        if(count>0){
            WebUtil.printFinshJson(1, L.get("entryAlreadyExists", channel_name), response);
            return;
        }
        
        List<CarparkChannelArea> addChannelAreaList = new LinkedList<>();
        try {
            // Parses "areaNo,direction" pairs separated by semicolons; for example, "A1,0;A2,1"
            // yields A1 with direction 0 and A2 with direction 1. A pair without a comma (index
            // out of range), a non-numeric direction, or a direction other than 0 or 1 throws. Any
            // such failure rejects the whole request with status 1 before anything is written.
            String[] values = ra_areaNos.split(";");
            for(String s : values){
                String[] ss = s.split(",");
                
                CarparkChannelArea o = new CarparkChannelArea();
                o.setArea_no(ss[0]);
                o.setChannel_direction(Integer.valueOf(ss[1]));
                if(o.getChannel_direction().intValue()!=0 && o.getChannel_direction().intValue()!=1){
                    throw new Exception();
                }
                o.setCarpark_id(carpark_id);
                o.setProject_id(project_id);
                addChannelAreaList.add(o);
            }
        } catch (Exception e) {
            WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelAssociatedArea")), response);
            return;
        }
        
        // An input of ";" passes the blank check, but split returns an empty array for it, so no
        // rows are produced and this check rejects it.
        if(addChannelAreaList.isEmpty()){
            WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelAssociatedArea")), response);
            return;
        }
        
        BasicSettingService basicSettingService = (BasicSettingService)ServiceUtil.getServiceContext().getService(BasicSettingService.class);
        // The channel_number comes from BasicSettingService and is obtained before the transaction
        // opens.
        int channelNumber = basicSettingService.getChannelNumber(carpark_id, project_id, commonDaoService);
        
        int insertCount = 0;
        CarparkChannel channel = new CarparkChannel();
        // The lane row, its area links and its default equipment are written through one session,
        // so a failure in any of them rolls back all of them. The exception is rethrown after the
        // rollback.
        SqlSession session = commonDaoService.openSqlSession();
        try {
            channel.setId(commonDaoService.getSequece("ck_common_seq"));
            channel.setCarpark_id(carpark_id);
            channel.setChannel_mode(channel_mode);
            channel.setChannel_name(channel_name);
            // The lane number is derived from the sequence id, so id 1057 gives "C1057". The area
            // links and equipment below refer to the lane by this value, so it must be set before
            // they are inserted.
            channel.setChannel_no("C"+channel.getId());
            channel.setChannel_number(channelNumber);
            channel.setChannel_type(channel_type);
            channel.setCreated_time(WebUtil.getNow());
            channel.setDisable(0);
            // Creation and last-update times start out equal.
            channel.setLast_updated_time(channel.getCreated_time());
            channel.setManaged_host_no(manageHostNo.trim());
            channel.setProject_id(project_id);
            insertCount = commonDaoService.insert(session, channel);
    
            // Each area link gets its own id from the same sequence plus the new lane's
            // channel_no; its carpark and project ids were already set during parsing.
            for(CarparkChannelArea ca : addChannelAreaList){
                ca.setChannel_no(channel.getChannel_no());
                ca.setId(commonDaoService.getSequece("ck_common_seq"));
                ca.setLast_updated_time(channel.getCreated_time());
                commonDaoService.insert(session, ca);
            }
            
            // The IP of the local host is looked up in the cached hosts map by the local host
            // number and passed to insertDefaultChannelEquipments. If the local host is not in the
            // map, this line throws and the whole insert is rolled back.
            String basicIp = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(ServiceUtil.getServiceContext().getLocalHostNo()).getHost_ip();
            basicSettingService.insertDefaultChannelEquipments(carpark_id, project_id, channel.getChannel_no(), commonDaoService, session, basicIp, null);
            session.commit();
        } catch (Exception e) {
            session.rollback();
            throw e;
        }finally{
            session.close();
        }

        // Only the lane insert count decides the reply; the area link insert results are not
        // checked.
        if(insertCount>0){
            WebUtil.printFinshJson(0, channel.getChannel_no(), response);
        }else{
            WebUtil.printFinshJson(2, L.get("saveDataError"), response);
        }
    }

    /**
     * Deletes a lane and the rows linked to it by channel_no in one transaction. A blank channelNo
     * is rejected with status 1, and a lane that cannot be found in this carpark yields "Success",
     * so repeating a delete is harmless.
     */
    @WritePermission
    @Permission(value="[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebLaneSettings}] - ({permissionDelete})")//permissionDelete
    @Path("/delCarparkChannel.action")
    public void delCarparkChannel(HttpServletRequest request, HttpServletResponse response)throws Exception{
        String channelNo = request.getParameter("channelNo");
        if(channelNo==null || (channelNo=channelNo.trim()).length()==0){
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }
        
        CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        
        CarparkChannel channel = (CarparkChannel) commonDaoService.selectOne(new SearchParam()
                .addEQ("channel_no", channelNo).addEQ("carpark_id", carpark_id),
                CarparkChannel.class);

        if (channel == null) {
            WebUtil.printFinshJson(0, "Success", response);
            return;
        }
        
        SqlSession session = commonDaoService.openSqlSession();
        try {
            // Equipment numbers bound to the lane are collected first, inside the session, because
            // the equipment and equipment config tables are keyed by equipment_no rather than
            // channel_no. The HashSet drops duplicate numbers for the IN list.
            List<CarparkChannelEquipment> channelEqList = commonDaoService.selectList(session, 
                    new SearchParam()
                    .addEQ("channel_no", channelNo)
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id), 
                    CarparkChannelEquipment.class,null);
            Set<String> eqNos = new HashSet<String>();
            if(channelEqList!=null && !channelEqList.isEmpty()){
                for(CarparkChannelEquipment eqs : channelEqList){
                    eqNos.add(eqs.getEquipment_no());
                }
            }
            
            // The equipment, its config and the lane-equipment links are deleted only when the
            // lane had equipment, which avoids an empty IN list.
            if(!eqNos.isEmpty()){
                commonDaoService.delete(session, new SearchParam(commonDaoService
                        .getTableName(CarparkEquipment.class)).addINList(
                        "equipment_no", eqNos).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
                commonDaoService.delete(session, new SearchParam(commonDaoService
                        .getTableName(CarparkEquipmentConfig.class)).addINList(
                                "equipment_no", eqNos).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
                commonDaoService.delete(session, new SearchParam(commonDaoService
                        .getTableName(CarparkChannelEquipment.class))
                        .addEQ("channel_no", channelNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
            }
            
            // Next the area links, the lane row itself, its strategies and its pass-permission
            // rows are removed. All are filtered by channel_no, carpark and project, and the
            // commit applies them together.
            commonDaoService.delete(session, new SearchParam(commonDaoService
                    .getTableName(CarparkChannelArea.class))
                    .addEQ("channel_no", channelNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
            commonDaoService.delete(session, new SearchParam(commonDaoService
                    .getTableName(CarparkChannel.class))
                    .addEQ("channel_no", channelNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
            commonDaoService.delete(session, new SearchParam(commonDaoService
                    .getTableName(CarparkStrategy.class))
                    .addEQ("channel_no", channelNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
            commonDaoService.delete(session, new SearchParam(commonDaoService
                    .getTableName(CarparkPassPermissionChannel.class))
                    .addEQ("channel_no", channelNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
            session.commit();
        } catch (Exception e) {
            session.rollback();
            throw e;
        }finally{
            session.close();
        }
        WebUtil.printFinshJson(0, "Success", response);
    }

    /**
     * Updates a lane's own fields and reconciles its area links with the submitted list. New areas
     * are inserted, changed directions are updated by primary key, and areas no longer submitted
     * are deleted. The lane row is found by its numeric id, while area links are matched by the
     * channelNo parameter.
     */
    @WritePermission
    @Permission(value="[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebLaneSettings}] - ({permissionModify})")//permissionModify
    @Path("/updateCarparkChannel.action")
    public void updateCarparkChannel(HttpServletRequest request, HttpServletResponse response)throws Exception{
        String channel_name = request.getParameter("channel_name");
        String channel_type_str = request.getParameter("channel_type");
        String channel_mode_str = request.getParameter("channel_mode");
        String ra_areaNos = request.getParameter("ra_areaNos");
        String manageHostNo = request.getParameter("manageHostNo");
        String id = request.getParameter("id");

        // A missing or non-numeric id is rejected with status 1 before the other fields are
        // checked.
        Long channelId;
        try {
            channelId = Long.valueOf(id);
        } catch (Exception e) {
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }

        String channelNo = request.getParameter("channelNo");
        if(channelNo==null || (channelNo=channelNo.trim()).length()==0){
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }
        
        // An empty host number matters here, because further down it clears a previously set
        // managing host.
        if(manageHostNo==null){
            manageHostNo = "";
        }
        manageHostNo = manageHostNo.trim();

        if(channel_name==null || (channel_name=channel_name.trim()).length()==0){
            WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelLaneName")), response);
            return;
        }
        
        channel_name = channel_name.replaceAll("\"", "");
        if(channel_name.getBytes("UTF-8").length>100){
            WebUtil.printFinshJson(1, L.get("characterTooLong", L.get("labelLaneName")), response);
            return;
        }
        
        Integer channel_type;
        try {
            channel_type = Integer.valueOf(channel_type_str.trim());
        } catch (Exception e) {
            channel_type = 0;
        }
        
        Integer channel_mode ;
        try {
            channel_mode = Integer.valueOf(channel_mode_str.trim());
        } catch (Exception e) {
            channel_mode = 0;
        }
        if(ra_areaNos==null || (ra_areaNos=ra_areaNos.trim()).length()==0){
            WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelAssociatedArea")), response);
            return;
        }
        
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        
        CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        
        // The lane must exist in the current carpark and project; otherwise status 1 is returned.
        CarparkChannel oldChannel = (CarparkChannel) commonDaoService.selectOne(
                new SearchParam().addEQ("id", channelId)
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id),
                CarparkChannel.class);
        
        if(oldChannel==null){
            WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelLane")), response);
            return;
        }
        
        // The duplicate-name check runs only when the name changed, and it excludes this lane's
        // own id.
        if(!channel_name.equals(oldChannel.getChannel_name())){
            long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkChannel.class))
                    .addNotEQ("id", channelId)
                    .addEQ("channel_name", channel_name)
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id));
            if(count>0){
                WebUtil.printFinshJson(1, L.get("entryAlreadyExists", channel_name), response);
                return;
            }
        }
        
        
        // Parsed as in the add handler, but each row also carries the request's channelNo, because
        // the reconciliation key below is channel_no plus area_no.
        List<CarparkChannelArea> gChannelAreaList = new LinkedList<>();
        try {
            String[] values = ra_areaNos.split(";");
            for(String s : values){
                String[] ss = s.split(",");
                
                CarparkChannelArea o = new CarparkChannelArea();
                o.setArea_no(ss[0]);
                o.setChannel_no(channelNo);    //必须有
                o.setChannel_direction(Integer.valueOf(ss[1]));
                
                if(o.getChannel_direction().intValue()!=0 && o.getChannel_direction().intValue()!=1){
                    throw new Exception();
                }
                
                o.setCarpark_id(carpark_id);
                o.setProject_id(project_id);
                gChannelAreaList.add(o);
            }
        } catch (Exception e) {
            WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelAssociatedArea")), response);
            return;
        }
        
        if(gChannelAreaList.isEmpty()){
            WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelAssociatedArea")), response);
            return;
        }
        
        List<CarparkChannelArea> oldCarparkChannelAreaList = commonDaoService.selectList(new SearchParam()
                .addEQ("channel_no", channelNo).addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id),
                CarparkChannelArea.class, null);
        
        // Existing links are indexed by "channel_no,area_no". Each submitted area removes its
        // match from this map, so whatever is left afterwards is an area that was dropped and must
        // be deleted.
        Map<String, CarparkChannelArea> exitMap = new HashMap<>();
        if(oldCarparkChannelAreaList!=null && !oldCarparkChannelAreaList.isEmpty()){
            for(CarparkChannelArea a : oldCarparkChannelAreaList){
                exitMap.put(new StringBuilder(String.valueOf(a.getChannel_no())).append(",").append(a.getArea_no()).toString(), a);
            }
        }
        
        List<CarparkChannelArea> addList = new LinkedList<>();
        List<CarparkChannelArea> modifyList = new LinkedList<>();
        boolean upateDir = false;
        // For example, with existing links A1 direction 0 and A2 direction 1, a submission of
        // "A1,1;A3,0" works as follows. A1 is found with a different direction and goes to
        // modifyList, A3 is not found and goes to addList, and A2 stays in exitMap and is deleted.
        // An unchanged direction is skipped, and an old null direction counts as changed.
        for(CarparkChannelArea charea : gChannelAreaList){
            CarparkChannelArea oldx = exitMap.remove(new StringBuilder(String.valueOf(charea.getChannel_no())).append(",").append(charea.getArea_no()).toString());
            if(oldx==null){
                // 新增
                addList.add(charea);
                continue;
            }
            if(oldx.getChannel_direction()!=null && oldx.getChannel_direction().intValue()==charea.getChannel_direction().intValue()){
                continue;
            }
            // The modify row carries only the id and the new direction for updateByPrimeryKey.
            CarparkChannelArea m = new CarparkChannelArea();
            m.setId(oldx.getId());
            m.setChannel_direction(charea.getChannel_direction());

            modifyList.add(m);
            upateDir = true;
        }
        
        Date now = WebUtil.getNow();
        // Only changed fields are added to the update, and a null old mode or type counts as
        // changed.
        CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkChannel.class));
        if(!channel_name.equals(oldChannel.getChannel_name())){
            updateP.addUpdate("channel_name",channel_name );
        }
        if(oldChannel.getChannel_mode()==null || oldChannel.getChannel_mode().intValue()!=channel_mode.intValue()){
            updateP.addUpdate("channel_mode",channel_mode );
        }
        if(oldChannel.getChannel_type()==null || oldChannel.getChannel_type().intValue()!=channel_type.intValue()){
            updateP.addUpdate("channel_type",channel_type );
        }
        // managed_host_no is written when a non-empty value differs from the stored one, or when
        // an empty value replaces a stored non-empty one, which clears the managing host.
        if(manageHostNo.length()>0){
            if(oldChannel.getManaged_host_no()==null || oldChannel.getManaged_host_no().length()==0){
                updateP.addUpdate("managed_host_no",manageHostNo );
            }else{
                if(!manageHostNo.equals(oldChannel.getManaged_host_no())){
                    updateP.addUpdate("managed_host_no",manageHostNo );
                }
            }
        }else{
            if(oldChannel.getManaged_host_no()!=null && oldChannel.getManaged_host_no().length()>0){
                updateP.addUpdate("managed_host_no",manageHostNo );
            }
        }
        
        if(!addList.isEmpty() || !exitMap.isEmpty()){
        }
        
        // With no changed field the lane update is dropped. Otherwise last_updated_time is stamped
        // and the row is targeted by carpark_id and id.
        if(updateP.getUpdateKeyValues()==null || updateP.getUpdateKeyValues().isEmpty()){
            updateP = null;
        }else{
            updateP.addUpdate("last_updated_time",now );
            updateP.addEQ("carpark_id", carpark_id);
            updateP.addEQ("id", oldChannel.getId());
        }
        
        // When nothing changed at all, "Success" is returned without opening a session.
        if(updateP==null && modifyList.isEmpty() && addList.isEmpty() && exitMap.isEmpty()){
            WebUtil.printFinshJson(0, "Success", response);
            return;
        }

        // The lane update, link inserts, direction updates and link deletes share one session and
        // commit or roll back together.
        SqlSession session = commonDaoService.openSqlSession();
        try {
            if(updateP!=null){
                commonDaoService.update(session, updateP);
            }
            if(!addList.isEmpty()){
                for(CarparkChannelArea ca : addList){
                    ca.setId(commonDaoService.getSequece("ck_common_seq"));
                    ca.setLast_updated_time(now);
                    commonDaoService.insert(session, ca);
                }
            }
            if(!modifyList.isEmpty()){
                for(CarparkChannelArea ca : modifyList){
                    ca.setLast_updated_time(now);
                    commonDaoService.updateByPrimeryKey(session, ca);
                }
            }
            if(!exitMap.isEmpty()){
                // The ids of the dropped links are gathered into an array. A single id is deleted
                // with an equality filter, and several ids with an IN list.
                Object[] ids = new Object[exitMap.size()];
                int ins = 0;
                for(CarparkChannelArea a : exitMap.values()){
                    ids[ins++] = a.getId();
                }
                SearchParam delParam = new SearchParam(commonDaoService.getTableName(CarparkChannelArea.class));
                if(ids.length==1){
                    delParam.addEQ("id",ids[0] );
                }else{
                    delParam.addINList("id", ids);
                }
                commonDaoService.delete(session, delParam);
            }
            session.commit();
        } catch (Exception e) {
            session.rollback();
            throw e;
        }finally{
            session.close();
        }
        WebUtil.printFinshJson(0, "Success", response);
    }

}
