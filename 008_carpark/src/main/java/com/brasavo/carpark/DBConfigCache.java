/*
 * Keeps one snapshot (Data) of sixteen car-park tables and answers every getter from it. getData
 * loads the snapshot lazily, using double-checked locking on lock, so concurrent first readers
 * cause only one load. onUpdate sets the reference to null under the same lock; callers already
 * holding the old Data keep reading it, and the next getData call loads again. load reads each
 * table through selectAll, which filters by the current car park id and orders by id. From those
 * rows it builds lookup maps, the area tree, scoped strategy keys and the display-space map.
 */
package com.brasavo.carpark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelArea;
import com.brasavo.carpark.dto.CarparkChannelEquipment;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkSpaceType;
import com.brasavo.carpark.dto.CarparkSpaceTypeDefine;
import com.brasavo.carpark.dto.CarparkSpaceTypeQuantity;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.dto.CarparkTranConfig;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.DbTableTrigger;
import com.brasavo.framework.dao.DbTableTriggerManager;
import com.brasavo.framework.dao.SearchParam;

/**
 * 数据库配置缓存: hosts, channels, areas, passport and car types, equipment, strategies, space
 * types and the transaction configs of this car park, read from the database on first use.
 * It registers itself as a {@link DbTableTrigger} of its tables: a change to any of them drops
 * the cache, and the next read loads it again. The maps handed out are read-only snapshots.
 */
public class DBConfigCache implements DbTableTrigger {

	/**
	 * These are the tables whose insert, update or delete drops the cache; getInterestedTableNames
	 * turns each class into its physical table name, so a table read by load but absent here would
	 * leave a stale snapshot after it changes.
	 */
	private static final Class<?>[] TABLES = { CarparkHost.class, CarparkChannel.class, CarparkArea.class,
			CarparkChannelArea.class, CarparkPassportType.class, CarparkCarType.class, CarparkAttribute.class,
			CarparkDiscountProject.class, CarparkTranConfig.class, CarparkStrategy.class, CarparkEquipment.class,
			CarparkChannelEquipment.class, CarparkEquipmentConfig.class, CarparkSpaceType.class,
			CarparkSpaceTypeDefine.class, CarparkSpaceTypeQuantity.class };

	/**
	 * One load of every table.
	 */
	private static class Data {
		Map<String, CarparkHost> hostsMap;
		/**
		 * This is the first host in id order whose host_use is 2 or 3, or null if no host has
		 * either value.
		 */
		CarparkHost serverHost;
		Map<String, CarparkChannel> channelsMap;
		Map<String, CarparkArea> areasMap;
		/**
		 * Key = channel number; only channels with at least one usable channel-area row appear.
		 */
		Map<String, ChannelArea> channelAreas;
		Map<String, List<String>> areaChannelsMap;
		Map<String, CarparkPassportType> passportTypeMap;
		Map<String, CarparkCarType> carTypeMap;
		/**
		 * Rows with a null attribute_type are left out; a later row with the same type and key
		 * replaces the earlier one.
		 */
		Map<Integer, Map<String, CarparkAttribute>> attributeTypeMap;
		Map<String, CarparkDiscountProject> discountProjectMap;
		Map<Integer, String> payMethodMap;
		Map<Integer, String> paySceneMap;
		Map<Integer, String> chargeOrgMap;
		/**
		 * key = 策略名,区域,通道,通行证类型,车型
		 */
		Map<String, String> strategyMap;
		/**
		 * Key = channel number, value = that channel's equipment in channel-equipment row order.
		 */
		Map<String, List<ChannelEquipmentVo>> channelEquipmentVoListMap;
		/**
		 * Key = equipment number; if one equipment sits on two channels, the later link's value is
		 * kept here.
		 */
		Map<String, ChannelEquipmentVo> channelEquipmentVoMap;
		Map<String, String> spaceTypeMap;
		List<CarparkSpaceTypeDefine> spaceTypeDefineList;
		/**
		 * key = 车位类型编号,区域编号
		 */
		Map<String, Integer> spaceQuantityMap;
		Map<String, String> displaySpaceInfoMap;
	}

