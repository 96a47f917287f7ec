package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelEquipment;
import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.equipment.EquipmentDefinition;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.ibatis.session.SqlSession;

@Action("/manage")
public class CarparkEquipmentSettingAction {
	
	@WritePermission
	@Permission(value = "系统设置-基础设置-通道设备设置-新增设备")
	@Path("/addCarparkEquipment.action")
	public void addCarparkEquipment (final HttpServletRequest request, 
			final HttpServletResponse response) throws Exception {
		final String equipment_driver = request.getParameter("equipment_driver");
		if (equipment_driver == null || equipment_driver.length() == 0) {
			WebUtil.printFinshJson(1, "请选择驱动", response);
			return;
		}
	
		EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrName(equipment_driver);
		if (driver == null) {
			WebUtil.printFinshJson(1, "无效驱动", response);
			return;
		}
		
		final String equipment_type_str = request.getParameter("equipment_type");
		if (equipment_type_str == null || equipment_type_str.length() == 0) {
			WebUtil.printFinshJson(1, "请选择设备类型", response);
			return;
		}
		final int equipment_type;
		try {
			equipment_type = Integer.parseInt(equipment_type_str);
		} catch (Exception e) {
			WebUtil.printFinshJson(1, "无效设备类型", response);
			return;
		}
			
		// The posted type must equal the driver's own type. The stored type is then taken from the
		// driver.
		if (equipment_type != driver.getEquipmentType()) {
			WebUtil.printFinshJson(1, "驱动与设备类型不匹配", response);
			return;
		}
		EquipmentDefinition definition = driver.getEquipmentDefinition();
		if (definition == null) {
			WebUtil.printFinshJson(1, "驱动错误", response);
			return;
		}
		if (!definition.isChannelEquipment()) {
			WebUtil.printFinshJson(1, "暂时无法添加不是通道设备的驱动!", response);
			return;
		}
		//设备用途设置
		int equipment_use ;
		{
			String _equipment_use = request.getParameter("equipment_use");
			if (_equipment_use == null || _equipment_use.length() <=0) {
				equipment_use = definition.getDefaultUse();
			} else {
				try {
					equipment_use =  Integer.parseInt(_equipment_use);
					Map<Integer, String> umap = definition.getUseMap();
					if (umap == null || umap.isEmpty()) {
						equipment_use = definition.getDefaultUse();
					} else {
						if (!umap.containsKey(equipment_use)) {
							equipment_use = definition.getDefaultUse();
						}
					}
				} catch (Exception e) {
					equipment_use = definition.getDefaultUse();
				}
			}
		}
		
		final String equipment_name = request.getParameter("equipment_name");
		if (equipment_name == null || equipment_name.trim().length() == 0) {
			WebUtil.printFinshJson(1, "请输入设备名称", response);
			return;
		}
		final CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		final Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		final Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		final String _secret_key = "_secret_key";
		final String eqparms = request.getParameter("eqparms");
		List<CarparkEquipmentConfig> configList = null;
		final BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		Map<String, String> eqIpSet = null; //ip-eqNo
		if (eqparms != null && eqparms.length() > 0) {
			// Entries are separated by ";__;__;" and each key and value by ",__,__,". Blank
			// entries are skipped, and so are entries whose key is empty once trimmed.
			final String [] paramKeyValues = eqparms.split(";__;__;");
			for (int i = 0 ; i < paramKeyValues.length ; i++) {
				final String keyvalue = paramKeyValues[i].trim();
				if (keyvalue.length() == 0) {
					continue;
				}
				final String [] entry = keyvalue.split(",__,__,");
				// An entry with no ",__,__," separator is dropped without an error. Any parts
				// after the second one are ignored.
				if (entry.length >= 2) {
					String key =  entry[0].trim();
					String value = entry[1].trim();
					if (key.length() == 0) {
						continue;
					}
					if (value == null) {
						value = "";
					}
					
					// An "ip" value must be non-empty. It must not match any equipment IP or host
					// IP in this carpark and project.
					if (key.equals("ip")) {
						if (value.length() == 0) {
							WebUtil.printFinshJson(1, "请输入IP地址", response);
							return;
						}
						// The IP map is loaded only once, on the first "ip" entry. Later entries
						// in the same request reuse it.
						if (eqIpSet == null) {
							eqIpSet = basicSettingService.getAllEquipmentIpSetMap(carpark_id, project_id, commonDaoService);
						}
						if (eqIpSet.containsKey(value)) {
							//车场设备存在该IP
							final String equipment_no = eqIpSet.get(value) ;
							String eqName = "与设备";
							// The equipment number mapped to a conflicting IP is used only to add
							// the equipment's name to the message. If no name is found, the
							// message has no name in it.
							if (equipment_no != null && equipment_no.length() > 0) {
								CarparkEquipment eq = (CarparkEquipment) commonDaoService.selectOne(new SearchParam()
									.setQueryFields("equipment_name")
									.addEQ("carpark_id", carpark_id)
									.addEQ("project_id", project_id)
								.addEQ("equipment_no", equipment_no), CarparkEquipment.class);
								if (eq != null) {
									eqName += "["+eq.getEquipment_name() + "]";
								} 
							}
							WebUtil.printFinshJson(1, eqName+"IP冲突！请重新分配!", response);
							return;
						}
						List<CarparkHost> hostList = commonDaoService.selectList(new SearchParam()
						.setQueryFields("host_name")
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id)
						.addEQ("host_ip", value), CarparkHost.class, null);
						if (hostList != null && !hostList.isEmpty() ) {
							WebUtil.printFinshJson(1, "与主机【"+hostList.get(0).getHost_name()+"】IP冲突！请重新分配!", response);
							return;
						}
						// The IP is recorded under the marker "nowAdd", so a second "ip" entry
						// with the same value in this request is reported as a conflict. No
						// equipment row has that number, so the message will carry no equipment
						// name.
						eqIpSet.put(value, "nowAdd");
					} else if (key.endsWith(_secret_key) && value.length() > 0) {
						//如果以加密key 结尾且值有效
						if (value.indexOf('*') != -1) {
							String paramName = null;
							//null没有匹配到
							List<EquipmentParameter> parameterList = definition.getParameterDefinition();
							for (EquipmentParameter parameter : parameterList) {
								if (key.equals(parameter.getParameterName())) {
									paramName = parameter.getParameterNameDes();
									break;
								}
							}
							if (paramName == null) {
								paramName = "秘钥";
							}
							WebUtil.printFinshJson(1, paramName + "包含非法字符*", response);
							return;
						}
						//原始数据压缩后数据
						String compressedValue = BytesTool.compressBytes(value.getBytes("UTF-8"));
						// The compressed form is checked against 255 because config values are
						// stored through a 255 limit. Rejecting a longer value here keeps the
						// stored value whole rather than cut.
						if (compressedValue.length() > 255) {
							String paramName = null;
							//null没有匹配到
							List<EquipmentParameter> parameterList = definition.getParameterDefinition();
							for (EquipmentParameter parameter : parameterList) {
								if (key.equals(parameter.getParameterName())) {
									paramName = parameter.getParameterNameDes();
									break;
								}
							}
							if (paramName == null) {
								paramName = "秘钥";
							}
							WebUtil.printFinshJson(1, paramName + "字符度过长", response);
							return;
						}
						value = compressedValue;
					}
					
					if (configList == null) {
						configList = new LinkedList<>();
					}
					CarparkEquipmentConfig config = new CarparkEquipmentConfig();
					config.setConfig_key(key);
					// Non-secret values go through the same 255 limit, with no error raised for
					// longer input.
					config.setConfig_value(ServiceUtil.getString(value, 255));
					configList.add(config);
				}
			}
			
		}
		
