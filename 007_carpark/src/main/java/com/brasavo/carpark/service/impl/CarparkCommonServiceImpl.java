/*
 * Computes parking-duration statistics for the current carpark from two tables: pass records,
 * which are finished stays with enter and exit times, and presence records, which are cars still
 * inside with no exit time. queryParkingExceedCars reads both tables in id-ordered batches and
 * sums, per plate, the seconds parked inside the time window. It keeps plates whose total falls
 * inside the minute range and emits them sorted by plate, sliced by the pagination, either to a
 * callback or into the returned list. queryParkingExceedCarDetail returns every matching record of
 * one plate from both tables, merged in enter-time order and annotated with window-clipped and
 * full durations. Both methods get the DAO, carpark id and config caches from the context held by
 * ServiceUtil.
 */
package com.brasavo.carpark.service.impl;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.CarparkCommonService;
import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.KeyValue;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * 通用服务实现。
 * 
 */
@Service("carparkCommonService")
public class CarparkCommonServiceImpl implements CarparkCommonService
{
	/**
	 * Per-plate accumulator used by queryParkingExceedCars. durationSec is the sum of clipped
	 * seconds over all matched records, and parkingTimes counts those records. in becomes true
	 * once any presence record is seen for the plate. Each string field keeps the last non-empty
	 * value read and defaults to "", so the output rows never hold null for them.
	 */
	private static class ParkingDurationA
	{
		private int			durationSec;
		private boolean		in;
		private int			parkingTimes;
		private String		passport_type_no	= "";
		private String		area_no				= "";
		private String		car_type_no			= "";
		private String		car_owner_name		= "";
		private String		car_owner_addr		= "";

		/**
		 * Created for the first record of a plate, so the count starts at 1 and later records only
		 * add to it.
		 */
		ParkingDurationA(int durationSec, boolean in)
		{
			this.durationSec = durationSec;
			this.in = in;
			this.parkingTimes = 1;
		}
	}

