package com.brasavo.carpark.gui.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.TestDatabase;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.ConfirmPassEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.listener.CarChannelPassProcessEventListener;
import com.brasavo.carpark.internel.CheckAuthJob;
import com.brasavo.carpark.internel.DefaultServiceContext;
import com.brasavo.carpark.internel.LocalInetAddressPortCheckJob;
import com.brasavo.carpark.internel.LocalPassChannelJob;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.dao.CommonParam;
import com.evrovex.framework.language.LanauageService;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Desktop rules that need no window, on the program's context over a fresh database (this host H1 at 127.0.0.1,
 * entry lane E1 of area 1): the licence check's event when the licence runs out, the entry-record search, the entry
 * confirm panel for the lane monitor's manual entry, and the address check job. No licence is made; the test sets
 * the flag that a valid licence would have set.
 */
class DesktopRulesTest {
	private static TestDatabase database;
	private static DefaultServiceContext context;
	private static long recordIds;

	@BeforeAll
	static void setUp() throws Exception {
		database = new TestDatabase("desktop_rules_test_");
		context = database.openContext(new LanauageService());
		database.deployHost();
		// the host's IP as the deploy setup or the IP repair dialog stores it
		CommonParam ip = new CommonParam(database.dao.getTableName(CarparkHost.class));
		ip.addEQ("host_no", "H1");
		ip.addUpdate("host_ip", "127.0.0.1");
		database.dao.update(ip);
		CarparkArea area = new CarparkArea();
		area.setArea_no("1");
		area.setArea_name("A1");
		area.setArea_level(1);
		area.setSpace_quantities(10);
		database.row(area);
		database.lane("E1", "1", 0);
		database.passportType("T", "temporary", 0, 0);
		CarparkCarType car = new CarparkCarType();
		car.setCar_type_no("C");
		car.setCar_type_name("C");
		car.setCar_type_number(0);
		database.row(car);
	}

	@AfterAll
	static void tearDown() throws Exception {
		CarChannelPassProcessEventListener.closeAllChannelEx();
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
	void entryRecordSearchListsEachEntryOnce() throws Exception {
		long now = System.currentTimeMillis();
		// as SavePassDataFilter writes them: 粤B00001 came in 2 h ago (its entry row keeps exit_time empty) and left
		// 1 h ago (an exit row that carries the entry's columns too); 粤B00002 came in 30 min ago
		passRecord("粤B00001", now - 3600000L, passRecord("粤B00001", now - 7200000L, null));
		passRecord("粤B00002", now - 1800000L, null);
		EnterRecordSearchTabPane pane = new EnterRecordSearchTabPane();
		pane.init(new Dimension(1000, 500), new Dimension(1280, 768));
		List<String> plates = new ArrayList<String>();
		for (Map<String, Object> row : database.dao.selectList(pane.getSearchParam())) {
			plates.add((String) row.get("enter_plate"));
		}
		assertEquals(Arrays.asList("粤B00002", "粤B00001"), plates);
	}

	/** A pass row: an entry row, or the exit row of the entry row enter. */
	private static CarparkPassRecord passRecord(String plate, long passTime, CarparkPassRecord enter) throws Exception {
		CarparkPassRecord r = new CarparkPassRecord();
		r.setId(++recordIds);
		r.setCarpark_id(1);
		r.setProject_id(1);
		r.setPass_plate(plate);
		r.setPass_time(new Date(passTime));
		r.setEnter_record_no(enter == null ? "C" + r.getId() : enter.getEnter_record_no());
		r.setEnter_plate(enter == null ? plate : enter.getEnter_plate());
		r.setEnter_time(enter == null ? r.getPass_time() : enter.getEnter_time());
		if (enter != null) {
			r.setExit_record_no("C" + r.getId());
			r.setExit_plate(plate);
			r.setExit_time(r.getPass_time());
		}
		database.dao.insert(r);
		return r;
	}

	@Test
	void manualEntryFromTheLaneMonitorAsksForThePlate() throws Exception {
		// the carpark's own pass processing on its registered lane E1, as the service start joins them
		new LocalPassChannelJob(context).registerChannels();
		context.getCarparkEventListenerManager().registerParkingEventListener(new CarChannelPassProcessEventListener());
		final CompletableFuture<PassSession> confirm = new CompletableFuture<PassSession>();
		context.getCarparkEventListenerManager().registerParkingEventListener(new CarparkEventListener() {
			public int[] getIntestEventId() {
				return new int[] { 3068 };
			}

			public void handleEvent(CarparkEvent<?> e) {
				confirm.complete(((ConfirmPassEvent) e).getPassSession());
			}
		});
		// the lane monitor's manual entry, as MainPassMonitorPanel builds it
		String palteName = "请输入车牌";
		ReadPassportNumberEvent readp = new ReadPassportNumberEvent(context.getPassChannelManager().getPassChannel("E1"), palteName, 6, "E1");
		readp.setPlateNumber(palteName);
		readp.setManualTrigger(true);
		context.getCarparkEventListenerManager().asynThrowEvent(readp);
		PassSession session = confirm.get(20, TimeUnit.SECONDS);
		// the entry confirm panel filled from that session; its components are made here, as init lays them out in the
		// main frame's dialog, which needs a display
		PassEnterConfrmPanel panel = new PassEnterConfrmPanel();
		for (Field f : PassEnterConfrmPanel.class.getDeclaredFields()) {
			f.setAccessible(true);
			if (JComponent.class.isAssignableFrom(f.getType())) {
				f.set(panel, f.getType().getConstructor().newInstance());
			} else if (f.getType() == PassSession.class) {
				f.set(panel, session);
			}
		}
		Method setInfo = PassEnterConfrmPanel.class.getDeclaredMethod("setInfo", Object.class);
		setInfo.setAccessible(true);
		setInfo.invoke(panel, session);
		// no plate for OK to confirm: the attendant is asked for one
		assertEquals("", panel.getPlate());
	}

	@Test
	void addressCheckOnALoopbackHostOpensNoRepairDialog() throws Exception {
		// the web server as the carpark's start runs it (any free port), so the job checks the address alone; a
		// host IP that is not this computer's raises this error and, with a desktop, opens the IP repair dialog
		context.getHttpServiceServer().start();
		final List<String> errors = new CopyOnWriteArrayList<String>();
		context.getCarparkEventListenerManager().registerParkingEventListener(new CarparkEventListener() {
			public int[] getIntestEventId() {
				return new int[] { 1532 };
			}

			public void handleEvent(CarparkEvent<?> e) {
				errors.add(((InformationEvent) e).getMessage());
			}
		});
		try {
			new LocalInetAddressPortCheckJob().run();
		} finally {
			context.getHttpServiceServer().stop();
		}
		assertEquals(Collections.emptyList(), errors);
	}
}
