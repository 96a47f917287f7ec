/*
 * Builds two throwaway PostgreSQL databases: a server whose PL/pgSQL trigger writes a log row for
 * every row change to the item table, and a client with the same item table plus a per-table
 * position table. DataSyncServlet serves the server's DAO and log table over HTTP on an ephemeral
 * loopback port, and sync() runs DefaultDataSyncService on the client against that URL, recording
 * each callback. The single test runs three phases that depend on one another's data: a first full
 * copy, an incremental replay of logged changes, and a full copy again after the old log is
 * purged.
 */
package com.brasavo.framework.db.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.servlet.WebappContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.dao.Table;

/**
 * A server database whose trigger logs each change of t_item_sync, served by DataSyncServlet on
 * loopback, and a client database that DefaultDataSyncService brings up to it.
 */
public class DataSyncTest {
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
	/**
	 * The nanoTime suffixes keep the two databases of each run distinct from any earlier ones.
	 */
	private static final String SRV = "sync_srv_" + System.nanoTime(), CLI = "sync_cli_" + System.nanoTime();
	private static final String TABLE = "t_item_sync";
	private static CommonDaoService server, client;
	private static HttpServer http;
	private static String syncUrl;

	@Table("t_item_sync")
	public static class Item {
		private Long id;
		private String name;
		private BigDecimal price;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public BigDecimal getPrice() { return price; }
		public void setPrice(BigDecimal price) { this.price = price; }
	}

