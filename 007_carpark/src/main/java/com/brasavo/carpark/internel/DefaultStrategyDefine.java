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

/**
 * Default set of per-channel strategy definitions. Each entry carries a key, a display name, a
 * default value, help text and an optional list of allowed values; a null list means free text
 * input.
 */
public class DefaultStrategyDefine extends StrategyDefineAdapter
{	
	/**
	 * Builds the strategy entries for one channel. The list order is the order in which entries
	 * are added below. Area-dependent entries only appear when the channel has an entry in the
	 * channel-area map, and which ones appear depends on its enter and exit areas.
	 */
	@Override
	public List<DesKeyValueEntry<String,String>> newChannelStrategyList(String channelNo)
	{		
		List<DesKeyValueEntry<String,String>> returnList = new LinkedList<DesKeyValueEntry<String,String>>();	
		//-----------------------------------------通道配置--------------------------------------------		
		////////////////////////////是否开启通道授权/////////////////////////
		List<KeyValueEntry<String,String>> selectList0 = new ArrayList<KeyValueEntry<String,String>>(2);
		selectList0.add(new KeyValueEntry<String,String>("0", "关闭"));
		selectList0.add(new KeyValueEntry<String,String>("1", "开启"));		
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_AUTH", "是否开启通道授权",  "0", "开启后,必须在[出入权限设置]中定义允许通行的规则(否则所有车将无法通行)。一般只有在【放行策略】无法满足需求时才会开启此功能", selectList0));
	
		///////////////////////车牌模糊匹配//////////////////////////
		List<KeyValueEntry<String,String>> selectList1 = new ArrayList<KeyValueEntry<String,String>>(2);
		selectList1.add(new KeyValueEntry<String,String>("0", "关闭,完全匹配"));
		selectList1.add(new KeyValueEntry<String,String>("1", "只允许首字母错误"));
		selectList1.add(new KeyValueEntry<String,String>("2", "允许任意1位字母错误"));		
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PLATE_LIKE", "车牌模糊匹配", "0", "多用于无人值守月卡入口通道", selectList1));
	
		/////////////////////////////////车牌过滤///////////////////////////////////
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PLATE_FILTER", "无效车牌过滤", "TTTTT,ZZZZZ", "多个用英文逗号','隔开；比如自动识别井盖，水管等输出TTTTT等无效车牌", null));
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PASS_DISPLAY_VOICE", "放行显示与语音", "默认", "默认:入口欢迎光临，出口一路顺风。如果需要自定义，请输入自定义内容，比如一路平安，如果车道屏不支持TTS语音，且语音未定义，只能播报默认值", null));
		
		// Reassigning selectList0 does not change the entries already added, because each one
		// keeps the list object it was given.
		selectList0 = new ArrayList<KeyValueEntry<String,String>>(3);
		selectList0.add(new KeyValueEntry<String,String>("1", "必须检测到车辆，才允许扫一扫"));
		selectList0.add(new KeyValueEntry<String,String>("2", "无论有无车辆，都允许扫一扫"));
		selectList0.add(new KeyValueEntry<String,String>("3", "必须无牌车，才允许扫一扫"));
		// The option order shown to the user puts "0" last, even though it is the lowest value.
		selectList0.add(new KeyValueEntry<String,String>("0", "禁止车主扫一扫放行功能"));
		
		//是否需要检测到车的信号，才允许微信/支付宝扫一扫放行
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_SCAN_PASS", "车主扫一扫放行(主扫)", "1", "是否需要检测到车辆(地感触发车牌识别)，才允许微信/支付宝扫一扫开闸放行(多用于无人值守，未检测到车牌/或无牌的情况下)。如果选择无车辆检测信号允许放行的话，会导致行人(任何人)随便用手机扫一扫开闸，存在安全隐患。", selectList0));
		
		selectList0 = new ArrayList<KeyValueEntry<String,String>>(2);
		selectList0.add(new KeyValueEntry<String,String>("1", "开启"));
		// Here "1" means on and "2" means off, unlike the 0/1 flags elsewhere. The default "2"
		// leaves card reading off.
		selectList0.add(new KeyValueEntry<String,String>("2", "关闭"));
		
		//是否需要检测到车的信号，才允许刷卡
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_SWIPE_CARD_PASS", "压地感读卡", "2", "是否需要检测到车辆(地感)，才允许刷卡", selectList0));
			
		//扫码缴费策略
		selectList0 = new ArrayList<KeyValueEntry<String,String>>(2);
		selectList0.add(new KeyValueEntry<String,String>("0", "只要产生了费用, 就可扫码缴费"));
		selectList0.add(new KeyValueEntry<String,String>("1", "必须播报了缴费金额才可以扫码缴费"));
		
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_SCAN_SELPAY_AFTER_PLAY", "车道扫码缴费策略", "0", "在有人值守，需要人工判断并选择车型计费的情况，根据需要部分车场可能开启了默认车型计费但不播报费用的功能，人工选择车型后，再手动播报金额，此时车主才能缴费，防止车型不正确，车主自助缴费少缴费。如果车道为入口并开启了入场缴费，此设置也有效", selectList0));
		
		selectList0 = new LinkedList<KeyValueEntry<String,String>>();
		String defaultPassportNo = null;
		Collection<CarparkPassportType> passPortTypeList = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().values();
		for(CarparkPassportType passportType : passPortTypeList)
		{			
			// Only pass type 0 with use_muti_car exactly 0 is listed. A null use_muti_car is
			// excluded rather than treated as 0.
			if(passportType.getPass_type()==0 && passportType.getUse_muti_car()!=null && passportType.getUse_muti_car()==0)
			{
				selectList0.add(new KeyValueEntry<String,String>(passportType.getPassport_type_no(), passportType.getPassport_type_name()));	
				// If several qualifying types have number 0, the last one iterated becomes the
				// default. If none do, the default stays null.
				if(passportType.getPassport_type_number()!=null && passportType.getPassport_type_number()==0)
				{				
					defaultPassportNo = passportType.getPassport_type_no();	
				}
			}
		}			
		// The entry is left out entirely when no passport type qualifies, so there is never an
		// option list without choices.
		if(!selectList0.isEmpty())
		{
			returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_SCAN_PASSPORT_TEMP_TYPE_NO", "扫码通行默认卡类型", defaultPassportNo, "微信或支付宝扫码通行默认的临停卡类型", selectList0));				
		}		
		List<KeyValueEntry<String,String>> selectList3 = new ArrayList<KeyValueEntry<String,String>>(3);
		selectList3.add(new KeyValueEntry<String,String>("1", "自动同步并下载黑白名单"));
		selectList3.add(new KeyValueEntry<String,String>("2", "关闭自动下载黑白名单,并自动清空相机黑白名单"));
		selectList3.add(new KeyValueEntry<String,String>("0", "关闭自动下载黑白名单,保留相机内黑白名单数据"));
			
		List<KeyValueEntry<String,String>> selectListx1x = new ArrayList<KeyValueEntry<String,String>>(15);			
		// Offers 1 to 15 minutes, so the default "10" is one of the listed values.
		for(int i=1;i<=15;i++)
		{
			selectListx1x.add(new KeyValueEntry<String,String>(String.valueOf(i), i+"分钟"));
		}
		
		returnList.add(new DesKeyValueEntry<String,String>("CHANEL_CONFIRM_DIALOGTIMEOUT", "等待弹框确认放行超时期", "10", "当出现弹出放行确认框，最大等待保安处理超时期，默认为10分钟，不建议设置小于5分钟", selectListx1x));
			
		List<KeyValueEntry<String,String>>  lo = new LinkedList<KeyValueEntry<String,String>>();
		// Uses the shared NO/YES constants, not "0"/"1", as the stored values.
		lo.add(new KeyValueEntry<String,String>(Constants.NO_STR,   "当取消放行处理"));
		lo.add(new KeyValueEntry<String,String>(Constants.YES_STR,   "当确认放行处理"));
		returnList.add(new DesKeyValueEntry<String,String>("CHANEL_CONFIRM_DIALOG_TIMEOUT_HANDLE", "放行弹框超时处理方式", Constants.NO_STR,"当识别到车牌出现弹出框后值班员超时未处理，系统自动处理方式，值得注意的是：如果本通道是区域的出口, 当设置了出口弹框禁止取消时，系统只能当成确认处理(此处如果设置了取消处理无效)",   lo));
		
		
		// Car type names separated by commas. The default "0" names no type.
		returnList.add(new DesKeyValueEntry<String,String>("YELLOW_PLATE_OPEN_IO2", "双路开闸车型", "0", "输入车型名称,比如大型车,多个使用英文逗号隔开。常用于车道2个道闸，一个接io1,一个接io2,如果小车,io1开闸，如果大车io1和io2同时开闸",  null));
	
		//黑白名单同步到相机开启状态
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_BLACKWHITELIST_CAMERA", "相机黑白名单", "1", "需要【停车场策略】开启黑白名单同步到相机功能，这里的设置才有意义。该设置更改后1分钟左右生效",  selectList3));
		
		
		///////////////////////////////////////区域相关规则设置///////////////////////////////////////////			
		Map<String, ChannelArea>  channelAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas(); 
		ChannelArea channelArea = channelAreaMap.get(channelNo);
		// With no area mapping for this channel, none of the area-dependent entries are added.
		if(channelArea!=null)
		{
			//////////////////////////////////////////入口子母车算法////
			if(channelArea.getEnterAreas()!=null &&channelArea.getEnterAreas().size()>1)
			{
				List<KeyValueEntry<String,String>> areaList = new ArrayList<KeyValueEntry<String,String>>(channelArea.getEnterAreas().size());
				for(CarparkArea area : channelArea.getEnterAreas())
				{
					areaList.add(new KeyValueEntry<String,String>(area.getArea_no(), area.getArea_name()));
				}
				// Reached only with more than one enter area. The first area in list order is the
				// default choice.
				String defaultV = areaList.get(0).getKey();
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_ENTER_MUTI_CAR_AREA", "入场判断子母车场区", defaultV,"该通道关联多个场区入场，如果启用子母车算法，请选择一个判断场区", areaList));	
			}				
			
			//如果入口的关联区域是区域级别的
			if(channelArea!=null && channelArea.getEnterAreas()!=null &&channelArea.getEnterAreas().get(0).getArea_level() ==1)
			{
				Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();	
				// The capacity is one larger than the car type count to leave room for the "0"
				// system-judgement option that comes first.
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
				lo.add(new KeyValueEntry<String,String>( "1",  "显示并播报"));
				
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_ENTER_TIP_MUTICAR", "提醒子母车信息与语音", "0","如果启用，当子母车放行成功或禁止通行时，显示屏提醒车主场内已有车辆在场，并播报已在场车牌号，已入场",   lo));
			
			}	
			///如果出口的关联区域是区域级别的
			if(channelArea!=null && channelArea.getExitAreas()!=null &&channelArea.getExitAreas().get(channelArea.getExitAreas().size()-1).getArea_level() ==1)
			{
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
			
			Map<String,List<String>>  areaChannelMap =  ServiceUtil.getServiceContext().getDBConfigCache().getAreaChannelsMap();
			//如果出口的规则
			if(channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty())
			{
				// Free-text seconds. A value of 0 or less turns the rule off, and it works
				// together with CHANNEL_EXIT_NOT_REG_REF_ENTER.
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_EXIT_NOT_REG_SECS", "车辆入场后本车道不处理相同车牌时间", "0", "单位:秒，小于或等于0，表示关闭此功能。大于0表示：车辆进场后必须超过一定时间才能通过此通道离场, 与下面一条功能配合使用", null));
				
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
								// The current channel is never offered as its own related enter
								// channel.
								if(channelNo.equals(c))
								{
									continue;
								}
								ChannelArea ca = channelAreaMap.get(c);
								// Only channels that have at least one enter area count as related
								// enter channels. Channels missing from channelMap are skipped.
								if(ca!=null && ca.getEnterAreas()!=null && !ca.getEnterAreas().isEmpty() )
								{
									CarparkChannel channel = channelMap.get(c);
									if(channel!=null)
									{
										// LinkedHashMap drops channels reached through several
										// exit areas. A repeated put keeps the first-seen
										// position, so options keep discovery order without
										// duplicates.
										channelMaps.put(channel.getChannel_no(), channel.getChannel_name());
									}
								}
							}
						}
					}
				}			
				List<KeyValueEntry<String,String>> selectList112 = new LinkedList<KeyValueEntry<String,String>>();												
				// "0" means all related enter channels. The real channel numbers follow after it.
				selectList112.add(new KeyValueEntry<String,String>("0","关联区域下的所有入场车道"));				
				for(Map.Entry<String,String> entry : channelMaps.entrySet())
				{
					selectList112.add(new KeyValueEntry<String,String>(entry.getKey(), entry.getValue()));								
				}
				
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_EXIT_NOT_REG_REF_ENTER", "丢弃车牌关联入场车道", "0", "与上面规则配合使用，常用于共闸车道，当车牌在指定车道入场后，本离场车道在指定时间将丢弃该车牌，如果丢弃时间为小于或等于0，此设置无效", selectList112));
				
			
				// Free-text value in seconds. The help text gives 0 as meaning never discard.
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_DI_ORTHR_REG_NO_ENTER_DIS_TIME", "弹框中再次识别无入场记录车牌丢弃时间", "120", "秒，如果前车弹框确认中(一般支付弹框)，这个时候(指定时间范围内)突然识别一个无入场记录车牌, 这个车牌将丢弃，如果设置为0，将不丢弃。离场收费的车场车道建议设置此时间，实际运用中，车辆在支付的情况下车头可能已经过了识别区或在识别区边缘，视频流触发可能会突然给个错误车牌。如果设置了无入场记录车直接放行，导致开闸放行，或设置无入场记录给个默认费用，导致未收费或少收费(特别是无人值守的情况下)", null));
				
				
				selectList112 = new LinkedList<KeyValueEntry<String,String>>();
				selectList112.add(new KeyValueEntry<String,String>( Constants.NO_STR,   "保留旧窗口直到窗口超时"));
				selectList112.add(new KeyValueEntry<String,String>( Constants.YES_STR,   "关闭旧的只保留新的窗口"));
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_OLD_CONFIRM_HANDLE_WHEN_NEWCAR", "新来车时旧的确认或支付窗口处理模式", Constants.NO_STR,"当检测到新来车，之前的确认或支付窗口是否关闭(当取消处理)。当此车道无人管理，或者说不怎么管理的时候，建议关闭旧窗口, 注意如果环境比较复杂，比如多个摄像头，前车在车道支付中，也可能识别到后车就不能关闭保留就好", selectList112));
			}
			//如果入口的规则
			else if(channelArea.getEnterAreas()!=null && !channelArea.getEnterAreas().isEmpty())
			{
				//车辆离场后本车道不处理相同车牌时间
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_ENTER_NOT_REG_SECS", "车辆离场后本车道不处理相同车牌时间", "0", "单位:秒，小于或等于0，表示关闭此功能。大于0表示：车辆离场后必须超过一定时间才能通过此通道入场, 与下面一条功能配合使用", null));
				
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
					// Only the first enter area is scanned, because of this break. Exit channels
					// of any further enter areas are not offered.
					break;
				}							
				List<KeyValueEntry<String,String>> selectList112 = new LinkedList<KeyValueEntry<String,String>>();												
				selectList112.add(new KeyValueEntry<String,String>("0","关联区域的下所有离场车道"));
				
				List<KeyValueEntry<String,String>> selectList113 = new LinkedList<KeyValueEntry<String,String>>();												
				// "0" means never discard. Without related exit channels on the same host, this is
				// the only option.
				selectList113.add(new KeyValueEntry<String,String>("0","不丢弃直接处理"));				
				// If this channel is not in channelMap, both host values stay null.
				CarparkChannel currentChannel =  channelMap.get(channelNo);				
				String currrentMangeHost1 = null; 
				String currrentMangeHost2 = null; 
				if(currentChannel!=null)
				{
					 currrentMangeHost1 = currentChannel.getManaged_host_no();
					 currrentMangeHost2 = currentChannel.getSlave_managed_host_no();					
				}				
				// Every collected exit channel goes into selectList112. Only those sharing a
				// management host with this channel go into selectList113. The main host is
				// compared with the main host, and the slave host with the slave host.
				for(Map.Entry<String,String> entry : channelMaps.entrySet())
				{
					selectList112.add(new KeyValueEntry<String,String>(entry.getKey(), entry.getValue()));
					//有关联的出口车场
					CarparkChannel currentChannel1 =  channelMap.get(entry.getKey());	
					if(currentChannel1!=null)
					{						
						// An empty or null host on the other channel never matches. For example,
						// if both channels have main host "H1", that channel is added. If this
						// channel is absent from channelMap, both hosts stay null, so
						// selectList113 holds only the "0" entry.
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
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_ENTER_NOT_REG_REF_EXIT", "丢弃车牌关联离场车道", "0", "与上面规则配合使用，常用于共闸车道，当车牌在指定车道离场后，本入场车道在指定时间将丢弃该车牌，如果丢弃时间为小于或等于0，此设置无效", selectList112));
				
				returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_ENTER_NOT_REG_EXIT_PAY", "丢弃车牌当关联出口车道正在弹框确认", "0", "常用于共闸车道，如果选择关联出口，当关联车道有车正在弹框确认中(如支付中),  那么入场车道(本车道)将丢弃识别任何车牌，防止入口识别开闸，离场车辆逃费。注意：如选择了关联出口，建议离场车道需要使用地感触发，视频流可能会误识别，或者识别后倒车，这样入口将被锁定一段时间无法开闸，直到出场弹框超时或被处理。地感可以很好检测出口是否有车辆，从而判断弹框是否有效", selectList113));
				
			}
		}
		
		///////////////////播报车牌////////////
		List<KeyValueEntry<String,String>> selectList9 = new ArrayList<KeyValueEntry<String,String>>(2);		
		selectList9.add(new KeyValueEntry<String,String>("1", "播报" ));
		selectList9.add(new KeyValueEntry<String,String>("0", "不播报"));
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PLAY_VOICE_PLATE", "是否播报车牌",  "1", "车辆通过时是否播报车牌", selectList9));
		
		///////////////////播报车辆类型///////////////
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PLAY_VOICE_PASS_TYPE", "是否播报车辆类型",  "1", "车辆通过时是否播报车牌类型，比如临停车", selectList9));
	
		/////////车辆弹框后丢弃相同车牌时间， 确认处理中识别到相同车牌，丢弃超时期期内////////////
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_DIALOG_DISCARD_SAMEPLATE_SEC", "弹框后丢弃相同车牌时间", "60", "秒，弹框确认中识别到相同车牌，指定时间内丢弃，超过则关闭弹框重新计费弹框, 最小60秒", null));

		/////////放行成功后相同车牌处理时间期限////////////
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_PASS_SUCCESS_TIMEOUT_SEC", "放行成功后识别相同车牌处理期限", "60", "秒，放行成功后，指定时间内识别到相同车牌, 和下面处理方式配合使用， 最小10秒, 最大 1200秒,  超过此时间的将重新进行放行处理", null));		
				
		// selectList9 is rebuilt here. The two voice entries above keep the shared "1"/"0" list
		// they received earlier.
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
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_DIALOG_WHEN_GATE_OPENED", "车辆需要缴费但道闸未关闸", "0", "这个需要道闸开到位或关到位接入相机输入IO2状态。如果要强制关闸，相机输出IO2接入落杆线，道闸下地感如果有车发送落杆信号道闸不落杆(防止砸车)",selectList9));
	
	
		// Free-text seconds. Only values greater than 0 take effect.
		returnList.add(new DesKeyValueEntry<String,String>("CHANNEL_POLE_DOWN_TIMEOUT", "无车时道闸自动关闭超时期限", "0", "单位秒，这个需要道闸开到位或关到位接入相机输入IO2状态或支持道闸状态检测相机，识别区有安装地感接入相机IO1状态或支持检测车辆离开的AI环境相机， 如果当前车道没有车辆，且道闸是开着的, 超过此设置时间将自动落杆, 大于0才有效", null));
		
	    // The entries have no de-duplication by key, and each key is added at most once per call.
	    return returnList;
	}
	
	
}
