package com.brasavo.framework.db.sync;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.google.gson.Gson;

/**
 * Pulls tables from the {@link DataSyncServlet} of another host over HTTP. The position of each
 * table (table_name, latest_sync_log_id, latest_sync_log_time) is kept in the sync table log
 * table: a table syncs the changes logged after its position, or the whole table when its op
 * type is 1, when it has no position yet, or when the other host's log no longer holds it.
 * Without a callback of its own, a sync tells this service, which logs the errors.
 */
public class DefaultDataSyncService implements DataSyncService, DataSyncService.DataSyncHandleCallback {
	private static final int READ_TIMEOUT_MILLS = 60000;
	private final CommonDaoService commonDaoService;
	private final Map<String, Object> lockMap = new ConcurrentHashMap<String, Object>();

	public DefaultDataSyncService(CommonDaoService commonDaoService) {
		this.commonDaoService = commonDaoService;
	}

	/**
	 * Syncs the tables with 1 to 5 threads (no more than the tables), the caller's among them,
	 * and waits up to an hour for all of them; the syncs of one table run one after another.
	 */
	@Override
	public void doSyncRemoteData(String url, int connectTimeoutMills, DataSyncHandleCallback handleCallback, int threadCount,
			List<SyncTable> syncTables, Map<String, String> paramMap, String syncTableLogTableName) {
		if (syncTables == null || syncTables.isEmpty()) {
			return;
		}
		threadCount = Math.max(1, Math.min(Math.min(threadCount, 5), syncTables.size()));
		DataSyncHandleCallback callback = handleCallback == null ? this : handleCallback;
		CountDownLatch countDownLatch = new CountDownLatch(syncTables.size());
		final ConcurrentLinkedQueue<Task> queue = new ConcurrentLinkedQueue<Task>();
		for (SyncTable table : syncTables) {
			Object lock = lockMap.computeIfAbsent(table.getTableName(), k -> new Object());
			queue.offer(new Task(url, connectTimeoutMills, paramMap, table, callback, lock, syncTableLogTableName, countDownLatch));
		}
		Runnable drain = () -> {
			Task t;
			while ((t = queue.poll()) != null) {
				t.run();
			}
		};
		for (int i = 1; i < threadCount; i++) {
			new Thread(drain, "data-sync-" + i).start();
		}
		drain.run();
		try {
			if (!countDownLatch.await(1, TimeUnit.HOURS)) {
				LogUtil.getLog().warn("data sync did not finish within an hour");
			}
		} catch (InterruptedException ie) {
			throw new RuntimeException(ie.getMessage(), ie);
		}
	}

	@Override
	public void onFinishARecord(String table) {
	}

	@Override
	public void onFinishATable(String table) {
	}

	@Override
	public void onSynException(String table, Throwable ex) {
		LogUtil.getLog().warn("sync table " + table + " error", ex);
	}

