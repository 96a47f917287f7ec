/*
 * Builds the strategy definitions a settings screen offers for four scopes: one channel, one
 * passport type, one channel paired with one passport type, and the whole carpark. Each method
 * starts a new LinkedList and appends entries in a fixed order. Option lists are filled from the
 * configuration cache reached through ServiceUtil.getServiceContext().getDBConfigCache(), which
 * holds passport types, car types, areas, channels and the channel-to-area mapping, so the lists
 * reflect what the cache holds at call time. The carpark list also reads the driver map and config
 * properties. The methods keep no fields and do not call one another.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.StrategyDefineAdapter;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.vo.DesKeyValueEntry;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import com.brasavo.carpark.equipment.ProductDrivers;

/**
 * Default set of per-channel strategy definitions. Each entry carries a key, a display name, a
 * default value, help text and an optional list of allowed values; a null list means free text
 * input.
 *
 * 缺省实现的策略定义。
 *
 * Builds the per-channel, per-pass-type strategy entries; the entry set and keys depend on whether
 * the channel is unmanned and whether its area definition has exit and/or enter areas.
 *
 * Builds the list of configurable carpark strategy entries, each with its key,
 * label, default value, description and selectable options.
 */
public class DefaultStrategyDefine extends StrategyDefineAdapter
{	
	/**
	 * Builds channel-level entries in three stages: a fixed general block, then area-dependent
	 * entries only when the cache has a ChannelArea for channelNo, then a fixed voice and gate
	 * block. A channel number with no ChannelArea still gets the general and trailing entries,
	 * just without the area section. channelNo is only used for lookups and to exclude the channel
	 * itself from the exit-side option list.
	 */
	@Override
	public List<DesKeyValueEntry<String,String>> newChannelStrategyList(String channelNo)
	{		
		// A LinkedList keeps entries in the order they are added below, and that order is the
		// order in which the definitions are returned.
		List<DesKeyValueEntry<String,String>> returnList = new LinkedList<DesKeyValueEntry<String,String>>();	
		//-----------------------------------------通道配置--------------------------------------------		
		////////////////////////////是否开启通道授权/////////////////////////
		List<KeyValueEntry<String,String>> selectList0 = new ArrayList<KeyValueEntry<String,String>>(2);
		// Option keys are the values that get stored. Labels are only for display. The entry's
		// default "0" leaves channel authorization off until it is changed.
		selectList0.add(new KeyValueEntry<String,String>("0", "关闭"));
		selectList0.add(new KeyValueEntry<String,String>("1", "开启"));		
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_AUTH", "是否开启通道授权",  "0", "开启后,必须在[出入权限设置]中定义允许通行的规则(否则所有车将无法通行)。一般只有在【放行策略】无法满足需求时才会开启此功能", selectList0));
	
		///////////////////////车牌模糊匹配//////////////////////////
		List<KeyValueEntry<String,String>> selectList1 = new ArrayList<KeyValueEntry<String,String>>(2);
		// Keys run "0" to "2": exact match, then only the first character wrong, then any one
		// character wrong. The default "0" keeps exact matching.
		selectList1.add(new KeyValueEntry<String,String>("0", "关闭,完全匹配"));
		selectList1.add(new KeyValueEntry<String,String>("1", "只允许首字母错误"));
		selectList1.add(new KeyValueEntry<String,String>("2", "允许任意1位字母错误"));		
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PLATE_LIKE", "车牌模糊匹配", "0", "多用于无人值守月卡入口通道", selectList1));
	
		/////////////////////////////////车牌过滤///////////////////////////////////
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PLATE_FILTER", "无效车牌过滤", "TTTTT,ZZZZZ", "多个用英文逗号','隔开；比如自动识别井盖，水管等输出TTTTT等无效车牌", null));
		// "默认" is stored literally as the default. Any other text entered here becomes custom
		// display and voice content for this channel.
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PASS_DISPLAY_VOICE", "放行显示与语音", "默认", "默认:入口欢迎光临，出口一路顺风。如果需要自定义，请输入自定义内容，比如一路平安，如果车道屏不支持TTS语音，且语音未定义，只能播报默认值", null));
		
		// selectList0 is pointed at a fresh list. Options are listed as 1, 2, 3 and then 0
		// ("disabled") last, and the entry below defaults to "1", which requires a detected
		// vehicle before a scan can open the gate.
		selectList0 = new ArrayList<KeyValueEntry<String,String>>(3);
		selectList0.add(new KeyValueEntry<String,String>("1", "必须检测到车辆，才允许扫一扫"));
		selectList0.add(new KeyValueEntry<String,String>("2", "无论有无车辆，都允许扫一扫"));
		selectList0.add(new KeyValueEntry<String,String>("3", "必须无牌车，才允许扫一扫"));
		selectList0.add(new KeyValueEntry<String,String>("0", "禁止车主扫一扫放行功能"));
		
		//是否需要检测到车的信号，才允许微信/支付宝扫一扫放行
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_SCAN_PASS", "车主扫一扫放行(主扫)", "1", "是否需要检测到车辆(地感触发车牌识别)，才允许微信/支付宝扫一扫开闸放行(多用于无人值守，未检测到车牌/或无牌的情况下)。如果选择无车辆检测信号允许放行的话，会导致行人(任何人)随便用手机扫一扫开闸，存在安全隐患。", selectList0));
		
		// This on/off pair uses "1" for on and "2" for off, not the "1"/"0" used elsewhere. The
		// entry below defaults to "2", so reading a card does not wait for the loop detector.
		selectList0 = new ArrayList<KeyValueEntry<String,String>>(2);
		selectList0.add(new KeyValueEntry<String,String>("1", "开启"));
		selectList0.add(new KeyValueEntry<String,String>("2", "关闭"));
		
		//是否需要检测到车的信号，才允许刷卡
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_SWIPE_CARD_PASS", "压地感读卡", "2", "是否需要检测到车辆(地感)，才允许刷卡", selectList0));
			
		//扫码缴费策略
		selectList0 = new ArrayList<KeyValueEntry<String,String>>(2);
		// "0" allows paying by scan as soon as a fee exists. "1" waits until the amount has been
		// announced. The default is "0".
		selectList0.add(new KeyValueEntry<String,String>("0", "只要产生了费用, 就可扫码缴费"));
		selectList0.add(new KeyValueEntry<String,String>("1", "必须播报了缴费金额才可以扫码缴费"));
		
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_SCAN_SELPAY_AFTER_PLAY", "车道扫码缴费策略", "0", "在有人值守，需要人工判断并选择车型计费的情况，根据需要部分车场可能开启了默认车型计费但不播报费用的功能，人工选择车型后，再手动播报金额，此时车主才能缴费，防止车型不正确，车主自助缴费少缴费。如果车道为入口并开启了入场缴费，此设置也有效", selectList0));
		
		// Collects candidate temporary pass types for scan entry. defaultPassportNo stays null
		// unless a qualifying type is marked as the default one.
		selectList0 = new LinkedList<KeyValueEntry<String,String>>();
		String defaultPassportNo = null;
		// Iteration order of the passport type map's values decides the option order. That order
		// is whatever the cache's map provides.
		Collection<CarparkPassportType> passPortTypeList = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().values();
		for(CarparkPassportType passportType : passPortTypeList)
		{			
			// A type qualifies only when pass_type is 0 and use_muti_car is exactly 0. A null
			// use_muti_car excludes the type, and so does any other value.
			if(passportType.getPass_type()==0 && passportType.getUse_muti_car()!=null && passportType.getUse_muti_car()==0)
			{
				selectList0.add(new KeyValueEntry<String,String>(passportType.getPassport_type_no(), passportType.getPassport_type_name()));	
				// A qualifying type whose passport_type_number is 0 becomes the default. If
				// several qualify, the last one iterated wins, because the loop does not break.
				if(passportType.getPassport_type_number()!=null && passportType.getPassport_type_number()==0)
				{				
					defaultPassportNo = passportType.getPassport_type_no();	
				}
			}
		}			
		// The entry is added only when at least one type qualified. Its default may still be null
		// when none of those types has passport_type_number 0.
		if(!selectList0.isEmpty())
		{
			returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_SCAN_PASSPORT_TEMP_TYPE_NO", "扫码通行默认卡类型", defaultPassportNo, "微信或支付宝扫码通行默认的临停卡类型", selectList0));				
		}		
		// Prepared here but attached further down to the camera blacklist/whitelist entry. Options
		// are ordered 1, 2, 0 and the default is "1".
		List<KeyValueEntry<String,String>> selectList3 = new ArrayList<KeyValueEntry<String,String>>(3);
		selectList3.add(new KeyValueEntry<String,String>("1", "自动同步并下载黑白名单"));
		selectList3.add(new KeyValueEntry<String,String>("2", "关闭自动下载黑白名单,并自动清空相机黑白名单"));
		selectList3.add(new KeyValueEntry<String,String>("0", "关闭自动下载黑白名单,保留相机内黑白名单数据"));
			
		// Builds keys "1" to "15" with labels in minutes, so "10" gives the label "10分钟". The
		// entry's default "10" is one of these keys.
		List<KeyValueEntry<String,String>> selectListx1x = new ArrayList<KeyValueEntry<String,String>>(15);			
		for(int i=1;i<=15;i++)
		{
			selectListx1x.add(new KeyValueEntry<String,String>(String.valueOf(i), i+"分钟"));
		}
		
		// The key string is kept exactly as written. Readers of this setting look it up by the
		// same literal.
		returnList.add(new DesKeyValueEntry<String,String>("CHANEL_CONFIRM_DIALOGTIMEOUT", "等待弹框确认放行超时期", "10", "当出现弹出放行确认框，最大等待保安处理超时期，默认为10分钟，不建议设置小于5分钟", selectListx1x));
			
		List<KeyValueEntry<String,String>>  lo = new LinkedList<KeyValueEntry<String,String>>();
		// Constants.NO_STR and Constants.YES_STR are the stored values. The default NO_STR means a
		// timed-out dialog is handled as a cancel.
		lo.add(new KeyValueEntry<String,String>(Constants.NO_STR,   "当取消放行处理"));
		lo.add(new KeyValueEntry<String,String>(Constants.YES_STR,   "当确认放行处理"));
		// lo is reassigned later for the multi-car reminder entry. This entry keeps the two-option
		// list it was built with here.
		returnList.add(new DesKeyValueEntry<String,String>("CHANEL_CONFIRM_DIALOG_TIMEOUT_HANDLE", "放行弹框超时处理方式", Constants.NO_STR,"当识别到车牌出现弹出框后值班员超时未处理，系统自动处理方式，值得注意的是：如果本通道是区域的出口, 当设置了出口弹框禁止取消时，系统只能当成确认处理(此处如果设置了取消处理无效)",   lo));
		
		
		// Free-text list of car type names separated by commas. The default "0" is plain text and
		// does not name any type.
		returnList.add(new DesKeyValueEntry<String,String>("YELLOW_PLATE_OPEN_IO2", "双路开闸车型", "0", "输入车型名称,比如大型车,多个使用英文逗号隔开。常用于车道2个道闸，一个接io1,一个接io2,如果小车,io1开闸，如果大车io1和io2同时开闸",  null));
	
		//黑白名单同步到相机开启状态
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_BLACKWHITELIST_CAMERA", "相机黑白名单", "1", "需要【停车场策略】开启黑白名单同步到相机功能，这里的设置才有意义。该设置更改后1分钟左右生效",  selectList3));
		
		
		///////////////////////////////////////区域相关规则设置///////////////////////////////////////////			
		Map<String, ChannelArea>  channelAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas(); 
		// Looks up the channel's own area definition. When it is absent, everything up to the
		// voice entries at the end of the method is skipped.
		ChannelArea channelArea = channelAreaMap.get(channelNo);
		if(channelArea!=null)
		{
			//////////////////////////////////////////入口子母车算法////
			if(channelArea.getEnterAreas()!=null &&channelArea.getEnterAreas().size()>1)
			{
				// Runs only when the channel enters more than one area. The options are those
				// areas in list order, and the default is the first one. For example, enter areas
				// [A, B] give options A, B with default A.
				List<KeyValueEntry<String,String>> areaList = new ArrayList<KeyValueEntry<String,String>>(channelArea.getEnterAreas().size());
				for(CarparkArea area : channelArea.getEnterAreas())
				{
					areaList.add(new KeyValueEntry<String,String>(area.getArea_no(), area.getArea_name()));
				}
				String defaultV = areaList.get(0).getKey();
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_ENTER_MUTI_CAR_AREA", "入场判断子母车场区", defaultV,"该通道关联多个场区入场，如果启用子母车算法，请选择一个判断场区", areaList));	
			}				
			
			//如果入口的关联区域是区域级别的
			if(channelArea!=null && channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty() &&channelArea.getEnterAreas().get(0).getArea_level() ==1)
			{
				// Reached only when the first enter area has area_level 1. The empty check before
				// get(0) keeps the index valid.
				Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();	
				List<KeyValueEntry<String,String>> vMEnList = new ArrayList<KeyValueEntry<String,String>>(carTypeMap.size()+1);
				vMEnList.add(new KeyValueEntry<String,String>( "0",  "系统判断"));
				for(CarparkCarType type : carTypeMap.values())
				{
					vMEnList.add(new KeyValueEntry<String,String>(type.getCar_type_no(), type.getCar_type_name()));
				}			
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_ENTER_BIND_CARTYPE", "入口绑定车型", "0", "该通道入场时绑定车型, 多用于专用车道，比如出租车道，如果指定了具体车型, 临停(未注册)车辆从此车道入场，都默认为指定车型，这样计费与权限都可按此车型额外设置",   vMEnList));
			
				//提醒子母车信息与语音	
				lo = new LinkedList<KeyValueEntry<String,String>>();
				lo.add(new KeyValueEntry<String,String>( "0",  "禁用不播报"));
				// "0" disables the multi-car reminder and "1" shows and announces it. The entry's
				// default is "0".
				lo.add(new KeyValueEntry<String,String>( "1",  "显示并播报"));
				
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_ENTER_TIP_MUTICAR", "提醒子母车信息与语音", "0","如果启用，当子母车放行成功或禁止通行时，显示屏提醒车主场内已有车辆在场，并播报已在场车牌号，已入场",   lo));
			
			}	
			///如果出口的关联区域是区域级别的
			if(channelArea!=null && channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty() &&channelArea.getExitAreas().get(channelArea.getExitAreas().size()-1).getArea_level() ==1)
			{
				// The exit side checks the level of the last exit area (index size-1), while the
				// enter side above checks the first enter area. Only level 1 adds the exit
				// car-type binding.
				Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();	
				List<KeyValueEntry<String,String>> vMEnList = new ArrayList<KeyValueEntry<String,String>>(carTypeMap.size()+1);
				vMEnList.add(new KeyValueEntry<String,String>( "0",  "系统判断"));
				for(CarparkCarType type : carTypeMap.values())
				{
					vMEnList.add(new KeyValueEntry<String,String>(type.getCar_type_no(), type.getCar_type_name()));
				}			
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_EXIT_BIND_CARTYPE", "出口绑定车型", "0", "该通道离场时绑定车型, 多用于专用车道，比如出租车道，如果指定了具体车型, 临停(未注册)车辆从此车道离场，都默认为指定车型，这样计费与权限都可按此车型额外设置",   vMEnList));
			
			}	
			
				
			//---------------------------同一车辆车牌多长时间不能通过本车道-------------		
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			
			// May be null. The null check inside the exit-channel loop below, and the one inside
			// the enter-channel loop, lets each loop add nothing in that case instead of failing.
			Map<String,List<String>>  areaChannelMap =  ServiceUtil.getServiceContext().getDBConfigCache().getAreaChannelsMap();
			//如果出口的规则
			if(channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty())
			{
				// The exit branch takes precedence. A channel that has both exit and enter areas
				// gets these exit entries and none of the enter-side entries in the else branch.
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_EXIT_NOT_REG_SECS", "车辆入场后本车道不处理相同车牌时间", "0", "单位:秒，小于或等于0，表示关闭此功能。大于0表示：车辆进场后必须超过一定时间才能通过此通道离场, 与下面一条功能配合使用", null));
				
				// The LinkedHashMap removes duplicates when a channel belongs to several exit
				// areas. It keeps the first position and maps channel number to channel name for
				// the options.
				Map<String,String> channelMaps = new LinkedHashMap<String,String>();
				//收集关联区域下除本车道外的所有入场车道
				for(CarparkArea area : channelArea.getExitAreas())
				{
					if(areaChannelMap!=null)
					{
						List<String> channelNos = areaChannelMap.get(area.getArea_no());
						if(channelNos!=null)
						{
							for(String c: channelNos )
							{
								// Skips the current channel so it cannot be offered as its own
								// related entry channel.
								if(channelNo.equals(c))
								{
									continue;
								}
								ChannelArea ca = channelAreaMap.get(c);
								// Keeps only channels whose own ChannelArea has enter areas, that
								// is, entry channels. Channels missing from channelMap are dropped
								// as well.
								if(ca!=null && ca.getEnterAreas()!=null && !ca.getEnterAreas().isEmpty() )
								{
									CarparkChannel channel = channelMap.get(c);
									if(channel!=null)
									{
										channelMaps.put(channel.getChannel_no(), channel.getChannel_name());
									}
								}
							}
						}
					}
				}			
				List<KeyValueEntry<String,String>> selectList112 = new LinkedList<KeyValueEntry<String,String>>();												
				// "0" stands for every entry channel of the related areas. It is listed before the
				// individual channels and is the entry's default.
				selectList112.add(new KeyValueEntry<String,String>("0","关联区域下的所有入场车道"));				
				for(Map.Entry<String,String> entry : channelMaps.entrySet())
				{
					selectList112.add(new KeyValueEntry<String,String>(entry.getKey(), entry.getValue()));								
				}
				
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_EXIT_NOT_REG_REF_ENTER", "丢弃车牌关联入场车道", "0", "与上面规则配合使用，常用于共闸车道，当车牌在指定车道入场后，本离场车道在指定时间将丢弃该车牌，如果丢弃时间为小于或等于0，此设置无效", selectList112));
				
			
				// The default is 120 seconds. Per the help text, 0 stops discarding.
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_DI_ORTHR_REG_NO_ENTER_DIS_TIME", "弹框中再次识别无入场记录车牌丢弃时间", "120", "秒，如果前车弹框确认中(一般支付弹框)，这个时候(指定时间范围内)突然识别一个无入场记录车牌, 这个车牌将丢弃，如果设置为0，将不丢弃。离场收费的车场车道建议设置此时间，实际运用中，车辆在支付的情况下车头可能已经过了识别区或在识别区边缘，视频流触发可能会突然给个错误车牌。如果设置了无入场记录车直接放行，导致开闸放行，或设置无入场记录给个默认费用，导致未收费或少收费(特别是无人值守的情况下)", null));
				
				
				selectList112 = new LinkedList<KeyValueEntry<String,String>>();
				selectList112.add(new KeyValueEntry<String,String>( Constants.NO_STR,   "保留旧窗口直到窗口超时"));
				selectList112.add(new KeyValueEntry<String,String>( Constants.YES_STR,   "关闭旧的只保留新的窗口"));
				// Keys follow the NO/YES constants. The default NO_STR keeps the old dialog until
				// it times out.
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_OLD_CONFIRM_HANDLE_WHEN_NEWCAR", "新来车时旧的确认或支付窗口处理模式", Constants.NO_STR,"当检测到新来车，之前的确认或支付窗口是否关闭(当取消处理)。当此车道无人管理，或者说不怎么管理的时候，建议关闭旧窗口, 注意如果环境比较复杂，比如多个摄像头，前车在车道支付中，也可能识别到后车就不能关闭保留就好", selectList112));
			}
			//如果入口的规则
			else if(channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty())
			{
				//车辆离场后本车道不处理相同车牌时间
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_ENTER_NOT_REG_SECS", "车辆离场后本车道不处理相同车牌时间", "0", "单位:秒，小于或等于0，表示关闭此功能。大于0表示：车辆离场后必须超过一定时间才能通过此通道入场, 与下面一条功能配合使用", null));
				
				// Collects exit channels for the enter side. In this branch the current channel
				// has null or empty exit areas, so the exit-area filter below already drops it
				// without an explicit skip.
				Map<String,String> channelMaps = new LinkedHashMap<String,String>();
				//只取第一个关联区域下的离场车道
				for(CarparkArea area : channelArea.getEnterAreas())
				{
					if(areaChannelMap!=null)
					{
						List<String> channelNos = areaChannelMap.get(area.getArea_no());
						if(channelNos!=null)
						{
							for(String c: channelNos )
							{								
								ChannelArea ca = channelAreaMap.get(c);
								if(ca!=null && ca.getExitAreas()!=null && !ca.getExitAreas().isEmpty() )
								{
									CarparkChannel channel = channelMap.get(c);
									if(channel!=null)
									{
										channelMaps.put(channel.getChannel_no(), channel.getChannel_name());
									}
								}
							}
						}
					}
					// The unconditional break limits collection to the first enter area, even when
					// areaChannelMap is null. Exit channels of later enter areas are not offered.
					break;
				}							
				List<KeyValueEntry<String,String>> selectList112 = new LinkedList<KeyValueEntry<String,String>>();												
				selectList112.add(new KeyValueEntry<String,String>("0","关联区域的下所有离场车道"));
				
				List<KeyValueEntry<String,String>> selectList113 = new LinkedList<KeyValueEntry<String,String>>();												
				// "0" means do not discard. Exit channels are added only when they share a managed
				// host with this channel.
				selectList113.add(new KeyValueEntry<String,String>("0","不丢弃直接处理"));				
				// Both host numbers stay null when the current channel is not in channelMap. No
				// equals check below can then match, so selectList113 holds only "0".
				CarparkChannel currentChannel =  channelMap.get(channelNo);				
				String currrentMangeHost1 = null; 
				String currrentMangeHost2 = null; 
				if(currentChannel!=null)
				{
					 currrentMangeHost1 = currentChannel.getManaged_host_no();
					 currrentMangeHost2 = currentChannel.getSlave_managed_host_no();					
				}				
				for(Map.Entry<String,String> entry : channelMaps.entrySet())
				{
					selectList112.add(new KeyValueEntry<String,String>(entry.getKey(), entry.getValue()));
					//有关联的出口车场
					CarparkChannel currentChannel1 =  channelMap.get(entry.getKey());	
					if(currentChannel1!=null)
					{						
						// An exit channel is added when its non-empty main host equals this
						// channel's main host, or else when its non-empty slave host equals this
						// channel's slave host. For example, with this channel on H1/S1, an exit
						// on H1/S9 matches, one on H2/S1 matches, and one on H2/S2 does not.
						if(currentChannel1.getManaged_host_no()!=null && currentChannel1.getManaged_host_no().length()>0 && currentChannel1.getManaged_host_no().equals(currrentMangeHost1))
						{
							selectList113.add(new KeyValueEntry<String,String>(entry.getKey(), entry.getValue()));		
						}
						else if(currentChannel1.getSlave_managed_host_no()!=null && currentChannel1.getSlave_managed_host_no().length()>0 && currentChannel1.getSlave_managed_host_no().equals(currrentMangeHost2))
						{
							selectList113.add(new KeyValueEntry<String,String>(entry.getKey(), entry.getValue()));	
						}
					}
				}							
				// Offers every collected exit channel from selectList112, while the next entry
				// offers only those in selectList113 that share a host.
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_ENTER_NOT_REG_REF_EXIT", "丢弃车牌关联离场车道", "0", "与上面规则配合使用，常用于共闸车道，当车牌在指定车道离场后，本入场车道在指定时间将丢弃该车牌，如果丢弃时间为小于或等于0，此设置无效", selectList112));
				
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_ENTER_NOT_REG_EXIT_PAY", "丢弃车牌当关联出口车道正在弹框确认", "0", "常用于共闸车道，如果选择关联出口，当关联车道有车正在弹框确认中(如支付中),  那么入场车道(本车道)将丢弃识别任何车牌，防止入口识别开闸，离场车辆逃费。注意：如选择了关联出口，建议离场车道需要使用地感触发，视频流可能会误识别，或者识别后倒车，这样入口将被锁定一段时间无法开闸，直到出场弹框超时或被处理。地感可以很好检测出口是否有车辆，从而判断弹框是否有效", selectList113));
				
			}
		}
		
		///////////////////播报车牌////////////
		List<KeyValueEntry<String,String>> selectList9 = new ArrayList<KeyValueEntry<String,String>>(2);		
		// This two-option list backs both the plate announcement entry and the pass-type
		// announcement entry that follows. Both default to "1".
		selectList9.add(new KeyValueEntry<String,String>("1", "播报" ));
		selectList9.add(new KeyValueEntry<String,String>("0", "不播报"));
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PLAY_VOICE_PLATE", "是否播报车牌",  "1", "车辆通过时是否播报车牌", selectList9));
		
		///////////////////播报车辆类型///////////////
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PLAY_VOICE_PASS_TYPE", "是否播报车辆类型",  "1", "车辆通过时是否播报车牌类型，比如临停车", selectList9));
	
		/////////车辆弹框后丢弃相同车牌时间， 确认处理中识别到相同车牌，丢弃超时期期内////////////
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_DIALOG_DISCARD_SAMEPLATE_SEC", "弹框后丢弃相同车牌时间", "60", "秒，弹框确认中识别到相同车牌，指定时间内丢弃，超过则关闭弹框重新计费弹框, 最小60秒", null));

		/////////放行成功后相同车牌处理时间期限////////////
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PASS_SUCCESS_TIMEOUT_SEC", "放行成功后识别相同车牌处理期限", "60", "秒，放行成功后，指定时间内识别到相同车牌, 和下面处理方式配合使用， 最小10秒, 最大 1200秒,  超过此时间的将重新进行放行处理", null));		
				
		// A new three-option list is built in the order 1, 0, 2. Its default "1" reopens the gate
		// without creating a new record.
		selectList9 = new ArrayList<KeyValueEntry<String,String>>(2);		
		selectList9.add(new KeyValueEntry<String,String>("1", "重新开闸，但不重新生成记录" ));
		selectList9.add(new KeyValueEntry<String,String>("0", "丢弃车牌，不处理"));
		selectList9.add(new KeyValueEntry<String,String>("2", "如果开闸失败重新开闸，否则丢弃车牌"));
		
		///////////放行成功后识别相同车牌处理方式//////////////////////
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PASS_SUCCESS_HANDLE_METHOD", "放行成功后识别相同车牌处理方式",  "1", "放行成功后，在上一条指定时间内识别到相同车牌，处理方式,  注意必须是连续的车牌才生效，如果中间有不同的车牌通行，直接放行逻辑处理。如果道闸有计数功能，建议选择丢弃或开闸失败再重新开，如果没有，建议选择重新开闸", selectList9));
			
		///////////////////////假车牌过滤时间范围///////////
		returnList.add(new DesKeyValueEntry<String,String>("FAKE_PLATE_FILTER", "假车牌过滤时间范围",  "0", "0:表示不过滤假车牌。00:00:00-23:59:59 表是全天过滤假车牌，07:00:00-19:00:00 表示此时间段过滤假车牌， 多个时间段可用英文逗号','隔开,  假车牌判断需要车牌识别相机支持才行", null));
										
	
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_CONFIRM_DISPLAY_MSG", "车辆需确认显示与语音", "默认", "默认:人工确认中,请稍后。如果需要自定义，请输入自定义内容，如果车道屏不支持TTS语音，将不播报语音, 无人值守, 可以输入车辆信息匹配异常, 请按呼叫按钮寻求帮助等等",   null));
	
		
	 	selectList9 = new ArrayList<KeyValueEntry<String,String>>(2);		
		selectList9.add(new KeyValueEntry<String,String>("0", "不处理" ));
		selectList9.add(new KeyValueEntry<String,String>("1", "直接落杆"));		
		// "0" does nothing and "1" lowers the barrier. The default is "0".
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_DIALOG_WHEN_GATE_OPENED", "车辆需要缴费但道闸未关闸", "0", "这个需要道闸开到位或关到位接入相机输入IO2状态。如果要强制关闸，相机输出IO2接入落杆线，道闸下地感如果有车发送落杆信号道闸不落杆(防止砸车)",selectList9));
	
	
		// Seconds as free text. Only values above 0 take effect, according to the help text.
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_POLE_DOWN_TIMEOUT", "无车时道闸自动关闭超时期限", "0", "单位秒，这个需要道闸开到位或关到位接入相机输入IO2状态或支持道闸状态检测相机，识别区有安装地感接入相机IO1状态或支持检测车辆离开的AI环境相机， 如果当前车道没有车辆，且道闸是开着的, 超过此设置时间将自动落杆, 大于0才有效", null));
		
	    // The returned list is a new LinkedList built on this call and holds no entries from
	    // earlier calls.
	    return returnList;
	}
	
	