	/**
	 * This is volatile so that a Data published inside lock is seen fully built by readers who
	 * skip the lock; null means either not loaded yet or dropped by onUpdate.
	 */
	private volatile Data data;
	/**
	 * Guards both loading in getData and dropping in onUpdate, so these two steps never overlap.
	 */
	private final Object lock = new Object();
	/**
	 * Read by onUpdate without taking lock, so volatile makes it see the latest value passed to
	 * the setter.
	 */
	private volatile boolean needTriggerServerCameraChage;

	public DBConfigCache() {
		// Registering in the constructor means table changes are reported from construction on,
		// even before the first load.
		DbTableTriggerManager.getInstance().register(this);
	}

	private Data getData() {
		// The field is read once into a local, so an onUpdate that nulls data after the check
		// cannot make this method return null. The second check inside lock stops a thread that
		// waited from loading again. If load throws, data stays null and the next call tries
		// again.
		Data d = data;
		if (d == null) {
			synchronized (lock) {
				d = data;
				if (d == null) {
					d = load();
					data = d;
				}
			}
		}
		return d;
	}

	private static CommonDaoService getDaoService() {
		// The service is looked up on every call rather than kept in a field.
		return (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	}

	/**
	 * Rows are filtered by the service context's car park id and ordered by id, so the
	 * LinkedHashMaps built from them follow id order. A null result from the DAO becomes an empty
	 * list, so the loops in load need no null check.
	 */
	private static <T> List<T> selectAll(CommonDaoService daoService, Class<T> poClass) {
		SearchParam param = new SearchParam(daoService.getTableName(poClass));
		param.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
		param.setOrerbySql("id");
		List<T> list = daoService.selectList(param, poClass, null);
		return list == null ? Collections.<T> emptyList() : list;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private static String strategyKey(String name, String areaNo, String channelNo, String passportTypeNo,
			String carTypeNo) {
		// Null scope parts become empty strings. For example, name X with channel C1 and
		// everything else null gives "X,,C1,,", while the car-park-wide key is "X,,,,". The
		// getters must build their keys the same way to find these values.
		return new StringBuilder(64).append(name).append(',').append(areaNo == null ? "" : areaNo).append(',')
				.append(channelNo == null ? "" : channelNo).append(',')
				.append(passportTypeNo == null ? "" : passportTypeNo).append(',')
				.append(carTypeNo == null ? "" : carTypeNo).toString();
	}

	/**
	 * The order of steps matters. areasMap must exist before the channel-area rows are read,
	 * because rows naming an unknown area are skipped. The area, space type, quantity, passport
	 * and car type maps must be in d before createDisplaySpaceInfoMap reads them.
	 */
	private Data load() {
		CommonDaoService daoService = getDaoService();
		Data d = new Data();

		Map<String, CarparkHost> hostsMap = new LinkedHashMap<String, CarparkHost>();
		for (CarparkHost h : selectAll(daoService, CarparkHost.class)) {
			// With a duplicate host_no, the later row's value replaces the earlier one, but the
			// LinkedHashMap keeps the key's first position.
			hostsMap.put(h.getHost_no(), h);
			// host_use 2 or 3: 停车场服务器
			if (d.serverHost == null && h.getHost_use() != null
					&& (h.getHost_use().intValue() == 2 || h.getHost_use().intValue() == 3))
				d.serverHost = h;
		}
		d.hostsMap = Collections.unmodifiableMap(hostsMap);

		Map<String, CarparkChannel> channelsMap = new LinkedHashMap<String, CarparkChannel>();
		for (CarparkChannel c : selectAll(daoService, CarparkChannel.class))
			channelsMap.put(c.getChannel_no(), c);
		d.channelsMap = Collections.unmodifiableMap(channelsMap);

		// 区域及其直属子区域
		Map<String, CarparkArea> areasMap = new LinkedHashMap<String, CarparkArea>();
		List<CarparkArea> areaList = selectAll(daoService, CarparkArea.class);
		for (CarparkArea a : areaList) {
			// Children are rebuilt from parent_area_no in the next loop, so any value the row
			// object came with is cleared first.
			a.setChildren(null);
			areasMap.put(a.getArea_no(), a);
		}
		// A second pass is needed because a parent may come later in id order than its child. An
		// area whose parent is empty or unknown stays a root.
		for (CarparkArea a : areaList) {
			CarparkArea parent = isEmpty(a.getParent_area_no()) ? null : areasMap.get(a.getParent_area_no());
			// An area naming itself as parent is not added to its own children; longer cycles are
			// not caught here, and the depth bounds in addSubAreas and getAllParentArea handle
			// them.
			if (parent != null && parent != a) {
				if (parent.getChildren() == null)
					parent.setChildren(new ArrayList<CarparkArea>());
				parent.getChildren().add(a);
			}
		}
		d.areasMap = Collections.unmodifiableMap(areasMap);

		// 通道的入口区域(channel_direction 0)与出口区域(1)
		Map<String, ChannelArea> channelAreas = new LinkedHashMap<String, ChannelArea>();
		Map<String, List<String>> areaChannelsMap = new LinkedHashMap<String, List<String>>();
		for (CarparkChannelArea ca : selectAll(daoService, CarparkChannelArea.class)) {
			CarparkArea area = areasMap.get(ca.getArea_no());
			// Rows whose area is unknown, or whose channel or direction is null, are left out of
			// both maps.
			if (area == null || ca.getChannel_no() == null || ca.getChannel_direction() == null)
				continue;
			ChannelArea channelArea = channelAreas.get(ca.getChannel_no());
			if (channelArea == null) {
				channelArea = new ChannelArea(ca.getChannel_no());
				channelAreas.put(ca.getChannel_no(), channelArea);
			}
			// Direction 0 means the channel enters the area; any other value, not only 1, counts
			// as exit.
			if (ca.getChannel_direction().intValue() == 0)
				channelArea.getEnterAreas().add(area);
			else
				channelArea.getExitAreas().add(area);
			List<String> channelNos = areaChannelsMap.get(ca.getArea_no());
			if (channelNos == null) {
				channelNos = new ArrayList<String>();
				areaChannelsMap.put(ca.getArea_no(), channelNos);
			}
			// A channel that both enters and leaves an area is listed once. For example, rows (C1,
			// A, 0) and (C1, A, 1) give A → [C1].
			if (!channelNos.contains(ca.getChannel_no()))
				channelNos.add(ca.getChannel_no());
		}
		d.channelAreas = Collections.unmodifiableMap(channelAreas);
		d.areaChannelsMap = Collections.unmodifiableMap(areaChannelsMap);

		Map<String, CarparkPassportType> passportTypeMap = new LinkedHashMap<String, CarparkPassportType>();
		for (CarparkPassportType t : selectAll(daoService, CarparkPassportType.class))
			passportTypeMap.put(t.getPassport_type_no(), t);
		d.passportTypeMap = Collections.unmodifiableMap(passportTypeMap);

		Map<String, CarparkCarType> carTypeMap = new LinkedHashMap<String, CarparkCarType>();
		for (CarparkCarType t : selectAll(daoService, CarparkCarType.class))
			carTypeMap.put(t.getCar_type_no(), t);
		d.carTypeMap = Collections.unmodifiableMap(carTypeMap);

		// 属性: key = attribute_type, value = Map<attribute_key,属性>
		Map<Integer, Map<String, CarparkAttribute>> attributeTypeMap = new HashMap<Integer, Map<String, CarparkAttribute>>();
		for (CarparkAttribute a : selectAll(daoService, CarparkAttribute.class)) {
			if (a.getAttribute_type() == null)
				continue;
			Map<String, CarparkAttribute> m = attributeTypeMap.get(a.getAttribute_type());
			if (m == null) {
				m = new LinkedHashMap<String, CarparkAttribute>();
				attributeTypeMap.put(a.getAttribute_type(), m);
			}
			m.put(a.getAttribute_key(), a);
		}
		d.attributeTypeMap = Collections.unmodifiableMap(attributeTypeMap);

		Map<String, CarparkDiscountProject> discountProjectMap = new LinkedHashMap<String, CarparkDiscountProject>();
		for (CarparkDiscountProject p : selectAll(daoService, CarparkDiscountProject.class))
			discountProjectMap.put(p.getDiscount_project_no(), p);
		d.discountProjectMap = Collections.unmodifiableMap(discountProjectMap);

		// 交易配置: 缴费方式、缴费场景、结算机构
		Map<Integer, String> payMethodMap = new LinkedHashMap<Integer, String>();
		Map<Integer, String> paySceneMap = new LinkedHashMap<Integer, String>();
		Map<Integer, String> chargeOrgMap = new LinkedHashMap<Integer, String>();
		for (CarparkTranConfig c : selectAll(daoService, CarparkTranConfig.class)) {
			if (c.getTran_config_type() == null || c.getTran_config_key() == null)
				continue;
			// Only the three transaction config types are kept; rows of any other type are
			// ignored.
			switch (c.getTran_config_type().intValue()) {
			case Constants.PAY_CONFIG_TYPE_PAY_METHOD:
				payMethodMap.put(c.getTran_config_key(), c.getTran_config_value());
				break;
			case Constants.PAY_CONFIG_TYPE_PAY_SCENE:
				paySceneMap.put(c.getTran_config_key(), c.getTran_config_value());
				break;
			case Constants.PAY_CONFIG_TYPE_CHARGE_ORG:
				chargeOrgMap.put(c.getTran_config_key(), c.getTran_config_value());
				break;
			default:
				break;
			}
		}
		d.payMethodMap = Collections.unmodifiableMap(payMethodMap);
		d.paySceneMap = Collections.unmodifiableMap(paySceneMap);
		d.chargeOrgMap = Collections.unmodifiableMap(chargeOrgMap);

		// 策略: an empty value counts as unset; of two rows of one scope the later one wins
		Map<String, String> strategyMap = new HashMap<String, String>();
		// Because rows come in id order, a later row of the same name and scope overwrites an
		// earlier one. A row with an empty name or value is skipped, so the getters return null
		// for it.
		for (CarparkStrategy s : selectAll(daoService, CarparkStrategy.class)) {
			if (isEmpty(s.getStrategy_name()) || isEmpty(s.getStrategy_value()))
				continue;
			strategyMap.put(strategyKey(s.getStrategy_name(), s.getArea_no(), s.getChannel_no(),
					s.getPassport_type_no(), s.getCar_type_no()), s.getStrategy_value());
		}
		d.strategyMap = Collections.unmodifiableMap(strategyMap);

		// 通道设备
		Map<String, CarparkEquipment> equipmentMap = new HashMap<String, CarparkEquipment>();
		for (CarparkEquipment e : selectAll(daoService, CarparkEquipment.class))
			equipmentMap.put(e.getEquipment_no(), e);
		Map<String, Map<String, String>> configMap = new HashMap<String, Map<String, String>>();
		// Config rows are grouped as equipment number → (config key → value) before they are
		// merged into each ChannelEquipmentVo.
		for (CarparkEquipmentConfig c : selectAll(daoService, CarparkEquipmentConfig.class)) {
			Map<String, String> m = configMap.get(c.getEquipment_no());
			if (m == null) {
				m = new HashMap<String, String>();
				configMap.put(c.getEquipment_no(), m);
			}
			m.put(c.getConfig_key(), c.getConfig_value());
		}
		Map<String, List<ChannelEquipmentVo>> channelEquipmentVoListMap = new LinkedHashMap<String, List<ChannelEquipmentVo>>();
		Map<String, ChannelEquipmentVo> channelEquipmentVoMap = new HashMap<String, ChannelEquipmentVo>();
		for (CarparkChannelEquipment ce : selectAll(daoService, CarparkChannelEquipment.class)) {
			// Channel-equipment links whose equipment number is not in the equipment table are
			// skipped.
			CarparkEquipment e = equipmentMap.get(ce.getEquipment_no());
			if (e == null)
				continue;
			ChannelEquipmentVo vo = toChannelEquipmentVo(ce.getChannel_no(), e, configMap.get(e.getEquipment_no()));
			List<ChannelEquipmentVo> list = channelEquipmentVoListMap.get(ce.getChannel_no());
			if (list == null) {
				list = new ArrayList<ChannelEquipmentVo>();
				channelEquipmentVoListMap.put(ce.getChannel_no(), list);
			}
			list.add(vo);
			channelEquipmentVoMap.put(e.getEquipment_no(), vo);
		}
		d.channelEquipmentVoListMap = Collections.unmodifiableMap(channelEquipmentVoListMap);
		d.channelEquipmentVoMap = Collections.unmodifiableMap(channelEquipmentVoMap);

		// 车位类型
		Map<String, String> spaceTypeMap = new LinkedHashMap<String, String>();
		for (CarparkSpaceType t : selectAll(daoService, CarparkSpaceType.class))
			spaceTypeMap.put(t.getSpace_type_no(), t.getSpace_type_name());
		d.spaceTypeMap = Collections.unmodifiableMap(spaceTypeMap);
		// selectAll may return Collections.emptyList, which wrapping leaves read-only as well.
		d.spaceTypeDefineList = Collections.unmodifiableList(selectAll(daoService, CarparkSpaceTypeDefine.class));
		Map<String, Integer> spaceQuantityMap = new HashMap<String, Integer>();
		for (CarparkSpaceTypeQuantity q : selectAll(daoService, CarparkSpaceTypeQuantity.class)) {
			// The key is "spaceType,area"; for example, type S1 in area A2 gives "S1,A2". Rows
			// with a null quantity are skipped, so getSpaceQuantity returns -1 for them.
			if (q.getQuantity() != null)
				spaceQuantityMap.put(q.getSpace_type_no() + "," + q.getArea_no(), q.getQuantity());
		}
		d.spaceQuantityMap = Collections.unmodifiableMap(spaceQuantityMap);

		// Built last because it reads the area, space type, quantity, passport type and car type
		// maps already stored in d.
		d.displaySpaceInfoMap = Collections.unmodifiableMap(createDisplaySpaceInfoMap(d));
		return d;
	}

	/**
	 * For each pair, the first key wins when present: userName over login_user, userPwd over
	 * login_pwd, httpPort over port. Because containsKey is used, a present key with a null value
	 * still wins. For example, {"port":"80"} gives httpPort 80. With a null config, only the
	 * equipment fields are set.
	 */
	private static ChannelEquipmentVo toChannelEquipmentVo(String channelNo, CarparkEquipment e,
			Map<String, String> config) {
		ChannelEquipmentVo vo = new ChannelEquipmentVo();
		vo.setChannel_no(channelNo);
		vo.setEquipment_no(e.getEquipment_no());
		vo.setParent_equipment_no(e.getParent_equipment_no());
		vo.setEquipment_name(e.getEquipment_name());
		vo.setEquipment_type(e.getEquipment_type());
		vo.setEquipment_use(e.getEquipment_use());
		vo.setEquipment_driver(e.getEquipment_driver());
		vo.setEquipment_level(e.getEquipment_level());
		if (config != null) {
			vo.setEquipment_ip(config.get("ip"));
			vo.setOnvifUserName(config.containsKey("userName") ? config.get("userName") : config.get("login_user"));
			vo.setOnvifUserPwd(config.containsKey("userPwd") ? config.get("userPwd") : config.get("login_pwd"));
			vo.setOnvifPort(toInteger(config.get("onvifPort")));
			vo.setHttpPort(toInteger(config.containsKey("httpPort") ? config.get("httpPort") : config.get("port")));
			vo.setInternetMediaStreamType(config.get("internetMediaStreamType"));
		}
		return vo;
	}

	/**
	 * The string is trimmed before parsing. For example, " 8080 " gives 8080, while "abc", null or
	 * "" give null.
	 */
	private static Integer toInteger(String s) {
		if (isEmpty(s))
			return null;
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * 车位显示项: key as ParkingSpace reads it ("r-" remaining, "t-" taken), value the text shown.
	 * r-a_0 the whole car park, r-a_X area X with its sub-areas, r-as_X area X alone, r-a_X-s_Y
	 * space type Y of area X, t-a_0-b_P cars of passport type P, t-a_0-c_C cars of car type C.
	 */
	private static Map<String, String> createDisplaySpaceInfoMap(Data d) {
		// The LinkedHashMap fixes the display order: whole car park, areas, area space types,
		// passport types, then car types.
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("r-a_0", "全场余位");
		for (CarparkArea a : d.areasMap.values()) {
			// An area numbered "0" is skipped, since its r-a_0 key would otherwise replace the
			// whole-car-park entry.
			if ("0".equals(a.getArea_no()))
				continue;
			if (a.getChildren() != null && !a.getChildren().isEmpty()) {
				m.put("r-a_" + a.getArea_no(), a.getArea_name() + "(含子区域)");
				m.put("r-as_" + a.getArea_no(), a.getArea_name() + "(不含子区域)");
			} else {
				m.put("r-a_" + a.getArea_no(), a.getArea_name());
			}
		}
		for (Map.Entry<String, Integer> q : d.spaceQuantityMap.entrySet()) {
			// The limit of 2 splits at the first comma only. For example, "S1,A2" gives space type
			// S1 and area A2, producing the key r-a_A2-s_S1. Entries whose area or space type is
			// unknown are left out.
			String[] vs = q.getKey().split(",", 2);
			CarparkArea a = d.areasMap.get(vs[1]);
			String spaceTypeName = d.spaceTypeMap.get(vs[0]);
			if (a != null && spaceTypeName != null)
				m.put("r-a_" + vs[1] + "-s_" + vs[0], a.getArea_name() + spaceTypeName);
		}
		for (CarparkPassportType t : d.passportTypeMap.values())
			m.put("t-a_0-b_" + t.getPassport_type_no(), t.getPassport_type_name());
		for (CarparkCarType t : d.carTypeMap.values())
			m.put("t-a_0-c_" + t.getCar_type_no(), t.getCar_type_name());
		return m;
	}

	public Map<String, CarparkHost> getHostsMap() {
		return getData().hostsMap;
	}

	/**
	 * @return 停车场服务器主机, null when none is set up
	 */
	public CarparkHost getCarparkServerHost() {
		return getData().serverHost;
	}

	public Map<String, CarparkChannel> getChannelsMap() {
		return getData().channelsMap;
	}

	public Map<String, CarparkArea> getAreasMap() {
		return getData().areasMap;
	}

	/**
	 * @return key = 通道编号
	 */
	public Map<String, ChannelArea> getChannelAreas() {
		return getData().channelAreas;
	}

	/**
	 * @return key = 区域编号, value = 进出该区域的通道编号
	 */
	public Map<String, List<String>> getAreaChannelsMap() {
		return getData().areaChannelsMap;
	}

	/**
	 * @return 所有下级区域编号(子区域、孙区域…), parents before their children
	 */
	public List<String> getAllSbuArea(String areaNo) {
		List<String> list = new LinkedList<String>();
		// A null or unknown area number gives an empty list. The first getter call of any kind
		// triggers the load.
		CarparkArea area = areaNo == null ? null : getData().areasMap.get(areaNo);
		if (area != null)
			addSubAreas(area, list, 0);
		return list;
	}

	private static void addSubAreas(CarparkArea area, List<String> list, int depth) {
		// The depth bound stops recursion after 33 levels, so a cycle in parent numbers cannot
		// recurse without end.
		if (area.getChildren() == null || depth > 32)
			return;
		for (CarparkArea c : area.getChildren()) {
			list.add(c.getArea_no());
			addSubAreas(c, list, depth + 1);
		}
	}

	/**
	 * @return 所有上级区域编号, nearest first
	 */
	public List<String> getAllParentArea(String areaNo) {
		List<String> list = new LinkedList<String>();
		Map<String, CarparkArea> areasMap = getData().areasMap;
		CarparkArea area = areaNo == null ? null : areasMap.get(areaNo);
		// The walk stops at a root, a self-parent, a parent already listed, an unknown parent, or
		// once 33 numbers are listed. For example, with C → B → A and A having no parent,
		// getAllParentArea("C") gives [B, A].
		while (area != null && !isEmpty(area.getParent_area_no()) && list.size() <= 32) {
			String parentNo = area.getParent_area_no();
			if (parentNo.equals(area.getArea_no()) || list.contains(parentNo))
				break;
			area = areasMap.get(parentNo);
			if (area == null)
				break;
			list.add(parentNo);
		}
		return list;
	}

	public Map<String, CarparkPassportType> getPassportTypeMap() {
		return getData().passportTypeMap;
	}

	public Map<String, CarparkCarType> getCarTypeMap() {
		return getData().carTypeMap;
	}

	/**
	 * @return key = attribute_type, value = Map&lt;attribute_key,属性&gt;
	 */
	public Map<Integer, Map<String, CarparkAttribute>> getAttributeTypeMap() {
		return getData().attributeTypeMap;
	}

	/**
	 * @return key = 折扣项目编号
	 */
	public Map<String, CarparkDiscountProject> getDiscountProjectMap() {
		return getData().discountProjectMap;
	}

	/**
	 * @return 缴费方式编号 → 名称
	 */
	public Map<Integer, String> getPayMethodMap() {
		return getData().payMethodMap;
	}

	/**
	 * @return 缴费场景编号 → 名称
	 */
	public Map<Integer, String> getPaySceneMap() {
		return getData().paySceneMap;
	}

	/**
	 * @return 结算机构编号 → 名称
	 */
	public Map<Integer, String> getChargeOrgMap() {
		return getData().chargeOrgMap;
	}

	/**
	 * @return 是否配置了车主扫码(在线)支付场景
	 */
	public boolean isSupportSelfOnlinePay() {
		return getData().paySceneMap.containsKey(Constants.PAY_SCENE_PASS_SELF_PAY);
	}

	/**
	 * @return 停车场策略值, null when unset
	 */
	public String getCarparkStrategyValue(String strategyName) {
		// Only an exact scope match is found. The car-park value needs area, channel, passport
		// type and car type all unset; there is no fallback between scopes in these getters.
		return getData().strategyMap.get(strategyKey(strategyName, null, null, null, null));
	}

	/**
	 * @return 通道策略值, null when unset
	 */
	public String getChannelStrategyValue(String channelNo, String strategyName) {
		return getData().strategyMap.get(strategyKey(strategyName, null, channelNo, null, null));
	}

	/**
	 * @return 通行证类型策略值, null when unset
	 */
	public String getPassportTypeStrategyValue(String passportTypeNo, String strategyName) {
		return getData().strategyMap.get(strategyKey(strategyName, null, null, passportTypeNo, null));
	}

	/**
	 * @return 通道-通行证类型策略值, null when unset
	 */
	public String getChannelPassportTypeStrategyValue(String channelNo, String passportTypeNo, String strategyName) {
		return getData().strategyMap.get(strategyKey(strategyName, null, channelNo, passportTypeNo, null));
	}

	/**
	 * @return 默认车牌前缀 (strategy DEFAULT_PLATE_PREFIX), null when unset
	 */
	public String getDefaultInputPlate() {
		return getCarparkStrategyValue(StrategyConstants.DEFAULT_PLATE_PREFIX);
	}

	/**
	 * @return 车牌最小字符数 (strategy MIN_PLATE_CHAR_LENGTH), 0 when unset or not a number
	 */
	public int getMinPlateCharLength() {
		// toInteger trims the value, so " 7 " gives 7.
		Integer v = toInteger(getCarparkStrategyValue("MIN_PLATE_CHAR_LENGTH"));
		return v == null ? 0 : v.intValue();
	}

	/**
	 * @return key = 通道编号
	 */
	public Map<String, List<ChannelEquipmentVo>> getChannelEquipmentVoListMap() {
		return getData().channelEquipmentVoListMap;
	}

	/**
	 * @return 通道上的设备, null when the equipment is on no channel
	 */
	public ChannelEquipmentVo getChannelEquipmentVo(String equipmentNo) {
		return equipmentNo == null ? null : getData().channelEquipmentVoMap.get(equipmentNo);
	}

	/**
	 * @return 车位类型编号 → 名称
	 */
	public Map<String, String> getSpaceTypeMap() {
		return getData().spaceTypeMap;
	}

	public List<CarparkSpaceTypeDefine> getSpaceTypeDefineList() {
		return getData().spaceTypeDefineList;
	}

	/**
	 * @return 区域直属的该类型车位数, -1 when not set
	 */
	public int getSpaceQuantity(String spaceTypeNo, String areaNo) {
		// The key is built exactly as in load; for example, ("S1", "A2") looks up "S1,A2".
		Integer q = getData().spaceQuantityMap.get(spaceTypeNo + "," + areaNo);
		return q == null ? -1 : q.intValue();
	}

	/**
	 * @return 可显示的车位信息, key → 显示名称, in display order
	 */
	public Map<String, String> getDisplaySpaceInfoMap() {
		return getData().displaySpaceInfoMap;
	}

	/**
	 * 服务器主机显示全部相机时为true: a change to the equipment tables then loads the server's
	 * cameras again.
	 */
	public void setNeedTriggerServerCameraChage(boolean need) {
		this.needTriggerServerCameraChage = need;
	}

	@Override
	public int getInterestedOps() {
		return OP_INSERT | OP_UPDATE | OP_DELETE;
	}

	@Override
	public String[] getInterestedTableNames() {
		CommonDaoService daoService = getDaoService();
		String[] names = new String[TABLES.length];
		for (int i = 0; i < TABLES.length; i++)
			names[i] = daoService.getTableName(TABLES[i]);
		return names;
	}

	@Override
	public void onUpdate(int op, String physicalTableName, Object paramData, int updateCount) throws Exception {
		// Taking lock makes a load already running finish and publish first, and then be dropped.
		// So a snapshot that may have been read before this change does not outlive it.
		synchronized (lock) {
			data = null;
		}
		// The server cameras are reloaded only when the flag is set and the changed table is one
		// of the three equipment tables.
		if (needTriggerServerCameraChage) {
			CommonDaoService daoService = getDaoService();
			if (physicalTableName.equals(daoService.getTableName(CarparkEquipment.class))
					|| physicalTableName.equals(daoService.getTableName(CarparkChannelEquipment.class))
					|| physicalTableName.equals(daoService.getTableName(CarparkEquipmentConfig.class)))
				EquipmentLoader.loadServerAllCamreaIfParkingServer(true);
		}
	}
}
