package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.ThirdApiService;
import com.brasavo.carpark.ValidateUtil;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.ThirdInvokeService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

@Service
public class ThirdInvokeServiceImpl implements ThirdInvokeService{
	
	@Override
	@ThirdApiService
	public void addRegisterPlate(Map<String, String> paramMap, PrintWriter writer) {
		
	
		String register_plate = paramMap.get("register_plate");
		
		if(register_plate == null || register_plate.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: register_plate");
			return;
		}
		
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String passportTableName  = daoService.getTableName(CarparkPassport.class);
		
		// The duplicate check uses the raw parameter, before trim and upper-casing, so " ab123" or
		// "ab123" is not matched against a stored "AB123".
		CarparkPassport passport = daoService.selectOne(new SearchParam(passportTableName).addEQ("register_plate", register_plate),CarparkPassport.class);
		if(passport != null) {
			printErr(writer, "PLATE_EXIST_ERROR", "车牌号：" + register_plate + "已经存在");
			return;
		}
		
		register_plate = register_plate.trim().toUpperCase();
		try{
			// After trimming, the plate must be 5 to 9 characters and at most 20 UTF-8 bytes, and
			// must hold no single or double quote. Nine CJK characters of 3 bytes each would be 27
			// bytes and fail.
			if(register_plate.length() < 5 || register_plate.length() >=10 || register_plate.getBytes("UTF-8").length > 20 ||  register_plate.indexOf("'") != -1 || register_plate.indexOf('"') != -1){
				printErr(writer, "INVALID_PARAM_ERROR", "车牌号:" + register_plate + "错误");
				return;
			}
		}catch (Exception ex) {
			// The UTF-8 charset is always present in Java, so this wrap is only for the checked
			// exception that getBytes declares.
			throw new RuntimeException(ex.getMessage() , ex);	
		}
		
		
		
		
		String car_type_no = paramMap.get("car_type_no");
		if(car_type_no == null || car_type_no.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: car_type_no");
			return;
		}
		
		String passport_type_no =  paramMap.get("passport_type_no");
		if(passport_type_no == null || passport_type_no.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: passport_type_no");
			return;
		}
		
		// Car type and passport type codes must exist in the cached config maps; both are looked
		// up before any date handling so that passportType can be read below.
		Map<String, CarparkPassportType>  passportTypeTypeMap  = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		
		Map<String, CarparkCarType> carparkTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		CarparkCarType carType = carparkTypeMap.get(car_type_no);
		if(carType == null) {
			printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: car_type_no:"+car_type_no);
			return;
		}
		CarparkPassportType passportType = passportTypeTypeMap.get(passport_type_no);
		if(passportType == null) {
			printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: passport_type_no:"+passport_type_no);
			return;
		}
		
		String _passport_state = paramMap.get("passport_state");
		if(_passport_state == null || _passport_state.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: passport_state");
			return;
		}
		
		int passport_state = 0;
		try{
			passport_state = Integer.parseInt(_passport_state);
		}catch (Exception ex) {
			printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: passport_state:"+_passport_state);
			return;
		}
		
		//新注册的车牌状态只能是0或1
		if(passport_state != 1 && passport_state != 0) {
			printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: passport_state:"+_passport_state + ", 新注册的车牌只能取0,1");
			return;
		}
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Date deadline = null;
		String _deadline = paramMap.get("deadline");
		if(_deadline != null && _deadline.length() > 0) {
			
			// A value longer than 10 characters is tried as a full timestamp; if that fails,
			// deadline stays null and the 10-character branch below decides. A 19-character value
			// that does not parse is reported as a format error.
			try{
				if(_deadline.length() > 10) {
					deadline = df.parse(_deadline);
				}
			}catch (Exception e) {}
			if(deadline == null) {
				// A date alone means the end of that day: "2024-05-01" becomes 2024-05-01
				// 23:59:59.
				if(_deadline.length() == 10) {
					try{
						deadline = df.parse(_deadline + " 23:59:59");
					}catch (Exception ex) {
						printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: deadline:"+_deadline + ", 日期格式错误，应该为yyyy-MM-dd, 或者 yyyy-MM-dd HH:mm:ss");
						return;
					}
				}else {
					printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: deadline:"+_deadline + ", 日期格式错误，应该为yyyy-MM-dd, 或者 yyyy-MM-dd HH:mm:ss ");
					return;
				}
			}
		}
		
		
		// With no deadline given, pass type 2 gets one second before today's midnight, so it is
		// already expired; other pass types keep a null deadline.
		if(deadline == null) {
			
			if(passportType.getPass_type().intValue() == 2) {
				//默认截止到昨天最后一秒
				Calendar cl =  Calendar.getInstance();
				cl.set(Calendar.MILLISECOND, 0);
				cl.set(Calendar.SECOND, 0);
				cl.set(Calendar.MINUTE, 0);
				cl.set(Calendar.HOUR_OF_DAY, 0);
				// Subtracting one second from 00:00:00 today yields 23:59:59 yesterday.
				cl.add(Calendar.SECOND, -1);
				deadline = cl.getTime();
			}
		}
			
		
		Date start_date = null;
		String _start_date = paramMap.get("start_date");
		if(_start_date != null && _start_date.length() > 0) {
			
			
			// Same parsing rule as deadline, but a bare date means the start of that day,
			// 00:00:00.
			if(_start_date.length() > 10) {
				try{
					start_date = df.parse(_start_date);
				}catch (Exception e) {}
				
			}
			if(start_date == null) {
				if(_start_date.length() == 10) {
					try{
						start_date = df.parse(_start_date + " 00:00:00");
					}catch (Exception ex) {
						printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: start_date:"+_start_date + ", 日期格式错误，应该为yyyy-MM-dd, 或 yyyy-MM-dd HH:mm:ss");
						return;
					}
				}else {
					printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: start_date:"+_start_date + ", 日期格式错误，应该为yyyy-MM-dd, 或 yyyy-MM-dd HH:mm:ss");
					return;
				}
			}
		}
		// No start date means today at midnight in the default time zone.
		if(start_date == null) {
			Calendar cl =  Calendar.getInstance();
			cl.set(Calendar.MILLISECOND, 0);
			cl.set(Calendar.SECOND, 0);
			cl.set(Calendar.MINUTE, 0);
			cl.set(Calendar.HOUR_OF_DAY, 0);
			start_date = cl.getTime();
		}
		
		
		BigDecimal balance = null;
		String _balance = paramMap.get("balance");
		if(_balance != null && _balance.length() > 0) {
			try{
				// Any string BigDecimal accepts is taken, including negatives and exponent form
				// such as "1E2".
				balance = new BigDecimal(_balance);
			}catch (Exception ex) {
				printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: balance:"+_balance  + ", 必须是数字");
				return;
			}
		}
		
		if(balance == null) {
			balance = Constants.MONEY_ZERO;
		}
		
		
		
		
		String car_owner_no		= paramMap.get("car_owner_no");
		String car_owner_name	= paramMap.get("car_owner_name");
		
		
		
		String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
		
		//优先根据车主代码查找
		CarparkCarOwner carOwner = null;
		// An existing owner is looked up only by owner code; a name alone never matches an
		// existing owner.
		if(car_owner_no != null && car_owner_no.length() > 0) {
		
			carOwner = daoService.selectOne(new SearchParam(carOwnerTableName).addEQ("car_owner_no", car_owner_no), CarparkCarOwner.class);
			
		}
		
		
		if(carOwner == null) {
			
			String address = paramMap.get("address");
			String phone_number = paramMap.get("phone_number");
			String id_number = paramMap.get("id_number");
			
			// A new owner is built when any owner detail is given. A phone number alone does not
			// count here, though it is validated and stored once an owner is being built.
			boolean needCreateNew = false;
			if(car_owner_no != null && car_owner_no.length() > 0) {
				needCreateNew = true;
			}else if(car_owner_name != null && car_owner_name.length() > 0) {
				needCreateNew = true;
			}else if(address != null && address.length() > 0) {
				needCreateNew = true;
			}else if(id_number != null && id_number.length() > 0) {
				needCreateNew = true;
			}
			if(!needCreateNew) {
				//车证类型不为0, 或者是允许多辆车使用同一车证的类型, 也要保存车主数据
				if(passportType.getPass_type().intValue() != 0 || passportType.getUse_muti_car() != 0) {
					needCreateNew = true;
				}
			}
			if(needCreateNew) {
				
				
				carOwner = new CarparkCarOwner();
				if(car_owner_no != null && car_owner_no.length() > 0) {
					carOwner.setCar_owner_no(car_owner_no);
				}
				// The placeholder name is stored when none is given, and the log below leaves it
				// out.
				if(car_owner_name == null || car_owner_name.length() == 0)   {
					car_owner_name = "未知";
				}
				// Name and address are cut to 45 and 200 characters to fit their columns.
				carOwner.setCar_owner_name(ServiceUtil.getString(car_owner_name, 45));
				
				if(id_number != null && id_number.length() > 0) {
					if(!ValidateUtil.isIDCard(id_number)) {
						printErr(writer, "INVALID_PARAM_ERROR", "身份证号错误:"+id_number);
						return;
					}
					carOwner.setId_number(id_number);
				}
				if(address != null && address.length() > 0) {
					carOwner.setAddress(ServiceUtil.getString(address, 200));
				}
				if(phone_number != null && phone_number.length() > 0) {
					if(!ValidateUtil.isCellPhone(phone_number)) {
						printErr(writer, "INVALID_PARAM_ERROR", "手机号错误:"+phone_number);
						return;
					}
					carOwner.setPhone_number(phone_number);
				}
				
				carOwner.setSex(0);
				carOwner.setCreated_time(ServiceUtil.getNow());
				carOwner.setLast_updated_time(ServiceUtil.getNow());
				carOwner.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				carOwner.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				
			}
		}
		
		
		passport = new CarparkPassport();
		passport.setBalance(balance);
		passport.setCar_color("");
		passport.setCar_logo("");
		passport.setCar_type_no(car_type_no);
		passport.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		passport.setCash_pledge(Constants.MONEY_ZERO);
		passport.setCreated_time(ServiceUtil.getNow());
		passport.setDeadline(deadline);
		passport.setForbid_online_pay(0);
		passport.setIc_as_id(1);
		passport.setIc_key("");
		passport.setIc_sector("");
		passport.setLast_updated_time(ServiceUtil.getNow());
		passport.setMedium_type(6);
		passport.setNumber_times(0);
		passport.setParking_space_no("");
		passport.setPassport_number(register_plate);
		passport.setPassport_state(passport_state);
		passport.setPassport_type_no(passport_type_no);
		passport.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		passport.setReg_source(3);
		passport.setReg_time(ServiceUtil.getNow());
		passport.setRegister_plate(register_plate);
		passport.setRemain_hours(0);
		passport.setRemark("");
		passport.setStart_date(start_date);
		passport.setStop_date(null);
		passport.setSurface_number("");
		passport.setValid_date(null);
		passport.setVehicle_number("");
		
		boolean needCreadCarOwner = false;
		
		
		if(carOwner != null) {
			
			// Only a new owner has no id yet; an owner found by code is linked but not inserted
			// again.
			needCreadCarOwner = carOwner.getId() == null;
			if(needCreadCarOwner) {
				carOwner.setId(daoService.getSequece("ck_common_seq"));
				if(carOwner.getCar_owner_no() == null || carOwner.getCar_owner_no().length() == 0) {
					// With no code given, the owner code is "C" plus the sequence id, e.g. id 1001
					// gives "C1001".
					carOwner.setCar_owner_no("C"+carOwner.getId().toString());
				}
				
			}
			
			passport.setCar_owner_no(carOwner.getCar_owner_no());
		}
		
		// Both owner and passport ids come from the same sequence, so each generated code is
		// unique across both.
		passport.setId(daoService.getSequece("ck_common_seq"));
		passport.setPassport_no("C"+passport.getId());
		

		
		StringBuilder op_des = new StringBuilder(128);
		op_des.append("第三方系统调用注册车牌:").append(passport.getRegister_plate()).append(",类型:");
		op_des.append(Constants.getPassTypeMap().get(passportType.getPass_type()));
		op_des.append(",类型名:").append(passportType.getPassport_type_name());
		
		op_des.append(",车辆类型:").append(carType.getCar_type_name());
		
		// The log names the owner only when there is a real name.
		if(carOwner != null && carOwner.getCar_owner_name() != null && carOwner.getCar_owner_name().length() > 0 && !"未知".equals(carOwner.getCar_owner_name())) {
			op_des.append(",所属车主:").append(carOwner.getCar_owner_name());
		}
		
		
		CarparkOperationLog opLog = new CarparkOperationLog();
		opLog.setOp_cat(Constants.LOG_OP_CAT_1);
		opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_1_1);
		opLog.setOp_time(ServiceUtil.getNow());
		opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
		opLog.setOp_user_code("OHTER_SYS");
		opLog.setOp_user_name("其他系统");
		opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		
		ApplicationService applicationService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// The log id comes from a separate local sequence rather than ck_common_seq.
		opLog.setId(applicationService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
		
		
		SqlSession session = daoService.openSqlSession();
		try{
			
			// Passport, owner and log are committed together; any failure rolls all three back and
			// rethrows, so the success reply is never printed.
			daoService.insert(session, passport);

			if(carOwner != null && needCreadCarOwner) {
				daoService.insert(session, carOwner);
			}
			
			daoService.insert(session, opLog);
			
			session.commit();
		}catch (Exception ex) {
			session.rollback();
			throw ex;
		}finally{
			session.close();
		}
		
		Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		
		writer.print(GsonBuilder.create().toJson(dataMap));
	}
	
}