		// Equipment names must be unique within the carpark and project. This check runs only
		// after all config parameters have passed validation.
		final long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class))
		.addEQ("equipment_name", equipment_name)
		.addEQ("carpark_id", carpark_id)
		.addEQ("project_id", project_id));
		if (count > 0) {
			WebUtil.printFinshJson(1, "设备名称【"+equipment_name+"】已经存在", response);
			return;
		}
		final CarparkEquipment pareantEquipment ;
		List<String> addChannelNos = null;
		String [] parentDriverNames = definition.getParentDriverNames();
		// A driver that declares parent drivers always needs a parent equipment. In that case the
		// posted "channel_nos" is ignored and the new device takes every channel of its parent.
		if ( parentDriverNames != null&& parentDriverNames.length > 0) {
			String parent_equipment_no = request.getParameter("parent_equipment_no");
			if (parent_equipment_no == null || (parent_equipment_no = parent_equipment_no.trim()).length() == 0) {
				WebUtil.printFinshJson(1, "请选择主设备", response);
				return;
			}
			pareantEquipment = (CarparkEquipment) commonDaoService.selectOne(new SearchParam()
				.setQueryFields("equipment_no","equipment_driver","equipment_level")
				.addEQ("equipment_no", parent_equipment_no)
				.addEQ("carpark_id", carpark_id)
				.addEQ("project_id", project_id), CarparkEquipment.class);
			if (pareantEquipment == null) {
				WebUtil.printFinshJson(1, "主设备丢失", response);
				return;
			}
			// The parent's driver must be one the definition accepts. A parent with no channel
			// links is rejected.
			if (!definition.isSupportParentDriveName(pareantEquipment.getEquipment_driver())) {
				WebUtil.printFinshJson(1, "主设备驱动不匹配", response);
				return;
			}
			List<CarparkChannelEquipment> parentChanelEquipmentList = null;
			parentChanelEquipmentList = commonDaoService.selectList(new SearchParam()
			.setQueryFields("channel_no")
			.addEQ("equipment_no", parent_equipment_no)
			.addEQ("carpark_id", carpark_id)
			.addEQ("project_id", project_id), CarparkChannelEquipment.class,null);
			if (parentChanelEquipmentList == null || parentChanelEquipmentList.isEmpty()) {
				WebUtil.printFinshJson(1, "主设备关联的通道丢失", response);
				return;
			}
			//子设备获得的通道均为父设备关联的通道
			addChannelNos = new ArrayList<>(parentChanelEquipmentList.size());
			for (CarparkChannelEquipment c :parentChanelEquipmentList) {
				addChannelNos.add(c.getChannel_no());
			}
				
		} else {
			pareantEquipment = null;
			String channel_nos = request.getParameter("channel_nos");
			if (channel_nos == null || (channel_nos = channel_nos.trim()).length() == 0) {
				WebUtil.printFinshJson(1, "请选择通道", response);
				return;
			}
			String [] channelNoArray = channel_nos.split(",");
			// The set is used only to find channel numbers that do not exist. The list keeps the
			// input order and any repeated numbers. A repeat therefore counts toward the
			// multi-channel check and adds another link row.
			Set<String> chanenlSet = new HashSet<>();
			addChannelNos = new ArrayList<>(channelNoArray.length);
			for (String chanenlNo : channelNoArray) {
				chanenlNo = chanenlNo.trim();
				if (chanenlNo.length() == 0) {
					continue;
				}
				chanenlSet.add(chanenlNo);
				addChannelNos.add(chanenlNo);
			}
			if (addChannelNos.isEmpty()) {
				WebUtil.printFinshJson(1, "请选择通道", response);
				return;
			}
			SearchParam channelSearch = new SearchParam()
			.setQueryFields("channel_no")
			.addEQ("carpark_id", carpark_id)
			.addEQ("project_id", project_id);
			// One channel is queried with an equality match. Several channels are queried with an
			// IN list.
			if (addChannelNos.size() == 1) {
				channelSearch.addEQ("channel_no",addChannelNos.get(0));
			} else {
				channelSearch.addINList("channel_no",addChannelNos);
			}
			List<CarparkChannel> chanenlList = commonDaoService.selectList(channelSearch, CarparkChannel.class, null);
			if (chanenlList != null && !chanenlList.isEmpty()) {
				for (CarparkChannel c : chanenlList) {
					chanenlSet.remove(c.getChannel_no());
				}
			}
			// Only the first missing channel number is reported.
			if (!chanenlSet.isEmpty()) {
				WebUtil.printFinshJson(1, "通道编号:"+ServiceUtil.getFirstElement(chanenlSet)+"不存在!", response);
				return;
			}
			if (addChannelNos.size() > 1 && !definition.isSupportMultiChannel()) {
				WebUtil.printFinshJson(1, "该设备不支持多通道选择!", response);
				return;
			}
		}
		int insertCount = 0;
		final Date now = WebUtil.getNow();
		final CarparkEquipment eq = new CarparkEquipment();
		eq.setCarpark_id(carpark_id);
		eq.setCreated_time(now);
		eq.setDisable(0);
		eq.setEquipment_driver(driver.getName());
		// Top-level equipment has level 1 and an empty parent number. A child's level is its
		// parent's level plus 1, for example parent level 2 gives child level 3.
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
		
		
		// The equipment row, channel links, config rows and operation log are committed together.
		// Any exception rolls all of them back and is rethrown.
		final SqlSession session = commonDaoService.openSqlSession();
		try {
			// The id comes from the shared sequence, and the equipment number is derived from it.
			// For example, id 1024 gives "C1024". Channel links and config rows draw their ids
			// from the same sequence.
			eq.setId(commonDaoService.getSequece("ck_common_seq"));
			eq.setEquipment_no("C"+eq.getId());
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
					//公有关键字段的赋值
					config.setCarpark_id(carpark_id);
					config.setEquipment_no(eq.getEquipment_no());
					config.setId(commonDaoService.getSequece("ck_common_seq"));
					config.setLast_updated_time(now);
					config.setProject_id(project_id);
					commonDaoService.insert(session,config);
				}
			}
			final StringBuilder op_des = new StringBuilder(128); 
			op_des.append("新增通道设备:").append(eq.getEquipment_name());
			WebUtil.insertCarparkOperationLog(session, request, Constants.LOG_OP_CAT_6, Constants.LOG_OP_TYPE_CAT_6_1,op_des.toString());
			session.commit();
		} catch (Exception e) {
			session.rollback();
			throw e;
		} finally {
			session.close();
		}
		// Only the main equipment insert decides the result. On success, the new equipment number
		// is returned as the message.
		if (insertCount > 0) {
			WebUtil.printFinshJson(0, eq.getEquipment_no(), response);
		} else {
			WebUtil.printFinshJson(2, "数据保存失败!", response);
		}
		
	}
	
	@WritePermission
	@Permission(value = "系统设置-基础设置-通道设备设置-删除设备")
	@Path("/delCarparkEquipment.action")
	public void delCarparkEquipment (final HttpServletRequest request, 
			final HttpServletResponse response) throws Exception {
		String eqNo = request.getParameter("eqNo");
		if (eqNo == null || (eqNo = eqNo.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "缺少设备编号!", response);
			return;
		}
		
		final CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		final Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		final Integer project_id = ServiceUtil.getServiceContext().getProjectId();				
		
		final SqlSession session = commonDaoService.openSqlSession();
		try {
			CarparkEquipment eq = (CarparkEquipment) commonDaoService.selectOne(session, 
					new SearchParam().setQueryFields("id", "equipment_no", "equipment_name")
			.addEQ("equipment_no", eqNo)
			.addEQ("carpark_id", carpark_id)
			.addEQ("project_id", project_id), 
			CarparkEquipment.class);
			// An unknown equipment number still commits and replies with success. No rows are
			// deleted and no log entry is written.
			if (eq != null) {
				// The set starts with the requested device itself, so the device is deleted along
				// with all its descendants. Using a set keeps each number only once.
				Set<String> childNos = new HashSet<>();
				childNos.add(eqNo);
				addSubEquipmentNos(childNos, eqNo, session, carpark_id, project_id, commonDaoService , 0);
				// The same SearchParam is reused for all three deletes. Only its table name
				// changes, so every table is filtered by the same equipment numbers.
				SearchParam delp = new SearchParam()
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id);
				// One number is deleted with an equality match. Several numbers are deleted with
				// an IN list.
				if (childNos.size() == 1 ) {
					delp.addEQ("equipment_no", ServiceUtil.getFirstElement(childNos));
				} else {
					delp.addINList("equipment_no", childNos);
				}
				
				//删除设备及其子设备
				commonDaoService.delete(session ,
						 delp.setTableName(commonDaoService.getTableName(CarparkEquipment.class))//主表
						);
				//删除设备及其子设备配置
				commonDaoService.delete(session ,
						 delp.setTableName(commonDaoService.getTableName(CarparkEquipmentConfig.class))
						);
				//删除设备及其子设备通道关系
				commonDaoService.delete(session ,
						 delp.setTableName(commonDaoService.getTableName(CarparkChannelEquipment.class))
						);
				
				final StringBuilder op_des = new StringBuilder(128);
				op_des.append("删除车场通道下设备:").append(eq.getEquipment_name());
				WebUtil.insertCarparkOperationLog(session, request, Constants.LOG_OP_CAT_6,  Constants.LOG_OP_TYPE_CAT_6_3, op_des.toString());
			}
			
			session.commit();
		} catch (Exception e) {
			session.rollback();
			throw e;
		} finally {
			session.close();
		}
		WebUtil.printFinshJson(0, "操作成功!", response);
		
	}
	
	/**
	 * Collects equipment numbers depth-first by following parent_equipment_no. It runs inside the
	 * caller's session, so it sees the same transaction state.
	 */
	private void addSubEquipmentNos (final Collection<String> childNos ,
			final String parentNos, final SqlSession session,
			final Integer carpark_id,final Integer project_id,
			final CommonDaoService commonDaoService , int depth) {
		// Recursion stops at depth 30. Descendants more than 30 levels below the requested device
		// are not collected, and a parent loop cannot recurse without end.
		if (parentNos == null || parentNos.length() == 0 || depth == 30) {
			return;
		}
		final List<CarparkEquipment> list = commonDaoService.selectList(session, new SearchParam()
			.setQueryFields("id", "equipment_no")
			.addEQ("parent_equipment_no", parentNos)
			.addEQ("carpark_id", carpark_id)
			.addEQ("project_id", project_id), CarparkEquipment.class, null);
		if (list == null || list.isEmpty() ) {
			return;
		}
		for (CarparkEquipment e : list) {
			childNos.add(e.getEquipment_no());
			addSubEquipmentNos(childNos, e.getEquipment_no(), session, carpark_id, project_id, commonDaoService  , depth + 1);
		}
	}
	
}
