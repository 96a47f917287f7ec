/*
 * Checks that a manual adjustment of an area's remaining spaces sticks and that cars counted later
 * are taken off the adjusted figure, not off the area's capacity. ServiceUtil's static context is
 * pointed, by reflection, at proxies that hand out a fixed area cache, a dao returning the
 * presence list and a display service that counts its calls. ParkingSpace is then refreshed before
 * and after adjustParkingSpace, and again after a presence row is added.
 */
package com.brasavo.carpark.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brasavo.carpark.DBConfigCache;
import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * Area 1 has 10 spaces and no sub-areas; the presence records that ParkingSpace counts come from
 * a stand-in dao.
 */
class RecordSaveServiceImplTest {

	/**
	 * Presence rows the dao hands to ParkingSpace; selectList returns a copy, so rows added later
	 * show up only on the next refresh.
	 */
	private final List<Map<String, Object>> presence = new ArrayList<Map<String, Object>>();
	/**
	 * Counts displayRemainSpaceIfNeed calls made on the display proxy.
	 */
	private final AtomicInteger displays = new AtomicInteger();

	@Test
	void adjustedRemainSpaceIsShownAndFollowsTheCars() throws Exception {
		// Area "1" at level 1 with 10 spaces; with no presence rows its remaining count starts at
		// 10.
		CarparkArea area = new CarparkArea();
		area.setArea_no("1");
		area.setArea_level(1);
		area.setSpace_quantities(10);
		final DBConfigCache cache = new DBConfigCache() {
			public Map<String, CarparkArea> getAreasMap() {
				return Collections.singletonMap("1", area);
			}

			public List<String> getAllSbuArea(String areaNo) {
				return Collections.emptyList();
			}

			public String getCarparkStrategyValue(String strategyName) {
				return null;
			}

			public Map<String, CarparkPassportType> getPassportTypeMap() {
				return Collections.emptyMap();
			}
		};
		// Every call on this DataSource proxy returns null; it only lets CommonDaoService be
		// built, and the overridden selectList below does not use it.
		DataSource ds = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DataSource.class },
				(p, m, a) -> null);
		final CommonDaoService dao = new CommonDaoService(ds) {
			public List<Map<String, Object>> selectList(SearchParam param, Pagination pagination) {
				return new ArrayList<Map<String, Object>>(presence);
			}
		};
		// Only displayRemainSpaceIfNeed is counted; every other display call returns null and does
		// nothing.
		final DisplayVoiceService display = (DisplayVoiceService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DisplayVoiceService.class }, (p, m, a) -> {
					if (m.getName().equals("displayRemainSpaceIfNeed")) {
						displays.incrementAndGet();
					}
					return null;
				});
		// getService is answered by the requested class, the carpark and project ids are both 1,
		// and any other method yields null.
		ServiceContext context = (ServiceContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServiceContext.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getDBConfigCache":
						return cache;
					case "getService":
						return a[0] == CommonDaoService.class ? dao : a[0] == DisplayVoiceService.class ? display : null;
					case "getCarparkId":
					case "getProjectId":
						return 1;
					default:
						return null;
					}
				});
		// setServiceContext is not public, so it is opened by reflection; the null target means it
		// is called as a static method.
		Method set = ServiceUtil.class.getDeclaredMethod("setServiceContext", ServiceContext.class);
		set.setAccessible(true);
		set.invoke(null, context);
		ParkingSpace.getInstance().refresh();
		assertEquals(10, ParkingSpace.getInstance().getRemainSpace("1"));

		// Cleared so that only the display call caused by the adjustment is counted.
		displays.set(0);
		new RecordSaveServiceImpl().adjustParkingSpace("1", "", 4, "u1", "User", new java.util.Date(), false);
		assertEquals(4, ParkingSpace.getInstance().getRemainSpace("1"));
		assertEquals(1, displays.get());

		Map<String, Object> row = new HashMap<String, Object>();
		row.put("count", 2L);
		row.put("area_no", "1");
		row.put("passport_type_no", "T");
		row.put("enter_car_type_no", "C");
		presence.add(row);
		// Worked case: the adjustment set 4 remaining, and the new row holds 2 cars, so 4 - 2 = 2
		// is expected; taking the cars off the capacity instead would give 10 - 2 = 8.
		ParkingSpace.getInstance().refresh();
		assertEquals(2, ParkingSpace.getInstance().getRemainSpace("1"));
	}
}
