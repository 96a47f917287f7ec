package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web site's jobs, logged in, on the assembled plugins/ under an embedded Equinox against a
 * deployed database of its own (BundleHarness): the Excel export, an action that looks its service up
 * by name, and the menu's texts. An edit that keeps the columns it does not set (update by key) is
 * WebSettingsPagesTest's.
 */
class WebSiteJobsBundleTest {

	@TempDir
	static File home;

	private static BundleHarness harness;

	@BeforeAll
	static void startDeployed() throws Exception {
		harness = new BundleHarness(home, "carpark_web_jobs_test_");
		harness.startDeployedAndLogIn();
	}

	@AfterAll
	static void stop() throws Exception {
		harness.stop();
	}

	@Test
	void exportsParkingRecordsAsAnExcelWorkbook() throws Exception {
		harness.execute("INSERT INTO ck_carpark_presence_record (id, enter_plate, enter_time, area_no, carpark_id, project_id)"
				+ " VALUES (1, 'AB123', now(), 'A1', 1, 1)");
		// answered within the harness's read timeout: the export must not hang
		HttpURLConnection c = harness.post("/manage/exportPresenceRecord.action", "op=export");
		assertEquals(200, c.getResponseCode());
		assertTrue(String.valueOf(c.getHeaderField("Content-Disposition")).endsWith(".xls"), c.getHeaderField("Content-Disposition"));
		byte[] xls = c.getInputStream().readAllBytes();
		try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
			assertEquals("AB123", wb.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
		}
	}

	@Test
	void cancelArrearageQueryFindsItsServiceByName() throws Exception {
		HttpURLConnection c = harness.post("/manage/queryCancelArrearageOrder.action?ajax=1", "op=showUnPayOrder");
		assertEquals(200, c.getResponseCode());
	}

	@Test
	void menuAndPermissionNamesHaveTheirTexts() throws Exception {
		HttpURLConnection index = harness.get("/manage/index.action");
		index.setInstanceFollowRedirects(true);
		String page = BundleHarness.read(index);
		assertTrue(page.contains("queryPresenceRecord.action"), page);
		// 007's parking duration and unpaid order pages stand under the record queries section
		assertTrue(page.contains("/manage/queryParkingDuration.action") && page.contains("/manage/queryCancelArrearageOrder.action"), page);
		assertFalse(page.contains("null"), page);
	}
}
