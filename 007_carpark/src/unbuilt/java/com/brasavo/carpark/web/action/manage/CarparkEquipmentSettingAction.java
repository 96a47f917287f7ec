/*
 * Web actions under /manage that list, show, add, update and delete the carpark's channel
 * equipment, plus device operations: network discovery and setup, display reboot, picture and
 * video upload, and firmware upgrade. showCarparkEquipment is the page entry and hands some "op"
 * values to showEquipmentDetail and showAddEquipment; these fill request attributes and render the
 * "carparkEquipment" template, while the write and device actions answer JSON through
 * WebUtil.printFinshJson. Database work uses the CommonDaoService from ServiceUtil's service
 * context and filters by its carpark_id, in most queries together with project_id. Add, update and
 * delete write inside one SqlSession that is committed, or rolled back and rethrown, and
 * addSubEquipmentNos walks parent_equipment_no links so descendants follow their parent. Device
 * calls return OperationFuture results that are awaited with bounded timeouts, and the video
 * transfer finishes asynchronously through a TimeoutObjectPool key.
 */
package com.brasavo.carpark.web.action.manage;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelEquipment;
import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentDefinition;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import com.brasavo.framework.BytesTool;
import java.util.HashSet;
import java.util.Set;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.service.BasicSettingService;
import java.util.Iterator;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.web.WritePermission;
import java.util.Collection;
import java.util.Date;
import org.apache.ibatis.session.SqlSession;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.carpark.equipment.EquipmentInet;
import com.brasavo.carpark.equipment.EquipmentSearcher;
import com.brasavo.carpark.equipment.driver.WlykLaneDisplayAction;
import com.brasavo.framework.OperationFuture;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.service.UpgradeService;
import com.brasavo.carpark.web.WebLog;
import com.brasavo.framework.CRC;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;
import java.io.File;
import java.io.FileOutputStream;
import javax.servlet.AsyncContext;
import com.brasavo.framework.CryptoUtil;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;

/**
 *  интерфейс модульной обработки управления парковками
 *
 */
@Action("/manage")
public class CarparkEquipmentSettingAction {

	/**
	 * 通道设备设置
	 */
	@Permission("系统设置-基础设置-通道设备设置(查询)")
	@LeftMenu(name = "通道设备设置", parent_name = "基础设置", order = 114)
	@Path("/showCarparkEquipment.action")
	public void showCarparkEquipment(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The op parameter makes this one URL serve three pages: "eqDetail" goes to the
		// single-device view, the four add/modify ops go to showAddEquipment, and a missing or any
		// other op falls through to build the list page below. Each sub-page returns at once, so
		// none of the list attributes are set for them.
		String op = request.getParameter("op");
		if (op != null && op.length() > 0) {
			if ("eqDetail".equals(op)) {
				showEquipmentDetail(request, response);
				return;
			}
			if ("showAdd".equals(op) || "showDrivers".equals(op) || "showAddParamtes".equals(op)
					|| "showModify".equals(op)) {
				showAddEquipment(request, response);
				return;
			}
		}
		// carparkName is set only on the list path, because the op branches above have already
		// returned.
		request.setAttribute("carparkName", ServiceUtil.getServiceContext()
				.getCarpark().getCarpark_name());
		// The DAO and the carpark/project ids come from the shared service context; every query
		// below is filtered by both ids, so rows of other carparks never enter the lists.
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();

		// Only channel_no and channel_name are read, ordered by name; channelMap keeps that order
		// through LinkedHashMap and is later used only to turn channel numbers into labels.
		List<CarparkChannel> channelList = commonDaoService.selectList(
				new SearchParam().setQueryFields(new String[] { "channel_no", "channel_name" })
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id)
						.setOrerbySql("channel_name"),
				CarparkChannel.class, null);
		Map<String, String> channelMap = new LinkedHashMap<String, String>();
		if (channelList != null && !channelList.isEmpty()) {
			for (CarparkChannel c : channelList) {
				channelMap.put(c.getChannel_no(), c.getChannel_name());
			}
		}
		// Two inverse indexes are built from one relation query: channel number to its equipment
		// numbers, which feeds the left tree, and equipment number to its channel numbers, which
		// feeds each row's channelInfo text. Lists keep the channel_no,equipment_no order of the
		// query.
		Map<String, List<String>> channelNoEquipmentNosMap = new HashMap<String, List<String>>();
		Map<String, List<String>> equipmentNochannelNosMap = new HashMap<String, List<String>>();
		List<CarparkChannelEquipment> channelEquipmentRalations = commonDaoService
				.selectList(
						new SearchParam()
								.setQueryFields(new String[] { "channel_no", "equipment_no" })
								.addEQ("carpark_id", carpark_id)
								.addEQ("project_id", project_id)
								.setOrerbySql(
										"channel_no,equipment_no"),
						CarparkChannelEquipment.class, null);
		if (channelEquipmentRalations != null
				&& !channelEquipmentRalations.isEmpty()) {
			// Each relation row adds one entry to both maps; a missing list is created on first
			// use, so a key is present only when it has at least one relation.
			for (CarparkChannelEquipment x : channelEquipmentRalations) {
				List<String> eqNos = channelNoEquipmentNosMap.get(x
						.getChannel_no());
				if (eqNos == null) {
					eqNos = new LinkedList<String>();
					channelNoEquipmentNosMap.put(x.getChannel_no(), eqNos);
				}
				eqNos.add(x.getEquipment_no());
				List<String> chNos = equipmentNochannelNosMap.get(x
						.getEquipment_no());
				if (chNos == null) {
					chNos = new LinkedList<String>();
					equipmentNochannelNosMap.put(x.getEquipment_no(), chNos);
				}
				chNos.add(x.getChannel_no());
			}
		}
		// Ordering by equipment_level ascending is what makes the tree build work: a parent, being
		// on a lower level, is already in allequipmentMap when its children are read. Within one
		// level the newest id comes first.
		List<CarparkEquipment> equipmentList0 = commonDaoService
				.selectList(
						new SearchParam()
								.addEQ("carpark_id", carpark_id)
								.addEQ("project_id", project_id)
								.setOrerbySql(
										"equipment_level asc,id desc"),
						CarparkEquipment.class, null);
		Map<String, CarparkEquipment> allequipmentMap = new LinkedHashMap<String, CarparkEquipment>();
		List<CarparkEquipment> treeEqumentList = new LinkedList<CarparkEquipment>();
		// Builds a forest in place on the DTOs. Level-1 devices are roots; a deeper device whose
		// parent is not in the map is also treated as a root so it is still listed; every other
		// device is appended to its parent's children list. Example: rows A (level 1), B (level 2,
		// parent A) and C (level 2, parent X that does not exist) give roots [A, C] and A's
		// children [B].
		for (CarparkEquipment eq : equipmentList0) {
			allequipmentMap.put(eq.getEquipment_no(), eq);
			if (eq.getEquipment_level().intValue() == 1) {
				treeEqumentList.add(eq);
				continue;
			}
			CarparkEquipment peq = allequipmentMap.get(eq
					.getParent_equipment_no());
			if (peq == null) {
				treeEqumentList.add(eq);
				continue;
			}
			// setChildren mutates the DTO held in allequipmentMap, so the same object carries its
			// children into toEquipmentTreeList and toLeftTreeList.
			List<CarparkEquipment> children = peq.getChildren();
			if (children == null) {
				children = new LinkedList<CarparkEquipment>();
				peq.setChildren(children);
			}
			children.add(eq);
		}
		// One pass over the driver registry builds lookups: driver name to alias for the
		// "driverName" column, and equipment type to a display name for the "eqTypeName" column.
		Map<String, String> driverNameMap = new HashMap<String, String>();
		Map<Integer, String> equipmentTypeNamesMap = new HashMap<Integer, String>();
		Map<Integer, List<KeyValueEntry<String, String>>> eqTypeDriverMap = new HashMap<Integer, List<KeyValueEntry<String, String>>>();
		Enumeration<EquipmentDriver> drviers = ServiceUtil.getServiceContext()
				.getEquipmentDriverManager().getAllDrivers();
		while (drviers.hasMoreElements()) {
			EquipmentDriver d = drviers.nextElement();
			Integer eqType = d.getEquipmentType();
			String nameV;
			// Type 33 is given a fixed label whatever its drivers define; other types take the
			// definition's type name, or an empty string when there is no definition or name.
			if (eqType != null
					&& eqType.intValue() == 33) {
				nameV = "相机";
			} else if (d.getEquipmentDefinition() != null
					&& d.getEquipmentDefinition().getEquipmentTypeName() != null) {
				nameV = d.getEquipmentDefinition().getEquipmentTypeName();
			} else {
				nameV = "";
			}
			// When several drivers share a type, a later driver with a non-empty name different
			// from the stored one replaces it, so the map ends up with the last non-empty name
			// seen for that type, or an empty string if no driver of that type has a name.
			String oldv = equipmentTypeNamesMap.get(eqType);
			if (oldv == null) {
				equipmentTypeNamesMap.put(eqType, nameV);
			} else if (nameV.length() > 0) {
				if (!nameV.equals(oldv)) {
					equipmentTypeNamesMap.put(eqType, nameV);
				}
			}
			List<KeyValueEntry<String, String>> slist = eqTypeDriverMap
					.get(eqType);
			if (slist == null) {
				slist = new LinkedList<KeyValueEntry<String, String>>();
				eqTypeDriverMap.put(eqType, slist);
			}
			slist.add(new KeyValueEntry<String, String>(d.getName(),
					d.getAlias()));
			// Driver names are assumed unique here; a repeated name would keep the alias of the
			// last driver enumerated.
			driverNameMap.put(d.getName(), d.getAlias());
		}
		// The forest is flattened depth-first, so on the list page every child row comes right
		// after its parent and that parent's earlier children; the capacity is the total row
		// count.
		List<Map<String, Object>> equipmentList = new ArrayList<Map<String, Object>>(
				equipmentList0.size());
		toEquipmentTreeList(treeEqumentList, equipmentList);

