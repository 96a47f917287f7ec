/*
 * Serves the web pages and JSON endpoints for managing a car park's devices: a tree listing under
 * their lanes, detail and add/edit forms, saving, deleting, network discovery, and remote
 * operations on networked display devices. Every query is scoped by the car park and project ids
 * from ServiceUtil's service context. Data flows from CommonDaoService rows into request
 * attributes rendered by the "carparkEquipment" template, or out as JSON through
 * WebUtil.printFinshJson. Devices form a hierarchy through parent_equipment_no and
 * equipment_level, are linked to lanes by channel-equipment rows, and carry key/value config rows.
 * Add, update and delete keep those three tables in step inside one SqlSession that is committed
 * or rolled back. Display upgrades and video uploads are multi-step exchanges, where an id
 * returned by one call is sent back in a later call.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelEquipment;
import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.equipment.EquipmentDefinition;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentInet;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.equipment.EquipmentSearcher;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.driver.WlykLaneDisplayAction;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.service.UpgradeService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebLog;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CRC;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.ibatis.session.SqlSession;

/**
 * Request handlers mounted under /manage. The class has no fields, so each request works only from
 * its parameters, the service context and the database.
 */
@Action("/manage")
public class CarparkEquipmentSettingAction {

    /**
     * Main device-management page. The op parameter routes to the detail view or to the add and
     * modify forms. With no recognised op, it builds the full listing: devices in
     * parent-then-children order, each enriched with IP, type name, driver alias, connection state
     * and lane names, plus a lane tree for the left panel.
     */
    @Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebDeviceManagement}] - ({permissionQuery})")
    @LeftMenu(name = "{menuWebDeviceManagement}", parent_name = "{menuWebBasicSettings}", order = 114)
    @Path("/showCarparkEquipment.action")
    public void showCarparkEquipment(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // An absent or unrecognised op falls through to the listing below rather than failing.
        String op = request.getParameter("op");
        if (op != null && op.length() > 0) {
            if ("eqDetail".equals(op)) {
                showEquipmentDetail(request, response);
                return;
            } else if ("showAdd".equals(op)
                    || "showDrivers".equals(op)
                    || "showAddParamtes".equals(op)
                    || "showModify".equals(op)) {
                showAddEquipment(request, response);
                return;
            }
        }
        request.setAttribute("carparkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        // Lanes come ordered by name. channelMap keeps that order because it is a LinkedHashMap,
        // and the same list later drives the left tree.
        List<CarparkChannel> channelList = commonDaoService.selectList(new SearchParam()
                .setQueryFields(new String[]{"channel_no", "channel_name"})
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
                .setOrerbySql("channel_name")
                ,
                CarparkChannel.class,
                null);
        Map<String, String> channelMap = new LinkedHashMap<>();
        if (channelList != null && !channelList.isEmpty()) {
            for (CarparkChannel c : channelList) {
                channelMap.put(c.getChannel_no(), c.getChannel_name());
            }
        }
        // One pass over the lane-device links fills two inverse indexes: lane number to its device
        // numbers, and device number to its lane numbers. Rows arrive sorted by channel_no then
        // equipment_no, so each list keeps that order.
        Map<String, List<String>> channelNoEquipmentNosMap = new HashMap<>();
        Map<String, List<String>> equipmentNochannelNosMap = new HashMap<>();
        List<CarparkChannelEquipment> channelEquipmentRalations = commonDaoService.selectList(new SearchParam()
                .setQueryFields(new String[]{"channel_no", "equipment_no"})
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
                .setOrerbySql("channel_no,equipment_no")
                ,
                CarparkChannelEquipment.class,
                null);
        if (channelEquipmentRalations != null && !channelEquipmentRalations.isEmpty()) {
            for (CarparkChannelEquipment x : channelEquipmentRalations) {
                List<String> eqNos = channelNoEquipmentNosMap.get(x.getChannel_no());
                if (eqNos == null) {
                    eqNos = new LinkedList<>();
                    channelNoEquipmentNosMap.put(x.getChannel_no(), eqNos);
                }
                eqNos.add(x.getEquipment_no());
                List<String> chNos = equipmentNochannelNosMap.get(x.getEquipment_no());
                if (chNos == null) {
                    chNos = new LinkedList<>();
                    equipmentNochannelNosMap.put(x.getEquipment_no(), chNos);
                }
                chNos.add(x.getChannel_no());
            }
        }
        // Sorting by equipment_level ascending puts a parent row ahead of its children. The
        // tree-building loop below depends on that so each parent is already in allequipmentMap.
        List<CarparkEquipment> equipmentList0 = commonDaoService.selectList(new SearchParam()
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
                .setOrerbySql("equipment_level asc,id desc")
                ,
                CarparkEquipment.class,
                null);
        Map<String, CarparkEquipment> allequipmentMap = new LinkedHashMap<>();
        List<CarparkEquipment> treeEqumentList = new LinkedList<>();
        // Builds the hierarchy in one pass. Level-1 devices become roots, and every other device
        // attaches to its parent already placed in allequipmentMap. A device whose parent is not
        // in the map is made a root, so it still appears. Example: rows A (level 1), B (level 2,
        // parent A) and C (level 2, parent X) give roots A and C, with B as A's child.
        for (CarparkEquipment eq : equipmentList0) {
            allequipmentMap.put(eq.getEquipment_no(), eq);
            if (eq.getEquipment_level().intValue() == 1) {
                treeEqumentList.add(eq);
                continue;
            }
            CarparkEquipment peq = allequipmentMap.get(eq.getParent_equipment_no());
            if (peq == null) {
                treeEqumentList.add(eq);
                continue;
            }
            List<CarparkEquipment> children = peq.getChildren();
            if (children == null) {
                children = new LinkedList<>();
                peq.setChildren(children);
            }
            children.add(eq);
        }
        // Indexes every registered driver three ways: type to display name, type to its drivers,
        // and driver name to alias. When several drivers share a type, a blank name never replaces
        // one already stored, and a later different non-empty name does replace it. So the last
        // non-empty name seen wins.
        Map<String, String> driverNameMap = new HashMap<>();
        Map<Integer, String> equipmentTypeNamesMap = new HashMap<>();
        Map<Integer, List<KeyValueEntry<String, String>>> eqTypeDriverMap = new HashMap<>();
        Enumeration<EquipmentDriver> drviers = ServiceUtil.getServiceContext().getEquipmentDriverManager().getAllDrivers();
        while (drviers.hasMoreElements()) {
            EquipmentDriver d = drviers.nextElement();
            Integer eqType = d.getEquipmentType();
            String nameV;
            if (d.getEquipmentDefinition() == null || d.getEquipmentDefinition().getEquipmentTypeName() == null) {
                nameV = "";
            } else {
                nameV = d.getEquipmentDefinition().getEquipmentTypeName();
            }
            String oldv = equipmentTypeNamesMap.get(eqType);
            if (oldv == null) {
                equipmentTypeNamesMap.put(eqType, nameV);
            } else if (nameV.length() > 0 && (!nameV.equals(oldv))) {
                equipmentTypeNamesMap.put(eqType, nameV);
            }
            List<KeyValueEntry<String, String>> slist = eqTypeDriverMap.get(eqType);
            if (slist == null) {
                slist = new LinkedList<>();
                eqTypeDriverMap.put(eqType, slist);
            }
            slist.add(new KeyValueEntry<>(d.getName(), d.getAlias()));
            driverNameMap.put(d.getName(), d.getAlias());
        }
        // Flattens the tree depth-first, so each device is followed immediately by its
        // descendants, which is the order the listing shows.
        List<Map<String, Object>> equipmentList = new ArrayList<>(equipmentList0.size());
        toEquipmentTreeList(treeEqumentList, equipmentList);
        // IPs are looked up only when there are devices to show. A device with no "ip" config row,
        // or with an empty value, gets an empty string.
        if (!equipmentList.isEmpty()) {
            Map<String, String> ipset = new HashMap<>();
            List<CarparkEquipmentConfig> iplist = commonDaoService.selectList(new SearchParam()
                    .setQueryFields(new String[]{"equipment_no", "config_value"})
                    .addEQ("config_key", "ip")
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id)
                    ,
                    CarparkEquipmentConfig.class,
                    null);
            if (iplist != null && !iplist.isEmpty()) {
                for (CarparkEquipmentConfig c : iplist) {
                    if (c.getConfig_value() != null && c.getConfig_value().length() > 0) {
                        ipset.put(c.getEquipment_no(), c.getConfig_value());
                    }
                }
            }
            for (Map<String, Object> eqMap : equipmentList) {
                String eqNo = (String) eqMap.get("equipment_no");
                String ip = ipset.get(eqNo);
                if (ip == null) {
                    ip = "";
                }
                eqMap.put("ip", ip);
                Integer equipment_type = (Integer) eqMap.get("equipment_type");
                eqMap.put("eqTypeName", equipmentTypeNamesMap.get(equipment_type));
                eqMap.put("driverName", driverNameMap.get(eqMap.get("equipment_driver")));
                // Any state other than DISCONNECTED is shown as connected.
                eqMap.put("conectState", ServiceUtil.getServiceContext().getEquipmentState(eqNo) == EquipmentState.DISCONNECTED
                        ? "disconnected" : "connected");
                // Lane names are joined with <br>. For equipment type 9, the labelBarrierShare
                // label is appended to every name that is followed by another, so lanes A, B and C
                // give "A [label]<br>B [label]<br>C". A lane number with no lane row shows as
                // "Unknown lane", and a device with no links shows "No associated lane".
                StringBuilder bsr = new StringBuilder();
                List<String> channelNos = equipmentNochannelNosMap.get(eqNo);
                if (channelNos == null || channelNos.isEmpty()) {
                    bsr.append("No associated lane");
                } else {
                    for (String chno : channelNos) {
                        if (bsr.length() > 0) {
                            if (equipment_type.intValue() == 9) {
                                bsr.append(" [").append(L.get("labelBarrierShare")).append(']');
                            }
                            bsr.append("<br>");
                        }
                        String chName = channelMap.get(chno);
                        if (chName == null) {
                            chName = "Unknown lane";
                        }
                        bsr.append(chName);
                    }
                }
                eqMap.put("channelInfo", bsr.toString());
            }
        }
        request.setAttribute("equipmentList", equipmentList);
        // eq_xid is an in/out pair. Slot 0 carries the requested device number into
        // toLeftTreeList, and slot 1 comes back holding that device's tree node id, which the page
        // uses as oprnxId.
        String[] eq_xid = null;
        String eqNo = request.getParameter("eqNo");
        if (eqNo != null && eqNo.length() > 0) {
            eq_xid = new String[2];
            eq_xid[0] = eqNo;
        }
        List<Map<String, Object>> treeList = toLeftTreeList(channelList, channelNoEquipmentNosMap, allequipmentMap, eq_xid);
        if (eq_xid != null && eq_xid.length == 2 && eq_xid[1] != null && eq_xid[1].length() > 0) {
            request.setAttribute("oprnxId", eq_xid[1]);
        }
        request.setAttribute("treeList", treeList);
        request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
        // The network-setting controls are offered to holders of either the add or the update
        // permission. deviceDiscovery applies the same test before changing a device's addressing.
        boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request, "/manage/addCarparkEquipment.action")
                || WebUtil.hasPermission(request, "/manage/updateCarparkEquipment.action");
        request.setAttribute("haveSetDeviceNetworkPermission", haveSetDeviceNetworkPermission ? "1" : "0");
        WebUtil.showMainContentWithHead(L.get("menuWebDeviceManagement"), "carparkEquipment", request, response);
    }

    /**
     * Appends each device as a property map, followed recursively by its children, giving a
     * pre-order walk. A null or empty list adds nothing, and recursion depth equals the height of
     * the tree.
     */
    private void toEquipmentTreeList(List<CarparkEquipment> treeEqumentList,
            List<Map<String, Object>> equipmentList) {
        if (treeEqumentList == null || treeEqumentList.isEmpty()) {
            return;
        }
        for (CarparkEquipment eq : treeEqumentList) {
            equipmentList.add(new JavaBeanMap(eq).toMap());
            if (eq.getChildren() == null) {
                continue;
            }
            toEquipmentTreeList(eq.getChildren(), equipmentList);
        }
    }

    /**
     * Builds the left tree as a flat list of nodes linked by xid and pid. Each lane is a root with
     * pid "0" and xid equal to its lane number. Each device linked to that lane gets xid
     * "lane,device", and its pid is either the lane or its parent's node under the same lane. A
     * device linked to several lanes appears once under each. With no lanes, the result is an
     * empty list.
     */
    private List<Map<String, Object>> toLeftTreeList(List<CarparkChannel> channelList,
            Map<String, List<String>> channelNoEquipmentNosMap,
            Map<String, CarparkEquipment> allequipmentMap,
            String[] eqNoXid) {
        if (channelList == null || channelList.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> returnList = new LinkedList<>();
        // Orders one lane's devices by equipment_level, so parents are polled before their
        // children and the parent's xid is already in eqm when a child is reached. Devices of
        // equal level come out in no defined order.
        PriorityQueue<CarparkEquipment> vlist = new PriorityQueue<>(16, new Comparator<CarparkEquipment>() {
            @Override
            public int compare(CarparkEquipment o1, CarparkEquipment o2) {
                return o1.getEquipment_level().compareTo(o2.getEquipment_level());
            }
        });
        for (CarparkChannel ch : channelList) {
            Map<String, Object> n = new HashMap<>();
            n.put("channel_no", ch.getChannel_no());
            n.put("pid", "0");
            String xid = ch.getChannel_no();
            n.put("xid", xid);
            n.put("nodeType", "ch");
            n.put("nodeName", ch.getChannel_name());
            returnList.add(n);
            List<String> chanelist = channelNoEquipmentNosMap.get(ch.getChannel_no());
            Map<String, String> eqm = new HashMap<>();
            // Link rows whose device number has no device row are skipped.
            if (chanelist != null && !chanelist.isEmpty() && allequipmentMap != null) {
                for (String s : chanelist) {
                    CarparkEquipment eq = allequipmentMap.get(s);
                    if (eq == null) {
                        continue;
                    }
                    vlist.offer(eq);
                }
                // eqm is filled as nodes are emitted and only holds this lane's devices. A child
                // therefore hangs under its parent only when the parent is linked to the same
                // lane; otherwise it attaches to the lane. Example: lane L1 with A (level 1) and B
                // (level 2, parent A) gives A pid "L1" and B pid "L1,A".
                eqm.clear();
                CarparkEquipment eq;
                while ((eq = vlist.poll()) != null) {
                    Map<String, Object> n1 = new JavaBeanMap(eq).toMap();
                    String eq_xid = xid + "," + eq.getEquipment_no();
                    n1.put("xid", eq_xid);
                    // Records the node id of the requested device. When that device sits under
                    // several lanes, the last lane processed wins.
                    if (eqNoXid != null && eqNoXid.length == 2 && eq.getEquipment_no().equals(eqNoXid[0])) {
                        eqNoXid[1] = eq_xid;
                    }
                    eqm.put(eq.getEquipment_no(), eq_xid);
                    if (eq.getEquipment_level().intValue() == 1) {
                        n1.put("pid", xid);
                    } else {
                        String eqpid = eqm.get(eq.getParent_equipment_no());
                        if (eqpid != null) {
                            n1.put("pid", eqpid);
                        } else {
                            n1.put("pid", xid);
                        }
                    }
                    n1.put("nodeType", "eq");
                    n1.put("nodeName", eq.getEquipment_name());
                    returnList.add(n1);
                }
            }
        }
        return returnList;
    }

    /**
     * Renders the detail panel for one device. It shows the device row, connection state, type
     * name (with a use label when the driver has one), the configured parameters resolved against
     * the driver definition, and the names of its lanes. A missing or unknown eqNo renders the
     * template without a device.
     */
    private void showEquipmentDetail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        String eqNo = request.getParameter("eqNo");
        if (eqNo == null || eqNo.isEmpty()) {
            WebUtil.dispathTemplatePage("carparkEquipment", request, response);
            return;
        }
        Map<String, Object> equipmentMap = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class))
                .addEQ("equipment_no", eqNo)
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
        );
        if (equipmentMap == null) {
            WebUtil.dispathTemplatePage("carparkEquipment", request, response);
            return;
        }
        request.setAttribute("equipment", equipmentMap);
        equipmentMap.put("conectState", ServiceUtil.getServiceContext().getEquipmentState(eqNo) == EquipmentState.DISCONNECTED
                ? "disconnected" : "connected");

        // Use defaults to 1 when the row has none. It selects the use label and filters the
        // parameters down to those for this use.
        int use = 1;
        Integer equipment_use = (Integer) equipmentMap.get("equipment_use");
        if (equipment_use != null) {
            use = equipment_use;
        }
        // The type is used further down to decide whether lane names get the shared label.
        int eqType = (Integer) equipmentMap.get("equipment_type");

        List<KeyValueEntry<String, String>> configNameDes = new LinkedList<>();
        EquipmentDriver d = ServiceUtil.getServiceContext().getEquipmentDriverManager()
                .getByDrivrName((String) equipmentMap.get("equipment_driver"));
        // With no matching driver, the type name and parameters are left out and only the lanes
        // are shown.
        if (d != null) {
            equipmentMap.put("driverName", d.getAlias());
            equipmentMap.put("eqDriverKey", d.getName());
            Map<String, String> configKeyValue = new LinkedHashMap<>();
            EquipmentDefinition dfine = d.getEquipmentDefinition();
            if (dfine != null) {
                Map<Integer, String> useMap = dfine.getUseMap();
                if (useMap != null && !useMap.isEmpty()) {
                    // Example: use 2 with a use map {2: "X"} gives "<type name> [X]". A use
                    // missing from the map, or an empty label, shows the bare type name.
                    String x = useMap.get(use);
                    if (x != null && x.length() > 0) {
                        equipmentMap.put("eqTypeName", dfine.getEquipmentTypeName()
                                + " [" + x + "]"
                        );
                    } else {
                        equipmentMap.put("eqTypeName", dfine.getEquipmentTypeName());
                    }
                } else {
                    equipmentMap.put("eqTypeName", dfine.getEquipmentTypeName());
                }
                List<EquipmentParameter> pdfineList = dfine.getParameterDefinition();
                if (pdfineList != null && !pdfineList.isEmpty()) {
                    List<CarparkEquipmentConfig> paramlist = commonDaoService.selectList(new SearchParam()
                            .setQueryFields(new String[]{"config_key", "config_value"})
                            .addEQ("equipment_no", eqNo)
                            .addEQ("carpark_id", carpark_id)
                            .addEQ("project_id", project_id)
                            ,
                            CarparkEquipmentConfig.class,
                            null);
                    // Config rows become a key-to-value map. Null values become empty strings, so
                    // they fall back to defaults below.
                    Map<String, String> dbConfig = null;
                    if (paramlist != null && !paramlist.isEmpty()) {
                        dbConfig = new HashMap<>();
                        for (CarparkEquipmentConfig c : paramlist) {
                            if (c.getConfig_value() == null) {
                                c.setConfig_value("");
                            }
                            dbConfig.put(c.getConfig_key(), c.getConfig_value());
                        }
                    } else {
                        // An empty map keeps the lookups below uniform when the device has no
                        // config rows.
                        dbConfig = Collections.EMPTY_MAP;
                    }
                    // display_count is captured when the parameter of that name is processed. Only
                    // display_position_ parameters that come after it in the definition are
                    // filtered by it.
                    Integer display_count = null;
                    for (EquipmentParameter cp : pdfineList) {
                        if (cp.getParameterName() == null || cp.getParameterName().length() == 0) {
                            continue;
                        }
                        // A parameter use of -1 applies to every use; any other value must equal
                        // the device's use.
                        if (cp.getUse() != -1 && cp.getUse() != use) {
                            continue;
                        }
                        // Keeps a display_position_ entry only if its name starts with
                        // display_position_1 up to display_position_N, where N is the configured
                        // count. Example: with N = 2, display_position_1_x and
                        // display_position_2_x are kept and display_position_3_x is dropped.
                        if (display_count != null && cp.getParameterName().startsWith("display_position_")) {
                            boolean il = false;
                            for (int i = 1; i <= display_count.intValue(); i++) {
                                if (cp.getParameterName().startsWith("display_position_" + i)) {
                                    il = true;
                                    break;
                                }
                            }
                            if (!il) {
                                continue;
                            }
                        }
                        List<KeyValueEntry<String, String>> valueList = cp.getParameterSelectValues();
                        String value;
                        String valueDes;
                        // Select-type parameters (input type 1) are shown by the label of their
                        // option. The stored value is used if it matches an option key; otherwise
                        // the default is used if it does. If neither matches, the parameter is
                        // hidden.
                        if (cp.getInputType() == 1 && valueList != null && !valueList.isEmpty()) {
                            KeyValueEntry<String, String> entry = null;
                            value = dbConfig.get(cp.getParameterName());
                            if (value != null && value.length() > 0) {
                                for (KeyValueEntry<String, String> n : valueList) {
                                    if (value.equals(n.getKey())) {
                                        entry = n;
                                        break;
                                    }
                                }
                            }
                            if (entry == null) {
                                value = cp.getParameterDefaultValue();
                                if (value != null && value.length() > 0) {
                                    for (KeyValueEntry<String, String> n : valueList) {
                                        if (value.equals(n.getKey())) {
                                            entry = n;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (entry == null) {
                                continue;
                            }
                            value = entry.getKey();
                            valueDes = entry.getValue();
                        } else {
                            // Free-text parameters show the stored value, falling back to the
                            // default when the stored value is empty, and to an empty string when
                            // there is no default either.
                            value = dbConfig.get(cp.getParameterName());
                            if (value == null || value.length() == 0) {
                                if (cp.getParameterDefaultValue() != null && cp.getParameterDefaultValue().length() > 0) {
                                    value = cp.getParameterDefaultValue();
                                } else {
                                    value = "";
                                }
                            }
                            valueDes = value;
                            // For the IP camera driver named in the check, the IP is also exposed
                            // as goCamera, but only when WebUtil.getLoginClientHost returns null
                            // for this request.
                            if ("ip".equals(cp.getParameterName()) && "brasavo_ice_ip_camera_driver".equals(d.getName())
                                    && WebUtil.getLoginClientHost(request) == null) {
                                equipmentMap.put("goCamera", value);
                            }
                        }
                        // A child parameter depends on a parent processed earlier. It is shown
                        // only when the parent has a value and the child's name starts with the
                        // parent key plus that value. Example: parent "mode" = "2" shows
                        // "mode2_speed" and hides "mode1_speed".
                        if (cp.getParentParameterKey() != null && cp.getParentParameterKey().length() > 0) {
                            String pvalue = configKeyValue.get(cp.getParentParameterKey());
                            if (pvalue == null || pvalue.length() == 0) {
                                continue;
                            }
                            if (cp.getParameterName().startsWith(cp.getParentParameterKey() + pvalue)) {
                                configKeyValue.put(cp.getParameterName(), value);
                                configNameDes.add(new KeyValueEntry<>(cp.getParameterNameDes(), valueDes));
                            }
                        } else {
                            configKeyValue.put(cp.getParameterName(), value);
                            configNameDes.add(new KeyValueEntry<>(cp.getParameterNameDes(), valueDes));
                            // A non-numeric display_count is ignored, which leaves later
                            // display_position_ entries unfiltered.
                            if ("display_count".equals(cp.getParameterName())) {
                                try {
                                    display_count = Integer.valueOf(value);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
            }
        }
        if (configNameDes != null && !configNameDes.isEmpty()) {
            equipmentMap.put("configInfoList", configNameDes);
        }
        // Resolves the device's lane names. A single lane is queried with EQ and several with
        // repeated IN terms. Names are joined with ", ", and for type 9 the shared label is added
        // after every name except the last. labelNotSet is used when there are no links or no
        // matching lanes.
        List<CarparkChannelEquipment> chEquipmentlist = commonDaoService.selectList(new SearchParam()
                .setQueryFields(new String[]{"channel_no"})
                .addEQ("equipment_no", eqNo)
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
                ,
                CarparkChannelEquipment.class,
                null);
        if (chEquipmentlist != null && !chEquipmentlist.isEmpty()) {
            SearchParam p = new SearchParam()
                    .setQueryFields(new String[]{"channel_name"})
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id);
            if (chEquipmentlist.size() == 1) {
                p.addEQ("channel_no", chEquipmentlist.get(0).getChannel_no());
            } else {
                for (CarparkChannelEquipment x : chEquipmentlist) {
                    p.addIN("channel_no", x.getChannel_no());
                }
            }
            List<CarparkChannel> channelList = commonDaoService.selectList(p,
                    CarparkChannel.class,
                    null);
            if (channelList != null && !channelList.isEmpty()) {
                StringBuilder sbr = new StringBuilder();
                for (CarparkChannel c : channelList) {
                    if (sbr.length() > 0) {
                        if (eqType == 9) {
                            sbr.append(" [").append(L.get("labelBarrierShare")).append(']');
                        }
                        sbr.append(", ");
                    }
                    sbr.append(c.getChannel_name());
                }
                equipmentMap.put("channelInfo", sbr);
            } else {
                equipmentMap.put("channelInfo", L.get("labelNotSet"));
            }
        } else {
            equipmentMap.put("channelInfo", L.get("labelNotSet"));
        }
        WebUtil.dispathTemplatePage("carparkEquipment", request, response);
    }

    /**
     * Prepares the add and modify forms, by op. showAdd lists device types, and showDrivers lists
     * the drivers for one type. showAddParamtes sets up the form for one driver: parent choice or
     * lanes, a suggested name, and parameter fields. showModify loads an existing device with its
     * lanes, parent and stored config. Each branch renders the carparkEquipment template unless it
     * returns early with an error.
     */
    private void showAddEquipment(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String op = request.getParameter("op");
        if ("showAdd".equals(op)) {
            // Type 33 is preselected in the type list.
            request.setAttribute("defaultSelectEquipmentType", 33);
            request.setAttribute("equipmentTypeMaps", ServiceUtil.getServiceContext().getEquipmentDriverManager().getAllSurportEquipmentTypeMap());
        } else if ("showDrivers".equals(op)) {
            // Integer.valueOf throws on a missing or non-numeric eqType, and the exception
            // propagates out of the action.
            Integer eqType = Integer.valueOf(request.getParameter("eqType"));
            List<KeyValueEntry<String, String>> drvierNamesList = new LinkedList<>();
            Enumeration<EquipmentDriver> drviers = ServiceUtil.getServiceContext().getEquipmentDriverManager().getAllDrivers();
            while (drviers.hasMoreElements()) {
                EquipmentDriver d = drviers.nextElement();
                // Only drivers of the requested type whose definition marks them as channel
                // equipment are offered, which matches the check addCarparkEquipment makes.
                if (d.getEquipmentType() != eqType.intValue()) {
                    continue;
                }
                if (d.getEquipmentDefinition() == null
                        || !d.getEquipmentDefinition().isChannelEquipment()) {
                    continue;
                }
                drvierNamesList.add(new KeyValueEntry<>(d.getName(), d.getAlias()));
            }
            // The optional show.select.drives setting narrows the list to the named drivers, given
            // comma-separated with spaces trimmed. If none of the offered drivers is named, the
            // full list is kept rather than showing nothing. Example: "a, b" with drivers a and c
            // offers only a; "x" offers both.
            String namex = ServiceUtil.getServiceContext().getConfig().getProperty("show.select.drives");
            if (namex != null && namex.length() > 0) {
                Set<String> set = new HashSet<>();
                for (String a : namex.split(",")) {
                    a = a.trim();
                    if (a.length() > 0) {
                        set.add(a);
                    }
                }
                List<KeyValueEntry<String, String>> newList = null;
                if (!set.isEmpty()) {
                    for (KeyValueEntry<String, String> x : drvierNamesList) {
                        if (set.contains(x.getKey())) {
                            if (newList == null) {
                                newList = new LinkedList<>();
                            }
                            newList.add(x);
                        }
                    }
                }
                if (newList != null && !newList.isEmpty()) {
                    drvierNamesList = newList;
                }
            }
            request.setAttribute("drvierNamesList", drvierNamesList);
        } else if ("showAddParamtes".equals(op)) {
            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();

            EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager()
                    .getByDrivrName(request.getParameter("driverName"));
            // An unknown driver name is answered with HTTP 400 instead of a page.
            if (driver == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, L.get("deviceNosuitableDriver"));
                return;
            }
            if (driver != null) {
                EquipmentDefinition d = driver.getEquipmentDefinition();
                if (d == null) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Driver not defined");
                    return;
                }
                // Drivers with parent drivers are added under an existing device. This branch
                // builds the list of parent devices that can still take one.
                if (d.getParentDriverNames() != null && d.getParentDriverNames().length != 0) {
                    // Candidate parents are devices using any of the allowed parent drivers; one
                    // driver name uses EQ and several use IN.
                    SearchParam qienp = new SearchParam().setQueryFields(new String[]{"equipment_no", "equipment_name"})
                            .addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
                    String equipment_driver_fi = "equipment_driver";
                    if (d.getParentDriverNames().length != 1) {
                        for (String s : d.getParentDriverNames()) {
                            qienp.addIN(equipment_driver_fi, s);
                        }
                    } else {
                        qienp.addEQ(equipment_driver_fi, d.getParentDriverNames()[0]);
                    }
                    List<CarparkEquipment> peqList = commonDaoService.selectList(qienp,
                            CarparkEquipment.class,
                            null);
                    // No candidate parent exists. The page shows a hint naming the parent drivers'
                    // aliases to add first, or a generic message when those drivers are not
                    // registered. Each of the dead-end checks that follow produces the same hint.
                    if (peqList == null || peqList.isEmpty()) {
                        List<EquipmentDriver> perseList = ServiceUtil.getServiceContext().getEquipmentDriverManager()
                                .getByDrivrNames(d.getParentDriverNames());
                        if (perseList != null && !perseList.isEmpty()) {
                            StringBuilder sbr = new StringBuilder();
                            for (EquipmentDriver drv : perseList) {
                                if (sbr.length() > 0) {
                                    sbr.append(", ");
                                }
                                sbr.append(drv.getAlias());
                            }
                            request.setAttribute("notFoundParentEquipment", L.get("addDriverFirstTip", "[" + sbr.toString() + "]"));
                        } else {
                            request.setAttribute("notFoundParentEquipment", L.get("nosuitableParentDevice"));
                        }
                        WebUtil.dispathTemplatePage("carparkEquipment", request, response);
                        return;
                    }
                    // cset holds this driver plus every other driver with the same equipment type
                    // and driver type. A parent that already has a child using any of them counts
                    // as taken.
                    Map<String, CarparkEquipment> peqMap = new HashMap<>();
                    List<String> cset = new LinkedList<>();
                    cset.add(driver.getName());
                    Enumeration<EquipmentDriver> enus = ServiceUtil.getServiceContext().getEquipmentDriverManager().getAllDrivers();
                    while (enus.hasMoreElements()) {
                        EquipmentDriver g = enus.nextElement();
                        if (g.getEquipmentType() != driver.getEquipmentType() || g.getName().equals(driver.getName())) {
                            continue;
                        }
                        if (g.getDriverType() != driver.getDriverType()) {
                            continue;
                        }
                        cset.add(g.getName());
                    }
                    SearchParam p = new SearchParam().setQueryFields(new String[]{"parent_equipment_no"})
                            .addEQ("equipment_type", driver.getEquipmentType())
                            .addEQ("carpark_id", carpark_id)
                            .addEQ("project_id", project_id);
                    if (cset.size() == 1) {
                        p.addEQ("equipment_driver", cset.get(0));
                    } else {
                        p.addINList("equipment_driver", cset);
                    }
                    // Looks up children of the candidates made with a driver in cset and drops
                    // their parents from peqMap, so a parent that already has such a child is not
                    // offered. Example: with candidates P1 and P2 where P1 has one, only P2
                    // remains.
                    if (peqList.size() != 1) {
                        for (CarparkEquipment e : peqList) {
                            peqMap.put(e.getEquipment_no(), e);
                            p.addIN("parent_equipment_no", e.getEquipment_no());
                        }
                    } else {
                        peqMap.put(peqList.get(0).getEquipment_no(), peqList.get(0));
                        p.addEQ("parent_equipment_no", peqList.get(0).getEquipment_no());
                    }
                    List<CarparkEquipment> subList = commonDaoService.selectList(p,
                            CarparkEquipment.class, null);
                    if (subList != null && !subList.isEmpty()) {
                        for (CarparkEquipment s : subList) {
                            peqMap.remove(s.getParent_equipment_no());
                        }
                    }
                    if (peqMap.isEmpty()) {
                        List<EquipmentDriver> perseList = ServiceUtil.getServiceContext().getEquipmentDriverManager()
                                .getByDrivrNames(d.getParentDriverNames());
                        if (perseList != null && !perseList.isEmpty()) {
                            StringBuilder sbr = new StringBuilder();
                            for (EquipmentDriver drv : perseList) {
                                if (sbr.length() > 0) {
                                    sbr.append(", ");
                                }
                                sbr.append(drv.getAlias());
                            }
                            request.setAttribute("notFoundParentEquipment", L.get("addDriverFirstTip", "[" + sbr.toString() + "]"));
                        } else {
                            request.setAttribute("notFoundParentEquipment", L.get("nosuitableParentDevice"));
                        }
                        WebUtil.dispathTemplatePage("carparkEquipment", request, response);
                        return;
                    }
                    // The remaining parents must be linked to at least one lane, and those lane
                    // numbers must resolve to lane rows.
                    p = new SearchParam().setQueryFields(new String[]{"equipment_no", "channel_no"})
                            .addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
                    if (peqMap.size() != 1) {
                        for (String pno : peqMap.keySet()) {
                            p.addIN("equipment_no", pno);
                        }
                    } else {
                        p.addEQ("equipment_no", ServiceUtil.getFirstElement(peqMap.keySet()));
                    }
                    List<CarparkChannelEquipment> cheList = commonDaoService.selectList(p, CarparkChannelEquipment.class, null);
                    if (cheList == null || cheList.isEmpty()) {
                        List<EquipmentDriver> perseList = ServiceUtil.getServiceContext().getEquipmentDriverManager()
                                .getByDrivrNames(d.getParentDriverNames());
                        if (perseList != null && !perseList.isEmpty()) {
                            StringBuilder sbr = new StringBuilder();
                            for (EquipmentDriver drv : perseList) {
                                if (sbr.length() > 0) {
                                    sbr.append(", ");
                                }
                                sbr.append(drv.getAlias());
                            }
                            request.setAttribute("notFoundParentEquipment", L.get("addDriverFirstTip", "[" + sbr.toString() + "]"));
                        } else {
                            request.setAttribute("notFoundParentEquipment", L.get("nosuitableParentDevice"));
                        }
                        WebUtil.dispathTemplatePage("carparkEquipment", request, response);
                        return;
                    }
                    // eqchannelMap maps each parent to a lane. When a parent has several lane
                    // rows, the last one read is kept.
                    Map<String, String> eqchannelMap = new LinkedHashMap<>();
                    p = new SearchParam().setQueryFields(new String[]{"channel_no", "channel_name"})
                            .addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
                    for (CarparkChannelEquipment cheq : cheList) {
                        eqchannelMap.put(cheq.getEquipment_no(), cheq.getChannel_no());
                        // A single link row adds an EQ term and several add IN terms, the same
                        // pattern used throughout.
                        if (cheList.size() == 1) {
                            p.addEQ("channel_no", cheq.getChannel_no());
                        } else {
                            p.addIN("channel_no", cheq.getChannel_no());
                        }
                    }
                    List<CarparkChannel> pchannelList = commonDaoService.selectList(p, CarparkChannel.class, null);
                    if (pchannelList == null || pchannelList.isEmpty()) {
                        List<EquipmentDriver> perseList = ServiceUtil.getServiceContext().getEquipmentDriverManager()
                                .getByDrivrNames(d.getParentDriverNames());
                        if (perseList != null && !perseList.isEmpty()) {
                            StringBuilder sbr = new StringBuilder();
                            for (EquipmentDriver drv : perseList) {
                                if (sbr.length() > 0) {
                                    sbr.append(", ");
                                }
                                sbr.append(drv.getAlias());
                            }
                            request.setAttribute("notFoundParentEquipment", L.get("addDriverFirstTip", "[" + sbr.toString() + "]"));
                        } else {
                            request.setAttribute("notFoundParentEquipment", L.get("nosuitableParentDevice"));
                        }
                        WebUtil.dispathTemplatePage("carparkEquipment", request, response);
                        return;
                    }
                    Map<String, String> channelNamesMap = new LinkedHashMap<>();
                    for (CarparkChannel c : pchannelList) {
                        channelNamesMap.put(c.getChannel_no(), c.getChannel_name());
                    }
                    // Each option is keyed by the parent's device number and labelled "parent name
                    // [lane name]".
                    List<KeyValueEntry<String, String>> parentEquipmentList = new ArrayList<>(peqMap.size());
                    for (CarparkEquipment peq : peqMap.values()) {
                        parentEquipmentList.add(new KeyValueEntry<>(peq.getEquipment_no(),
                                peq.getEquipment_name() + " [" + channelNamesMap.get(eqchannelMap.get(peq.getEquipment_no())) + "]"));
                    }
                    request.setAttribute("parentEquipmentList", parentEquipmentList);
                } else {
                    List<CarparkChannel> channelList = commonDaoService.selectList(new SearchParam()
                            .setQueryFields(new String[]{"channel_no", "channel_name"})
                            .addEQ("carpark_id", carpark_id)
                            .addEQ("project_id", project_id)
                            .setOrerbySql("channel_name")
                            ,
                            CarparkChannel.class,
                            null);
                    request.setAttribute("channelList", channelList);
                    if (d.isSupportMultiChannel()) {
                        request.setAttribute("supportMuti", Boolean.TRUE);
                    }
                    if (driver.getEquipmentSearcher() != null) {
                        request.setAttribute("canSearchIp", "1");
                    }
                }
                // Suggests the first free name of the form "<type name> NN" among devices of the
                // same type, zero-padding numbers below 10. Example: if " 01" and " 02" are taken,
                // " 03" is suggested. If every number up to 9999 is taken, the suggestion is
                // empty.
                List<CarparkEquipment> ll = commonDaoService.selectList(new SearchParam()
                        .setQueryFields(new String[]{"equipment_name"})
                        .addEQ("carpark_id", carpark_id).addEQ("project_id", project_id)
                        .addEQ("equipment_type", driver.getEquipmentType()),
                        CarparkEquipment.class,
                        null);
                String eqName;
                if (ll == null || ll.isEmpty()) {
                    eqName = d.getEquipmentTypeName() + " 01";
                } else {
                    Set<String> hp = new HashSet<>();
                    for (CarparkEquipment c : ll) {
                        hp.add(c.getEquipment_name());
                    }
                    String namex = null;
                    for (int i = 1; i < 10000; i++) {
                        String vla;
                        if (i < 10) {
                            vla = d.getEquipmentTypeName() + " 0" + i;
                        } else {
                            vla = d.getEquipmentTypeName() + " " + i;
                        }
                        if (!hp.contains(vla)) {
                            namex = vla;
                            break;
                        }
                    }
                    if (namex == null) {
                        namex = "";
                    }
                    eqName = namex;
                }
                request.setAttribute("eqName", eqName);
                // Adds the parameter fields and their defaults for this driver's definition.
                setEqParamToPage(request, d, commonDaoService, carpark_id, project_id);
            }
        } else if ("showModify".equals(op)) {
            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            // Loads the device for editing. A missing or unknown eqNo just renders the template.
            String eqNo = request.getParameter("eqNo");
            if (eqNo == null || eqNo.isEmpty()) {
                WebUtil.dispathTemplatePage("carparkEquipment", request, response);
                return;
            }
            Map<String, Object> equipmentMap = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class))
                    .addEQ("equipment_no", eqNo)
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id)
            );
            if (equipmentMap == null) {
                WebUtil.dispathTemplatePage("carparkEquipment", request, response);
                return;
            }
            request.setAttribute("equipment", equipmentMap);
            EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrName((String) equipmentMap.get("equipment_driver"));
            equipmentMap.put("driverName", driver.getAlias());
            EquipmentDefinition d = driver.getEquipmentDefinition();
            equipmentMap.put("eqTypeName", d.getEquipmentTypeName());
            List<CarparkChannel> channelList = commonDaoService.selectList(new SearchParam()
                    .setQueryFields(new String[]{"channel_no", "channel_name"})
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id)
                    .setOrerbySql("channel_name")
                    ,
                    CarparkChannel.class,
                    null);
            request.setAttribute("channelList", channelList);
            if (d.isSupportMultiChannel()) {
                request.setAttribute("supportMuti", Boolean.TRUE);
            }
            // Unlike the add form, the modify form also receives the driver name to use for IP
            // search.
            if (driver.getEquipmentSearcher() != null) {
                request.setAttribute("canSearchIp", "1");
                request.setAttribute("searchIpDriverName", driver.getName());
            }
            List<CarparkChannelEquipment> channelEqList = commonDaoService.selectList(new SearchParam()
                    .setQueryFields(new String[]{"channel_no"})
                    .addEQ("equipment_no", eqNo)
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id),
                    CarparkChannelEquipment.class,
                    null);
            // The linked lanes are passed as a map so the template can test each lane for
            // membership.
            Map<String, Object> selectedchMap = new HashMap<>();
            if (channelEqList != null && !channelEqList.isEmpty()) {
                for (CarparkChannelEquipment e : channelEqList) {
                    selectedchMap.put(e.getChannel_no(), Boolean.TRUE);
                }
            }
            request.setAttribute("selectedChannelMap", selectedchMap);
            String parent_equipment_no = (String) equipmentMap.get("parent_equipment_no");
            // A child device's lanes are bound to its parent's. mustOneChannelNos lists the
            // parent's lanes, comma-joined in lane-number order, and updateCarparkEquipment
            // rejects a choice that includes none of them.
            if (parent_equipment_no != null && parent_equipment_no.length() > 0) {
                List<CarparkChannelEquipment> notChangechannelEqList = commonDaoService.selectList(new SearchParam()
                        .setQueryFields(new String[]{"channel_no"})
                        .addEQ("equipment_no", parent_equipment_no)
                        .addEQ("carpark_id", carpark_id)
                        .addEQ("project_id", project_id)
                        .setOrerbySql("channel_no"),
                        CarparkChannelEquipment.class,
                        null);
                if (notChangechannelEqList != null && !notChangechannelEqList.isEmpty()) {
                    StringBuilder sbr = new StringBuilder();
                    for (CarparkChannelEquipment cheq : notChangechannelEqList) {
                        if (sbr.length() > 0) {
                            sbr.append(',');
                        }
                        sbr.append(cheq.getChannel_no());
                    }
                    request.setAttribute("mustOneChannelNos", sbr.toString());
                }
                CarparkEquipment parentEquipment = commonDaoService.selectOne(new SearchParam()
                        .setQueryFields(new String[]{"equipment_name"})
                        .addEQ("equipment_no", parent_equipment_no)
                        .addEQ("carpark_id", carpark_id)
                        .addEQ("project_id", project_id)
                        ,
                        CarparkEquipment.class);
                if (parentEquipment != null) {
                    request.setAttribute("parentEqName", parentEquipment.getEquipment_name());
                }
            }
            // Field metadata is set before the stored values, which are merged below into
            // dbconfigMap.
            setEqParamToPage(request, d, commonDaoService, carpark_id, project_id);
            List<CarparkEquipmentConfig> configList = commonDaoService.selectList(new SearchParam()
                    .setQueryFields(new String[]{"config_key", "config_value"})
                    .addEQ("equipment_no", eqNo)
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id)
                    ,
                    CarparkEquipmentConfig.class,
                    null);
            // Holds the stored config values. Defaults from the definition fill only keys that
            // have no row at all, so a stored empty value stays empty.
            Map<String, String> dbconfigMap = new HashMap<>();
            if (configList != null && !configList.isEmpty()) {
                for (CarparkEquipmentConfig c : configList) {
                    dbconfigMap.put(c.getConfig_key(), c.getConfig_value());
                }
            }
            List<EquipmentParameter> list = d.getParameterDefinition();
            if (list != null && !list.isEmpty()) {
                for (EquipmentParameter e : list) {
                    String defaultV = e.getParameterDefaultValue();
                    if (defaultV != null
                            && defaultV.length() > 0
                            && (!dbconfigMap.containsKey(e.getParameterName()))) {
                        dbconfigMap.put(e.getParameterName(), defaultV);
                    }
                }
            }
            request.setAttribute("dbconfigMap", dbconfigMap);
        }
        WebUtil.dispathTemplatePage("carparkEquipment", request, response);
    }

    /**
     * Turns a driver definition into form metadata. Each named parameter becomes a map with input
     * type, key, label, value description, default, and optional select options, wrapper HTML and
     * onchange script, grouped by use in useParamListMap. It also sets the use selector, the
     * default use, and the parent keys whose value shows or hides child fields. Parameters are
     * handled in definition order, because display_count and parent parameters only affect entries
     * that come after them.
     */
    private void setEqParamToPage(HttpServletRequest request, EquipmentDefinition d, CommonDaoService commonDaoService, Integer carpark_id, Integer project_id) {
        Map<Integer, String> useMap = d.getUseMap();
        int defaultUse = d.getDefaultUse();
        // A driver with a single use gets no use selector.
        if (useMap != null && (!useMap.isEmpty()) && useMap.size() > 1) {
            request.setAttribute("useMap", useMap);
        }
        request.setAttribute("defaultUse", defaultUse);

        List<EquipmentParameter> paramList = d.getParameterDefinition();
        Map<Integer, List<Map<String, Object>>> useParamListMap = new LinkedHashMap<>();
        // The map is put on the request before it is filled, so the page sees it even when the
        // definition has no parameters.
        request.setAttribute("useParamListMap", useParamListMap);
        if (paramList != null && !paramList.isEmpty()) {
            Integer display_count = null;
            Set<String> allIpset = null;
            Set<String> showhideDivByValueIds = null;
            Map<String, Map<String, Object>> configKeyValue = new LinkedHashMap<>();
            for (EquipmentParameter p : paramList) {
                // A parameter without a key or label is not shown and cannot serve as a parent for
                // later ones.
                if (p.getParameterName() == null || p.getParameterName().length() == 0
                        || p.getParameterNameDes() == null || p.getParameterNameDes().length() == 0) {
                    continue;
                }
                Map<String, Object> paramMap = new HashMap<>();
                configKeyValue.put(p.getParameterName(), paramMap);
                paramMap.put("inputType", String.valueOf(p.getInputType()));
                paramMap.put("paramKey", p.getParameterName());
                paramMap.put("paramName", p.getParameterNameDes());
                if (p.getInputType() == 1) {
                    List<KeyValueEntry<String, String>> selectList = p.getParameterSelectValues();
                    if (selectList == null) {
                        selectList = new LinkedList<>();
                    }
                    paramMap.put("selectList", selectList);
                }
                paramMap.put("paramValueDes", p.getParameterValueDes() == null ? "" : p.getParameterValueDes());
                // The ip field's default is a free address from
                // BasicSettingService.getAvailableIp, given the local host's IP and the set of
                // addresses already in use.
                if ("ip".equals(p.getParameterName())) {
                    String basicIp = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(
                            ServiceUtil.getServiceContext().getLocalHostNo())
                            .getHost_ip();
                    // The in-use set is built once per call. It holds every non-empty device ip
                    // config value and host IP in this car park and project, plus the local host
                    // IP.
                    if (allIpset == null) {
                        allIpset = new HashSet<>();
                        List<CarparkEquipmentConfig> list = commonDaoService.selectList(new SearchParam()
                                .setQueryFields(new String[]{"config_value"})
                                .addEQ("config_key", "ip")
                                .addEQ("carpark_id", carpark_id)
                                .addEQ("project_id", project_id)
                                ,
                                CarparkEquipmentConfig.class,
                                null);
                        if (list != null && !list.isEmpty()) {
                            for (CarparkEquipmentConfig c : list) {
                                if (c.getConfig_value() == null || c.getConfig_value().length() <= 0) {
                                    continue;
                                }
                                allIpset.add(c.getConfig_value());
                            }
                        }
                        List<CarparkHost> xli = commonDaoService.selectList(new SearchParam()
                                .setQueryFields(new String[]{"host_ip"})
                                .addEQ("carpark_id", carpark_id)
                                .addEQ("project_id", project_id),
                                CarparkHost.class,
                                null);
                        if (xli != null && !xli.isEmpty()) {
                            for (CarparkHost c : xli) {
                                if (c.getHost_ip() == null || c.getHost_ip().length() <= 0) {
                                    continue;
                                }
                                allIpset.add(c.getHost_ip());
                            }
                        }
                        allIpset.add(basicIp);
                    }
                    BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext().getService(BasicSettingService.class);
                    String ip = basicSettingService.getAvailableIp(allIpset, basicIp);
                    if (ip == null) {
                        ip = "";
                    } else {
                        // The suggested address joins the in-use set, so a second ip parameter in
                        // the same definition would be offered a different one.
                        allIpset.add(ip);
                    }
                    paramMap.put("defaultValue", ip);
                } else {
                    paramMap.put("defaultValue", p.getParameterDefaultValue() == null ? "" : p.getParameterDefaultValue());
                }

                // display_count options decide how many display_position_ groups exist. The
                // largest numeric option key is taken, non-numeric keys are skipped, and the field
                // gets an onchange that shows or hides groups by count. Example: keys "1", "2" and
                // "4" give 4. With no numeric key, no onchange is added and later
                // display_position_ fields are not wrapped.
                if ("display_count".equals(p.getParameterName())) {
                    List<KeyValueEntry<String, String>> selectList = p.getParameterSelectValues();
                    if (selectList != null && !selectList.isEmpty()) {
                        int x = -1;
                        for (KeyValueEntry<String, String> v : selectList) {
                            try {
                                int g = Integer.parseInt(v.getKey());
                                if (g > x) {
                                    x = g;
                                }

                            } catch (Exception ex) {
                            }

                        }
                        if (x >= 0) {
                            display_count = x;
                            paramMap.put("onchange", "showhideDivByValueCount('display_position_','" + p.getParameterName() + "');");
                        }
                    }
                } else if (display_count != null && p.getParameterName().startsWith("display_position_")) {
                    String _className = null;
                    for (int i = 0; i <= display_count.intValue(); i++) {
                        String vle = "display_position_" + i;
                        if (p.getParameterName().startsWith(vle)) {
                            _className = vle;
                            break;
                        }
                    }
                    if (_className != null) {
                        paramMap.put("addBefore", "<div class='" + _className + "' style='width: 100%'>");
                        paramMap.put("addEnd", "</div>");
                    }
                }

                // A child parameter gets a CSS class made of the parent key plus the first parent
                // option key its name starts with: parent "mode" with option "2" gives class
                // "mode2" for "mode2_speed". The parent's onchange gains a showhideDivByValue call
                // for itself, added only once. The parent must appear earlier in the definition,
                // or nothing is set.
                if (p.getParentParameterKey() != null && p.getParentParameterKey().length() > 0) {
                    Map<String, Object> pmam = configKeyValue.get(p.getParentParameterKey());
                    if (pmam != null) {
                        List<KeyValueEntry<String, String>> selectList = (List<KeyValueEntry<String, String>>) pmam.get("selectList");
                        String clsName = null;
                        if (selectList != null && !selectList.isEmpty()) {
                            for (KeyValueEntry<String, String> ez : selectList) {
                                if (p.getParameterName().startsWith(p.getParentParameterKey()+ez.getKey())) {
                                    clsName = p.getParentParameterKey() + ez.getKey();
                                    break;
                                }
                            }
                        }
                        if (clsName != null) {
                            String divClassName = (String) paramMap.get("divClassName");
                            if (divClassName == null) {
                                divClassName = clsName;
                            } else {
                                divClassName = divClassName + " " + clsName;
                            }
                            paramMap.put("divClassName", divClassName);
                        }
                        String onchange = (String)pmam.get("onchange");
                        String xonchange="showhideDivByValue('"+p.getParentParameterKey()+"');";
                        if(onchange==null){
                            onchange=xonchange;
                        }else{
                            if(onchange.indexOf(xonchange)==-1){
                                onchange=onchange+xonchange;
                            }
                        }
                        pmam.put("onchange", onchange);
                        // Parent keys are collected so the page can apply the show/hide rule on
                        // load. The comma-joined string follows HashSet order, which is not
                        // defined.
                        if (showhideDivByValueIds == null) {
                            showhideDivByValueIds = new HashSet<>();
                        }
                        showhideDivByValueIds.add(p.getParentParameterKey());
                    }
                }

                // Fields are grouped by their use value (-1 included), keeping definition order
                // within each group.
                List<Map<String, Object>> uselist = useParamListMap.get(p.getUse());
                if (uselist == null) {
                    uselist = new LinkedList<>();
                    useParamListMap.put(p.getUse(), uselist);
                }
                uselist.add(paramMap);
            }

            if (showhideDivByValueIds != null && !showhideDivByValueIds.isEmpty()) {
                StringBuilder sbr = new StringBuilder();
                for (String s : showhideDivByValueIds) {
                    if (sbr.length() > 0) {
                        sbr.append(',');
                    }
                    sbr.append(s);
                }
                request.setAttribute("showhideDivByValueStr", sbr.toString());
            }
        }
    }

    /**
     * Validates a new device from form fields and stores it with its lane links and config rows in
     * one transaction. The JSON answer is code 0 with the new device number, 1 with a validation
     * message, or 2 when the device insert reported no row. Checks run in order: driver, type,
     * channel-equipment flag, use, name, config including IP conflicts, name uniqueness, then
     * parent or lanes.
     */
    @WritePermission
    @Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebDeviceManagement}] - ({permissionAdd})")
    @Path("/addCarparkEquipment.action")
    public void addCarparkEquipment(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String equipment_driver = request.getParameter("equipment_driver");
        if (equipment_driver == null || equipment_driver.length() == 0) {
            WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelDeviceDriver")), response);
            return;
        }
        EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager()
                .getByDrivrName(equipment_driver);
        if (driver == null) {
            WebUtil.printFinshJson(1, "Invalid drive", response);
            return;
        }
        String equipment_type_str = request.getParameter("equipment_type");
        if (equipment_type_str == null || equipment_type_str.length() == 0) {
            WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelDeviceType")), response);
            return;
        }
        int equipment_type;
        try {
            equipment_type = Integer.parseInt(equipment_type_str);
        } catch (Exception ex) {
            WebUtil.printFinshJson(1, "Invalid drive type", response);
            return;
        }
        // The posted type must equal the driver's own type, so a form cannot pair a driver with
        // another type.
        if (equipment_type != driver.getEquipmentType()) {
            WebUtil.printFinshJson(1, "Driver does not match device type", response);
            return;
        }
        EquipmentDefinition d = driver.getEquipmentDefinition();
        if (d == null) {
            WebUtil.printFinshJson(1, "Drive error", response);
            return;
        }
        if (!d.isChannelEquipment()) {
            WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelAssociatedLane")), response);
            return;
        }
        // Use falls back to the driver's default in four cases: the field is absent, it is
        // non-numeric, it is not in the driver's use map, or the driver has no use map.
        int equipment_use;
        String _equipment_use = request.getParameter("equipment_use");
        if (_equipment_use == null || _equipment_use.length() <= 0) {
            equipment_use = d.getDefaultUse();
        } else {
            try {
                equipment_use = Integer.parseInt(_equipment_use);
                Map<Integer, String> umap = d.getUseMap();
                if (umap != null && !umap.isEmpty()) {
                    if (!umap.containsKey(equipment_use)) {
                        equipment_use = d.getDefaultUse();
                    }
                } else {
                    equipment_use = d.getDefaultUse();
                }
            } catch (Exception ex) {
                equipment_use = d.getDefaultUse();
            }
        }
        String equipment_name = request.getParameter("equipment_name");
        if (equipment_name != null && equipment_name.length() > 0) {
            // Double quotes are stripped before the blank check, so a name made only of quotes is
            // rejected as empty.
            equipment_name = equipment_name.replaceAll("\"", "");
        }

        if (equipment_name == null || equipment_name.trim().length() == 0) {
            WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelDeviceName")), response);
            return;
        }
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        String eqparms = request.getParameter("eqparms");
        List<CarparkEquipmentConfig> configList = null;
        BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext().getService(BasicSettingService.class);
        Map<String, String> eqIpSet = null;
        if (eqparms != null && eqparms.length() > 0) {
            String[] paramKeyValues = eqparms.split(";__;__;");

            for (int i = 0; i < paramKeyValues.length; i++) {
                String keyvalue = paramKeyValues[i].trim();
                if (keyvalue.length() == 0) {
                    continue;
                }
                String[] entry = keyvalue.split(",__,__,");

                if (entry.length < 2) {
                    continue;
                }
                String key = entry[0].trim();
                String value = entry[1].trim();
                if (key.length() == 0) {
                    continue;
                }
                if (value == null) {
                    value = "";
                }
                // An ip value must not belong to another device and must not equal a car park
                // host's IP.
                if (key.equals("ip")) {
                    if (value.length() == 0) {
                        WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelDeviceIp")), response);
                        return;
                    }
                    //检查ip是否存在
                    if (eqIpSet == null) {
                        // Loaded once per request, on the first ip entry, as a map from IP to
                        // device number.
                        eqIpSet = basicSettingService.getAllEquipmentIpSetMap(carpark_id, project_id, commonDaoService);
                    }
                    if (eqIpSet.containsKey(value)) {
                        String equipment_no = eqIpSet.get(value);
                        String eqName = "";
                        if (equipment_no != null && equipment_no.length() > 0) {
                            CarparkEquipment eq = commonDaoService.selectOne(new SearchParam()
                                    .setQueryFields(new String[]{"equipment_name"})
                                    .addEQ("carpark_id", carpark_id)
                                    .addEQ("project_id", project_id)
                                    .addEQ("equipment_no", equipment_no),
                                    CarparkEquipment.class
                            );
                            if (eq != null) {
                                eqName = "[" + eq.getEquipment_name() + "]";
                            }
                        }
                        WebUtil.printFinshJson(1, L.get("deviceIpConflict", eqName), response);
                        return;
                    }
                    List<CarparkHost> hostList = commonDaoService.selectList(new SearchParam()
                            .setQueryFields(new String[]{"host_name"})
                            .addEQ("carpark_id", carpark_id)
                            .addEQ("project_id", project_id)
                            .addEQ("host_ip", value)
                            ,
                            CarparkHost.class,
                            null
                    );
                    if (hostList != null && !hostList.isEmpty()) {
                        WebUtil.printFinshJson(1, L.get("hostIpConflict", "[" + hostList.get(0).getHost_name() + "]"), response);
                        return;
                    }
                    // Marks the IP as taken, so a second ip entry with the same value in this
                    // request is reported as a conflict.
                    eqIpSet.put(value, "nowAdd");
                }
                if (configList == null) {
                    configList = new LinkedList<>();
                }
                CarparkEquipmentConfig config = new CarparkEquipmentConfig();
                config.setConfig_key(key);
                // Stored values pass through ServiceUtil.getString with a limit of 255.
                config.setConfig_value(ServiceUtil.getString(value, 255));
                configList.add(config);
            }

        }
        //检查设备名
        long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class))
                .addEQ("equipment_name", equipment_name)
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
        );
        // Names must be unique within the car park and project. This check comes after config
        // parsing, so an IP conflict is reported first.
        if (count > 0) {
            WebUtil.printFinshJson(1, L.get("entryAlreadyExists", equipment_name), response);
            return;
        }
        CarparkEquipment pareantEquipment = null;
        List<String> addChannelNos = null;
        // A child device takes all of its parent's lanes. The parent must exist in this car park
        // and project, use a driver this definition accepts as a parent, and be linked to at least
        // one lane.
        if (d.getParentDriverNames() != null && d.getParentDriverNames().length > 0) {
            String parent_equipment_no = request.getParameter("parent_equipment_no");
            if (parent_equipment_no == null || ((parent_equipment_no = parent_equipment_no.trim()).length() == 0)) {
                WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelParentDevice")), response);
                return;
            }
            pareantEquipment = commonDaoService.selectOne(new SearchParam()
                    .setQueryFields(new String[]{"equipment_no", "equipment_driver", "equipment_level"})
                    .addEQ("equipment_no", parent_equipment_no)
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id)
                    ,
                    CarparkEquipment.class
            );
            if (pareantEquipment == null) {
                WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelParentDevice")), response);
                return;
            }
            if (!d.isSupportParentDriveName(pareantEquipment.getEquipment_driver())) {
                WebUtil.printFinshJson(1, "The parent device driver does not match", response);
                return;
            }
            List<CarparkChannelEquipment> parentChanelEquipmentList = commonDaoService.selectList(new SearchParam()
                    .setQueryFields(new String[]{"channel_no"})
                    .addEQ("equipment_no", parent_equipment_no)
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id)
                    ,
                    CarparkChannelEquipment.class,
                    null
            );
            if (parentChanelEquipmentList == null || parentChanelEquipmentList.isEmpty()) {
                WebUtil.printFinshJson(1, "The lane associated with the parent device is missing", response);
                return;
            }
            // The new child is linked to exactly the lanes its parent is linked to.
            addChannelNos = new ArrayList<>(parentChanelEquipmentList.size());
            for (CarparkChannelEquipment c : parentChanelEquipmentList) {
                addChannelNos.add(c.getChannel_no());
            }
        } else {
            /*检查channel_nos*/
            String channel_nos = request.getParameter("channel_nos");
            // A top-level device takes comma-separated lane numbers from the form, ignoring
            // blanks. Every number must exist as a lane, and the first unknown one is named in the
            // error. More than one lane is allowed only when the definition supports multiple
            // lanes.
            if (channel_nos == null || ((channel_nos = channel_nos.trim()).length() == 0)) {
                WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelAssociatedLane")), response);
                return;
            }
            String[] szde = channel_nos.split(",");
            Set<String> chanenlSet = new HashSet<>();
            addChannelNos = new ArrayList<>(szde.length);
            for (String chanenlNo : szde) {
                chanenlNo = chanenlNo.trim();
                if (chanenlNo.length() == 0) {
                    continue;
                }
                chanenlSet.add(chanenlNo);
                addChannelNos.add(chanenlNo);
            }
            // A selection made only of blanks, such as ", ,", counts as no selection.
            if (addChannelNos.isEmpty()) {
                WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelAssociatedLane")), response);
                return;
            }
            SearchParam p = new SearchParam()
                    .setQueryFields(new String[]{"channel_no"})
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id);
            if (addChannelNos.size() == 1) {
                p.addEQ("channel_no", addChannelNos.get(0));
            } else {
                p.addINList("channel_no", addChannelNos);
            }
            List<CarparkChannel> channelLIst = commonDaoService.selectList(p,
                    CarparkChannel.class,
                    null
            );
            if (channelLIst != null && !channelLIst.isEmpty()) {
                for (CarparkChannel c : channelLIst) {
                    // Removing each lane that was found leaves only the unknown numbers in
                    // chanenlSet.
                    chanenlSet.remove(c.getChannel_no());
                }
            }
            if (!chanenlSet.isEmpty()) {
                WebUtil.printFinshJson(1, L.get("entryNotExist",
                        L.get("labelLaneNumber") + " [" + ServiceUtil.getFirstElement(chanenlSet) + "]"), response);
                return;
            }
            if (addChannelNos.size() > 1 && (!d.isSupportMultiChannel())) {
                WebUtil.printFinshJson(1, "The device does not support multi-lane!", response);
                return;
            }
        }
        // New devices are enabled (disable 0). A top-level device gets level 1 and an empty parent
        // number; a child gets its parent's level plus one.
        int insertCount = 0;
        Date now = WebUtil.getNow();
        CarparkEquipment eq = new CarparkEquipment();
        eq.setCarpark_id(carpark_id);
        eq.setCreated_time(now);
        eq.setDisable(0);
        eq.setEquipment_driver(driver.getName());
        if (pareantEquipment == null) {
            eq.setEquipment_level(1);
            eq.setParent_equipment_no("");
        } else {
            eq.setEquipment_level(pareantEquipment.getEquipment_level() + 1);
            eq.setParent_equipment_no(pareantEquipment.getEquipment_no());
        }

        eq.setEquipment_manufacturer(driver.getSupplier());
        eq.setEquipment_model(null);
        eq.setEquipment_name(equipment_name);
        eq.setEquipment_serial_number(null);
        eq.setEquipment_type(driver.getEquipmentType());
        eq.setEquipment_use(equipment_use);
        eq.setLast_updated_time(now);
        eq.setProject_id(project_id);

        // The device, its lane links and its config rows are inserted in one session. Any
        // exception rolls them all back and is rethrown, and the session is always closed.
        SqlSession session = commonDaoService.openSqlSession();
        try {
            // Every row takes its id from the shared ck_common_seq sequence. The device number is
            // "C" plus the device id, so id 1234 gives "C1234"; links and config rows reference
            // that number.
            eq.setId(commonDaoService.getSequece("ck_common_seq"));
            eq.setEquipment_no("C" + eq.getId());
            insertCount = commonDaoService.insert(session, eq);
            for (String channelNo : addChannelNos) {
                CarparkChannelEquipment ec = new CarparkChannelEquipment();
                ec.setCarpark_id(carpark_id);
                ec.setChannel_no(channelNo);
                ec.setEquipment_no(eq.getEquipment_no());
                ec.setId(commonDaoService.getSequece("ck_common_seq"));
                ec.setLast_updated_time(now);
                ec.setProject_id(project_id);
                commonDaoService.insert(session, ec);
            }
            if (configList != null && !configList.isEmpty()) {
                for (CarparkEquipmentConfig config : configList) {
                    config.setCarpark_id(carpark_id);
                    config.setEquipment_no(eq.getEquipment_no());
                    config.setId(commonDaoService.getSequece("ck_common_seq"));
                    config.setLast_updated_time(now);
                    config.setProject_id(project_id);
                    commonDaoService.insert(session, config);
                }
            }
            session.commit();
        } catch (Exception ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
        // insertCount comes only from the device-row insert, not from the link or config inserts.
        if (insertCount > 0) {
            WebUtil.printFinshJson(0, eq.getEquipment_no(), response);
        } else {
            WebUtil.printFinshJson(2, L.get("saveDataError"), response);
        }
    }

    /**
     * Deletes a device together with all its descendants, their config rows and their lane links,
     * in one transaction. An unknown device number still commits and answers "Success", so
     * deleting twice gives the same answer.
     */
    @WritePermission
    @Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebDeviceManagement}] - ({permissionDelete})")
    @Path("/delCarparkEquipment.action")
    public void delCarparkEquipment(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String eqNo = request.getParameter("eqNo");
        if (eqNo == null || ((eqNo = eqNo.trim()).length() == 0)) {
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();

        SqlSession session = commonDaoService.openSqlSession();
        try {
            // The lookup and the descendant search run in the same session as the deletes.
            CarparkEquipment eq = commonDaoService.selectOne(session,
                    new SearchParam()
                    .setQueryFields(new String[]{"id", "equipment_no", "equipment_driver"})
                    .addEQ("equipment_no", eqNo)
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id)
                    ,
                    CarparkEquipment.class
            );

            if (eq != null) {
                //delete 
                Set<String> childNos = new HashSet<>();
                // The set starts with the device itself and is filled with descendants found by
                // parent number.
                childNos.add(eqNo);
                addSubEquipmentNos(childNos, eqNo, session, carpark_id, project_id, commonDaoService, 0);
                // One SearchParam serves all three deletes. setTableName switches the table while
                // the car park, project and device-number terms stay the same.
                SearchParam delp = new SearchParam()
                        .addEQ("carpark_id", carpark_id)
                        .addEQ("project_id", project_id);
                if (childNos.size() == 1) {
                    delp.addEQ("equipment_no", ServiceUtil.getFirstElement(childNos));
                } else {
                    delp.addINList("equipment_no", childNos);
                }
                commonDaoService.delete(session,
                        delp.setTableName(commonDaoService.getTableName(CarparkEquipment.class))
                );
                commonDaoService.delete(session,
                        delp.setTableName(commonDaoService.getTableName(CarparkEquipmentConfig.class))
                );
                commonDaoService.delete(session,
                        delp.setTableName(commonDaoService.getTableName(CarparkChannelEquipment.class))
                );
                // Devices using the driver named here also own a strategy row named "CHTYPEEADEQ_"
                // plus the device number, which is removed with them.
                if ("wlyk_dnct_n12_board_driver".equals(eq.getEquipment_driver())) {
                    //delete strateg
                    commonDaoService.delete(session,
                            new SearchParam(commonDaoService.getTableName(CarparkStrategy.class))
                            .addEQ("carpark_id", carpark_id)
                            .addEQ("strategy_name", "CHTYPEEADEQ_" + eq.getEquipment_no())
                    );
                }
            }
            session.commit();
        } catch (Exception ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
        WebUtil.printFinshJson(0, "Success", response);
    }

    /**
     * Adds the numbers of every device below parentNos to childNos, depth first, through the given
     * session. Recursion stops at depth 30, so at most 30 levels below the start are collected. A
     * null or empty parent number adds nothing. Both callers pass a HashSet, so a number reached
     * twice is kept once.
     */
    private void addSubEquipmentNos(Collection<String> childNos,
            String parentNos, SqlSession session, Integer carpark_id, Integer project_id, CommonDaoService commonDaoService, int depth) {
        if (parentNos == null || parentNos.length() == 0 || depth == 30) {
            return;
        }
        List<CarparkEquipment> list = commonDaoService.selectList(session,
                new SearchParam()
                .setQueryFields(new String[]{"id", "equipment_no"})
                .addEQ("parent_equipment_no", parentNos)
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
                ,
                CarparkEquipment.class,
                null
        );
        if (list == null || list.isEmpty()) {
            return;
        }
        for (CarparkEquipment e : list) {
            childNos.add(e.getEquipment_no());
            addSubEquipmentNos(childNos, e.getEquipment_no(), session, carpark_id, project_id, commonDaoService, depth + 1);
        }
    }

    /**
     * Saves edits to an existing device: name, use, config rows and lane links. A lane change is
     * applied to the device and to all its descendants. Validation runs first and any failure
     * answers code 1. The changes are then written in one transaction and answered with "Success".
     * Parent and level are not changed here.
     */
    @WritePermission
    @Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebDeviceManagement}] - ({permissionModify})")
    @Path("/updateCarparkEquipment.action")
    public void updateCarparkEquipment(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String eqNo = request.getParameter("eqNo");
        if (eqNo == null || ((eqNo = eqNo.trim()).length() == 0)) {
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }
        String equipment_name = request.getParameter("equipment_name");
        if (equipment_name != null && equipment_name.length() > 0) {
            equipment_name = equipment_name.replaceAll("\"", "");
        }

        if (equipment_name == null || equipment_name.trim().length() == 0) {
            WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelDeviceName")), response);
            return;
        }
        String channel_nos = request.getParameter("channel_nos");
        if (channel_nos == null || ((channel_nos = channel_nos.trim()).length() == 0)) {
            WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelAssociatedLane")), response);
            return;
        }
        // The selected lanes become a set, so duplicates and blanks collapse.
        String[] szde = channel_nos.split(",");
        Set<String> chanenlSet = new HashSet<>();
        for (String chanenlNo : szde) {
            chanenlNo = chanenlNo.trim();
            if (chanenlNo.length() == 0) {
                continue;
            }
            chanenlSet.add(chanenlNo);
        }
        if (chanenlSet.isEmpty()) {
            WebUtil.printFinshJson(1, L.get("pleaseSelect", L.get("labelAssociatedLane")), response);
            return;
        }
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        CarparkEquipment eq = commonDaoService.selectOne(new SearchParam()
                .addEQ("equipment_no", eqNo)
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
                ,
                CarparkEquipment.class
        );
        if (eq == null) {
            WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelDevice")), response);
            return;
        }
        // The uniqueness check runs only when the name changed, and it excludes the device's own
        // row.
        if (!equipment_name.equals(eq.getEquipment_name())) {
            long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class))
                    .addEQ("equipment_name", equipment_name)
                    .addNotEQ("id", eq.getId())
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id)
            );
            if (count > 0) {
                WebUtil.printFinshJson(1, L.get("entryAlreadyExists", equipment_name), response);
                return;
            }
        }
        // Use keeps the stored value when the field is absent or non-numeric.
        int equipment_use;
        String _equipment_use = request.getParameter("equipment_use");
        if ((_equipment_use == null || _equipment_use.length() <= 0)) {
            equipment_use = eq.getEquipment_use();
        } else {
            try {
                equipment_use = Integer.parseInt(_equipment_use);
            } catch (Exception ex) {
                equipment_use = eq.getEquipment_use();
            }
        }

        // Same eqparms format and IP checks as addCarparkEquipment, except that an IP already held
        // by this device is allowed. Entries with empty values are dropped by the split, so a key
        // left empty in the form has its stored row deleted below.
        String eqparms = request.getParameter("eqparms");
        Map<String, String> rconfigMap = new HashMap<>();
        BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext().getService(BasicSettingService.class);
        Map<String, String> eqIpSet = null;
        if (eqparms != null && eqparms.length() > 0) {
            String[] paramKeyValues = eqparms.split(";__;__;");

            for (int i = 0; i < paramKeyValues.length; i++) {
                String keyvalue = paramKeyValues[i].trim();
                if (keyvalue.length() == 0) {
                    continue;
                }
                String[] entry = keyvalue.split(",__,__,");
                if (entry.length < 2) {
                    continue;
                }
                String key = entry[0].trim();
                String value = entry[1].trim();
                if (key.length() == 0) {
                    continue;
                }
                if (value == null) {
                    value = "";
                }
                if (key.equals("ip")) {
                    if (value.length() == 0) {
                        WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelDeviceIp")), response);
                        return;
                    }
                    //检查ip是否存在
                    if (eqIpSet == null) {
                        eqIpSet = basicSettingService.getAllEquipmentIpSetMap(carpark_id, project_id, commonDaoService);
                    }
                    if (eqIpSet.containsKey(value) && (!eqNo.equals(eqIpSet.get(value)))) {
                        String equipment_no = eqIpSet.get(value);
                        String eqName = "";
                        if (equipment_no != null && equipment_no.length() > 0) {
                            CarparkEquipment eq1 = commonDaoService.selectOne(new SearchParam()
                                    .setQueryFields(new String[]{"equipment_name"})
                                    .addEQ("carpark_id", carpark_id)
                                    .addEQ("project_id", project_id)
                                    .addEQ("equipment_no", equipment_no),
                                    CarparkEquipment.class
                            );
                            if (eq1 != null) {
                                eqName = "[" + eq1.getEquipment_name() + "]";
                            }
                        }
                        WebUtil.printFinshJson(1, L.get("deviceIpConflict", eqName), response);
                        return;
                    }
                    List<CarparkHost> hostList = commonDaoService.selectList(new SearchParam()
                            .setQueryFields(new String[]{"host_name"})
                            .addEQ("carpark_id", carpark_id)
                            .addEQ("project_id", project_id)
                            .addEQ("host_ip", value)
                            ,
                            CarparkHost.class,
                            null
                    );
                    if (hostList != null && !hostList.isEmpty()) {
                        WebUtil.printFinshJson(1, L.get("hostIpConflict", "[" + hostList.get(0).getHost_name() + "]"), response);
                        return;
                    }
                }
                rconfigMap.put(key, ServiceUtil.getString(value, 255));
            }
        }
        boolean updatePm = false;
        List<CarparkEquipmentConfig> dbEqConfigList = commonDaoService.selectList(new SearchParam()
                .addEQ("equipment_no", eqNo)
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
                ,
                CarparkEquipmentConfig.class,
                null
        );
        List<Long> delConfigIds = null;
        List<KeyValueEntry<Long, String>> updateConfigList = null;
        List<CarparkEquipmentConfig> addConfigList = null;
        // Diffs stored config against the posted map. Removing each stored key from rconfigMap
        // leaves only new keys behind. A stored key that was not posted is deleted, a changed
        // value is updated, and whatever is left is inserted. Example: stored {ip: a, port: 80}
        // and posted {ip: b, mode: 1} update ip, delete port and add mode.
        if (dbEqConfigList != null && !dbEqConfigList.isEmpty()) {
            for (CarparkEquipmentConfig config : dbEqConfigList) {
                String value = rconfigMap.remove(config.getConfig_key());
                if (value == null) {
                    if (delConfigIds == null) {
                        delConfigIds = new LinkedList<>();
                    }
                    delConfigIds.add(config.getId());
                    if (!updatePm) {
                        updatePm = true;
                    }
                    continue;
                }
                if (!value.equals(config.getConfig_value())) {
                    if (updateConfigList == null) {
                        updateConfigList = new LinkedList<>();
                    }
                    updateConfigList.add(new KeyValueEntry<>(config.getId(), value));
                    if (!updatePm) {
                        updatePm = true;
                    }
                }
            }
        }
        if (rconfigMap != null && (!rconfigMap.isEmpty())) {
            if (addConfigList == null) {
                addConfigList = new LinkedList<>();
            }
            for (Map.Entry<String, String> en : rconfigMap.entrySet()) {
                CarparkEquipmentConfig newC = new CarparkEquipmentConfig();
                newC.setCarpark_id(carpark_id);
                newC.setConfig_key(en.getKey());
                newC.setConfig_value(en.getValue());
                newC.setEquipment_no(eqNo);
                newC.setProject_id(project_id);
                addConfigList.add(newC);
                if (!updatePm) {
                    updatePm = true;
                }
            }
        }

        /*检查父级选中的通道是否和原来的一样*/
        if (eq.getParent_equipment_no() != null && eq.getParent_equipment_no().length() > 0) {
            // For a child device, at least one selected lane must be one of the parent's lanes. A
            // parent with no lanes also fails the check.
            boolean found = false;
            List<CarparkChannelEquipment> notChangechannelEqList = commonDaoService.selectList(new SearchParam()
                    .setQueryFields(new String[]{"channel_no"})
                    .addEQ("equipment_no", eq.getParent_equipment_no())
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id)
                    .setOrerbySql("channel_no"),
                    CarparkChannelEquipment.class,
                    null);
            if (notChangechannelEqList != null && !notChangechannelEqList.isEmpty()) {
                for (CarparkChannelEquipment cheq : notChangechannelEqList) {
                    if (chanenlSet.contains(cheq.getChannel_no())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                WebUtil.printFinshJson(1, L.get("deviceLaneNotMatch"), response);
                return;
            }
        }
        // Descendants are gathered in a short session of their own, which is closed before the
        // write transaction opens.
        Set<String> allEqNos = new HashSet<>();
        allEqNos.add(eqNo);
        SqlSession session = commonDaoService.openSqlSession();
        try {
            addSubEquipmentNos(allEqNos, eqNo, session, carpark_id, project_id, commonDaoService, 0);

        } finally {
            session.close();
        }
        List<KeyValueEntry<String, String>> delchanelEqNoList = new LinkedList<>();
        List<CarparkChannelEquipment> addChannelEqNoList = new LinkedList<>();
        equipment_name.equals(eq.getEquipment_name());
        eq.getEquipment_use().intValue();
        boolean updateChanel = false;
        // Diffs current lane links against the selection. Links to kept lanes are removed from
        // chanenlSet, leaving only lanes to add. A link to an unselected lane is queued for
        // deletion for the device and for every descendant.
        List<CarparkChannelEquipment> chEqList = commonDaoService.selectList(new SearchParam()
                .setQueryFields(new String[]{"id", "channel_no", "equipment_no"})
                .addEQ("equipment_no", eqNo)
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
                ,
                CarparkChannelEquipment.class,
                null
        );
        if (chEqList != null && !chEqList.isEmpty()) {
            for (CarparkChannelEquipment e : chEqList) {
                if (chanenlSet.contains(e.getChannel_no())) {
                    chanenlSet.remove(e.getChannel_no());
                } else {
                    for (String vls : allEqNos) {
                        delchanelEqNoList.add(new KeyValueEntry<>(e.getChannel_no(), vls));
                        if (!updateChanel) {
                            updateChanel = true;
                        }
                    }
                }
            }
        }
        // Each new lane is linked to the device and to every descendant that lacks that link. The
        // device itself needs no check, since its current links were just compared. Example:
        // device D with child E, current lanes {L1}, selection {L1, L2}: L2 is added for D, and
        // for E unless E already has it.
        if (!chanenlSet.isEmpty()) {
            for (String addChannlNo : chanenlSet) {
                for (String vls : allEqNos) {
                    if (!vls.equals(eqNo)) {
                        long co = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkChannelEquipment.class))
                                .addEQ("carpark_id", carpark_id)
                                .addEQ("project_id", project_id)
                                .addEQ("equipment_no", vls)
                                .addEQ("channel_no", addChannlNo)
                        );
                        if (co > 0) {
                            continue;
                        }
                    }
                    CarparkChannelEquipment newE = new CarparkChannelEquipment();
                    newE.setCarpark_id(carpark_id);
                    newE.setChannel_no(addChannlNo);
                    newE.setEquipment_no(vls);
                    newE.setProject_id(project_id);
                    addChannelEqNoList.add(newE);
                    if (!updateChanel) {
                        updateChanel = true;
                    }
                }
            }
        }
        // All writes happen in this session, in order: lane links added, lane links removed,
        // config rows deleted, updated and inserted, then name or use on the device row. Any
        // failure rolls everything back and is rethrown.
        session = commonDaoService.openSqlSession();
        try {
            boolean insertLog = false;
            Date now = ServiceUtil.getNow();

            if (addChannelEqNoList != null && !addChannelEqNoList.isEmpty()) {
                for (CarparkChannelEquipment e : addChannelEqNoList) {
                    e.setLast_updated_time(now);
                    e.setId(commonDaoService.getSequece("ck_common_seq"));
                    commonDaoService.insert(session, e);
                    insertLog = true;
                }
            }
            if (delchanelEqNoList != null && !delchanelEqNoList.isEmpty()) {

                for (KeyValueEntry<String, String> e : delchanelEqNoList) {
                    commonDaoService.delete(session, new SearchParam(commonDaoService.getTableName(CarparkChannelEquipment.class))
                            .addEQ("channel_no", e.getKey())
                            .addEQ("equipment_no", e.getValue())
                            .addEQ("carpark_id", carpark_id)
                            .addEQ("project_id", project_id)
                    );
                    insertLog = true;
                }
            }
            if (delConfigIds != null && !delConfigIds.isEmpty()) {
                SearchParam decp = new SearchParam(commonDaoService.getTableName(CarparkEquipmentConfig.class));
                if (delConfigIds.size() == 1) {
                    decp.addEQ("id", delConfigIds.get(0));
                } else {
                    decp.addINList("id", delConfigIds);
                }
                commonDaoService.delete(session, decp);
                insertLog = true;
            }
            if (updateConfigList != null && !updateConfigList.isEmpty()) {
                for (KeyValueEntry<Long, String> uv : updateConfigList) {
                    CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkEquipmentConfig.class));
                    updateP.addEQ("id", uv.getKey());
                    updateP.addUpdate("config_value", uv.getValue());
                    updateP.addUpdate("last_updated_time", now);
                    commonDaoService.update(session, updateP);
                    insertLog = true;
                }
            }
            if (addConfigList != null && !addConfigList.isEmpty()) {
                for (CarparkEquipmentConfig nc : addConfigList) {
                    nc.setLast_updated_time(now);
                    nc.setId(commonDaoService.getSequece("ck_common_seq"));
                    commonDaoService.insert(session, nc);
                    insertLog = true;
                }
            }
            boolean updateEq = false;
            // Only changed fields are set on a fresh object, which is updated by primary key with
            // a new last_updated_time.
            CarparkEquipment updateEquipment = new CarparkEquipment();
            if (!equipment_name.equals(eq.getEquipment_name())) {
                updateEq = true;
                updateEquipment.setEquipment_name(equipment_name);
            }
            if (equipment_use != eq.getEquipment_use().intValue()) {
                updateEq = true;
                updateEquipment.setEquipment_use(equipment_use);
            }
            if (updateEq) {
                updateEquipment.setId(eq.getId());
                updateEquipment.setLast_updated_time(now);
                commonDaoService.updateByPrimeryKey(session, updateEquipment);
                insertLog = true;
            }
            session.commit();
        } catch (Exception ex) {
            session.rollback();
            throw ex;
        } finally {
            session.close();
        }
        WebUtil.printFinshJson(0, "Success", response);
    }
    
    /**
     * Finds devices on the network and changes their addressing, by op. search starts a driver's
     * searcher and returns an id. getSearchResult is polled with that id and returns the devices
     * found since the last poll. configNetwork sends new network settings to one found device and
     * waits for its answer. Any other op writes no response.
     */
    @Path("/deviceDiscovery.action")
    public void deviceDiscovery(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String op = request.getParameter("op");
        if ("search".equals(op)) {
            String equipment_driver = request.getParameter("equipment_driver");
            if (equipment_driver == null || equipment_driver.length() == 0) {
                WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                return;
            }
            EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager()
                    .getByDrivrName(equipment_driver);
            if (driver == null || driver.getEquipmentSearcher() == null) {
                WebUtil.printFinshJson(1, "Operation not supported", response);
                return;
            }
            // Results arrive through the searcher's callback, which may run on other threads, so
            // they go into a concurrent queue that the polling requests drain.
            final ConcurrentLinkedQueue<EquipmentInet> seqQueue = new ConcurrentLinkedQueue<>();
            // The searcher is passed 12000 and a callback. onFinish does nothing, so completion is
            // not reported to the client.
            driver.getEquipmentSearcher().search(12000, new EquipmentSearcher.SearchCallbak() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onFind(EquipmentInet inet) {
                    seqQueue.offer(inet);
                }
            });
            // The id combines the current time and a sequence number. The queue is registered in
            // the timeout pool under that id for 15 seconds.
            String searchId = "webdeviceDiscovery_" + System.currentTimeMillis()
                    + "_" + ServiceUtil.getServiceContext().createLongSeq();
            ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(searchId,
                    seqQueue,
                    null,
                    15L, 
                    TimeUnit.SECONDS);
            WebUtil.printFinshJson(0, searchId, response);
        } else if ("getSearchResult".equals(op)) {
            String searchId = request.getParameter("searchId");
            if (searchId == null || searchId.length() == 0) {
                WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                return;
            }
            List<Map<String,Object>> dataList = new LinkedList<>();
            ConcurrentLinkedQueue<EquipmentInet> queue = (ConcurrentLinkedQueue<EquipmentInet>)
                    ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(searchId);
            // An id with no queue in the pool yields an empty list rather than an error. Each poll
            // empties the queue, so a device found once is returned once.
            if(queue!=null){
                EquipmentInet eq;
                while ((eq=queue.poll())!=null){
                    Map<String,Object> ax=new JavaBeanMap(eq).toMap();
                    String mac=(String)ax.get("mac");
                    if(mac!=null && mac.length()>0){
                        // The MAC is upper-cased and split with '-' every two characters, so
                        // "a1b2c3d4e5f6" becomes "A1-B2-C3-D4-E5-F6". When the device reports no
                        // id, the raw MAC serves as its id.
                        String macDes=mac.toUpperCase();
                        StringBuilder sbr=new StringBuilder(32);
                        for(int i=0;i<macDes.length();i++){
                            if(i>0 && i%2==0){
                                sbr.append('-');
                            }
                            sbr.append(macDes.charAt(i));
                        }
                        ax.put("macDes",sbr.toString());
                        if(eq.getDeviceId()==null || eq.getDeviceId().length()==0){
                            ax.put("deviceId",mac);
                        }
                    }else{
                        ax.put("mac", "");
                    }
                    // For the IP camera driver, deviceInfo is cut to the text after the colon in
                    // its last comma-separated field, so "x,model: M1" gives "M1", and the page is
                    // told credentials are required. A deviceInfo with no comma is left as is.
                    if("brasavo_ice_ip_camera_driver".equals(eq.getDriverName())){
                        if(eq.getDeviceInfo()!=null && eq.getDeviceInfo().length()>0){
                            String[] ax1=eq.getDeviceInfo().split(",");
                            if(ax1.length>1){
                                String l1=ax1[ax1.length-1];
                                String[] ax2=l1.split(":");
                                if(ax2.length>1){
                                    ax.put("deviceInfo",ax2[1].trim());
                                }else{
                                    ax.put("deviceInfo",ax2[0].trim());
                                }
                            }
                        }
                        ax.put("needUserAndPwd", "1");
                    }else{
                        ax.put("needUserAndPwd", "0");
                    }
                    dataList.add(ax);
                }
            }
            WebUtil.printFinshJson(0, "Success", dataList, response);
        } else if ("configNetwork".equals(op)) {
            // Changing addressing requires the add or update device permission. It is checked here
            // because this action carries no @Permission annotation.
            boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request, "/manage/addCarparkEquipment.action")
                    || WebUtil.hasPermission(request, "/manage/updateCarparkEquipment.action");
            if (!haveSetDeviceNetworkPermission) {
                WebUtil.printFinshJson(1, L.get("permissionDenied"), response);
                return;
            }
            String ipV4 = request.getParameter("ipV4");
            String netMask = request.getParameter("netMask");
            String gateWay = request.getParameter("gateWay");
            String mac = request.getParameter("mac");
            String equipment_driver = request.getParameter("equipment_driver");
            String deviceId = request.getParameter("deviceId");
            String netMode = request.getParameter("netMode");

            String userName = request.getParameter("userName");
            String userPwd = request.getParameter("userPwd");

            String dns1 = request.getParameter("dns1");
            String dns2 = request.getParameter("dns2");

            // netMode must be "1" or "0". Since && binds tighter than ||, the last term reads as
            // "neither value". Driver, device id and MAC are trimmed in place.
            if (equipment_driver == null || (equipment_driver = equipment_driver.trim()).length() == 0
                    || deviceId == null || (deviceId = deviceId.trim()).length() == 0
                    || mac == null || (mac = mac.trim()).length() == 0
                    || netMode == null || netMode.length() == 0
                    || (!("1".equals(netMode))) && (!("0".equals(netMode)))) {
                WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                return;
            }
            // Mode "1" is refused for the IP camera driver. Mode "0" needs address, mask and
            // gateway, and the camera driver also needs a user name and password. DNS values are
            // optional and are passed on unchecked.
            if ("1".equals(netMode)) {
                //dhcp 的情况下不用静态IP配置或者网络不需要用户与密码的情况下
                if ("brasavo_ice_ip_camera_driver".equals(equipment_driver)) {
                    WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                    return;
                }
            } else {
                //静态IP
                if (ipV4 == null || (ipV4 = ipV4.trim()).length() == 0
                        || netMask == null || (netMask = netMask.trim()).length() == 0
                        || gateWay == null || (gateWay = gateWay.trim()).length() == 0) {
                    WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                    return;
                }
                if ("brasavo_ice_ip_camera_driver".equals(equipment_driver)) {
                    if (userName == null || (userName = userName.trim()).length() == 0
                            || userPwd == null || (userPwd = userPwd.trim()).length() == 0) {
                        WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                        return;
                    }
                    if ("1".equals(netMode)) {
                        WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                        return;
                    }
                }
            }

            // The driver must exist and have a searcher, since the searcher carries out the
            // change.
            EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager()
                    .getByDrivrName(equipment_driver);

            if (driver == null || driver.getEquipmentSearcher() == null) {
                WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                return;
            }

            EquipmentInet inet = new EquipmentInet();
            inet.setDeviceId(deviceId);
            inet.setDriverName(equipment_driver);
            inet.setGateWay(gateWay);
            inet.setIpV4(ipV4);
            inet.setMac(mac);
            inet.setNetMask(netMask);
            inet.setUserName(userName);
            inet.setUserPwd(userPwd);
            inet.setDns1(dns1);
            inet.setDns2(dns2);
            inet.setNetMode(netMode);
            // Sets how long this request blocks on the future: 15 seconds for the camera driver
            // and 10 for others.
            long timeoutSec;
            if ("brasavo_ice_ip_camera_driver".equals(equipment_driver)) {
                timeoutSec = 15;
            } else {
                timeoutSec = 10;
            }
            OperationFuture<KeyValueEntry<Integer, String>> of = driver.getEquipmentSearcher()
                    .setEquipmentInetAddress(inet, 15000);
            try {
                // Answers the device's own code and message. A null result becomes 100008 with the
                // timeout text, and any exception from the wait becomes 100007. For the display
                // driver named here, code 0 is answered with the message "research" instead of the
                // device's text.
                KeyValueEntry<Integer, String> enc = of.get(timeoutSec, TimeUnit.SECONDS);
                if ("wlyk_lcd_net_screen_driver".equals(equipment_driver)) {
                    if (enc == null) {
                        WebUtil.printFinshJson(100008, L.get("errorResponseTimeout"), response);
                    } else if (enc.getKey() == 0) {
                        WebUtil.printFinshJson(enc.getKey(), "research", response);
                    } else {
                        WebUtil.printFinshJson(enc.getKey(), enc.getValue(), response);
                    }
                } else {
                    if (enc == null) {
                        WebUtil.printFinshJson(100008, L.get("errorResponseTimeout"), response);
                    } else {
                        WebUtil.printFinshJson(enc.getKey(), enc.getValue(), response);
                    }
                }
            } catch (Exception ex) {
                WebUtil.printFinshJson(100007, L.get("errorNetworkError"), response);
            }
        }
    }

    /**
     * Restarts either the app or the whole system of a networked display device, chosen by
     * rebootType APP or SYSTEM. The device is found by numeric row id, must use the display driver
     * named in the check, and needs a non-empty ip config. The command goes to that IP and the
     * request waits up to 7 seconds.
     */
    @Path("/rebootParkingDisplay.action")
    public void rebootParkingDisplay(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Requires the update-device permission, checked here because this action carries no
        // @Permission annotation.
        boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request, "/manage/updateCarparkEquipment.action");
        if (!haveSetDeviceNetworkPermission) {
            WebUtil.printFinshJson(1, L.get("permissionDenied"), response);
            return;
        }
        String id = request.getParameter("id");
        if (id == null || id.length() == 0) {
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }
        String rebootType = request.getParameter("rebootType");
        boolean rbootSystem;
        if ("APP".equals(rebootType)) {
            rbootSystem = false;
        } else if ("SYSTEM".equals(rebootType)) {
            rbootSystem = true;
        } else {
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        // Long.valueOf throws on a non-numeric id, and the exception propagates out of the action.
        CarparkEquipment equipment = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class))
                .addEQ("id", Long.valueOf(id))
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
                ,
                CarparkEquipment.class
        );
        if (equipment == null) {
            WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelDevice")), response);
            return;
        }
        if (!("wlyk_lcd_net_screen_driver".equals(equipment.getEquipment_driver()))) {
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }
        CarparkEquipmentConfig config = commonDaoService.selectOne(new SearchParam()
                .addEQ("equipment_no", equipment.getEquipment_no())
                .addEQ("config_key", "ip")
                .addEQ("carpark_id", carpark_id)
                ,
                CarparkEquipmentConfig.class);
        if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0) {
            WebUtil.printFinshJson(1, L.get("tipConfigurationError"), response);
            return;
        }
        OperationFuture<Integer> operation;
        if (rbootSystem) {
            operation = WlykLaneDisplayAction.rebootSystem(config.getConfig_value());
        } else {
            operation = WlykLaneDisplayAction.reStartApp(config.getConfig_value());
        }
        try {
            // A null result counts as a timeout and 0 as success. Any other value is answered as
            // code 1 with an empty message.
            Integer result = operation.get(7, TimeUnit.SECONDS);
            if (result == null) {
                WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                return;
            }
            if (result == 0) {
                WebUtil.printFinshJson(0, "Success", response);
                return;
            }
            WebUtil.printFinshJson(1, "", response);
            return;
        } catch (Exception ex) {
            // When the wait throws, the future's own exception separates a timeout from other
            // failures.
            if (operation.getException() instanceof TimeoutException) {
                WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                return;
            }
            WebUtil.printFinshJson(1, L.get("errorNetworkError"), response);
            return;
        }
    }

    /**
     * Upgrades a networked display device's program in three ops. getVersion reads the running
     * version. doUpgrage takes an uploaded package, checks it, stores it in a temp directory and
     * tells the device to download it from this server. getVersion1 is then polled with the
     * returned queryId until the device reports the awaited version.
     */
    @Path("/parkingDisplayUpgrade.action")
    public void parkingDisplayUpgrade(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String op = request.getParameter("op");
        if ("getVersion".equals(op)) {
            String id = request.getParameter("id");
            if (id == null || id.length() == 0) {
                WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                return;
            }
            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            CarparkEquipment equipment = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class))
                    .addEQ("id", Long.valueOf(id))
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id)
                    ,
                    CarparkEquipment.class
            );
            if (equipment == null) {
                WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelDevice")), response);
                return;
            }
            if (!("wlyk_lcd_net_screen_driver".equals(equipment.getEquipment_driver()))) {
                WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                return;
            }
            CarparkEquipmentConfig config = commonDaoService.selectOne(new SearchParam()
                    .addEQ("equipment_no", equipment.getEquipment_no())
                    .addEQ("config_key", "ip")
                    .addEQ("carpark_id", carpark_id)
                    ,
                    CarparkEquipmentConfig.class);
            if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0) {
                WebUtil.printFinshJson(1, L.get("tipConfigurationError"), response);
                return;
            }
            // The device call is passed 6000 and the request waits 7 seconds. A missing or empty
            // version counts as a timeout.
            OperationFuture<KeyValueEntry<String, String>> opf = WlykLaneDisplayAction.getVersion(config.getConfig_value(), 6000L);
            try {
                KeyValueEntry<String, String> result = opf.get(7, TimeUnit.SECONDS);
                if (result == null || result.getValue() == null || result.getValue().length() == 0) {
                    WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                    return;
                }
                WebUtil.printFinshJson(0, result.getValue(), response);
                return;
            } catch (Exception ex) {
                if (opf.getException() instanceof TimeoutException) {
                    WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                    return;
                }
                WebUtil.printFinshJson(1, L.get("errorNetworkError"), response);
                return;
            }

        } else if ("doUpgrage".equals(op)) {
            // Only doUpgrage checks the update-device permission; getVersion and getVersion1 check
            // none here.
            boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request, "/manage/updateCarparkEquipment.action");
            if (!haveSetDeviceNetworkPermission) {
                WebUtil.printFinshJson(1, L.get("permissionDenied"), response);
                return;
            }
            String id = request.getParameter("id");
            if (id == null || id.length() == 0) {
                WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                return;
            }
            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            CarparkEquipment equipment = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class))
                    .addEQ("id", Long.valueOf(id))
                    .addEQ("carpark_id", carpark_id)
                    .addEQ("project_id", project_id)
                    ,
                    CarparkEquipment.class
            );
            if (equipment == null) {
                WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelDevice")), response);
                return;
            }
            if (!("wlyk_lcd_net_screen_driver".equals(equipment.getEquipment_driver()))) {
                WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                return;
            }
            CarparkEquipmentConfig config = commonDaoService.selectOne(new SearchParam()
                    .addEQ("equipment_no", equipment.getEquipment_no())
                    .addEQ("config_key", "ip")
                    .addEQ("carpark_id", carpark_id)
                    ,
                    CarparkEquipmentConfig.class);
            if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0) {
                WebUtil.printFinshJson(1, L.get("tipConfigurationError"), response);
                return;
            }
            String currentVersion = request.getParameter("version");
            if (currentVersion == null || currentVersion.length() == 0) {
                WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                return;
            }

            // The multipart request is capped at 50 MiB in total.
            DiskFileItemFactory f = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(f);
            upload.setSizeMax(50 * 1024 * 1024);
            List<?> fileItemList = upload.parseRequest(request);
            File upgrageFile = null;
            int fileCrc = -1;
            String fileVersion = null;
            boolean have = false;
            // Package layout: byte 0 holds the length len (1 to 255) of an encrypted header stored
            // in bytes 1..len. The header decrypts to 4 bytes read as the CRC, followed by the
            // UTF-8 version, and everything after the header is the payload written to disk. Only
            // the first file part is processed.
            FILE_FOR:
            for (Object obj : fileItemList) {
                FileItem fileItem = (FileItem) obj;
                if (fileItem.isFormField()) {
                    continue;
                }
                have = true;
                InputStream in = fileItem.getInputStream();
                try {
                    try {
                        byte[] data = new byte[8192];
                        int dataOffet = 0;
                        int dataLength = data.length;
                        int len = -1;
                        int rLen = 0;
                        FileOutputStream writer = null;
                        CRC crc = new CRC();
                        int r;
                        // Reads into one 8192-byte buffer. Until the header is complete, each read
                        // lands after the previous one; once len + 1 bytes are in, the header is
                        // decrypted and the rest is written. Example: len = 40 and a first read of
                        // 20 bytes sets offset 20. A second read of 8172 brings the total to 8192,
                        // so bytes 41..8191 (8151 bytes) go to the file, and later reads start at
                        // offset 0 again.
                        while ((r = in.read(data, dataOffet, dataLength)) != -1) {
                            // A zero-length read is skipped without being counted.
                            if (r == 0) {
                                continue;
                            }
                            // first byte holds the length of the encrypted header
                            if (len == -1) {
                                len = data[0] & 0xFF;
                                if (len == 0) {
                                    WebUtil.printFinshJson(1, L.get("labelInvalidUpgrageFile"), response);
                                    return;
                                }
                            }
                            rLen += r;
                            if (fileVersion == null) {
                                if (rLen < len + 1) {
                                    dataOffet = rLen;
                                    dataLength = data.length - rLen;
                                    // Because len is at most 255, the header always fits in the
                                    // 8192-byte buffer before this limit can be reached.
                                    if (dataLength <= 0) {
                                        throw new IOException("Read error!");
                                    }
                                    continue;
                                }
                                try {
                                    // The header is decrypted with the key named KEY_NAME_COMMOM
                                    // from the service context's key manager. The file is rejected
                                    // on a decryption error, a header under 8 bytes, or a version
                                    // that is not newer than the posted current version.
                                    Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
                                    byte[] head = CryptoUtil.decrypt(data, 1, len, key);
                                    if (head.length < 8) {
                                        WebUtil.printFinshJson(1, L.get("labelInvalidUpgrageFile"), response);
                                        return;
                                    }
                                    fileCrc = BytesTool.bytesToInt(head);
                                    fileVersion = new String(head, 4, head.length - 4, "UTF-8");
                                    UpgradeService upgradeService = (UpgradeService) ServiceUtil
                                            .getServiceContext().getService(UpgradeService.class);
                                    if (upgradeService.compareVersion(fileVersion, currentVersion) <= 0) {
                                        WebUtil.printFinshJson(1, L.get("tipUpgradeVerionTooLow"), response);
                                        return;
                                    }
                                    // The package is stored as PD_<version>_<millis>.apk in a
                                    // per-device subfolder, named by the row id, of the day's
                                    // runtime temp directory.
                                    File dir = new File(PathFinder.findRuntimeTempDayDir(), id);
                                    if (!dir.exists() || !dir.isDirectory()) {
                                        dir.mkdirs();
                                    }
                                    upgrageFile = new File(dir, "PD_" + fileVersion + "_" + System.currentTimeMillis() + ".apk");
                                    writer = new FileOutputStream(upgrageFile);
                                    try {
                                        // The bytes after the header in this first buffer start
                                        // the payload, and they feed both the CRC and the file.
                                        dataOffet = len + 1;
                                        int remain = rLen - dataOffet;
                                        if (remain > 0) {
                                            crc.update(data, dataOffet, remain);
                                            writer.write(data, dataOffet, remain);
                                        }
                                        dataOffet = 0;
                                        dataLength = data.length;
                                        continue;
                                    } catch (Exception ex) {
                                        try {
                                            writer.close();
                                        } catch (Exception e1) {
                                        }
                                        upgrageFile.delete();
                                        upgrageFile = null;
                                        WebUtil.printFinshJson(1, L.get("saveFileError"), response);
                                        return;
                                    }
                                } catch (Exception ex) {
                                    WebUtil.printFinshJson(1, L.get("labelInvalidUpgrageFile"), response);
                                    return;
                                }
                            }
                            try {
                                // Every later read lands at offset 0 and is written whole.
                                crc.update(data, dataOffet, r);
                                writer.write(data, dataOffet, r);
                            } catch (Exception ex) {
                                try {
                                    writer.close();
                                } catch (Exception e1) {
                                }
                                upgrageFile.delete();
                                upgrageFile = null;
                                WebUtil.printFinshJson(1, L.get("saveFileError"), response);
                                return;
                            }
                        }
                        // A stream that ended before the header was complete has no version and is
                        // rejected.
                        if (fileVersion == null || fileVersion.length() == 0) {
                            WebUtil.printFinshJson(1, L.get("labelInvalidUpgrageFile"), response);
                            return;
                        }
                        try {
                            writer.close();
                        } catch (Exception ex) {
                            upgrageFile.delete();
                            upgrageFile = null;
                            WebUtil.printFinshJson(1, L.get("saveFileError"), response);
                            return;
                        }
                        // The CRC over the payload must equal the one in the header; on a mismatch
                        // the stored file is deleted.
                        if (fileCrc != crc.getDigest()) {
                            upgrageFile.delete();
                            upgrageFile = null;
                            WebUtil.printFinshJson(1, L.get("saveFileError"), response);
                            return;
                        }
                        break FILE_FOR;
                    } catch (Exception ex) {
                        WebUtil.printFinshJson(1, L.get("labelInvalidUpgrageFile"), response);
                        return;
                    }
                } catch (Exception ex) {
                    WebUtil.printFinshJson(1, L.get("saveFileError"), response);
                } finally {
                    in.close();
                }
            }
            // Continuing needs a file part that produced a stored file with a version.
            if ((!have)
                    || upgrageFile == null 
                    || (!upgrageFile.isFile())
                    || fileVersion == null || fileVersion.length() == 0) {
                WebUtil.printFinshJson(1, L.get("labelMissingUploadedFile"), response);
                return;
            }
            // The device downloads the package from this server. The URL carries the file path
            // compressed by BytesTool.compressBytes, and the HTTP service port is passed
            // alongside, together with the version and CRC.
            String path = request.getContextPath() + "/downloadParkingDisplayUpgradeFile.action?filePath="
                    + BytesTool.compressBytes(upgrageFile.getAbsolutePath().getBytes("UTF-8"));
            OperationFuture<Integer> opf = WlykLaneDisplayAction.upgradeByUrl(
                    config.getConfig_value(), 
                    path,
                    ServiceUtil.getServiceContext().getHttpServiceServer().getPort(), 
                    fileVersion,
                    fileCrc
            );
            try {
                // Waits up to 7 seconds for the device to accept the download command. Non-zero
                // codes other than 10000 are passed through with an empty message.
                Integer result = opf.get(7, TimeUnit.SECONDS);
                if (result == null) {
                    WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                    return;
                }
                // A device result of 10000 is answered with the version-too-low message, and the
                // stored package is deleted.
                if (result == 10000) {
                    upgrageFile.delete();
                    WebUtil.printFinshJson(1, L.get("tipUpgradeVerionTooLow"), response);
                    return;
                }
                if (result == 0) {
                    // On acceptance the answer is a queryId: the text "ip,version" compressed by
                    // BytesTool. getVersion1 decodes it to poll the device.
                    String sbr = config.getConfig_value() + "," + fileVersion;
                    String queryId = BytesTool.compressBytes(sbr.getBytes("UTF-8"));
                    WebUtil.printFinshJson(0, queryId, response);
                    return;
                }
                WebUtil.printFinshJson(result, "", response);
                return;
            } catch (Exception ex) {
                if (opf.getException() instanceof TimeoutException) {
                    WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                    return;
                }
                WebUtil.printFinshJson(1, L.get("errorNetworkError"), response);
                return;
            }
        } else if ("getVersion1".equals(op)) {
            // Polls the device named in queryId. A queryId that fails to decode or has no comma is
            // answered with 400. The device call is passed 3100 and the wait is 3 seconds. Code 0
            // means the running version is at least the awaited one, code 3 means not yet, code 1
            // means a timeout, and code 2 means another failure.
            String queryId = request.getParameter("queryId");
            if (queryId == null || queryId.length() == 0) {
                WebUtil.printFinshJson(400, L.get("webCommonError400"), response);
                return;
            }
            String ip;
            String waitUpgrageVersion;
            try {
                String xa = new String(BytesTool.unCompress(queryId), "UTF-8");
                String[] ax = xa.split(",");
                ip = ax[0];
                waitUpgrageVersion = ax[1];
            } catch (Exception ex) {
                WebUtil.printFinshJson(400, L.get("webCommonError400"), response);
                return;
            }
            OperationFuture<KeyValueEntry<String, String>> opf = WlykLaneDisplayAction.getVersion(ip, 3100L);
            try {
                KeyValueEntry<String, String> result = opf.get(3, TimeUnit.SECONDS);
                if (result == null || result.getValue() == null || result.getValue().length() == 0) {
                    WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                    return;
                }
                UpgradeService upgradeService = (UpgradeService) ServiceUtil.getServiceContext()
                        .getService(UpgradeService.class);
                // compareVersion is used three-way: a result of zero or more means the device has
                // reached or passed the awaited version.
                if (upgradeService.compareVersion(result.getValue(), waitUpgrageVersion) >= 0) {
                    WebUtil.printFinshJson(0, result.getValue(), response);
                } else {
                    WebUtil.printFinshJson(3, result.getValue(), response);
                }
                return;
            } catch (Exception ex) {
                if (opf.getException() instanceof TimeoutException) {
                    WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                    return;
                }
                WebUtil.printFinshJson(2, L.get("errorNetworkError"), response);
                return;
            }
        }
    }

    /**
     * Deletes or uploads a picture on a networked display device, by op delPic or upload. As in
     * the other display actions, the device is found by row id, must use the display driver named
     * in the check, and needs a non-empty ip config. The device's key "SUCCESS" becomes code 0;
     * anything else becomes code 1 with the device's message, "ERROR", or a timeout or network
     * text.
     */
    @Permission("[{menuWebSystemSettings}] - [{menuWebBasicSettings}] - [{menuWebDeviceManagement}] - ({permissionUploadDisplayPic})")
    @Path("/uploadDispalyPic.action")
    public void uploadDispalyPic(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String id = request.getParameter("id");

        String op = request.getParameter("op");
        if (id == null || id.length() == 0 || op == null || op.length() == 0) {
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        CarparkEquipment equipment = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class))
                .addEQ("id", Long.valueOf(id))
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
                ,
                CarparkEquipment.class
        );
        if (equipment == null) {
            WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelDevice")), response);
            return;
        }
        if (!("wlyk_lcd_net_screen_driver".equals(equipment.getEquipment_driver()))) {
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }
        CarparkEquipmentConfig config = commonDaoService.selectOne(new SearchParam()
                .addEQ("equipment_no", equipment.getEquipment_no())
                .addEQ("config_key", "ip")
                .addEQ("carpark_id", carpark_id)
                ,
                CarparkEquipmentConfig.class);
        if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0) {
            WebUtil.printFinshJson(1, L.get("tipConfigurationError"), response);
            return;
        }
        if ("delPic".equals(op)) {
            String picType = request.getParameter("picType");
            if (picType == null || picType.length() == 0) {
                WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
                return;
            }
            // Delete sends picType to the device, passes 5000 to the call and waits 6 seconds.
            OperationFuture<KeyValueEntry<String, String>> opf = WlykLaneDisplayAction.delDisplayPic(config.getConfig_value(), picType, 5000L);
            try {
                KeyValueEntry<String, String> resultEntry = opf.get(6, TimeUnit.SECONDS);
                if (resultEntry == null) {
                    WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                    return;
                }
                if ("SUCCESS".equals(resultEntry.getKey())) {
                    WebUtil.printFinshJson(0, "SUCCESS", response);
                    return;
                }
                WebUtil.printFinshJson(1, resultEntry.getValue() == null ? "ERROR" : resultEntry.getValue(), response);
                return;
            } catch (Exception ex) {
                if (opf.getException() instanceof TimeoutException) {
                    WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                    return;
                }
                WebUtil.printFinshJson(1, L.get("errorNetworkError"), response);
                return;
            }
        } else if ("upload".equals(op)) {
            // Upload caps the whole request at 1 MiB and reads the first file part fully into
            // memory. Form fields are ignored, and only .jpg and .png names are accepted.
            DiskFileItemFactory f = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(f);
            upload.setSizeMax(1 * 1024 * 1024);
            List<?> fileItemList = upload.parseRequest(request);
            KeyValueEntry<Integer, String> result = null;

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean success = false;
            String fieldName = null;
            String fileName = null;
            FILE_FOR:
            for (Object obj : fileItemList) {
                FileItem fileItem = (FileItem) obj;
                if (fileItem.isFormField()) {
                    continue;
                }
                fieldName = fileItem.getFieldName();
                fileName = fileItem.getName();
                if (fieldName == null || fieldName.length() == 0) {
                    WebUtil.printFinshJson(1, "Missing uploaded field name", response);
                    return;
                }
                if (fileName == null || fileName.length() == 0) {
                    WebUtil.printFinshJson(1, "Missing uploaded file name", response);
                    return;
                }
                // The name is lower-cased before the extension check, so ".PNG" is accepted and
                // the extension sent on is lower case.
                fileName = fileName.toLowerCase();
                if (!(fileName.endsWith(".jpg") || fileName.endsWith(".png"))) {
                    WebUtil.printFinshJson(1, L.get("uploadPicError1"), response);
                    return;
                }

                InputStream in = fileItem.getInputStream();
                try {
                    byte[] db = new byte[8192];
                    int r;
                    while ((r = in.read(db, 0, db.length)) != -1) {
                        out.write(db, 0, r);
                    }
                    success = true;
                } catch (Exception ex) {

                    // A read error is kept in result and answered after the loop.
                    result = new KeyValueEntry<>(1, "Exception: " + ex.getMessage());
                } finally {
                    in.close();
                }

                break FILE_FOR;
            }
            // A read error takes priority over the empty-upload check below.
            if (result != null) {
                WebUtil.printFinshJson(result.getKey(), result.getValue(), response);
                return;
            }
            byte[] db = out.toByteArray();
            // No file part, an empty file or a failed read all get the same please-select message.
            if (db == null || db.length == 0 || (!success)
                    || fieldName == null || fieldName.length() == 0
                    || fileName == null || fileName.length() == 0) {
                WebUtil.printFinshJson(1, "Please select the picture to upload", response);
                return;
            }
            // The device receives the form field name, the extension from the last dot (such as
            // ".png") and the bytes. The call is passed 10000 and the request waits 11 seconds.
            OperationFuture<KeyValueEntry<String, String>> opf = WlykLaneDisplayAction.uploadPic(config.getConfig_value(), fieldName,
                    fileName.substring(fileName.lastIndexOf('.')), db, 10000L);
            try {
                KeyValueEntry<String, String> resultEntry = opf.get(11, TimeUnit.SECONDS);
                if (resultEntry == null) {
                    WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                    return;
                }
                if ("SUCCESS".equals(resultEntry.getKey())) {
                    WebUtil.printFinshJson(0, "SUCCESS", response);
                    return;
                }
                WebUtil.printFinshJson(1, resultEntry.getValue() == null ? "ERROR" : resultEntry.getValue(), response);
                return;
            } catch (Exception ex) {
                if (opf.getException() instanceof TimeoutException) {
                    WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                    return;
                }
                WebUtil.printFinshJson(1, L.get("errorNetworkError"), response);
                return;
            }

        } else {
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }
    }

    /**
     * Puts a video onto a networked display device in two requests. op upload requires a device
     * program of at least 2.2.3.3. It saves the uploaded .mp4, .avi or .3gp file to a temp
     * directory with its CRC and returns the compressed path, CRC and extension. op uploadToEq
     * then tells the device to download that file and holds the HTTP request open asynchronously
     * until a result arrives or ten minutes pass.
     */
    @Path("/uploadDispalyVideo.action")
    public void uploadDispalyVideo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String id = request.getParameter("id");
        String op = request.getParameter("op");
        if (id == null || id.length() == 0 || op == null || op.length() == 0) {
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }
        // Requires the picture-upload permission, checked here because this action carries no
        // @Permission annotation.
        boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request, "/manage/uploadDispalyPic.action");
        if (!haveSetDeviceNetworkPermission) {
            WebUtil.printFinshJson(1, "Permission Denied", response);
            return;
        }
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        CarparkEquipment equipment = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class))
                .addEQ("id", Long.valueOf(id))
                .addEQ("carpark_id", carpark_id)
                .addEQ("project_id", project_id)
                ,
                CarparkEquipment.class
        );
        if (equipment == null) {
            WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelDevice")), response);
            return;
        }
        if (!("wlyk_lcd_net_screen_driver".equals(equipment.getEquipment_driver()))) {
            WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
            return;
        }
        CarparkEquipmentConfig config = commonDaoService.selectOne(new SearchParam()
                .addEQ("equipment_no", equipment.getEquipment_no())
                .addEQ("config_key", "ip")
                .addEQ("carpark_id", carpark_id)
                ,
                CarparkEquipmentConfig.class);
        if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0) {
            WebUtil.printFinshJson(1, L.get("tipConfigurationError"), response);
            return;
        }
        if ("upload".equals(op)) {
            OperationFuture<KeyValueEntry<String, String>> opf1 = WlykLaneDisplayAction.getVersion(config.getConfig_value(), 3100L);
            try {
                KeyValueEntry<String, String> result = opf1.get(3, TimeUnit.SECONDS);
                if (result == null || result.getValue() == null || result.getValue().length() == 0) {
                    WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                    return;
                }
                UpgradeService upgradeService = (UpgradeService) ServiceUtil.getServiceContext().getService(UpgradeService.class);
                if (upgradeService.compareVersion(result.getValue(), "2.2.3.3") < 0) {
                    WebUtil.printFinshJson(2, "Operation not supported, please upgrade device program first", response);
                    return;
                }
            } catch (Exception ex) {
                if (opf1.getException() instanceof TimeoutException) {
                    WebUtil.printFinshJson(1, L.get("errorResponseTimeout"), response);
                    return;
                }
                WebUtil.printFinshJson(2, L.get("errorNetworkError"), response);
                return;
            }

            DiskFileItemFactory f = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(f);
            upload.setSizeMax(512 * 1024 * 1024);//512M
            List<?> fileItemList = upload.parseRequest(request);
            KeyValueEntry<Integer, String> resultKv = null;
            //是将视频存在temp目录
            File dir = new File(PathFinder.findRuntimeTempDayDir(), id);
            if (!dir.exists() || (!dir.isDirectory())) {
                dir.mkdirs();
            }
            boolean success = false;
            String fieldName = null;
            String fileName = null;
            File videoFile = null;
            String extend = null;
            CRC crc = new CRC();
            // Only the first file part is saved, as video_<millis><ext> in the per-device temp
            // folder, with the CRC computed while writing. On a read or write error the partial
            // file is deleted and the error is answered after the loop.
            FILE_FOR:
            for (Object obj : fileItemList) {
                FileItem fileItem = (FileItem) obj;
                if (fileItem.isFormField()) {
                    continue;
                }
                fieldName = fileItem.getFieldName();
                fileName = fileItem.getName();
                if (fieldName == null || fieldName.length() == 0) {
                    WebUtil.printFinshJson(1, "Missing uploaded field name", response);
                    return;
                }
                if (fileName == null || fileName.length() == 0) {
                    WebUtil.printFinshJson(1, "Missing uploaded file name", response);
                    return;
                }
                fileName = fileName.toLowerCase();
                if (!(fileName.endsWith(".mp4") || fileName.endsWith(".avi") || fileName.endsWith(".3gp"))) {
                    WebUtil.printFinshJson(1, "The video format is incorrect. Only supports videos in MP4, AVI, and 3GP formats", response);
                    return;
                }
                extend = fileName.substring(fileName.lastIndexOf("."));
                videoFile = new File(dir, "video_" + System.currentTimeMillis() + fileName.substring(fileName.lastIndexOf('.')));
                FileOutputStream out = new FileOutputStream(videoFile);
                InputStream in = fileItem.getInputStream();
                try {
                    byte[] db = new byte[8192];
                    int r;
                    while ((r = in.read(db, 0, db.length)) != -1) {
                        out.write(db, 0, r);
                        crc.update(db, 0, r);
                    }
                    success = true;
                } catch (Exception ex) {
                    resultKv = new KeyValueEntry<>(1, "Failed to save video file");
                    WebLog.getLog().error(ex.getMessage(), ex);
                    try {
                        out.close();
                    } catch (Exception ex1) {
                    }
                    out = null;
                    if (videoFile.exists() && videoFile.isFile()) {
                        videoFile.delete();
                    }
                } finally {
                    try {
                        in.close();
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                    }
                }
                break FILE_FOR;
            }
            if (resultKv != null) {
                WebUtil.printFinshJson(resultKv.getKey(), resultKv.getValue(), response);
                return;
            }
            if (!success) {
                WebUtil.printFinshJson(1, "Failed to save video file", response);
                return;
            }
            // The client sends these three values back in the uploadToEq call. filePath is the
            // absolute path compressed with BytesTool.compressBytes.
            Map<String, String> zMap = new HashMap<>();
            zMap.put("filePath", BytesTool.compressBytes(videoFile.getAbsolutePath().getBytes("UTF-8")));
            zMap.put("crc", String.valueOf(crc.getDigest()));
            zMap.put("ext", extend);
            WebUtil.printFinshJson(0, "SUCCESS", zMap, response);
        } else if ("uploadToEq".equals(op)) {
            String filePath = request.getParameter("filePath");
            // crc is parsed before the other parameters are checked, so a missing or non-numeric
            // crc throws out of the action.
            int crc = Integer.parseInt(request.getParameter("crc"));
            String ext = request.getParameter("ext");

            if (filePath == null || filePath.length() == 0 || ext == null || ext.length() == 0) {
                WebUtil.printFinshJson(1, "Missing parameter", response);
                return;
            }
            // waitOF is the future this request waits on. It is kept in the timeout pool under
            // watiResponseKey for ten minutes; if nothing completes it first, the pool's callback
            // sets code 600 "Operation timeout".
            final OperationFutureHandler<KeyValueEntry<Integer, String>> waitOF = ServiceUtil.getServiceContext()
                    .createOperationFuture();
            final String watiResponseKey = "downloadParkingDisplayVideo_"
                    + System.currentTimeMillis() + "_" + ServiceUtil.getServiceContext().currentTimeMillis();
            // Ten minutes in milliseconds, shared by the pool entry and the async timeout.
            long timeOutMills = TimeUnit.MINUTES.toMillis(10);
            ServiceUtil.getServiceContext().getTimeoutObjectPool()
                    .addObject(watiResponseKey, waitOF,
                            new TimeoutObjectPool.TimeoutCallback() {
                                @Override
                                public void onTimeout(Object arg0, Object arg1) throws Exception {
                                    OperationFutureHandler<KeyValueEntry<Integer, String>> z = (OperationFutureHandler<KeyValueEntry<Integer, String>>) arg1;
                                    z.setResult(new KeyValueEntry<>(600, "Operation timeout"));
                                }
                            },
                            timeOutMills,
                            TimeUnit.MILLISECONDS
                    );
            // The servlet request goes async with a timeout one second longer than the pool entry,
            // so the pool's timeout result can be written before the container's own timeout
            // fires.
            final AsyncContext asyncContext = request.startAsync();
            asyncContext.setTimeout(timeOutMills + 1000L);
            // When waitOF completes, its result is written as JSON to the async response, and the
            // context is completed in a finally block. Code 0 becomes "SUCCESS" and other codes
            // pass through with their message. An exception or a missing code becomes code 1.
            waitOF.addCompleteListener(new OperationFuture.CompleteListener<KeyValueEntry<Integer, String>>() {
                @Override
                public void operationComplete(OperationFuture<KeyValueEntry<Integer, String>> future) {
                    try {
                        HttpServletResponse response = (HttpServletResponse) asyncContext.getResponse();
                        if (future.getException() != null) {
                            WebUtil.printFinshJson(1, "Failed to upload video to device", response);
                        } else if (future.getResult() == null || future.getResult().getKey() == null) {
                            WebUtil.printFinshJson(1, "Failed to upload video to device", response);
                        } else {
                            if (future.getResult().getKey() == 0) {
                                WebUtil.printFinshJson(0, "SUCCESS", response);
                            } else {
                                WebUtil.printFinshJson(future.getResult().getKey(), future.getResult().getValue(), response);
                            }
                        }
                    } finally {
                        asyncContext.complete();
                    }
                }

                @Override
                public void waitCompleteTimeout() {
                    try {
                        HttpServletResponse response = (HttpServletResponse) asyncContext.getResponse();
                        WebUtil.printFinshJson(1, "Operation timeout", response);
                    } finally {
                        asyncContext.complete();
                    }
                }
            });
            // The device downloads the saved file from this server using the compressed path. It
            // is also given the CRC, watiResponseKey, the extension and a report URL under /smc,
            // so the result can be reported back later.
            String path = request.getContextPath() +
                    "/downloadParkingDisplayVideoFile.action?filePath=" + filePath;
            OperationFuture<Integer> opf = WlykLaneDisplayAction.downloadVideoByUrl(
                    config.getConfig_value(),
                    path,
                    ServiceUtil.getServiceContext().getHttpServiceServer().getPort(),
                    crc,
                    watiResponseKey,
                    request.getContextPath() + "/smc/uploadHandleResultMsg.action",
                    ext
            );
            // This listener handles only the reply to the download command. On cancel, error,
            // timeout, no result or a non-zero code, it takes waitOF out of the pool and completes
            // it with code 1 or the device's code, which finishes the HTTP request. A zero result
            // leaves waitOF pending until a later report or the ten-minute timeout.
            opf.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
                @Override
                public void waitCompleteTimeout() {
                    handleError(1, L.get("errorResponseTimeout"));
                }

                // If the pool no longer holds the handler under the key, no result is set.
                private void handleError(int Integer1, String message) {
                    OperationFutureHandler<KeyValueEntry<Integer, String>> of = (OperationFutureHandler<KeyValueEntry<Integer, String>>) ServiceUtil.getServiceContext().getTimeoutObjectPool()
                            .removeObject(watiResponseKey);
                    if (of != null) {
                        of.setResult(new KeyValueEntry<Integer, String>(Integer1, message));
                    }
                }

                @Override
                public void operationComplete(OperationFuture<Integer> f) {
                    if (f.isCancelled()) {
                        handleError(1, "Operation canceled");
                    } else if (f.getException() != null) {
                        if (f.getException() instanceof TimeoutException) {
                            handleError(1, L.get("errorResponseTimeout"));
                        } else {
                            handleError(1, L.get("errorNetworkError"));
                        }
                    } else if (f.getResult() == null) {
                        handleError(1, L.get("errorResponseTimeout"));
                    } else if (f.getResult() != 0) {
                        handleError(f.getResult(), "Upload failed! Error code:" + f.getResult());
                    }
                }
            });
            // Returns without writing; the response is written later by the listener on waitOF.
            return;
        } else {
            WebUtil.printFinshJson(1, "Parameter error", response);
        }
    }
}
