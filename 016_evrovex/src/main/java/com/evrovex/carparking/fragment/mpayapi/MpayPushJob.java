/*
 * Drains a database queue of pending MPay push rows, posting each as signed JSON to the configured
 * server and deleting rows that are sent, expired, malformed or not worth retrying. Each doRun
 * pass first purges old rows once during hour 1, then checks the config, then pages through the
 * queue by ascending id. Each eligible row goes to push0, whose 0/1/2 result decides whether the
 * row is deleted or the page loop is left. push0 decodes the stored JSON, swaps image paths for
 * Base64 content, adds a random value and signature, posts with a 16-second wait, and checks the
 * reply's code and signature.
 */
package com.evrovex.carparking.fragment.mpayapi;

import com.google.gson.reflect.TypeToken;
import com.evrovex.carparking.fragment.mpayapi.vo.BasicResponse;
import com.evrovex.carparking.fragment.mpayapi.vo.MPayApiPushQueue;
import com.brasavo.carpark.http.HttpStringContentResponse;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MpayPushJob extends JobTask {
	public static final String path_push_entry_record = "/api/parking/mpay/v1/push-entry-record";
	public static final String path_push_exit_record = "/api/parking/mpay/v1/push-exit-record";

	/**
	 * Purge latch: 100 means the purge has not run in the current hour-1 window; it becomes 1
	 * after purging and goes back to 100 at any other hour, so each day's hour 1 purges at most
	 * once per instance.
	 */
	private volatile int exeDelHour = 100;

	public MpayPushJob() {
	}

	@Override
	protected void doRun() throws Exception {
		if (ServiceUtil.getServiceContext().isDestroyed())
			return;

		// 删除7天前的记录
		Calendar cl = Calendar.getInstance();
		int hour = cl.get(Calendar.HOUR_OF_DAY);
		if (hour == 1) {
			if (exeDelHour != 1) {
				exeDelHour = 1;

				// Cutoff is midnight today minus seven days; a run at 01:20 on the 15th deletes
				// rows created before 00:00 on the 8th.
				cl.set(Calendar.MILLISECOND, 0);
				cl.set(Calendar.HOUR_OF_DAY, 0);
				cl.set(Calendar.MINUTE, 0);
				cl.set(Calendar.SECOND, 0);
				cl.add(Calendar.DAY_OF_YEAR, -7);
				Date endTime = cl.getTime();

				CommonDaoService daoService = ParkingMPayApiService.getInstance().getCommonDaoService();

				SearchParam sp = new SearchParam(daoService.getTableName(MPayApiPushQueue.class)).addLT("created_time",
						endTime);
				daoService.delete(sp);
			}
		} else if (exeDelHour == 1) {
			exeDelHour = 100;
		}

		ParkingMPayApiConfig apiConfig = ParkingMPayApiService.getInstance().getConfig();
		// Pushing needs a non-empty sign key and base URL; without them the run ends after the
		// purge step and queued rows stay untouched.
		boolean configOk = apiConfig != null && apiConfig.getSignKey() != null && !apiConfig.getSignKey().isEmpty()
				&& apiConfig.getBaseUrl() != null && !apiConfig.getBaseUrl().isEmpty();
		if (!configOk) {
			return;
		}

		// Keyset cursor: every query asks for page 1 of rows with id above last_id, so pages
		// advance by id rather than by page number.
		long last_id = 0L;
		int fetchSize = 100;

		Pagination pagination = new Pagination();

		CommonDaoService daoService = ParkingMPayApiService.getInstance().getCommonDaoService();
		String tableName = daoService.getTableName(MPayApiPushQueue.class);

		long maxTimeoutMills = TimeUnit.DAYS.toMillis(7);
		long minTimeoutMills = TimeUnit.SECONDS.toMillis(30);
		while (!ServiceUtil.getServiceContext().isDestroyed()) {
			pagination.setGotoPage(1);
			pagination.setPageSize(fetchSize);
			pagination.setNeedQueryCount(false);
			pagination.setRecordsCount(fetchSize);

			SearchParam sp = new SearchParam(tableName).addGT("id", last_id).setOrerbySql("id ASC");

			List<MPayApiPushQueue> list = daoService.selectList(sp, MPayApiPushQueue.class, pagination);
			// An empty page means the queue has nothing past the cursor, which ends this run.
			if (list == null || list.isEmpty())
				return;

			for (MPayApiPushQueue data : list) {
				// The cursor moves before any skip, delete or failure, so no row is fetched twice
				// in one run.
				last_id = data.getId();
				if (ServiceUtil.getServiceContext().isDestroyed())
					return;

				// Rows without data, path or creation time can never be sent, so they are removed.
				if (data.getPush_data() == null || data.getPush_data().isEmpty() || data.getPush_path() == null
						|| data.getPush_path().isEmpty() || data.getCreated_time() == null) {
					deleteQueue(data.getId(), tableName, daoService);
					continue;
				}

				// Age window: a row 8 days old is deleted, a row 10 seconds old is left for a
				// later run, and a row between 30 seconds and 7 days old is pushed.
				long dur = System.currentTimeMillis() - data.getCreated_time().getTime();
				if (dur >= maxTimeoutMills) {
					deleteQueue(data.getId(), tableName, daoService);
					continue;
				} else if (dur < minTimeoutMills) {
					// Too recent, skip this message for now
					continue;
				}

				// The push result picks the queue action: 0 deletes the row, 1 stops this page so
				// the row and all later ones wait for the next page or run, and 2 also deletes the
				// row, since trying it again is not necessary.
				int pushResult = push0(data, apiConfig, tableName, daoService);
				// On result 1 the row stays in the table; because last_id already holds its id,
				// the next loop pass fetches only rows after it.
				if (pushResult == 0) {
					// Push succeeded 
					deleteQueue(data.getId(), tableName, daoService);
				} else if (pushResult == 1) {
					// Push failed, but may try again
					break;
				} else {
					// pushResult == 2; Push failed, it is not necessary to try again 
					deleteQueue(data.getId(), tableName, daoService);
				}
			}
		}
	}

	/**
	 * Pushes one row outside the loop; returns true and deletes the row only when push0 returns 0,
	 * otherwise the row is kept unless push0 removed it itself.
	 */
	@SuppressWarnings("unused")
	public boolean push(MPayApiPushQueue data, ParkingMPayApiConfig apiConfig) {
		CommonDaoService daoService = ParkingMPayApiService.getInstance().getCommonDaoService();
		String tableName = daoService.getTableName(MPayApiPushQueue.class);

		int result = push0(data, apiConfig, tableName, daoService);
		if (result == 0) {
			// Push succeeded 
			deleteQueue(data.getId(), tableName, daoService);
			return true;
		} else {
			return false;
		}
	}

	private void deleteQueue(Long id, String tableName, CommonDaoService daoService) {
		SearchParam sp = new SearchParam(tableName).addEQ("id", id);
		daoService.delete(sp);
	}

	private void handleImage(Map<String, String> dataMap, String imageName, String hostNo) {
		// The path key is removed first, so if loading fails or yields an empty string the field
		// is simply absent from the pushed data instead of carrying a file path.
		String path = dataMap.remove(imageName);
		if (path == null || path.isEmpty())
			return;

		try {
			String picStr = ParkingMPayApiService.getInstance().getBase64Pic(path, hostNo);
			if (picStr != null && !picStr.isEmpty())
				dataMap.put(imageName, picStr);
		} catch (Exception ex) {
		}
	}

	/**
	 * Call the interface for data push
	 * 
	 * @param data Data pending
	 * @param apiConfig Configuration information for this interface
	 * @param tableName The name of the queue table
	 * @param daoService daoService
	 * @return 0: Push succeeded;  1: Push failed, but may try again;  2: Push failed, it is not necessary to try again 
	 */
	private int push0(MPayApiPushQueue data, ParkingMPayApiConfig apiConfig, String tableName,
			CommonDaoService daoService) {

		Map<String, String> dataMap = null;
		try {
			dataMap = ServiceUtil.getHtmlEscapingGson().fromJson(data.getPush_data(),
					(Type) new TypeToken<Map<String, String>>() {
					}.getType());
		} catch (Exception ex) {
			// The built-in data does not conform to the format
			deleteQueue(data.getId(), tableName, daoService);
			// The row is deleted here, so undecodable data is also removed when called through
			// push, not only from the doRun loop.
			return 2;
		}

		// Handle pictures
		handleImage(dataMap, "entry_image", data.getHost_no());
		handleImage(dataMap, "exit_image", data.getHost_no());

		// The random value is added before signing so the signature covers it, along with any
		// Base64 images.
		dataMap.put("random", RandomStringGenerator.getDefaultInstance().getNewString(16));
		dataMap.put("sign", ParkingMPayApiService.getInstance().getSignValue(dataMap, apiConfig.getSignKey()));

		String sendJson = ServiceUtil.getHtmlEscapingGson().toJson(dataMap);
		String url = apiConfig.getBaseUrl() + data.getPush_path();

		// The images are replaced only after sendJson is built, so the server gets full content
		// while the log line shows "...".
		String img = dataMap.get("entry_image");
		if (img != null && !img.isEmpty())
			dataMap.put("entry_image", "...");

		img = dataMap.get("exit_image");
		if (img != null && !img.isEmpty())
			dataMap.put("exit_image", "...");

		String logJson = ServiceUtil.getHtmlEscapingGson().toJson(dataMap);

		OperationFuture<HttpStringContentResponse> future = ParkingMPayApiService.getInstance().getAsyncHttpClient()
				.doPostJson(url, null, sendJson);
		HttpStringContentResponse httpResposne;
		try {
			// A timeout or failure within 16 seconds returns 1 and leaves the row for another try.
			httpResposne = future.get(16, TimeUnit.SECONDS);
		} catch (Throwable ex) {
			// For logging, prefers the future's own exception when it finished, otherwise the
			// cause of the thrown wrapper.
			if (future.isDone()) {
				if (future.getException() != null)
					ex = future.getException();
			} else {
				if (ex.getCause() != null)
					ex = ex.getCause();
			}

			LogUtil.getLog()
					.error("Failed to push the message to the MPay local server. " + "url: " + url + ", cause: " + ex
							+ ", post: " + logJson);

			return 1;
		}

		// A non-successful HTTP status is treated as passing and retryable.
		if (!httpResposne.isSuccessful()) {
			LogUtil.getLog()
					.error("Failed to push the message to the MPay local server. " + "url: " + url + ", http error: "
							+ httpResposne.getResponseCode() + ", post: " + logJson);
			return 1;
		}

		String responseJson = httpResposne.getContent();
		// An empty body, an unparsable body or a code other than the string "200" all return 2, so
		// the row is dropped without retry.
		if (responseJson == null || responseJson.length() == 0) {
			LogUtil.getLog()
					.error("Failed to push the message to the MPay local server. " + "url: " + url + ", "
							+ "The server returned empty data" + ", post: " + logJson);
			return 2;
		}

		BasicResponse response = null;
		try {
			response = ServiceUtil.getHtmlEscapingGson().fromJson(responseJson, BasicResponse.class);
		} catch (Exception ex) {
			LogUtil.getLog().error("Parsing MPay local server response data error. " + "url: " + url + ", post: "
					+ logJson + ", response: " + responseJson);
			return 2;
		}

		if (!"200".equals(response.getCode())) {
			LogUtil.getLog()
					.error("Failed to push the message to the MPay local server. " + "url: " + url + ", post: " + logJson
							+ ", response: " + responseJson);
			return 2;
		}

		// The signature is recomputed over the response fields with the same key; a mismatch means
		// the result cannot be trusted, and the push is reported as not worth trying again.
		String signX = ParkingMPayApiService.getInstance().getSignValue(new JavaBeanMap(response).toMap(), apiConfig.getSignKey());
		if (!signX.equals(response.getSign())) {
			LogUtil.getLog().warn("Failed to verify the MPay local server response signature. " + "url: " + url
					+ ", post: " + logJson + ", response: " + responseJson);
			return 2;
		}
		
		LogUtil.getLog().info("Successfully pushed message to MPay local server. " + "url: " + url + ", post: "
				+ logJson + ", response: " + responseJson);

		// Only a reply with code "200" and a matching signature counts as success.
		return 0;
	}
}
