/*
 * Reads and writes a carpark's basic settings through CommonDaoService, always filtered by carpark
 * id and project id. It orders areas as a tree, maps areas to the channels linked to them, and
 * picks the first free area number, channel number or IP. It creates default equipment for a
 * channel, together with its channel links and config rows, and sorts cached channels, passport
 * types and car types. It also deletes charge rules along with their segment rules and time-length
 * ranges. The String-channel insertDefaultChannelEquipments chooses a product's driver list and
 * calls the array overload for each driver; that overload recurses into sub-drivers and passes one
 * shared set of used IPs through every call.
 */
package com.brasavo.carpark.service.impl;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChannelArea;
import com.brasavo.carpark.dto.CarparkChannelEquipment;
import com.brasavo.carpark.dto.CarparkChargeRule;
import com.brasavo.carpark.dto.CarparkChargeSegmentRule;
import com.brasavo.carpark.dto.CarparkChargeTimeLenRange;
import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.equipment.EquipmentDefinition;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.equipment.ProductDrivers;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;

/**
 * Registered under the name basicSettingService and has no fields, so each method works only from
 * its arguments, the service context and the DAO.
 */
@Service(value = "basicSettingService")
public class BasicSettingServiceImpl implements BasicSettingService {

	/**
	 * Convenience overload that takes the carpark id, project id and DAO from the current service
	 * context.
	 */
	@Override
	public List<CarparkArea> getCarparkAreaList() {

		return getCarparkAreaList(
				ServiceUtil.getServiceContext().getCarparkId(),
				ServiceUtil.getServiceContext().getProjectId(),
				(CommonDaoService) ServiceUtil.getServiceContext().getService(
						CommonDaoService.class));
	}

	@Override
	public List<CarparkArea> getCarparkAreaList(Integer carparkId,
			Integer project_id, CommonDaoService commonDaoService) {

		// Rows come ordered by area_level and then id, so a parent with a lower level is put into
		// areaMap before its children look it up.
		List<CarparkArea> list = commonDaoService.selectList(
				new SearchParam().addEQ("carpark_id", carparkId)
						.addEQ("project_id", project_id)
						.setOrerbySql("area_level,id"), CarparkArea.class, null);

		if (list != null && !list.isEmpty()) {
			// A single area is returned as read, without any children wiring.
			if (list.size() == 1)
				return list;
			else {

				Map<String, CarparkArea> areaMap = new HashMap<String, CarparkArea>();
				List<CarparkArea> arList = new LinkedList<CarparkArea>();
				for (CarparkArea area : list) {
					areaMap.put(area.getArea_no(), area);

					// Level 1 areas are the roots. Any other area is appended to its parent's
					// children list, but only if that parent was already read; otherwise it is
					// left out of the result.
					if (area.getArea_level() == 1) {
						arList.add(area);
					} else {
						CarparkArea p = areaMap.get(area.getParent_area_no());
						if (p != null) {
							List<CarparkArea> ch = p.getChildren();
							if (ch == null) {
								ch = new LinkedList<CarparkArea>();
								p.setChildren(ch);
							}
							ch.add(area);
						}
					}
				}

				List<CarparkArea> returnList = new ArrayList<CarparkArea>();

				// Depth-first preorder: each root is followed by all of its descendants. For
				// example, roots A and B, where A has a child A1, give A, A1, B.
				for (CarparkArea area : arList) {
					addAreaAndChildren(returnList, area);
				}

				return returnList;
			}
		}

		// Immutable shared empty list, returned when the query finds no areas.
		return Collections.EMPTY_LIST;
	}

	/**
	 * Adds the area and then, recursively, each child in list order; a null area adds nothing.
	 */
	private void addAreaAndChildren(List<CarparkArea> returnList,
			CarparkArea area) {
		if (area != null) {
			returnList.add(area);
			List<CarparkArea> chlist = area.getChildren();
			if (chlist != null) {

				for (CarparkArea a : area.getChildren()) {

					addAreaAndChildren(returnList, a);
				}
			}
		}
	}

