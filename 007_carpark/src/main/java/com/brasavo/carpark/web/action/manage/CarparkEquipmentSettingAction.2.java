package com.brasavo.carpark.web.action.manage;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelEquipment;
import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentDefinition;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class CarparkEquipmentSettingAction {
    private void showAddEquipment(HttpServletRequest request, HttpServletResponse response)throws Exception{
        String op = request.getParameter("op");

        if("showAdd".equals(op)){
            // Type 33 is preselected on the add form.
            request.setAttribute("defaultSelectEquipmentType", 33);//默认选中的设备类型
            request.setAttribute("equipmentTypeMaps", ServiceUtil.getServiceContext().getEquipmentDriverManager().getAllSurportEquipmentTypeMap());
        }else if("showDrivers".equals(op)){
            // Throws when eqType is missing or not numeric.
            Integer eqType = Integer.valueOf(request.getParameter("eqType"));
            //显示所有eqType类型的数据
            List<KeyValueEntry<String, String>> drvierNamesList = new LinkedList<KeyValueEntry<String, String>>();
            Enumeration<EquipmentDriver> drviers = ServiceUtil.getServiceContext().getEquipmentDriverManager().getAllDrivers();
            while(drviers.hasMoreElements()){
                EquipmentDriver d = drviers.nextElement();
                // Only drivers of the requested type whose definition marks them as channel
                // equipment are offered; a driver with no definition is left out rather than
                // dereferenced.
                if(d.getEquipmentType() == eqType && d.getEquipmentDefinition() != null && d.getEquipmentDefinition().isChannelEquipment())//只允许显示通道设备
                    drvierNamesList.add(new KeyValueEntry<String, String>(d.getName(), d.getAlias()));
            }
            //过滤
            String selectDrivers = ServiceUtil.getServiceContext().getConfig().getProperty("show.select.drives");
            // The property is a comma-separated list of driver names; blank items from stray
            // commas or spaces are dropped before matching.
            if(selectDrivers != null && selectDrivers.length() > 0){
                Set<String> set = new HashSet<String>();
                String[] parts = selectDrivers.split(",");
                for(String item : parts){
                    item = item.trim();
                    if(item.length() > 0)
                        set.add(item);
                }

                List<KeyValueEntry<String, String>> newList = null;
                if(!set.isEmpty()){
                    for(KeyValueEntry<String, String> entry : drvierNamesList){
                        if(set.contains(entry.getKey())){//显示
                            if(newList == null)
                                newList = new LinkedList<KeyValueEntry<String,String>>();
                            newList.add(entry);
                        }
                    }
                }

                // The filter applies only when it leaves at least one entry; if the configured
                // names match none of the drivers, the unfiltered list is shown so the page never
                // gets an empty choice.
                if(newList != null && !newList.isEmpty())
                    drvierNamesList = newList;
            }
            request.setAttribute("drvierNamesList", drvierNamesList);
        }
        else if("showAddParamtes".equals(op)){
            CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrName(request.getParameter("driverName"));
            if(driver == null){
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "没有合适的驱动");
                return;
            }
            if(driver != null){
                EquipmentDefinition d = driver.getEquipmentDefinition();
                if(d == null){
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "驱动未定义");
                    return;
                }
                //如果要求挂接到其它设备上,看看有没有主设备
                if(d.getParentDriverNames() != null && d.getParentDriverNames().length != 0){
                    SearchParam parentSearch = new SearchParam().setQueryFields(new String[]{"equipment_no","equipment_name"}).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
                    String driverField = "equipment_driver";
                    // A single parent name uses an equality match and several use repeated IN
                    // values, so the query always carries exactly one condition on the driver
                    // column.
                    if(d.getParentDriverNames().length != 1){
                        for(String parentName : d.getParentDriverNames()){
                            parentSearch.addIN(driverField, parentName);
                        }
                    }else
                        parentSearch.addEQ(driverField, d.getParentDriverNames()[0]);

                    List<CarparkEquipment> peqList = commonDaoService.selectList(parentSearch, CarparkEquipment.class, null);
                    if(peqList == null || peqList.isEmpty()){
                        // No parent equipment exists yet, so the page gets a message naming the
                        // required parent drivers by alias, or a generic one if none of those
                        // names resolve, and renders without parameter fields.
                        List<EquipmentDriver> perseList = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrNames(d.getParentDriverNames());
                        if(perseList != null && !perseList.isEmpty()){
                            StringBuilder sbr = new StringBuilder();
                            for(EquipmentDriver drv : perseList){
                                if(sbr.length() > 0)
                                    sbr.append('\u3001');
                                sbr.append(drv.getAlias());
                            }
                            request.setAttribute("notFoundParentEquipment", "请先添加驱动为【" + sbr.toString() + "】的设备");
                        }else
                            request.setAttribute("notFoundParentEquipment", "没有找到合适的主设备");

                        WebUtil.dispathTemplatePage("carparkEquipment", request, response);
                        return;
                    }else{
                        Map<String, CarparkEquipment> peqMap = new LinkedHashMap<>();
                        // 再查下 peqMap 中哪些主设备没有子设备挂接上去
                        List<String> driverNames = new LinkedList<>();
                        // Child equipment is counted across this driver and every other driver
                        // with the same equipment type and driver type, so a parent already used
                        // by a sibling driver is also treated as occupied.
                        driverNames.add(driver.getName());
                        Enumeration<EquipmentDriver> otherDrivers = ServiceUtil.getServiceContext().getEquipmentDriverManager().getAllDrivers();
                        while(otherDrivers.hasMoreElements()){
                            EquipmentDriver otherDriver = otherDrivers.nextElement();
                            if(otherDriver.getEquipmentType() == driver.getEquipmentType() && !otherDriver.getName().equals(driver.getName())){
                                if(otherDriver.getDriverType() == driver.getDriverType())
                                    driverNames.add(otherDriver.getName());
                            }
                        }
                        SearchParam search = new SearchParam().setQueryFields(new String[]{"parent_equipment_no"})
                                .addEQ("equipment_type", driver.getEquipmentType()).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
                        if(driverNames.size() == 1)
                            search.addEQ("equipment_driver", driverNames.get(0));
                        else
                            search.addINList("equipment_driver", driverNames);

                        // The parent search is built in the same pass that fills peqMap, keyed by
                        // equipment number in query order, so the list shown later keeps the
                        // database order.
                        if(peqList.size() != 1){
                            for(CarparkEquipment e : peqList){
                                peqMap.put(e.getEquipment_no(), e);
                                search.addIN("parent_equipment_no", e.getEquipment_no());
                            }
                        }else{
                            peqMap.put(peqList.get(0).getEquipment_no(), peqList.get(0));
                            search.addEQ("parent_equipment_no", peqList.get(0).getEquipment_no());
                        }

                        List<CarparkEquipment> subList = commonDaoService.selectList(search,
                                CarparkEquipment.class, null);
                        List<CarparkEquipment> pCarparkEquipmentList = null;
                        Map<String, Integer> pCarparkEquipmentCount = null;
                        if(subList != null && !subList.isEmpty()){
                            for(CarparkEquipment  sub : subList){
                                // A parent that already has a child is removed from the choices.
                                // Duplicate child rows for one parent remove it only once; later
                                // removals return null.
                                CarparkEquipment peq = peqMap.remove(sub.getParent_equipment_no());// 删除有子挂接设备的主设备，前端不再显示
                                // For equipment type 10 an occupied parent is remembered and put
                                // back afterwards, so those parents stay selectable even when
                                // already in use.
                                if(peq != null && driver.getEquipmentType() == 10){
                                    if(pCarparkEquipmentList == null){
                                        pCarparkEquipmentList = new LinkedList<>();
                                    }
                                    pCarparkEquipmentList.add(peq);
                                }

                                //从多处挂接到同一个主设备上
                                if(pCarparkEquipmentCount == null){
                                    pCarparkEquipmentCount = new HashMap<>();
                                }
                                Integer prevCount = pCarparkEquipmentCount.get(sub.getParent_equipment_no());
                                if(prevCount == null){
                                    pCarparkEquipmentCount.put(sub.getParent_equipment_no(), 1);
                                }else{
                                    pCarparkEquipmentCount.put(sub.getParent_equipment_no(), prevCount + 1);
                                }
                            }
                        }

                        if(pCarparkEquipmentList != null){
                            for(CarparkEquipment eq : pCarparkEquipmentList){
                                // Re-inserting into the LinkedHashMap puts these parents at the
                                // end, after the unoccupied ones.
                                peqMap.put(eq.getEquipment_no(), eq);//类型为10时，已被挂接的主设备仍返回出来
                            }
                        }

                        // Every parent is occupied and none was restored, so the same "add a
                        // parent first" message is shown as when no parent exists.
                        if(peqMap.isEmpty()){
                            List<EquipmentDriver> perseList = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrNames(d.getParentDriverNames());
                            if(perseList != null && !perseList.isEmpty()){
                                StringBuilder sbr = new StringBuilder();
                                for(EquipmentDriver drv : perseList){
                                    if(sbr.length() > 0)
                                        sbr.append('\u3001');
                                    sbr.append(drv.getAlias());
                                }
                                request.setAttribute("notFoundParentEquipment", "请先添加驱动为【" + sbr.toString() + "】的设备");
                            }else
                                request.setAttribute("notFoundParentEquipment", "没有找到合适的主设备");

                            WebUtil.dispathTemplatePage("carparkEquipment", request, response);
                            return;
                        }else{
                            //找到主设备后，要找到对应的通道
                            search = new SearchParam().setQueryFields(new String[]{"equipment_no","channel_no"}).
                                    addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
                            // Channel links are looked up only for the parents still offered.
                            if(peqMap.size() != 1){
                                for(String pno : peqMap.keySet()){
                                    search.addIN("equipment_no", pno);
                                }
                            }else{
                                search.addEQ("equipment_no", ServiceUtil.getFirstElement(peqMap.keySet()));
                            }
                            List<CarparkChannelEquipment> cheList = commonDaoService.selectList(search, CarparkChannelEquipment.class, null);
                            // Parents without any channel link cannot be shown with a channel, so
                            // this is treated the same as having no parent.
                            if(cheList == null || cheList.isEmpty()){
                                List<EquipmentDriver> perseList = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrNames(d.getParentDriverNames());
                                if(perseList != null && !perseList.isEmpty()){
                                    StringBuilder sbr = new StringBuilder();
                                    for(EquipmentDriver drv : perseList){
                                        if(sbr.length() > 0)
                                            sbr.append('\u3001');
                                        sbr.append(drv.getAlias());
                                    }
                                    request.setAttribute("notFoundParentEquipment", "请先添加驱动为【" + sbr.toString() + "】的设备");
                                }else
                                    request.setAttribute("notFoundParentEquipment", "没有找到合适的主设备");

                                WebUtil.dispathTemplatePage("carparkEquipment", request, response);
                                return;
                            }
                            Map<String, String> eqchannelMap = new LinkedHashMap<String,String>();

                            search = new SearchParam().setQueryFields(new String[]{"channel_no","channel_name"}).
                                    addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
                            for(CarparkChannelEquipment cheq : cheList){
                                // If a parent is linked to several channels, the later row
                                // overwrites the earlier, so each parent maps to one channel.
                                eqchannelMap.put(cheq.getEquipment_no(), cheq.getChannel_no());// 找到 设备 -> 通道

                                // Uses the size of the whole list, not the loop position, so one
                                // link gives an equality match and several give repeated IN
                                // values.
                                if(cheList.size() == 1)
                                    search.addEQ("channel_no", cheq.getChannel_no());//找到通道
                                else
                                    search.addIN("channel_no", cheq.getChannel_no());
                            }
                            List<CarparkChannel> pchannelList = commonDaoService.selectList(search, CarparkChannel.class, null);
                            if(pchannelList == null || pchannelList.isEmpty()){
                                List<EquipmentDriver> perseList = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrNames(d.getParentDriverNames());
                                if(perseList != null && !perseList.isEmpty()){
                                    StringBuilder sbr = new StringBuilder();
                                    for(EquipmentDriver drv : perseList){
                                        if(sbr.length() > 0)
                                            sbr.append('\u3001');
                                        sbr.append(drv.getAlias());
                                    }
                                    request.setAttribute("notFoundParentEquipment", "请先添加驱动为【" + sbr.toString() + "】的设备");
                                }else
                                    request.setAttribute("notFoundParentEquipment", "没有找到合适的主设备");

                                WebUtil.dispathTemplatePage("carparkEquipment", request, response);
                                return;
                            }else{
                                Map<String, String> channelNamesMap = new LinkedHashMap<String,String>();
                                for(CarparkChannel c : pchannelList){
                                    channelNamesMap.put(c.getChannel_no(), c.getChannel_name());
                                }
                                List<KeyValueEntry<String, String>> parentEquipmentList = new ArrayList<>(peqMap.size());
                                for(CarparkEquipment peq : peqMap.values()){
                                    // A parent whose channel has no name row gets the text "null"
                                    // inside the brackets, because string concatenation turns a
                                    // null into that word.
                                    String channelName = channelNamesMap.get(eqchannelMap.get(peq.getEquipment_no()));
                                    String eqName = peq.getEquipment_name() + "【" + channelName + "】";
                                    if(pCarparkEquipmentCount != null){
                                        Integer connectedCount = pCarparkEquipmentCount.get(peq.getEquipment_no());
                                        if(connectedCount != null){//已有挂接
                                            // Appends the number of devices already attached,
                                            // using the type name of the driver being added, e.g.
                                            // "Gate【Lane 1】(已接入2 camera)".
                                            eqName  += "(已接入" + connectedCount + driver.getEquipmentDefinition().getEquipmentTypeName() + ")";
                                        }
                                    }
                                    parentEquipmentList.add(new KeyValueEntry<String, String>(peq.getEquipment_no(), eqName));
                                }
                                request.setAttribute("parentEquipmentList", parentEquipmentList);

                            }
                        }
                    }
                }else{
                    // 普通情况
                    List<CarparkChannel> channelList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"channel_no","channel_name"}).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).setOrerbySql(
                            "channel_name"), CarparkChannel.class, null);
                    request.setAttribute("channelList", channelList);

                    // The multi-channel flag is set only when true; the page treats an absent
                    // attribute as single-channel.
                    if(d.isSupportMultiChannel())
                        request.setAttribute("supportMuti", Boolean.TRUE);

                    if(driver.getEquipmentSearcher() != null)
                        request.setAttribute("canSearchIp", "1");
                }

                // 设备名生成规则：eqTypeName + '01/02/...'
                List<CarparkEquipment> sameTypeList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"equipment_name"}).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("equipment_type", driver.getEquipmentType()), CarparkEquipment.class, null);
                String eqName ;
                if(sameTypeList != null && !sameTypeList.isEmpty()){
                    Set<String> existingNames = new HashSet<String>();
                    for(CarparkEquipment c : sameTypeList)
                        existingNames.add(c.getEquipment_name());
                    String candidateName = null;
                    // Takes the lowest free number from 1 to 9999, zero-padded below 10. For
                    // example, with "Cam01" and "Cam02" taken the result is "Cam03"; numbers from
                    // 10 on are unpadded, as in "Cam10".
                    for(int i = 1; i < 10000; i ++){
                        String candidate;
                        if(i < 10)
                            candidate = d.getEquipmentTypeName() + "0" + i;
                        else
                            candidate = d.getEquipmentTypeName() + i;
                        if(!existingNames.contains(candidate)){
                            candidateName = candidate;
                            break;
                        }
                    }
                    // When all 9999 names are taken, the name field is left empty for the user to
                    // fill in.
                    if(candidateName == null)
                        candidateName = "";

                    eqName = candidateName;
                }else
                    eqName = d.getEquipmentTypeName() + "01";// 初始名字
                request.setAttribute("eqName", eqName);
                // Parameter definitions for the page are set on every successful add path; early
                // returns above skip this step.
                setEqParamToPage(request, d, commonDaoService, carpark_id, project_id);
            }

        }else if("showModify".equals(op)){
            CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();

            String eqNo = request.getParameter("eqNo");
            // A missing or empty equipment number, or one not found in this car park and project,
            // just renders the page without equipment data.
            if(eqNo == null || eqNo.isEmpty()){
                WebUtil.dispathTemplatePage("carparkEquipment", request, response);
                return;
            }

            Map<String, Object> equipmentMap = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class)).addEQ("equipment_no",eqNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
            if(equipmentMap == null){
                WebUtil.dispathTemplatePage("carparkEquipment", request, response);
                return;          
            }
            
            request.setAttribute("equipment",equipmentMap);

            EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrName((String)equipmentMap.get("equipment_driver"));
            // Display-only fields are added to the row map, which the page then reads alongside
            // the database columns.
            equipmentMap.put("driverName", driver.getAlias());

            EquipmentDefinition d = driver.getEquipmentDefinition();
            equipmentMap.put("eqTypeName", d.getEquipmentTypeName());
            //通道选择
            List<CarparkChannel> channelList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"channel_no","channel_name"}).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).setOrerbySql("channel_name"), CarparkChannel.class, null);
            request.setAttribute("channelList", channelList);
            
            if(d.isSupportMultiChannel())
                request.setAttribute("supportMuti", Boolean.TRUE);
            
            if(driver.getEquipmentSearcher() != null){
                request.setAttribute("canSearchIp", "1");
                request.setAttribute("searchIpDriverName", driver.getName());
            }
            List<CarparkChannelEquipment> channelEqList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"channel_no"}).addEQ("equipment_no", eqNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkChannelEquipment.class, null);
            // Channels already linked to this equipment are marked so the page can pre-check them.
            Map<String, Object> selectedchMap = new HashMap<>();
            if(channelEqList != null &&  !channelEqList.isEmpty()){
                for(CarparkChannelEquipment e : channelEqList){
                    selectedchMap.put(e.getChannel_no(), Boolean.TRUE);
                }
            }
            request.setAttribute("selectedChannelMap", selectedchMap);
            
            String parent_equipment_no = (String)equipmentMap.get("parent_equipment_no");
            // For child equipment, the parent's channels are passed on as a comma-separated list
            // in channel-number order, so the page can restrict the channel choice to them.
            if(parent_equipment_no != null && parent_equipment_no.length() > 0){
               List<CarparkChannelEquipment> notChangechannelEqList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"channel_no"}).addEQ("equipment_no", parent_equipment_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).setOrerbySql("channel_no"), CarparkChannelEquipment.class, null);
               if(notChangechannelEqList != null && !notChangechannelEqList.isEmpty()){
                   StringBuilder sbr = new StringBuilder();
                   for(CarparkChannelEquipment cheq : notChangechannelEqList){
                       if(sbr.length() > 0)
                           sbr.append(',');
                       sbr.append(cheq.getChannel_no());
                   }
                   request.setAttribute("mustOneChannelNos", sbr.toString());
               }
               
               CarparkEquipment parentEquipment = commonDaoService.selectOne(new SearchParam().setQueryFields(new String[]{"equipment_name"}).addEQ("equipment_no", parent_equipment_no).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkEquipment.class);
               if(parentEquipment != null){
                   request.setAttribute("parentEqName", parentEquipment.getEquipment_name());
               }
            }
            
            setEqParamToPage(request, d, commonDaoService, carpark_id, project_id);

            List<CarparkEquipmentConfig> configList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"config_key","config_value"}).addEQ("equipment_no", eqNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkEquipmentConfig.class, null);
            Map<String, String> dbconfigMap = new HashMap<>();
            if(configList != null && !configList.isEmpty()){
                String secretKeySuffix = "_secret_key";
                for(CarparkEquipmentConfig c : configList){
                    // Values of keys ending in "_secret_key" are never sent back as stored. They
                    // are decompressed only to learn their length and returned as the same number
                    // of '*' characters; a value that cannot be decoded becomes empty.
                    if(c.getConfig_key() != null && c.getConfig_key().endsWith(secretKeySuffix)){//秘钥取出来
                        try{
                            // An empty stored secret stays empty instead of producing a
                            // zero-length mask through decompression.
                            if(c.getConfig_value() == null || c.getConfig_value().length() == 0){
                                dbconfigMap.put(c.getConfig_key(), "");
                            }else{
                                String plainValue = new String(BytesTool.unCompress(c.getConfig_value()), "UTF-8");
                                //返回前端时用*号掩盖
                                char maskChar = '*';
                                StringBuilder sbr = new StringBuilder(plainValue.length());
                                for(int i = 0; i < plainValue.length(); i ++)
                                    sbr.append(maskChar);
                                dbconfigMap.put(c.getConfig_key(), sbr.toString());
                            }
                        }catch(Exception ex){
                            dbconfigMap.put(c.getConfig_key(), "");
                        }
                    }else{
                        dbconfigMap.put(c.getConfig_key(), c.getConfig_value());
                    }
                }
            }
            
            // Defaults fill in only parameters with no stored row; a stored value, even an empty
            // one, is never overwritten. Parameters without a non-empty default stay absent.
            List<EquipmentParameter> list = d.getParameterDefinition();//补上缺失的
            if(list != null && !list.isEmpty()){
                for(EquipmentParameter e : list){
                    String defaultV = e.getParameterDefaultValue();
                    if(defaultV != null && defaultV.length() > 0){
                    	if(!dbconfigMap.containsKey(e.getParameterName()))
                    		dbconfigMap.put(e.getParameterName(), defaultV);
                    }
                }
            }

            request.setAttribute("dbconfigMap", dbconfigMap);
        }
    
        // Every branch that does not return early, including an unknown or missing op, ends by
        // rendering the same template.
        WebUtil.dispathTemplatePage("carparkEquipment", request, response);

    }
}