	/**
	 * Returns one row per plate, keyed by readable names and ordered by plate. When a callback is
	 * given, each row goes to callback.createSuccess and the returned list stays empty. The
	 * pagination, if given, receives the plate count, and its offset and limit choose which plates
	 * are emitted.
	 */
	@Override
	public List<Map<String, String>> queryParkingExceedCars(Date beginTime, Date endTime, Long beginMins, Long endMins,
			String plateNumber, boolean plateFuzzy, String araNo, String passTypeNo, String carTypeNo, String carOwnerName,
			String carOwnerAddress, Pagination pagination, ObjectCreateCallback<Map<String, String>> callback)
	{
		//必要的参数验证  
		List<Map<String, String>> rList;
		// A missing or non-increasing time window cannot match anything. The pagination is still
		// set to zero records so callers see consistent page data.
		if (beginTime == null || endTime == null || endTime.getTime() <= beginTime.getTime())
		{
			rList = new ArrayList<Map<String, String>>(0);
			if (pagination != null)
			{
				pagination.setRecordsCount(0);
				pagination.calculatePage();
			}
			return rList;
		}
		// A null or negative lower bound means no lower limit on duration.
		if (beginMins == null || beginMins.intValue() < 0)
		{
			beginMins = 0L;
		}
		// A null or negative upper bound becomes Integer.MAX_VALUE minutes. The conversion below
		// multiplies as long, so 60 times that value does not overflow.
		if (endMins == null || endMins.intValue() < 0)
		{
			endMins = (long) Integer.MAX_VALUE;
		}
		// An empty range cannot match any total. For example, 30 and 30 would need a duration
		// above 1800 s and at most 1800 s at the same time.
		if (beginMins.intValue() >= endMins.intValue())
		{
			List<Map<String, String>> emptyList = new ArrayList<Map<String, String>>(0);
			if (pagination != null)
			{
				pagination.setRecordsCount(0);
				pagination.calculatePage();
			}
			return emptyList;
		}
		//准备条件  
		final long beginSecs = beginMins * 60L;
		final long endSecs = endMins * 60L;
		final CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp = new SearchParam(daoService.getTableName(CarparkPassRecord.class));
		// Pass records are limited to this carpark and to a pass_time inside the window, so a stay
		// that began before beginTime still matches.
		sp.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
		sp.addGTE("pass_time", beginTime);
		sp.addLTE("pass_time", endTime);
		if (plateNumber != null && plateNumber.length() > 0)
		{
			if (plateFuzzy)
			{
				sp.addLike("pass_plate", plateNumber);
			}
			else
			{
				sp.addEQ("pass_plate", plateNumber);
			}
		}
		// With an area number, only that exact area is counted. Without one, only records with
		// area_level 1 are counted.
		if (araNo != null && araNo.length() > 0)
		{
			sp.addEQ("area_no", araNo);
		}
		else
		{
			sp.addEQ("area_level", 1);
		}
		if (passTypeNo != null && passTypeNo.length() > 0)
		{
			sp.addEQ("passport_type_no", passTypeNo);
		}
		if (carTypeNo != null && carTypeNo.length() > 0)
		{
			// For finished stays the car type filter uses the exit car type, while the presence
			// query below uses the enter car type.
			sp.addEQ("exit_car_type_no", carTypeNo);
		}

		// Only complete stays with both enter and exit times can give a duration here.
		sp.addNotEQ("enter_time", null);
		sp.addNotEQ("exit_time", null);

		//条件初始化  
		String idStr = "id";
		String pass_plateStr = "pass_plate";
		String enter_timeStr = "enter_time";
		String exit_timeStr = "exit_time";
		String passport_type_noStr = "passport_type_no";
		String exit_car_type_noStr = "exit_car_type_no";
		String carOwnerNameStr = "car_owner_name";
		String carOwnerAddressStr = "car_owner_addr";
		if (carOwnerName != null && carOwnerName.length() > 0)
		{
			sp.addLike(carOwnerNameStr, carOwnerName);
		}
		if (carOwnerAddress != null && carOwnerAddress.length() > 0)
		{
			sp.addLike(carOwnerAddressStr, carOwnerAddress);
		}
		// id must be among the fetched columns, because it drives the batching below.
		sp.setQueryFields(new String[]
		{ idStr, pass_plateStr, enter_timeStr, exit_timeStr, passport_type_noStr, exit_car_type_noStr, carOwnerNameStr,
				carOwnerAddressStr });
		// Ascending id order is what makes keyset paging correct: the largest id of one batch
		// becomes the lower bound of the next, so no row is read twice or skipped.
		sp.setOrder_by(idStr + " ASC");
		Pagination pg = new Pagination();
		int fetchSize = 2000;
		// keyset paging: each batch fetches rows with id greater than the last id seen
		Long gtId = 0L;
		// One KeyValue instance serves as the "id > gtId" condition. Its value is changed before
		// each batch instead of rebuilding the search, and the same instance is reused for the
		// presence query.
		final KeyValue<String, Object> gtIdKv = new KeyValue<String, Object>(idStr, gtId);
		if (sp.getPropertysGT() == null)
		{
			sp.setPropertysGT(new ArrayList<KeyValue<String, Object>>());
		}
		sp.getPropertysGT().add(gtIdKv);
		//查询  
		Map<String, ParkingDurationA> zMap = new HashMap<String, ParkingDurationA>();
		List<Map<String, Object>> queyHisList;
		do
		{
			// Every batch asks for page 1 with 2000 rows and no count query, since the position
			// comes from the id bound and not from a page number.
			pg.resetParameters();
			pg.setNeedQueryCount(false);
			pg.setGotoPage(1);
			pg.setPageSize(fetchSize);
			pg.setRecordsCount(fetchSize);
			gtIdKv.setValue(gtId);
			queyHisList = daoService.selectList(sp, pg);
			if (queyHisList == null || queyHisList.isEmpty())
			{
				break;
			}
			for (Map<String, Object> m : queyHisList)
			{
				// The cursor moves forward before invalid rows are skipped, so a batch made only
				// of skipped rows still advances the loop.
				gtId = (Long) m.get(idStr);
				long parkingLengthSec;
				Date tEnterTime = (Date) m.get(enter_timeStr);
				Date tExitTime = (Date) m.get(exit_timeStr);
				String tPlate = (String) m.get(pass_plateStr);
				if (tPlate == null || tPlate.length() <= 0 || tEnterTime == null || tExitTime == null
						|| !tExitTime.after(tEnterTime))
				{
					continue;
				}
				// Time before beginTime is not counted. For example, enter 08:00, window start
				// 09:00 and exit 10:30 give 5400 s, not 9000 s.
				if (tEnterTime.before(beginTime))
				{
					parkingLengthSec = TimeUnit.MILLISECONDS.toSeconds(tExitTime.getTime() - beginTime.getTime());
				}
				else
				{
					parkingLengthSec = TimeUnit.MILLISECONDS.toSeconds(tExitTime.getTime() - tEnterTime.getTime());
				}
				// Stays of the same plate add up. For example, stays of 1200 s and 2400 s give
				// durationSec 3600 and parkingTimes 2.
				ParkingDurationA tempDuration = zMap.get(tPlate);
				if (tempDuration == null)
				{
					tempDuration = new ParkingDurationA((int) parkingLengthSec, false);
					zMap.put(tPlate, tempDuration);
				}
				else
				{
					tempDuration.durationSec += (int) parkingLengthSec;
					tempDuration.parkingTimes++;
				}
				String passport_type_no = (String) m.get(passport_type_noStr);
				if (passport_type_no != null && passport_type_no.length() > 0)
				{
					tempDuration.passport_type_no = passport_type_no;
				}
				String car_type_no = (String) m.get(exit_car_type_noStr);
				if (car_type_no != null && car_type_no.length() > 0)
				{
					tempDuration.car_type_no = car_type_no;
				}
				// The area stored is the requested area, or Constants.NO_STR when none is given.
				// The output step later shows NO_STR as the whole-carpark label.
				if (araNo != null && araNo.length() > 0)
				{
					tempDuration.area_no = araNo;
				}
				else
				{
					tempDuration.area_no = Constants.NO_STR;
				}
				String car_owner_name = (String) m.get(carOwnerNameStr);
				if (car_owner_name != null && car_owner_name.length() > 0)
				{
					tempDuration.car_owner_name = car_owner_name;
				}
				String car_owner_addr = (String) m.get(carOwnerAddressStr);
				if (car_owner_addr != null && car_owner_addr.length() > 0)
				{
					tempDuration.car_owner_addr = car_owner_addr;
				}
			}
		}
		while (queyHisList.size() >= fetchSize);

		// Second phase: presence records whose exit_time is null are cars still parked. They are
		// counted when they entered no later than endTime.
		sp = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
		sp.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
		sp.addLTE("enter_time", endTime);
		sp.addEQ("exit_time", null);
		if (plateNumber != null && plateNumber.length() > 0)
		{
			if (plateFuzzy)
			{
				sp.addLike("enter_plate", plateNumber);
			}
			else
			{
				sp.addEQ("enter_plate", plateNumber);
			}
		}
		if (araNo != null && araNo.length() > 0)
		{
			sp.addEQ("area_no", araNo);
		}
		else
		{
			sp.addEQ("area_level", 1);
		}
		if (passTypeNo != null && passTypeNo.length() > 0)
		{
			sp.addEQ("passport_type_no", passTypeNo);
		}
		if (carTypeNo != null && carTypeNo.length() > 0)
		{
			sp.addEQ("enter_car_type_no", carTypeNo);
		}
		if (carOwnerName != null && carOwnerName.length() > 0)
		{
			sp.addLike(carOwnerNameStr, carOwnerName);
		}
		if (carOwnerAddress != null && carOwnerAddress.length() > 0)
		{
			sp.addLike(carOwnerAddressStr, carOwnerAddress);
		}
		sp.setOrder_by(idStr + " ASC");
		// The cursor is reset to 0 because the shared condition still holds the last id from the
		// pass-record phase.
		gtId = 0L;
		gtIdKv.setValue(gtId);
		if (sp.getPropertysGT() == null)
		{
			sp.setPropertysGT(new ArrayList<KeyValue<String, Object>>());
		}
		sp.getPropertysGT().add(gtIdKv);
		final String enterPlateStr = "enter_plate";
		final String enter_car_type_noStr = "enter_car_type_no";
		sp.setQueryFields(new String[]
		{ idStr, enterPlateStr, enter_timeStr, passport_type_noStr, enter_car_type_noStr, carOwnerNameStr,
				carOwnerAddressStr });
		do
		{
			pg.resetParameters();
			pg.setNeedQueryCount(false);
			pg.setGotoPage(1);
			pg.setPageSize(fetchSize);
			pg.setRecordsCount(fetchSize);
			gtIdKv.setValue(gtId);
			queyHisList = daoService.selectList(sp, pg);
			if (queyHisList == null || queyHisList.isEmpty())
			{
				break;
			}
			for (Map<String, Object> m : queyHisList)
			{
				gtId = (Long) m.get(idStr);
				long parkingLengthSec;
				Date tEnterTime = (Date) m.get(enter_timeStr);
				String tPlate = (String) m.get(enterPlateStr);
				// An open stay is treated as ending at endTime. For example, enter 09:30 with a
				// window of 09:00 to 11:00 gives 5400 s. Rows entering at or after endTime give no
				// positive time and are skipped.
				Date tExitTime = endTime;
				if (tPlate == null || tPlate.length() <= 0 || tEnterTime == null || !tEnterTime.before(tExitTime))
				{
					continue;
				}
				if (tEnterTime.before(beginTime))
				{
					parkingLengthSec = TimeUnit.MILLISECONDS.toSeconds(tExitTime.getTime() - beginTime.getTime());
				}
				else
				{
					parkingLengthSec = TimeUnit.MILLISECONDS.toSeconds(tExitTime.getTime() - tEnterTime.getTime());
				}
				ParkingDurationA tempDuration = zMap.get(tPlate);
				if (tempDuration == null)
				{
					tempDuration = new ParkingDurationA((int) parkingLengthSec, true);
					zMap.put(tPlate, tempDuration);
				}
				else
				{
					tempDuration.durationSec += (int) parkingLengthSec;
					tempDuration.parkingTimes++;
					// A plate with any open stay is marked as currently parked. Both
					// currentParking and carIn in the output come from this flag.
					tempDuration.in = true;
				}
				String passport_type_no = (String) m.get(passport_type_noStr);
				if (passport_type_no != null && passport_type_no.length() > 0)
				{
					tempDuration.passport_type_no = passport_type_no;
				}
				String car_type_no = (String) m.get(enter_car_type_noStr);
				if (car_type_no != null && car_type_no.length() > 0)
				{
					tempDuration.car_type_no = car_type_no;
				}
				if (araNo != null && araNo.length() > 0)
				{
					tempDuration.area_no = araNo;
				}
				else
				{
					tempDuration.area_no = Constants.NO_STR;
				}
				String car_owner_name = (String) m.get(carOwnerNameStr);
				if (car_owner_name != null && car_owner_name.length() > 0)
				{
					tempDuration.car_owner_name = car_owner_name;
				}
				String car_owner_addr = (String) m.get(carOwnerAddressStr);
				if (car_owner_addr != null && car_owner_addr.length() > 0)
				{
					tempDuration.car_owner_addr = car_owner_addr;
				}
			}
		}
		while (queyHisList.size() >= fetchSize);

		//筛选  
		final Map<String, ParkingDurationA> plateMap = new TreeMap<String, ParkingDurationA>();
		if (zMap != null && !zMap.isEmpty())
		{
			Iterator<Map.Entry<String, ParkingDurationA>> it = zMap.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String, ParkingDurationA> entry = it.next();
				// The lower bound is strict and the upper bound is inclusive. With 60 to 120
				// minutes, a total of 3600 s is excluded and 7200 s is included.
				if (entry.getValue().durationSec > beginSecs && entry.getValue().durationSec <= endSecs)
				{
					plateMap.put(entry.getKey(), entry.getValue());
				}
			}
		}
		// Releases the unfiltered map before the output rows are built.
		zMap = null;
		if (plateMap.isEmpty())
		{
			rList = new ArrayList<Map<String, String>>(0);
			if (pagination != null)
			{
				pagination.setRecordsCount(0);
				pagination.calculatePage();
			}
			return rList;
		}
		// Without pagination every filtered plate is emitted. With it, the offset and limit come
		// from Pagination after the total is set.
		int length = plateMap.size();
		int offset = 0;
		if (pagination != null)
		{
			pagination.setRecordsCount(plateMap.size());
			pagination.calculatePage();
			length = pagination.getLimitCount();
			offset = pagination.getOffset();
		}
		// When pagination leaves nothing to return, the record count is reset to zero, as on the
		// other empty paths.
		if (length < 1)
		{
			rList = new ArrayList<Map<String, String>>(0);
			if (pagination != null)
			{
				pagination.setRecordsCount(0);
				pagination.calculatePage();
			}
			return rList;
		}
		// When rows are streamed to the callback the list stays empty, so no capacity is reserved.
		rList = new ArrayList<Map<String, String>>(callback == null ? length : 0);
		int beginIndex = 0;
		final String str_plateNumber = "plateNumber";
		final String str_parkingTimes = "parkingTimes";
		final String str_parkingDuration = "parkingDuration";
		final String str_parkingDurationDes = "parkingDurationDes";
		final String str_parkingAraNo = "parkingAraNo";
		final String str_parkingAraName = "parkingAraName";
		final String str_currentParking = "currentParking";
		final String str_passportTypeNo = "passportTypeNo";
		final String str_passportTypeName = "passportTypeName";
		final String str_carTypeNo = "carTypeNo";
		final String str_carTypeName = "carTypeName";
		final String str_carIn = "carIn";
		final String str_carOwnerNameStr = "carOwnerName";
		final String str_carOwnerAddrStr = "carOwnerAddr";
		Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
		Map<String, CarparkPassportType> passTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
				.getPassportTypeMap();
		Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
		final String ParkingX = "车场";
		Map<String, String> rDataMap;
		for (Map.Entry<String, ParkingDurationA> entry : plateMap.entrySet())
		{
			// Skips the first offset plates in sorted order. For example, offset 20 with limit 10
			// emits plates 21 to 30.
			if (beginIndex++ < offset)
			{
				continue;
			}
			rDataMap = new LinkedHashMap<String, String>();
			rDataMap.put(str_plateNumber, entry.getKey());
			rDataMap.put(str_parkingTimes, String.valueOf(entry.getValue().parkingTimes));
			rDataMap.put(str_parkingDuration, String.valueOf(entry.getValue().durationSec));
			rDataMap.put(str_parkingDurationDes, appService.getTimeLenSecDes(entry.getValue().durationSec));
			rDataMap.put(str_parkingAraNo, entry.getValue().area_no);
			// The area name is "" when there is no area and the ParkingX label for NO_STR.
			// Otherwise it is looked up in the cached area map, and an unknown number gives "".
			if (entry.getValue().area_no == null || entry.getValue().area_no.length() <= 0)
			{
				rDataMap.put(str_parkingAraName, "");
			}
			else if (Constants.NO_STR.equals(entry.getValue().area_no))
			{
				rDataMap.put(str_parkingAraName, ParkingX);
			}
			else
			{
				CarparkArea ara = areaMap.get(entry.getValue().area_no);
				rDataMap.put(str_parkingAraName, ara == null ? "" : ara.getArea_name());
			}
			rDataMap.put(str_currentParking, entry.getValue().in ? Constants.YES_STR : Constants.NO_STR);
			rDataMap.put(str_passportTypeNo, entry.getValue().passport_type_no);
			// Passport and car type names are resolved the same way, through cached maps, with ""
			// for empty or unknown numbers.
			if (entry.getValue().passport_type_no == null || entry.getValue().passport_type_no.length() <= 0)
			{
				rDataMap.put(str_passportTypeName, "");
			}
			else
			{
				CarparkPassportType pt = passTypeMap.get(entry.getValue().passport_type_no);
				rDataMap.put(str_passportTypeName, pt == null ? "" : pt.getPassport_type_name());
			}
			rDataMap.put(str_carTypeNo, entry.getValue().car_type_no);
			if (entry.getValue().car_type_no == null || entry.getValue().car_type_no.length() <= 0)
			{
				rDataMap.put(str_carTypeName, "");
			}
			else
			{
				CarparkCarType pt = carTypeMap.get(entry.getValue().car_type_no);
				rDataMap.put(str_carTypeName, pt == null ? "" : pt.getCar_type_name());
			}
			rDataMap.put(str_carIn, entry.getValue().in ? Constants.YES_STR : Constants.NO_STR);
			rDataMap.put(str_carOwnerNameStr, entry.getValue().car_owner_name);
			rDataMap.put(str_carOwnerAddrStr, entry.getValue().car_owner_addr);
			if (callback != null)
			{
				callback.createSuccess(rDataMap);
			}
			else
			{
				rList.add(rDataMap);
			}
			// Stops once the page limit is used up.
			if (--length <= 0)
			{
				break;
			}
		}

