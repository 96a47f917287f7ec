/*
 * Web actions for the entry/exit channel settings screen: one renders the page, and three add,
 * delete or update a channel and reply with JSON through WebUtil.printFinshJson. Every handler
 * scopes its queries by the carpark and project ids from the service context. Each write handler
 * checks its input first and returns a code-1 message on the first problem. It then does all its
 * database writes and an operation-log entry in one SqlSession, committing at the end and rolling
 * back and rethrowing on any exception. Add and update both parse area links from
 * "areaNo,direction;…" pairs whose direction must be 0 or 1.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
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
 * 出入通道设置
 * 
 * 
 */
@Action("/manage")
public class CarparkChannelSettingAction {
	
	/**
	 * 出入通道设置首页
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@Permission("系统设置-基础设置-出入通道设置(查询)")
	@LeftMenu(name = "出入通道设置", parent_name = "基础设置", order = 112)
	@Path("/showCarparkChannel.action")
	public void showCarparkChannel(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Builds the settings page from the area-to-channel relations returned by the basic
		// settings service, where each channel is paired with an integer that is passed through to
		// channelAreaMap.
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
				.getServiceContext().getService(BasicSettingService.class);
		Map<CarparkArea, List<KeyValueEntry<CarparkChannel, Integer>>> areaChannelRelationsByArea = basicSettingService
				.getAreaChannelRelations(carpark_id, project_id,
						commonDaoService);
		// With no relations at all, the page is rendered without areas, hosts or a selected
		// channel.
		if (areaChannelRelationsByArea == null
				|| areaChannelRelationsByArea.isEmpty()) {
			WebUtil.showMainContentWithHead("出入通道设置", "carparkChannel", request,
					response);
			return;
		}
		// 给页面 的区域 数据
		List<CarparkArea> areaList = new ArrayList<CarparkArea>(
				areaChannelRelationsByArea.size());
		// Keyed by area_no so the page can find the channels of an area; areaList keeps the
		// iteration order of the returned map.
		Map<String, List<KeyValueEntry<CarparkChannel, Integer>>> areaChannelRelationsMap = new HashMap<String, List<KeyValueEntry<CarparkChannel, Integer>>>();
		for (Map.Entry<CarparkArea, List<KeyValueEntry<CarparkChannel, Integer>>> e : areaChannelRelationsByArea
				.entrySet()) {
			areaList.add(e.getKey());
			areaChannelRelationsMap.put(e.getKey().getArea_no(), e.getValue());
		}
		request.setAttribute("areaList", areaList);
		request.setAttribute("areaChannelRelationsMap",
				areaChannelRelationsMap);

		// 默认显示 的 通道
		CarparkChannel firstShowChannel = null;
		// The default channel is the first non-null channel in map iteration order; the second
		// break stops the outer loop once one is found.
		for (List<KeyValueEntry<CarparkChannel, Integer>> list : areaChannelRelationsByArea
				.values()) {
			if (list != null && !list.isEmpty()) {
				for (KeyValueEntry<CarparkChannel, Integer> c : list) {
					if (c.getKey() != null) {
						firstShowChannel = c.getKey();
						break;
					}
				}
			}
			if (firstShowChannel != null)
				break;
		}

		// 获取所有主机
		List<CarparkHost> hostList = commonDaoService.selectList(new SearchParam().addINList("host_use", new Object[] { 1, 3 }).addEQ("carpark_id",
				carpark_id).addEQ("project_id", project_id), CarparkHost.class,
				null);
		// hostList holds the hosts with host_use 1 or 3 for this carpark and project, and it is
		// only exposed when non-empty.
		if (hostList != null && !hostList.isEmpty()) {
			request.setAttribute("hostList", hostList);
		}
		// Areas exist but none has a channel, so the page is rendered without a selected channel.
		if (firstShowChannel == null) {
			WebUtil.showMainContentWithHead("出入通道设置", "carparkChannel", request,
					response);
			return;
		}
		// 获取URL 请求的 要 显示的 通道
		CarparkChannel channel = null;
		// The optional channelNo parameter selects the channel to show; an empty value or a number
		// found in no area falls back to firstShowChannel below.
		String selectChannelNo = request.getParameter("channelNo");
		if (selectChannelNo != null && selectChannelNo.length() > 0) {
			for (List<KeyValueEntry<CarparkChannel, Integer>> list : areaChannelRelationsByArea
					.values()) {
				if (list != null && !list.isEmpty()) {
					for (KeyValueEntry<CarparkChannel, Integer> c : list) {
						if (c.getKey() != null) {
							if (selectChannelNo.equals(c.getKey()
									.getChannel_no())) {
								channel = c.getKey();
								break;
							}
						}
					}
				}
				if (channel != null)
					break;
			}
		}
		if (channel == null) {
			channel = firstShowChannel;
		}
		request.setAttribute("channel", channel);

		// 设置 显示频道所属 区域 map
		Map<String, KeyValueEntry<String, Integer>> channelAreaMap = new LinkedHashMap<String, KeyValueEntry<String, Integer>>();
		// Lists every area that contains the shown channel as area_no → (area_name, paired
		// integer); LinkedHashMap keeps the order of the relation map.
		for (Map.Entry<CarparkArea, List<KeyValueEntry<CarparkChannel, Integer>>> e : areaChannelRelationsByArea
				.entrySet()) {
			for (KeyValueEntry<CarparkChannel, Integer> m : e.getValue()) {
				if (m.getKey().getChannel_no()
						.equals(channel.getChannel_no())) {
					KeyValueEntry<String, Integer> x = new KeyValueEntry<String, Integer>(
							e.getKey().getArea_name(), m.getValue());
					channelAreaMap.put(e.getKey().getArea_no(), x);
				}
			}
		}

		// Matches the channel's managing and secondary host numbers against hostList; if several
		// hosts share a number, the last match wins.
		CarparkHost managerHost = null;
		CarparkHost slaveManagerHost = null;// 次级通道管理主机
		if (hostList != null && !hostList.isEmpty()) {
			for (CarparkHost h : hostList) {

				// 设置通道管理主机
				if (channel.getManaged_host_no() != null
						&& channel.getManaged_host_no().length() > 0
						&& h.getHost_no().equals(channel.getManaged_host_no())) {
					managerHost = h;
				}
				// 设置通道次级管理主机
				if (channel.getSlave_managed_host_no() != null
						&& channel.getSlave_managed_host_no().length() > 0
						&& h.getHost_no().equals(
								channel.getSlave_managed_host_no())) {
					slaveManagerHost = h;
				}

			}
		} 
		if(managerHost!=null){//当前通道默认管理主机
			request.setAttribute("managerHost", managerHost); 
		}
		// Joins the host names with type labels, e.g. manager "H1" of type 1 and secondary "H2" of
		// type 3 give "H1(电脑)、H2(控制卡)"; for the secondary host, any type other than 1 is labelled
		// 控制卡.
		StringBuilder svB = new StringBuilder(64); 
		if (managerHost != null) { //设置通道管理主机
			svB.append(managerHost.getHost_name());
			if(managerHost.getHost_type().intValue()==1){
				svB.append("(电脑)");
			}else if(managerHost.getHost_type().intValue()==3){
				svB.append("(控制卡)");
			}
		}
		if (slaveManagerHost != null) { //设置通道次级管理主机
			
			if(svB.length()>0){
				svB.append('、');
			}
			svB.append(slaveManagerHost.getHost_name());
			if(slaveManagerHost.getHost_type().intValue()==1){
				svB.append("(电脑)");
			}else{
				svB.append("(控制卡)");
			}
		}
		// Only set when at least one of the two hosts was found.
		if(svB.length()>0){
			request.setAttribute("managerHostsName", svB.toString());
		}
		request.setAttribute("channelAreaMap", channelAreaMap);
		WebUtil.showMainContentWithHead("出入通道设置", "carparkChannel", request,
				response);
	}

	/**
	 * 新增出入通道
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@WritePermission
	@Permission("系统设置-基础设置-出入通道设置-新增出入通道")
	@Path("/addCarparkChannel.action")
	public void addCarparkChannel(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Adds a channel, its area links and its default equipment, then answers with the new
		// channel number.
		String channel_name = request.getParameter("channel_name");
		String channel_type_str = request.getParameter("channel_type");
		String channel_mode_str = request.getParameter("channel_mode");
		String ra_areaNos = request.getParameter("ra_areaNos");
		String manageHostNo = request.getParameter("manageHostNo");// 默认管理主机
		// A missing manageHostNo becomes an empty string, so the channel is stored with an empty
		// managed_host_no after trimming.
		if (manageHostNo == null) {
			manageHostNo = "";
		}
		if (channel_name == null
				|| (channel_name = channel_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "通道名称不能为空!", response);
			return;
		}
		// The limit counts UTF-8 bytes, not characters: 15 CJK characters at 3 bytes each are
		// exactly 45 and pass, while 16 are rejected.
		if (channel_name.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "通道名称太长!", response);
			return;
		}
		Integer channel_type;
		// A missing parameter throws a NullPointerException on trim inside the try, so it gets the
		// same message as a non-numeric value.
		try {
			channel_type = Integer.valueOf(channel_type_str.trim());
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "请选择通道类型!", response);
			return;
		}
		Integer channel_mode;
		try {
			channel_mode = Integer.valueOf(channel_mode_str.trim());
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "请选择值守模式!", response);
			return;
		}
		if (ra_areaNos == null || (ra_areaNos = ra_areaNos.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "请选择所属区域!", response);
			return;
		}
		// 检查数据库内 同名车场通道是否存在
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);

		// Channel names must be unique within the carpark and project.
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkChannel.class))
				.addEQ("channel_name", channel_name).addEQ("carpark_id", carpark_id).addEQ(
						"project_id", project_id));
		if (count > 0) {
			WebUtil.printFinshJson(1, "通道名称[" + channel_name + "]，已经存在!",
					response);
			return;
		}
		// 检查所属区域信息

		List<CarparkChannelArea> addChannelAreaList = new LinkedList<CarparkChannelArea>();
		// For example "A1,0;A2,1" gives area A1 with direction 0 and A2 with direction 1. A pair
		// without a comma, a non-numeric direction, or a direction other than 0 or 1 throws, and
		// the whole request is rejected. Repeated areas are kept as separate links.
		try {
			String[] values = ra_areaNos.split(";");
			for (String s : values) {
				String[] ss = s.split(",");
				CarparkChannelArea o = new CarparkChannelArea();
				o.setArea_no(ss[0]);
				o.setChannel_direction(Integer.valueOf(ss[1]));
				if (o.getChannel_direction() != 0 && o.getChannel_direction() != 1) {
					throw new Exception();
				}
				o.setCarpark_id(carpark_id);
				o.setProject_id(project_id);
				addChannelAreaList.add(o);
			}
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "请选择所属区域数据错误!", response);
			return;
		}
		// Reached for input such as ";", which split turns into an empty array, so the loop adds
		// nothing.
		if (addChannelAreaList.isEmpty()) {
			WebUtil.printFinshJson(1, "请选择所属区域和其方向!", response);
			return;
		}

		BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
				.getServiceContext().getService(BasicSettingService.class);
		// The channel number is fetched outside the transaction that follows and stored on the new
		// channel.
		int channelNumber = basicSettingService.getChannelNumber(carpark_id,
				project_id, commonDaoService);
		int insertCount = 0;
		CarparkChannel channel = new CarparkChannel();
		// Everything up to the commit shares this session, so a failure in any insert or in the
		// log leaves no partial channel behind.
		SqlSession session = commonDaoService.openSqlSession();
		try {

			// 执行新增 逻辑
			channel.setId(commonDaoService.getSequece("ck_common_seq"));
			channel.setCarpark_id(carpark_id);
			channel.setChannel_mode(channel_mode);
			channel.setChannel_name(channel_name);
			channel.setChannel_no("C" + channel.getId());
			channel.setChannel_number(channelNumber);
			channel.setChannel_type(channel_type);
			channel.setCreated_time(WebUtil.getNow());
			channel.setDisable(0);
			channel.setLast_updated_time(channel.getCreated_time());
			channel.setManaged_host_no(manageHostNo.trim());
			channel.setProject_id(project_id);
			insertCount = commonDaoService.insert(session, channel);
			// 插入通道区域关联
			for (CarparkChannelArea ca : addChannelAreaList) {
				ca.setChannel_no(channel.getChannel_no());
				ca.setId(commonDaoService.getSequece("ck_common_seq"));
				ca.setLast_updated_time(channel.getCreated_time());
				commonDaoService.insert(session, ca);
			}
			// The local host's IP is looked up in the cached hosts map by the local host number
			// and handed to the default equipment insert.
			String basicIp = ServiceUtil.getServiceContext().getDBConfigCache()
					.getHostsMap()
					.get(ServiceUtil.getServiceContext().getLocalHostNo())
					.getHost_ip();
			// 插入默认设备数据

			basicSettingService.insertDefaultChannelEquipments(carpark_id,
					project_id, channel.getChannel_no(), commonDaoService,
					session, basicIp, null);
			StringBuilder op_des=new StringBuilder(128);
			op_des.append("新增车场通道:").append(channel.getChannel_name());
			WebUtil.insertCarparkOperationLog(session, request, Constants.LOG_OP_CAT_4,Constants.LOG_OP_TYPE_CAT_4_1,op_des.toString());
			// Commit happens only after the channel, its area links, default equipment and log
			// entry have all been written.
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		// On success the JSON message carries the new channel number instead of a text.
		if (insertCount > 0)
			WebUtil.printFinshJson(0, channel.getChannel_no(), response);
		else
			WebUtil.printFinshJson(2, "数据保存失败!", response);

	}

	/**
	 * 删除车场通道
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@WritePermission
	@Permission("系统设置-基础设置-出入通道设置-删除出入通道")
	@Path("/delCarparkChannel.action")
	public void delCarparkChannel(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Deletes a channel together with its equipment and every row that refers to it.
		String channelNo = request.getParameter("channelNo");
		if (channelNo == null || (channelNo = channelNo.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "缺少通道编号!", response);
			return;
		}

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		// 检查车场通道是否存在
		CarparkChannel channel = (CarparkChannel) commonDaoService.selectOne(
				new SearchParam().addEQ("channel_no", channelNo).addEQ(
						"carpark_id", carpark_id), CarparkChannel.class);
		// An unknown channel is answered as a success, so deleting the same channel twice does not
		// report an error.
		if (channel == null) {
			WebUtil.printFinshJson(0, "操作成功", response);
			return;
		}
		SqlSession session = commonDaoService.openSqlSession();
		try {
			// The linked equipment is read inside the same session that deletes it.
			List<CarparkChannelEquipment> channelEqList = commonDaoService
					.selectList(session, new SearchParam().addEQ("channel_no",
							channelNo).addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id),
							CarparkChannelEquipment.class, null);
			// The set removes repeated equipment numbers before they are used in the IN lists.
			Set<String> eqNos = new HashSet<String>();
			if (channelEqList != null && !channelEqList.isEmpty()) {

				for (CarparkChannelEquipment eqs : channelEqList) {
					eqNos.add(eqs.getEquipment_no());
				}
			}
			// Equipment, equipment config and channel-equipment rows are only deleted when the
			// channel has linked equipment; the area links, the channel, its strategies and
			// pass-permission rows below are deleted in every case.
			if (!eqNos.isEmpty()) {
				// 删除 所关联 的 设备
				commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkEquipment.class)).addINList("equipment_no", eqNos).addEQ(
								"carpark_id", carpark_id).addEQ("project_id",
								project_id));
				// 删除关联设备配置
				commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkEquipmentConfig.class)).addINList("equipment_no", eqNos).addEQ(
								"carpark_id", carpark_id).addEQ("project_id",
								project_id));
				// 删除关联的 通道配置
				commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkChannelEquipment.class)).addEQ("channel_no", channelNo)
						.addEQ("carpark_id", carpark_id).addEQ("project_id",
								project_id));
			}

			// 删除关联的 通道区域关联
			commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkChannelArea.class)).addEQ("channel_no", channelNo).addEQ("carpark_id",
							carpark_id).addEQ("project_id", project_id));
			// 删除 通道本身 在数据库 记录
			commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkChannel.class)).addEQ("channel_no", channelNo).addEQ("carpark_id",
							carpark_id).addEQ("project_id", project_id));
			// 删除该通道的车场策略

			commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkStrategy.class)).addEQ("channel_no", channelNo).addEQ("carpark_id",
							carpark_id).addEQ("project_id", project_id));
			// 删除 通道-》通行权限_车场_人员记录
			commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkPassPermissionChannel.class)).addEQ("channel_no", channelNo).addEQ(
							"carpark_id", carpark_id).addEQ("project_id",
							project_id));
			// The log entry is written in the same transaction, so it is rolled back together with
			// a failed deletion.
			StringBuilder op_des=new StringBuilder(128);
			op_des.append("删除车场通道:").append(channel.getChannel_name()).append("以及其下的设备");
			WebUtil.insertCarparkOperationLog(session, request, Constants.LOG_OP_CAT_4,Constants.LOG_OP_TYPE_CAT_4_3,op_des.toString());
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		// Only reached after a successful commit, because exceptions are rethrown above.
		WebUtil.printFinshJson(0, "操作成功!", response);

	}

	/**
	 * 修改车场通道
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@WritePermission
	@Permission("系统设置-基础设置-出入通道设置-修改出入通道")
	@Path("/updateCarparkChannel.action")
	public void updateCarparkChannel(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Updates a channel's fields and brings its area links into line with the request,
		// touching only what changed.
		String channel_name = request.getParameter("channel_name");
		String channel_type_str = request.getParameter("channel_type");
		String channel_mode_str = request.getParameter("channel_mode");
		String ra_areaNos = request.getParameter("ra_areaNos");
		String manageHostNo = request.getParameter("manageHostNo");// 默认管理主机

		String id = request.getParameter("id");
		Long channelId;
		// A missing id makes Long.valueOf throw a NumberFormatException, which is answered as an
		// invalid id.
		try {
			channelId = Long.valueOf(id);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "无效id!", response);
			return;
		}
		String channelNo = request.getParameter("channelNo");
		if (channelNo == null || (channelNo = channelNo.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "缺少通道编号", response);
			return;
		}
		// An empty manageHostNo means the channel has no managing host; see the host comparison
		// further down.
		if (manageHostNo == null) {
			manageHostNo = "";
		}
		manageHostNo = manageHostNo.trim();

		if (channel_name == null
				|| (channel_name = channel_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "通道名称不能为空!", response);
			return;
		}
		if (channel_name.getBytes("UTF-8").length > 45) {
			WebUtil.printFinshJson(1, "通道名称太长!", response);
			return;
		}

		Integer channel_type;
		try {
			channel_type = Integer.valueOf(channel_type_str.trim());
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "请选择通道类型!", response);
			return;
		}
		Integer channel_mode;
		try {
			channel_mode = Integer.valueOf(channel_mode_str.trim());
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "请选择值守模式!", response);
			return;
		}
		if (ra_areaNos == null || (ra_areaNos = ra_areaNos.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "请选择所属区域!", response);
			return;
		}
		// 检查数据库内 同名车场通道是否存在
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		// 查询出  当前通道
		CarparkChannel oldChannel = (CarparkChannel) commonDaoService.selectOne(new SearchParam().addEQ("id", channelId)
						.addEQ("carpark_id", carpark_id).addEQ("project_id",
								project_id), CarparkChannel.class);
		// The channel row is found by id, while the area links below use the channelNo parameter
		// exactly as given.
		if (oldChannel == null) {
			WebUtil.printFinshJson(1, "通道不存在! 可能已被删除", response);
			return;
		}
		// Uniqueness is only checked when the name changed, and the channel's own id is excluded
		// from the count.
		if (!channel_name.equals(oldChannel.getChannel_name())) {// 比对名称是否修改 过
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkChannel.class)).addNotEQ("id",
							channelId).addEQ("channel_name", channel_name)
							.addEQ("carpark_id", carpark_id).addEQ(
									"project_id", project_id));
			if (count > 0) {
				WebUtil.printFinshJson(1, "通道名称[" + channel_name + "]，已经存在!",
						response);
				return;
			}
		}
		// 检查所属区域信息

		List<CarparkChannelArea> gChannelAreaList = new LinkedList<CarparkChannelArea>();
		// Same parsing as in addCarparkChannel, but channel_no is set here so each link's key
		// matches the keys of exitMap.
		try {
			String[] values = ra_areaNos.split(";");
			for (String s : values) {
				String[] ss = s.split(",");
				CarparkChannelArea o = new CarparkChannelArea();
				o.setArea_no(ss[0]);
				o.setChannel_no(channelNo);
				o.setChannel_direction(Integer.valueOf(ss[1]));
				if (o.getChannel_direction() != 0 && o.getChannel_direction() != 1) {
					throw new Exception();
				}
				o.setCarpark_id(carpark_id);
				o.setProject_id(project_id);
				gChannelAreaList.add(o);
			}
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "请选择所属区域数据错误!", response);
			return;
		}
		if (gChannelAreaList.isEmpty()) {
			WebUtil.printFinshJson(1, "请选择所属区域和其方向!", response);
			return;
		}

		// 比对 通道区域关联数据
		List<CarparkChannelArea> oldCarparkChannelAreaList = commonDaoService.selectList(new SearchParam().addEQ("channel_no", channelNo)
						.addEQ("carpark_id", carpark_id).addEQ("project_id",
								project_id), CarparkChannelArea.class, null);

		// Existing links keyed "channelNo,areaNo". Matches are removed in the loop, so the entries
		// left afterwards are links the request dropped, and they are deleted later. Example: old
		// {A1 dir 0, A2 dir 1} and request "A1,1;A3,0" put A1 in modifyList, A3 in addList, and
		// leave A2 to be deleted.
		Map<String, CarparkChannelArea> exitMap = new HashMap<String, CarparkChannelArea>();
		if (oldCarparkChannelAreaList != null
				&& !oldCarparkChannelAreaList.isEmpty()) {
			for (CarparkChannelArea a : oldCarparkChannelAreaList) {
				exitMap.put(a.getChannel_no() + "," + a.getArea_no(), a);
			}
		}
		List<CarparkChannelArea> addList = new LinkedList<CarparkChannelArea>();
		List<CarparkChannelArea> modifyList = new LinkedList<CarparkChannelArea>();
		boolean upateDir = false;// 判断是否有方向的修改
		// If an area is repeated in the request, its second occurrence no longer finds a map entry
		// and is added as a new link.
		for (CarparkChannelArea charea : gChannelAreaList) {
			// 相同的 不会产生更新
			CarparkChannelArea oldx = exitMap.remove(charea.getChannel_no()
					+ "," + charea.getArea_no());
			if (oldx == null) {// 表示 区域或通道 找 不到对应的数据 关联数据 ，需要添加此条数据
				addList.add(charea);
				continue;
			}
			// A link with the same direction needs no write; a stored null direction always counts
			// as changed.
			if (oldx.getChannel_direction() != null
					&& oldx.getChannel_direction().intValue() == charea.getChannel_direction().intValue()) {
				continue;
			}
			// Carries only the id and the new direction (plus the time later) for the update by
			// primary key.
			CarparkChannelArea m = new CarparkChannelArea();
			m.setId(oldx.getId());
			m.setChannel_direction(charea.getChannel_direction());
			modifyList.add(m);
			upateDir = true;
		}

		// 开始更新通道数据
		Date now = WebUtil.getNow();
		// updateP collects only the columns that differ from the stored channel, and op_des builds
		// the matching log text.
		CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkChannel.class));
		StringBuilder op_des=new StringBuilder(128);
		if (!channel_name.equals(oldChannel.getChannel_name())) {
			updateP.addUpdate("channel_name", channel_name);
			op_des.append("将通道名:").append(oldChannel.getChannel_name()).append("更改为:").append(channel_name);
		}else{
			op_des.append("修改通道:").append(channel_name);
		}
		if (oldChannel.getChannel_mode() == null
				|| oldChannel.getChannel_mode().intValue() != channel_mode
						.intValue()) {
			updateP.addUpdate("channel_mode", channel_mode);
			// Log text: mode 1 is logged as 无人值守, any other mode as 有人值守; type 0 as 车通道, any other
			// type as 其它通道.
			op_des.append(";更改值守模式为:").append(channel_mode.intValue()==1? "无人值守":"有人值守");
		}
		if (oldChannel.getChannel_type() == null
				|| oldChannel.getChannel_type().intValue() != channel_type
						.intValue()) {
			updateP.addUpdate("channel_type", channel_type);
			op_des.append(";更改通道类型为:").append(channel_type.intValue()==0? "车通道":"其它通道");
		}

		// Assigns a host when none was set, reassigns when the number differs, and clears the
		// column to an empty string when the request sends none; an equal number causes no update.
		if (manageHostNo.length() > 0) {
			if (oldChannel.getManaged_host_no() == null
					|| oldChannel.getManaged_host_no().length() == 0) {// 设置
																		// 默认管理主机
				updateP.addUpdate("managed_host_no", manageHostNo);
				op_des.append(";分配了管理主机");
			} else if (!manageHostNo.equals(oldChannel.getManaged_host_no())) {//重新分配了主机
				updateP.addUpdate("managed_host_no", manageHostNo);
				op_des.append(";重新分配了管理主机");
			}
		} else if (oldChannel.getManaged_host_no() != null
				&& oldChannel.getManaged_host_no().length() > 0) {// 解除
																	// 默认管理主机
			updateP.addUpdate("managed_host_no", manageHostNo);
			op_des.append(";与管理主机解除了绑定");
		}

		if(upateDir){
			op_des.append(";修改了通道出入方向");
		}
		if(!addList.isEmpty()||!exitMap.isEmpty()){
			op_des.append(";修改了与场区的关系");
		}
		// With no changed column the channel update is dropped; otherwise the timestamp and the
		// carpark/id conditions are added so only this row is written.
		if (updateP.getUpdateKeyValues() == null
				|| updateP.getUpdateKeyValues().isEmpty())
			updateP = null;
		else {
			updateP.addUpdate("last_updated_time", now);
			updateP.addEQ("carpark_id", carpark_id);
			updateP.addEQ("id", oldChannel.getId());
		}
		// When nothing changed at all, success is returned without opening a session or writing a
		// log entry.
		if (updateP == null && modifyList.isEmpty() && addList.isEmpty()
				&& exitMap.isEmpty()) {
			WebUtil.printFinshJson(0, "操作成功", response);
			return;
		}
		// Channel update, link inserts, direction changes, link deletions and the log entry commit
		// or roll back together.
		SqlSession session = commonDaoService.openSqlSession();
		try {
			if (updateP != null)
				commonDaoService.update(session, updateP);
			// 插入不同的 区域 关联
			if (!addList.isEmpty()) {
				for (CarparkChannelArea ca : addList) {
					ca.setId(commonDaoService.getSequece("ck_common_seq"));
					ca.setLast_updated_time(now);
					commonDaoService.insert(session, ca);
				}
			}
			// 修改原有的 关联 方向
			if (!modifyList.isEmpty()) {
				for (CarparkChannelArea ca : modifyList) {
					ca.setLast_updated_time(now);
					commonDaoService.updateByPrimeryKey(session, ca);
				}
			}
			// 删除 不用 的 区域 关联
			if (!exitMap.isEmpty()) {
				// Collects the ids of the dropped links; a single id is deleted with an equality
				// condition, several with an IN list.
				Object[] ids = new Object[exitMap.size()];
				int ins = 0;
				for (CarparkChannelArea a : exitMap.values()) {
					ids[ins++] = a.getId();
				}
				SearchParam delParam = new SearchParam(commonDaoService.getTableName(CarparkChannelArea.class));
				if (ids.length == 1) {
					delParam.addEQ("id", ids[0]);
				} else {
					delParam.addINList("id", ids);
				}
				commonDaoService.delete(session, delParam);
			}
			// The log entry is written last, just before the commit, so it is only kept if all
			// preceding writes succeed.
			WebUtil.insertCarparkOperationLog(session, request, Constants.LOG_OP_CAT_4,Constants.LOG_OP_TYPE_CAT_4_2,op_des.toString());
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		WebUtil.printFinshJson(0, "操作成功", response);

	}

}