	/**
	 * Runs the statements in order on one connection; the trigger's function must be created
	 * before the trigger that calls it.
	 */
	private static void exec(String db, String... sqls) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL + db, "postgres", null); Statement st = c.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
	}

	/**
	 * PGSimpleDataSource has no pool, so each DAO opens plain connections. Item is registered with
	 * each DAO, and the sync service is given Item as its row class as well.
	 */
	private static CommonDaoService dao(String db) {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setUrl(URL + db);
		ds.setUser("postgres");
		CommonDaoService dao = new CommonDaoService(ds);
		dao.addTableNamePoMapper(Item.class);
		return dao;
	}

	@BeforeAll
	static void setUp() throws Exception {
		exec("postgres", "CREATE DATABASE " + SRV, "CREATE DATABASE " + CLI);
		// Both sides get the same DDL, so rows can be copied column for column.
		String item = "CREATE TABLE t_item_sync (id BIGINT PRIMARY KEY, name VARCHAR(20), price NUMERIC(10,2))";
		// The trigger writes the first letter of TG_OP (I, U or D), and takes the key from OLD for
		// deletes because NEW is null then; RETURN NULL is fine for an AFTER row trigger.
		exec(SRV, item,
				"CREATE TABLE ck_ddl_sync_log (id BIGINT PRIMARY KEY, op_time TIMESTAMP, op_type VARCHAR(1), pk_value VARCHAR(40), table_name VARCHAR(64))",
				"CREATE SEQUENCE ck_ddl_sync_log_seq",
				"CREATE FUNCTION log_sync() RETURNS trigger AS $$ BEGIN "
						+ "INSERT INTO ck_ddl_sync_log VALUES (nextval('ck_ddl_sync_log_seq'), now(), left(TG_OP, 1), "
						+ "CASE WHEN TG_OP = 'DELETE' THEN OLD.id ELSE NEW.id END, TG_TABLE_NAME); RETURN NULL; END; $$ LANGUAGE plpgsql",
				"CREATE TRIGGER t_item_sync_log AFTER INSERT OR UPDATE OR DELETE ON t_item_sync FOR EACH ROW EXECUTE PROCEDURE log_sync()");
		// On the client, one row per table records the last log id and time that were applied.
		exec(CLI, item, "CREATE TABLE ck_ddl_sync_table_log (table_name VARCHAR(64) PRIMARY KEY, latest_sync_log_id BIGINT, latest_sync_log_time TIMESTAMP)");
		server = dao(SRV);
		client = dao(CLI);

		WebappContext context = new WebappContext("sync", "");
		context.addServlet("sync", new DataSyncServlet(new DataSyncWebHelper(server, "ck_ddl_sync_log"))).addMapping("/syncTableData");
		http = new HttpServer();
		// Port 0 lets the OS choose a free port; the real one is known only after start, so
		// syncUrl is built last.
		NetworkListener listener = new NetworkListener("sync", "127.0.0.1", 0);
		http.addListener(listener);
		http.start();
		context.deploy(http);
		syncUrl = "http://127.0.0.1:" + listener.getPort() + "/syncTableData";
	}

	@AfterAll
	static void tearDown() throws Exception {
		if (http != null) {
			// Stops HTTP first so that no request is still holding a connection when the databases
			// are dropped.
			http.shutdownNow();
		}
		exec("postgres", "DROP DATABASE IF EXISTS " + SRV + " WITH (FORCE)", "DROP DATABASE IF EXISTS " + CLI + " WITH (FORCE)");
	}

	private static Item item(long id, String name, String price) {
		Item i = new Item();
		i.setId(id);
		i.setName(name);
		i.setPrice(new BigDecimal(price));
		return i;
	}

	/** Syncs the table and returns what the callback was told. */
	private static List<String> sync() {
		// Synchronized so that callbacks arriving on any thread can be appended safely.
		final List<String> told = Collections.synchronizedList(new ArrayList<String>());
		DataSyncService.DataSyncHandleCallback cb = new DataSyncService.DataSyncHandleCallback() {
			public void onFinishARecord(String table) { told.add("record"); }
			public void onFinishATable(String table) { told.add("table"); }
			public void onSynException(String table, Throwable ex) { told.add("error:" + ex); }
		};
		// The client reads its position from ck_ddl_sync_table_log and applies rows from the
		// servlet into Item objects; the extra hostNo parameter is sent along with the request.
		new DefaultDataSyncService(client).doSyncRemoteData(syncUrl, 5000, cb, 1,
				List.of(new DataSyncService.SyncTable(TABLE, Item.class)), Map.of("hostNo", "2"), "ck_ddl_sync_table_log");
		return told;
	}

	private static void assertSynced(List<String> told) {
		// Any error callback fails the sync, and the last entry must be the table-finished one.
		assertNull(told.stream().filter(s -> s.startsWith("error")).findFirst().orElse(null));
		assertEquals("table", told.get(told.size() - 1));
	}

	private static List<String> rows(CommonDaoService dao) {
		List<String> list = new ArrayList<String>();
		for (Item i : dao.selectList(new SearchParam().setOrerbySql("id"), Item.class, null)) {
			// stripTrailingZeros makes 1.50 read as 1.5 and 2.00 as 2, so the expected strings
			// ignore the scale of NUMERIC(10,2).
			list.add(i.getId() + ":" + i.getName() + ":" + i.getPrice().stripTrailingZeros().toPlainString());
		}
		return list;
	}

	@Test
	void changesAreLoggedSyncedAndOldLogDeleted() throws Exception {
		server.insert(item(1, "a", "1.50"));
		server.insert(item(2, "b", "2"));
		// Row 99 exists only on the client, so its disappearance shows the first sync replaced the
		// whole table.
		client.insert(item(99, "stale", "0"));

		// no position yet: the whole table replaces the client's rows
		assertSynced(sync());
		assertEquals(List.of("1:a:1.5", "2:b:2"), rows(client));

		// the changes logged since are applied one by one
		server.update(new CommonParam(TABLE).addUpdate("name", "a2").addEQ("id", 1L));
		server.delete(new SearchParam(TABLE).addEQ("id", 2L));
		server.insert(item(3, "c", "3"));
		// Three log rows (update, delete, insert) give one record callback each, then the table
		// callback.
		assertEquals(List.of("record", "record", "record", "table"), sync());
		assertEquals(List.of("1:a2:1.5", "3:c:3"), rows(client));
		Map<String, Object> position = client.selectOne(new SearchParam("ck_ddl_sync_table_log").addEQ("table_name", TABLE));
		// The null is cast to Pagination to pick that overload; ordering by id DESC returns the
		// newest log row.
		Map<String, Object> lastLog = server.selectOne(new SearchParam("ck_ddl_sync_log").setOrerbySql("id DESC"), (com.brasavo.framework.dao.Pagination) null);
		// After the replay, the client's stored position must equal the newest server log id.
		assertEquals(lastLog.get("id"), position.get("latest_sync_log_id"));

		// log rows of earlier days go, today's stay; a client whose position went syncs the whole table
		exec(SRV, "UPDATE ck_ddl_sync_log SET op_time = now() - interval '2 days'");
		server.insert(item(4, "d", "4"));
		// run() is called directly, so the purge finishes before the assertions below.
		new DeleteSyncLogJob("ck_ddl_sync_log", server).run();
		List<Map<String, Object>> left = server.selectList(new SearchParam("ck_ddl_sync_log"));
		assertEquals(1, left.size());
		assertEquals("4", left.get(0).get("pk_value"));
		// Removing row 3 from the client shows the next sync is a full copy: a replay of the one
		// remaining log row would add 4 but would not restore 3.
		client.delete(new SearchParam(TABLE).addEQ("id", 3L));
		assertSynced(sync());
		assertEquals(List.of("1:a2:1.5", "3:c:3", "4:d:4"), rows(client));
	}
}
