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
		String op = request.getParameter("op");
		if (op != null && op.length() > 0) {
			if ("eqDetail".equals(op)) {
				showEquipmentDetail(request, response);
				return;
			}
			// All form-related ops share one handler that reads op itself.
			if ("showAdd".equals(op) || "showDrivers".equals(op) || "showAddParamtes".equals(op)
					|| "showModify".equals(op)) {
				showAddEquipment(request, response);
				return;
			}
		}
		// Default op: the full list page with the device table and the channel tree.
		request.setAttribute("carparkName", ServiceUtil.getServiceContext()
				.getCarpark().getCarpark_name());
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();

		List<CarparkChannel> channelList = commonDaoService.selectList(
				new SearchParam().setQueryFields(new String[] { "channel_no", "channel_name" })
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id)
						.setOrerbySql("channel_name"),
				CarparkChannel.class, null);
		// Keeps the channel_name order from the query so channels appear sorted on the page.
		Map<String, String> channelMap = new LinkedHashMap<String, String>();
		if (channelList != null && !channelList.isEmpty()) {
			for (CarparkChannel c : channelList) {
				channelMap.put(c.getChannel_no(), c.getChannel_name());
			}
		}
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
			// Builds both directions of the channel/device link, so a device linked to several
			// channels is listed under each of them.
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
		// Relies on the "equipment_level asc" ordering: every parent of a deeper-level device is
		// already in allequipmentMap when its child arrives, so one pass builds the tree.
		for (CarparkEquipment eq : equipmentList0) {
			allequipmentMap.put(eq.getEquipment_no(), eq);
			if (eq.getEquipment_level().intValue() == 1) {
				treeEqumentList.add(eq);
				continue;
			}
			CarparkEquipment peq = allequipmentMap.get(eq
					.getParent_equipment_no());
			// A non-root device whose parent is missing, or at the same or a deeper level, becomes
			// a top-level tree entry instead of being dropped.
			if (peq == null) {
				treeEqumentList.add(eq);
				continue;
			}
			List<CarparkEquipment> children = peq.getChildren();
			if (children == null) {
				children = new LinkedList<CarparkEquipment>();
				peq.setChildren(children);
			}
			children.add(eq);
		}
		Map<String, String> driverNameMap = new HashMap<String, String>();
		Map<Integer, String> equipmentTypeNamesMap = new HashMap<Integer, String>();
		Map<Integer, List<KeyValueEntry<String, String>>> eqTypeDriverMap = new HashMap<Integer, List<KeyValueEntry<String, String>>>();
		Enumeration<EquipmentDriver> drviers = ServiceUtil.getServiceContext()
				.getEquipmentDriverManager().getAllDrivers();
		while (drviers.hasMoreElements()) {
			EquipmentDriver d = drviers.nextElement();
			Integer eqType = d.getEquipmentType();
			String nameV;
			// Type 33 is always labelled "相机" whatever its definition says. Otherwise a non-empty
			// name from a later driver replaces the stored name, while an empty name never
			// overwrites one already stored.
			if (eqType != null
					&& eqType.intValue() == 33) {
				nameV = "相机";
			} else if (d.getEquipmentDefinition() != null
					&& d.getEquipmentDefinition().getEquipmentTypeName() != null) {
				nameV = d.getEquipmentDefinition().getEquipmentTypeName();
			} else {
				nameV = "";
			}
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
			driverNameMap.put(d.getName(), d.getAlias());
		}
		List<Map<String, Object>> equipmentList = new ArrayList<Map<String, Object>>(
				equipmentList0.size());
		// Flattens the tree depth-first, so each parent row is immediately followed by its
		// descendants in the list handed to the page.
		toEquipmentTreeList(treeEqumentList, equipmentList);

		if (!equipmentList.isEmpty()) {
			Map<String, String> ipset = new HashMap<String, String>();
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
				// Any state other than DISCONNECTED, including an unknown one, is shown as
				// "connected".
				eqMap.put("conectState",
						ServiceUtil.getServiceContext().getEquipmentState(eqNo) == EquipmentState.DISCONNECTED ? "disconnected"
								: "connected");
				StringBuilder bsr = new StringBuilder();
				List<String> channelNos = equipmentNochannelNosMap.get(eqNo);
				if (channelNos != null && !channelNos.isEmpty()) {
					for (String chno : channelNos) {
						// Channel names are joined with "<br>"; for type 9 each separator is
						// preceded by "【共闸】", so the marker appears only when the device has two
						// or more channels.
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
		// Passed as an in/out array: slot 0 carries the requested eqNo in, and toLeftTreeList
		// fills slot 1 with that device's tree node id, if it finds it.
		String[] eq_xid = null;
		String eqNo = request.getParameter("eqNo");
		if (eqNo != null && eqNo.length() > 0) {
			// second slot receives the tree node id of the requested equipment
			eq_xid = new String[] { eqNo, null };
		}
		List<Map<String, Object>> treeList = toLeftTreeList(channelList,
				channelNoEquipmentNosMap, allequipmentMap, eq_xid);
		if (eq_xid != null && eq_xid.length == 2 && eq_xid[1] != null && eq_xid[1].length() > 0) {
			request.setAttribute("oprnxId", eq_xid[1]);
		}
		request.setAttribute("treeList", treeList);
		// Either the add or the update permission is enough to show the network settings controls.
		boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request,
				"/manage/addCarparkEquipment.action")
				|| WebUtil.hasPermission(request,
						"/manage/updateCarparkEquipment.action");
		request.setAttribute("haveSetDeviceNetworkPermission", haveSetDeviceNetworkPermission ? "1" : "0");
		WebUtil.showMainContentWithHead("通道设备设置", "carparkEquipment", request, response);
	}

	/**
	 * Appends each device before its children, recursing into children lists built by
	 * showCarparkEquipment.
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

	private List<Map<String, Object>> toLeftTreeList(
			List<CarparkChannel> channelList,
			Map<String, List<String>> channelNoEquipmentNosMap,
			Map<String, CarparkEquipment> allequipmentMap, String[] eqNoXid) {
		if (channelList == null || channelList.isEmpty()) {
			return Collections.emptyList();
		} else {
			List<Map<String, Object>> returnList = new LinkedList<Map<String, Object>>();
			// Devices of one channel are released lowest level first, so a parent's xid is
			// recorded in eqm before any of its children look it up. Ties between equal levels
			// come out in no fixed order.
			PriorityQueue<CarparkEquipment> vlist = new PriorityQueue<CarparkEquipment>(
					16, new Comparator<CarparkEquipment>() {

						@Override
						public int compare(CarparkEquipment o1,
								CarparkEquipment o2) {
							return o1.getEquipment_level().compareTo(
									o2.getEquipment_level());
						}
					});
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
						CarparkEquipment eq = allequipmentMap.get(s);
						if (eq != null) {
							vlist.offer(eq);
						}
					}
					// The queue is always drained by the loop below, so it can be reused across
					// channels; eqm is per channel, because a shared device gets a different xid
					// under each channel.
					eqm.clear();
					CarparkEquipment eq = null;
					while ((eq = vlist.poll()) != null) {
						Map<String, Object> n1 = new JavaBeanMap(eq).toMap();
						// The tree node id is the channel xid and the equipment number joined by a
						// comma, e.g. channel "C1" and equipment "E7" give "C1,E7", so the same
						// device under two channels yields two distinct nodes.
						String eq_xid = new StringBuilder(String.valueOf(xid)).append(",")
								.append(eq.getEquipment_no()).toString();
						n1.put("xid", eq_xid);
						if (eqNoXid != null) {
							if (eqNoXid.length == 2) {
								// Writes back into the caller's array. If the requested device
								// sits under several channels, the last channel in channelList
								// wins.
								if (eq.getEquipment_no().equals(eqNoXid[0])) {
									eqNoXid[1] = eq_xid;
								}
							}
						}
						eqm.put(eq.getEquipment_no(), eq_xid);
						if (eq.getEquipment_level().intValue() == 1) {
							n1.put("pid", xid);
						} else {
							// A child whose parent is not linked to this channel hangs directly
							// under the channel node.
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

	private void showEquipmentDetail(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		String eqNo = request.getParameter("eqNo");
		// A missing eqNo, or one not found in this carpark and project, still renders the same
		// template, just without the "equipment" attribute.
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
			// Defaults to use 1 when the row has no equipment_use. This value selects the use
			// label and filters parameters whose own use is not -1.
			int use = 1;
			Integer equipment_use = (Integer) equipmentMap.get("equipment_use");
			if (equipment_use != null) {
				use = equipment_use.intValue();
			}
			// Unboxing throws NullPointerException if the row has no equipment_type.
			int eqType = (Integer) equipmentMap.get("equipment_type");
			List<KeyValueEntry<String, String>> configNameDes = new LinkedList<KeyValueEntry<String, String>>();
			EquipmentDriver d = ServiceUtil.getServiceContext()
					.getEquipmentDriverManager()
					.getByDrivrName((String) equipmentMap.get("equipment_driver"));

			if (d != null) {
				equipmentMap.put("driverName", d.getAlias());
				Map<String, String> configKeyValue = new LinkedHashMap<String, String>();
				EquipmentDefinition dfine = d.getEquipmentDefinition();
				if (dfine != null) {
					Map<Integer, String> useMap = dfine.getUseMap();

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
								if (c.getConfig_value() == null) {
									c.setConfig_value("");
								}
								if (c.getConfig_key() == null) {
									continue;
								}
								// Values of keys ending in "_secret_key" never reach the page; the
								// placeholder "已加密" is shown instead.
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
						Integer display_count = null;
						// The order of the parameter definitions matters: display_count must come
						// before the display_position_ entries, and a parent parameter before its
						// children, because both checks read values recorded by earlier
						// iterations.
						for (EquipmentParameter cp : pdfineList) {
							if (cp.getParameterName() == null
									|| cp.getParameterName().length() == 0) {
								continue;
							}
							// Use -1 means the parameter applies to every use.
							if (cp.getUse() != -1) {
								if (cp.getUse() != use) {
									continue;
								}
							}
							// Once display_count is known, only display_position_1 to
							// display_position_N are kept, e.g. a count of 2 hides
							// display_position_3. Before the count is read, or if it failed to
							// parse, all positions pass.
							if (display_count != null
									&& cp.getParameterName().startsWith(
											"display_position_")) {
								boolean il = false;
								// This is a prefix test, so with a count of 1
								// "display_position_10" also passes, because it starts with
								// "display_position_1".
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
							// Only input type 1 with a non-empty select list is shown by its
							// label; anything else shows the raw stored value, falling back to the
							// default or "".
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
								// A stored value that is not among the options falls back to the
								// default option. If neither matches, the parameter is left out
								// entirely.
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

							// A dependent parameter is shown only when its name starts with the
							// parent key plus the parent's chosen value, e.g. parent "mode" set to
							// "2" admits "mode2_speed". Its own value is recorded under its name
							// so deeper dependents can chain on it.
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
								configKeyValue.put(cp.getParameterName(), value);
								configNameDes
										.add(new KeyValueEntry<String, String>(
												cp.getParameterNameDes(),
												valueDes));
							} else {
								if ("display_count".equals(cp.getParameterName())) {
									// A non-numeric display_count is ignored and leaves the count
									// unset, so no display_position_ filtering happens.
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
				// A single channel uses an equality match; several channels are added to the IN
				// list one at a time.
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
				if (channelList != null && !channelList.isEmpty()) {
					StringBuilder sbr = new StringBuilder();
					for (CarparkChannel c : channelList) {
						if (sbr.length() > 0) {
							// Type 9 gets the "【共闸】" marker before each "、" separator, as in the
							// list page but with a different separator.
							if (eqType == 9) {
								sbr.append("【共闸】");
							}
							sbr.append("、");
						}
						sbr.append(c.getChannel_name());
					}
					// This stores the StringBuilder itself, not a String, unlike the "未设置"
					// branches.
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


}
