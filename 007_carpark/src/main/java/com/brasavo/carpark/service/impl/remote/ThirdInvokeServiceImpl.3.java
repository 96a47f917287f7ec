package com.brasavo.carpark.service.impl.remote;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.ThirdApiService;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.service.remote.ThirdInvokeService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Service
public class ThirdInvokeServiceImpl implements ThirdInvokeService {
	/**
	 * Every handler writes exactly one JSON object to the writer: either code SUCCESS with msg, or
	 * the output of printErr. It always returns after writing.
	 */
	@Override
	@ThirdApiService
	public void passConfirmOption(Map<String, Object> paramMap, PrintWriter writer) {
		Integer option = getIntValue("option", paramMap);
		if (option == null) {
			printErr(writer, "PARAM_ERROR", "缺少参数option或值为空或无效值");
			return;
		}
		// Only 0 and 1 are accepted. The value is sent on as a string to the managing host.
		if (option != 0 && option != 1) {
			printErr(writer, "PARAM_ERROR", "无效option值");
			return;
		}
		String channel_no = (String) paramMap.get("channel_no");
		if (channel_no == null || channel_no.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: channel_no");
			return;
		}
		// The channel must exist in the cached configuration; a null cache map is treated the same
		// as an unknown channel.
		Map<String, CarparkChannel> tMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		CarparkChannel carparkChannel = null;
		if (tMap != null) {
			carparkChannel = tMap.get(channel_no);
		}
		if (carparkChannel == null) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: 无效通道编号");
			return;
		}
		if (carparkChannel.getManaged_host_no() == null || carparkChannel.getManaged_host_no().length() == 0) {
			printErr(writer, "CONFIG_ERROR", "该通道未分配管理主机");
			return;
		}
		CommonRemoteService commonRemoteService;
		// Confirmation must run on the host that manages the channel. The local service is used
		// only when this host is that manager; otherwise the call goes over RPC to the configured
		// host.
		if (carparkChannel.getManaged_host_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())) {
			commonRemoteService = ServiceUtil.getServiceContext().getService(CommonRemoteService.class);
		} else {
			CarparkHost host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap()
					.get(carparkChannel.getManaged_host_no());
			if (host == null) {
				printErr(writer, "CONFIG_ERROR", "该通道配置的管理主机无效");
				return;
			}
			RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext()
					.createRpcReomtecServiceFactory(host.getHost_no(), true);
			if (rpc != null) {
				commonRemoteService = rpc.crateRemoteService(CommonRemoteService.class);
			} else {
				printErr(writer, "REQUEST_ERROR", "无法连接该通道的管理主机");
				return;
			}
		}
		Map<String, String> requestMap = new HashMap<>();
		requestMap.put("channel_no", channel_no);
		requestMap.put("option", option.toString());
		Map<String, Object> rpcResultMap;
		// Any exception from the local or remote call, including a lost connection, becomes
		// INVOKE_ERROR and nothing is written after it.
		try {
			rpcResultMap = commonRemoteService.passConfirmOption(requestMap, null);
		} catch (Exception ex) {
			printErr(writer, "INVOKE_ERROR", "调用失败");
			return;
		}

		// Two levels of failure exist. A responseCode other than "0" means the remote call itself
		// failed and becomes OP_ERROR. A "0" carries opType, which is the outcome of the confirm.
		if (!"0".equals(rpcResultMap.get("responseCode"))) {
			String responseMsg = (String) rpcResultMap.get("responseMsg");
			if (responseMsg == null || responseMsg.length() == 0) {
				responseMsg = "操作失败";
			}
			printErr(writer, "OP_ERROR", responseMsg);
			return;
		}
		String opType = (String) rpcResultMap.get("opType");
		// A missing opType is treated as a failure, so an incomplete reply never shows as SUCCESS.
		if (opType == null || opType.length() == 0) {
			opType = "OP_ERROR";
		}
		if ("SUCCESS".equals(opType)) {// 处理成功
			Map<String, String> dataMap = new LinkedHashMap<>();
			dataMap.put("code", "SUCCESS");
			dataMap.put("msg", "操作成功");
			dataMap.put("plate_number", (String) rpcResultMap.get("plate_number"));
			writer.print(GsonBuilder.create().toJson(dataMap));
			return;
		}

		String opMsg = (String) rpcResultMap.get("opMsg");
		if (opMsg == null || opMsg.length() == 0) {
			opMsg = "操作失败";
		}
		// The remote opType becomes the error code, so the caller sees the managing host's own
		// code rather than a fixed one.
		printErr(writer, opType, opMsg);
	}

	@Override
	@ThirdApiService
	public void rmPresenceRecord(Map<String, Object> paramMap, PrintWriter writer) {
		String plate_number = (String) paramMap.get("plate_number");
		if (plate_number == null || plate_number.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: plate_number");
			return;
		}

		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		List<CarparkPresenceRecord> list = commonDaoService.selectList(
				new SearchParam().setQueryFields(new String[] { "id", "enter_record_no" }).addEQ("enter_plate", plate_number)
						.setOrerbySql("id"),
				CarparkPresenceRecord.class, null);
				// Every presence record for the plate is removed, in id order, each with the same
				// operation time and operator "thirdPart". SUCCESS is written even when no record
				// matched.
				if (list != null && !list.isEmpty()) {
					RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
					Date opTime = ServiceUtil.getNow();
					for (CarparkPresenceRecord record : list) {
						recordSaveService.removeCarparkPresenceRecord(record.getId(), "thirdPart", "第三方程序", opTime, true);
					}
				}

				Map<String, String> dataMap = new LinkedHashMap<>();
				dataMap.put("code", "SUCCESS");
				dataMap.put("msg", "操作成功");
				writer.print(GsonBuilder.create().toJson(dataMap));
	}

	@Override
	@ThirdApiService
	public void queryAllPassChannel(Map<String, String> paramMap, PrintWriter writer) {
		Map<String, ChannelArea> channelAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
		Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		// Channels with no area entry still appear, with an empty areaList. A channel's
		// managed-host fields are left out when its host number is empty or not in the host cache.
		List<Map<String, Object>> dataList = new ArrayList<>(channelMap.size());
		Map<String, Object> cMap;
		CarparkHost host;
		List<Map<String, String>> areaList;
		Map<String, String> areaMap;
		ChannelArea caL;
		for (CarparkChannel channel : channelMap.values()) {
			cMap = new LinkedHashMap<>();
			cMap.put("channel_no", channel.getChannel_no());
			cMap.put("channel_name", channel.getChannel_name());
			if (channel.getManaged_host_no() != null && channel.getManaged_host_no().length() > 0) {
				host = hostMap.get(channel.getManaged_host_no());
				if (host != null) {
					cMap.put("managed_host_no", host.getHost_no());
					cMap.put("managed_host_name", host.getHost_name());
					cMap.put("managed_host_ip", host.getHost_ip());
				}
			}
			areaList = new LinkedList<>();
			caL = channelAreaMap.get(channel.getChannel_no());
			if (caL != null) {
				// Entry areas are listed before exit areas. A channel can appear in both lists for
				// different areas, told apart by channel_direction.
				if (caL.getEnterAreas() != null && !caL.getEnterAreas().isEmpty()) {
					for (CarparkArea area : caL.getEnterAreas()) {
						areaMap = new LinkedHashMap<>();
						areaMap.put("area_no", area.getArea_no());
						areaMap.put("area_name", area.getArea_name());
						// area_level must be non-null for every area linked to a channel.
						areaMap.put("area_level", area.getArea_level().toString());
						// 0: entering the area
						areaMap.put("channel_direction", String.valueOf(0));
						areaList.add(areaMap);
					}
				}
				if (caL.getExitAreas() != null && !caL.getExitAreas().isEmpty()) {
					for (CarparkArea area : caL.getExitAreas()) {
						areaMap = new LinkedHashMap<>();
						areaMap.put("area_no", area.getArea_no());
						areaMap.put("area_name", area.getArea_name());
						areaMap.put("area_level", area.getArea_level().toString());
						// 1: leaving the area
						areaMap.put("channel_direction", String.valueOf(1));
						areaList.add(areaMap);
					}
				}
			}
			cMap.put("areaList", areaList);
			dataList.add(cMap);
		}

		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		dataMap.put("data", dataList);
		writer.print(GsonBuilder.create().toJson(dataMap));
	}

	@Override
	@ThirdApiService
	public void queryAllCarType(Map<String, String> paramMap, PrintWriter writer) {
		Map<String, CarparkCarType> carparkTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		List<Map<String, Object>> dataList = new ArrayList<>(carparkTypeMap.size());
		Map<String, Object> cMap;
		for (CarparkCarType t : carparkTypeMap.values()) {
			cMap = new LinkedHashMap<>();
			cMap.put("car_type_no", t.getCar_type_no());
			cMap.put("car_type_name", t.getCar_type_name());
			dataList.add(cMap);
		}
		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		dataMap.put("data", dataList);
		writer.print(GsonBuilder.create().toJson(dataMap));
	}

	@Override
	@ThirdApiService
	public void queryAllPassportType(Map<String, String> paramMap, PrintWriter writer) {
		Map<String, CarparkPassportType> passportTypeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
				.getPassportTypeMap();
		List<Map<String, Object>> dataList = new ArrayList<>(passportTypeTypeMap.size());
		Map<String, Object> cMap;
		for (CarparkPassportType t : passportTypeTypeMap.values()) {
			cMap = new LinkedHashMap<>();
			cMap.put("passport_type_no", t.getPassport_type_no());
			cMap.put("passport_type_name", t.getPassport_type_name());
			// pass_type and use_muti_car are dereferenced without a null check, so each cached
			// passport type must have both set.
			cMap.put("pass_type", t.getPass_type().toString());
			cMap.put("use_muti_car", t.getUse_muti_car().toString());
			dataList.add(cMap);
		}
		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		dataMap.put("data", dataList);
		writer.print(GsonBuilder.create().toJson(dataMap));
	}

	@Override
	@ThirdApiService
	public void queryRegisterPlate(Map<String, String> paramMap, PrintWriter writer) {
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String passportTableName = daoService.getTableName(CarparkPassport.class);
		String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
		// The owner columns come through a LEFT JOIN, so a passport with no matching owner still
		// returns, with the b.* fields null.
		String[] queryStr = { "a.*", "b.car_owner_name", "b.id_number", "b.driver_number", "b.address", "b.phone_number",
		"b.email" };
		StringBuilder sbr = new StringBuilder(128);
		sbr.append(passportTableName).append(" a LEFT JOIN ").append(carOwnerTableName).append(" b ON a.car_owner_no=b.car_owner_no");
		SearchParam sp = new SearchParam(sbr.toString());
		setStringQuery(sp, paramMap, "register_plate", "a.register_plate", false);
		// The third argument marks parameters that may carry several numbers, passport_type_nos
		// and car_type_nos. The other string filters each take a single value.
		setStringQuery(sp, paramMap, "passport_type_nos", "a.passport_type_no", true);
		setStringQuery(sp, paramMap, "car_type_nos", "a.car_type_no", true);
		setIntQuery(sp, paramMap, "passport_state", "a.passport_state");
		Date deadline_begin = getDate(paramMap, "deadline_begin", false);
		if (deadline_begin != null) {
			sp.addGTE("a.deadline", deadline_begin);
		}
		Date deadline_end = getDate(paramMap, "deadline_end", false);
		if (deadline_end != null) {
			Calendar cl = Calendar.getInstance();
			cl.setTime(deadline_end);
			// deadline_end is inclusive by whole day. Adding one day and using LT keeps deadlines
			// up to the end of that day; an end of 2020-05-10 becomes deadline < 2020-05-11.
			cl.add(Calendar.DAY_OF_YEAR, 1);
			sp.addLT("a.deadline", cl.getTime());
		}

		setStringQuery(sp, paramMap, "car_owner_no", "a.car_owner_no", false);
		setStringQuery(sp, paramMap, "car_owner_name", "b.car_owner_name", false);
		setStringQuery(sp, paramMap, "id_number", "b.id_number", false);
		setStringQuery(sp, paramMap, "phone_number", "b.phone_number", false);
		sp.setOrder_by("a.id");
		sp.setQueryFields(queryStr);
		Pagination pagination = getPagination(paramMap);
		// The requested page is read before selectList runs, so it still holds the caller's value
		// if the query changes the pagination.
		int gotoPage = pagination.getGotoPage();
		List<Map<String, Object>> recordList = daoService.selectList(sp, pagination);
		if (recordList != null && !recordList.isEmpty()) {
			// The DAO seems to clamp a page past the end back to the last page, so the rows
			// returned would belong to another page. Here those rows are dropped and the requested
			// page number is restored, so the caller gets an empty list for the page it asked for.
			if (gotoPage > pagination.getTotalPages()) {
				recordList = new LinkedList<>();
				pagination.setGotoPage(gotoPage);
				pagination.setCurrentPage(gotoPage);
			}
		}
		List<Map<String, Object>> dataList = new LinkedList<>();
		if (recordList != null && !recordList.isEmpty()) {
			// Dates are formatted to day precision. One formatter is shared inside this call only.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Map<String, Object> dMap;
			Map<String, CarparkPassportType> passportTypeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
					.getPassportTypeMap();
			Map<String, CarparkCarType> carparkTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			for (Map<String, Object> dataMap : recordList) {
				dMap = new LinkedHashMap<>();
				dMap.put("register_plate", dataMap.get("register_plate"));
				String car_type_no = (String) dataMap.get("car_type_no");
				// Type names come from the configuration cache, not the row. A type number missing
				// from the cache leaves out both the number and the name.
				if (car_type_no != null && car_type_no.length() > 0) {
					CarparkCarType carType = carparkTypeMap.get(car_type_no);
					if (carType != null) {
						dMap.put("car_type_no", carType.getCar_type_no());
						dMap.put("car_type_name", carType.getCar_type_name());
					}
				}
				String passport_type_no = (String) dataMap.get("passport_type_no");
				if (passport_type_no != null && passport_type_no.length() > 0) {
					CarparkPassportType t = passportTypeTypeMap.get(passport_type_no);
					if (t != null) {
						dMap.put("passport_type_no", t.getPassport_type_no());
						dMap.put("passport_type_name", t.getPassport_type_name());
						dMap.put("pass_type", t.getPass_type().toString());
						dMap.put("use_muti_car", t.getUse_muti_car().toString());
					}
				}

				if (dataMap.get("passport_state") != null) {
					dMap.put("passport_state", dataMap.get("passport_state").toString());
				}
				Date deadline = (Date) dataMap.get("deadline");
				if (deadline != null) {
					dMap.put("deadline", df.format(deadline));
				}
				Date start_date = (Date) dataMap.get("start_date");
				if (start_date != null) {
					dMap.put("start_date", df.format(start_date));
				}
				Date stop_date = (Date) dataMap.get("stop_date");
				if (stop_date != null) {
					dMap.put("stop_date", df.format(stop_date));
				}
				if (dataMap.get("balance") != null) {
					dMap.put("balance", dataMap.get("balance").toString());
				}
				dMap.put("car_owner_no", dataMap.get("car_owner_no"));
				dMap.put("car_owner_name", dataMap.get("car_owner_name"));
				dMap.put("id_number", dataMap.get("id_number"));
				dMap.put("address", dataMap.get("address"));
				dMap.put("phone_number", dataMap.get("phone_number"));
				dataList.add(dMap);
			}
		}

		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		// The paging values are sent as strings, like every other scalar in these responses.
		dataMap.put("recordsCount", String.valueOf(pagination.getRecordsCount()));
		dataMap.put("totalPages", String.valueOf(pagination.getTotalPages()));
		dataMap.put("pageSize", String.valueOf(pagination.getPageSize()));
		dataMap.put("currentPage", String.valueOf(pagination.getCurrentPage()));
		dataMap.put("data", dataList);
		writer.print(GsonBuilder.create().toJson(dataMap));
	}
}