	/**
	 * 按车辆类型编号返回该类型的附加策略定义列表。
	 * 编号为空、类型配置缓存为空或类型不存在时返回 null。
	 */
	@Override
	public List<DesKeyValueEntry<String, String>> newPassportTypeStrategyList(String passportTypeNo) {
		if (passportTypeNo == null) return null;
		Map<String, CarparkPassportType> map = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		if (map == null) return null;
		CarparkPassportType type = map.get(passportTypeNo);
		// 直接返回空 ，表示这个类型下没有定义指定的参数
		if (type == null) return null;

		// passport_type_number 为 0 的类型作为默认计费类型
		CarparkPassportType defaultType = null;
		// Finds the default type, the one with passport_type_number 0. The break makes the first
		// match in iteration order win, whereas the channel method keeps the last match.
		// defaultType stays null if there is none.
		for (CarparkPassportType of : map.values()) {
			if (of.getPassport_type_number() != null && of.getPassport_type_number() == 0) {
				defaultType = of;
				break;
			}
		}

		List<DesKeyValueEntry<String, String>> returnList = new LinkedList<DesKeyValueEntry<String, String>>();

		// Type-specific entries depend on pass_type: 2, then 1, then 0 or 5. Any other pass_type
		// skips this block and gets only the area and common entries further down.
		if (type.getPass_type() == 2) {

			// Default 7 days. Per the help text, 0 or a negative value turns the reminder off.
			returnList.add(new DesKeyValueEntry<String, String>("REMIND_PERIOD_DAYS", "有效期快到期提醒天数",
					"7",
					"当有效期小于等于指定天数时，提醒车主需要续费延期。0或负数表示关闭提醒", null));

			List<KeyValueEntry<String, String>> selectList008 = new LinkedList<KeyValueEntry<String, String>>();
			selectList008.add(new KeyValueEntry<String, String>(Constants.NO_STR, "当剩余天数不足时提醒"));
			selectList008.add(new KeyValueEntry<String, String>(Constants.YES_STR, "每次出入都提醒剩余天数"));
			returnList.add(new DesKeyValueEntry<String, String>("PLAY_REMIND_PERIOD_DAYS", "剩余有效天数播报方式",
					Constants.NO_STR,
					"播报剩余天数策略", selectList008));

			// "0" ignores expiry. Every other cached type is then offered as the type whose rules
			// are used for charging after expiry.
			List<KeyValueEntry<String, String>> expirelist = new LinkedList<KeyValueEntry<String, String>>();
			expirelist.add(new KeyValueEntry<String, String>("0", "不考虑，忽略"));
			for (CarparkPassportType of : map.values()) {
				// Skips the type being configured by comparing numbers. Each cached type must
				// therefore have a non-null passport_type_no, or equals is called on null.
				if (of.getPassport_type_no().equals(passportTypeNo)) continue;
				expirelist.add(new KeyValueEntry<String, String>(of.getPassport_type_no(), "以" + of.getPassport_type_name()
						+ "计费规则计费"));
			}

			// Defaults to the default type's number when one exists, otherwise to "0".
			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_EXPIRE_CHARGE_PASSTYPENO", "有效期过期处理",
					defaultType == null ? "0" : defaultType.getPassport_type_no(),
					"过期后是否收取临时费用", expirelist));