	/**
	 * Returns the smallest number from 1 to 255 that no area in this carpark and project uses. For
	 * example, if 1, 2 and 4 are used, it returns 3. If all 255 numbers are taken, it returns 1.
	 */
	@Override
	public int getAreaNumber(Integer carparkId, Integer project_id,
			CommonDaoService commonDaoService) {

		List<CarparkArea> list = commonDaoService.selectList(new SearchParam()
				.setQueryFields("area_number").addEQ("carpark_id", carparkId)
				.addEQ("project_id", project_id), CarparkArea.class, null);

		Set<Integer> exist = new HashSet<Integer>();
		if (list != null) {
			for (CarparkArea a : list) {
				if (a.getArea_number() != null)
					exist.add(a.getArea_number());
			}
		}

		for (int i = 1; i < 256; i++) {
			if (!exist.contains(i)) {
				return i;
			}
		}

		return 1;
	}

	/**
	 * Maps each area, in the tree order of getCarparkAreaList, to its linked channels. Each link
	 * is a KeyValueEntry of the channel and its channel_direction. The LinkedHashMap keeps that
	 * area order.
	 */
	@Override
	public Map<CarparkArea, List<KeyValueEntry<CarparkChannel, Integer>>> getAreaChannelRelations(
			Integer carpark_id, Integer project_id,
			CommonDaoService commonDaoService) {

		Map<CarparkArea, List<KeyValueEntry<CarparkChannel, Integer>>> returnMap = new LinkedHashMap<CarparkArea, List<KeyValueEntry<CarparkChannel, Integer>>>();

		List<CarparkArea> arealist = getCarparkAreaList(carpark_id, project_id,
				commonDaoService);

		// With no areas there is nothing to key on, so an empty map is returned and no channel
		// queries run.
		if (arealist == null || arealist.isEmpty())
			return returnMap;

		List<CarparkChannel> channelList = commonDaoService.selectList(
				new SearchParam().addEQ("carpark_id", carpark_id).addEQ(
						"project_id", project_id), CarparkChannel.class, null);

		List<CarparkChannelArea> channelAreaList = null;
		// Link rows are only read when the carpark has channels; otherwise channelAreaList stays
		// null and the next branch runs.
		if (channelList != null && !channelList.isEmpty()) {
			channelAreaList = commonDaoService.selectList(new SearchParam()
					.setQueryFields("channel_no", "area_no",
							"channel_direction").addEQ("carpark_id", carpark_id)
					.addEQ("project_id", project_id).setOrerbySql("channel_no"),
					CarparkChannelArea.class, null);

		}

		// Without link rows, every area is still present in the map, each with an immutable empty
		// list.
		if (channelAreaList == null || channelAreaList.isEmpty()) {
			for (CarparkArea area : arealist) {
				returnMap.put(area,
						Collections
								.<KeyValueEntry<CarparkChannel, Integer>> emptyList());
			}
			return returnMap;

		}

		Map<String, CarparkChannel> chanelMap = new HashMap<String, CarparkChannel>();
		for (CarparkChannel c : channelList) {
			chanelMap.put(c.getChannel_no(), c);
		}
		// 区域，可能有多个通道
		Map<String, List<KeyValueEntry<CarparkChannel, Integer>>> areaNoMap = new HashMap<String, List<KeyValueEntry<CarparkChannel, Integer>>>();
		for (CarparkChannelArea ch : channelAreaList) {
			// Link rows with a null area, channel or direction are skipped. So are links whose
			// channel_no matches no channel row.
			if (ch.getArea_no() == null || ch.getChannel_direction() == null
					|| ch.getChannel_no() == null)
				continue;

			CarparkChannel c = chanelMap.get(ch.getChannel_no());
			if (c == null)
				continue;

			// Because links are read ordered by channel_no, each area's list is built in
			// channel_no order.
			List<KeyValueEntry<CarparkChannel, Integer>> l = areaNoMap.get(ch
					.getArea_no());
			if (l == null) {
				l = new LinkedList<KeyValueEntry<CarparkChannel, Integer>>();
				areaNoMap.put(ch.getArea_no(), l);
			}

			l.add(new KeyValueEntry<CarparkChannel, Integer>(c, ch
					.getChannel_direction()));
		}

		for (CarparkArea area : arealist) {
			List<KeyValueEntry<CarparkChannel, Integer>> l = areaNoMap
					.get(area.getArea_no());
			// Areas with no valid link get an immutable empty list, so callers must not add to
			// these lists.
			if (l == null) {
				l = Collections.emptyList();
			}

			returnMap.put(area, l);
		}

		return returnMap;
	}

