/*
 * Keeps an in-memory count of the cars now in the car park and answers total, used and
 * remaining-space queries from it, together with the configured area tree and space-type
 * definitions. Each run of the job rebuilds the count table from presence records that have
 * entered but not exited. It can leave out temporary-pass cars parked longer than a configured
 * number of days. It then asks the display service to show remaining space, restarts at most one
 * parking-full entry per entry area and raises a refresh event. Queries use string keys: "t-…" for
 * used counts and "r-…" for a total/used/remaining record, while manual corrections from
 * adjustRemainSpace live in a separate map that survives rebuilds.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkSpaceTypeDefine;
import com.brasavo.carpark.event.app.ParkingFullReStartSessionEvent;
import com.brasavo.carpark.event.app.ParkingSpaceRefreshEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.PassParkingFullFilter;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.vo.ParingSpaceVo;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParkingSpace extends JobTask{

	/**
	 * Created eagerly when the class loads, and this field is never reassigned, so getInstance
	 * hands every caller the same object.
	 */
	private static ParkingSpace instance = new ParkingSpace();
	
	public static ParkingSpace getInstance(){
		return instance;
	}
	
	/**
	 * Used-space counts keyed by "a_<area>", "a_<area>-b_<pass type>", "a_<area>-c_<car type>" and
	 * "a_<area>-b_<pass type>-c_<car type>". doRefresh builds a replacement in a local map and
	 * assigns it here in one step, so a getter reads either the old table or the new one, never a
	 * half-filled one.
	 */
	private Map<String,Integer> spaceCache = new HashMap<String,Integer>();
	
	/**
	 * 人工调整余位的修正值（加到已用车位上），key为"<区域>-<车位类型>"，车位类型为空时是区域直属车位。
	 * refresh()重新统计时修正值保留，调整后的余位随车辆进出继续增减。
	 */
	private Map<String,Integer> spaceAdjustMap = new ConcurrentHashMap<String,Integer>();
	
	/**
	 * Triggers the same work as the scheduled job on demand through the inherited run(); doRun
	 * below is the step that rebuilds the cache.
	 */
	public void refresh(){
		run();
	}
	
	protected void doRefresh(){
		// Built locally and swapped into spaceCache only at the end, so queries arriving during
		// the rebuild still see the previous counts.
		Map<String,Integer> spaceCache0 = new HashMap<String,Integer>();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		DBConfigCache dbConfigCache = ServiceUtil.getServiceContext().getDBConfigCache();
		
		SearchParam searchParam = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
		// One row per (area, pass type, car type) group, with the number of records in that group
		// as "count".
		searchParam.setQueryFields(new String[]{"count(id) AS count","area_no","passport_type_no","enter_car_type_no"});
		searchParam.addEQ("carpark_id",ServiceUtil.getServiceContext().getCarparkId());
		searchParam.addEQ("project_id",ServiceUtil.getServiceContext().getProjectId());
		// A record counts as occupying a space only while it has an entry time and no exit time.
		searchParam.setWhereString(" AND enter_time IS NOT NULL AND exit_time IS NULL");
		searchParam.setGroup_by("area_no, passport_type_no, enter_car_type_no");
		
		List<Map<String,Object>> list = commonDaoService.selectList(searchParam, null);
		
		//预扣车位。
		String value;
		// Number of days after which a temporary car that is still inside stops counting as used.
		// An empty, missing or unparsable setting leaves this at 0, which turns the deduction off.
		int takeTime = 0;
		value = dbConfigCache.getCarparkStrategyValue("TEMP_SPACE_TAKE_DAYS");
		if(value == null || value.length() == 0){
			value = "0";
		}
		try{
			takeTime = Integer.parseInt(value);
		}catch(Exception ex){}
		
		// The temporary pass type is the first entry in the pass-type map whose
		// passport_type_number is 0. If none exists, no deduction is made.
		String tempPassportTypeNo = null;
		Iterator<Map.Entry<String,CarparkPassportType>> eIt = dbConfigCache.getPassportTypeMap().entrySet().iterator();
		while(eIt.hasNext()){
			Map.Entry<String,CarparkPassportType> e = eIt.next();
			CarparkPassportType passportType = e.getValue();
			if(passportType.getPassport_type_number().intValue() == 0){
				tempPassportTypeNo = e.getKey();
				break;
			}
		}
		
		List<Map<String,Object>> list0 = null;
		
		// The second query runs only when the deduction is on, a temporary pass type exists and
		// there are cars inside.
		if(takeTime > 0 && tempPassportTypeNo != null && list != null && !list.isEmpty()){
			Calendar cl = Calendar.getInstance();
			// Cutoff is now minus takeTime days; with takeTime 3, a temporary car that entered
			// more than three days ago and has not left falls in this count.
			cl.add(Calendar.DAY_OF_MONTH, 0 - takeTime);
			searchParam = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
			searchParam.setQueryFields(new String[]{"count(id) AS count","area_no","enter_car_type_no"});
			searchParam.addEQ("carpark_id",ServiceUtil.getServiceContext().getCarparkId());
			searchParam.addEQ("project_id",ServiceUtil.getServiceContext().getProjectId());
			searchParam.addEQ("passport_type_no",tempPassportTypeNo);
			searchParam.addLT("enter_time",new Timestamp(cl.getTimeInMillis()));
			searchParam.setWhereString(" AND exit_time IS NULL");
			// Grouped only by area and car type, because the pass type is already fixed to the
			// temporary one, so each row lines up with one temporary-pass row of the first query.
			searchParam.setGroup_by("area_no, enter_car_type_no");
			
			list0 = commonDaoService.selectList(searchParam, null);
		}
		
		if(list != null && !list.isEmpty()){
			for(Map<String,Object> vmap : list){
				
				// Only rows of the temporary pass type are reduced. Other pass types keep their
				// full count.
				if(list0 != null && !list0.isEmpty() && tempPassportTypeNo != null && tempPassportTypeNo.equals(vmap.get("passport_type_no"))){
					//入场时间超过预扣天数的临时车记录不计入已用车位。
					Long count0 = null;
					for(Map<String,Object> xmap:list0){
						// Matches on both area and car type; a row with a null area or car type in
						// the second query is never used.
						if(xmap.get("area_no") != null && xmap.get("area_no").equals(vmap.get("area_no")) && xmap.get("enter_car_type_no") != null && xmap.get("enter_car_type_no").equals(vmap.get("enter_car_type_no"))){
							count0 = (Long)xmap.get("count");							
							break;
						}
					}
					
					// Example: 8 temporary cars of car type C in area A, 3 of them older than the
					// cutoff, leaves a count of 5. The result is clamped at 0 if the old-car count
					// is larger.
					if(count0 != null){
						Long count = (Long)vmap.get("count");
						if(count != null){
							long x = count - count0;
							if(x < 0){
								x = 0;
							}
							vmap.put("count",x);
						}
					}
				}
				
				// Four keys per row. The area, area+pass and area+car keys add up across rows,
				// because several rows share them. The full three-part key is unique per row, so
				// it is set directly.
				String keyArea = new StringBuilder("a_").append(vmap.get("area_no")).toString();
				String keyPassportType = new StringBuilder(keyArea).append("-b_").append(vmap.get("passport_type_no")).toString();
				String keyCarType = new StringBuilder(keyArea).append("-c_").append(vmap.get("enter_car_type_no")).toString();
				String keyPassportTypeCarType = new StringBuilder(keyPassportType).append("-c_").append(vmap.get("enter_car_type_no")).toString();
				
				// Example: rows (A, P1, C, 3) and (A, P2, C, 2) give a_A=5, a_A-b_P1=3,
				// a_A-b_P2=2, a_A-c_C=5, a_A-b_P1-c_C=3 and a_A-b_P2-c_C=2.
				Long count = (Long)vmap.get("count");
				if(count != null){
					if(count < 0){
						count = 0l;
					}
					Integer sum = spaceCache0.get(keyArea);
					if(sum == null){
						sum = count.intValue();
					}else{
						sum = sum.intValue() + count.intValue();
					}
					spaceCache0.put(keyArea, sum);
					
					sum = spaceCache0.get(keyPassportType);
					if(sum == null){
						sum = count.intValue();
					}else{
						sum = sum.intValue() + count.intValue();
					}
					spaceCache0.put(keyPassportType, sum);
					
					sum = spaceCache0.get(keyCarType);
					if(sum == null){
						sum = count.intValue();
					}else{
						sum = sum.intValue() + count.intValue();
					}
					spaceCache0.put(keyCarType, sum);
					
					spaceCache0.put(keyPassportTypeCarType, count.intValue());
				}
				
			}
		}
		// Manual adjustments are not touched here, so a correction stays in force across rebuilds
		// and the adjusted remaining space keeps moving as cars enter and leave.
		spaceCache = spaceCache0;
	}
	
	//把区域（车位类型）的余位调整为remainSpace。
	public synchronized void adjustRemainSpace(String areaNo, String spaceTypeNo, int remainSpace){
		// A null space type means the area's own direct spaces, and that is read through the
		// "r-as_" key; otherwise it is read through "r-a_<area>-s_<type>".
		if(spaceTypeNo == null){
			spaceTypeNo = "";
		}
		String key = new StringBuilder(areaNo).append("-").append(spaceTypeNo).toString();
		// The old correction is removed before reading, so vo reports the unadjusted used count.
		// Example: total 100, unadjusted used 30, wanted remaining 50 gives a stored correction of
		// 100-50-30 = 20, and the next read shows used 50 and remaining 50.
		spaceAdjustMap.remove(key);
		String infoKey = spaceTypeNo.length() == 0 ? "r-as_" + areaNo : "r-a_" + areaNo + "-s_" + spaceTypeNo;
		ParingSpaceVo vo = getRemainSpaceInfo(infoKey);
		spaceAdjustMap.put(key, vo.getTotal() - remainSpace - vo.getTook());
	}
	
	private int getSpaceAdjust(String areaNo, String spaceTypeNo){
		// Key is "<area>-<space type>", with "" for the area's direct spaces, matching what
		// adjustRemainSpace stores. It returns 0 when no correction was set.
		Integer adjust = spaceAdjustMap.get(new StringBuilder(areaNo).append("-").append(spaceTypeNo).toString());
		return adjust == null ? 0 : adjust.intValue();
	}
	
	/**
	 * Returns the live table itself, not a copy, and the reference changes on every rebuild, so
	 * callers holding it keep an older snapshot.
	 */
	public Map<String,Integer> getLocalSpaceTookCache(){
		return spaceCache;
	}
	
	//获取cache。
	public Map<String,Integer> getSpaceTookCache(){
		// Delegates to getLocalSpaceTookCache and returns the same map.
		return getLocalSpaceTookCache();
	}
	
	//计算总车位。
	public int getToatalSpace(String areaNo){
		// For an area with children, the total is the positive quantities of the area and every
		// descendant added together. For a leaf area it is its configured quantity, or 0 when
		// unset. Unknown areas give 0.
		Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
		if(areaMap != null){
			CarparkArea area = areaMap.get(areaNo);
			if(area != null){
				List<CarparkArea> cls = area.getChildren();
				if(cls != null && !cls.isEmpty()){
					
					//查询子区域的总车位。
					int[] count = new int[1];
					
					//添加子区域的车位。
					addAreaSpaceCount(area,count);
					
					return count[0];
				}else{
					//直接读取配置来决定这个区域的车位数。
					return area.getSpace_quantities() == null ? 0 : area.getSpace_quantities();
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Depth-first walk that adds each positive space_quantities into count[0]. The one-element
	 * array lets every recursive call add to the same total.
	 */
	private void addAreaSpaceCount(CarparkArea area, int[] count){
		
		if(area == null){
			return;
		}
		
		if(area.getSpace_quantities() != null && area.getSpace_quantities().intValue() > 0){
			count[0] += area.getSpace_quantities();
		}
		
		List<CarparkArea> cls = area.getChildren();
		
		if(cls != null && !cls.isEmpty()){
			for(CarparkArea c : cls){
				addAreaSpaceCount(c,count);
			}
		}
	}
	
	//已用车位。
	public int getTookSpace(String areaNo){
		//在线车辆中对应的区域的数量。
		Integer cached = spaceCache.get(new StringBuilder("a_").append(areaNo).toString());
		// Reads the "a_<area>" group total from the last rebuild, which includes every pass and
		// car type; an area with no cars inside has no key and gives 0.
		if(cached == null){
			//缓存中没有。
			return 0;
		}
		
		int result = cached;
		
		if(result < 0){
			//不会小于0。
			result = 0;
		}
		
		return result;
	}
	
	/**
	 * Appends every descendant area number in pre-order (child, then that child's own children) by
	 * recursion.
	 */
	private void addSubAreaNo(List<CarparkArea> children, Collection<String> areaNoList){
		if(children != null && ! children.isEmpty()){
			for(CarparkArea area : children){
				areaNoList.add(area.getArea_no());
				addSubAreaNo(area.getChildren(), areaNoList);
			}
		}
	}
	
	//查找能停放该通行证、车型的车位类型，返回车位类型编号及其在区域内的车位总数。
	public KeyValueEntry<String,Integer> getSpaceTypeAndCount(String areaNo, String passportTypeNo, String carTypeNo, boolean needAddSubArea){
		// Returns null when there is no area, when both the pass and car type are empty, or when
		// no space types are defined.
		if(areaNo == null || areaNo.length() == 0){
			return null;
		}
		
		if((passportTypeNo == null || passportTypeNo.length() == 0) && (carTypeNo == null || carTypeNo.length() == 0)){
			return null;
		}
		
		List<CarparkSpaceTypeDefine> defineList = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeDefineList();
		if(defineList == null || defineList.isEmpty()){
			return null;
		}
		
		if(passportTypeNo == null){
			passportTypeNo = "";
		}
		
		if(carTypeNo == null){
			carTypeNo = "";
		}
		
		// The area list holds the area itself, plus all its descendants when needAddSubArea is
		// set, so a space type's count covers the whole subtree.
		List<String> areaList = new LinkedList<String>();
		areaList.add(areaNo);
		
		if(needAddSubArea){
				Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
				if(areaMap != null){
					CarparkArea area = areaMap.get(areaNo);
					if(area != null){
						addSubAreaNo(area.getChildren(), areaList);
					}
				}
		}
		
		// Three buckets keep the best candidate of each kind: entry1 for definitions matching both
		// pass and car type, entry2 for pass-type-only definitions, and entry3 for car-type-only
		// definitions.
		KeyValueEntry<CarparkSpaceTypeDefine,Integer> entry1 = new KeyValueEntry<CarparkSpaceTypeDefine,Integer>();
		KeyValueEntry<CarparkSpaceTypeDefine,Integer> entry2 = new KeyValueEntry<CarparkSpaceTypeDefine,Integer>();
		KeyValueEntry<CarparkSpaceTypeDefine,Integer> entry3 = new KeyValueEntry<CarparkSpaceTypeDefine,Integer>();
		
		String aNo;
		// A definition qualifies if either its pass type or its car type matches; one that matches
		// the pass type but names a different car type fits none of the buckets below.
		for(CarparkSpaceTypeDefine d:defineList){
			if((passportTypeNo.length() > 0 && passportTypeNo.equals(d.getPassport_type_no())) || (carTypeNo.length() > 0 && carTypeNo.equals(d.getCar_type_no()))){
				//车位能支持这个通行证、车型。
				int count = 0;
				for(Iterator<String> it = areaList.iterator(); it.hasNext(); ){
					aNo = it.next();
					int count0 = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceQuantity(d.getSpace_type_no(), aNo);
					// Space types with no positive quantity in the listed areas end with count 0
					// and are skipped entirely.
					if(count0 > 0){
						count += count0;
					}
				}
				
				if(count > 0){
					// Within a bucket the definition with the fewest spaces wins. The strict
					// comparison keeps the first one found on a tie.
					if(passportTypeNo.length() > 0 && passportTypeNo.equals(d.getPassport_type_no()) && carTypeNo.length() > 0 && carTypeNo.equals(d.getCar_type_no())){
						//通行证、车型都能支持。
						if(entry1.getKey() == null){
							entry1.setKey(d);
							entry1.setValue(count);
						}else if(entry1.getValue() > count){
							entry1.setKey(d);
							entry1.setValue(count);
						}
					}
					if(passportTypeNo.length() > 0 && passportTypeNo.equals(d.getPassport_type_no()) && (d.getCar_type_no() == null || d.getCar_type_no().length() == 0)){
						//按通行证。
						if(entry2.getKey() == null){
							entry2.setKey(d);entry2.setValue(count);
						}else if(entry2.getValue() > count){
							entry2.setKey(d);entry2.setValue(count);
						}
					}
					if(carTypeNo.length() > 0 && carTypeNo.equals(d.getCar_type_no()) && (d.getPassport_type_no() == null || d.getPassport_type_no().length() == 0)){
						//按车型。
						if(entry3.getKey() == null){
							entry3.setKey(d);entry3.setValue(count);
						}else if(entry3.getValue() > count){
							entry3.setKey(d);entry3.setValue(count);
						}
					}
				}
			}
		}
		
		// Across buckets the smallest count wins again, and ties go to entry1, then entry2, then
		// entry3. Example: pass P and car C, with define X (P,C) at 10 spaces and Y (P, no car) at
		// 5, picks Y with 5.
		KeyValueEntry<CarparkSpaceTypeDefine,Integer> entry = null;
		if(entry1.getKey() != null){
			entry = entry1;
		}
		if(entry2.getKey() != null){
			if(entry == null){
				entry = entry2;
			}else if(entry.getValue() > entry2.getValue()){
				entry = entry2;
			}
		}
		if(entry3.getKey() != null){
			if(entry == null){
				entry = entry3;
			}else if(entry.getValue() > entry3.getValue()){
				entry = entry3;
			}
		}
		
		if(entry == null || entry.getKey() == null || entry.getValue() == null){
			return null;
		}
		
		KeyValueEntry<String,Integer> result = new KeyValueEntry<String,Integer>(entry.getKey().getSpace_type_no(), entry.getValue());
		return result;
	}
	
	/**
	 * Answers used-space keys "t-a_<area>", "t-as_<area>", "t-a_<area>-d_<space type>",
	 * "t-a_<area>-b_<pass type>" and "t-a_<area>-c_<car type>". Any other key, or a number
	 * containing "-" that changes the part count, gives 0.
	 */
	public int getTookSpaceCount(String key){
		if(key == null || ! key.startsWith("t-")){
			return 0;
		}
		String v = key.substring(2);
		String[] vs = v.split("-");
		if(vs.length == 2){
			if(vs[0].startsWith("a_")){
				String areaNo = vs[0].substring(2);
				// Each definition of this space type adds the used count for its mode (pass+car,
				// pass only or car only). Definitions with both fields empty add nothing.
				if(vs[1].startsWith("d_")){
					//某个区域的某车位类型的已用车位。
					Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();;
					CarparkArea area = areaMap.get(areaNo);
					
					int count1 = 0;
					int count2 = 0;
					
					if(area != null){
						String spaceTypeNo = vs[1].substring(2);
						List<CarparkSpaceTypeDefine> dfilei = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeDefineList();
						if(dfilei != null && !dfilei.isEmpty()){
							for(CarparkSpaceTypeDefine d : dfilei){
								if(spaceTypeNo.equals(d.getSpace_type_no())){
									//车位能支持这个通行证、车型。
									
									if(d.getPassport_type_no() != null && d.getPassport_type_no().length() > 0  && d.getCar_type_no() != null && d.getCar_type_no().length() > 0){
										//通行证、车型都能支持。
										count1 += getTookSpace(area.getArea_no(), d.getPassport_type_no(), d.getCar_type_no());
									}else if(d.getPassport_type_no() != null && d.getPassport_type_no().length() > 0 && (d.getCar_type_no() == null || d.getCar_type_no().length() == 0)){
										//按通行证。
										count1 += getTookSpaceByPassportType(area.getArea_no(), d.getPassport_type_no());
									}else if((d.getPassport_type_no() == null || d.getPassport_type_no().length() == 0) && d.getCar_type_no() != null && d.getCar_type_no().length() > 0){
										//按车型。
										count1 += getTookSpaceByCarType(area.getArea_no(), d.getCar_type_no());
									}
									
									//子区域如果有，也要计算进来。
									if(area.getChildren() != null){
										// Only direct children are summed here, not deeper
										// descendants.
										for(CarparkArea s : area.getChildren()){
											if(d.getPassport_type_no() != null && d.getPassport_type_no().length() > 0  && d.getCar_type_no() != null && d.getCar_type_no().length() > 0){
												//通行证、车型都能支持。
												count2 += getTookSpace(s.getArea_no(), d.getPassport_type_no(), d.getCar_type_no());
											}else if(d.getPassport_type_no() != null && d.getPassport_type_no().length() > 0 && (d.getCar_type_no() == null || d.getCar_type_no().length() == 0)){
												//按通行证。
												count2 += getTookSpaceByPassportType(s.getArea_no(), d.getPassport_type_no());
											}else if((d.getPassport_type_no() == null || d.getPassport_type_no().length() == 0) && d.getCar_type_no() != null && d.getCar_type_no().length() > 0){
												//按车型。
												count2 += getTookSpaceByCarType(s.getArea_no(), d.getCar_type_no());
											}
										}
									}
								}
							}
						}
					}
					
					// The area's count minus its children's leaves the cars in the area's own
					// spaces. Example: area 12, children 5 and 4 gives 3; a negative difference
					// gives 0.
					if(count1 > count2){
						return count1 - count2;
					}else{
						return 0;
					}
				}else if(vs[1].startsWith("b_")){
					//某个区域的某通行证的已用车位。
					if("0".equals(areaNo)){
						// Area "0" stands for the whole car park: the sum over every level-1 area,
						// with no child subtraction.
						String passportTypeNo = vs[1].substring(2);
						int count = 0;
						Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();;
						if(areaMap != null){
							for(CarparkArea area : areaMap.values()){
								if(area.getArea_level().intValue() == 1){
									count += getTookSpaceByPassportType(area.getArea_no(), passportTypeNo);
								}
							}
							return count;
						}else{
							return count;
						}
					}
					
					// Same as above but with the pass-type count: the area's figure minus the sum
					// of its direct children's, floored at 0.
					String passportTypeNo = vs[1].substring(2);
					Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();;
					CarparkArea area = areaMap.get(areaNo);
					
					int count1 = 0;
					int count2 = 0;
					
					if(area != null){
						count1 = getTookSpaceByPassportType(area.getArea_no(), passportTypeNo);
						
						//子区域如果有，也要计算进来。
						if(area.getChildren() != null){
							for(CarparkArea s : area.getChildren()){
								count2 += getTookSpaceByPassportType(s.getArea_no(), passportTypeNo);
							}
						}
					}
					
					if(count1 > count2){
						return count1 - count2;
					}else{
						return 0;
					}
				}else if(vs[1].startsWith("c_")){
					String carTypeNo = vs[1].substring(2);
					Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();;
					//某个区域的某车型的已用车位。
					if("0".equals(areaNo)){
						// Whole-car-park car-type count, summed over level-1 areas as in the
						// pass-type branch.
						int count = 0;
						if(areaMap != null){
							for(CarparkArea area : areaMap.values()){
								if(area.getArea_level().intValue() == 1){
									count += getTookSpaceByCarType(area.getArea_no(), carTypeNo);
								}
							}
							return count;
						}else{
							return count;
						}
					}
					
					// The area's car-type count minus its direct children's, floored at 0.
					CarparkArea area = areaMap.get(areaNo);
					
					int count1 = 0;
					int count2 = 0;
					
					if(area != null){
						count1 = getTookSpaceByCarType(area.getArea_no(), carTypeNo);
						
						//子区域如果有，也要计算进来。
						if(area.getChildren() != null){
							for(CarparkArea s : area.getChildren()){
								count2 += getTookSpaceByCarType(s.getArea_no(), carTypeNo);
							}
						}
					}
					
					if(count1 > count2){
						return count1 - count2;
					}else{
						return 0;
					}
				}
			}
		}else if(vs.length == 1){
			if(vs[0].startsWith("a_")){
				String areaNo = vs[0].substring(2);
				// "a_0" sums getTookSpace over level-1 areas; any other area number returns that
				// area's group total, children included.
				if("0".equals(areaNo)){
					Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();;
					//区域已用车位数量，直接取第一级area。
					int tookCount = 0;
					if(areaMap != null){
						for(CarparkArea area : areaMap.values()){
							if(area.getArea_level().intValue() == 1){
								tookCount += getTookSpace(area.getArea_no());
							}
						}
						return tookCount;
					}else{
						return tookCount;
					}
				}else{
					//获取区域的已用车位。
					return getTookSpace(areaNo);
				}
			}else if(vs[0].startsWith("as_")){
				// Used count of the area's direct spaces: its own total less each direct child's,
				// floored at 0. An unknown area gives 0.
				String areaNo = vs[0].substring(3);
				Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();;
				CarparkArea area = areaMap == null ? null : areaMap.get(areaNo);
				int tookCount = 0;
				if(area != null){
					tookCount = getTookSpace(areaNo);
					if(area.getChildren() != null && !area.getChildren().isEmpty()){
						for(CarparkArea subArea : area.getChildren()){
							tookCount -= getTookSpace(subArea.getArea_no());
						}
					}
					if(tookCount < 0){
						tookCount = 0;
					}
				}
				return tookCount;
			}
		}
		
		return 0;
	}
	
	public int getSpaceTypeTotalSpaceCount(String areaNo, String spaceTypeNo){
		if(areaNo == null || areaNo.length() == 0){
			return 0;
		}
		
		if(spaceTypeNo == null || spaceTypeNo.length() == 0){
			return 0;
		}
		
		// Total is the positive quantity of this space type in the area plus that of each area
		// returned by getAllSbuArea.
		List<String> subAreaList = ServiceUtil.getServiceContext().getDBConfigCache().getAllSbuArea(areaNo);
		int totalCount = 0;
		int quantity = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceQuantity(spaceTypeNo, areaNo);
		if(quantity > 0){
			totalCount += quantity;
		}
		
		if(subAreaList != null && ! subAreaList.isEmpty()){
			for(String s : subAreaList){
				quantity = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceQuantity(spaceTypeNo, s);
				if(quantity > 0){
					totalCount += quantity;
				}
			}
		}
		
		return totalCount;
	}
	
	//获取剩余车位（包括子区域）。
	public int getRemainSpace(String areaNo){
		// The "r-a_" key covers the area and all its sub-areas, manual corrections included.
		String key1 = new StringBuilder("r-a_").append(areaNo).toString();
		return getRemainSpaceInfo(key1).getRemain();
	}
	//直接读取配置车位数量 - 该区域直属的已用数量（已扣除子区域的已用数量）。
	public int getRemainSpaceWithoutSub(String areaNo){
		// The "r-as_" key covers only the area's direct spaces, with its manual correction
		// applied.
		String key1 = new StringBuilder("r-as_").append(areaNo).toString();
		return getRemainSpaceInfo(key1).getRemain();
	}
	
	/**
	 * Picks the space type that fits the pass and car type across the area and its sub-areas, then
	 * reports that type's remaining count. It returns null, not 0, when no space type fits, so
	 * callers can tell "no suitable spaces" from "full".
	 */
	public Integer getRemainSpace(String areaNo, String passportTypeNo, String carTypeNo){
		
		KeyValueEntry<String,Integer> entry = getSpaceTypeAndCount(areaNo,passportTypeNo,carTypeNo,true);
		if(entry != null && entry.getKey() != null && entry.getValue() != null){
			//有可用的车位类型。
			String key1 = new StringBuilder("r-a_").append(areaNo).append("-").append("d_").append(entry.getKey()).toString();
			return getRemainSpaceInfo(key1).getRemain();
		}else{
			//没有可用的车位类型。
			return null;
		}
	}
	
	/**
	 * Builds a total/used/remaining record for "r-a_0", "r-a_<area>", "r-as_<area>",
	 * "r-a_<area>-d_<space type>" or "r-a_<area>-s_<space type>". Any other key yields a freshly
	 * constructed record with nothing set.
	 */
	public ParingSpaceVo getRemainSpaceInfo(String key){
		if(key == null || ! key.startsWith("r-")){
			//无效的key。
			return new ParingSpaceVo();
		}
		ParingSpaceVo vo = new ParingSpaceVo();
		String v = key.substring(2);
		String[] vs = v.split("-");
		if(vs.length == 1){
			if(vs[0].startsWith("a_")){
				// Car-park-wide figure: the per-area records of the level-1 areas are added up, so
				// each one already includes its own sub-areas and corrections.
				if("a_0".equals(vs[0])){
					//干脆直接加起来！
					Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();;
					int totalCount = 0;
					int remainCount = 0;
					if(areaMap != null){
						for(CarparkArea area : areaMap.values()){
							// An area numbered "0" is skipped because "0" is the whole-car-park
							// key, and asking for it inside this loop would recurse into this same
							// branch.
							if(area.getArea_level().intValue() == 1 && !"0".equals(area.getArea_no())){
								String key1 = new StringBuilder("r-a_").append(area.getArea_no()).toString();
								ParingSpaceVo vo1 = getRemainSpaceInfo(key1);
								totalCount += vo1.getTotal();
								remainCount += vo1.getRemain();
							}
						}
					}
					// Remaining is capped at the total, and used is derived as total minus
					// remaining, so the three always add up.
					if(remainCount > totalCount){
						remainCount = totalCount;
					}
					vo.setRemain(remainCount);
					vo.setTook(totalCount - remainCount);
					vo.setTotal(totalCount);
				}else{
					//该区域及其所有子区域的车位统计。
					String areaNo = vs[0].substring(2);
					// Adds the direct-space record of the area and of each listed sub-area. Each
					// of those applies its own correction, so corrections set on sub-areas show up
					// in the parent's figure.
					int totalCount = 0,remainCount = 0;
					String key1;
					ParingSpaceVo vo1;
					
					//先加自己这个空间点。
					key1 = new StringBuilder("r-as_").append(areaNo).toString();
					vo1 = getRemainSpaceInfo(key1);
					totalCount += vo1.getTotal();
					remainCount += vo1.getRemain();
					
					//再加上所有子区域。
					List<String> subAreaList = ServiceUtil.getServiceContext().getDBConfigCache().getAllSbuArea(areaNo);
					if(subAreaList != null && !subAreaList.isEmpty()){
						for(String areaN:subAreaList){
							// The area itself is skipped here because its direct spaces were
							// already added just above.
							if(areaN.equals(areaNo)){
								continue;
							}
							key1 = new StringBuilder("r-as_").append(areaN).toString();
							vo1 = getRemainSpaceInfo(key1);
							totalCount += vo1.getTotal();
							remainCount += vo1.getRemain();
						}
					}
					
					if(remainCount > totalCount){
						//可能的空余车位误差。
						remainCount = totalCount;
					}
					
					vo.setRemain(remainCount);
					vo.setTook(totalCount - remainCount);
					vo.setTotal(totalCount);
				}
			}else if(vs[0].startsWith("as_")){
				//在这个区域直属的车位统计。
				String areaNo = vs[0].substring(3);
				Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();;
				CarparkArea area = areaMap == null ? null : areaMap.get(areaNo);
				
				int totalCount = 0;
				int tookCount = 0;
				
				// Total is the configured quantity when positive. Used is the area's group count
				// minus its direct children's, and it is computed only when that total is above 0.
				if(area != null){
					if(area.getSpace_quantities() != null && area.getSpace_quantities().intValue() > 0){
						totalCount = area.getSpace_quantities();
					}
					if(totalCount > 0){
						tookCount = getTookSpace(areaNo);
						
						if(area.getChildren() != null && !area.getChildren().isEmpty()){
							for(CarparkArea subArea : area.getChildren()){
								tookCount -= getTookSpace(subArea.getArea_no());
							}
						}
						
						if(tookCount < 0){
							tookCount = 0;
						}
					}
				}
				
				// The manual correction is added even when the total is 0, but remaining is then
				// clamped to 0 anyway. Example: quantity 50, area count 40, children 15 and 10,
				// correction 5 gives used 20 and remaining 30.
				int temp = getSpaceAdjust(areaNo, "");
				
				tookCount += temp;
				if(tookCount < 0){
					tookCount = 0;
				}
				
				int remainCount = totalCount - tookCount;
				if(remainCount < 0){
					remainCount = 0;
				}
				
				vo.setRemain(remainCount);
				vo.setTook(tookCount);
				vo.setTotal(totalCount);
			}
		}else if(vs.length == 2){
			if(vs[0].startsWith("a_")){
				if(vs[1].startsWith("d_")){
					//还可以停多少车（不同的车位类型有不同的车位保留，比如临时车位只有临时车才能停）。
					String areaNo = vs[0].substring(2);
					String spaceTypeNo = vs[1].substring(2);
					// Total covers the space type's quantity across the area and the areas from
					// getAllSbuArea. Used reads the area-level counts, which already take in cars
					// in sub-areas.
					List<String> subAreaList = ServiceUtil.getServiceContext().getDBConfigCache().getAllSbuArea(areaNo);
					int totalCount = 0;
					int remainCount = 0;
					int tookCount = 0;
					int quantity = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceQuantity(spaceTypeNo, areaNo);
					if(quantity > 0){
						totalCount += quantity;
					}
					
					if(subAreaList != null && ! subAreaList.isEmpty()){
						for(String s : subAreaList){
							quantity = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceQuantity(spaceTypeNo, s);
							if(quantity > 0){
								totalCount += quantity;
							}
						}
					}
					
					// No manual correction is applied in this branch.
					List<CarparkSpaceTypeDefine> dfilei = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeDefineList();
					if(dfilei != null && !dfilei.isEmpty()){
						for(CarparkSpaceTypeDefine d : dfilei){
							if(spaceTypeNo.equals(d.getSpace_type_no())){
								//车位能支持这个通行证、车型。
								
								if(d.getPassport_type_no() != null && d.getPassport_type_no().length() > 0  && d.getCar_type_no() != null && d.getCar_type_no().length() > 0){
									//通行证、车型都能支持。
									tookCount += getTookSpace(areaNo, d.getPassport_type_no(), d.getCar_type_no());
								}else if(d.getPassport_type_no() != null && d.getPassport_type_no().length() > 0 && (d.getCar_type_no() == null || d.getCar_type_no().length() == 0)){
									//按通行证。
									tookCount += getTookSpaceByPassportType(areaNo, d.getPassport_type_no());
								}else if((d.getPassport_type_no() == null || d.getPassport_type_no().length() == 0) && d.getCar_type_no() != null && d.getCar_type_no().length() > 0){
									//按车型。
									tookCount += getTookSpaceByCarType(areaNo, d.getCar_type_no());
								}
							}
						}
					}
					
					// Example: 30 spaces of the type and 32 matching cars inside give remaining 0
					// and used 32, so used can exceed total here.
					remainCount = totalCount - tookCount;
					
					if(remainCount < 0){
						//可能的空余车位误差。
						remainCount = 0;
					}
					
					vo.setRemain(remainCount);
					vo.setTook(tookCount);
					vo.setTotal(totalCount);
				}else if(vs[1].startsWith("s_")){
					//在这个区域的某车位数量。
					String areaNo = vs[0].substring(2);
					// Unlike the "d_" branch, the total counts this space type only in the area
					// itself, not in its sub-areas.
					String spaceTypeNo = vs[1].substring(2);
					int totalCount = 0;
					int tookCount = 0;
					int quantity = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceQuantity(spaceTypeNo, areaNo);
					if(quantity > 0){
						totalCount += quantity;
					}
					// Used comes from the "t-…-d_" count, which takes the direct children's cars
					// away, so it matches the area-only total.
					tookCount = getTookSpaceCount(new StringBuilder("t-a_").append(areaNo).append("-d_").append(spaceTypeNo).toString());
					// This is the correction that adjustRemainSpace stores for a non-empty space
					// type. Clamping after adding it keeps used at 0 or more.
					tookCount += getSpaceAdjust(areaNo, spaceTypeNo);
					if(tookCount < 0){
						tookCount = 0;
					}
					int remainCount = totalCount - tookCount;
					
					if(remainCount < 0){
						//可能的空余车位误差。
						remainCount = 0;
					}
					
					vo.setRemain(remainCount);
					vo.setTook(tookCount);
					vo.setTotal(totalCount);
				}
			}
		}
		
		return vo;
	}
	
	/**
	 * Adds the used counts for every definition of the space type in one area, by each
	 * definition's mode. Children are not subtracted, and definitions with neither pass nor car
	 * type add nothing.
	 */
	public int getTookSpaceBySpaceType(String areaNo, String spaceTypeNo){
		if(spaceTypeNo == null || spaceTypeNo.length() == 0){
			return 0;
		}
		
		List<CarparkSpaceTypeDefine> list= ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeDefineList();
		if(list == null || list.isEmpty()){
			return 0;
		}
		
		int count = 0;
		for(CarparkSpaceTypeDefine d : list){
			if(spaceTypeNo.equals(d.getSpace_type_no())) {
				//车位能支持这个通行证、车型。
				
				if(d.getPassport_type_no() != null && d.getPassport_type_no().length() > 0  && d.getCar_type_no() != null && d.getCar_type_no().length() > 0){
					//通行证、车型都能支持。
					count += getTookSpace(areaNo, d.getPassport_type_no(), d.getCar_type_no());
				}else if(d.getPassport_type_no() != null && d.getPassport_type_no().length() > 0 && (d.getCar_type_no() == null || d.getCar_type_no().length() == 0)){
					//按通行证。
					count += getTookSpaceByPassportType(areaNo, d.getPassport_type_no());
				}else if((d.getPassport_type_no() == null || d.getPassport_type_no().length() == 0) && d.getCar_type_no() != null && d.getCar_type_no().length() > 0){
					//按车型。
					count += getTookSpaceByCarType(areaNo, d.getCar_type_no());
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Reads the area+pass-type total from the last rebuild. A missing key gives 0, and the result
	 * is never below 0.
	 */
	public int getTookSpaceByPassportType(String areaNo, String passportTypeNo){
		String key = new StringBuilder("a_").append(areaNo).append("-b_").append(passportTypeNo).toString();
		Integer cached = spaceCache.get(key);
		if(cached == null){
			return 0;
		}
		
		int result = cached;
		if(result < 0){
			//不会小于0。
			result = 0;
		}
		
		return result;
	}
	
	/**
	 * Reads the area+car-type total from the last rebuild. A missing key gives 0, and the result
	 * is never below 0.
	 */
	public int getTookSpaceByCarType(String areaNo, String carTypeNo){
		String key = new StringBuilder("a_").append(areaNo).append("-c_").append(carTypeNo).toString();
		Integer cached = spaceCache.get(key);
		if(cached == null){
			return 0;
		}
		
		int result = cached;
		if(result < 0){
			//不会小于0。
			result = 0;
		}
		
		return result;
	}
	
	/**
	 * Reads the single (area, pass type, car type) group count. A missing key gives 0, and the
	 * result is never below 0.
	 */
	public int getTookSpace(String areaNo, String passportTypeNo, String carTypeNo){
		String key = new StringBuilder("a_").append(areaNo).append("-b_").append(passportTypeNo).append("-c_").append(carTypeNo).toString();
		Integer cached = spaceCache.get(key);
		if(cached == null){
			return 0;
		}
		
		int result = cached;
		if(result < 0){
			//不会小于0。
			result = 0;
		}
		
		return result;
	}
	
	/**
	 * Rebuilds the counts first so that the display, the full-queue check and the refresh event
	 * all work from the new figures. A display failure is logged and does not stop the later
	 * steps.
	 */
	protected void doRun() throws Exception{
		doRefresh();
		
		//按需显示剩余车位。
		try{
			DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			displayVoiceService.displayRemainSpaceIfNeed();
		}catch(Exception ex){
			ServiceLog.getLog().warn("", ex);
		}
		
		//车位变化。
		doParkingFullQueue();
		
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new ParkingSpaceRefreshEvent(this));
	}

	/**
	 * Looks for entries that were cancelled because the car park was full and restarts those that
	 * now have space. Any exception is logged and swallowed, so doRun still raises its refresh
	 * event.
	 */
	protected void doParkingFullQueue(){
		try{
			//车位变化。
			//因车位满而被取消的进场，检查车位是否充足，充足的话允许继续进场。
			Enumeration<PassChannel> enums = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
			if(enums != null){
				Map<String,ChannelArea> channelAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
				// Holds at most one waiting session per entry area, keyed by the channel's first
				// configured entry area.
				Map<String,PassSession> passSessionQueueMap = new HashMap<String,PassSession>();//key,enter_area_no
				while(enums.hasMoreElements()){
					PassChannel passChannel = enums.nextElement();
					ChannelArea channelArea = channelAreaMap.get(passChannel.getChannelNo());
					if(channelArea != null && channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty()){
						// Channels with no configured entry areas are skipped. Only the first
						// entry area of a channel is checked for space.
						String enterAreaNo = channelArea.getEnterAreas().get(0).getArea_no();
						PassSession session = passChannel.getLastSession();
						// Only the channel's most recent session is looked at. It must still be
						// valid, be in the cancelled state and carry the parking-full marker.
						if(session != null && session.isValid() && session.getSessionState() == PassSession.SessionState.CANCELED && session.getAttribute("PARKING_FULL_QUEUE_FLAG") != null){
							//被取消掉的session，必须可用、没有进场，是因为车位满才被取消掉的。
							if(session.getPassportType() != null){
								// Remaining space is judged by PassParkingFullFilter using the
								// session's pass type, car type and pass number, and the session
								// becomes a candidate only if that result is above 0.
								int rm = PassParkingFullFilter.getRemainSpace(enterAreaNo, session.getPassportType().getPassport_type_no(),session.getCarType() == null ? null : session.getCarType().getCar_type_no(),session.getReadPassportNumberEvent() == null ? null : session.getReadPassportNumberEvent().getPassportNumber());
								if(rm > 0){
									PassSession o = passSessionQueueMap.get(enterAreaNo);
									if(o == null){
										passSessionQueueMap.put(enterAreaNo, session);
									}else{
										//进场按先进先出排队。
										if(session.getCreatedTimeMills() < o.getCreatedTimeMills()){
											// The earliest-created session wins. Example: channels
											// 1 and 2 both feed area A, with sessions created at
											// 100 and 80; only the one at 80 is restarted this
											// round.
											passSessionQueueMap.put(enterAreaNo, session);
										}
									}
								}
							}
						}
					}
				}
				
				if(!passSessionQueueMap.isEmpty()){
					for(PassSession enL : passSessionQueueMap.values()){
						//执行重新开始进场。
						ParkingFullReStartSessionEvent event = new ParkingFullReStartSessionEvent(enL,enL.getPassChannel().getChannelNo());
						// One restart event is raised per entry area, each carrying the session
						// and its channel number.
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(event);
					}
				}
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn("", ex);
		}
	}
}
