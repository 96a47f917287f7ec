package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The presence record search of the web site, as the carpark bundle renders it under Equinox
 * (BundleHarness): its page, its op=query table JSON and its op=showDetail part. The export itself
 * is WebSiteJobsBundleTest's. The licence check stays in force; the test sets what CheckAuthJob sets
 * for a valid licence, since ManageIntercepter refuses script calls (ajax) without one.
 */
class RecordSearchPageTest {

	@TempDir
	static File home;

	private static BundleHarness harness;

	@BeforeAll
	static void start() throws Exception {
		harness = new BundleHarness(home, "carpark_record_search_test_");
		harness.startDeployedAndLogIn();
		// one vehicle in the car park
		harness.execute("INSERT INTO ck_carpark_presence_record (id, enter_record_no, passport_number, medium_type, pass_type, area_no, area_level,"
				+ " area_name, enter_time, enter_plate, enter_plate_source, enter_host_no, enter_host_name, record_state, carpark_id, project_id)"
				+ " VALUES (7001, 'E7001', 'AB123', 6, 0, 'A1', 1, 'area', ?, 'AB123', 0, 'C100', 'server', 0, 1, 1)",
				new Timestamp(System.currentTimeMillis() - 3600000L));
	}

	@AfterAll
	static void stop() throws Exception {
		harness.stop();
	}

	@Test
	void presenceRecordPageQueryAndDetail() throws Exception {
		String page = BundleHarness.read(harness.get("/manage/queryPresenceRecord.action"));
		// main.html with the search form of report/presenceRecord.html and the script of its Head
		assertTrue(page.contains("name=\"queryAttr1_value\"") && page.contains("var S = {") && page.contains("/manage/exportPresenceRecord.action"), page);
		// the page's export posts the search form with op=export (an export without op shows the page)
		assertTrue(page.contains("extra = {op: 'export'}"), page);

		String json = BundleHarness.read(harness.post("/manage/queryPresenceRecord.action", "ajax=1&op=query&queryAttr1=enter_plate&queryAttr1_value=ab1"));
		assertTrue(json.contains("\"enter_plate\":\"AB123\"") && json.contains("\"total\":1"), json);

		String detail = BundleHarness.read(harness.get("/manage/queryPresenceRecord.action?ajax=1&op=showDetail&id=7001"));
		assertTrue(detail.contains("<h4>AB123") && detail.contains("name=\"newPlate\"") && !detail.contains("<html"), detail);
	}
}
