package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

//出口放行确认窗
public class PassExitConfirmPanel extends JPanel implements MainPassConfirmPanel,
		ActionListener, MouseListener {


	private PassSession passSession ;
	private JLabel passportTypeText; //当前卡类型文字标签

	private JComboBox<ComboBoxEntry<CarparkCarType>> carTypeSelect; //车辆类型选项
	private volatile boolean canactionCartype=true; //车辆类型选项可用操作标志

	private JLabel parkTimeText;	//停车时长文字标签
	private JLabel infoLabel1;
	private JLabel infoLabel2;

	/**设置当前卡类型及停车时长、提示信息*/
	private void setPassportInfo() {
		try {
			if( passSession.getPassportType()!=null ){
				passportTypeText.setText(passSession.getPassportType().getPassport_type_name());
			}else{
				passportTypeText.setText("");
			}

			setCarTypeInfo(); //设置车辆类型信息

			//------------------------------------------------------
			//停车时长标签
			ApplicationService appService=(ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			CarparkPresenceRecord enterRecord=getEnterRecord();
			Date passTime=(Date) passSession.getAttribute("passTime");
			Integer parkTimeLenSec=null;
			if( enterRecord!=null && enterRecord.getEnter_time()!=null ){
				 // Elapsed seconds from entry to the pass time, truncated toward zero and cast to
				 // int; for example 90 500 ms gives 90. This assumes the passTime attribute is set
				 // whenever an entry record with a time exists.
				 parkTimeLenSec=(int)TimeUnit.MILLISECONDS.toSeconds(passTime.getTime()-enterRecord.getEnter_time().getTime());
			}
			if( parkTimeLenSec!=null ){
				parkTimeText.setText(appService.getTimeLenSecDes(parkTimeLenSec));
			}else{
				parkTimeText.setText(null);
			}
			//------------------------------------------------------
			//第一行是期限、余额、车位等
			//第二行是车主名等
			String plate=passSession.getPassPlate();
			if( plate==null){
				plate="";
			}
			// The default colour is reset on every call because the owner line may have switched
			// it to white.
			Color foreground=Color.decode("#FFD8E2"); //淡粉色
			infoLabel2.setForeground(foreground);
			// A plate starting with the input prompt means no plate has been entered yet, so only
			// the prompt is shown.
			if( plate.startsWith("请输入车牌")){
				infoLabel1.setText(null);
				infoLabel2.setText("请输入放行车牌!");
				infoLabel1.setToolTipText(null);
				infoLabel2.setToolTipText(null);
			}else{
				// Allowed, confirm and forbidden exception codes are merged into one set, so a
				// code triggers its message whatever list it came from, and duplicates show once.
				Set<Integer> exceptionSet=new HashSet<>();
				if(passSession.getAllowPassExcetpions()!=null) {
					exceptionSet.addAll(passSession.getAllowPassExcetpions());
				}
				if(passSession.getConfirmPassExceptions()!=null) {
					exceptionSet.addAll(passSession.getConfirmPassExceptions());
				}
				if(passSession.getForbidPassExceptions()!=null) {
					exceptionSet.addAll(passSession.getForbidPassExceptions());
				}
				String text1=null;  //第一行
				String totip1=null; //第一行悬停界面
				String text2=null; //第二行
				String totip2=null; //第二行悬停界面
				if(enterRecord==null) {
					text2="车未入场";
				}
				// Each message is appended with the Chinese enumeration comma when text2 already
				// holds text, so messages read as one list.
				if( exceptionSet.contains(1) ) { //禁止离场
					if(text2!=null && text2.length()>0) { //前缀
						text2+="、禁止离场";
					}else {
						text2="禁止离场";
					}
				}
				if( exceptionSet.contains(6)) {  //黑名单车
					if(text2!=null && text2.length()>0) {
						text2+="、黑名单车";
					}else {
						text2="黑名单车";
					}
				}
				if( exceptionSet.contains(100)  ) { //没有车行权限
					String msg=(String)passSession.getAttribute("PASS_EXCEPTION_NO_PERMISSSION100_MSG");
					if(msg!=null && msg.length()>0) {
						if(text2!=null && text2.length()>0) {
							text2+="、"+msg;
						}else {
							text2=msg;
						}
					}
				}
				// The last matched exit is shown only when that record has an exit time.
				if( exceptionSet.contains(9) ) { //无入口比对记录
					CarparkPassRecord lastEntryRecord=(CarparkPassRecord)passSession.getAttribute("NO_ENTRY_MARCH_RECORD");
					if( lastEntryRecord!=null && lastEntryRecord.getExit_time()!=null ) { //最近一次比对记录
						if(text2!=null && text2.length()>0) {
							text2+="、";
						}
						String timeStr=(new SimpleDateFormat("M月d H:m")).format(lastEntryRecord.getExit_time());
						text2=(text2==null ? "" : text2)+"已在"+timeStr+"离场";
						// Amounts already paid, paid in cash and deducted are summed, counting
						// only the positive ones. The total is rounded to 2 places, and whole
						// amounts print without decimals; for example 5.00 prints as 5 and 5.50 as
						// 5.50.
						BigDecimal lastPaid=Constants.MONEY_ZERO; //已付过钱总额
						if( lastEntryRecord.getAlready_paid()!=null && lastEntryRecord.getAlready_paid().doubleValue()>0 ) {
							lastPaid=lastPaid.add(lastEntryRecord.getAlready_paid());
						}
						if( lastEntryRecord.getCash_pay()!=null && lastEntryRecord.getCash_pay().doubleValue()>0 ) {
							lastPaid=lastPaid.add(lastEntryRecord.getCash_pay());
						}
						if( lastEntryRecord.getDeduct_money()!=null && lastEntryRecord.getDeduct_money().doubleValue()>0 ) {
							lastPaid=lastPaid.add(lastEntryRecord.getDeduct_money());
						}
						lastPaid=lastPaid.setScale(2, BigDecimal.ROUND_HALF_UP);
						if( lastPaid.doubleValue()>0 ) {
							String m;
							if(lastPaid.intValue()==lastPaid.doubleValue()) {
								m=String.valueOf(lastPaid.intValue());
							}else {
								m=lastPaid.toString();
							}
							text2+=("已付"+m+"元");
						}
					}
				}
				CarparkPassportType bindPassType=passSession.getDatabasePassportType();  //绑定的卡
				// Codes 7 (not yet enabled) and 8 (stopped) take precedence over the validity
				// period or balance line. The date goes into text2 if it is still empty, otherwise
				// into the tooltip.
				if( exceptionSet.contains(7) ){
					if(bindPassType!=null ) {  //绑定车卡未启用
						text1=bindPassType.getPassport_type_name()+" 未启用!";
						if(passSession.getPassport()!=null && passSession.getPassport().getStart_date()!=null) {
							String startText="启用日期:"+(new SimpleDateFormat("yyyy-MM-dd")).format(passSession.getPassport().getStart_date());
							if(text2==null) {
								text2=startText;
							}else {
								totip1=startText;
							}
						}
					}
				}else if( exceptionSet.contains(8) ){
					if(bindPassType!=null  ) {  //绑定车卡被停用
						text1=bindPassType.getPassport_type_name()+" 已停用!";
						if(passSession.getPassport()!=null && passSession.getPassport().getStop_date()!=null) {
							String stopText="停用日期:"+(new SimpleDateFormat("yyyy-MM-dd")).format(passSession.getPassport().getStop_date());
							if(text2==null) {
								text2=stopText;
							}else {
								totip1=stopText;
							}
						}
					}
				}else if(  passSession.getPassportType().getPass_type().intValue()==2 ) {  //周期卡，期限（过期或是否在期限）
					if(passSession.getPassport().getDeadline()!=null) {
						text1="期限："+(new SimpleDateFormat("yyyy-MM-dd")).format(passSession.getPassport().getDeadline());
						if( exceptionSet.contains(4) ) { //过期
							text1+=" 已过期";
						}
					}
				}else if( passSession.getPassportType().getPass_type().intValue()==1 ) { //储值卡，余额
					if(passSession.getPassport().getBalance()!=null) {
						Locale localeCN=Locale.CHINA;
						NumberFormat currencyFormat=NumberFormat.getCurrencyInstance(localeCN);
						text1="余额："+currencyFormat.format(passSession.getPassport().getBalance());
						Cost cost=(Cost)passSession.getAttribute("pass_cost");
						// A positive cash part of the cost means the balance could not cover the
						// charge.
						if( cost!=null && cost.getCash().doubleValue()>0 ) { //余额不足出现现金
							text1+=" 不足扣费";
						}
					}
				}
				// The temporary-space occupancy text fills only the lines still empty. With both
				// empty it takes both lines; otherwise it fills the first empty one and puts the
				// start time in its tooltip.
				if( (text1==null || text2==null) ) {
					CarparkArea exitArea=(CarparkArea)passSession.getAttribute("PASS_EXIT_AREA");
					if( exitArea!=null && exitArea.getArea_level().intValue()==1 ) {
						CarparkPresenceRecord takeChargeRecord=(CarparkPresenceRecord)passSession.getAttribute("takeChargeRecord");
						if( takeChargeRecord!=null && takeChargeRecord.getEnter_time()!=null ) {
							Cost cost=(Cost)passSession.getAttribute("pass_cost");
							int chargeMinutes;
							// A positive charge time from the cost takes precedence; otherwise
							// minutes are counted from the charge record's entry up to the pass
							// time. The cost attribute is read without a null check here.
							if( cost.getChargeTimeMinutes()>0 ) {
								chargeMinutes=cost.getChargeTimeMinutes();
							}else {
								chargeMinutes=ServiceUtil.getMins(takeChargeRecord.getEnter_time(), passTime);
							}
							//-----------------------------------
							if( text1==null && text2==null ) {
								text1="占用临停车位:"+appService.getTimeLenDes(chargeMinutes);
								totip1="当车牌:"+takeChargeRecord.getEnter_plate()+"入场时开始占用临停车位!并且开始计临停费。";
								text2="计费开始时间:"+(new SimpleDateFormat("MM月dd日 HH:mm:ss")).format(takeChargeRecord.getEnter_time());
								totip2="该时间为"+takeChargeRecord.getEnter_plate()+"入场时间，开始占用临停车位时间";
							}else {
								String occupyText="占用临停车位:"+appService.getTimeLenDes(chargeMinutes);
								String occupyTip="当车牌:"+takeChargeRecord.getEnter_plate()+"入场时开始占用临停车位!"
										+ "<br>并且开始计临停费。"
										+ "计费开始时间:"+(new SimpleDateFormat("MM月dd日 HH:mm:ss")).format(takeChargeRecord.getEnter_time());
								if( text1==null ) {
									text1=occupyText;
									totip1=occupyTip;
								}else if( text2==null ) {
									text2=occupyText;
									totip2=occupyTip;
								}
							}
						}
					}
				}
				// Owner and occupancy text is used only while a line is still free and an owner is
				// known.
				if( (text1==null || text2==null) && passSession.getCarOwner()!=null ) {
					//显示车位占用
					if( enterRecord!=null && enterRecord.getOccupy_plate()!=null && enterRecord.getOccupy_plate().length()>0
							&& enterRecord.getOccupy_passport_type_no()!=null && enterRecord.getOccupy_passport_type_no().length()>0
							&& !enterRecord.getOccupy_passport_type_no().equals(passSession.getPassportType().getPassport_type_no())
							&& enterRecord.getOccupy_end_time()!=null) {
						// Occupancy by another pass type is shown only when its type number
						// differs from the current pass type and that type exists in the config
						// cache.
						CarparkPassportType passportType=(CarparkPassportType)ServiceUtil.getServiceContext().getDBConfigCache()
								.getPassportTypeMap().get(enterRecord.getOccupy_passport_type_no());
						if( passportType!=null ) {
							// The occupied span runs from entry to the end of occupancy, in whole
							// seconds.
							int tp=(int)TimeUnit.MILLISECONDS.toSeconds(enterRecord.getOccupy_end_time().getTime()-enterRecord.getEnter_time().getTime());
							String dsc=appService.getTimeLenSecDes(tp);
							// Pass type 0 is shown as temporary-space occupancy; any other type
							// shows its own name.
							if( passportType.getPass_type().intValue()==0 ) {
								text2="占用临停车位: "+dsc;
							}else {
								text2=passportType.getPassport_type_name()+": "+dsc;
							}
							totip2="";
							if( !enterRecord.getOccupy_plate().equals(passSession.getPassPlate()) ) { //不同车牌
								totip2+="本车入场时已占用车位车牌: "+enterRecord.getOccupy_plate()+"<br>";
							}
							totip2+=(
									(passportType.getPass_type().intValue()==0)?"本车占用临停车位开始: ":("本车为"+passportType.getPassport_type_name()+"开始：")
									)
									+(new SimpleDateFormat("yy年MM月dd日 HH:mm")).format(enterRecord.getEnter_time())+"<br>";
							totip2+=(
									(passportType.getPass_type().intValue()==0)?"本车占用临停车位结束: ":("本车为"+passportType.getPassport_type_name()+"结束：")
									)
									+(new SimpleDateFormat("yy年MM月dd日 HH:mm")).format(enterRecord.getOccupy_end_time().getTime())+"<br>";
							totip2+=(
									(passportType.getPass_type().intValue()==0)?"本车占用临停车位时长: ":("本车为"+passportType.getPassport_type_name()+"时长：")
									)
									+dsc;
						}
					}
					//
					if( text2==null ){
						String ownerName=passSession.getCarOwner().getCar_owner_name();
						ownerName=ServiceUtil.getServiceContext().getHideSensitiveInfo().getGuiSensitiveValue("car_owner_name", ownerName);
						if( text1==null ) {
							text1="车主："+ownerName;
						}else if( text2==null ) {
							text2="车主："+ownerName;
							infoLabel2.setForeground(Color.WHITE); //车主用白色
						}
					}
				}
				//--------------------------------------------------------------------
				infoLabel1.setText(text1);
				if(totip1!=null && totip1.length()>0) {
					// Tooltips are wrapped in html so the <br> separators break lines.
					infoLabel1.setToolTipText("<html>"+totip1+"</html>");
				}else {
					infoLabel1.setToolTipText(null);
				}

				//--------------------------------------------------------------------
				//停车地点(计费区域分段计时)
				Cost cost=(Cost)passSession.getAttribute("pass_cost");
				// Per-area durations are listed only when more than one area is configured.
				// Entries whose parkLen is not an integer are skipped silently.
				if( cost!=null && cost.getAreaChargeLenList()!=null && !cost.getAreaChargeLenList().isEmpty()
						&& ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().size()>1
						) {
					String areaLine1="";
					String areaLine2="";
					// Each area's text goes comma-separated into the visible line and one per line
					// into the tooltip.
					for( Map<String, String> m:cost.getAreaChargeLenList() ) {
						String areaName=m.get("areaName");
						try {
							String areaText=areaName+": "+appService.getTimeLenDes(Integer.parseInt(m.get("parkLen")));
							//
							if( areaLine1.length()>0 ) {
								areaLine1+=", ";
							}
							areaLine1+=areaText;
							//
							if( areaLine2.length()>0 ) {
								areaLine2+="<br>";
							}
							areaLine2+=areaText;
						}catch(Exception ex) {
						}
					}
					if( areaLine2.length()>0 ) { //提示
						if( cost.getCharge_start_time()!=null ) {
							areaLine2="计费开始："+(new SimpleDateFormat("yy年MM月dd日 HH:mm:ss")).format(cost.getCharge_start_time())+"<br>"+areaLine2;
						}
						if( totip2==null || totip2.length()==0 ) {
							totip2=areaLine2;
						}else {
							totip2+="<br>"+areaLine2;
						}
					}
					if( areaLine1.length()>0 ){
						if( text2!=null && text2.length()!=0 ){
							text2+=", "+areaLine1;
						}else {
							text2=areaLine1;
						}
					}
				}
				//--------------------------------------------------------------------
				String key_MonthlyFreeDurationInfo="MonthlyFreeDurationInfo";
				Map<?,?> infoMap=(Map<?,?>)passSession.getAttribute(key_MonthlyFreeDurationInfo);
				if( infoMap!=null ){
					String monthlyPlate=(String)infoMap.get("monthlyFreeDurationPlateNo");
					// Monthly free-duration info applies only when it was computed for the plate
					// now being passed. It is put in front of text2, and its tooltip parts are
					// split on semicolons.
					if( monthlyPlate!=null && monthlyPlate.length()>0 && monthlyPlate.equals(passSession.getPassPlate()) ){
						String guiDisplayMonthDuration=(String)infoMap.get("guiDisplayMonthDuration");
						String guiTipMonthDuration=(String)infoMap.get("guiTipMonthDuration");
						if( guiDisplayMonthDuration!=null && guiDisplayMonthDuration.length()>0 ){
							if( text2!=null && text2.length()!=0 ){
								text2 = guiDisplayMonthDuration + ", " +text2;
							}else{
								text2 = guiDisplayMonthDuration;
							}
						}
						if( guiTipMonthDuration!=null && guiTipMonthDuration.length()>0 ){
							for( String tip :guiTipMonthDuration.split(";") ){
								if( tip!=null && tip.length()>0 ){
									if( totip2!=null && totip2.length()>0 ){
										totip2+="<br>"+tip;
									}else{
										totip2=tip;
									}
								}
							}
						}
					}
				}
				//--------------------------------------------------------------------
				infoLabel2.setText(text2);
				{
					if(totip2!=null && totip2.length()>0) {
						infoLabel2.setToolTipText("<html>"+totip2+"</html>");
					}else {
						infoLabel2.setToolTipText(null);
					}
				}
			}
		}catch(Exception ex) {
			GuiLog.getLog().warn("",ex);
		}
	}

	private void setCarTypeInfo() {
		try {
			// The flag is cleared while the combo selection is changed in code, so listeners that
			// check it can ignore the selection event this method fires; the finally block sets it
			// back even if the update throws.
			canactionCartype=false; //不可操作以免引发状态污染
			CarparkCarType carType=passSession.getCarType();
			if( carType!=null ){
				int selectIndex=carTypeSelect.getSelectedIndex(); //记录原来选中项序号，用来检查选中项是否切换了
				//下面找到更新后应该选中的项序号
				int count=carTypeSelect.getItemCount();
				int needSelectIndex=selectIndex;
				ComboBoxEntry<CarparkCarType> t;
				for( int i=0; i<count; ++i ){
					t=carTypeSelect.getItemAt(i);
					// The current selection is kept when no entry matches the session car type.
					// Only the first match is used.
					if( t.getKey().getCar_type_no().equals(carType.getCar_type_no())  ){
						needSelectIndex=i;
						break;
					}
				}
				//
				if( needSelectIndex!=selectIndex ){ //需要切换选中项
					carTypeSelect.setSelectedIndex(needSelectIndex);
				}
			}
		}finally {
			canactionCartype=true; //恢复可用
		}
	}
}