	/**
	 * Same scheme as getAreaNumber, applied to channel_number: the lowest unused value from 1 to
	 * 255, or 1 if all are used.
	 */
	@Override
	public int getChannelNumber(Integer carparkId, Integer project_id,
			CommonDaoService commonDaoService) {

		List<CarparkChannel> list = commonDaoService.selectList(
				new SearchParam().setQueryFields("channel_number").addEQ(
						"carpark_id", carparkId).addEQ("project_id", project_id),
				CarparkChannel.class, null);

		Set<Integer> exist = new HashSet<Integer>();
		if (list != null) {
			for (CarparkChannel a : list) {
				if (a.getChannel_number() != null)
					exist.add(a.getChannel_number());
			}
		}

		for (int i = 1; i < 256; i++) {
			if (!exist.contains(i)) {
				return i;
			}
		}

		return 1;
	}

	/**
	 * Maps each non-empty ip config value to the equipment_no it belongs to. If two equipments
	 * share an IP, the row read later overwrites the earlier one.
	 */
	@Override
	public Map<String, String> getAllEquipmentIpSetMap(Integer carpark_id,
			Integer project_id, CommonDaoService commonDaoService) {

		Map<String, String> set = new HashMap<String, String>();

		List<CarparkEquipmentConfig> list = commonDaoService.selectList(
				new SearchParam().setQueryFields("equipment_no", "config_value")
						.addEQ("config_key", "ip").addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id),
				CarparkEquipmentConfig.class, null);

		if (list == null || list.isEmpty())
			return set;

		for (CarparkEquipmentConfig c : list) {
			if (c.getConfig_value() != null && c.getConfig_value().length() > 0) {
				set.put(c.getConfig_value(), c.getEquipment_no());
			}
		}

