/*
 * Decides whether a car with no database passport, no car owner and a passport type with pass_type
 * 0 should pass as a visitor. On an entry channel it looks up an active CarparkVisitAuth for the
 * plate in the entry areas and takes the first whose passport type has pass_type 5. Failing that,
 * for a sub-area it uses the passport type of the parent's presence record or of a level-1
 * presence record. On an exit channel it uses the presence record of the exit area, its parent or
 * a level-1 area. A match replaces the session's passport type and passport type number; every
 * return is true.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkVisitAuth;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 访车自动放行
 *
 */
public class PassVisitPassTypeFilter implements PassFilter{
	
	@Override
	public boolean doFilter(PassSession passSession) throws Exception {
		//先清除访车授权
		passSession.setVisitCar(null);
		// Clearing happens before any early return, so a skipped session ends with no visit auth.
		if(passSession.getReadPassportNumberEvent( )!=null && passSession.getReadPassportNumberEvent( ).isManualTrigger( ) && "请输入车牌".equals(passSession.getReadPassportNumberEvent( ).getPassportNumber())){
			return true;
		}
		if(passSession.getDatabasePassport()!=null) return true;
		if(passSession.getPassportType().getPass_type()!=0) return true;
		if(passSession.getCarOwner()!=null) return true;
		
		String plateNo = passSession.getPassPlate();
		// Plates shorter than 5 or longer than 10 characters are not looked up.
		if(plateNo!=null && plateNo.length()>=5 && plateNo.length()<=10){
			Map<String, CarparkPassportType> passportTypeMap = 	ServiceUtil.getServiceContext().getDBConfigCache( ).getPassportTypeMap();
			if(passportTypeMap!=null && !passportTypeMap.isEmpty()){
				ChannelArea channelArea = (ChannelArea)passSession.getAttribute("channelArea");
				if(channelArea.getEnterAreas( )!=null && !channelArea.getEnterAreas( ).isEmpty()){
					List<CarparkArea> areaList = channelArea.getEnterAreas( );
					CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					SearchParam searchParam = new SearchParam(commonDaoService.getTableName(CarparkVisitAuth.class));
					searchParam.addEQ("plate_number", plateNo);
					// Several enter areas become an IN condition, and a single one becomes an
					// equality.
					if(areaList.size( )!=1){
						for(CarparkArea area :areaList){
							searchParam.addIN("visit_area_no", area.getArea_no());
						}
					}else{
						searchParam.addEQ("visit_area_no", areaList.get(0).getArea_no());
					}
					Date passTime = (Date)passSession.getAttribute("passTime");
					searchParam.addLTE("visit_begin_time", passTime);
					searchParam.addGTE("visit_end_time", passTime);
					searchParam.addEQ("status", 1);
					// Only auths with status 1, valid at passTime and with pass_times below
					// auth_times match, ordered by earliest begin time with id breaking ties.
					searchParam.setWhereString("AND pass_times<auth_times");
					searchParam.setOrder_by("visit_begin_time,id");
					
					// At most 20 rows of page 1 are fetched without a count query, so a qualifying
					// auth beyond the 20th is not seen.
					int DataSelectMaxCount = 20;
					Pagination page = new Pagination();
					page.setRecordsCount( DataSelectMaxCount);
					page.setGotoPage(1);
					page.setNeedQueryCount(false);
					page.setPageSize(DataSelectMaxCount);
					List<CarparkVisitAuth> visitAuthList = commonDaoService.selectList(searchParam, CarparkVisitAuth.class,page);
					if(visitAuthList!=null && !visitAuthList.isEmpty()){
						for(CarparkVisitAuth carparkVisitAuth : visitAuthList){
							CarparkPassportType passportType = passportTypeMap.get(carparkVisitAuth.getPassport_type_no());
							// The auth's own passport type decides: auths whose type is missing
							// from the cache or is not pass_type 5 are passed over, and the first
							// match wins.
							if(passportType!=null && passportType.getPass_type()==5){
								//找到有效的访车授权，按访车放行
								passSession.setVisitCar(carparkVisitAuth);
								passSession.setPassportType(passportType);
								passSession.getPassport().setPassport_type_no(passportType.getPassport_type_no());
								return true;
							}
						}
					}
					
					//多级区域入场时，按上级区域的在场记录判断是否为访车
					CarparkArea carparkArea = channelArea.getEnterAreas( ).get(0);
					// Only a sub-area with a parent is checked; the parent's presence record is
					// used, otherwise the first level-1 record found in the map.
					if(carparkArea.getArea_level( )>1 && carparkArea.getParent_area_no( )!=null){
						@SuppressWarnings("unchecked")
						Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>)passSession.getAttribute("areaPresenceRecordMap");
						if(areaPresenceRecordMap==null || areaPresenceRecordMap.isEmpty( )) return true;
						CarparkPresenceRecord carparkPresenceRecord = areaPresenceRecordMap.get(carparkArea.getParent_area_no( ));
						if(carparkPresenceRecord==null){
							for(CarparkPresenceRecord record : areaPresenceRecordMap.values( )){
								if(record.getArea_level( )!=null && record.getArea_level( )==1){
									carparkPresenceRecord = record;
									break;
								}
							}
						}
						// Unlike the auth path, this sets no visit auth, only the passport type.
						if(carparkPresenceRecord!=null && carparkPresenceRecord.getPassport_type_no( )!=null){
							CarparkPassportType passportType = passportTypeMap.get(carparkPresenceRecord.getPassport_type_no( ));
							if(passportType!=null && passportType.getPass_type()==5){
								passSession.setPassportType(passportType);
								passSession.getPassport().setPassport_type_no(passportType.getPassport_type_no());
								return true;
							}
						}
					}
				}else if(channelArea.getExitAreas( )!=null && !channelArea.getExitAreas( ).isEmpty( ) ){
					//通过当前在场区域流向，判断当前在场是否为访车进场，是则输出车辆也应为访车放行
					@SuppressWarnings("unchecked")
					Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>)passSession.getAttribute("areaPresenceRecordMap");
					if(areaPresenceRecordMap==null || areaPresenceRecordMap.isEmpty( )) return true;
					// The lookup starts at the exit area itself. If that finds nothing, an area
					// that is not a sub-area with a parent returns at once, while a sub-area falls
					// back to its parent and then to any level-1 record.
					CarparkArea carparkArea = (CarparkArea)passSession.getAttribute("PASS_EXIT_AREA");
					CarparkPresenceRecord carparkPresenceRecord = areaPresenceRecordMap.get(carparkArea.getArea_no( ));
					if(carparkPresenceRecord==null){
						if(carparkArea.getArea_level( )>1 && carparkArea.getParent_area_no( )!=null){
							carparkPresenceRecord = areaPresenceRecordMap.get(carparkArea.getParent_area_no( ));
							if(carparkPresenceRecord==null){
								for(CarparkPresenceRecord record : areaPresenceRecordMap.values( )){
									if(record.getArea_level( )!=null && record.getArea_level( )==1){
										carparkPresenceRecord = record;
										break;
									}
								}
							}
						}else return true;
					}
					if(carparkPresenceRecord!=null && carparkPresenceRecord.getPassport_type_no( )!=null){
						CarparkPassportType passportType = passportTypeMap.get(carparkPresenceRecord.getPassport_type_no( ));
						if(passportType!=null && passportType.getPass_type()==5){
							passSession.setPassportType(passportType);
							passSession.getPassport().setPassport_type_no(passportType.getPassport_type_no());
							return true;
						}
					}
				}
			}
		}
		// No match leaves the passport type as it was.
		return true;
	}
}
