package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The presence record search of the web site, as the carpark bundle renders it under Equinox
 * (BundleHarness): its page, its op=query table JSON and its op=showDetail part; and the payment of
 * a vehicle's fee on the pay parking fee page. The export itself is WebSiteJobsBundleTest's. The
 * licence check stays in force; the test sets what CheckAuthJob sets for a valid licence, since
 * ManageIntercepter refuses script calls (ajax) without one.
 */
class RecordSearchPageTest {

	@TempDir
	static File home;

	private static BundleHarness harness;

	@BeforeAll
	static void start() throws Exception {
		harness = new BundleHarness(home, "carpark_record_search_test_");
		harness.refusedStart();
		harness.deployCharge();
		harness.carpark.start();
		harness.licensed();
		harness.logIn(BundleHarness.PASSWORD).getResponseCode();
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

	@Test
	void aFeeQuoteIsPaidOnce() throws Exception {
		// a vehicle 90 minutes in area C10 (5.00 for the first day)
		harness.execute("INSERT INTO ck_carpark_presence_record (id, enter_record_no, passport_number, medium_type, pass_type, passport_type_no, area_no,"
				+ " area_level, area_name, enter_time, enter_plate, enter_car_type_no, enter_plate_source, enter_host_no, enter_host_name, record_state,"
				+ " carpark_id, project_id) VALUES (7002, 'E7002', 'PAY72', 6, 0, 'C1', 'C10', 1, 'area', ?, 'PAY72', 'C1', 0, 'C100', 'server', 0, 1, 1)",
				new Timestamp(System.currentTimeMillis() - 5400000L));
		harness.licensed();
		String record = "record_id=7002&record_no=E7002&ajax=1";
		JsonObject quote = JsonParser.parseString(BundleHarness.read(harness.post("/manage/payParkingFee.action", record + "&op=reCharge")))
				.getAsJsonObject().getAsJsonObject("data");
		assertEquals("5.00", quote.get("payment").getAsString());
		String pay = record + "&op=payment&paymentMethod=0&payOrder=" + URLEncoder.encode(quote.get("payOrder").getAsString(), "UTF-8")
				+ "&tranOrder=" + URLEncoder.encode(quote.get("tranOrder").getAsString(), "UTF-8");
		String paid = BundleHarness.read(harness.post("/manage/payParkingFee.action", pay));
		assertTrue(paid.contains("\"opType\":\"0\""), paid);
		// the same form sent again (a double click, or a retry): the quote is already paid
		harness.licensed();
		String again = BundleHarness.read(harness.post("/manage/payParkingFee.action", pay));
		assertTrue(again.contains("\"opType\":\"100\""), again);
		assertEquals(1, harness.count("SELECT count(*) FROM ck_carpark_transaction WHERE enter_record_no='E7002'"));
		assertEquals(1, harness.count("SELECT count(*) FROM ck_carpark_pass_self_pay WHERE enter_record_no='E7002'"));
	}
}