			// A day count as free text. The default "0" starts charging immediately on expiry.
			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_ALLOW_EXPIRE_DAYS", "有效期过期允许天数",
					"0",
					"0表示过期立即计费，大于0表示过指定天数后再计费，"
							+ "上面必须开启过期临停计费才有意义",
					null));

			List<KeyValueEntry<String, String>> selectList001 = new LinkedList<KeyValueEntry<String, String>>();
			selectList001.add(new KeyValueEntry<String, String>("0", "办理延期当天日期"));
			selectList001.add(new KeyValueEntry<String, String>("1", "接着上次的截止日期"));
			// "0" starts an extension on the day it is handled. "1" continues from the previous
			// end date.
			returnList.add(new DesKeyValueEntry<String, String>("DELAYED_START_TIME", "过期延期默认开始日期", "0",
					"办理延期当天日期:如果车在场内，(如果入场日期在有效期结束日期后,则为入场日期,否则接着上次结束日期)；不在场，则为办理业务当天日期。"
							+ "接着上次的截止日期：有效截止1"
							+ "5号，16号过期，20号延期，默认开始日期还是16开始",
					selectList001));

			selectList001 = new LinkedList<KeyValueEntry<String, String>>();
			selectList001.add(new KeyValueEntry<String, String>("0", "车辆在场则起始时间为入场日期0点"));
			selectList001.add(new KeyValueEntry<String, String>("1", "不论车辆是否在场则为办理当天0点"));
			// "0" uses the entry date for a car already inside. "1" uses the handling day in every
			// case.
			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_DELAYED_START_TIME_IGNOLENTER", "过期延期(办理延期当天日期)策略", "0",
					"当过期延期默认开始日期为办理延期当天日期时，是否考虑在场车辆。只针对平台WEB或软件延期有意义，自助延期本设置无效, "
							+ "在场车辆过期延期一定为入场开始日期",
					selectList001));
			// Free-text day count. 0 or a negative value keeps expired plates.
			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_EXPIREd_AUTO_DEL_DAYS", "自动注销已过期车牌天数",
					"0",
					"当此类型下的车牌过期后超过指定天数，系统将自动注销此车牌，比如希望过期后60天未进行延期的车牌自动删除，可输入60。0或负数表示永不删除",
					null));

			// 插入 在线最大延期日期
			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_DATEMAX_ONLNE_DATE", "线上延期最大截止日期",
					"2099-12-31",
					"车主自助在线(微信/支付宝)延期时的最大截止日期，格式为yyyy-MM-dd,比如值为:2019-09-08,假设车主有效期为2019-08-20, "
							+ "车主选择延期1个月，那么延期后效期为 2019-09-20, 大于2019-09-08，所以不能在线延期，只能到管理处延期。"
							+ "  非日期值表示不限制",
					null));

			selectList001 = new LinkedList<KeyValueEntry<String, String>>();
			selectList001.add(new KeyValueEntry<String, String>("0", "不显示临停费"));
			selectList001.add(new KeyValueEntry<String, String>("1", "显示临停费"));
			// "0" hides the in-park temporary fee in the extension dialog and "1" shows it. The
			// default hides it.
			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_RECHARGE_SHOW_TEMPMONEY",
					"场内车辆过期延期时临停费显示", "0",
					"当在场已过期车辆来办理延期, 延期弹出框是否显示在场车辆当前的临停费用, 这里只做提醒，是否需要先收临停费再续费，系统不考虑，也不记账，如果要记账"
							+ "，可以使用场内支付码让车主先付临停费。",
					selectList001));

		} else if (type.getPass_type() == 1) {

			// Amounts are in yuan as free text. 0 or a negative value disables the low-balance
			// reminder.
			returnList.add(new DesKeyValueEntry<String, String>("REMIND_BLANCE_MONEY", "余额不足提醒金额",
					"0",
					"单位元，当余额小于等于指定金额时，提醒车主需要充值。填入正实数，0或负数表示关闭提醒", null));

			List<KeyValueEntry<String, String>> selectList001 = new LinkedList<KeyValueEntry<String, String>>();
			selectList001.add(new KeyValueEntry<String, String>(Constants.NO_STR, "当余额不足时提醒"));
			selectList001.add(new KeyValueEntry<String, String>(Constants.YES_STR, "每次出入都播报余额"));
			// NO_STR announces only when the balance is low. YES_STR announces the balance on
			// every pass.
			returnList.add(new DesKeyValueEntry<String, String>("PLAY_BLANCE_STRATEGY", "余额播报方式",
					Constants.NO_STR, "播报余额策略",
					selectList001));

			// 扣费账户：0 车辆账户，1 车主账户
			selectList001 = new LinkedList<KeyValueEntry<String, String>>();
			selectList001.add(new KeyValueEntry<String, String>("0", "车辆账户扣费"));
			selectList001.add(new KeyValueEntry<String, String>("1", "车主账户扣费"));
			// "0" charges the vehicle's account and "1" the owner's account. The default is "0".
			returnList.add(new DesKeyValueEntry<String, String>("STOREAGE_DECUNT_AOUHNT", "扣费账户", "0",
					"如果选择车主账户扣费，请在停车场策略开启车主账户功能，该功能默认是关闭的。车主"
							+ "账户其名下多个车可以共享余额， "
							+ "还有就是如果希望储值车也有子母车功能，需要启用车主账户功能才能生效",
					selectList001));

			// 储值车子母车功能，默认关闭
			selectList001 = new LinkedList<KeyValueEntry<String, String>>();
			selectList001.add(new KeyValueEntry<String, String>("0", "关闭"));
			selectList001.add(new KeyValueEntry<String, String>("1", "启用"));
			// "0" keeps multi-car support off for this stored-value type, and that is the default.
			returnList.add(new DesKeyValueEntry<String, String>("STOREAGE_MUIT_SPACE_CAR", "子母车功能", "0",
					"一(多)位多车功能，默认储值类型是不支持，如果开启，上面扣费账户必须选择车主账户，否则不生效，与支持一卡多车(一个车主下多辆车)的临停类型(子母车)可实现先进场车辆为储值类型，后进场为临停类型。注意：一个车主下的多辆车必须只有储值类型和子母类临停车才行，如果出现月卡，免费类型，优先月卡子母车。储值车子母车功能将失效",
					selectList001));

			// 余额不足时改用的计费类型
			List<KeyValueEntry<String, String>> expirelist = new LinkedList<KeyValueEntry<String, String>>();
			// "0" keeps this type's own rules when the balance is short. The remaining options
			// list all other cached types, built the same way as the expiry list.
			expirelist.add(new KeyValueEntry<String, String>("0", "以本储值类型计费"));
			for (CarparkPassportType of : map.values()) {
				if (of.getPassport_type_no().equals(passportTypeNo)) continue;
				expirelist.add(new KeyValueEntry<String, String>(of.getPassport_type_no(), "以" + of.getPassport_type_name()
						+ "计费规则计费"));
			}

			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_INSUFFICIENT_CHARGE_PASSTYPENO",
					"当余额不足扣费时", "0",
					"当储值车余额不足以扣除本次停车费时，以本储值类型计费: 指类型不变，交现金离场。"
							+ "或者选择一个类型比如临停，重新计费离场",
					expirelist));

		} else if (type.getPass_type() == 0 || type.getPass_type() == 5) {

			// Only types that are not the default type get this entry. The default type has
			// passport_type_number 0, so it never points to itself.
			if (type.getPassport_type_number() == null || type.getPassport_type_number() != 0) {
				// 入场后默认采用的计费规则
				List<KeyValueEntry<String, String>> clist = new LinkedList<KeyValueEntry<String, String>>();

				// Options are the default type's rules (when a default type exists) followed by
				// "0" for this type's own rules. The default is the default type's number, or "0"
				// when there is none.
				if (defaultType != null) clist.add(new KeyValueEntry<String, String>(defaultType.getPassport_type_no(), "以"
						+ defaultType.getPassport_type_name() + "计费规则计费"));
				clist.add(new KeyValueEntry<String, String>("0", "以" + type.getPassport_type_name() + "计费规则计费"));
				returnList.add(new DesKeyValueEntry<String, String>("DEFALUT_CHARGE_PASSPORT_TYPE",
						type.getPassport_type_name() + "默认计费规则",
						defaultType == null ? "0" : defaultType.getPassport_type_no(),
						type.getPassport_type_name() + "允许入场后，默认计费规则。如果该类型没有定义计费规则，该设置有效，如果已经定义，那么始终以定义计费规则为准",
						clist));
			}
		}

		// belongArea holds only for pass_type 2 or 4 with use_muti_car exactly 1. Under that
		// condition the two area and space-count entries are appended after the type-specific
		// block.
		boolean belongArea = false;
		if (type.getPass_type() == 2 || type.getPass_type() == 4) {
			if (type.getUse_muti_car() != null && type.getUse_muti_car() == 1) belongArea = true;
		}

		if (belongArea) {
			List<KeyValueEntry<String, String>> selectList106 = new LinkedList<KeyValueEntry<String, String>>();
			selectList106.add(new KeyValueEntry<String, String>("0", "所有场区"));
			// Area options follow "0" for all areas. When the area map is null, only "0" is
			// offered.
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			if (areaMap != null) {
				for (CarparkArea area : areaMap.values()) {
					selectList106.add(new KeyValueEntry<String, String>(area.getArea_no(), area.getArea_name()));
				}
			}

			returnList.add(new DesKeyValueEntry<String, String>("PASSPORTTYPE_BELONG_AREA", "所属场区", "0",
					"为此类型指定场区，主要用于一或多位多车判断, 比如" +
							"地面月租车，地库月租车，" +
							"同时停地面，地库月租" + "需要收取占用车位时间, 分别停地面和地库不收费等",
					selectList106));
			// Default 1 space per owner. The 1000 limit mentioned in the help text is not checked
			// here.
			returnList.add(new DesKeyValueEntry<String, String>("PASSPORTTYPE_SPACE_NUM", "每个车主此类型对应车位数量", "1",
					"子母车注册使用，相当于该用户有几个固定或月租车位，默认是1，最多1000, 比如一个用户有100个固定车位(此处填写100)，200辆车，注册的时候可以注册1辆此类型的车牌，剩下199全部注册子母车即可"
							+ "。或者注册一个假车牌(6位数字车位号)，200个子母车即可。注意：只要车主绑定了1个此类型的车辆，就意味有这么多车位，如果绑定2辆就乘以2，以此类推",
					null));
		}

		// From here on, entries apply to every passport type regardless of pass_type. Their
		// numeric ranges are stated in the help texts only and are not validated in this method.
		returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_NOENTRY_FILTER_HOUS",
				"离场时无入场记录匹配上次出入记录筛选时间",
				"0",
				"单位小时,取值范围[0-8760(365天)], "
						+ "0表示不匹配，大于0表示筛选指定时间范围内出入流水。"
						+ "当车辆离开外场无法找到入场记录， 匹配n小时内最后一笔出"
						+ "入记录(如果存在)，当停车时长小于或等于M分钟则认为上次" +
						"离场无效，取上次入场时间与本次离场时间进行匹配计费。与下"
						+ "面2条规则配合使用",
				null));

		// Works together with the hours filter above. Matching happens only when the filter is
		// above 0 and the previous stay was within this many minutes.
		returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_NOENTRY_MATCH_MINS",
				"离场无入场记录匹配上次出入记录停车时长",
				"0",
				"单位分钟, 该设置和上个规则配合使用，"
						+ "一般填写免费时长时间，常用于无人值守车辆免费时长内离场掉头继续停车导致无场内记录使用。"
						+ "例如：填写30分钟，当找到上"
						+ "次停车记录(非人工放行)时长小于或等于30分钟，计费时长为"
						+ "上次入场时间到本次离场时间，当然如果上次已缴费，那么本"
						+ "次缴费=本次应收(上次入场时间开始计费)-上次已缴费金额; "
						+ "如果大于30分钟，则本次按照无入场记录处理。",
				null));

		// The default "-1" falls in the "0 or below" range, which means no cap.
		returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_NOENTRY_MATCH_MAXAMOUNT",
				"离场无入场记录匹配上次出入记录最高收费",
				"-1",
				"单位元, 小于或等于0，不限制(按照计费规则计费为准)，大于0表"
						+ "示最高收费限制(计费规则如果计费大于此金额，那么本次最高按此金额收费)",
				null));

		// An offset in minutes. For example, -60 moves the holiday start from Saturday 00:00 back
		// to Friday 23:00.
		returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_HOLIDAY_BEGIN_DURATION",
				"节假日计费开始偏移量",
				"0",
				"单位分钟, 最小-1439，最大1439, 如果此类型定义了按节假日或工作日计费，如果没有定义设置无效。小于0意味节假提前开始，大于0意味节假延后开始,  例如周五为工作日，如果周六为节假日，那么周六的00:00就是节假日开始，假设这里设置值为-60，相当于节假日提前1小时，就是从周五的23:00就开始了", null                  ));

		returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_HOLIDAY_END_DURATION",
				"节假日计费结束偏移量",
				"0",
				"单位分钟, " +
						"最小-1439，最大1439, 如果此类型定义了按节假日或工作日计费，如果没有定义设置"
						+ "无效。小于0意味节假提前结束，大于0意味节假延后结束,"
						+ "  例如 周一的00:00为工作日开始，如果周天为假日，那么周天的23:59:59为节假日结束。 假设这里设置值为60，相当于节假日延续1小时，就是从周一的1点前还是节假日范围，1点开始为工作日",
				null));

		// Time ranges separated by commas. "0" turns the feature off.
		returnList.add(new DesKeyValueEntry<String, String>("NO_FREE_TIME_RANGE1",
				"无免费时长时间范围",
				"0",
				"0表示关闭此功能，当进场时间或出场时间落在定义的时间范围内，不再享有免费时长， "
						+ "00:00:00-23:59:59范围内，可以分多个时间段，每个时间段由开始时间-结束时间组成，"
						+ "多个时间段按英文逗号隔开，比如  07:00:00-09:00:00,"
						+ " 16:30:00-18:30:00 表示入场或离场落在此时间范围内不再"
						+ "享有免费时长",
				null));

		List<KeyValueEntry<String, String>> selectListx1 = new ArrayList<>(2);
		selectListx1.add(new KeyValueEntry<String, String>("0", "关闭"));
		selectListx1.add(new KeyValueEntry<String, String>("1", "开启"));
		// "0" off, "1" on. The help text ties this to the carpark-level arrears setting, which
		// newCarparkStrategyList declares.
		returnList.add(new DesKeyValueEntry<String, String>("PASSPORTTYPE_ARREARAGE_FEE", "入场追缴功能", "0",
				"开启后此类型的车辆如果出现未收款订单，入场会进行追缴，关闭则不会。"
						+
						"注意：停车场策略中有个入场追缴逃费功能需要先开启，本设置开启才有效。",
				selectListx1));
		// The list is never empty here, because the common entries after the type-specific block
		// are appended for every type.
		return returnList;
	}

    /**
     * Builds the list of channel and pass-type strategy entries for a given channel number and passport type number.
     */
    @Override
    public List<DesKeyValueEntry<String, String>> newChannelPassportTypeStrategyList(String channelNo,
            String passportTypeNo) {
        // Each missing input or cache object returns null instead of an empty list. Callers must
        // handle null separately from "no entries".
        if(channelNo == null || channelNo.length() == 0){
            return null ;
        }
        
        // Checks the channels map for null and then the channel number. The pass-type map and
        // number are checked later, after the channel itself has been found.
        Map<String,CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
        if(channelMap == null){
            return null;
        }
        
        /** channel */
        CarparkChannel channel = channelMap.get(channelNo);
        if(channel==null){
            return null ;
        }
    
        /** pass_type */
        Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
        if(passportTypeMap == null){
            return null;
        }
        if(passportTypeNo == null || passportTypeNo.length() == 0){
            return null ;
        }
        CarparkPassportType passportType = passportTypeMap.get(passportTypeNo) ;
        if(passportType == null){
            return null ;
        }
        
        // Created before the ChannelArea lookup. If the lookup below fails, the method returns
        // null and this list is discarded.
        List<DesKeyValueEntry<String, String>> returnList = new LinkedList<DesKeyValueEntry<String, String>>();
        
        //取出此通道的区域定义
        ChannelArea channelArea = (ChannelArea) ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channelNo);
        // getChannelAreas() is used without a null check, unlike the other cache maps in this
        // method. A null channel area entry ends the method with null.
        if(channelArea == null){
            return null ;
        }
        
        // A channel can be both exit and enter. Each flag independently controls which exception
        // entries are added below.
        boolean exit = channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty() ;
        boolean enter = channelArea.getEnterAreas() != null && !channelArea.getEnterAreas().isEmpty() ;
        // channel_mode 1 = 无人通道
        boolean unManned = channel.getChannel_mode() == 1 ;
        
       
        // Every branch assigns defaultValue before it is read, as Java requires for a local.
        String defaultValue ;
        
        {
            // For a manned channel, the label of option "1" depends on the exit side. The default
            // is "1" except on an exit whose last exit area has level 1 or less, where pass_type 0
            // with use_muti_car not equal to 1 gets "2". For example, a plain pass_type 0 type at
            // a level-1 exit defaults to duty confirmation.
            if(!unManned){
                //人工通道
                List<KeyValueEntry<String, String>> passMannedlist = new LinkedList<KeyValueEntry<String, String>>();
                if(exit){
                    CarparkArea outArea = (CarparkArea) channelArea.getExitAreas().get(channelArea.getExitAreas().size()-1);
                    if(outArea.getArea_level() > 1){
                        defaultValue = "1" ;
                        passMannedlist.add(new KeyValueEntry<String, String>("1" , "自动放行"));
                    }
                    else{
                        if(passportType.getPass_type() == 0){
                            if(passportType.getUse_muti_car() != null && passportType.getUse_muti_car() == 1){
                                defaultValue = "1" ;
                            }
                            else{
                                defaultValue = "2" ;
                            }
                        }
                        else{
                            defaultValue = "1" ;
                        }
                        passMannedlist.add(new KeyValueEntry<String, String>("1" , "自动放行,产生费用才弹框"));
                    }
                }
                else{
                    defaultValue = "1" ;
                    passMannedlist.add(new KeyValueEntry<String, String>("1" , "自动放行"));
                }
                
                // Duty confirmation "2" and deny "3" are appended for every manned channel, after
                // the first option.
                passMannedlist.add(new KeyValueEntry<String, String>("2" , "值班人员弹框确认")); 
                passMannedlist.add(new KeyValueEntry<String, String>("3" , "禁止通行")); 
                
                // The key ends in _0 for manned channels. The unmanned branch uses _1, so each
                // mode stores its own value.
                returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_PASS_0", "放行处理", defaultValue, "可用用于简单的权限控制，比如临停车禁止通行", passMannedlist));
                
            }
            else{
                //无人通道
                defaultValue = "1" ;
                // Unmanned channels get only "1" and "3", because there is no duty-confirmation
                // option. The default is fixed at "1".
                List<KeyValueEntry<String, String>> passUnmannedlist = new LinkedList<KeyValueEntry<String, String>>();
               
                if(exit){
                    passUnmannedlist.add(new KeyValueEntry<String, String>("1" , "自动放行,产生费用自助缴费"));
                }
                else{
                    passUnmannedlist.add(new KeyValueEntry<String, String>("1" , "自动放行"));
                }
                passUnmannedlist.add(new KeyValueEntry<String, String>("3" , "禁止通行")); 
                returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_PASS_1", "放行处理", defaultValue, "可用用于简单的权限控制，比如临停车禁止通行", passUnmannedlist));
                
            }
            
            
        }
        
        /**
         * 以下为共用部分
         */
        
        /** 共用的异常处理选项 */
        List<KeyValueEntry<String, String>> passExceptionlist = new LinkedList<KeyValueEntry<String, String>>();
        if(!unManned){
            passExceptionlist.add(new KeyValueEntry<String, String>("2" , "值班人员弹框确认")); 
        }
        passExceptionlist.add(new KeyValueEntry<String, String>("1" , "允许,忽略")); 
        passExceptionlist.add(new KeyValueEntry<String, String>("3" , "禁止通行")); 
        
        /** 产生费用时的播报方式 */
        List<KeyValueEntry<String, String>> passPlayFeeVociceList = new LinkedList<KeyValueEntry<String, String>>();
        // The fee announcement entry exists only for manned channels. Its list is built and added
        // only inside this branch.
        if(!unManned){
            passPlayFeeVociceList.add(new KeyValueEntry<String, String>("0", "直接播报金额")); 
            passPlayFeeVociceList.add(new KeyValueEntry<String, String>("1", "播报人工确认中")); 
            returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_FEE_PLAY_VOICE", "当识别到车牌或刷卡产生费用", "0", "如果希望每人工判断车型后再手动播报,可选择先播报人工确认中", passPlayFeeVociceList));
        }

    
        /** 未找到入场记录,异常处理 */
        if(exit){
            // Default for "no entry record": "1" when the last exit area's level is above 1, or
            // when pass_type is 2 or 4. Otherwise it is "3" on unmanned channels and "2" on manned
            // ones. For example, pass_type 0 at a level-1 manned exit gives "2".
            CarparkArea outArea = (CarparkArea) channelArea.getExitAreas().get(channelArea.getExitAreas().size()-1);
            if(outArea.getArea_level() > 1){
                defaultValue = "1" ;
            }
            else{
                if(unManned){
                    if(passportType.getPass_type() == 2 ||
                            passportType.getPass_type() == 4){
                        defaultValue = "1";
                    }
                    else{
                        defaultValue = "3" ;
                    }
                }
                else{
                    if(passportType.getPass_type() == 2 ||
                            passportType.getPass_type() == 4){
                        defaultValue = "1" ;
                    }
                    else{
                        defaultValue = "2" ;
                    }
                }
            }
            
            // A separate three-option list is built here, and it does not depend on unManned,
            // unlike the shared passExceptionlist.
            List<KeyValueEntry<String, String>> passExceptionlistb = new LinkedList<KeyValueEntry<String, String>>();
            passExceptionlistb.add(new KeyValueEntry<String, String>("2" , "值班人员弹框确认")); 
            passExceptionlistb.add(new KeyValueEntry<String, String>("1" , "允许,忽略")); 
            passExceptionlistb.add(new KeyValueEntry<String, String>("3" , "禁止通行")); 
            returnList.add(new DesKeyValueEntry<String, String>(unManned ? "CHANNEL_PASSTYPE_PASS_NOT_RECORD_1" : "CHANNEL_PASSTYPE_PASS_NOT_RECORD_0", "未找到入场记录", defaultValue, "异常处理策略", passExceptionlistb));
        }
           
        /** 车牌/ETC重复入场 */
        if(enter){
            // Plate/ETC repeat entry defaults to "1" for every pass type.
            returnList.add(new DesKeyValueEntry<String, String>(unManned ? "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_1" : "CHANNEL_PASSTYPE_PASS_PLATE_REPEAT_ENTER_0", "[车牌/ETC]重复入场", "1", "异常处理策略", passExceptionlist));
        }
        
        /** 扫码/刷卡重复入场 */
        if(enter){
            // Uses the first enter area. Both the level above 1 and the other case give the same
            // result: "1" for pass_type 2 or 4 and "3" otherwise, so the area level does not
            // change this default.
            CarparkArea enterArea = (CarparkArea) channelArea.getEnterAreas().get(0);
            if(enterArea.getArea_level() > 1){
                //如果为内部区域入口
                if(passportType.getPass_type() == 2 ||
                        passportType.getPass_type() == 4){
                    defaultValue = "1" ;
                }
                else{
                    defaultValue = "3" ;
                }
            }
            else{
                if(passportType.getPass_type() == 2 ||
                        passportType.getPass_type() == 4){
                    defaultValue = "1" ;
                }
                else{
                    defaultValue = "3" ;
                }
            }
            
            returnList.add(new DesKeyValueEntry<String, String>(unManned ? "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_1" : "CHANNEL_PASSTYPE_PASS_SCAN_REPEAT_ENTER_0", "[扫码/刷卡]重复入场", defaultValue, "异常处理策略", passExceptionlist));
        }
        
        /** 无通行权限 */
        List<KeyValueEntry<String, String>> passExceptionlist0 = new LinkedList<KeyValueEntry<String, String>>();
        if(!unManned){
            passExceptionlist0.add(new KeyValueEntry<String, String>("2" , "值班人员弹框确认")); 
        }
        passExceptionlist0.add(new KeyValueEntry<String, String>("3" , "禁止通行")); 
        // Defaults to "3" (deny). On unmanned channels this is the only option.
        returnList.add(new DesKeyValueEntry<String, String>(unManned ? "CHANNEL_PASSTYPE_NO_PERMISSION_PASS_1" : "CHANNEL_PASSTYPE_NO_PERMISSION_PASS_0", "无权限通行", "3", "异常处理策略", passExceptionlist0));
        
        /** 车位已满处理方式 */
        if(enter){
            // The shared list is copied into a new list before "4" is appended. That way the
            // queueing option appears only in the parking-full entry and not in the other entries
            // that use passExceptionlist.
            List<KeyValueEntry<String, String>> passExceptionlistx = new LinkedList<KeyValueEntry<String, String>>();
            passExceptionlistx.addAll(passExceptionlist);
            passExceptionlistx.add(new KeyValueEntry<String, String>("4", "排队等候")); 
            returnList.add(new DesKeyValueEntry<String, String>(unManned ? "CHANNEL_PASSTYPE_PARKING_FULL_1" : "CHANNEL_PASSTYPE_PARKING_FULL_0", "车位已满", "1", "车位已满处理方式。排队等候是指：识别到车牌，发现车位已满，等待开闸，直到有其它车离场(有余位)再自动开闸",passExceptionlistx));
        }
        
        /** 有效期过期 */
        if(passportType.getPass_type() == 2){
            // Added only for pass_type 2. It reuses the shared exception list and defaults to "1".
            returnList.add(new DesKeyValueEntry<String, String>(unManned ? "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_1" : "CHANNEL_PASSTYPE_PASS_DATE_EXPIRE_0", "有效期过期", "1","异常处理策略", passExceptionlist));
        }
        
       /** 是否为白名单*/
        if(passportType.getPass_type() == 2 ||
                passportType.getPass_type() == 4){
            // Only pass_type 2 or 4 gets the whitelist entry. Its default YES_STR marks the type
            // as whitelisted for this channel.
            List<KeyValueEntry<String, String>> lo = new LinkedList<KeyValueEntry<String, String>>();
            lo.add(new KeyValueEntry<String, String>(Constants.YES_STR, "是")); 
            lo.add(new KeyValueEntry<String, String>(Constants.NO_STR, "否")); 
            returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_WHITELIST", "是否为白名单", Constants.YES_STR, "该车牌类型对于此通道来说是否是白名单，多用于相机白名单下载。黑名单: 只要车牌/卡类型名称 以 【黑名单】开头，比如黑名单,黑名单车 ...或者注册车牌状态为黑名单都归类为黑名单，该设置更改后1分钟左右生效 ",lo));
        }
        
        /** 放行显示与语音 */
        returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_DISPLAY_VOICE", "放行显示与语音", "默认", "默认:入口欢迎光临，出口一路顺风。如果需要自定义，请输入自定义内容，比如一路平安，如果车道屏不支持TTS语音，且语音未定义，只能播报默认值, 此处优先级高于车道策略定义的", null));
        
        // The forced-confirmation time ranges apply only to manned channels. "0" turns them off.
        if(!unManned){
            /** 强制人工确认时间段 */
            returnList.add(new DesKeyValueEntry<String, String>("CHANNEL_PASSTYPE_NO_FORECE_DIALOG_0", "强制人工确认时间范围", "0" , "当放行方式为自动放行是此设置有意义, 0表示关闭此功能. 此工作模式是每天, 多个时间段用英文逗号隔开, 开始时间必须小于结束时间, 比如 00:00:00-08:00:00, 18:00:00-23:59:59 表示下午6点到早上8点需要强制人工确认, 其他时间按通行策略定义的放行", null));
        }
        
        return returnList ;
    }

	/**
	 * Builds carpark-wide entries. First comes the default equipment series, whose options come
	 * from ProductDrivers filtered by the "show.select.eqtypes" property. The rest is fixed
	 * charging, discount, retention and API entries, plus a car-type entry that appears only when
	 * the cache has car types. The method takes no arguments and reads driver names, config
	 * properties and the car type map on each call.
	 */
	@Override
	public List<DesKeyValueEntry<String, String>> newCarparkStrategyList() {
		List<DesKeyValueEntry<String, String>> returnList = new LinkedList<DesKeyValueEntry<String, String>>();
		
		// Sized from the full driver map. Its entries are added later from selectMap, which may be
		// a subset.
		List<KeyValueEntry<String, String>> defaultAddEqList = new ArrayList<KeyValueEntry<String, String>>(ProductDrivers.getProductDriverMap().size());
		Map<String, ProductDrivers.DriverName[]> pvMap = ProductDrivers.getProductDriverMap();
		Map<String, ProductDrivers.DriverName[]> selectMap = new LinkedHashMap<String, ProductDrivers.DriverName[]>();
		
		// A comma-separated list of driver names. Each name is trimmed, and empty names or names
		// not in the driver map are skipped. The LinkedHashMap keeps the listed order and
		// collapses duplicates.
		String selectNames = ServiceUtil.getServiceContext().getConfig().getProperty("show.select.eqtypes");
		
		if (selectNames != null && selectNames.length() > 0) {
			String[] sxt = selectNames.split(",");
			for (String s : sxt) {
				s = s.trim();
				if (s.length() > 0 && pvMap.containsKey(s)) {
					selectMap.put(s, pvMap.get(s));
				}
			}
		}
		// When no listed name matched, or the property is absent or empty, every driver is
		// offered. Otherwise the default product is appended if it is known and not already
		// listed. For example, "A, B,X" with A and B known and default D gives A, B, D.
		if (selectMap.isEmpty()) {
			selectMap.putAll(pvMap);
		} else {
			String defaultV = ProductDrivers.getDefaultProductName();
			if (defaultV != null && !selectMap.containsKey(defaultV) && pvMap.containsKey(defaultV)) {
				selectMap.put(defaultV, pvMap.get(defaultV));
			}
		}
		for (String name : selectMap.keySet()) {
			// Looks up "<name>.alias" and falls back to the name when the alias is empty. The
			// option key stays the driver name; only the label changes.
			String t = ServiceUtil.getServiceContext().getConfig().getProperty(name + ".alias", name);
			String m;
			if (t != null && t.length() > 0) {
				m = t;
			} else {
				m = name;
			}
			defaultAddEqList.add(new KeyValueEntry<String, String>(name, m + " 设备系列"));
		}
		
		// The default is ProductDrivers.getDefaultProductName(). It appears in the options
		// whenever it exists in the driver map.
		returnList.add(new DesKeyValueEntry<String, String>( 
				"DEFAULT_DQ_TYPES",
				"默认设备系列",
				ProductDrivers.getDefaultProductName(),
				"当新增通道时，默认新增的设备类型与驱动型号，简化配置用", defaultAddEqList));
		
		List<KeyValueEntry<String, String>> selectlist0 = new LinkedList<KeyValueEntry<String, String>>();
		// "1" upgrades or downgrades plate types inside the park. "2" keeps the type judged at
		// entry. The default is "1".
		selectlist0.add(new KeyValueEntry<String, String>("1", "车牌类型场内智能升降级"));
		selectlist0.add(new KeyValueEntry<String, String>("2", "以入场时系统判别的车牌类型为准"));
		returnList.add(new DesKeyValueEntry<String, String>( "ONESPACE_MUTICARS",
				"一(多)位多车策略",
				"1",
				"假设场内同时存在两辆车(第一辆车为月卡车|第二辆为子母车)，智能升降级是指月卡离场，子母车计算(月卡离场时间-子母车入场时间)的费用(占用临停车位费用,子母车离场时结算)，同时在场子母车升级为月卡车。另外一种策略则不自动升降级，入场是啥，出场就是啥(月卡车离场还是月卡，子母车一直计费直到离场)",
				selectlist0));
		selectlist0 = new ArrayList<KeyValueEntry<String, String>>(7);
		// Keys and labels are both "1" to "7". The default "7" is the largest.
		for(int i =1;i<=7;i++){
			selectlist0.add(new KeyValueEntry<String, String>(String.valueOf(i), String.valueOf(i)));
		}
		returnList.add(new DesKeyValueEntry<String, String>( "MIN_PLATE_CHAR_LENGTH",
				"车牌最小字符长度限制",
				"7",
				"这里主要是配合人工输入车牌校验使用, 如果有港澳牌可以将其改小",
				selectlist0));
		
		selectlist0 = new LinkedList<KeyValueEntry<String, String>>();
		// "0" recalculates at the time of the query. "1" prefers an existing lane order.
		selectlist0.add(new KeyValueEntry<String, String>("0", "以查费时间重新计费"));
		selectlist0.add(new KeyValueEntry<String, String>("1", "优先车道费用订单"));
		returnList.add(new DesKeyValueEntry<String, String>( "CARPARK_QUERY_FEE_TIME",
				"场内查费订单策略",
				"0",
				"用于APP以及场内缴费或第三方接口查费时使用，当查费时不指定查费截至时间，默认以系统当前时间重新查费并生成订单。如果选择优先车道费用订单，那么优先查询所有离场车道是否存在相同车牌收费订单(以车牌识别识别时间为准5分钟内订单有效)，如果存在订单，优先返回不重新计费，如果不存在则重新计费。",
				selectlist0));
		
		// Free-text day count. 0 or below never releases the space.
		returnList.add(new DesKeyValueEntry<String, String>("TEMP_SPACE_TAKE_DAYS", "临停车位被占用天数", "0", "天,由于车牌识别错误率问题，时间长久导致错误车一直停留场内占用车位，小于等于0表示永不释放，大于0表示停车时长超过指定天数将自动释放车位，但不删除记录", null));

		returnList.add(new DesKeyValueEntry<String, String>("DEFAULT_PLATE_PREFIX", "默认车牌前缀", "粤B", "当车牌补录，默认文字。根据当地地域设置，比如深圳设置为粤B,武汉:鄂A等", null));
		// Minutes as free text, defaulting to 15.
		returnList.add(new DesKeyValueEntry<String, String>("MAXSTAY_TIME_LENGTH", "场内缴费后最大停留时间", "15", "分钟, 场内集中收费或者自助缴费后，场内的最大停留时间。", null));

		List<KeyValueEntry<String, String>> selectList1 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList1.add(new KeyValueEntry<String, String>("0", "否"));
		selectList1.add(new KeyValueEntry<String, String>("1", "是"));
		// "0" opens automatically after contactless payment. "1" asks the booth to confirm.
		returnList.add(new DesKeyValueEntry<String, String>("FREESECT_PAYMENT_CONFIRM", "ETC/无感支付后岗亭是否还需确认开闸", "0", "无感支付后，出口岗亭是否还需确认开闸。否：自动放行，是:弹框确认", selectList1));

		selectList1 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList1.add(new KeyValueEntry<String, String>("0", "显示收费窗口前"));
		selectList1.add(new KeyValueEntry<String, String>("1", "显示收费窗口后"));
		// "0" tries contactless payment before showing the charge window. "1" tries it after.
		returnList.add(new DesKeyValueEntry<String, String>("FREESECT_PAYMENT_ACTION", "ETC/无感支付调用时序", "0", "如果有开通了ETC或互联网无感支付，是在显示收费窗口前还是后调用，显示收费前调用: 先调用无感支付，如果扣费失败再显示请缴费多少钱; 如果是后调用，先提示请缴费多少钱，然后同时尝试请求无感支付。", selectList1));

		Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		// Added only when the car type map is non-empty. fisrt is fixed at "0", so the default is
		// the system choice whatever types exist.
		if (carTypeMap != null && !carTypeMap.isEmpty()) {
			List<KeyValueEntry<String, String>> selectlistx = new LinkedList<KeyValueEntry<String, String>>();
			String fisrt = "0";
			selectlistx.add(new KeyValueEntry<String, String>("0", "系统默认"));
			for (Map.Entry<String, CarparkCarType> c : carTypeMap.entrySet()) {
				selectlistx.add(new KeyValueEntry<String, String>(c.getKey(), c.getValue().getCar_type_name()));
			}
			returnList.add(new DesKeyValueEntry<String, String>("YELLOW_PLATE_CAR_TYPE", "黄牌车默认车型", fisrt,  "定义车牌颜色为黄色的车牌车辆类型, 建议默认, 如果有需要到车型绑定菜单中设置，比如有些教练车也是黄牌，但是小车", selectlistx));
		}

		List<KeyValueEntry<String, String>> selectList891 = new ArrayList<KeyValueEntry<String, String>>(2);
		// Keys "1" to "10" times. The list grows past its initial capacity of 2.
		for(int i = 1;i<=10;i++){
			selectList891.add(new KeyValueEntry<String, String>(String.valueOf(i), i+"次"));
		}
		returnList.add(new DesKeyValueEntry<String, String>( "CARPARK_DISCOUT_T_ACARAPARK",
				"同一辆车最多打折次数",
				"1",
				"指在一次停车中同一辆车最多允许被打折次数。1：表示最多只能打折1次，以此类推，如允许多次打折，优惠叠加",
				selectList891));

		List<KeyValueEntry<String, String>> selectList89 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList89.add(new KeyValueEntry<String, String>("0", "同一个商户可优惠多次"));
		selectList89.add(new KeyValueEntry<String, String>("1", "同一个商户仅可优惠1次"));
		// "0" lets one merchant discount the same car several times. "1" allows once. The default
		// is "1".
		returnList.add(new DesKeyValueEntry<String, String>( "CARPARK_DISCOUT_MER_STRATE",
				"商户打折/优惠策略",
				"1",
				"这里是指在1次停车过程中同一商户对同一辆车可打折/优惠几次，与上面的最多打折次数配合使用,当最多打折次数不等于1时，本设置才有意义",
				selectList89));

		List<KeyValueEntry<String, String>> selectList99 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList99.add(new KeyValueEntry<String, String>("0", "禁用"));
		selectList99.add(new KeyValueEntry<String, String>("1", "启用"));
		// "0" disabled by default.
		returnList.add(new DesKeyValueEntry<String, String>("ENTER_PAY_ENABLE", "入场收费功能", "0", "需要入场收费插件支持,否则设置无效", selectList99));

		List<KeyValueEntry<String, String>> selectList19 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList19.add(new KeyValueEntry<String, String>("0", "证件抓拍后免费"));
		selectList19.add(new KeyValueEntry<String, String>("1", "只做凭证不免费"));
		returnList.add(new DesKeyValueEntry<String, String>("ZHENGJIAN_CAPTURE", "证件抓拍策略", "0", "离场时证件抓拍后，是否免费。岗亭电脑需要配USB相机(像QQ聊天那种即可)", selectList19));
		// Retention periods are days as free text: 730 for records and 365 for pictures, on both
		// the server and the booth client.
		returnList.add(new DesKeyValueEntry<String, String>("SERVER_RECORD_MAX_DAY", "服务器历史记录保存天数", "730", "天, 服务器历史出入、收费、日志等记录最大保存天数。", null));
		
		returnList.add(new DesKeyValueEntry<String, String>("SERVER_PICTURE_MAX_DAY", "服务器历史图片保存天数", "365", "天, 服务器图片保存最大保存天数。建议根据实际硬盘大小定义。", null));

		returnList.add(new DesKeyValueEntry<String, String>("CLIENT_RECORD_MAX_DAY", "岗亭电脑历史记录保存天数", "730", "天, 岗亭客户端历史出入、收费、日志等记录最大保存天数。", null));
		returnList.add(new DesKeyValueEntry<String, String>("CLIENT_PICTURE_MAX_DAY", "岗亭电脑历史图片保存天数", "365", "天, 岗亭客户端图片保存最大保存天数。建议根据实际硬盘大小定义。", null));

		List<KeyValueEntry<String, String>> lo = new LinkedList<KeyValueEntry<String, String>>();
		// YES_STR allows cancelling the exit charge dialog, and it is the default.
		lo.add(new KeyValueEntry<String, String>(Constants.YES_STR, "允许取消操作"));
		lo.add(new KeyValueEntry<String, String>(Constants.NO_STR, "禁止取消操作"));
		returnList.add(new DesKeyValueEntry<String, String>("CARPARK_DIALOG_EXIT_CANCEL_STRATEGY","出口收费框是否允许取消", Constants.YES_STR, "当识别到车牌出现弹出框后是否允许取消操作",lo));
		// Days as free text. 0 turns the memory off, and the help text states a range of 0 to 365.
		returnList.add(new DesKeyValueEntry<String, String>("MEND_CAR_TYPE_MERMERY_DAYS", "人工修改车辆类型记忆时间", "180", "单位天，范围: 0-365天，当为0时，表示关闭此功能,    当临停车辆入场或离场时，车辆类型经过人工修改(后台修改或弹框修改)，系统保存此车牌的车辆类型一段时间，车牌再次入场时默认为修改过的车辆类型", null));

		//CROSS_SEGMENT_CHARGE_STRATEGY
		List<KeyValueEntry<String, String>> selectList9 = new ArrayList<KeyValueEntry<String, String>>(4);
		// Four options, "0" to "3", for the first unit that crosses a segment. The default "0"
		// takes the higher amount.
		selectList9.add(new KeyValueEntry<String, String>("0", "按两段中单元最高金额计费"));
		selectList9.add(new KeyValueEntry<String, String>("1", "按两段中单元最低金额计费"));
		selectList9.add(new KeyValueEntry<String, String>("2", "按下段单元金额计费"));
		selectList9.add(new KeyValueEntry<String, String>("3", "按本段单元金额计费"));
		returnList.add(new DesKeyValueEntry<String, String>("CROSS_SEGMENT_CHARGE_STRATEGY","第一个计费单元跨段计费策略", "0", "用于分时段按时间间隔周期计费(一般为首小时10元，以后每小时收2元)，入场时间开始的一个计费单元落在哪段则为前段(本段)，跨过的为下段，一般命名为白天时段，夜间时段。假设计费单元是60分钟，当车辆停车的第一个60分钟如果跨段(白天入场)，这60分钟是按照白天10元还是取夜间2元, 按本段取10元，按下段取2元，如果夜间入场，按本段取2元，按下段取10元。按最高则不论白跨夜还是夜跨白，都取10，按最低都取2", selectList9));

		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		// "0" merges first and last segments that share a rule; "1" keeps them separate.
		selectList9.add(new KeyValueEntry<String, String>("0", "当首段与尾段属于同规则时合并时段计算"));
		selectList9.add(new KeyValueEntry<String, String>("1", "当首段与尾段属于同规则时分开时段计算"));
		returnList.add(new DesKeyValueEntry<String, String>("SEGMENTED_CHARGE_PERIOD_STRATEGY", "分段计费时段策略", "0", "用于分时段计费。假设白天时段8:00-20:00收10元,夜间时段:20:00-8:00为夜间时段收5元，车辆停车从6:00-23:00。 首时段是6-8点2小时，8-20点12小时，尾段：20-23点3小时。由于首段和尾段都属于夜间。合并算法则算夜间5小时，白天12小时，收费15。分开算法：首2小时5元+白天10元+尾3小时5元，合计20元 ", selectList9));

		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		// "0" recharges the time left after the free period is subtracted. "1" subtracts the money
		// for the discounted time.
		selectList9.add(new KeyValueEntry<String, String>("0", "减免时长后剩余时长重新计费"));
		selectList9.add(new KeyValueEntry<String, String>("1", "直接优惠时长对应金额(入场时间开始)"));
		returnList.add(new DesKeyValueEntry<String, String>( "FREE_TIME_LEN_DISCOUNT_CHARGESTRATEGY",
				"按时长折扣计费策略",
				"0",
				"2种策略不同在于一种是先减去免费时长,剩余时长重新计费,总金额(应收)-剩余时长计费金额(实收)=优惠金额；一种是计算总停车金额(应收)-(入场时间+优惠时长截止时间)对应停车费金额(优惠)=实收金额。假设计费规则每小时1元,24小时内封顶10元,10小时则达到最高收费10元。如果停车12小时(10元封顶)，优惠2小时。减免时长后剩余时长计费策略: 优惠0元，收10元; 直接优惠时长对应金额策略: 优惠2元,收费8元",
				selectList9));

		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		// Defaults to "0", so free time is not kept after a time discount.
		selectList9.add(new KeyValueEntry<String, String>("0", "不再享有"));
		selectList9.add(new KeyValueEntry<String, String>("1", "继续享有"));
		returnList.add(new DesKeyValueEntry<String, String>( "FREE_TIME_LEN_DISCOUNT_FREE_TIME",
				"按时长打折优惠后免费时长",
				"0",
				"如果使用了按时长优惠后, 是否继续享有计费规则中的免费时间, 该策略只适用于减免时长后剩余时长重新计费策略",
				selectList9));

		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		// Defaults to "0", so the first segment is not charged again after a time discount.
		selectList9.add(new KeyValueEntry<String, String>("0", "不再计算首段"));
		selectList9.add(new KeyValueEntry<String, String>("1", "需要计算首段"));
		returnList.add(new DesKeyValueEntry<String, String>( "FREE_TIME_LEN_DISCOUNT_FIRST_TIME",
				"按时长打折优惠后计算首段",
				"0",
				"如果使用了按时长优惠后,是否需要计算首段金额，这个主要用在按时间间隔周期计费, 该策略只适用于减免时长后剩余时长计费策略",
				selectList9));

		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		// "0" drops the leftover seconds and "1" rounds up to the next minute. For example, 30:01
		// gives 30 or 31 minutes.
		selectList9.add(new KeyValueEntry<String, String>("0", "向前取舍,丢弃秒数"));
		selectList9.add(new KeyValueEntry<String, String>("1", "向后取舍,超过进一"));
		returnList.add(new DesKeyValueEntry<String, String>( "DURATION_SECONS_TO_MINUTES",
				"时长秒换算分钟策略",
				"0",
				"多用在计费,停车时长换算。比如停车30分钟01秒,如果向前取舍，那么算30分钟，如果向后取舍, 那么算31分钟。",
				selectList9));
		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		// "0" makes a stay under one minute free. "1" charges one minute.
		selectList9.add(new KeyValueEntry<String, String>("0", "不计费,免费"));
		selectList9.add(new KeyValueEntry<String, String>("1", "按1分钟计费"));
		returnList.add(new DesKeyValueEntry<String, String>( "PARKING_LESS_THRAN_A_MINS",
				"停车不足一分钟策略",
				"0",
				"当计费时长秒数向前取舍, 当车辆停车时长少于1分钟离场时，是否计费",
				selectList9));
		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		// "1" rounds a partial unit up to a full unit and "0" does not, with "1" listed first as
		// the default.
		selectList9.add(new KeyValueEntry<String, String>("1", "按一个计费单元计费"));
		selectList9.add(new KeyValueEntry<String, String>("0", "不计费"));
		returnList.add(new DesKeyValueEntry<String, String>( "LESS_THAN_A_UNIT_CHARGE_STRATEGY",
				"不足一个计费单元计费策略",
				"1",
				"用于按时间隔单元计费，假设每15分钟(计费单元为15分钟)收2元,当停车17分钟时,如果是按一个计费单元计费,那么收30分钟4元；否则收2元。",
				selectList9));
		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		// "0" uses the largest free-until time and "1" uses the newest discount.
		selectList9.add(new KeyValueEntry<String, String>("0", "以最大免费时间为准"));
		selectList9.add(new KeyValueEntry<String, String>("1", "以最新打折记录为准"));
		returnList.add(new DesKeyValueEntry<String, String>( "FREE_PARKING_TIME_MUTI_STR",
				"出现多笔免费到指定时间打折",
				"0",
				"当允许多次打折，同一辆车进行了多次免费到指定到截止时间, 计费时的判断标准。",
				selectList9));

		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		// "0" uses the outer exit time for an open inner record. "1" drops the inner record.
		selectList9.add(new KeyValueEntry<String, String>("0", "使用外场离场时间"));
		selectList9.add(new KeyValueEntry<String, String>("1", "丢弃内场进场记录"));
		returnList.add(new DesKeyValueEntry<String, String>( "PARKING_INNER_UNEXIT_RECORD",
				"计费时内场记录有入场无离场数据策略",
				"0",
				"当车辆离开外场计费时，如果只有内场进场时间，没有对应的内场离场时间的处理方式。"
				+ "使用外场离场时间：系统默认为当前时间离开内场。 丢弃内场记录：系统将不考虑该车进了内场。常用与内外场收费不一致的情况。比如地面收费，地库免费的情况。",
				selectList9));

		// Free text in the format "prefix,prefix:type" with groups separated by ";". "0" turns the
		// feature off.
		returnList.add(new DesKeyValueEntry<String, String>("PARKING_PLATE_PREFIX_TYPE_BIND", "未登记车牌前缀类型绑定", "0",
				"为指定车牌前缀开头的临停车绑定车牌/卡类型，比如:以粤BXH,粤CX92,粤C16开头的车牌定义成出租车(可在车牌卡类型添加出租车)，可输入: 粤BXH,粤CX92,粤C16:出租车 。输入规则如下: 0表示关闭功能，车牌前缀a1,车牌前缀a2,...车牌前缀an:车牌类型; 车牌前缀b1,车牌前缀b2,...车牌前缀bn:车牌类型; ... 注意：绑定的自定义车牌/卡类型必须是临停类型，且不开启一位多车", null));
		
		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList9.add(new KeyValueEntry<String, String>("0", "关闭"));
		// "0" off and "1" on for the owner account balance. The default is off.
		selectList9.add(new KeyValueEntry<String, String>("1", "开启"));
		returnList.add(new DesKeyValueEntry<String, String>( "CAR_OWNER_ACCOUNT_BALANCE",
				"车主账户余额功能",
				"0",
				"如果启用，车主管理将多一个账户余额，其名下所有储值类型的车辆可共享此余额扣费。"
				+ "该余额暂时只能用于储值类型车辆扣费使用。另请参考车牌类型策略-储值类策略。",
				selectList9));
		
		List<KeyValueEntry<String, String>> selectListx1 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectListx1.add(new KeyValueEntry<String, String>("0", "关闭"));
		selectListx1.add(new KeyValueEntry<String, String>("1", "开启"));
		// Reuses the "0"/"1" off-on list, which is also attached to the camera blacklist/whitelist
		// entry that follows.
		returnList.add(new DesKeyValueEntry<String, String>( "CARPARK_ENTER_COLLECTION_FEE",
				"入场追缴逃费功能",
				"0",
				"开启后，系统将在入口进行追缴上次离场未缴费车(系统判断为逃费车辆)的费用，如果存在逃费，入口将收取完上次费用再开闸入场。"
				+ "注意：1.还需在车牌/卡类型策略中单独开启逃费追缴功能。  2.该功能与入场缴费功能冲突，如果入场缴费功能开启，就不要开启此功能, 3.入场只追缴本车场车辆最后一次未缴费订单, 如需多笔欠费订单同时追缴需要平台开通离场追缴功能",
	selectListx1));
		
		// Shares selectListx1 with the arrears entry above. The default "0" leaves camera sync
		// off.
		returnList.add(new DesKeyValueEntry<String, String>( "CARPARK_BLACKWHITELIST_FUN", "黑白名单同步到相机功能", "0", "是否开启黑白名单数据同步到相机功能。关闭意味着系统不会主动下发，也不会清空相机内已存在的黑白名单；开启后，车场所有通道将默认自动同步数据，也可通过【通道策略】(相机黑白名单)进行更多操作。白名单默认定义是所有月租车，所有免费/固定车；如果有特殊定义，请到【放行策略】-根据不同的通道定义不同的车牌类型是否为白名单。黑名单: 只要车牌/卡类型名称 以 【黑名单】开头，(有需要可自行添加)比如黑名单,黑名单车 ... 或者注册车牌状态为黑名单都归类为黑名单。该设置更改后1分钟左右生效", selectListx1));
		// Free text, defaulting to "0". Its help text asks for 16 to 32 characters, which this
		// method does not check.
		returnList.add(new DesKeyValueEntry<String, String>( "THIRD_INVOKE_API_SIGN_KEY", "第三方程序调用API签名秘钥", "0", "第三方程序调用车场API接口通信使用,字符长度为16-32之间。任意字符，一般为英文或数字, 配置完成，发送给第三方调用人员", null));
		// "0" allows any host, or a comma-separated list of addresses can be entered.
		returnList.add(new DesKeyValueEntry<String, String>( "THIRD_INVOKE_API_AUTH_HOSTS", "第三方程序调用API授权主机", "0", "0:表示拥有API秘钥的任何主机可调用，或者指定ip，比如:192.168.10.5，表示只允许主机地址为192.168.10.5主机调用，授权多个主机使用英文,隔开", null));
		// The list is returned in the order the entries were added.
		return returnList;
	}
}
