package com.brasavo.carpark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web site's settings pages, rendered by the carpark bundle started by BundleHarness
 * and reached after a login: a page with its data and its add and edit operations as the page's
 * forms post them, and a part that an action renders alone. The licence check stays in force:
 * the test sets what CheckAuthJob sets on a valid licence before each call that the check guards,
 * and an ajax write made without it is refused.
 */
class WebSettingsPagesTest {

	@TempDir
	static File home;

	private static BundleHarness harness;

	@BeforeAll
	static void start() throws Exception {
		harness = new BundleHarness(home, "carpark_web_pages_test_");
		harness.startDeployedAndLogIn();
	}

	@AfterAll
	static void stop() throws Exception {
		harness.stop();
	}

	@Test
	void areasAreAddedAndEditedFromTheirPage() throws Exception {
		String page = get("/manage/showCarparkArea.action");
		assertTrue(page.contains("<input name=\"carpark_name\" value=\"test\">"), page);
		assertTrue(page.contains("cpPost('/manage/addCarparkArea.action'"), page);

		String added = post("/manage/addCarparkArea.action", "carparkId=1&areaType=1&parent_area_no=&area_name=North&space_quantities=120&ajax=1");
		assertTrue(added.contains("\"opType\":\"0\""), added);
		String areaNo = added.replaceAll(".*\"msg\":\"([^\"]+)\".*", "$1");
		page = get("/manage/showCarparkArea.action?op=2&areaNo=" + areaNo);
		assertTrue(page.contains("<input name=\"area_name\" value=\"North\">"), page);
		String id = page.replaceAll("(?s).*<input type=\"hidden\" name=\"id\" value=\"(\\d+)\">.*", "$1");

		// the edit posts the changed fields only: the rest of the row stays
		String edited = post("/manage/updateCarparkArea.action", "id=" + id + "&area_name=North+gate&space_quantities=150&ajax=1");
		assertTrue(edited.contains("\"opType\":\"0\""), edited);
		try (Connection c = DriverManager.getConnection(BundleHarness.URL + harness.database, "postgres", null);
				PreparedStatement ps = c.prepareStatement("SELECT area_no, area_name, space_quantities, project_id FROM ck_carpark_area_sync WHERE id=?")) {
			ps.setLong(1, Long.parseLong(id));
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(areaNo, rs.getString(1));
			assertEquals("North gate", rs.getString(2));
			assertEquals(150, rs.getInt(3));
			assertEquals(1, rs.getInt(4));
		}
		assertTrue(get("/manage/showCarparkArea.action").contains(">North gate</a>"));
	}

	@Test
	void aPartRenderedAloneListsWhatWasAdded() throws Exception {
		String added = post("/manage/addCarparkPassportType.action", "passport_type_name=Monthly&pass_type=2&use_issuer=0&use_muti_car=1&ajax=1");
		assertTrue(added.contains("\"opType\":\"0\""), added);
		String part = get("/manage/showCarparkPassportType.action?op=showSearch&passType=2&ajax=1");
		assertFalse(part.contains("<html"), part);
		assertTrue(part.contains("<input name=\"passport_type_name\" value=\"Monthly\">"), part);
		assertTrue(part.contains("cpPost('/manage/updateCarparkPassportType.action'"), part);
	}

	@Test
	void withoutAValidLicenceAnAjaxWriteIsRefusedAndChangesNothing() throws Exception {
		long areas = harness.count("SELECT count(*) FROM ck_carpark_area_sync");
		harness.serviceUtil().getMethod("setZvalid", boolean.class).invoke(null, false);
		HttpURLConnection refused = harness.post("/manage/addCarparkArea.action", "carparkId=1&areaType=1&parent_area_no=&area_name=Unlicensed&space_quantities=5&ajax=1");
		assertEquals(401, refused.getResponseCode());
		Thread.sleep(1000); // the 401 is answered at once: an action let through past it would add the area after
		assertEquals(areas, harness.count("SELECT count(*) FROM ck_carpark_area_sync"));
	}

	@Test
	void theDiscountsPageWithoutDiscountsRendersOnceAndItsListPartAlone() throws Exception {
		String add = "cpPost('/manage/addCarparkDiscountSetting.action'", page = get("/manage/showCarparkDiscountSetting.action");
		assertTrue(page.contains(add) && page.indexOf(add) == page.lastIndexOf(add), page);
		String part = get("/manage/showCarparkDiscountSetting.action?op=showSearch&ajax=1");
		assertFalse(part.contains("addCarparkDiscountSetting") || part.contains("cpLoad("), part);
	}

	@Test
	void anOwnerAttributeIsStoredFromTheOwnerFormAndClearedWithItsDefinition() throws Exception {
		String defined = post("/manage/addCarOwnerAttrDefine.action", "attribute_value=Company&ajax=1");
		assertTrue(defined.contains("\"msg\":\"attribute1\""), defined);
		assertTrue(get("/manage/showCarOwnerManage.action").contains("Company <input name=\"attribute1\">"));
		String added = post("/manage/addCarOwner.action", "car_owner_name=Ann&sex=1&attribute1=ACME&remark=VIP&ajax=1");
		assertTrue(added.contains("\"opType\":\"0\""), added);
		assertEquals(1, harness.count("SELECT count(*) FROM ck_carpark_car_owner_sync WHERE attribute1='ACME' AND remark='VIP'"));

		// deleting the definition blanks the owners' values of its column
		long id = harness.count("SELECT id FROM ck_carpark_attribute_sync WHERE attribute_type=8 AND attribute_key='attribute1'");
		String deleted = post("/manage/delCarOwnerAttrDefine.action", "id=" + id + "&ajax=1");
		assertTrue(deleted.contains("\"opType\":\"0\""), deleted);
		assertEquals(1, harness.count("SELECT count(*) FROM ck_carpark_car_owner_sync WHERE attribute1='' AND remark='VIP'"));
	}

	@Test
	void deletingAnOwnerAttributeKeepsTheValuesOfAnotherCarPark() throws Exception {
		String key = post("/manage/addCarOwnerAttrDefine.action", "attribute_value=Fleet&ajax=1").replaceAll(".*\"msg\":\"([^\"]+)\".*", "$1");
		harness.execute("INSERT INTO ck_carpark_car_owner_sync (id, car_owner_no, car_owner_name, " + key + ", carpark_id, project_id) VALUES (9901, 'X9901', 'Bo', 'Other site', 2, 1)");
		long id = harness.count("SELECT id FROM ck_carpark_attribute_sync WHERE attribute_type=8 AND attribute_value='Fleet'");
		String deleted = post("/manage/delCarOwnerAttrDefine.action", "id=" + id + "&ajax=1");
		assertTrue(deleted.contains("\"opType\":\"0\""), deleted);
		assertEquals(1, harness.count("SELECT count(*) FROM ck_carpark_car_owner_sync WHERE id=9901 AND " + key + "='Other site'"));
	}

	/** Each call that the licence check guards is made with what CheckAuthJob sets on a valid licence. */
	private static String get(String path) throws Exception {
		harness.licensed();
		return BundleHarness.read(harness.get(path));
	}

	private static String post(String path, String body) throws Exception {
		harness.licensed();
		return BundleHarness.read(harness.post(path, body));
	}
}
