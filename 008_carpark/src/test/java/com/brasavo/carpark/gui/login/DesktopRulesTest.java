package com.brasavo.carpark.gui.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brasavo.carpark.TestDatabase;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.internel.CheckAuthJob;
import com.brasavo.carpark.internel.DefaultServiceContext;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.evrovex.framework.language.LanauageService;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Desktop rules that need no window, on the program's context over a fresh database: the licence
 * check's event when the licence runs out, and the entry-record search. No licence is made; the
 * test sets the flag that a valid licence would have set.
 */
class DesktopRulesTest {
	private static TestDatabase database;
	private static DefaultServiceContext context;

	@BeforeAll
	static void setUp() throws Exception {
		database = new TestDatabase("desktop_rules_test_");
		context = database.openContext(new LanauageService());
	}

	@AfterAll
	static void tearDown() throws Exception {
		database.close();
	}

	@Test
	void licenceRunningOutRaisesEvent2044Once() {
		final List<Integer> events = new CopyOnWriteArrayList<Integer>();
		context.getCarparkEventListenerManager().registerParkingEventListener(new CarparkEventListener() {
			public int[] getIntestEventId() {
				return new int[] { 2044 };
			}

			public void handleEvent(CarparkEvent<?> e) {
				events.add(e.getEventId());
			}
		});
		// as a valid licence left it; none is installed, so the next check finds it gone
		ServiceUtil.setZvalid(true);
		new CheckAuthJob().run();
		assertFalse(ServiceUtil.isZvalid());
		assertEquals(Arrays.asList(2044), events);
		// already off: no second event
		new CheckAuthJob().run();
		assertEquals(Arrays.asList(2044), events);
	}

	@Test
	void entryRecordSearchFindsCarsThatLeftAndCarsInside() throws Exception {
		CommonDaoService dao = context.getService(CommonDaoService.class);
		long now = System.currentTimeMillis();
		long id = 1;
		for (String[] r : new String[][] { { "粤B00001", "left" }, { "粤B00002", null } }) {
			CarparkPassRecord record = new CarparkPassRecord();
			record.setId(id++);
			record.setCarpark_id(1);
			record.setProject_id(1);
			record.setEnter_record_no("R" + id);
			record.setEnter_plate(r[0]);
			record.setEnter_time(new Date(now - 7200000L));
			record.setPass_time(new Date(now - id * 60000L));
			if (r[1] != null) {
				record.setExit_plate(r[0]);
				record.setExit_time(new Date(now - 3600000L));
			}
			dao.insert(record);
		}
		EnterRecordSearchTabPane pane = new EnterRecordSearchTabPane();
		pane.init(new Dimension(1000, 500), new Dimension(1280, 768));
		List<String> plates = new ArrayList<String>();
		for (Map<String, Object> row : dao.selectList(pane.getSearchParam())) {
			plates.add((String) row.get("enter_plate"));
		}
		assertEquals(Arrays.asList("粤B00001", "粤B00002"), plates);
	}
}