		return rList;
	}

	/**
	 * Returns each record of one exact plate within the window, from both tables, ordered by enter
	 * time. Each row gains the keys q_parkingDuration and q_parkingDurationDes for time inside the
	 * window, and parkingDuration and parkingDurationDes for the full stay. Any missing time or
	 * plate returns an empty list.
	 */
	@Override
	public List<Map<String, Object>> queryParkingExceedCarDetail(Date beginTime, Date endTime, String plateNumber,
			String araNo, boolean querySubArea)
	{
		List<Map<String, Object>> rList;
		if (beginTime == null || endTime == null || endTime.getTime() <= beginTime.getTime()
				|| plateNumber == null || plateNumber.length() == 0)
		{
			rList = new ArrayList<Map<String, Object>>(0);
			return rList;
		}
		final CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp = new SearchParam(daoService.getTableName(CarparkPassRecord.class));
		sp.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
		sp.addGTE("pass_time", beginTime);
		sp.addLTE("pass_time", endTime);
		sp.addEQ("pass_plate", plateNumber);
		// With an area and querySubArea, the sub-areas from the config cache are included, or just
		// the area when it has none. Without an area, querySubArea drops the area condition
		// entirely, and otherwise only area_level 1 is used.
		if (araNo != null && araNo.length() > 0)
		{
			if (querySubArea)
			{
				List<String> subList = ServiceUtil.getServiceContext().getDBConfigCache().getAllSbuArea(araNo);
				if (subList == null || subList.isEmpty())
				{
					sp.addEQ("area_no", araNo);
				}
				else
				{
					sp.addIN("area_no", araNo);
					sp.addINList("area_no", subList);
				}
			}
			else
			{
				sp.addEQ("area_no", araNo);
			}
		}
		else
		{
			if (!querySubArea)
			{
				sp.addEQ("area_level", 1);
			}
		}
		sp.addNotEQ("enter_time", null);
		sp.addNotEQ("exit_time", null);
		// All pass records are read in one query with no pagination. The final order comes from
		// the priority queue, not from this sort.
		sp.setOrder_by("exit_time");
		String idStr = "id";
		String pass_plateStr = "pass_plate";
		String enter_timeStr = "enter_time";
		String exit_timeStr = "exit_time";
		String passport_type_nameStr = "passport_type_name";
		String area_nameStr = "area_name";
		sp.setQueryFields(new String[]
		{ idStr, pass_plateStr, enter_timeStr, exit_timeStr, area_nameStr, passport_type_nameStr,
				"exit_car_type_name AS car_type_name", "enter_car_pic", "enter_plate_pic", "exit_car_pic",
				"exit_plate_pic" });
		List<Map<String, Object>> queyHisList = daoService.selectList(sp, null);

		final String enterPlateStr = "enter_plate";
		sp = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
		sp.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
		sp.addLTE("enter_time", endTime);
		sp.addEQ(enterPlateStr, plateNumber);
		if (araNo != null && araNo.length() > 0)
		{
			if (querySubArea)
			{
				List<String> subList = ServiceUtil.getServiceContext().getDBConfigCache().getAllSbuArea(araNo);
				if (subList == null || subList.isEmpty())
				{
					sp.addEQ("area_no", araNo);
				}
				else
				{
					sp.addIN("area_no", araNo);
					sp.addINList("area_no", subList);
				}
			}
			else
			{
				sp.addEQ("area_no", araNo);
			}
		}
		else
		{
			if (!querySubArea)
			{
				sp.addEQ("area_level", 1);
			}
		}
		sp.addNotEQ("enter_time", null);
		sp.addEQ("exit_time", null);
		sp.setOrder_by("enter_time");
		// Presence columns are aliased to pass_plate and car_type_name so that rows from both
		// tables share keys. The loop below reads pass_plate for both lists.
		sp.setQueryFields(new String[]
		{ idStr, "enter_plate AS pass_plate", enter_timeStr, exit_timeStr, area_nameStr, passport_type_nameStr,
				"enter_car_type_name AS car_type_name", "enter_car_pic", "enter_plate_pic", "exit_car_pic",
				"exit_plate_pic" });
		List<Map<String, Object>> queypList = daoService.selectList(sp, null);

		int totoalSize = (queyHisList == null ? 0 : queyHisList.size()) + (queypList == null ? 0 : queypList.size());
		// The empty case must return early, because a PriorityQueue rejects an initial capacity
		// below 1.
		if (totoalSize <= 0)
		{
			rList = new ArrayList<Map<String, Object>>(0);
			return rList;
		}
		final String str_parkingDuration = "parkingDuration";
		final String str_parkingDurationDes = "parkingDurationDes";
		final String str_q_parkingDuration = "q_parkingDuration";
		final String str_q_parkingDurationDes = "q_parkingDurationDes";
		// Orders rows by enter_time. Rows without an enter_time are skipped before offer, so the
		// comparator never receives null.
		PriorityQueue<Map<String, Object>> queue = new PriorityQueue<Map<String, Object>>(totoalSize,
				new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> o1, Map<String, Object> o2) {
						return ((Date) o1.get("enter_time")).compareTo((Date) o2.get("enter_time"));
					}
		});
		ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
		if (queyHisList != null && !queyHisList.isEmpty())
		{
			Date tEnterTime;
			Date tExitTime;
			String tPlate;
			int parkingLengthSec;
			for (Map<String, Object> m : queyHisList)
			{
				tEnterTime = (Date) m.get("enter_time");
				tExitTime = (Date) m.get(exit_timeStr);
				tPlate = (String) m.get(pass_plateStr);
				if (tPlate == null || tPlate.length() <= 0 || tEnterTime == null || tExitTime == null
						|| !tExitTime.after(tEnterTime))
				{
					continue;
				}
				queue.offer(m);
				if (tEnterTime.before(beginTime))
				{
					parkingLengthSec = (int) TimeUnit.MILLISECONDS.toSeconds(tExitTime.getTime() - beginTime.getTime());
				}
				else
				{
					parkingLengthSec = (int) TimeUnit.MILLISECONDS.toSeconds(tExitTime.getTime() - tEnterTime.getTime());
				}
				// Window-clipped and full durations differ only for stays that began before
				// beginTime. For example, enter 08:00, begin 09:00 and exit 10:00 give 3600 s
				// clipped and 7200 s full.
				m.put(str_q_parkingDuration, parkingLengthSec);
				m.put(str_q_parkingDurationDes, appService.getTimeLenSecDes(parkingLengthSec));
				parkingLengthSec = (int) TimeUnit.MILLISECONDS.toSeconds(tExitTime.getTime() - tEnterTime.getTime());
				m.put(str_parkingDuration, parkingLengthSec);
				m.put(str_parkingDurationDes, appService.getTimeLenSecDes(parkingLengthSec));
			}
		}
		if (queypList != null && !queypList.isEmpty())
		{
			Date tEnterTime;
			String tPlate;
			int parkingLengthSec;
			// For cars still parked, the clipped duration ends at endTime, but the full duration
			// runs up to the current time from ServiceUtil.getNow.
			Date now = ServiceUtil.getNow();
			for (Map<String, Object> m : queypList)
			{
				tEnterTime = (Date) m.get("enter_time");
				tPlate = (String) m.get(pass_plateStr);
				Date tExitTime = endTime;
				if (tPlate == null || tPlate.length() <= 0 || tEnterTime == null)
				{
					continue;
				}
				queue.offer(m);
				if (tEnterTime.before(beginTime))
				{
					parkingLengthSec = (int) TimeUnit.MILLISECONDS.toSeconds(tExitTime.getTime() - beginTime.getTime());
				}
				else
				{
					parkingLengthSec = (int) TimeUnit.MILLISECONDS.toSeconds(tExitTime.getTime() - tEnterTime.getTime());
				}
				m.put(str_q_parkingDuration, parkingLengthSec);
				m.put(str_q_parkingDurationDes, appService.getTimeLenSecDes(parkingLengthSec));
				parkingLengthSec = (int) TimeUnit.MILLISECONDS.toSeconds(now.getTime() - tEnterTime.getTime());
				m.put(str_parkingDuration, parkingLengthSec);
				m.put(str_parkingDurationDes, appService.getTimeLenSecDes(parkingLengthSec));
			}
		}

		rList = new ArrayList<Map<String, Object>>(queue.size());
		Map<String, Object> m;
		// Polling yields rows in ascending enter-time order. Iterating the queue directly would
		// not give sorted order.
		while ((m = queue.poll()) != null)
		{
			rList.add(m);
		}
		return rList;
	}
}