	/**
	 * The value for the condition on the primary key: value as the type of the PO class's
	 * property of that name (a key logged as text matches a numeric key), else value itself.
	 */
	static Object toKeyValue(Class<?> poClass, String primeryKey, Object value, Gson gson) {
		if (poClass != null && value != null) {
			try {
				for (PropertyDescriptor pd : Introspector.getBeanInfo(poClass, Object.class).getPropertyDescriptors()) {
					if (pd.getName().equals(primeryKey)) {
						return gson.fromJson(gson.toJson(value.toString()), pd.getPropertyType());
					}
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
		return value;
	}

	/**
	 * The sync of one table.
	 */
	private class Task implements Runnable {
		private final String url;
		private final int connectTimeoutMills;
		private final Map<String, String> paramMap;
		private final SyncTable table;
		private final DataSyncHandleCallback callback;
		private final Object lock;
		private final String synlogTableName;
		private final CountDownLatch countDownLatch;
		private final Gson gson = GsonBuilder.create();

		Task(String url, int connectTimeoutMills, Map<String, String> paramMap, SyncTable table, DataSyncHandleCallback callback,
				Object lock, String synlogTableName, CountDownLatch countDownLatch) {
			this.url = url;
			this.connectTimeoutMills = connectTimeoutMills;
			this.paramMap = paramMap;
			this.table = table;
			this.callback = callback;
			this.lock = lock;
			this.synlogTableName = synlogTableName;
			this.countDownLatch = countDownLatch;
		}

		@Override
		public void run() {
			try {
				synchronized (lock) {
					Map<String, Object> position = commonDaoService.selectOne(new SearchParam(synlogTableName).addEQ("table_name", table.getTableName()));
					if (position == null) {
						position = new LinkedHashMap<String, Object>();
						position.put("table_name", table.getTableName());
						position.put("latest_sync_log_id", 0L);
						Calendar cl = Calendar.getInstance();
						cl.clear();
						cl.set(2010, Calendar.JANUARY, 1);
						position.put("latest_sync_log_time", new Timestamp(cl.getTimeInMillis()));
						commonDaoService.insert(position, synlogTableName);
					}
					if (table.getOp_type() == 1 || !syncLogData(position.get("latest_sync_log_id").toString())) {
						syncAllData();
					}
				}
			} catch (Throwable ex) {
				try {
					callback.onSynException(table.getTableName(), ex);
				} catch (Throwable ex1) {
					LogUtil.getLog().warn("", ex1);
				}
			} finally {
				countDownLatch.countDown();
				try {
					callback.onFinishATable(table.getTableName());
				} catch (Throwable ex) {
					LogUtil.getLog().warn("", ex);
				}
			}
		}

		/**
		 * POSTs the op with the table and the caller's parameters.
		 */
		private BufferedReader request(String op, String latestSyncLogId) throws IOException {
			Map<String, String> params = new LinkedHashMap<String, String>();
			if (paramMap != null) {
				params.putAll(paramMap);
			}
			params.put("op", op);
			params.put("tableName", table.getTableName());
			if (latestSyncLogId != null) {
				params.put("latest_sync_log_id", latestSyncLogId);
			}
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeoutMills);
			conn.setReadTimeout(READ_TIMEOUT_MILLS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("sync table " + table.getTableName() + " failed: HTTP " + conn.getResponseCode() + " from " + url);
			}
			return new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
		}

		/**
		 * @return the head of the line; the payload is put in payload[0]
		 */
		private String parse(String line, String[] payload) throws IOException {
			if (line.length() < 3 || line.charAt(2) != ':') {
				throw new IOException("sync table " + table.getTableName() + " failed: bad line " + line);
			}
			payload[0] = line.substring(3);
			String head = line.substring(0, 2);
			if (DataSyncServlet.ERROR.equals(head)) {
				throw new IOException("sync table " + table.getTableName() + " failed: remote error " + payload[0]);
			}
			return head;
		}

		/**
		 * Applies the changes logged after the position.
		 * @return false when the other host asks for a whole table sync
		 */
		private boolean syncLogData(String latestSyncLogId) throws Exception {
			BufferedReader in = request(DataSyncServlet.OP_SYNCLOGDATA, latestSyncLogId);
			try {
				String[] payload = new String[1];
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().length() == 0) {
						continue;
					}
					String head = parse(line, payload);
					if (DataSyncServlet.SYNCALL.equals(head)) {
						LogUtil.getLog().info("sync log of table " + table.getTableName() + " expired, syncing the whole table");
						return false;
					} else if (DataSyncServlet.SYNC.equals(head)) {
						syncData(payload[0]);
					} else {
						throw new IOException("sync table " + table.getTableName() + " failed: unknown head " + head);
					}
				}
				return true;
			} finally {
				in.close();
			}
		}

		/**
		 * Replaces the rows of the table with the other host's and takes its position; the local
		 * rows are deleted once the first line has come.
		 */
		private void syncAllData() throws Exception {
			BufferedReader in = request(DataSyncServlet.OP_SYNCALLDATA, null);
			try {
				String[] payload = new String[1];
				boolean first = true;
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().length() == 0) {
						continue;
					}
					String head = parse(line, payload);
					if (first) {
						commonDaoService.delete(new SearchParam(table.getTableName()));
						first = false;
					}
					if (DataSyncServlet.DATA.equals(head)) {
						commonDaoService.insert(gson.fromJson(payload[0], table.getPoClass()), table.getTableName());
						callback.onFinishARecord(table.getTableName());
					} else if (DataSyncServlet.SYNC.equals(head)) {
						syncData(payload[0]);
					} else if (DataSyncServlet.END.equals(head)) {
						updatePosition(gson.fromJson(payload[0], SyncTableLog.class));
						LogUtil.getLog().info("synced the whole table " + table.getTableName());
						return;
					} else {
						throw new IOException("sync table " + table.getTableName() + " failed: unknown head " + head);
					}
				}
				throw new IOException("sync table " + table.getTableName() + " failed: the answer ended before the end of the table");
			} finally {
				in.close();
			}
		}

		/**
		 * Applies a change: the row JSON (or the {@link DelOp} of a delete), a comma, then the hex
		 * of its {@link SyncTableLog} JSON; then moves the position to it.
		 */
		private void syncData(String line) throws Exception {
			int h = line.lastIndexOf(',');
			String dataStr = line.substring(0, h);
			SyncTableLog slog = gson.fromJson(new String(BytesTool.hexStringToByteArray(line.substring(h + 1)), StandardCharsets.UTF_8),
					SyncTableLog.class);
			if ("D".equals(slog.getOp_type())) {
				String primeryKey = commonDaoService.getPrimaryKeyNames(table.getTableName())[0];
				DelOp delOp = gson.fromJson(dataStr, DelOp.class);
				commonDaoService.delete(new SearchParam(table.getTableName()).addEQ(primeryKey,
						toKeyValue(table.getPoClass(), primeryKey, delOp.getPk_value(), gson)));
			} else {
				commonDaoService.synDataByPrimeryKey(gson.fromJson(dataStr, table.getPoClass()), table.getTableName());
			}
			updatePosition(slog);
			callback.onFinishARecord(table.getTableName());
		}

		private void updatePosition(SyncTableLog slog) {
			CommonParam param = new CommonParam(synlogTableName);
			param.addUpdate("latest_sync_log_id", slog.getLatest_sync_log_id());
			param.addUpdate("latest_sync_log_time", slog.getLatest_sync_log_time());
			param.addEQ("table_name", table.getTableName());
			commonDaoService.update(param);
		}
	}
}