		return set;
	}

	/**
	 * Returns basicIp unchanged if it is null or empty. Returns null if it has no dot, or if its
	 * last segment is not an integer from 1 to 254.
	 */
	@Override
	public String getAvailableIp(Set<String> existIpSet, final String basicIp) {
		if (existIpSet == null)
			existIpSet = Collections.emptySet();

		String availableIp = basicIp;
		if (availableIp == null || availableIp.length() == 0) {
			return availableIp;
		}

		int h = availableIp.lastIndexOf('.');
		if (h == -1) {
			availableIp = null;
			return availableIp;
		}

		int lastIp = -1;
		// Any parse failure is turned into -1, which the range check below rejects.
		try {
			lastIp = Integer.parseInt(availableIp.substring(h + 1));
		} catch (Exception e) {
			lastIp = -1;
		}
		if (lastIp > 254 || lastIp < 1) {
			availableIp = null;
			return availableIp;
		}

		availableIp = availableIp.substring(0, h + 1);

		// Candidates run upward from lastIp+1 to 254 and then downward from lastIp-1 to 1. Past
		// 254 the arithmetic works out to 254-i, and the final step i=254 gives lastIp itself. For
		// example, with a last segment of 250 the order is 251 to 254, then 249, 248 and so on.
		// The first candidate not in existIpSet is returned.
		for (int i = 1; i <= 254; i++) {
			int lastIp0 = lastIp + i;
			if (lastIp0 > 254) {
				lastIp0 = lastIp0 - 254;

				if (lastIp0 < lastIp) {
					lastIp0 = lastIp - lastIp0;
				}
			}

			if (lastIp0 > 0 && lastIp0 < 255
					&& !existIpSet.contains(availableIp + lastIp0)) {
				availableIp += lastIp0;
				return availableIp;
			}
		}

		return availableIp;
	}

	@Override
	public void insertDefaultChannelEquipments(Integer carpark_id,
			Integer project_id, String channelNo,
			CommonDaoService commonDaoService, SqlSession session,
			final String basicIp, String productDriveName0) {

		// Product choice: use productDriveName0 if it is a known product key. Otherwise use the
		// DEFAULT_DQ_TYPES carpark strategy value if it is known. Otherwise use ProductDrivers'
		// default product name.
		String productName = null;
		ProductDrivers.DriverName[] driverNames = null;
		if (productDriveName0 == null || productDriveName0.length() == 0
				|| !ProductDrivers.getProductDriverMap().containsKey(productDriveName0)) {
			productName = ServiceUtil.getServiceContext().getDBConfigCache()
					.getCarparkStrategyValue("DEFAULT_DQ_TYPES");

			if (productName == null || productName.length() == 0) {
				productName = ProductDrivers.getDefaultProductName();
			} else {
				if (!ProductDrivers.getProductDriverMap().containsKey(productName)) {

					productName = ProductDrivers.getDefaultProductName();
				}
			}
		} else {
			productName = productDriveName0;
		}

		driverNames = (ProductDrivers.DriverName[]) ProductDrivers.getProductDriverMap().get(productName);

		// If the chosen name has no entry, the first driver array found in the product map's
		// values is used instead.
		if (driverNames == null) {
			driverNames = ServiceUtil.getFirstElement(ProductDrivers
					.getProductDriverMap().values());

		}

		if (driverNames == null || driverNames.length == 0) {
			return;
		}

		// Collects every IP already used in this carpark and project, from equipment ip configs
		// and host IPs. Both queries run on the given session.
		Set<String> allIpset = new HashSet<String>();

		List<CarparkEquipmentConfig> list = commonDaoService.selectList(
				session,
				new SearchParam().setQueryFields("config_value")
						.addEQ("config_key", "ip").addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id),
				CarparkEquipmentConfig.class, null);

		if (list != null && !list.isEmpty()) {
			for (CarparkEquipmentConfig c : list) {
				if (c.getConfig_value() != null
						&& c.getConfig_value().length() > 0) {
					allIpset.add(c.getConfig_value());
				}
			}
		}

		List<CarparkHost> xli = commonDaoService.selectList(
				session,
				new SearchParam().setQueryFields("host_ip")
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id), CarparkHost.class, null);

		if (xli != null && !xli.isEmpty()) {
			for (CarparkHost c : xli) {
				if (c.getHost_ip() != null && c.getHost_ip().length() > 0) {
					allIpset.add(c.getHost_ip());
				}
			}
		}

		// basicIp is added too, so getAvailableIp skips it even when no row uses it yet.
		allIpset.add(basicIp);

		EquipmentDriver driver = null;
		// Each top-level driver becomes a level 1 equipment with an empty parent number, linked to
		// channelNo. Driver names the driver manager does not know are skipped.
		for (ProductDrivers.DriverName driverName : driverNames) {
			driver = ServiceUtil.getServiceContext().getEquipmentDriverManager()
					.getByDrivrName(driverName.getName());

			if (driver == null)
				continue;

			insertDefaultChannelEquipments(carpark_id, project_id,
					new String[] { channelNo }, commonDaoService, session,
					driver, "", 1, allIpset, basicIp, driverName, productName);
		}
	}

	/**
	 * Inserts one equipment for driver, then recurses for each accepted sub-driver. The ip configs
	 * it creates are added to allIpset, which every nested call shares, so later equipment in the
	 * same run sees them as taken.
	 */
	@Override
	public void insertDefaultChannelEquipments(Integer carpark_id,
			Integer project_id, String[] channelNos,
			CommonDaoService commonDaoService, SqlSession session,
			EquipmentDriver driver, String parentNo, int level,
			Set<String> allIpset, final String basicIp, ProductDrivers.DriverName driverName,
			String productName) {

		EquipmentDefinition d = driver.getEquipmentDefinition();

		Date now = ServiceUtil.getNow();

		CarparkEquipment eq = new CarparkEquipment();
		// The id comes from ck_common_seq, and the equipment number is "C" followed by that id.
		eq.setId(commonDaoService.getSequece("ck_common_seq"));
		eq.setEquipment_no("C" + eq.getId());
		eq.setCarpark_id(carpark_id);
		eq.setCreated_time(now);
		eq.setDisable(0);
		eq.setEquipment_driver(driver.getName());
		eq.setEquipment_level(level);
		eq.setEquipment_manufacturer(driver.getSupplier());
		eq.setEquipment_model(null);

		// Existing names of the same equipment type are read so the new name does not clash with
		// them.
		List<CarparkEquipment> ll = commonDaoService.selectList(
				session,
				new SearchParam().setQueryFields("equipment_name")
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id)
						.addEQ("equipment_type", driver.getEquipmentType()),
				CarparkEquipment.class, null);

		if (ll != null && !ll.isEmpty()) {
			Set<String> hp = new HashSet<String>();

			for (CarparkEquipment c : ll) {
				hp.add(c.getEquipment_name());
			}

			String namex = null;
			String vla = null;
			// Picks the first unused name of the form type name plus number, with a leading zero
			// below 10. For example, if "type 01" and "type 02" exist, the new name is "type 03".
			// If 1 to 9999 are all taken, the equipment id is used as the number.
			for (int i = 1; i < 10000; i++) {
				if (i < 10)
					vla = d.getEquipmentTypeName() + " 0" + i;
				else
					vla = d.getEquipmentTypeName() + " " + i;

				if (!hp.contains(vla)) {
					namex = vla;

					break;
				}
			}

			if (namex == null) {
				namex = d.getEquipmentTypeName() + " " + eq.getId();
			}

			eq.setEquipment_name(namex);
		} else {
			eq.setEquipment_name(d.getEquipmentTypeName() + " 01");
		}

		eq.setEquipment_serial_number(null);
		eq.setEquipment_type(driver.getEquipmentType());
		eq.setEquipment_use(d.getDefaultUse());
		eq.setLast_updated_time(now);
		eq.setProject_id(project_id);
		eq.setParent_equipment_no(parentNo);

		// The equipment row is inserted first; the channel links and config rows below all refer
		// to its equipment_no.
		commonDaoService.insert(session, eq);

		// 关联默认通道
		if (channelNos != null && channelNos.length > 0) {

			// Writes one channel-equipment link per channel number, each with its own sequence id.
			for (String channelNo : channelNos) {
				CarparkChannelEquipment ec = new CarparkChannelEquipment();
				ec.setCarpark_id(carpark_id);
				ec.setChannel_no(channelNo);
				ec.setEquipment_no(eq.getEquipment_no());
				ec.setId(commonDaoService.getSequece("ck_common_seq"));
				ec.setLast_updated_time(now);
				ec.setProject_id(project_id);
				commonDaoService.insert(session,ec);
			}
		}

		final String static_voice_ver = "static_voice_ver";
		final String htc_driver_name = "brasavo_hctls_screen_driver";
		String JX_ZK01 = "JX_ZK01";

		// Default config rows are built from the driver definition's parameters; parameters with
		// no name are ignored.
		List<EquipmentParameter> pList = d.getParameterDefinition();
		if (pList != null && !pList.isEmpty()) {

			for (EquipmentParameter p : pList) {

				if (p.getParameterName() == null
						|| p.getParameterName().length() == 0)
					continue;

				// A parameter applies if its use is -1, or if it matches the definition's default
				// use. The match is exact equality when useInputType is 0; otherwise
				// Constants.isContains decides.
				if (p.getUse() == -1
						|| (d.getUseInputType() == 0 ? (p.getUse() == d
								.getDefaultUse()) : Constants.isContains(
								p.getUse(), d.getDefaultUse()))) {

					if (p.getParentParameterKey() != null
							&& p.getParentParameterKey().length() != 0) {
						// only stored when the parent parameter's default value selects it
						String pvalue = null;
						for (EquipmentParameter p1 : pList) {
							if (p.getParentParameterKey().equals(
									p1.getParameterName())) {
								pvalue = p1.getParameterDefaultValue();
								break;
							}
						}

						if (pvalue != null
								&& pvalue.length() > 0
								&& p.getParameterName().startsWith(
										p.getParentParameterKey() + pvalue)) {
							if (p.getParameterDefaultValue() != null
									&& p.getParameterDefaultValue().length() > 0) {
								CarparkEquipmentConfig config = new CarparkEquipmentConfig();
								config.setCarpark_id(carpark_id);
								config.setConfig_key(p.getParameterName());
								config.setConfig_value(p
										.getParameterDefaultValue());
								config.setEquipment_no(eq.getEquipment_no());
								config.setId(commonDaoService
										.getSequece("ck_common_seq"));
								config.setLast_updated_time(now);
								config.setProject_id(project_id);
								
								commonDaoService.insert(session,config);
							}
						}
					} else {
						if (p.getParameterDefaultValue() != null
								&& p.getParameterDefaultValue().length() != 0) {

							CarparkEquipmentConfig config = new CarparkEquipmentConfig();
							config.setCarpark_id(carpark_id);
							config.setConfig_key(p.getParameterName());

							// For static_voice_ver on the brasavo_hctls_screen_driver, product
							// JX_ZK01 stores "2"; every other case stores the parameter's default.
							if(static_voice_ver.equals(p.getParameterName())
									&&htc_driver_name.equals(driver.getName())){


								if(JX_ZK01.equals(productName)){						
								 config.setConfig_value("2");
								}
								else{
                                   config.setConfig_value(p.getParameterDefaultValue());
								}
							}
							else{
								config.setConfig_value(p
										.getParameterDefaultValue());
							}
							config.setEquipment_no(eq.getEquipment_no());
							config.setId(commonDaoService
									.getSequece("ck_common_seq"));
							config.setLast_updated_time(now);
							config.setProject_id(project_id);
							commonDaoService.insert(session, config);
						} else {
							// A parameter without a default is stored only if it is "ip". It gets
							// the next free address, which is also recorded in allIpset for the
							// equipment created after it.
							String ip = null;
							if ("ip".equals(p.getParameterName())) {
								ip = getAvailableIp(allIpset, basicIp);
								allIpset.add(ip);

								CarparkEquipmentConfig config = new CarparkEquipmentConfig();
								config.setCarpark_id(carpark_id);
								config.setConfig_key(p.getParameterName());
								config.setConfig_value(ip);
								config.setEquipment_no(eq.getEquipment_no());
								config.setId(commonDaoService
										.getSequece("ck_common_seq"));
								config.setLast_updated_time(now);
								config.setProject_id(project_id);
								commonDaoService.insert(session, config);
							}
						}

					}
				}
			}
		}

		// Sub-drivers are resolved by name. A sub-driver is skipped if it is unknown, has no
		// definition, or its definition does not accept this driver as a parent. Accepted ones
		// become children of this equipment, one level deeper, on the same channels.
		if (driverName.getSubNames() != null
				&& driverName.getSubNames().length > 0) {

			for (ProductDrivers.DriverName subname : driverName.getSubNames()) {

				EquipmentDriver a = ServiceUtil.getServiceContext()
						.getEquipmentDriverManager()
						.getByDrivrName(subname.getName());

				if (a == null)
					continue;

				EquipmentDefinition df = a.getEquipmentDefinition();

				if (df == null || !df.isSupportParentDriveName(driverName.getName()))
					continue;

				insertDefaultChannelEquipments(carpark_id, project_id,
						channelNos, commonDaoService, session, a,
						eq.getEquipment_no(), level + 1, allIpset, basicIp,
						subname, productName);

			}
		}
	}

	/**
	 * Returns the cached channels sorted by channel_name, using a priority queue drained by poll.
	 * Names must be non-null for the comparator. With an empty or missing cache, a new empty
	 * mutable list is returned.
	 */
	@Override
	public List<CarparkChannel> getChannelListFromCache() {

		Map<String, CarparkChannel> channelMap = ServiceUtil
				.getServiceContext().getDBConfigCache().getChannelsMap();

		if (channelMap != null && !channelMap.isEmpty()) {

			PriorityQueue<CarparkChannel> queue = new PriorityQueue<CarparkChannel>(
					channelMap.size(), new Comparator<CarparkChannel>() {

						@Override
						public int compare(CarparkChannel o1,
								CarparkChannel o2) {

							return o1.getChannel_name().compareTo(
									o2.getChannel_name());
						}
					});

			for (CarparkChannel ch : channelMap.values()) {
				queue.offer(ch);
			}

			List<CarparkChannel> returnList = new ArrayList<CarparkChannel>(
					channelMap.size());
			CarparkChannel c = null;
			while ((c = queue.poll()) != null) {
				returnList.add(c);
			}

			return returnList;
		}

		return new LinkedList<CarparkChannel>();
	}

	@Override
	public List<CarparkPassportType> getPassportTypeListFromCache() {

		Map<String, CarparkPassportType> passportTypeMap = ServiceUtil
				.getServiceContext().getDBConfigCache().getPassportTypeMap();

		if (passportTypeMap != null && !passportTypeMap.isEmpty()) {

			PriorityQueue<CarparkPassportType> queue = new PriorityQueue<CarparkPassportType>(
					passportTypeMap.size(),
					new Comparator<CarparkPassportType>() {

						@Override
						public int compare(CarparkPassportType o1,
								CarparkPassportType o2) {

							int passTyp1 = o1.getPass_type();
							int passType2 = o2.getPass_type();

							// The sort key swaps pass types 1 and 2 and moves type 0 with a
							// non-zero number to 5. The resulting order is: type 0 with number 0,
							// then type 2, then type 1, then types 3 and 4, then type 0 with a
							// non-zero number (tied at key 5 with type 5). Ties fall back to
							// passport_type_number, then id.
							if (passTyp1 == 1) {
								passTyp1 = 2;
							} else if (passTyp1 == 2) {
								passTyp1 = 1;
							} else if (passTyp1 == 0
									&& o1.getPassport_type_number().intValue() != 0) {
								passTyp1 = 5;
							}

							if (passType2 == 1) {
								passType2 = 2;
							} else if (passType2 == 2) {
								passType2 = 1;
							} else if (passType2 == 0
									&& o2.getPassport_type_number().intValue() != 0) {
								passType2 = 5;
							}

							int x = Integer.valueOf(passTyp1).compareTo(
									Integer.valueOf(passType2));

							if (x == 0) {
								x = o1.getPassport_type_number().compareTo(
										o2.getPassport_type_number());

								if (x == 0) {
									x = o1.getId().compareTo(o2.getId());
								}
							}

							return x;
						}
					});

			for (CarparkPassportType ch : passportTypeMap.values()) {
				queue.offer(ch);
			}

			List<CarparkPassportType> returnList = new ArrayList<CarparkPassportType>(
					passportTypeMap.size());
			CarparkPassportType c = null;
			while ((c = queue.poll()) != null) {
				returnList.add(c);
			}

			return returnList;
		}

		return new LinkedList<CarparkPassportType>();
	}

	/**
	 * Car types are ordered by car_type_number, then by id, drained from a priority queue into a
	 * new list.
	 */
	@Override
	public List<CarparkCarType> getCarTypeListFromCache() {

		Map<String, CarparkCarType> carTypeMap = ServiceUtil
				.getServiceContext().getDBConfigCache().getCarTypeMap();

		if (carTypeMap != null && !carTypeMap.isEmpty()) {

			PriorityQueue<CarparkCarType> queue = new PriorityQueue<CarparkCarType>(
					carTypeMap.size(), new Comparator<CarparkCarType>() {

						@Override
						public int compare(CarparkCarType o1, CarparkCarType o2) {

							int x = o1.getCar_type_number().compareTo(
									o2.getCar_type_number());

							if (x == 0) {

								x = o1.getId().compareTo(o2.getId());
							}

							return x;
						}
					});

			for (CarparkCarType ch : carTypeMap.values()) {
				queue.offer(ch);
			}

			List<CarparkCarType> returnList = new ArrayList<CarparkCarType>(
					carTypeMap.size());
			CarparkCarType c = null;
			while ((c = queue.poll()) != null) {
				returnList.add(c);
			}

			return returnList;
		}

		return new LinkedList<CarparkCarType>();
	}

	/**
	 * Returns the cached areas in the map's own iteration order, with no sorting or tree ordering.
	 */
	@Override
	public List<CarparkArea> getAreaListFromCache() {
		Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext()
				.getDBConfigCache().getAreasMap();

		if (areaMap != null && !areaMap.isEmpty()) {

			List<CarparkArea> areaList = new ArrayList<CarparkArea>(
					areaMap.values());

			return areaList;

		}

		return new LinkedList<CarparkArea>();
	}

	/**
	 * Returns -1 when all three filters are null, so a call never deletes every rule of the
	 * carpark. Otherwise each non-null filter narrows the match.
	 */
	@Override
	public int deleteChargeRule(String area_no, String car_type_no,
			String passport_type_no, Integer carpark_id, Integer project_id,
			CommonDaoService commonDaoService, SqlSession session) {

		if (area_no == null && car_type_no == null && passport_type_no == null)
			return -1;

		SearchParam param = new SearchParam(
				commonDaoService.getTableName(CarparkChargeRule.class))
				.setQueryFields("id", "charge_rule_no")
				.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);

		if (area_no != null) {
			param.addEQ("area_no", area_no);
		}

		if (car_type_no != null) {
			param.addEQ("car_type_no", car_type_no);
		}

		if (passport_type_no != null) {
			param.addEQ("passport_type_no", passport_type_no);
		}

		List<CarparkChargeRule> chargeRuleList = commonDaoService.selectList(
				session, param, CarparkChargeRule.class, null);

		// Returns 0 when no rule matches; nothing is deleted in that case.
		if (chargeRuleList == null || chargeRuleList.isEmpty()) {
			return 0;
		}

		List<String> charge_rule_nos = new ArrayList<String>(
				chargeRuleList.size());
		List<Long> ids = new ArrayList<Long>(chargeRuleList.size());
		for (CarparkChargeRule r : chargeRuleList) {
			charge_rule_nos.add(r.getCharge_rule_no());
			ids.add(r.getId());
		}

		SearchParam s1 = new SearchParam().setQueryFields("id",
				"charge_segment_rule_no").addEQ("carpark_id", carpark_id)
				.addEQ("project_id", project_id);

		// One rule number is matched with equality and several with an IN list.
		if (charge_rule_nos.size() == 1)
			s1.addEQ("charge_rule_no", charge_rule_nos.get(0));
		else
			s1.addINList("charge_rule_no", charge_rule_nos);

		List<CarparkChargeSegmentRule> segmentRuleList = commonDaoService
				.selectList(session, s1, CarparkChargeSegmentRule.class, null);

		// Time-length ranges are deleted by segment rule number, then the segments by id, and only
		// then the rules. Rows that depend on others are removed before the rows they refer to.
		if (segmentRuleList != null && !segmentRuleList.isEmpty()) {
			List<String> charge_segment_rule_nos = new ArrayList<String>(
					segmentRuleList.size());
			List<Long> segmentIds = new ArrayList<Long>();

			for (CarparkChargeSegmentRule r : segmentRuleList) {
				charge_segment_rule_nos.add(r.getCharge_segment_rule_no());
				segmentIds.add(r.getId());
			}

			// 删除超时时长区间
			commonDaoService.delete(
					session,
					new SearchParam(commonDaoService
							.getTableName(CarparkChargeTimeLenRange.class))
							.addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id)
							.addINList("charge_segment_rule_no",
									charge_segment_rule_nos));
			commonDaoService.delete(
					session,
					new SearchParam(commonDaoService
							.getTableName(CarparkChargeSegmentRule.class))
							.addEQ("carpark_id", carpark_id)
							.addEQ("project_id", project_id)
							.addINList("id", segmentIds));

		}

		// The returned count covers only deleted charge rule rows, not segments or ranges.
		int count = commonDaoService.delete(session, new SearchParam(
				commonDaoService.getTableName(CarparkChargeRule.class))
				.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id)
				.addINList("id", ids));

		return count;
	}

}