		// The ip lookup and per-row decoration run only when at least one device exists.
		if (!equipmentList.isEmpty()) {
			Map<String, String> ipset = new HashMap<String, String>();
			// One query loads every "ip" config of the carpark instead of one per row; rows with
			// an empty value are left out, so such devices show an empty ip like devices with no
			// ip row.
			List<CarparkEquipmentConfig> iplist = commonDaoService.selectList(
					new SearchParam().setQueryFields(new String[] { "equipment_no",
							"config_value" }).addEQ("config_key", "ip")
							.addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id),
					CarparkEquipmentConfig.class, null);
			if (iplist != null && !iplist.isEmpty()) {
				for (CarparkEquipmentConfig c : iplist) {
					if (c.getConfig_value() != null
							&& c.getConfig_value().length() > 0) {
						ipset.put(c.getEquipment_no(), c.getConfig_value());
					}
				}
			}
			// Each flattened row is a plain map from JavaBeanMap, so extra display keys can be put
			// on it without touching the DTOs.
			for (Map<String, Object> eqMap : equipmentList) {
				String eqNo = (String) eqMap.get("equipment_no");
				String ip = ipset.get(eqNo);
				if (ip == null) {
					ip = "";
				}
				eqMap.put("ip", ip);

				Integer equipment_type = (Integer) eqMap.get("equipment_type");
				// The type name and driver alias come from the registry built above; a device
				// whose driver is no longer registered gets a null driverName.
				eqMap.put("eqTypeName", equipmentTypeNamesMap.get(equipment_type));
				eqMap.put("driverName", driverNameMap.get(eqMap.get("equipment_driver")));
				// Only DISCONNECTED is shown as "disconnected"; any other state, including a null
				// returned for a device the context does not know, is shown as "connected".
				eqMap.put("conectState",
						ServiceUtil.getServiceContext().getEquipmentState(eqNo) == EquipmentState.DISCONNECTED ? "disconnected"
								: "connected");
				// Channel names are joined with "<br>"; for type 9 each separator is preceded by
				// the bracketed marker, so channels X and Y give "X【共闸】<br>Y". Numbers with no
				// channel row show a fixed unknown-channel label, and a device without links shows
				// a not-set label.
				StringBuilder bsr = new StringBuilder();
				List<String> channelNos = equipmentNochannelNosMap.get(eqNo);
				if (channelNos != null && !channelNos.isEmpty()) {
					for (String chno : channelNos) {
						if (bsr.length() > 0) {
							if (equipment_type.intValue() == 9) {
								bsr.append("【共闸】");
							}
							bsr.append("<br>");
						}
						String chName = channelMap.get(chno);
						if (chName == null) {
							chName = "未知通道";
						}
						bsr.append(chName);
					}
				} else {
					bsr.append("未设置通道");
				}
				eqMap.put("channelInfo", bsr.toString());
			}
		}

		request.setAttribute("equipmentList", equipmentList);
		// When eqNo is given, the two-slot array doubles as an out-parameter: toLeftTreeList
		// writes the tree node id of that device into slot 1 so the page can open on it.
		String[] eq_xid = null;
		String eqNo = request.getParameter("eqNo");
		if (eqNo != null && eqNo.length() > 0) {
			// second slot receives the tree node id of the requested equipment
			eq_xid = new String[] { eqNo, null };
		}
		List<Map<String, Object>> treeList = toLeftTreeList(channelList,
				channelNoEquipmentNosMap, allequipmentMap, eq_xid);
		// oprnxId is set only when the requested device was found under some channel; if it sits
		// under several channels, the xid of the last channel visited wins.
		if (eq_xid != null && eq_xid.length == 2 && eq_xid[1] != null && eq_xid[1].length() > 0) {
			request.setAttribute("oprnxId", eq_xid[1]);
		}
		request.setAttribute("treeList", treeList);
		// The network-setting flag is granted by either the add or the update permission;
		// deviceDiscovery's configNetwork checks the same pair on the server side.
		boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request,
				"/manage/addCarparkEquipment.action")
				|| WebUtil.hasPermission(request,
						"/manage/updateCarparkEquipment.action");
		request.setAttribute("haveSetDeviceNetworkPermission", haveSetDeviceNetworkPermission ? "1" : "0");
		WebUtil.showMainContentWithHead("通道设备设置", "carparkEquipment", request, response);
	}

	/**
	 * Pre-order walk of the forest built in showCarparkEquipment: each device is appended as a
	 * bean map and then its children are walked recursively, so a parent always precedes its
	 * descendants in the output list. Empty or null input adds nothing.
	 */
	@SuppressWarnings("unchecked")
	private void toEquipmentTreeList(List<CarparkEquipment> treeEqumentList,
			List<Map<String, Object>> equipmentList) {
		if (treeEqumentList == null || treeEqumentList.isEmpty()) {
			return;
		}
		for (CarparkEquipment eq : treeEqumentList) {
			equipmentList.add(new JavaBeanMap(eq).toMap());
			if (eq.getChildren() != null) {
				toEquipmentTreeList(eq.getChildren(), equipmentList);
			}
		}
	}

	/**
	 * Builds flat node maps for a client-side tree: one "ch" node per channel with pid "0",
	 * followed by that channel's devices as "eq" nodes whose xid is "channelNo,equipmentNo".
	 * Prefixing with the channel keeps ids unique when one device is linked to several channels.
	 * When eqNoXid is a two-slot array, slot 1 receives the xid of the device named in slot 0. An
	 * empty channel list gives an immutable empty list.
	 */
	private List<Map<String, Object>> toLeftTreeList(
			List<CarparkChannel> channelList,
			Map<String, List<String>> channelNoEquipmentNosMap,
			Map<String, CarparkEquipment> allequipmentMap, String[] eqNoXid) {
		if (channelList == null || channelList.isEmpty()) {
			return Collections.emptyList();
		} else {
			List<Map<String, Object>> returnList = new LinkedList<Map<String, Object>>();
			// One queue is reused for every channel and is empty again after each poll loop. It
			// orders a channel's devices by level so parents come out before their children and
			// their xid is already in eqm when a child looks it up; devices of the same level come
			// out in heap order, not insertion order.
			PriorityQueue<CarparkEquipment> vlist = new PriorityQueue<CarparkEquipment>(
					16, new Comparator<CarparkEquipment>() {

						@Override
						public int compare(CarparkEquipment o1,
								CarparkEquipment o2) {
							return o1.getEquipment_level().compareTo(
									o2.getEquipment_level());
						}
					});
			// Channels are emitted in the order of channelList, which is the name order of the
			// caller's query.
			for (CarparkChannel ch : channelList) {
				Map<String, Object> n = new HashMap<String, Object>();
				n.put("channel_no", ch.getChannel_no());
				n.put("pid", "0");
				String xid = ch.getChannel_no();
				n.put("xid", xid);
				n.put("nodeType", "ch");
				n.put("nodeName", ch.getChannel_name());
				returnList.add(n);
				List<String> chanelist = channelNoEquipmentNosMap.get(ch
						.getChannel_no());
				Map<String, String> eqm = new HashMap<String, String>();
				if (chanelist != null && !chanelist.isEmpty()
						&& allequipmentMap != null) {
					for (String s : chanelist) {
						// Relation rows pointing at equipment numbers that no longer exist are
						// skipped rather than creating empty nodes.
						CarparkEquipment eq = allequipmentMap.get(s);
						if (eq != null) {
							vlist.offer(eq);
						}
					}
					eqm.clear();
					CarparkEquipment eq = null;
					while ((eq = vlist.poll()) != null) {
						Map<String, Object> n1 = new JavaBeanMap(eq).toMap();
						String eq_xid = new StringBuilder(String.valueOf(xid)).append(",")
								.append(eq.getEquipment_no()).toString();
						n1.put("xid", eq_xid);
						// The match check runs for every channel, so for a device linked to
						// several channels the xid from the last channel is what remains in slot
						// 1.
						if (eqNoXid != null) {
							if (eqNoXid.length == 2) {
								if (eq.getEquipment_no().equals(eqNoXid[0])) {
									eqNoXid[1] = eq_xid;
								}
							}
						}
						eqm.put(eq.getEquipment_no(), eq_xid);
						// Level-1 devices hang under the channel node; deeper devices hang under
						// their parent's node in this same channel, or under the channel itself
						// when the parent is not linked to this channel. Example: channel CH1 with
						// parent C10 and child C11 gives xids "CH1,C10" and "CH1,C11", and C11's
						// pid is "CH1,C10".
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
	}

	/**
	 * Loads one device row as a map and decorates it for the detail template: connection state,
	 * driver alias, a type label that may include the use, a list of (description, value) pairs
	 * for the applicable parameters, and the names of linked channels. A missing eqNo, or one not
	 * found in this carpark, renders the template without an "equipment" attribute.
	 */
	private void showEquipmentDetail(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		String eqNo = request.getParameter("eqNo");
		if (eqNo == null || eqNo.isEmpty()) {
			WebUtil.dispathTemplatePage("carparkEquipment", request, response);
			return;
		} else {
			Map<String, Object> equipmentMap = commonDaoService.selectOne(
					new SearchParam(
							commonDaoService
									.getTableName(CarparkEquipment.class))
							.addEQ("equipment_no", eqNo)
							.addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id));
			if (equipmentMap == null) {
				WebUtil.dispathTemplatePage("carparkEquipment", request,
						response);
				return;
			}
			request.setAttribute("equipment", equipmentMap);
			equipmentMap
					.put("conectState",
							ServiceUtil.getServiceContext().getEquipmentState(
									eqNo) == EquipmentState.DISCONNECTED ? "disconnected"
									: "connected");
			// The use defaults to 1 when the column is null; it chooses the use label and which
			// parameter definitions are shown.
			int use = 1;
			Integer equipment_use = (Integer) equipmentMap.get("equipment_use");
			if (equipment_use != null) {
				use = equipment_use.intValue();
			}
			int eqType = (Integer) equipmentMap.get("equipment_type");
			List<KeyValueEntry<String, String>> configNameDes = new LinkedList<KeyValueEntry<String, String>>();
			// When the stored driver name is not registered, the alias, type label and parameter
			// list are all left out, but the channel info below is still filled.
			EquipmentDriver d = ServiceUtil.getServiceContext()
					.getEquipmentDriverManager()
					.getByDrivrName((String) equipmentMap.get("equipment_driver"));

			if (d != null) {
				equipmentMap.put("driverName", d.getAlias());
				Map<String, String> configKeyValue = new LinkedHashMap<String, String>();
				EquipmentDefinition dfine = d.getEquipmentDefinition();
				if (dfine != null) {
					Map<Integer, String> useMap = dfine.getUseMap();

					// The type label gets the use label in brackets when the use map has a
					// non-empty entry for this use; for example a type name "Screen" with use
					// label "Entry" becomes "Screen【Entry】". Otherwise the plain type name is
					// used.
					if (useMap != null && !useMap.isEmpty()) {
						String x = useMap.get(use);
						if (x != null && x.length() > 0) {
							equipmentMap.put(
									"eqTypeName",
									new StringBuilder(
											String.valueOf(dfine.getEquipmentTypeName()))
											.append("【").append(x).append("】")
											.toString());
						} else {
							equipmentMap.put("eqTypeName",
									dfine.getEquipmentTypeName());
						}
					} else {

						equipmentMap.put("eqTypeName",
								dfine.getEquipmentTypeName());
					}

					List<EquipmentParameter> pdfineList = dfine
							.getParameterDefinition();
					if (pdfineList != null && !pdfineList.isEmpty()) {
						// Stored config is read only when the definition declares parameters,
						// since it is shown only through those definitions.
						List<CarparkEquipmentConfig> paramlist = commonDaoService
								.selectList(
										new SearchParam()
												.setQueryFields(new String[] { "config_key",
														"config_value" })
												.addEQ("equipment_no", eqNo)
												.addEQ("carpark_id", carpark_id)
												.addEQ("project_id", project_id),
										CarparkEquipmentConfig.class, null);
						Map<String, String> dbConfig;
						if (paramlist != null && !paramlist.isEmpty()) {
							dbConfig = new HashMap<String, String>();
							for (CarparkEquipmentConfig c : paramlist) {
								// Null values become empty strings so the fallback to defaults
								// below treats them like empty values; rows with a null key are
								// ignored.
								if (c.getConfig_value() == null) {
									c.setConfig_value("");
								}
								if (c.getConfig_key() == null) {
									continue;
								}
								// Values of keys ending in "_secret_key" are never passed to this
								// view; a fixed label takes their place, so the stored value is
								// not rendered.
								if (c.getConfig_key().endsWith("_secret_key")) {
									dbConfig.put(c.getConfig_key(), "已加密");
								} else {
									dbConfig.put(c.getConfig_key(),
											c.getConfig_value());
								}
							}
						} else {
							dbConfig = Collections.emptyMap();
						}
						// display_count is learned while walking the definitions, so it limits
						// only display_position_ parameters listed after the display_count
						// parameter; earlier ones are shown unfiltered.
						Integer display_count = null;
						for (EquipmentParameter cp : pdfineList) {
							if (cp.getParameterName() == null
									|| cp.getParameterName().length() == 0) {
								continue;
							}
							// A parameter use of -1 applies to every use; any other value must
							// equal this device's use or the parameter is skipped.
							if (cp.getUse() != -1) {
								if (cp.getUse() != use) {
									continue;
								}
							}
							// With display_count N, a display_position_ parameter is kept only
							// when its name starts with one of display_position_1 to
							// display_position_N. Example: N=2 keeps "display_position_2_x" and
							// drops "display_position_3_x".
							if (display_count != null
									&& cp.getParameterName().startsWith(
											"display_position_")) {
								boolean il = false;
								for (int i = 1; i <= display_count.intValue(); i++) {
									if (cp.getParameterName().startsWith(
											new StringBuilder(
													"display_position_")
													.append(i)
													.toString())) {
										il = true;
										break;
									}
								}
								if (!il) {
									continue;
								}
							}
							List<KeyValueEntry<String, String>> valueList = cp
									.getParameterSelectValues();
							String value;
							String valueDes;
							// Free-text parameters, meaning inputType other than 1 or a select
							// with no options, show the stored value, falling back to the
							// definition's default and then to an empty string; the shown text is
							// the value itself.
							if (cp.getInputType() != 1 || valueList == null
									|| valueList.isEmpty()) {
								value = dbConfig.get(cp.getParameterName());
								if (value == null || value.length() == 0) {
									if (cp.getParameterDefaultValue() != null
											&& cp.getParameterDefaultValue()
													.length() > 0) {
										value = cp.getParameterDefaultValue();
									} else {
										value = "";
									}
								}
								valueDes = value;
							} else {
								KeyValueEntry<String, String> entry = null;
								value = dbConfig.get(cp.getParameterName());
								if (value != null && value.length() > 0) {
									for (KeyValueEntry<String, String> n : valueList) {
										if (value
												.equals(n.getKey())) {
											entry = n;
											break;
										}
									}
								}
								if (entry == null) {
									value = cp.getParameterDefaultValue();
									if (value != null && value.length() > 0) {
										for (KeyValueEntry<String, String> n : valueList) {
											if (value
													.equals(n.getKey())) {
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
							}

							// A child parameter is shown only when its parent was shown with a
							// non-empty value and its own name starts with parent key plus parent
							// value. Example: parent "mode" shown with value "2" keeps
							// "mode2_speed" and drops "mode1_speed". Because configKeyValue fills
							// in definition order, a parent must be defined before its children.
							if (cp.getParentParameterKey() != null
									&& cp.getParentParameterKey().length() > 0) {
								String pvalue = configKeyValue.get(cp
										.getParentParameterKey());
								if (pvalue == null || pvalue.length() == 0) {
									continue;
								}
								if (!cp.getParameterName().startsWith(
										new StringBuilder(cp
												.getParentParameterKey())
												.append(pvalue).toString())) {
									continue;
								}
								// Recording the child's value lets a grandchild depend on it in
								// the same way.
								configKeyValue.put(cp.getParameterName(), value);
								configNameDes
										.add(new KeyValueEntry<String, String>(
												cp.getParameterNameDes(),
												valueDes));
							} else {
								// A non-numeric display_count leaves the limit unset, so no later
								// display_position_ parameter is filtered.
								if ("display_count".equals(cp.getParameterName())) {
									try {
										display_count = Integer.valueOf(value);
									} catch (Exception e) {
									}
								}
								configKeyValue.put(cp.getParameterName(), value);
								configNameDes
										.add(new KeyValueEntry<String, String>(
												cp.getParameterNameDes(),
												valueDes));
							}
						}
					}
				}
			}
			if (configNameDes != null && !configNameDes.isEmpty()) {
				equipmentMap.put("configInfoList", configNameDes);
			}
			// The device's channel numbers are read first and their names fetched in a second
			// query.
			List<CarparkChannelEquipment> channelEquipmentRalations = commonDaoService
					.selectList(
							new SearchParam().setQueryFields(new String[] { "channel_no" })
									.addEQ("equipment_no", eqNo)
									.addEQ("carpark_id", carpark_id)
									.addEQ("project_id", project_id),
							CarparkChannelEquipment.class, null);
			if (channelEquipmentRalations != null
					&& !channelEquipmentRalations.isEmpty()) {
				SearchParam channelNameSearchParam = new SearchParam()
						.setQueryFields(new String[] { "channel_name" })
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id);
				// A single channel uses an equality filter; several are added through repeated
				// addIN calls on the same field.
				if (channelEquipmentRalations.size() != 1) {
					for (CarparkChannelEquipment x : channelEquipmentRalations) {
						channelNameSearchParam.addIN("channel_no",
								x.getChannel_no());
					}
				} else {
					channelNameSearchParam.addEQ("channel_no",
							channelEquipmentRalations.get(0).getChannel_no());
				}
				List<CarparkChannel> channelList = commonDaoService.selectList(
						channelNameSearchParam, CarparkChannel.class, null);
				// Names are joined with "、", and for type 9 the bracketed marker goes before each
				// separator, as on the list page; when links exist but none of their channels are
				// found, a not-set label is shown.
				if (channelList != null && !channelList.isEmpty()) {
					StringBuilder sbr = new StringBuilder();
					for (CarparkChannel c : channelList) {
						if (sbr.length() > 0) {
							if (eqType == 9) {
								sbr.append("【共闸】");
							}
							sbr.append("、");
						}
						sbr.append(c.getChannel_name());
					}
					equipmentMap.put("channelInfo", sbr);
				} else {
					equipmentMap.put("channelInfo", "未设置");
				}
			} else {
				equipmentMap.put("channelInfo", "未设置");
			}

			WebUtil.dispathTemplatePage("carparkEquipment", request, response);
			return;
		}
	}



    /**
     * Prepares the add and modify dialogs according to op: "showAdd" lists supported equipment
     * types with type 33 preselected, "showDrivers" lists channel-capable drivers of one type,
     * optionally narrowed by the show.select.drives property, "showAddParamtes" works out the
     * parent or channel choices, a free default name and the parameter form for a chosen driver,
     * and "showModify" loads an existing device with its channels and stored config. Branches that
     * do not send an HTTP error end by rendering the carparkEquipment template.
     */
    private void showAddEquipment(HttpServletRequest request, HttpServletResponse response)throws Exception{
        String op = request.getParameter("op");

        if("showAdd".equals(op)){
            request.setAttribute("defaultSelectEquipmentType", 33);//默认选中的设备类型
            request.setAttribute("equipmentTypeMaps", ServiceUtil.getServiceContext().getEquipmentDriverManager().getAllSurportEquipmentTypeMap());
        }else if("showDrivers".equals(op)){
            // eqType must be present and numeric; otherwise Integer.valueOf throws out of the
            // action.
            Integer eqType = Integer.valueOf(request.getParameter("eqType"));
            //显示所有eqType类型的数据
            List<KeyValueEntry<String, String>> drvierNamesList = new LinkedList<KeyValueEntry<String, String>>();
            Enumeration<EquipmentDriver> drviers = ServiceUtil.getServiceContext().getEquipmentDriverManager().getAllDrivers();
            while(drviers.hasMoreElements()){
                EquipmentDriver d = drviers.nextElement();
                // Only drivers whose definition marks them as channel equipment are offered.
                if(d.getEquipmentType() == eqType && d.getEquipmentDefinition() != null && d.getEquipmentDefinition().isChannelEquipment())//只允许显示通道设备
                    drvierNamesList.add(new KeyValueEntry<String, String>(d.getName(), d.getAlias()));
            }
            //过滤
            String selectDrivers = ServiceUtil.getServiceContext().getConfig().getProperty("show.select.drives");
            // The property is a comma list of driver names with blanks ignored. If none of the
            // listed names is among the offered drivers, the full list is kept rather than showing
            // nothing. Example: "a, b" with drivers a and c offered leaves only a; "x" with the
            // same drivers leaves a and c.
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

                if(newList != null && !newList.isEmpty())
                    drvierNamesList = newList;
            }
            request.setAttribute("drvierNamesList", drvierNamesList);
        }
        else if("showAddParamtes".equals(op)){
            CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            // The driver is chosen by the name posted from the driver list; an unknown name is
            // answered with HTTP 400.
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
                    // Drivers that must attach under another device get a parent picker instead of
                    // a channel list. Candidates are existing devices whose driver is one of the
                    // allowed parent drivers; any later step that finds nothing sets
                    // notFoundParentEquipment and renders the template.
                    SearchParam parentSearch = new SearchParam().setQueryFields(new String[]{"equipment_no","equipment_name"}).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
                    String driverField = "equipment_driver";
                    if(d.getParentDriverNames().length != 1){
                        for(String parentName : d.getParentDriverNames()){
                            parentSearch.addIN(driverField, parentName);
                        }
                    }else
                        parentSearch.addEQ(driverField, d.getParentDriverNames()[0]);

                    List<CarparkEquipment> peqList = commonDaoService.selectList(parentSearch, CarparkEquipment.class, null);
                    if(peqList == null || peqList.isEmpty()){
                        // The message lists the aliases of the allowed parent drivers joined with
                        // "、", telling the user which device to add first; a fixed message is used
                        // when none of those names is registered.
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
                        driverNames.add(driver.getName());
                        Enumeration<EquipmentDriver> otherDrivers = ServiceUtil.getServiceContext().getEquipmentDriverManager().getAllDrivers();
                        while(otherDrivers.hasMoreElements()){
                            EquipmentDriver otherDriver = otherDrivers.nextElement();
                            if(otherDriver.getEquipmentType() == driver.getEquipmentType() && !otherDriver.getName().equals(driver.getName())){
                                if(otherDriver.getDriverType() == driver.getDriverType())
                                    driverNames.add(otherDriver.getName());
                            }
                        }
                        // Finds existing children of the candidate parents made by this driver or
                        // its siblings.
                        SearchParam search = new SearchParam().setQueryFields(new String[]{"parent_equipment_no"})
                                .addEQ("equipment_type", driver.getEquipmentType()).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
                        if(driverNames.size() == 1)
                            search.addEQ("equipment_driver", driverNames.get(0));
                        else
                            search.addINList("equipment_driver", driverNames);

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
                                // A parent that already has such a child leaves the choice list.
                                // remove returns it only for its first child, so each occupied
                                // parent is put into pCarparkEquipmentList at most once, and only
                                // for type 10. Every child also adds one to its parent's count,
                                // used later in the label.
                                CarparkEquipment peq = peqMap.remove(sub.getParent_equipment_no());// 删除有子挂接设备的主设备，前端不再显示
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

                        // For type 10 the occupied parents are put back; they are re-inserted at
                        // the end of the LinkedHashMap, after the parents that had no child.
                        if(pCarparkEquipmentList != null){
                            for(CarparkEquipment eq : pCarparkEquipmentList){
                                peqMap.put(eq.getEquipment_no(), eq);//类型为10时，已被挂接的主设备仍返回出来
                            }
                        }

                        // Every candidate being occupied is reported the same way as having no
                        // candidate.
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
                            // Each remaining parent needs its channel for its label; a single
                            // parent uses an equality filter.
                            if(peqMap.size() != 1){
                                for(String pno : peqMap.keySet()){
                                    search.addIN("equipment_no", pno);
                                }
                            }else{
                                search.addEQ("equipment_no", ServiceUtil.getFirstElement(peqMap.keySet()));
                            }
                            List<CarparkChannelEquipment> cheList = commonDaoService.selectList(search, CarparkChannelEquipment.class, null);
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
                            // If a parent has several channels, the later relation row overwrites
                            // the earlier one in eqchannelMap, so its label names one channel.
                            for(CarparkChannelEquipment cheq : cheList){
                                eqchannelMap.put(cheq.getEquipment_no(), cheq.getChannel_no());// 找到 设备 -> 通道

                                // The equality filter is used only when there is exactly one
                                // relation row; otherwise each channel number is added to an IN
                                // list.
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
                                    // Labels read "name【channel】", with a suffix giving the
                                    // attached count and the driver's type name when the parent
                                    // already has children; a parent whose channel name was not
                                    // found gets "null" inside the brackets.
                                    String channelName = channelNamesMap.get(eqchannelMap.get(peq.getEquipment_no()));
                                    String eqName = peq.getEquipment_name() + "【" + channelName + "】";
                                    if(pCarparkEquipmentCount != null){
                                        Integer connectedCount = pCarparkEquipmentCount.get(peq.getEquipment_no());
                                        if(connectedCount != null){//已有挂接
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
                    // Devices without a parent requirement pick channels directly; supportMuti
                    // lets the page allow several, and canSearchIp enables the network search
                    // because the driver has a searcher.
                    request.setAttribute("channelList", channelList);

                    if(d.isSupportMultiChannel())
                        request.setAttribute("supportMuti", Boolean.TRUE);

                    if(driver.getEquipmentSearcher() != null)
                        request.setAttribute("canSearchIp", "1");
                }

                // 设备名生成规则：eqTypeName + '01/02/...'
                List<CarparkEquipment> sameTypeList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"equipment_name"}).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id).addEQ("equipment_type", driver.getEquipmentType()), CarparkEquipment.class, null);
                String eqName ;
                // The first unused suffix from 01 upward is taken, two digits below 10 and plain
                // above: with "Cam01" and "Cam02" already present the result is "Cam03", and with
                // only "Cam02" it is "Cam01". Names are compared against all devices of the same
                // type; if 1 to 9999 are all taken the default is empty.
                if(sameTypeList != null && !sameTypeList.isEmpty()){
                    Set<String> existingNames = new HashSet<String>();
                    for(CarparkEquipment c : sameTypeList)
                        existingNames.add(c.getEquipment_name());
                    String candidateName = null;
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
                    if(candidateName == null)
                        candidateName = "";

                    eqName = candidateName;
                }else
                    eqName = d.getEquipmentTypeName() + "01";// 初始名字
                request.setAttribute("eqName", eqName);
                // The parameter form is built by setEqParamToPage, which the modify branch also
                // uses.
                setEqParamToPage(request, d, commonDaoService, carpark_id, project_id);
            }

        }else if("showModify".equals(op)){
            CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();

            // A missing eqNo, or one not found in this carpark, renders the template without an
            // "equipment" attribute.
            String eqNo = request.getParameter("eqNo");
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

            // The stored driver name must still resolve here; the type label is the plain
            // definition type name, without the use suffix the detail view adds.
            EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrName((String)equipmentMap.get("equipment_driver"));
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
            // selectedChannelMap maps each linked channel number to TRUE so the page can pre-check
            // them.
            List<CarparkChannelEquipment> channelEqList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"channel_no"}).addEQ("equipment_no", eqNo).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkChannelEquipment.class, null);
            Map<String, Object> selectedchMap = new HashMap<>();
            if(channelEqList != null &&  !channelEqList.isEmpty()){
                for(CarparkChannelEquipment e : channelEqList){
                    selectedchMap.put(e.getChannel_no(), Boolean.TRUE);
                }
            }
            request.setAttribute("selectedChannelMap", selectedchMap);
            
            // For a child device, mustOneChannelNos is the parent's channel numbers comma-joined
            // in channel_no order, and parentEqName names the parent; updateCarparkEquipment later
            // requires at least one chosen channel from the parent's set.
            String parent_equipment_no = (String)equipmentMap.get("parent_equipment_no");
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
                    // Secret values are decoded only to learn their length and are sent back as
                    // that many '*'; a six-character secret becomes "******". An empty or
                    // undecodable value is sent as empty. updateCarparkEquipment recognises this
                    // mask and then leaves the stored secret as it is.
                    if(c.getConfig_key() != null && c.getConfig_key().endsWith(secretKeySuffix)){//秘钥取出来
                        try{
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
                        // Other values are passed through unchanged, including null values of
                        // stored keys.
                        dbconfigMap.put(c.getConfig_key(), c.getConfig_value());
                    }
                }
            }
            
            // Parameters missing from the stored config receive their non-empty default so the
            // form shows it; keys that are stored, even with empty values, are not replaced.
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
    
        // Shared end of the branches above; an unknown op renders the template with none of the
        // dialog attributes set.
        WebUtil.dispathTemplatePage("carparkEquipment", request, response);

    }

	/**
	 * Turns a definition's parameter list into form descriptors grouped by use, in definition
	 * order, and sets useMap, defaultUse, useParamListMap and showhideDivByValueStr on the
	 * request. Each descriptor carries input type, key, label, options, default value and optional
	 * page hooks: a wrapper div per display position, a class naming the parent option it depends
	 * on, and onchange handlers on parents that show or hide dependants. An "ip" parameter
	 * defaults to a free address proposed by BasicSettingService.
	 */
	private void setEqParamToPage(HttpServletRequest request,
			EquipmentDefinition definition, CommonDaoService commonDaoService,
			Integer carpark_id, Integer project_id) {
		Map<Integer, String> useMap = definition.getUseMap();
		int defaultUse = definition.getDefaultUse();
		// The use selector is offered only when the definition has at least two uses; defaultUse
		// is always set.
		if (useMap != null && !useMap.isEmpty() && useMap.size() > 1) {
			request.setAttribute("useMap", useMap);
		}
		request.setAttribute("defaultUse", defaultUse);
		List<EquipmentParameter> paramList = definition
				.getParameterDefinition();
		Map<Integer, List<Map<String, Object>>> useParamListMap = new LinkedHashMap<Integer, List<Map<String, Object>>>();
		// The map is put on the request before it is filled; it is filled in place below, so the
		// page sees the final contents.
		request.setAttribute("useParamListMap", useParamListMap);
		if (paramList != null && !paramList.isEmpty()) {
			Integer display_count = null;
			Set<String> allIpset = null;
			Set<String> showhideDivByValueIds = null;
			Map<String, Map<String, Object>> configKeyValue = new LinkedHashMap<String, Map<String, Object>>();
			// Parameters without a key or a label are left off the form and cannot act as parents
			// for later ones.
			for (EquipmentParameter param : paramList) {
				if (param.getParameterName() == null
						|| param.getParameterName().length() == 0
						|| param.getParameterNameDes() == null
						|| param.getParameterNameDes().length() == 0) {
					continue;
				}
				Map<String, Object> paramMap = new HashMap<String, Object>();
				configKeyValue.put(param.getParameterName(), paramMap);
				paramMap.put("inputType",
						String.valueOf(param.getInputType()));
				paramMap.put("paramKey", param.getParameterName());
				paramMap.put("paramName", param.getParameterNameDes());

				if (param.getInputType() == 1) {
					// 选择列表
					List<KeyValueEntry<String, String>> selectList = param
							.getParameterSelectValues();
					if (selectList == null) {
						selectList = new LinkedList<KeyValueEntry<String, String>>();
					}
					paramMap.put("selectList", selectList);
				}

				paramMap.put("paramValueDes",
						param.getParameterValueDes() == null ? ""
								: param.getParameterValueDes());

				// The local host's ip is the base from which a free address is proposed.
				if ("ip".equals(param.getParameterName())) {
					// ip需要设置不重复的值
					String basicIp = ((CarparkHost) ServiceUtil.getServiceContext()
							.getDBConfigCache().getHostsMap()
							.get(ServiceUtil.getServiceContext().getLocalHostNo()))
							.getHost_ip();
					// The taken set (every stored "ip" config of the carpark, every host ip and
					// the base) is loaded once per call; it is shared by all ip parameters of this
					// definition.
					if (allIpset == null) {
						allIpset = new HashSet<String>();
						List<CarparkEquipmentConfig> list = commonDaoService
								.selectList(
										new SearchParam()
												.setQueryFields(new String[]{"config_value"})
												.addEQ("config_key", "ip")
												.addEQ("carpark_id", carpark_id)
												.addEQ("project_id", project_id),
										CarparkEquipmentConfig.class, null);
						if (list != null && !list.isEmpty()) {
							for (CarparkEquipmentConfig config : list) {
								if (config.getConfig_value() != null
										&& config.getConfig_value().length() > 0) {
									allIpset.add(config.getConfig_value());
								}
							}
						}
						List<CarparkHost> hostList = commonDaoService
								.selectList(
										new SearchParam()
												.setQueryFields(new String[]{"host_ip"})
												.addEQ("carpark_id",carpark_id)
												.addEQ(
														"project_id",project_id),
										CarparkHost.class, null);
						if (hostList != null && !hostList.isEmpty()) {
							for (CarparkHost host : hostList) {
								if (host.getHost_ip() != null
										&& host.getHost_ip().length() > 0) {
									allIpset.add(host.getHost_ip());
								}
							}
						}
						allIpset.add(basicIp);
					}
					BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
							.getServiceContext().getService(
									BasicSettingService.class);
					// Each proposed address joins the taken set, so a second ip parameter gets a
					// different proposal. A null result means none was found and the field
					// defaults empty.
					String ip = basicSettingService.getAvailableIp(allIpset,
							basicIp);
					if (ip == null) {
						ip = "";
					} else {
						allIpset.add(ip);
					}
					paramMap.put("defaultValue", ip);
				} else {
					paramMap.put("defaultValue",
							param.getParameterDefaultValue() == null ? ""
									: param.getParameterDefaultValue());
				}

				// The screen count is the largest numeric option key; non-numeric keys are
				// skipped, so options "1", "2" and "4" give 4. A count and the onchange hook are
				// set only when at least one key parses; the hook passes the display_position_
				// prefix and this parameter's key to the page.
				if ("display_count".equals(param.getParameterName())) {
					// 屏幕数参数处理
					List<KeyValueEntry<String, String>> selectList = param
							.getParameterSelectValues();
					if (selectList != null && !selectList.isEmpty()) {
						// 先算出屏幕数是多少
						int maxIndex = -1;
						for (KeyValueEntry<String, String> option : selectList) {
							try {
								int num = Integer.parseInt(option.getKey());
								if (num > maxIndex) {
									maxIndex = num;
								}
							} catch (Exception e) {
							}
						}
						if (maxIndex >= 0) {
							display_count = maxIndex;
							paramMap.put("onchange",
									"showhideDivByValueCount('display_position_','"
											+ param.getParameterName() + "');");
						}
					}
				} else if (display_count != null
						&& param.getParameterName().startsWith(
								"display_position_")) {
					// 屏位置参数处理
					String className = null;
					// A position parameter is wrapped in a div whose class is the first matching
					// prefix from display_position_0 up to display_position_N; with N=2,
					// "display_position_2_x" gets class display_position_2. A name matching none
					// of them gets no wrapper.
					for (int i = 0; i <= display_count; i++) {
						String prefix = "display_position_" + i;
						if (param.getParameterName().startsWith(prefix)) {
							className = prefix;
							break;
						}
					}
					if (className != null) {
						paramMap.put(
								"addBefore",
								"<div class='" + className
										+ "' style='width: 100%'>");
						paramMap.put("addEnd", "</div>");
					}
				}

				// A dependent parameter whose name starts with parent key plus an option key K of
				// the parent gets the class parentKey+K, taking the first such K, so the page can
				// show it only while the parent holds that value. The parent must come earlier in
				// the list, since it is looked up in configKeyValue.
				if (param.getParentParameterKey() != null
						&& param.getParentParameterKey().length() > 0) {
					Map<String, Object> parentMap = configKeyValue.get(param
							.getParentParameterKey());
					if (parentMap != null) {
						@SuppressWarnings("unchecked")
						List<KeyValueEntry<String, String>> selectList = (List<KeyValueEntry<String, String>>) parentMap
								.get("selectList");
						String clsName = null;
						if (selectList != null && !selectList.isEmpty()) {
							for (KeyValueEntry<String, String> entry : selectList) {
								if (param.getParameterName().startsWith(
										param.getParentParameterKey()
												+ entry.getKey())) {
									clsName = param.getParentParameterKey()
											+ entry.getKey();
									break;
								}
							}
						}
						if (clsName != null) {
							String divClassName = (String) paramMap
									.get("divClassName");
							if (divClassName == null) {
								divClassName = clsName;
							} else {
								divClassName += " " + clsName;
							}
							paramMap.put("divClassName", divClassName);
						}

						// The parent's onchange gets a showhideDivByValue call for its own key,
						// added once however many children it has and after any display_count hook
						// already there; the key also joins the set sent as showhideDivByValueStr.
						String onchange = (String) parentMap.get("onchange");
						String parentOnchange = "showhideDivByValue('"
								+ param.getParentParameterKey() + "');";
						if (onchange == null) {
							onchange = parentOnchange;
						} else {
							if (onchange.indexOf(parentOnchange) == -1) {
								onchange = onchange + parentOnchange;
							}
						}
						parentMap.put("onchange", onchange);

						if (showhideDivByValueIds == null) {
							showhideDivByValueIds = new HashSet<String>();
						}
						showhideDivByValueIds
								.add(param.getParentParameterKey());
					}
				}

				// Descriptors are grouped by the parameter's use value; the LinkedHashMap keeps
				// groups in the order their first parameter appears.
				List<Map<String, Object>> uselist = useParamListMap
						.get(param.getUse());
				if (uselist == null) {
					uselist = new LinkedList<Map<String, Object>>();
					useParamListMap.put(param.getUse(), uselist);
				}
				uselist.add(paramMap);
			}
			// The parent keys are joined with commas in the HashSet's iteration order, which is
			// not the definition order.
			if (showhideDivByValueIds != null && !showhideDivByValueIds.isEmpty()) {
				StringBuilder joined = new StringBuilder();
				for (String divId : showhideDivByValueIds) {
					if (joined.length() > 0) {
						joined.append(',');
					}
					joined.append(divId);
				}
				request.setAttribute("showhideDivByValueStr", joined.toString());
			}
		}

	}

	/**
	 * Validates a new device, then writes it with its channel links and config rows in one
	 * transaction and answers JSON: code 0 with the new equipment number, 1 with a message on the
	 * first failed check, or 2 when the equipment insert reports no rows. Checks run in order:
	 * driver, type, definition, use, name present, parameters (ip conflicts and secret encoding),
	 * name uniqueness, then parent or channels.
	 */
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
			
		// The posted type must equal the driver's own type, so a form cannot pair a driver with a
		// different equipment type.
		if (equipment_type != driver.getEquipmentType()) {
			WebUtil.printFinshJson(1, "驱动与设备类型不匹配", response);
			return;
		}
		EquipmentDefinition definition = driver.getEquipmentDefinition();
		if (definition == null) {
			WebUtil.printFinshJson(1, "驱动错误", response);
			return;
		}
		// Only definitions marked as channel equipment can be added here.
		if (!definition.isChannelEquipment()) {
			WebUtil.printFinshJson(1, "暂时无法添加不是通道设备的驱动!", response);
			return;
		}
		//设备用途设置
		int equipment_use ;
		{
			// An empty, non-numeric or unknown use falls back to the definition's default use;
			// when the definition has no use map, any posted use is replaced by the default.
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
			final String [] paramKeyValues = eqparms.split(";__;__;");
			for (int i = 0 ; i < paramKeyValues.length ; i++) {
				final String keyvalue = paramKeyValues[i].trim();
				if (keyvalue.length() == 0) {
					continue;
				}
				final String [] entry = keyvalue.split(",__,__,");
				if (entry.length >= 2) {
					String key =  entry[0].trim();
					String value = entry[1].trim();
					if (key.length() == 0) {
						continue;
					}
					if (value == null) {
						value = "";
					}
					
					// An ip must be non-empty and unused by any device in getAllEquipmentIpSetMap
					// and by any host. The map is loaded once; each accepted ip is put in as
					// "nowAdd", so the same ip given twice in one request fails the second time
					// with the generic device message.
					if (key.equals("ip")) {
						if (value.length() == 0) {
							WebUtil.printFinshJson(1, "请输入IP地址", response);
							return;
						}
						if (eqIpSet == null) {
							eqIpSet = basicSettingService.getAllEquipmentIpSetMap(carpark_id, project_id, commonDaoService);
						}
						if (eqIpSet.containsKey(value)) {
							//车场设备存在该IP
							final String equipment_no = eqIpSet.get(value) ;
							String eqName = "与设备";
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
					config.setConfig_value(ServiceUtil.getString(value, 255));
					configList.add(config);
				}
			}
			
		}
		
		// Names must be unique within the carpark and project, matched exactly as posted.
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
		// A device with parent drivers must name an existing parent whose driver the definition
		// accepts; it takes every channel of that parent and sits one level below it. Without
		// parent drivers, the posted comma list of channel numbers must all exist, and more than
		// one is allowed only for multi-channel definitions.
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
			// Channel numbers found in the database are removed from chanenlSet, so any that
			// remain do not exist, and the first remaining one is reported.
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
		// Root devices get level 1 and an empty parent number; children get the parent's level
		// plus one.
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
		
		
		// Ids come from the "ck_common_seq" sequence; the equipment number is "C" plus the id, so
		// id 1205 gives "C1205", and that number keys the channel links and config rows written
		// after it. Everything, including the operation log, is committed together, or rolled back
		// and the exception rethrown.
		final SqlSession session = commonDaoService.openSqlSession();
		try {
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
		// The JSON reply is written only after the session is closed; an exception skips it and
		// leaves the response to the framework.
		if (insertCount > 0) {
			WebUtil.printFinshJson(0, eq.getEquipment_no(), response);
		} else {
			WebUtil.printFinshJson(2, "数据保存失败!", response);
		}
		
	}

	/**
	 * Deletes a device and every descendant found through parent_equipment_no, with their config
	 * rows and channel links, and logs the deletion, all in one transaction. An eqNo not found in
	 * this carpark still commits an empty transaction and answers success.
	 */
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
			// The lookup runs inside the same session as the deletes.
			CarparkEquipment eq = (CarparkEquipment) commonDaoService.selectOne(session, 
					new SearchParam().setQueryFields("id", "equipment_no", "equipment_name")
			.addEQ("equipment_no", eqNo)
			.addEQ("carpark_id", carpark_id)
			.addEQ("project_id", project_id), 
			CarparkEquipment.class);
			if (eq != null) {
				Set<String> childNos = new HashSet<>();
				childNos.add(eqNo);
				// childNos starts with the device itself, so a device without children is deleted
				// through an equality filter.
				addSubEquipmentNos(childNos, eqNo, session, carpark_id, project_id, commonDaoService , 0);
				SearchParam delp = new SearchParam()
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id);
				// One SearchParam serves all three deletes; only its table name is changed before
				// each call, so all three use the same carpark, project and equipment-number
				// filters.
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
	 * Depth-first collection of descendants: reads the direct children of parentNos inside the
	 * given session and recurses into each, adding every equipment number to childNos. It stops at
	 * depth 30, so at most 30 levels below the start are collected; because the collection is a
	 * set in both callers, a device reached twice is kept once.
	 */
	private void addSubEquipmentNos (final Collection<String> childNos ,
			final String parentNos, final SqlSession session,
			final Integer carpark_id,final Integer project_id,
			final CommonDaoService commonDaoService , int depth) {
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

	/**
	 * Обновить информацию об оборудовании автомобильной стоянки
	 */
	@WritePermission
	@Permission("\u7cfb\u7edf\u8bbe\u7f6e-\u57fa\u7840\u8bbe\u7f6e-\u901a\u9053\u8bbe\u5907\u8bbe\u7f6e-\u4fee\u6539\u8bbe\u5907\u8bbe\u7f6e")
	@Path("/updateCarparkEquipment.action")
	public void updateCarparkEquipment(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Reads and validates every input first, then works out the differences with the database
		// (config rows to delete, update or add, channel links to remove or add, name and use
		// changes) and applies them in one transaction. The operation log is written only when
		// some write ran, and the success reply is sent even when nothing differed.
		String eqNo = request.getParameter("eqNo");
		if (eqNo == null || (eqNo =eqNo.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "\u7f3a\u5c11\u8bbe\u5907\u7f16\u53f7", response);
			return;
		}
		String equipmentName = request.getParameter("equipment_name");
		if (equipmentName == null || equipmentName.trim().length() == 0) {
			WebUtil.printFinshJson(1, "\u8bf7\u8f93\u5165\u8bbe\u5907\u540d\u79f0", response);
			return;
		}

		String channelNos = request.getParameter("channel_nos");
		if (channelNos == null || (channelNos = channelNos.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "\u8bf7\u9009\u62e9\u901a\u9053", response);
			return;
		}
		// Blank entries are dropped and duplicates collapse in the set; at least one channel must
		// remain.
		String [] channelNoArray = channelNos.split(",");
		Set<String>channelNoSet = new HashSet<String>();
		for(String channelNo:channelNoArray) {
			if((channelNo=channelNo.trim()).length() == 0) {
				continue;
			}
			channelNoSet.add(channelNo);
		}
		if(channelNoSet.isEmpty()) {
			WebUtil.printFinshJson(1, "\u8bf7\u9009\u62e9\u901a\u9053", response);
			return;
		}
		
		
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
				.getService(CommonDaoService.class);
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		CarparkEquipment eq = commonDaoService.selectOne(
				new SearchParam().addEQ("equipment_no", eqNo).addEQ("carpark_id", carparkId).addEQ("project_id", projectId),
				CarparkEquipment.class);
		if (eq == null) {
			WebUtil.printFinshJson(1, "\u8bbe\u5907\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u5df2\u88ab\u5220\u9664", response);
			return;
		}
		//Проверьте, повторяется ли имя оборудования
		if (!equipmentName.equals(eq.getEquipment_name())) {
			// The device's own row is excluded by id, so keeping the same name never counts as a
			// duplicate; the query runs only when the name changed.
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class))
					.addEQ("equipment_name", equipmentName).addNotEQ("id", eq.getId()).addEQ("carpark_id", carparkId).addEQ("project_id", projectId));
			if (count > 0) {
				WebUtil.printFinshJson(1, new StringBuilder("\u8bbe\u5907\u540d\u79f0\u3010").append(equipmentName).append("\u3011\u5df2\u7ecf\u5b58\u5728").toString(),
						response);
				return;
			}
		}
		// The driver may be unregistered; the lookups below that need its definition check for
		// null first.
		EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrName(eq.getEquipment_driver());
		
		// A missing or non-numeric use keeps the stored one.
		String useText = request.getParameter("equipment_use");
		int equipmentUse;
		if (useText != null && useText.length() > 0) {
			try {
				equipmentUse = Integer.parseInt(useText);
			} catch (Exception e) {
				equipmentUse = eq.getEquipment_use();
			}
		} else {
			equipmentUse = eq.getEquipment_use();
		}
		String eqparms = request.getParameter("eqparms");
		Map<String, String> rconfigMap = new HashMap<String, String>();
		BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext()
				.getService(BasicSettingService.class);
		Map<String, String> eqIpSet = null;
		String secretKeySuffix = "_secret_key";
		// eqparms uses the same separators as in addCarparkEquipment; entries without a value part
		// are ignored.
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
						WebUtil.printFinshJson(1, "\u8bf7\u8f93\u5165IP\u5730\u5740", response);
						return;
					}
					if (eqIpSet == null) {
						eqIpSet = basicSettingService.getAllEquipmentIpSetMap(carparkId, projectId,commonDaoService);
					}
					// An ip already held by this same device is allowed; any other holder is a
					// conflict. A host with that ip is always a conflict.
					if (eqIpSet.containsKey(value) && !eqNo.equals(eqIpSet.get(value))) {

						String equipmentNo = eqIpSet.get(value);
						String eqName = "\u4e0e\u8bbe\u5907";
						if (equipmentNo != null && equipmentNo.length() > 0) {
							CarparkEquipment eq1 = commonDaoService.selectOne(
									new SearchParam().setQueryFields(new String[] { "equipment_name" })
											.addEQ("carpark_id", carparkId).addEQ("project_id", projectId)
											.addEQ("equipment_no", equipmentNo),
									CarparkEquipment.class);
							if (eq1 != null) {
								eqName = new StringBuilder(eqName).append("[").append(eq1.getEquipment_name()).append("]").toString();
							}
						}
						WebUtil.printFinshJson(1, new StringBuilder(eqName).append("IP\u51b2\u7a81\uff01\u8bf7\u91cd\u65b0\u5206\u914d!").toString(),
								response);
						return;
					}
					List<CarparkHost> hostList = commonDaoService
							.selectList(
									new SearchParam().setQueryFields(new String[] { "host_name" }).addEQ("carpark_id", carparkId).addEQ("project_id", projectId)
											.addEQ("host_ip", value),
									CarparkHost.class, null);
					if (hostList != null && !hostList.isEmpty()) {

						WebUtil.printFinshJson(1,
								new StringBuilder("\u4e0e\u4e3b\u673a\u3010").append(hostList.get(0).getHost_name()).append("\u3011IP\u51b2\u7a81\uff01\u8bf7\u91cd\u65b0\u5206\u914d!")
										.toString(),
								response);
						return;
					}
				}
				// rconfigMap holds the posted raw values; secrets are encoded later, once it is
				// known they changed.
				rconfigMap.put(key, ServiceUtil.getString(value, 255));
			}
		}
		boolean paramsChanged = false;
		List<CarparkEquipmentConfig> dbEqConfigList = commonDaoService.selectList(
				new SearchParam().addEQ("equipment_no", eqNo).addEQ("carpark_id", carparkId).addEQ("project_id", projectId), CarparkEquipmentConfig.class,
				null);
		List<Long> delConfigIds = null;
		List<KeyValueEntry<Long, String>> updateConfigList = null;
		List<CarparkEquipmentConfig> addConfigList = null;
		if (dbEqConfigList != null && !dbEqConfigList.isEmpty()) {
			for (CarparkEquipmentConfig config : dbEqConfigList) {
				// Each stored key is removed from rconfigMap as it is matched: a stored key that
				// was not posted is queued for deletion, and whatever is left after the loop is
				// new. Example: stored {ip, port} and posted {ip, mode} delete port, compare ip
				// and add mode.
				String value = rconfigMap.remove(config.getConfig_key());
				if (value == null) {
					if (delConfigIds == null) {
						delConfigIds = new LinkedList<Long>();
					}
					delConfigIds.add(config.getId());
					if (!paramsChanged) {
						paramsChanged = true;
					}
					continue;
				}

				// Определите, является ли ключом секретный ключ
				if (config.getConfig_key().endsWith(secretKeySuffix)) {
					// An empty new secret clears the stored value unless it is already empty.
					// Otherwise the stored value is decoded: if the posted text equals the mask of
					// the same length produced by showModify, or the plaintext itself, nothing is
					// written. If decoding fails, the posted text counts as new.
					String oldv = config.getConfig_value();
					String newV = value;
					if (newV.length() == 0) {
						if (oldv == null || oldv.length() > 0) {
							if (updateConfigList == null) {
								updateConfigList = new LinkedList<KeyValueEntry<Long, String>>();
							}
							updateConfigList.add(new KeyValueEntry<Long, String>(config.getId(), value));
							if (!paramsChanged) {
								paramsChanged = true;
							}
						}
						continue;
					}
					boolean updateV = true;
					if (oldv != null && oldv.length() > 0) {
						try {
							oldv = new String(BytesTool.unCompress(oldv), "UTF-8");
							char fillChar = '*';
							StringBuilder masked = new StringBuilder(oldv.length());
							for (int i = 0; i < oldv.length(); i++) {
								masked.append(fillChar);
							}
							if (newV.equals(masked.toString()) || newV.equals(oldv)) {
								updateV = false;
							}
						} catch (Exception e) {
						}
					}
					if (updateV) {
						// A changed secret is checked as on add: no '*', and the encoded text at
						// most 255 characters; on failure the whole update stops before any write.
						if (newV.indexOf('*') != -1) {
							String paramName = null;
							if (driver != null) {
								List<EquipmentParameter> paramDefs = driver.getEquipmentDefinition().getParameterDefinition();
								for (EquipmentParameter paramDef : paramDefs) {
									if (config.getConfig_key().equals(paramDef.getParameterName())) {
										paramName = paramDef.getParameterNameDes();
										break;
									}
								}
							}
							if (paramName == null) {
								paramName = "\u79d8\u94a5";
							}
							WebUtil.printFinshJson(1, new StringBuilder(paramName).append("\u5305\u542b\u975e\u6cd5\u5b57\u7b26*").toString(), response);
							return;
						}
						String v = BytesTool.compressBytes(newV.getBytes("UTF-8"));
						if (v.length() > 255) {
							String paramName = null;
							if (driver != null) {
								List<EquipmentParameter> paramDefs = driver.getEquipmentDefinition().getParameterDefinition();
								for (EquipmentParameter paramDef : paramDefs) {
									if (config.getConfig_key().equals(paramDef.getParameterName())) {
										paramName = paramDef.getParameterNameDes();
										break;
									}
								}
							}
							if (paramName == null) {
								paramName = "\u79d8\u94a5";
							}
							WebUtil.printFinshJson(1, new StringBuilder(paramName).append("\u5b57\u7b26\u5ea6\u8fc7\u957f").toString(), response);
							return;
						}
						if (updateConfigList == null) {
							updateConfigList = new LinkedList<KeyValueEntry<Long, String>>();
						}
						updateConfigList.add(new KeyValueEntry<Long, String>(config.getId(), v));
						if (!paramsChanged) {
							paramsChanged = true;
						}
					}
					continue;
				}
				// Plain values are compared as strings; only differing ones are updated, by config
				// row id.
				if (!value.equals(config.getConfig_value())) {
					if (updateConfigList == null) {
						updateConfigList = new LinkedList<KeyValueEntry<Long, String>>();
					}
					updateConfigList.add(new KeyValueEntry<Long, String>(config.getId(), value));
					if (!paramsChanged) {
						paramsChanged = true;
					}
				}
			}
		}
		if (rconfigMap != null && !rconfigMap.isEmpty()) {
			if (addConfigList == null) {
				addConfigList = new LinkedList<CarparkEquipmentConfig>();
			}
			for (Map.Entry<String, String> configEntry : rconfigMap.entrySet()) {
				CarparkEquipmentConfig newConfig = new CarparkEquipmentConfig();
				newConfig.setCarpark_id(carparkId);
				newConfig.setConfig_key(configEntry.getKey());
				// New secret keys are encoded the same way as on add; an empty new secret is
				// stored empty.
				if (configEntry.getKey().endsWith(secretKeySuffix)) {
					if (configEntry.getValue().length() > 0) {
						if (configEntry.getValue().indexOf('*') != -1) {
							String paramName = null;
							if (driver != null) {
								List<EquipmentParameter> paramDefs = driver.getEquipmentDefinition().getParameterDefinition();
								for (EquipmentParameter paramDef : paramDefs) {
									if (configEntry.getKey().equals(paramDef.getParameterName())) {
										paramName = paramDef.getParameterNameDes();
										break;
									}
								}
							}
							if (paramName == null) {
								paramName = "\u79d8\u94a5";
							}
							WebUtil.printFinshJson(1, new StringBuilder(paramName).append("\u5305\u542b\u975e\u6cd5\u5b57\u7b26*").toString(), response);
							return;
						}
						String v = BytesTool.compressBytes(configEntry.getValue().getBytes("UTF-8"));
						if (v.length() > 255) {
							String paramName = null;
							if (driver != null) {
								List<EquipmentParameter> paramDefs = driver.getEquipmentDefinition().getParameterDefinition();
								for (EquipmentParameter paramDef : paramDefs) {
									if (configEntry.getKey().equals(paramDef.getParameterName())) {
										paramName = paramDef.getParameterNameDes();
										break;
									}
								}
							}
							if (paramName == null) {
								paramName = "\u79d8\u94a5";
							}
							WebUtil.printFinshJson(1, new StringBuilder(paramName).append("\u5b57\u7b26\u5ea6\u8fc7\u957f").toString(), response);
							return;
						}
						newConfig.setConfig_value(v);
					} else {
						newConfig.setConfig_value(configEntry.getValue());
					}
				} else {
					newConfig.setConfig_value(configEntry.getValue());
				}
				newConfig.setEquipment_no(eqNo);
				newConfig.setProject_id(projectId);
				addConfigList.add(newConfig);
				if (!paramsChanged) {
					paramsChanged = true;
				}
			}
		}
		
		// For a child device, at least one chosen channel must be among the parent's channels;
		// other chosen channels are accepted as well.
		if (eq.getParent_equipment_no() != null && eq.getParent_equipment_no().length() > 0) {
			boolean found = false;
			List<CarparkChannelEquipment> parentChannelEqList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"channel_no"}).addEQ("equipment_no", eq.getParent_equipment_no()).addEQ("carpark_id", carparkId).addEQ("project_id", projectId).setOrerbySql("channel_no"), CarparkChannelEquipment.class, null);

			if (parentChannelEqList != null && !parentChannelEqList.isEmpty()) {
				for(CarparkChannelEquipment parentChannel:parentChannelEqList) {
					if (channelNoSet.contains(parentChannel.getChannel_no())) {
						found = true;
						break;
					}
				}
			}
			if(!found) {
				WebUtil.printFinshJson(1, "\u4ece\u8bbe\u5907\u7684\u901a\u9053\u5fc5\u987b\u4e0e\u4e3b\u8bbe\u5907\u7684\u901a\u9053\u4fdd\u6301\u4e00\u81f4", response);
				return;
			}
		}
		Set<String> allEqNos = new HashSet<String>();
		allEqNos.add(eqNo);
		
		
		// Descendants are collected in a short session that is closed before the diff; the channel
		// changes below are applied to each of them too.
		SqlSession session = commonDaoService.openSqlSession();
		try {
			addSubEquipmentNos(allEqNos, eqNo, session,carparkId,projectId,commonDaoService,0);
		} finally {
			session.close();
		}
		List<KeyValueEntry<String, String>> delChannelEqNoList = new LinkedList<KeyValueEntry<String, String>>();
		List<CarparkChannelEquipment> addChannelEqNoList = new LinkedList<CarparkChannelEquipment>();

		StringBuilder opDesc = new StringBuilder(128);
		opDesc.append("\u4fee\u6539\u8bbe\u5907(").append(eq.getEquipment_name()).append(")");
		if (!equipmentName.equals(eq.getEquipment_name())) {
			opDesc.append(",\u540d\u79f0\u53d8\u66f4\u4e3a").append(equipmentName);
		}
		if (equipmentUse != eq.getEquipment_use()) {
			opDesc.append(",\u4fee\u6539\u4e86\u8bbe\u5907\u7528\u9014");
		}
		

		boolean updateChannel =false;
		// Stored links that are still chosen are struck off channelNoSet; every other stored link
		// is removed for the device and for each descendant. Example: stored {A, B} and posted {B,
		// C} remove A and then add C.
		List<CarparkChannelEquipment> chEqList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"id","channel_no","equipment_no"}).addEQ("equipment_no", eqNo).addEQ("carpark_id", carparkId).addEQ("project_id", projectId), CarparkChannelEquipment.class, null);
		if(chEqList != null && !chEqList.isEmpty()) {
			
			for(CarparkChannelEquipment channelEq:chEqList) {

				if(channelNoSet.contains(channelEq.getChannel_no())) {
					channelNoSet.remove(channelEq.getChannel_no());
					continue;
				}
				for(String vls:allEqNos) {
					delChannelEqNoList.add(new KeyValueEntry<String,String>(channelEq.getChannel_no(),vls));
					if(!updateChannel) {
						updateChannel = true;
					}	
				}
				
			}
		}
		
		// The numbers left in channelNoSet become new links for the device itself; a descendant
		// gets one only if it does not already have that link.
		if(!channelNoSet.isEmpty()) {
			for(String addChannelNo:channelNoSet) {
				for(String vls:allEqNos) {

					if (!vls.equals(eqNo)) {
						long co = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkChannelEquipment.class)).addEQ("carpark_id", carparkId).addEQ("project_id", projectId).addEQ("equipment_no", vls).addEQ("channel_no", addChannelNo));
						if(co>0) {
							continue;
						}
					}
					CarparkChannelEquipment newE =new CarparkChannelEquipment();
					newE.setCarpark_id(carparkId);
					newE.setChannel_no(addChannelNo);
					newE.setEquipment_no(vls);
					newE.setProject_id(projectId);
					addChannelEqNoList.add(newE);
					if(!updateChannel) {
						updateChannel = true;
					}	
				}
			}
		}
		if(updateChannel) {
			opDesc.append(",\u4fee\u6539\u4e86\u6240\u5c5e\u7ba1\u7406\u901a\u9053");
		}
		
		
		
		if (paramsChanged) {
			opDesc.append(",\u4fee\u6539\u4e86\u914d\u7f6e\u53c2\u6570");
		}
		// The writes run in a fixed order: new links, removed links, deleted configs, updated
		// configs, new configs, then the equipment row. insertLog records whether any ran, so a
		// save with no changes writes no log; each new row gets an id from ck_common_seq.
		session = commonDaoService.openSqlSession();
		try {

			boolean insertLog = false;

			Date now = ServiceUtil.getNow();
			
			if (addChannelEqNoList != null && !addChannelEqNoList.isEmpty()) {
				for (CarparkChannelEquipment channelEq : addChannelEqNoList) {
					channelEq.setLast_updated_time(now);
					channelEq.setId(commonDaoService.getSequece("ck_common_seq"));
					commonDaoService.insert(session,channelEq);
					if (!insertLog) {
						insertLog = true;
					}
				}
			}
			if (delChannelEqNoList != null && !delChannelEqNoList.isEmpty()) {
				for (KeyValueEntry<String, String> channelEq : delChannelEqNoList) {
					commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkChannelEquipment.class)).addEQ("channel_no", channelEq.getKey()).addEQ("equipment_no", channelEq.getValue()).addEQ("carpark_id", carparkId).addEQ("project_id", projectId));
					if (!insertLog) {
						insertLog = true;
					}
				}
			}
			if (delConfigIds != null && !delConfigIds.isEmpty()) {
				
				SearchParam deleteConfigParam = new SearchParam(commonDaoService.getTableName(CarparkEquipmentConfig.class));
				if(delConfigIds.size()==1) {
					deleteConfigParam.addEQ("id", delConfigIds.get(0));
				}else {
					deleteConfigParam.addINList("id", delConfigIds);
				}
				
				commonDaoService.delete(session,deleteConfigParam);
				if (!insertLog) {
					insertLog = true;
				}
			}
			if (updateConfigList != null && !updateConfigList.isEmpty()) {
				CommonParam updateP = null;
				for (KeyValueEntry<Long, String> updateValue : updateConfigList) {
					updateP = new CommonParam(commonDaoService.getTableName(CarparkEquipmentConfig.class));
					updateP.addEQ("id", updateValue.getKey());
					updateP.addUpdate("config_value", updateValue.getValue());
					updateP.addUpdate("last_updated_time", now);
					commonDaoService.update(session,updateP);
					if (!insertLog) {
						insertLog = true;
					}
				}
			}
			if (addConfigList != null && !addConfigList.isEmpty()) {
				for (CarparkEquipmentConfig newConfig : addConfigList) {
					newConfig.setLast_updated_time(now);
					newConfig.setId(commonDaoService.getSequece("ck_common_seq"));
					commonDaoService.insert(session,newConfig);
					if (!insertLog) {
						insertLog = true;
					}
				}
			}

			boolean updateEq = false;
			// Only the changed columns are set on a fresh object, together with the id and
			// last_updated_time, before updateByPrimeryKey is called.
			CarparkEquipment updateEquipment = new CarparkEquipment();
			if (!equipmentName.equals(eq.getEquipment_name())) {
				updateEq = true;
				updateEquipment.setEquipment_name(equipmentName);
			}
			if (equipmentUse != eq.getEquipment_use()) {
				updateEq = true;
				updateEquipment.setEquipment_use(equipmentUse);
			}
			if (updateEq) {
				updateEquipment.setId(eq.getId());
				updateEquipment.setLast_updated_time(now);
				commonDaoService.updateByPrimeryKey(session,updateEquipment);
				if (!insertLog) {
					insertLog = true;
				}
			}
			
			if (insertLog) {
				WebUtil.insertCarparkOperationLog(session, request, Constants.LOG_OP_CAT_6, Constants.LOG_OP_TYPE_CAT_6_2,
						opDesc.toString());
			}		
			
			session.commit();
		} catch (Exception e) {
			session.rollback();
			throw e;
		} finally {
			session.close();
		}
		WebUtil.printFinshJson(0, "\u64cd\u4f5c\u6210\u529f", response);
	}

    /**
     * Three ops for finding and configuring devices on the network: "search" starts an
     * asynchronous search by the driver's searcher and returns an id, "getSearchResult" drains
     * what has been found so far under that id, and "configNetwork" sends an address setting to
     * one device and waits for its answer. The search queue stays in the TimeoutObjectPool for 15
     * seconds.
     */
    @Path("/deviceDiscovery.action")
    public void deviceDiscovery(HttpServletRequest request, HttpServletResponse response)throws Exception{
        String op = request.getParameter("op");
        if ("search".equals(op)){
            String equipment_driver = request.getParameter("equipment_driver");
            if (equipment_driver == null || equipment_driver.length() == 0){
                WebUtil.printFinshJson(1,"参数错误",response);
                return;
            }
            EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrName(equipment_driver);
            if (driver == null || driver.getEquipmentSearcher() == null){
                WebUtil.printFinshJson(1,"暂不支持的操作",response);
                return;
            }
            // The search callback only queues finds; getSearchResult reads the same queue through
            // the pool, so finds arrive across several polls.
            final ConcurrentLinkedQueue<EquipmentInet> seqQueue = new ConcurrentLinkedQueue<EquipmentInet>();
            driver.getEquipmentSearcher().search(12000, new EquipmentSearcher.SearchCallbak() {
                @Override
                public void onFinish(){
                }

                @Override
                public void onFind(EquipmentInet inet){
                    seqQueue.offer(inet);
                }
            });
            // The id is "webdeviceDiscovery_" plus the current millis, "_" and a sequence number
            // from the context, which keeps two searches started in the same millisecond apart.
            String searchId = new StringBuilder("webdeviceDiscovery_").
                    append(System.currentTimeMillis()).append("_").
                    append(ServiceUtil.getServiceContext().createLongSeq()).toString();
            ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(searchId, seqQueue, null, 15, TimeUnit.SECONDS);
            WebUtil.printFinshJson(0,searchId,response);
        }else if ("getSearchResult".equals(op)){
            String searchId = request.getParameter("searchId");
            if (searchId == null || searchId.length() == 0){
                WebUtil.printFinshJson(1,"参数错误",response);
                return;
            }
            List<Map<String, Object>>  dataList = new LinkedList<Map<String, Object>>();
            ConcurrentLinkedQueue<EquipmentInet> queue =  (ConcurrentLinkedQueue<EquipmentInet>)
                    ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(searchId);
            // Draining with poll returns each found device once; an unknown or expired id gives an
            // empty list with a success code.
            if (queue != null){
                EquipmentInet eq;
                while ( (eq = queue.poll()) != null){
                    Map<String,Object> ax = new JavaBeanMap(eq).toMap();
                    String mac = (String)ax.get("mac");
                    // The mac is uppercased and split into pairs with '-', so "a1b2c3d4e5f6"
                    // becomes "A1-B2-C3-D4-E5-F6". When the device reported no id, the raw mac is
                    // used as deviceId.
                    if (mac != null && mac.length() > 0){
                        String macDes = mac.toUpperCase();
                        StringBuilder sbr = new StringBuilder(32);
                        for (int i = 0; i < macDes.length(); i++) {
                            if (i > 0 && i % 2 == 0) {
                                sbr.append('-');
                            }
                            sbr.append(macDes.charAt(i));
                        }
                        ax.put("macDes", sbr.toString());
                        if (eq.getDeviceId() == null || eq.getDeviceId().length() == 0){
                            ax.put("deviceId", mac); // 没有设备编号使用mac替代
                        }
                    }else {
                        ax.put("mac", "");
                    }
                    if ("brasavo_ice_ip_camera_driver".equals(eq.getDriverName())){
                        // keep the value after the last ',' (and its ':')
                        if (eq.getDeviceInfo()!= null && eq.getDeviceInfo().length() > 0){
                            // For example "model:X, fw:1.2" becomes "1.2"; a comma-free value
                            // keeps deviceInfo as reported. needUserAndPwd tells the page that
                            // this driver needs credentials.
                            String[] ax1 = eq.getDeviceInfo().split(",");
                            if (ax1.length>1) {
                                String l1 = ax1[ax1.length -1];
                                String[] ax2 = l1.split(":");
                                if (ax2.length > 1){
                                    ax.put("deviceInfo", ax2[1].trim());
                                }else {
                                    ax.put("deviceInfo", ax2[0].trim());
                                }
                            }
                        }
                        ax.put("needUserAndPwd", "1");
                    }else {
                        ax.put("needUserAndPwd", "0");
                    }
                    dataList.add(ax);
                }
            }
            WebUtil.printFinshJson(0, "Success",dataList,response);
        } else if("configNetwork".equals(op)){

            // The permission check is repeated on the server because the page flag only hides the
            // control.
            boolean haveSetDeviceNetworkPermission =
                    WebUtil.hasPermission(request,"/manage/addCarparkEquipment.action") ||
                    WebUtil.hasPermission(request,"/manage/updateCarparkEquipment.action");
            if (!haveSetDeviceNetworkPermission){
                WebUtil.printFinshJson(1,"无权限此操作",response);
                return;
            }

            String ipV4 = request.getParameter("ipV4");
            String netMask  = request.getParameter("netMask");
            String gateWay  = request.getParameter("gateWay");
            String mac  = request.getParameter("mac");
            String equipment_driver = request.getParameter("equipment_driver");
            String deviceId = request.getParameter("deviceId");
            String netMode = request.getParameter("netMode");
            String userName = request.getParameter("userName");
            String userPwd = request.getParameter("userPwd");
            String dns1 = request.getParameter("dns1");
            String dns2 = request.getParameter("dns2");
            // Driver, deviceId and mac are trimmed and must be non-empty, and netMode must be "0"
            // or "1".
            if (equipment_driver == null ||
                    (equipment_driver= equipment_driver.trim()).length() == 0  ||
                    deviceId== null || (deviceId = deviceId.trim()).length() == 0 ||
                    mac== null || (mac = mac.trim()).length() == 0 ||
                    netMode== null || netMode.length() == 0 || ( !"1".equals(netMode) && !"0".equals(netMode) )
                    ){
                WebUtil.printFinshJson(1,"参数错误",response);
                return;
            }
            // netMode "1" is refused for the camera driver. netMode "0" needs ip, mask and
            // gateway, and for the camera driver also a user name and password.
            if ("1".equals(netMode)){
                //dhcp 在不同的驱动中进行具针对性的调整
                 if ("brasavo_ice_ip_camera_driver".equals(equipment_driver)){
                     WebUtil.printFinshJson(1,"参数错误",response);
                     return;
                 }
            } else { // !dhcp
                // ip addr gate不能为空
                if (ipV4== null || (ipV4 = ipV4.trim()).length() == 0 ||
                        netMask== null || (netMask = netMask.trim()).length() == 0 ||
                        gateWay== null || (gateWay = gateWay.trim()).length() == 0
                        ){
                    WebUtil.printFinshJson(1,"参数错误",response);
                    return;
                }
                if ("brasavo_ice_ip_camera_driver".equals(equipment_driver)){
                    if (userName == null || (userName = userName.trim()).length() == 0 ||
                            userPwd == null || (userPwd = userPwd.trim()).length() == 0){

                        WebUtil.printFinshJson(1,"参数错误",response);
                        return;

                    }
                    if ("1".equals(netMode)){
                        WebUtil.printFinshJson(1,"参数错误",response);
                        return;
                    }
                }
            }

            EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrName(equipment_driver);
            if (driver == null || driver.getEquipmentSearcher() == null){
                WebUtil.printFinshJson(1,"参数错误",response);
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
            // The wait is 15 seconds for the camera driver and 10 for other drivers, on a future
            // created with 15000; a null result is answered with code 100008 and any exception,
            // including an expired wait, with 100007.
            long timeoutSec ;
            if ("brasavo_ice_ip_camera_driver".equals(equipment_driver)){
                timeoutSec = 15; // 摄像机
            }else{
                timeoutSec = 10;
            }
            OperationFuture<KeyValueEntry<Integer,String>> of = driver.getEquipmentSearcher().setEquipmentInetAddress(inet,15000);
            KeyValueEntry<Integer,String> enc;
            try {
                enc = of.get(timeoutSec,TimeUnit.SECONDS);
                // For the screen driver checked here a success is answered with code 0 and
                // "research" instead of the device's own message; other codes pass the device's
                // key and message through.
                if ("wlyk_lcd_net_screen_driver".equals(equipment_driver)) {
                    if (enc == null){
                        WebUtil.printFinshJson(100008,"响应超时",response);
                    } else {
                        if (enc.getKey() == 0){ // 0 配置成功
                            WebUtil.printFinshJson(enc.getKey(),"research",response);
                        }else{
                            WebUtil.printFinshJson(enc.getKey(),enc.getValue(),response);
                        }
                    }
                }else{
                    if (enc == null){
                        WebUtil.printFinshJson(100008,"响应超时",response);
                    }else{
                        WebUtil.printFinshJson(enc.getKey(),enc.getValue(),response);
                    }
                }
            }catch (Exception ex){
                WebUtil.printFinshJson(100007,"网络错误",response);
            }

        }

    }

    /**
     * Restarts the app or the whole system of a display selected by row id. Only the screen driver
     * named below is accepted, and the device's stored "ip" config is the address given to the
     * display helper. The wait is 7 seconds; 0 means success, any other code is answered with an
     * empty message, and on exception the future's own exception decides between the timeout and
     * network messages.
     */
    @Path("/rebootParkingDisplay.action")
    public void rebootParkingDisplay(HttpServletRequest request,HttpServletResponse response)throws Exception{
        boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request, "/manage/updateCarparkEquipment.action");
        if (!haveSetDeviceNetworkPermission){
            WebUtil.printFinshJson(1,"无操作权限",response);
            return;
        }

        String id = request.getParameter("id");
        if (id == null || id.length() == 0){
            WebUtil.printFinshJson(1,"参数错误",response);
            return;
        }
        boolean rbootSystem;
        String rebootType = request.getParameter("rebootType");
        // rebootType must be exactly "APP" or "SYSTEM".
        if ("APP".equals(rebootType)){
            rbootSystem = false;
        }else if ("SYSTEM".equals(rebootType)){
            rbootSystem = true;
        }else {
            WebUtil.printFinshJson(1,"参数错误",response);
            return;
        }

        CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        // The id must be numeric; Long.valueOf throws out of the action otherwise.
        CarparkEquipment equipment = commonDaoService.
                selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class)).
                        addEQ("id", Long.valueOf(id)).
                        addEQ("carpark_id", carpark_id).
                        addEQ("project_id",project_id), CarparkEquipment.class);
        if (equipment == null){
            WebUtil.printFinshJson(1,"设备不存在",response);
            return;
        }
        if (!"wlyk_lcd_net_screen_driver".equals(equipment.getEquipment_driver())) {
            WebUtil.printFinshJson(1,"参数错误",response);
            return;
        }
        CarparkEquipmentConfig config = commonDaoService.
                selectOne(new SearchParam().addEQ("equipment_no", equipment.getEquipment_no()).
                        addEQ("config_key", "ip").addEQ("carpark_id",carpark_id), CarparkEquipmentConfig.class);

        // Without a non-empty ip config there is no address to contact, so the request stops here.
        if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0){
            WebUtil.printFinshJson(1,"配置错误",response);
            return;
        }
        OperationFuture<Integer> operation;
        if (rbootSystem){
            operation = WlykLaneDisplayAction.rebootSystem(config.getConfig_value());
        }else{
            operation =  WlykLaneDisplayAction.reStartApp(config.getConfig_value());
        }
        Integer result ;
        try {
            result = operation.get(7, TimeUnit.SECONDS);
            if (result == null){
                WebUtil.printFinshJson(1,"响应超时",response);
                return;
            }
            if (result== 0){ // 成功
                WebUtil.printFinshJson(0,"Success",response);
            }else{
                WebUtil.printFinshJson(1,"",response);
            }
        }catch (Exception ex){
            if (operation.getException() instanceof TimeoutException){
                WebUtil.printFinshJson(1,"响应超时",response);
            }else{
                WebUtil.printFinshJson(1,"网络错误",response);
            }
        }
    }

    /**
     * Deletes or uploads a picture on a display device. "delPic" asks the device to remove one
     * picture type; "upload" reads the first file part of the multipart request into memory,
     * accepts only .jpg or .png names, and sends the bytes with the part's field name and
     * lowercase extension. The waits are 6 and 11 seconds against device timeouts of 5000 and
     * 10000, and SUCCESS is mapped to code 0.
     */
    @Path("/uploadDispalyPic.action")
    public void uploadDispalyPic(HttpServletRequest request,HttpServletResponse response)throws Exception{
        String id = request.getParameter("id");
        String op = request.getParameter("op");
        if (id == null || id.length() == 0 || op == null || op.length() == 0){
            WebUtil.printFinshJson(1,"参数错误",response);
            return;
        }
        boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request, "/manage/updateCarparkEquipment.action");
        if (!haveSetDeviceNetworkPermission){
            WebUtil.printFinshJson(1,"无操作权限",response);
            return;
        }
        CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        CarparkEquipment equipment = commonDaoService.
                selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class)).
                        addEQ("id", Long.valueOf(id)).
                        addEQ("carpark_id", carpark_id).
                        addEQ("project_id",project_id), CarparkEquipment.class);
        if (equipment == null){
            WebUtil.printFinshJson(1,"设备部存在",response);
            return;
        }
        if (!"wlyk_lcd_net_screen_driver".equals(equipment.getEquipment_driver())){
            WebUtil.printFinshJson(1,"参数错误",response);
            return;
        }
        CarparkEquipmentConfig config = commonDaoService.
                selectOne(new SearchParam().addEQ("equipment_no", equipment.getEquipment_no()).
                        addEQ("config_key", "ip").addEQ("carpark_id",carpark_id), CarparkEquipmentConfig.class);

        if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0 ){
            WebUtil.printFinshJson(1,"配置错误",response);
            return;
        }
        KeyValueEntry<Integer,String> result;
        OperationFuture<KeyValueEntry<String,String>> opf; // <code,msg> 或者<SUCCESS,message>
        KeyValueEntry<String,String> resultEntry; // <code,msg> 或者<SUCCESS,message>
        if ("delPic".equals(op)){
            String picType = request.getParameter("picType");
            if (picType==null || picType.length() ==0 ){
                WebUtil.printFinshJson(1,"参数错误",response);
                return;
            }
            opf = WlykLaneDisplayAction.delDisplayPic(config.getConfig_value(),picType,5000);
            try {
                resultEntry = opf.get(6,TimeUnit.SECONDS);
                if (resultEntry == null){
                    WebUtil.printFinshJson(1,"响应超时",response);
                }else {
                    if ("SUCCESS".equals(resultEntry.getKey())){
                        WebUtil.printFinshJson(0,"SUCCESS",response);
                    }else{
                        WebUtil.printFinshJson(1,resultEntry.getValue() == null ? "ERROR": resultEntry.getValue(),response);
                    }
                }
            }catch (Exception ignore){
                if (opf.getException() instanceof TimeoutException){
                    WebUtil.printFinshJson(1,"响应超时",response);
                }else {
                    WebUtil.printFinshJson(1,"网络错误",response);
                }
            }
        }else if ("upload".equals(op)){

            DiskFileItemFactory f = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(f);
            // A request larger than 1 MB makes parseRequest throw a size-limit exception.
            upload.setSizeMax(1024 * 1024);
            List<?> fileItemList = upload.parseRequest(request);
            result = null;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean success = false;
            String fieldName = null;
            String fileName = null;
            for (Object obj : fileItemList) {
                FileItem fileItem = (FileItem) obj;
                // Form fields are skipped; the loop stops after the first file part.
                if (!fileItem.isFormField()) {
                    fieldName = fileItem.getFieldName();
                    fileName = fileItem.getName(); // *.jpg, *.png
                    if (fieldName == null || fieldName.length() == 0){
                        WebUtil.printFinshJson(1,"Missing uploaded field name",response);
                        return;
                    }
                    if (fileName == null || fileName.length() == 0) {
                        WebUtil.printFinshJson(1,"Missing uploaded file name",response);
                        return;
                    }
                    fileName = fileName.toLowerCase();
                    if (!(fileName.endsWith(".jpg") || fileName.endsWith(".png"))){
                        WebUtil.printFinshJson(1,"图片格式不正确。支持PNG和JPG图片",response);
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
                        result = new KeyValueEntry<Integer, String>(1, "Exception: " + ex.getMessage());
                    } finally {
                        in.close();
                    }
                    break;
                }
            }

            // A read failure stored in result is answered with its own message before the
            // empty-file check.
            if (result != null) {
                WebUtil.printFinshJson(result.getKey(), result.getValue(), response);
                return;
            }
            byte[] db = out.toByteArray();

            if (db == null || db.length == 0 || !success ||
                    fieldName == null || fieldName.length() == 0 ||
                    fileName == null || fileName.length() == 0 ){
                WebUtil.printFinshJson(1,"请选择要上传的图片",response);
                return;
            }
            // The substring from the last '.' gives for example ".png"; it is lowercase because
            // the name was lowercased above.
            opf = WlykLaneDisplayAction.uploadPic(config.getConfig_value(),fieldName,fileName.substring(fileName.lastIndexOf('.')),db,10000);
            try {
                resultEntry = opf.get(11, TimeUnit.SECONDS);
                if (resultEntry == null){
                    WebUtil.printFinshJson(1,"响应超时",response);
                } else {
                    if ("SUCCESS".equals(resultEntry.getKey())){
                        WebUtil.printFinshJson(0,"SUCCESS",response);
                    }else{
                        WebUtil.printFinshJson(1,resultEntry.getValue() == null ? "ERROR": resultEntry.getValue(),response);
                    }
                }
            }catch (Exception ex){
                if (opf.getException() instanceof TimeoutException){
                    WebUtil.printFinshJson(1,"响应超时",response);
                }else {
                    WebUtil.printFinshJson(1,"网络异常",response);
                }
            }
        }else{
            WebUtil.printFinshJson(1,"参数错误",response);
            return;
        }
    }

	@Path("/uploadDispalyVideo.action")
	public void uploadDispalyVideo(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String id=request.getParameter("id");
		String op=request.getParameter("op");
		if(id==null||id.length()==0||op==null||op.length()==0) {
			WebUtil.printFinshJson(1, "参数错误", response);
			return;
		}
		boolean haveSetDeviceNetworkPermission=WebUtil.hasPermission(request, "/manage/updateCarparkEquipment.action");
		if(!haveSetDeviceNetworkPermission) {
			WebUtil.printFinshJson(1, "无操作权限", response);
			return;
		}
		CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		CarparkEquipment equipment=commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class)).addEQ("id", Long.valueOf(id)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkEquipment.class);
		if(equipment==null) {
			WebUtil.printFinshJson(1, "设备部存在", response);
			return;
		}
		if(!"wlyk_lcd_net_screen_driver".equals(equipment.getEquipment_driver())) {
			WebUtil.printFinshJson(1, "参数错误", response);
			return;
		}
		CarparkEquipmentConfig config=commonDaoService.selectOne(new SearchParam().addEQ("equipment_no", equipment.getEquipment_no()).addEQ("config_key", "ip").addEQ("carpark_id", carpark_id), CarparkEquipmentConfig.class);
		if(config==null||config.getConfig_value()==null||config.getConfig_value().length()==0) {
			WebUtil.printFinshJson(1, "配置错误", response);
			return;
		}
		if("upload".equals(op)) {
			OperationFuture<KeyValueEntry<String, String>> opf1=WlykLaneDisplayAction.getVersion(config.getConfig_value(), 3100);
			try {
				KeyValueEntry<String, String> result=opf1.get(3, TimeUnit.SECONDS);
				// An empty version counts the same as no answer.
				if(result==null||result.getValue()==null||result.getValue().length()==0) {
					WebUtil.printFinshJson(1, "设备响应超时", response);
					return;
				}
				UpgradeService upgradeService=(UpgradeService) ServiceUtil.getServiceContext().getService(UpgradeService.class);
				// A negative comparison means the device is older than the required version; code
				// 2 separates this case from the timeout code 1.
				int status=upgradeService.compareVersion(result.getValue(), "2.2.3.3");
				if(status<0) {
					WebUtil.printFinshJson(2, "不支持操作，请先升级设备程序", response);
					return;
				}
			}catch(Exception ex) {
				if(opf1.getException() instanceof TimeoutException) {
					WebUtil.printFinshJson(1, "设备响应超时", response);	
				}else {
					WebUtil.printFinshJson(2, "网络错误", response);	
				}
				
				return;
			}
		
			DiskFileItemFactory diskFactory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(diskFactory);
			upload.setSizeMax(512*1024*1024);
			List<?> fileItemList=upload.parseRequest(request);
			KeyValueEntry<Integer, String> resultKv=null;
			// Files are kept in a folder named by the row id under the runtime temp day folder.
			File dir=new File(PathFinder.findRuntimeTempDayDir(), id);
			if(!dir.exists()||!dir.isDirectory()) {
				dir.mkdirs();
			}
			boolean success=false;
			String fieldName=null;String fileName=null;
			File videoFile=null;
			String extend=null;
			CRC crc=new CRC();
			// only the first uploaded file item is saved
			for(Object obj:fileItemList) {
				FileItem fileItem=(FileItem)obj;
				if(fileItem.isFormField()) {
					
				}else {
					fieldName=fileItem.getFieldName();
					fileName=fileItem.getName();
					if(fieldName==null||fieldName.length()==0) {
						WebUtil.printFinshJson(1, "Missing uploaded field name", response);
						return;
					}
					if(fileName==null||fileName.length()==0) {
						WebUtil.printFinshJson(1, "Missing uploaded file name", response);
						return;
					}
					fileName=fileName.toLowerCase();
					if(!fileName.endsWith(".mp4")&&!fileName.endsWith(".avi")&&!fileName.endsWith(".3gp")) {
						WebUtil.printFinshJson(1, "视频格式不正确。只支持MP4, AVI, 3GP格式的视频", response);
						return;
					}
					extend=fileName.substring(fileName.lastIndexOf("."));
					// The stored name is "video_" plus the current millis plus the lowercase
					// extension, so two uploads to the same device do not overwrite each other.
					videoFile=new File(dir, new StringBuilder("video_").append(System.currentTimeMillis()).append(fileName.substring(fileName.lastIndexOf('.'))).toString());
					FileOutputStream out = new FileOutputStream(videoFile);
					InputStream in = fileItem.getInputStream();
					try {
						byte[] buffer = new byte[8*1024];
						int readCount = -1;
						while ((readCount = in.read(buffer, 0, buffer.length)) != -1) {
							out.write(buffer, 0, readCount);
							// The CRC is updated with exactly the bytes written, so it covers the
							// whole saved file.
							crc.update(buffer, 0, readCount);
						}
						success=true;
					} catch (Exception ex) {
						resultKv = new KeyValueEntry<Integer, String>(1, "保存视频文件失败！");
						WebLog.getLog().error(ex.getMessage(), ex);
						break;
					} finally {
						// Both streams are closed in either case, and a partly written file is
						// deleted when copying failed.
						in.close();
						if (out != null) {
							out.close();
							out = null;
						}
						if(!success) {
							if(videoFile.exists()&&videoFile.isFile()) {
								videoFile.delete();
							}
						}
					}
					break;
				}
			}
			if (resultKv != null) {
				WebUtil.printFinshJson((int) resultKv.getKey(), (String) resultKv.getValue(), response);
				return;
			}
			if(!success) {
				WebUtil.printFinshJson(1, "保存视频文件失败", response);
				return;	
			}
			Map<String,String> zMap=new HashMap<String,String>();
			// The absolute path is returned encoded with BytesTool.compressBytes; the client sends
			// it back unchanged as filePath, and it goes into the download URL as is.
			zMap.put("filePath",BytesTool.compressBytes(videoFile.getAbsolutePath().getBytes("UTF-8")));
			zMap.put("crc", String.valueOf(crc.getDigest()));
			zMap.put("ext", extend);
			WebUtil.printFinshJson(0, "SUCCESS", zMap, response);
		}else if("uploadToEq".equals(op)) {
			String filePath=request.getParameter("filePath");
			// A missing or non-numeric crc throws before the other parameters are checked.
			int crc=Integer.parseInt(request.getParameter("crc"));
			String ext=request.getParameter("ext");
			if(filePath==null||filePath.length()==0||ext==null||ext.length()==0) {
				WebUtil.printFinshJson(1, "缺少参数", response);
				return;
			}
			// waitOF is parked in the pool under watiResponseKey for 10 minutes; if nothing
			// completes it first, the timeout callback sets code 600 with a timeout message.
			final OperationFutureHandler<KeyValueEntry<Integer, String>> waitOF=ServiceUtil.getServiceContext().createOperationFuture();
			final String watiResponseKey=new StringBuilder("downloadParkingDisplayVideo_").append(System.currentTimeMillis()).append("_").append(ServiceUtil.getServiceContext().currentTimeMillis()).toString();
			long timeOutMills=TimeUnit.MINUTES.toMillis(10);
			ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(watiResponseKey, waitOF, new TimeoutObjectPool.TimeoutCallback() {
				@SuppressWarnings("unchecked")
				@Override
				public void onTimeout(Object key, Object waitHandler) throws Exception {
					OperationFutureHandler<KeyValueEntry<Integer, String>>  handler=(OperationFutureHandler<KeyValueEntry<Integer, String>>)waitHandler;
					handler.setResult(new KeyValueEntry<Integer, String>(600, "操作超时"));
				}
			}, timeOutMills, TimeUnit.MILLISECONDS);
			// The request goes asynchronous with a timeout one second beyond the pool timeout, so
			// the pool's 600 result can still be written before the container ends the request.
			// Each listener path ends with asyncContext.complete().
			final AsyncContext asyncContext=request.startAsync();
			asyncContext.setTimeout(timeOutMills+1000);
			// This listener writes the final JSON: code 0 for a result key of 0, the device's code
			// and message otherwise, and an upload-failed message for an exception or a missing
			// result.
			waitOF.addCompleteListener(new OperationFuture.CompleteListener<KeyValueEntry<Integer,String>>() {
				@Override
				public void operationComplete(OperationFuture<KeyValueEntry<Integer, String>> future) {
					try {
						HttpServletResponse response=(HttpServletResponse) asyncContext.getResponse();
						if(future.getException()!=null) {
							WebUtil.printFinshJson(1, "上传视频到设备失败", response);
							return;
						}
						if(future.getResult()==null||future.getResult().getKey()==null) {
							WebUtil.printFinshJson(1, "上传视频到设备失败", response);
							return;
						}
						if(future.getResult().getKey()==0) {
							WebUtil.printFinshJson(0, "SUCCESS", response);	
						}else {
							WebUtil.printFinshJson(future.getResult().getKey(), future.getResult().getValue(), response);		
						}
					}finally {
						asyncContext.complete();
					}
				}
				
				@Override
				public void waitCompleteTimeout() {
					try {
						HttpServletResponse response=(HttpServletResponse) asyncContext.getResponse();
						WebUtil.printFinshJson(1, "操作超时", response);	
					}finally {
						asyncContext.complete();	
					}
				}
			});
			// The device receives a relative download URL carrying filePath, the HTTP server port,
			// the CRC, the wait key, the result path under /smc and the extension.
			String path=new StringBuilder(request.getContextPath()).append("/downloadParkingDisplayVideoFile.action?filePath=").append(filePath).toString();
			OperationFuture<Integer> opf=WlykLaneDisplayAction.downloadVideoByUrl(config.getConfig_value(), path, ServiceUtil.getServiceContext().getHttpServiceServer().getPort(), crc, watiResponseKey,new StringBuilder(request.getContextPath()).append("/smc/uploadHandleResultMsg.action").toString(),ext);
			// Failures of the request to the device complete waitOF early. handleError removes the
			// key from the pool before setting a result, so the pool timeout and this path cannot
			// both set it. A result of 0 does nothing here and the wait goes on.
			opf.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
				@Override
				public void waitCompleteTimeout() {
					handleError(1, "响应超时");
				}
				@SuppressWarnings("unchecked")
				private void handleError(int resultCode,String message) {
					OperationFutureHandler<KeyValueEntry<Integer, String> > of=(OperationFutureHandler<KeyValueEntry<Integer, String>>) ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(watiResponseKey);
					if(of!=null) {
						of.setResult(new KeyValueEntry<Integer, String>(resultCode, message));
					}
				}
				@Override
				public void operationComplete(OperationFuture<Integer> future) {
					if(future.isCancelled()) {
						handleError(1, "操作已取消");
					}else if(future.getException()!=null) {
						if(future.getException() instanceof TimeoutException) {
							handleError(1, "响应超时");
						}else {
							handleError(1, "网络错误");
						}
					}else if(future.getResult()==null) {
						handleError(1, "响应超时");
					}else if(future.getResult()!=0) {
						handleError(future.getResult(), new StringBuilder("上传失败！错误码：").append(future.getResult()).toString());	
					}
				}
			});
		}else {
			WebUtil.printFinshJson(1, "参数错误", response);
		}
	}

    /**
     * 停车标识屏版本查询、文件上传、调用上传
     */
    @Path(value = "/parkingDisplayUpgrade.action")
    public void parkingDisplayUpgrade(HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // Three ops: "getVersion" reads a display's version, "doUpgrage" checks and stores an
        // uploaded upgrade package and tells the device to fetch it, and "getVersion1" uses the
        // queryId returned by doUpgrage to check whether the device now runs at least the target
        // version.
        String op = request.getParameter("op");
        if ("getVersion".equals(op)) {
            String id = request.getParameter("id");
            if (id == null || id.length() == 0) {
                WebUtil.printFinshJson(1, "参数错误", response);
                return;
            }
            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            CarparkEquipment dto = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class)).
                    addEQ("id", Long.valueOf(id)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkEquipment.class);
            if (dto == null) {
                WebUtil.printFinshJson(1, "设备不存在", response);
                return;
            }
            if (!"wlyk_lcd_net_screen_driver".equals(dto.getEquipment_driver())) {
                WebUtil.printFinshJson(1, "参数错误", response);
                return;
            }
            CarparkEquipmentConfig config = commonDaoService.selectOne(new SearchParam().addEQ("equipment_no", dto.getEquipment_no()).addEQ("config_key", "ip").
                    addEQ("carpark_id", carpark_id), CarparkEquipmentConfig.class);
            if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0) {
                WebUtil.printFinshJson(1, "配置错误", response);
                return;
            }
            // The device call is given 6 seconds and the wait 7; a non-empty version is returned
            // as the message with code 0.
            OperationFuture<KeyValueEntry<String, String>> opf = WlykLaneDisplayAction.getVersion(config.getConfig_value(), 6 * 1000L);
            try {
                KeyValueEntry<String, String> result = opf.get(7, TimeUnit.SECONDS);
                if (result == null || result.getValue() == null || result.getValue().length() == 0) {
                    WebUtil.printFinshJson(1, "响应超时", response);
                    return;
                } else {
                    WebUtil.printFinshJson(0, result.getValue(), response);
                    return;
                }
            } catch (Exception ex) {
                if (opf.getException() instanceof TimeoutException) {
                    WebUtil.printFinshJson(1, "响应超时", response);
                    return;
                }
                WebUtil.printFinshJson(1, "网络错误", response);
                return;
            }
        } else if ("doUpgrage".equals(op)) {
            // Only the upgrade needs the update permission; reading the version does not.
            boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request, "/manage/updateCarparkEquipment.action");
            if (!haveSetDeviceNetworkPermission) {
                WebUtil.printFinshJson(1, "无权限操作", response);
                return;
            }
            String id = request.getParameter("id");
            if (id == null || id.length() == 0) {
                WebUtil.printFinshJson(1, "参数错误", response);
                return;
            }
            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            CarparkEquipment dto = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class)).
                    addEQ("id", Long.valueOf(id)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkEquipment.class);
            if (dto == null) {
                WebUtil.printFinshJson(1, "设备不存在", response);
                return;
            }
            if (!"wlyk_lcd_net_screen_driver".equals(dto.getEquipment_driver())) {
                WebUtil.printFinshJson(1, "参数错误", response);
                return;
            }
            CarparkEquipmentConfig config = commonDaoService.selectOne(new SearchParam().addEQ("equipment_no", dto.getEquipment_no()).addEQ("config_key", "ip").
                    addEQ("carpark_id", carpark_id), CarparkEquipmentConfig.class);
            if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0) {
                WebUtil.printFinshJson(1, "配置错误", response);
                return;
            }
            // version is the device's current version as last read by the page; the package must
            // be newer than it.
            String currentVersion = request.getParameter("version");
            if (currentVersion == null || currentVersion.length() == 0) {
                WebUtil.printFinshJson(1, "参数错误", response);
                return;
            }
            // Uploads up to 50 MB are parsed. The package is read as: byte 0 gives the length L of
            // an encrypted header, bytes 1 to L are that header, and the rest is the payload
            // written to disk.
            DiskFileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setSizeMax(1024 * 1024 * 50);
            List<?> fileItemList = upload.parseRequest(request);
            Iterator<?> it = fileItemList.iterator();
            File upgrageFile = null;
            int fileCrc = -1;
            String fileVersion = null;
            boolean have = false;
            while (it.hasNext()) {
                FileItem fileItem = (FileItem) it.next();
                if (fileItem.isFormField()) {
                    continue;
                }
                have = true;
                InputStream in = fileItem.getInputStream();
                try {
                    try {
                        byte[] data = new byte[1024 * 8];
                        int dataOffset = 0;
                        int dataLength = data.length;
                        int len = -1;
                        int rLen = 0;
                        int readCount = 0;
                        FileOutputStream writer = null;
                        CRC crc = new CRC();
                        // Until the header is complete, each read continues filling the buffer at
                        // offset rLen; the whole header has to fit in the 8 KB buffer, or an
                        // IOException ends the request as an invalid file.
                        while ((readCount = in.read(data, dataOffset, dataLength)) != -1) {
                            if (readCount == 0) {
                                continue;
                            }
                            if (len == -1) {
                                // first byte: length of the encrypted header (CRC + version) that follows it
                                len = data[0] & 0x000000FF;
                                // A zero length cannot describe a header, so the file is refused
                                // at once.
                                if (len == 0) {
                                    WebUtil.printFinshJson(1, "无效的升级文件", response);
                                    return;
                                }
                            }
                            rLen += readCount;
                            if (fileVersion == null) {
                                if (rLen < len + 1) {
                                    dataOffset = rLen;
                                    dataLength = (data.length - rLen);
                                    if (dataLength <= 0) {
                                        throw new IOException("Read error!");
                                    }
                                    continue;
                                }
                                try {
                                    // serialized javax.crypto.spec.SecretKeySpec (AES); the last 16 bytes hold the key (placeholder)
                                    byte[] keyBytes = new byte[] {(byte) 172, (byte) 237, 0, 5, 115, 114, 0, 31, 106, 97, 118, 97, 120, 46, 99, 114, 121, 112, 116, 111, 46, 115, 112, 101, 99, 46, 83, 101, 99, 114, 101, 116, 75, 101, 121, 83, 112, 101, 99, 91, 71, 11, 102, (byte) 226, 48, 97, 77, 2, 0, 2, 76, 0, 9, 97, 108, 103, 111, 114, 105, 116, 104, 109, 116, 0, 18, 76, 106, 97, 118, 97, 47, 108, 97, 110, 103, 47, 83, 116, 114, 105, 110, 103, 59, 91, 0, 3, 107, 101, 121, 116, 0, 2, 91, 66, 120, 112, 116, 0, 3, 65, 69, 83, 117, 114, 0, 2, 91, 66, (byte) 172, (byte) 243, 23, (byte) 248, 6, 8, 84, (byte) 224, 2, 0, 0, 120, 112, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                                    // The fixed bytes are read into a Key by
                                    // CryptoUtil.readKeyFromInputStream, and that key decrypts
                                    // bytes 1 to L of the buffer; any failure in this block is
                                    // reported as an invalid file.
                                    ByteArrayInputStream keyInput = new ByteArrayInputStream(keyBytes);
                                    Key key = CryptoUtil.readKeyFromInputStream(keyInput);
                                    byte[] head = CryptoUtil.decrypt(data, 1, len, key);
                                    // The decrypted header must be at least 8 bytes: the first 4
                                    // give the expected payload CRC through BytesTool.bytesToInt
                                    // and the rest is the version text in UTF-8. A 10-byte header
                                    // gives a CRC and a 6-byte version.
                                    if (head.length < 8) {
                                        WebUtil.printFinshJson(1, "无效的升级文件", response);
                                        return;
                                    }
                                    fileCrc = BytesTool.bytesToInt(head);
                                    fileVersion = new String(head, 4, head.length - 4, "UTF-8");
                                    UpgradeService upgradeService = (UpgradeService) ServiceUtil.getServiceContext().getService(UpgradeService.class);
                                    // Only a strictly newer version than the posted current
                                    // version is accepted; an equal version is refused too.
                                    if (upgradeService.compareVersion(fileVersion, currentVersion) <= 0) {
                                        WebUtil.printFinshJson(1, "升级文件的版本低于当前设备应用程序的版本", response);
                                        return;
                                    }
                                    File dir = new File(PathFinder.findRuntimeTempDayDir(), id);
                                    if (!dir.exists() || !(dir.isDirectory())) {
                                        dir.mkdirs();
                                    }
                                    // fileVersion comes from the package, so the file's canonical
                                    // parent is compared with the canonical folder, and a version
                                    // that would place the file anywhere else is refused.
                                    upgrageFile = new File(dir, "PD_" + fileVersion + "_" + System.currentTimeMillis() + ".apk");
                                    File upgrageParent = upgrageFile.getCanonicalFile().getParentFile();
                                    if (upgrageParent == null || !upgrageParent.equals(dir.getCanonicalFile())) {
                                        upgrageFile = null;
                                        WebUtil.printFinshJson(1, "无效的升级文件", response);
                                        return;
                                    }
                                    writer = new FileOutputStream(upgrageFile);
                                    try {
                                        // Bytes read past the header are the start of the payload
                                        // and are written and added to the CRC; afterwards the
                                        // buffer is reused from offset 0.
                                        dataOffset = len + 1;
                                        int remain = rLen - dataOffset;
                                        if (remain > 0) {
                                            crc.update(data, dataOffset, remain);
                                            writer.write(data, dataOffset, remain);
                                        }
                                        dataOffset = 0;
                                        dataLength = data.length;
                                        continue;
                                    } catch (Exception ex) {
                                        try {
                                            writer.close();
                                        } catch (Exception aex) {
                                        }
                                        upgrageFile.delete();
                                        upgrageFile = null;
                                        WebUtil.printFinshJson(1, "保存文件异常", response);
                                        return;
                                    }
                                } catch (Exception ex) {
                                    WebUtil.printFinshJson(1, "无效的升级文件", response);
                                    return;
                                }
                            } else {
                                try {
                                    // Later reads start at offset 0, so each block goes straight
                                    // to the CRC and the file.
                                    crc.update(data, dataOffset, readCount);
                                    writer.write(data, dataOffset, readCount);
                                } catch (Exception ex) {
                                    try {
                                        writer.close();
                                    } catch (Exception aex) {
                                    }
                                    upgrageFile.delete();
                                    upgrageFile = null;
                                    WebUtil.printFinshJson(1, "保存文件异常", response);
                                    return;
                                }
                            }
                        }
                        // A stream that ended before the header was complete has no version and is
                        // refused.
                        if (fileVersion == null || fileVersion.length() == 0) {
                            WebUtil.printFinshJson(1, "无效的升级文件", response);
                            return;
                        }
                        try {
                            writer.close();
                        } catch (Exception ex) {
                            upgrageFile.delete();
                            upgrageFile = null;
                            WebUtil.printFinshJson(1, "保存文件异常", response);
                            return;
                        }
                        // The CRC over the written payload must equal the header's; on a mismatch
                        // the file is deleted.
                        if (fileCrc != crc.getDigest()) {
                            upgrageFile.delete();
                            upgrageFile = null;
                            WebUtil.printFinshJson(1, "保存文件异常", response);
                            return;
                        }
                    } catch (Exception ex) {
                        WebUtil.printFinshJson(1, "无效的升级文件", response);
                        return;
                    }
                } catch (Exception ex) {
                    WebUtil.printFinshJson(1, "保存文件异常", response);
                    continue;
                } finally {
                    in.close();
                }
                break;
            }
            if (!have || upgrageFile == null || !(upgrageFile.isFile()) || fileVersion == null || fileVersion.length() == 0) {
                WebUtil.printFinshJson(1, "缺少上传的文件", response);
                return;
            }
            // The device gets a relative download URL whose filePath is the encoded absolute path,
            // plus the server port, the version and the CRC.
            String path = request.getContextPath() + "/downloadParkingDisplayUpgradeFile.action?filePath=" +
                    BytesTool.compressBytes(upgrageFile.getAbsolutePath().getBytes("UTF-8"));
            OperationFuture<Integer> opf = WlykLaneDisplayAction.upgradeByUrl(config.getConfig_value(), path, ServiceUtil.getServiceContext().getHttpServiceServer().getPort(),
                    fileVersion, fileCrc);
            try {
                // The device code 10000 means it rejected the version, and the stored file is
                // deleted; 0 means accepted. Other codes are passed through with an empty message.
                Integer result = opf.get(7, TimeUnit.SECONDS);
                if (result == null) {
                    WebUtil.printFinshJson(1, "响应操时", response);
                    return;
                } else if (result == 10000) {
                    upgrageFile.delete();
                    WebUtil.printFinshJson(1, "升级文件的版本低于当前设备应用程序的版本", response);
                    return;
                } else if (result == 0) {
                    // The queryId is the encoded text "<ip>,<version>", which lets getVersion1
                    // find the device and the target without a database lookup.
                    String payload = config.getConfig_value() + "," + fileVersion;
                    String queryId = BytesTool.compressBytes(payload.getBytes("UTF-8"));
                    WebUtil.printFinshJson(0, queryId, response);
                    return;
                } else {
                    WebUtil.printFinshJson(result, "", response);
                    return;
                }
            } catch (Exception ex) {
                if (opf.getException() instanceof TimeoutException) {
                    WebUtil.printFinshJson(1, "响应超时", response);
                    return;
                }
                WebUtil.printFinshJson(1, "网络错误", response);
                return;
            }
        } else if ("getVersion1".equals(op)) {
            String queryId = request.getParameter("queryId");
            if (queryId == null || queryId.length() == 0) {
                WebUtil.printFinshJson(400, "参数错误", response);
                return;
            }
            String ip;
            String waitUpgrageVersion;
            try {
                // The decoded text is split at ','; a queryId that cannot be decoded or has no
                // second part throws and is answered with code 400.
                String requestStr = new String(BytesTool.unCompress(queryId), "UTF-8");
                String[] tmp = requestStr.split(",");
                ip = tmp[0];
                waitUpgrageVersion = tmp[1];
            } catch (Exception ex) {
                WebUtil.printFinshJson(400, "参数错误", response);
                return;
            }
            OperationFuture<KeyValueEntry<String, String>> opf = WlykLaneDisplayAction.getVersion(ip, 3100L);
            try {
                KeyValueEntry<String, String> result = opf.get(3, TimeUnit.SECONDS);
                if (result == null || result.getValue() == null || result.getValue().length() == 0) {
                    WebUtil.printFinshJson(1, "响应超时", response);
                    return;
                } else {
                    UpgradeService upgradeService = (UpgradeService) ServiceUtil.getServiceContext().getService(UpgradeService.class);
                    // Code 0 when the device's version has reached the target, 3 while it is still
                    // older; both replies carry the version the device reported.
                    if (upgradeService.compareVersion(result.getValue(), waitUpgrageVersion) >= 0) {
                        WebUtil.printFinshJson(0, result.getValue(), response);
                    } else {
                        WebUtil.printFinshJson(3, result.getValue(), response);
                    }
                    return;
                }
            } catch (Exception ex) {
                if (opf.getException() instanceof TimeoutException) {
                    WebUtil.printFinshJson(1, "响应超时", response);
                } else {
                    WebUtil.printFinshJson(2, "网络错误", response);
                }
                return;
            }
        }
    }
}
