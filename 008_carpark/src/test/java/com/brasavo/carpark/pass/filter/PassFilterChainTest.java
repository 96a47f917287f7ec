/*
 * Drives single plate reads through entry-lane sessions on a shared test database, and checks that
 * each ends CANCELED with exactly one forbid code. setUp inserts host, areas, lanes, passport and
 * car types, strategies, passports and a presence record, then refreshes ParkingSpace so its
 * counts include them. pass() builds the recognition and read events, opens a session on a new
 * PassChannel, starts it, and always invalidates it. The tests read the session's state once
 * pass() returns. The last test adds nested areas to the same database and checks the remaining
 * spaces.
 */
package com.brasavo.carpark.pass.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.TestDatabase;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.internel.ServiceUtil;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plates read on entry channels of a fresh database, each session built and started as
 * PassEventHandler does, so the channel prepares it and runs the context's filter chain; every
 * strategy says forbid (3). A blacklisted passport is refused as the channel prepares the session,
 * the others by their filters. E1 enters area 1 (10 spaces), E2 area 2 (none).
 */
class PassFilterChainTest {
	private static TestDatabase database;

	@BeforeAll
	static void setUp() throws Exception {
		// The context must be opened before deployHost, which reloads the local config through it.
		database = new TestDatabase("pass_filter_test_");
		database.openContext(null);
		database.deployHost();
		// Pairs of area number and space count; lane "E"+n enters area n with direction 0.
		for (String[] a : new String[][] { { "1", "10" }, { "2", "0" } }) {
			CarparkArea area = new CarparkArea();
			area.setArea_no(a[0]);
			area.setArea_name("A" + a[0]);
			area.setArea_level(1);
			area.setSpace_quantities(Integer.valueOf(a[1]));
			database.row(area);
			database.lane("E" + a[0], a[0], 0);
		}
		database.passportType("T", "T", 0, 1);
		database.passportType("M", "M", 1, 2);
		CarparkCarType car = new CarparkCarType();
		car.setCar_type_no("C");
		car.setCar_type_name("C");
		car.setCar_type_number(0);
		database.row(car);
		// every verdict set to "3": forbid
		for (String[] s : new String[][] { { "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_0", "E1", "M" },
				{ "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_0", "E1", "T" }, { "CHANNEL_PASSTYPE_PARKING_FULL_0", "E2", "T" } }) {
			// Each strategy applies to one lane and one passport type only: expiry for M on E1,
			// repeat entry for T on E1, and parking full for T on E2.
			CarparkStrategy st = new CarparkStrategy();
			st.setStrategy_name(s[0]);
			st.setChannel_no(s[1]);
			st.setPassport_type_no(s[2]);
			st.setStrategy_value("3");
			database.row(st);
		}
		// 粤A00001: a monthly pass that ran out yesterday; 粤A00002: blacklisted (state 1)
		for (Object[] p : new Object[][] { { "粤A00001", "M", 0, new Date(System.currentTimeMillis() - 86400000L) },
				{ "粤A00002", "T", 1, null } }) {
			// Passport state and deadline come from the table; row then gives each passport its
			// id.
			CarparkPassport passport = TestDatabase.newPassport((String) p[0], (String) p[1], (Integer) p[2], (Date) p[3]);
			passport.setCar_type_no("C");
			database.row(passport);
		}
		// 粤A00003 is parked in area 1 already
		CarparkPresenceRecord in = new CarparkPresenceRecord();
		in.setPassport_number("粤A00003");
		in.setMedium_type(6);
		in.setArea_no("1");
		in.setArea_level(1);
		in.setPassport_type_no("T");
		in.setEnter_car_type_no("C");
		in.setEnter_plate("粤A00003");
		in.setEnter_time(new Date(System.currentTimeMillis() - 3600000L));
		database.row(in);
		// Makes ParkingSpace take in the areas and the presence record inserted above.
		ParkingSpace.getInstance().refresh();
	}

	@AfterAll
	static void tearDown() throws Exception {
		database.close();
	}

	/** A plate read on the channel, as PassEventHandler opens and starts its session. */
	private static PassSession pass(String channelNo, String plate) {
		// Looked up in the context's config cache; get returns null for a lane number that is not
		// there.
		CarparkChannel ch = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(channelNo);
		PassChannel passChannel = new PassChannel(ch);
		PlateRecognizedEvent plateEvent = new PlateRecognizedEvent(passChannel, channelNo, plate, null);
		ReadPassportNumberEvent revent = new ReadPassportNumberEvent(plateEvent.getSource(), plate, 6, channelNo);
		revent.setPlateNumber(plate);
		revent.setPlateRecognizedEvent(plateEvent);
		// The finally block invalidates the session even if start throws. The returned session
		// keeps the state and forbid codes that the assertions read.
		PassSession session = passChannel.openSessionBefore(null);
		try {
			session.setReadPassportNumberEvent(revent);
			session.setPlateRecognizedEvent(plateEvent);
			session.start();
		} finally {
			passChannel.invalidateSession(session);
		}
		return session;
	}

	private static void assertForbidden(int exception, PassSession session) {
		// toArray turns the collection into boxed values, so a single expected code can be
		// compared as a one-element list.
		assertEquals(PassSession.SessionState.CANCELED, session.getSessionState());
		assertEquals(Arrays.asList(exception), Arrays.asList(session.getForbidPassExceptions().toArray()));
	}

	@Test
	void expiredPassportIsForbidden() {
		assertForbidden(4, pass("E1", "粤A00001"));
	}

	@Test
	void repeatEntryIsForbidden() {
		assertForbidden(2, pass("E1", "粤A00003"));
	}

	@Test
	void parkingFullIsForbidden() {
		assertForbidden(5, pass("E2", "粤A00004"));
	}

	@Test
	void blacklistedPlateIsForbidden() {
		assertForbidden(6, pass("E1", "粤A00002"));
	}

	/**
	 * Totals 5 + 3 + 2 = 10 remaining, since nothing is parked there. Each nesting level is
	 * counted once, not again through its parent. The area level is the length of the number: "3"
	 * is 1, "31" is 2, "311" is 3.
	 */
	@Test
	void spacesOfNestedSubareasCountOnce() throws Exception {
		// area 3 (5 spaces) holds 31 (3 spaces), which holds 311 (2 spaces)
		for (String[] a : new String[][] { { "3", null, "5" }, { "31", "3", "3" }, { "311", "31", "2" } }) {
			CarparkArea area = new CarparkArea();
			area.setArea_no(a[0]);
			area.setParent_area_no(a[1]);
			area.setArea_name("A" + a[0]);
			area.setArea_level(a[0].length());
			area.setSpace_quantities(Integer.valueOf(a[2]));
			database.row(area);
		}
		assertEquals(10, ParkingSpace.getInstance().getRemainSpace("3"));
	}
}
