package com.brasavo.carpark.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brasavo.carpark.TestDatabase;
import com.brasavo.framework.dao.CommonDaoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The equipment that EquipmentLoader loads for a host: only that of the channels the host manages (or, as a slave,
 * of those it manages as slave), of the types asked for, with a row for each config entry, in equipment order.
 */
class ApplicationDaoTest {
	private static TestDatabase database;
	private static CommonDaoService dao;

	@BeforeAll
	static void setUp() throws Exception {
		database = new TestDatabase("application_dao_test_", ApplicationDao.class);
		dao = database.dao;
		// channel L1 managed by H1 (H2 its slave), L2 by H2; L1: camera E1 (two config rows) and its gate E2; L2: camera E3;
		// E4 on L1 of another car park
		database.execute("INSERT INTO ck_carpark_channel_sync (id, channel_no, managed_host_no, slave_managed_host_no, carpark_id, project_id)"
				+ " VALUES (1, 'L1', 'H1', 'H2', 1, 1), (2, 'L2', 'H2', NULL, 1, 1), (3, 'L1', 'H1', NULL, 2, 1)");
		database.execute("INSERT INTO ck_carpark_equipment_sync (id, equipment_no, parent_equipment_no, equipment_name, equipment_type, equipment_use,"
				+ " equipment_driver, carpark_id, project_id) VALUES (11, 'E2', 'E1', 'gate', 9, 1, 'g', 1, 1), (10, 'E1', '', 'camera', 33, 1, 'c', 1, 1),"
				+ " (12, 'E3', '', 'camera', 33, 1, 'c', 1, 1), (13, 'E4', '', 'camera', 33, 1, 'c', 2, 1)");
		database.execute("INSERT INTO ck_carpark_channel_equipment_sync (id, channel_no, equipment_no, carpark_id, project_id)"
				+ " VALUES (20, 'L1', 'E1', 1, 1), (21, 'L1', 'E2', 1, 1), (22, 'L2', 'E3', 1, 1), (23, 'L1', 'E4', 2, 1)");
		database.execute("INSERT INTO ck_carpark_equipment_config_sync (id, equipment_no, config_key, config_value, carpark_id, project_id)"
				+ " VALUES (30, 'E1', 'ip', '127.0.0.1', 1, 1), (31, 'E1', 'connect_mode', '2', 1, 1), (32, 'E4', 'ip', '127.0.0.2', 2, 1)");
	}

	@AfterAll
	static void tearDown() throws Exception {
		database.close();
	}

	private static List<String> load(String hostNo, boolean slave, Integer type, int[] types, boolean streaming) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("hostNo", hostNo);
		param.put("carparkId", 1);
		param.put("projectId", 1);
		if (slave) {
			param.put("use_slave", "1");
		}
		if (type != null) {
			param.put("equipment_type", type);
		}
		if (types != null) {
			param.put("equipmentTypes", types);
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (SqlSession s = dao.openSqlSession()) {
			ApplicationDao applicationDao = s.getMapper(ApplicationDao.class);
			if (streaming) {
				applicationDao.queryEquipmentUseLoad(param, r -> rows.add(r.getResultObject()));
			} else {
				rows.addAll(applicationDao.queryEquipmentUseLoad(param));
			}
		}
		List<String> list = new ArrayList<String>();
		for (Map<String, Object> r : rows) {
			list.add(r.get("equipment_no") + "/" + r.get("channel_no") + "/" + r.get("equipment_driver") + "/" + r.get("config_key") + "="
					+ r.get("config_value"));
		}
		return list;
	}

	@Test
	void loadsTheEquipmentOfTheHostsChannels() {
		List<String> h1 = List.of("E1/L1/c/ip=127.0.0.1", "E1/L1/c/connect_mode=2", "E2/L1/g/null=null");
		assertEquals(h1, load("H1", false, null, null, false));
		assertEquals(h1, load("H1", false, null, null, true));
		assertEquals(List.of("E3/L2/c/null=null"), load("H2", false, null, null, false));
		// a slave host loads the channels it manages as slave
		assertEquals(h1, load("H2", true, null, null, false));
		assertEquals(List.of("E1/L1/c/ip=127.0.0.1", "E1/L1/c/connect_mode=2"), load("H1", false, 33, null, false));
		assertEquals(h1, load("H1", false, null, new int[] { 9, 33 }, false));
		assertEquals(List.of(), load("H3", false, null, null, false));
	}
}
