/*
 * Pushes locally logged table changes to a cloud platform, one change at a time. Each run reads
 * the configured cloud carpark id; when it differs from the one last seen, checkInitData first
 * seeds the change log with insert entries for every listed table not yet initialised for that id.
 * doRun then pages through ck_cloud_ddl_sync_log in id order, 500 rows at a time, loads each
 * changed row, may upload its pictures by one of three routes, and posts it as a signed request. A
 * log row is deleted when the cloud answers "0" or when the row is deliberately dropped; network,
 * token and parse failures end the run and leave the row queued. The cloudId field is the only
 * state kept between runs.
 */
package com.brasavo.carpark.cloud;

import com.google.gson.Gson;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.carpark.cloud.cos.COSConfig;
import com.brasavo.carpark.cloud.cos.COSTool;
import com.brasavo.carpark.dto.CarparkIllegalPassRecord;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudSyncDataJob extends JobTask {
	
	//云端流水号起始值
	private static final long cloudInsertidBaisc = 4611686018427387904l;

	/**
	 * Tables that checkInitData gives a ck_cloud_sync_table row for each cloud id. Newly added
	 * tables are seeded after any tables already recorded, in the order they appear here, so their
	 * log entries get later ids.
	 */
	private final String[] syncTables = new String[]{"ck_carpark_host_sync",
			"ck_carpark_user_sync",
			"ck_carpark_role_sync",
			"ck_carpark_role_permission_sync",
			"ck_carpark_area_sync",
			"ck_carpark_channel_sync",
			"ck_carpark_channel_area_sync",
			"ck_carpark_equipment_sync",
			"ck_carpark_equipment_config_sync",
			"ck_carpark_channel_equipment_sync",
			"ck_carpark_passport_type_sync",
			"ck_carpark_car_type_sync",
			"ck_carpark_attribute_sync",
			"ck_carpark_strategy_sync",
			"ck_carpark_special_date_sync",
			"ck_carpark_space_type_sync",
			"ck_carpark_space_type_define_sync",
			"ck_carpark_space_type_quantity_sync",
			"ck_carpark_pass_permission_sync",
			"ck_carpark_date_range_sync",
			"ck_carpark_pass_permission_channel_sync",
			"ck_carpark_recharge_rule_sync",
			"ck_carpark_charge_rule_sync",
			"ck_carpark_charge_segment_rule_sync",
			"ck_carpark_charge_time_len_range_sync",
			"ck_carpark_passport_sync",
			"ck_carpark_car_owner_sync",
			"ck_carpark_discount_project_sync",
			
			"ck_carpark_merchant",
			"ck_carpark_merchant_user",
			"ck_carpark_merchant_coupon_proj",
			"ck_carpark_merchant_coupon_rule",
			"ck_carpark_presence_record",
			"ck_carpark_duty_number",
			"ck_carpark_merchant_coupon_order",
			"ck_carpark_discount_record",
			"ck_carpark_illegal_pass_record",
			"ck_carpark_cancel_pass_record",
			"ck_carpark_transaction",
			"ck_carpark_merchant_coupon_use_record",
			"ck_carpark_pass_record",
			"ck_carpark_operation_log","ck_carpark_visit_auth_sync"};
	
	/**
	 * Maps a table to the bean property read on insert. If that value starts with CLOUD_NO_PREFIX,
	 * the row counts as cloud-issued, and its log entry is deleted without being sent.
	 */
	private static final Map<String,String> needCheckDataMap=new HashMap<String,String>();//需要校验是否在云端已存在的
	static{
		needCheckDataMap.put("ck_carpark_transaction", "tansaction_no");
		needCheckDataMap.put("ck_carpark_discount_record", "discount_no");
	}
	private static final String CLOUD_NO_PREFIX="SP";//云端的编号前缀

	/**
	 * Bean property names checked for local picture paths. A record may hold any subset of them.
	 * Each one that is present and non-empty is considered for upload.
	 */
	private static String[] picPathNames= new String[]{"enter_car_pic","enter_plate_pic","enter_face_pic","exit_car_pic","exit_plate_pic","exit_face_pic","certificate_pic",
		"pic_path","head_photo"};
	
	/**
	 * The cloud carpark id for which checkInitData last finished in this job instance. It starts
	 * as null, so the first run always initialises. It is set only after checkInitData returns, so
	 * a failed initialisation is retried on the next run.
	 */
	private String cloudId;
	
	private static final String record_no_str="record_no";
	private static final String ck_carpark_cancel_pass_record_str="ck_carpark_cancel_pass_record";
	private static final String ck_carpark_pass_record_str="ck_carpark_pass_record";
	private static final String ck_carpark_operation_log_str="ck_carpark_operation_log";
	private static final String ck_carpark_illegal_pass_record_str="ck_carpark_illegal_pass_record";
	/**
	 * doRun sends all pending log entries in id order. It ends early, keeping the current entry,
	 * whenever the connection drops, the token is missing, or the cloud call fails.
	 */
	@SuppressWarnings("rawtypes")
	protected void doRun() throws Exception {
		String cloud_carpark_id =ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id();
		CommonDaoService daoService =(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		// With no cloud id configured, the whole pending log is cleared, so changes made while
		// unconfigured are never sent later.
		if(cloud_carpark_id==null || cloud_carpark_id.length()==0){
			daoService.delete(new SearchParam("ck_cloud_ddl_sync_log"));//未配置云端停车场ID时清空待同步记录
			return ;
		}
		if(!cloud_carpark_id.equals(cloudId)){//如果停车场ID变化了，那么需要做初始化操作
			checkInitData(daoService,cloud_carpark_id);
			cloudId=cloud_carpark_id;
		}
		CloudContext context = ServiceUtil.getServiceContext().getCloudContext();
		CarparkCloudConnection conn= context.getCarparkCloudConnection();
		if(conn==null){
			return ;
		}
		if(!conn.isConnected()){
			return ;
		}
		// An empty token ends the run before any log row is read. Asking for a new token happens
		// only in the per-row check further down.
		String accessToken = conn.getValidAccessToken();
		if(accessToken==null || accessToken.length()==0){
			return ;
		}
		//开始增量数据发送操作
		long id=0;
		final int fetchSize=500;//每次只取500条数据
		final SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date op_time;
		String INSERT="I";
		String UPDATE="U";
		String DELETE="D";
		String ck_carpark_role_sync="ck_carpark_role_sync";//角色表的删除直接传原id
		String table_name;
		String op_type;
		String record;
		Long pk_value;
		
		// Retention in days for pass, cancel-pass, illegal-pass and operation-log rows. A
		// configured "3" becomes 7 and "30" stays 30. A blank, zero, negative or non-numeric value
		// leaves 0, meaning no limit, because the parse exception is swallowed.
		int maxRemainDays=0;//0 表示不限制
		try{
			String retention = ServiceUtil.getServiceContext().getConfig().getProperty("record.upload.cloud.max.retention.days");
			if(retention!=null){
				retention=retention.trim();
				if(retention.length()>0){
					int days=Integer.parseInt(retention);
					if(days>0){
						if(days<7) days=7;//上传到云端的数据数据最少大于等于七天
						maxRemainDays=days;
					}
				}
			}
		}catch(Exception ex){
			
		}
		
		Gson gson = GsonBuilder.create();
		RecordSaveService recordSaveService =(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		// Each query always asks for page 1. Paging moves forward only through the id cursor, and
		// the loop stops on an empty page or one shorter than fetchSize.
		while(true){
			Pagination p = new Pagination();
			p.setPageSize(fetchSize);
			p.setRecordsCount(fetchSize);
			p.setGotoPage(1);
			p.setNeedQueryCount(false);
			List<Map<String, Object>> logList = daoService.selectList(new SearchParam("ck_cloud_ddl_sync_log").addGT("id", id).setOrerbySql("id"), p);
			if(logList==null || logList.isEmpty()){
				return ;
			}
			for(Map<String,Object> logMap : logList){
				if(!conn.isConnected()){
					return ;
				}
				id= (Long) logMap.get("id");
				table_name = (String)logMap.get("table_name");
				op_type =(String) logMap.get("op_type");
				pk_value = (Long)logMap.get("pk_value");
				op_time = (Date)logMap.get("op_time");
				// A recent cloud-origin insert is skipped with continue and not deleted. Since the
				// cursor has moved past it, it is sent on a later run. A negative age, from the
				// clock being behind op_time, is not held back.
				if(pk_value>cloudInsertidBaisc && INSERT.equals(op_type) && op_time!=null){//云端下发的数据，5秒内暂不处理
					long nowMills = System.currentTimeMillis()-op_time.getTime();
					if(nowMills>=0 && nowMills<5000){
						continue;
					}
				}
				// Inserts and updates send the row as it is now, not as it was at op_time. If the
				// row no longer exists, its log entry is dropped and nothing is sent.
				if(INSERT.equals(op_type) ||UPDATE.equals(op_type)){
					Class<?> po = daoService.getPoClass(table_name);
					SearchParam sp1=new SearchParam();
					sp1.setWhereString(" id = "+pk_value);
					Object obj = daoService.selectOne(sp1, po);
					if(obj==null){
						daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
						continue;
					}
					// Only the three record families named below are age-checked. A row whose time
					// is missing is still sent. With maxRemainDays 7, a pass_time eight days ago
					// is before the cutoff, so the row is logged as an error, its entry deleted,
					// and nothing is sent.
					if(maxRemainDays>0){
						// Cancel-pass rows are checked only if their table's class is a
						// CarparkPassRecord; otherwise they pass through unchecked.
						if(ck_carpark_pass_record_str.equals(table_name)||ck_carpark_cancel_pass_record_str.equals(table_name)){
							if(obj instanceof CarparkPassRecord){
								CarparkPassRecord r = (CarparkPassRecord)obj;
								if(r.getPass_time()!=null){
									java.util.Calendar cl = java.util.Calendar.getInstance();
									cl.add(java.util.Calendar.DAY_OF_YEAR, 0-maxRemainDays);
									if(r.getPass_time().before(cl.getTime())){
										ServiceLog.getLog().error("出入记录表超过"+maxRemainDays+"天数据不再上传平台：id: "+r.getId()+", 车牌号: "+r.getPass_plate()+", 通行时间: "+
									(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(r.getPass_time())+", 通行场区: "+r.getArea_name()+", 方向:"+(r.getExit_time()==null?"进场":"离场"));
										daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
										continue;
									}
								}
							}
						}else if(ck_carpark_operation_log_str.equals(table_name)){
							if(obj instanceof CarparkOperationLog){
								CarparkOperationLog oplog = (CarparkOperationLog)obj;
								if(oplog.getOp_time()!=null){
									java.util.Calendar cl = java.util.Calendar.getInstance();
									cl.add(java.util.Calendar.DAY_OF_YEAR, 0-maxRemainDays);
									if(oplog.getOp_time().before(cl.getTime())){
										ServiceLog.getLog().error("操作日志表超过"+maxRemainDays+"天数据不再上传平台：id: "+oplog.getId()+", 记录时间："+(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(oplog.getOp_time()));
										daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
										continue;
									}
								}
							}
						}else if(ck_carpark_illegal_pass_record_str.equals(table_name)){
							if(obj instanceof CarparkIllegalPassRecord){
								CarparkIllegalPassRecord r = (CarparkIllegalPassRecord)obj;
								if(r.getPass_time()!=null){
									java.util.Calendar cl = java.util.Calendar.getInstance();
									cl.add(java.util.Calendar.DAY_OF_YEAR, 0-maxRemainDays);
									if(r.getPass_time().before(cl.getTime())){
										ServiceLog.getLog().error("非法抬杆记录表超过"+maxRemainDays+"天出入数据不再上传平台：id: "+r.getId()+", 记录时间："+(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(r.getPass_time()));
										daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
										continue;
									}
								}
							}
						}
					}
					JavaBeanMap beanMap = new JavaBeanMap(obj);
					if(INSERT.equals(op_type)&& needCheckDataMap.containsKey(table_name)){
						String fieldName = needCheckDataMap.get(table_name);
						String ucode =(String) beanMap.get(fieldName);
						if(ucode!=null && ucode.startsWith(CLOUD_NO_PREFIX)){//云端上的流水号，不用再传到云端去了
							daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
							continue;
						}
					}
					// Fills a null record_no in the bean map with "C" plus the primary key, for
					// example pk 42 gives "C42". The JSON sent at the end is built from obj, not
					// from beanMap.
					if(beanMap.containsKey(record_no_str)){//record_no为空时以C+id补齐
						Object recordNo = beanMap.get(record_no_str);
						if(recordNo==null){
							beanMap.put(record_no_str, "C"+pk_value.toString());
						}
					}
					//按配置的图片上传方式上传图片
					if(conn.getUploadPicMethod()==1){
						//如果配置的有OSS的保存图片方式
						CarparkUploadPicOssConfig ossConfig = conn.getCarparkUploadPicOssConfig();
						if(ossConfig!=null){
							for(String picName : picPathNames){
								if(beanMap.containsKey(picName)){
									String dbpath = (String)beanMap.get(picName);
									if(dbpath!=null && dbpath.length()>0){
										String path = recordSaveService.getLocalPicPath(dbpath);
										File picFile = new File(path);
										if(picFile.exists() && picFile.isFile()){
											// Each route skips files without an accepted extension
											// and files over 2 MiB (2*1024*1024 bytes), logging a
											// warning for each.
											String ext = getCanUploadExt(picFile.getName());//只能上传jpg,jpeg,gif,png,bmp为后缀的图片
											if( ext==null){
												ServiceLog.getLog().warn("无法上传的图片，后缀名错误："+dbpath);
											}else if( picFile.length()>2*1024*1024){
												ServiceLog.getLog().warn("无法上传的图片，图片过大");
											}else{
												try{
													String baicPath = ossConfig.getBasicPath();
													if(baicPath==null){
														baicPath ="";
													}
													String key;
													// Joins the base path and the stored path with
													// exactly one slash, then strips a leading slash.
													// For example, "pics" and "in/a.jpg" give
													// "pics/in/a.jpg", and an empty base with "/a.jpg"
													// gives "a.jpg".
													if(baicPath.length()>0 && !baicPath.endsWith("/")){
														key=baicPath+"/"+dbpath;
													}else{
														key=baicPath+dbpath;
													}
													if(key.startsWith("/")){
														key=key.substring(1);
													}
													String ossPicPath ="oss://"+ossConfig.getBucket()+"/"+key;
													// ck_cloud_upload_pic, keyed by pic_path, records
													// pictures already uploaded. A match skips the
													// upload, so each local path is uploaded at most
													// once across all routes.
													long uploadCount = daoService.selectCount(new SearchParam("ck_cloud_upload_pic").addEQ("pic_path", dbpath));
													if(uploadCount==0){//没有保存过
														//首先把图片进行压缩再上传
														int width=800;
														int height=450;
														if(dbpath.indexOf("plateSmall_")!=-1){//车牌小图尺寸要小一点
															width=105;
															height=35;
														}
														byte[] data =ServiceUtil.compressPic(picFile, width, height, 0.7f);
														if(data==null || data.length==0){
															FileInputStream in = new FileInputStream(picFile);
															ByteArrayOutputStream out = new ByteArrayOutputStream();
															try{
																byte[] bf = new byte[1024];
																int len;
																while((len = in.read(bf))!=-1 ){
																	out.write(bf, 0, len);
																}
															}finally{
																in.close();
															}
															data = out.toByteArray();
														}
														// The upload row is inserted only if put returns
														// without throwing. Any exception for this picture
														// is caught below and the loop moves to the next
														// picture.
														OssTool.put("http://"+ossConfig.getDomain(), ossConfig.getAccessKeyId(), ossConfig.getAccessKeySecret(), ossConfig.getBucket(), key, data);
														Map<String, Object> picMap=new LinkedHashMap<String, Object>();
														picMap.put("id", daoService.getSequece("ck_cloud_common_seq"));
														picMap.put("pic_path", dbpath);
														picMap.put("upload_time", ServiceUtil.getNow());
														picMap.put("remote_server_path", ossPicPath);
														daoService.insert(picMap, "ck_cloud_upload_pic");
													}
												}catch(Exception ex){
													ServiceLog.getLog().warn("上传图片异常!"+ex.getMessage());
												}
											}
										}
									}
								}
							}
						}
					}else if(conn.getUploadPicMethod()==2){
						for(String picName : picPathNames){
							if(beanMap.containsKey(picName)){
								String dbpath = (String)beanMap.get(picName);
								if(dbpath!=null && dbpath.length()>0){
									String path = recordSaveService.getLocalPicPath(dbpath);//物理文件路径
									File picFile = new File(path);
									if(picFile.exists() && picFile.isFile()){
										String ext = getCanUploadExt(picFile.getName());//只能上传jpg,jpeg,gif,png,bmp为后缀的图片
										if(ext==null){
											ServiceLog.getLog().warn("无法上传的图片，后缀名错误："+dbpath);
										}else if( picFile.length()>2*1024*1024){
											ServiceLog.getLog().warn("无法上传的图片，图片过大");
										}else{
											try{
												// A picture already in ck_cloud_upload_pic reuses
												// its stored remote path instead of uploading again.
												Map<String, Object> map= daoService.selectOne(new SearchParam("ck_cloud_upload_pic").addEQ("pic_path",dbpath));
												String remote_server_path=null;
												if(map!=null){
													remote_server_path=(String)map.get("remote_server_path");
												}else{
													int width=800;
													int height=450;
													if(dbpath.indexOf("plateSmall_")!=-1){//车牌小图尺寸要小一点
														width=105;
														height=35;
													}
													// The compressed copy is written under uploadPics,
													// named by the current milliseconds plus ".jpg". It
													// is deleted in the finally block whether or not the
													// upload succeeds. If compression failed, the
													// original file is uploaded.
													File outputDir = new File(PathFinder.findLocalDir(),"uploadPics");
													if(!outputDir.exists()){
														outputDir.mkdirs();
													}
													File outputFile = new File( outputDir,ServiceUtil.getServiceContext().currentTimeMillis()+".jpg");
													boolean success = ServiceUtil.compressPic(picFile, outputFile, width, height, 0.7f);
													KeyValueEntry<Integer, String> uploadEntry;
													if(success){
														try{
															uploadEntry = conn.uploadPic(dbpath, outputFile.getAbsolutePath());
														}finally{
															outputFile.delete();
														}
													}else{
														uploadEntry = conn.uploadPic(dbpath, picFile.getAbsolutePath());
													}
													// An upload counts as successful only when the key
													// is 0 and the returned remote path is non-empty. A
													// failure to save that path is logged, which means
													// the picture will be uploaded again next time.
													if(uploadEntry.getKey()==0){
														remote_server_path = uploadEntry.getValue();
														if(remote_server_path!=null && remote_server_path.length()>0){
															try{
																Map<String, Object> picMap=new LinkedHashMap<String, Object>();
																picMap.put("id", daoService.getSequece("ck_cloud_common_seq"));
																picMap.put("pic_path", dbpath);
																picMap.put("upload_time", ServiceUtil.getNow());
																picMap.put("remote_server_path", remote_server_path);
																daoService.insert(picMap, "ck_cloud_upload_pic");
															}catch(Exception ex){
																ServiceLog.getLog().warn("保存服务器图片路径到数据库失败! 原因: ",ex);
															}
														}else{
															ServiceLog.getLog().warn("上传图片至服务器返回成功，但是没有返回服务器图片路径! ");
														}
													}else{
														ServiceLog.getLog().warn("上传图片失败! 原因: "+uploadEntry.getValue());
													}
												}
												if(remote_server_path!=null && remote_server_path.length()>0){
													//记录中的图片路径保持不变
												}
												
											}catch(Exception ex){
												ServiceLog.getLog().warn("上传图片异常!"+ex.getMessage());
											}
										}
									}
								}
							}
						}
					}else if(conn.getUploadPicMethod()==3){
						COSConfig cosConfig = conn.getCarparkUploadPicCosConfig();
						// Upload method 3 needs all four settings (secret id, secret key, bucket
						// and region) to be non-empty. Otherwise no picture is uploaded for this
						// record.
						if(cosConfig!=null && cosConfig.getSecretId()!=null && cosConfig.getSecretId().length()>0
								&& cosConfig.getSeretKey()!=null && cosConfig.getSeretKey().length()>0
								&& cosConfig.getBucket()!=null && cosConfig.getBucket().length()>0
								&& cosConfig.getRegion()!=null && cosConfig.getRegion().length()>0){
							for(String picName : picPathNames){
								if(beanMap.containsKey(picName)){
									String dbpath = (String)beanMap.get(picName);
									if(dbpath!=null && dbpath.length()>0){
										String path = recordSaveService.getLocalPicPath(dbpath);
										File picFile = new File(path);
										if(picFile.exists() && picFile.isFile()){
											String ext = getCanUploadExt(picFile.getName());//只能上传jpeg,jpg,gif,png,bmp为后缀的图片
											if( ext==null){
												ServiceLog.getLog().warn("无法上传的图片，后缀名错误："+dbpath);
											}else if( picFile.length()>2*1024*1024){
												ServiceLog.getLog().warn("无法上传的图片，图片过大");
											}else{
												try{
													String baicPath = cosConfig.getBasicPath();
													if(baicPath==null){
														baicPath ="";
													}
													String key;
													if(baicPath.length()>0 && !baicPath.endsWith("/")){
														key=baicPath+"/"+dbpath;
													}else{
														key=baicPath+dbpath;
													}
													if(key.startsWith("/")){
														key=key.substring(1);
													}
													String cosPicPath ="cos://"+cosConfig.getBucket()+"/"+key;
													long uploadCount = daoService.selectCount(new SearchParam("ck_cloud_upload_pic").addEQ("pic_path", dbpath));
													if(uploadCount==0){//没有保存过
														//首先把图片进行压缩再上传
														int width=800;
														int height=450;
														if(dbpath.indexOf("plateSmall_")!=-1){//车牌小图尺寸要小一点
															width=105;
															height=35;
														}
														byte[] data =ServiceUtil.compressPic(picFile, width, height, 0.7f);
														if(data==null || data.length==0){
															FileInputStream in = new FileInputStream(picFile);
															ByteArrayOutputStream out = new ByteArrayOutputStream();
															try{
																byte[] bf = new byte[1024];
																int len;
																while((len = in.read(bf))!=-1 ){
																	out.write(bf, 0, len);
																}
															}finally{
																in.close();
															}
															data = out.toByteArray();
														}
														// With no configured domain, the domain generated
														// from the config is used. The proxy is chosen for
														// that domain, and the two numbers passed to
														// postFile are timeouts.
														String uploadPicDomain = cosConfig.getDomain();
														if(uploadPicDomain==null || uploadPicDomain.length()==0){
															uploadPicDomain = cosConfig.generateDomain();
														}
														Proxy proxy =WanNetHostSelector.getWanProxyHost(uploadPicDomain).getProxy();
														HttpUtil.InputStreamFileEntry entry = new HttpUtil.InputStreamFileEntry("file", picFile.getName(), new ByteArrayInputStream(data));
														KeyValueEntry<HttpResponse, byte[]> postResult = COSTool.postFile(cosConfig, false, key, entry, 10000, 20000, proxy);
														// Only a post that COSTool.isPostFileSuccess accepts
														// is recorded in ck_cloud_upload_pic. Otherwise the
														// response code and message are logged, or a
														// separate warning is logged when there is no
														// response.
														if(COSTool.isPostFileSuccess(postResult)){
															Map<String, Object> picMap=new LinkedHashMap<String, Object>();
															picMap.put("id", daoService.getSequece("ck_cloud_common_seq"));
															picMap.put("pic_path", dbpath);
															picMap.put("upload_time", ServiceUtil.getNow());
															picMap.put("remote_server_path", cosPicPath);
															daoService.insert(picMap, "ck_cloud_upload_pic");
														}else{
															if(postResult!=null && postResult.getKey()!=null){
																ServiceLog.getLog().warn("上传图片异常! cos: path: "+cosPicPath+", 原因: "+postResult.getKey().getResponseCode()+": "+postResult.getKey().getResponseMessage());
															}else{
																ServiceLog.getLog().warn("上传图片失败! 未知响应结果 null");
															}
														}
													}
												}catch(Exception ex){
													ServiceLog.getLog().warn("上传图片异常!"+ex);
												}
											}
										}
									}
								}
							}
						}
					}
					// The record sent is the Gson JSON of the whole loaded row object.
					record= gson.toJson(obj);
				}else if(DELETE.equals(op_type)){
					// A deleted role row is identified by its bare id. Deletes from every other
					// table send "C" plus the id, so pk 42 becomes "C42".
					if(ck_carpark_role_sync.equals(table_name)){
						record=pk_value.toString();
					}else{
						record="C"+pk_value;//删除记录以C+原id作为标识
					}
				}else{
					// An op_type other than I, U or D is removed from the log without being sent.
					daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
					continue;
				}
				// Wraps the change in a SyncRecord whose op_time uses the yyyy-MM-dd HH:mm:ss
				// format. The message id is unique through createLongSeq, and the nonce is a fresh
				// 16-character random string.
				SyncRecord syncRecord = new SyncRecord();
				syncRecord.setOpTime(df.format(op_time));
				syncRecord.setOpType(op_type);
				syncRecord.setTableName(table_name);
				syncRecord.setRecord(record);
				CloudDataProtocol sendRequest = new CloudDataProtocol();
				sendRequest.setId(conn.getId());
				sendRequest.setCmd("carparkSyncDataService.syncRecord");
				sendRequest.setData(syncRecord);
				sendRequest.setMsgId("synccloud_"+ServiceUtil.getServiceContext().createLongSeq());
				sendRequest.setName(conn.getName());
				sendRequest.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
				// The request is signed and encoded with the connection's sign key and transfer
				// crypto before the connection and token are checked again.
				String sendStr = sendRequest.toSendString(conn.getSignKey(), conn.getTransferCrypto());
				if(!conn.isConnected()){
					return ;
				}
				// The token is re-read for every row. If it is empty, a new one is requested and
				// the run ends, leaving this row for the next run.
				accessToken= conn.getValidAccessToken();
				if(accessToken==null || accessToken.length()==0){
					conn.obtainAccessToken(conn.getLocalCloudDataConnection());
					return ;
				}
				// The access token goes into the URL path, and the request body is the encoded
				// protocol string.
				String url = "http://"+conn.getUploadDataDomain()+"/core/remote/gateway/rpc/transfer/invoke/"+accessToken;
				String result;
				try{
					// A network error or an unparsable reply ends the run and keeps the current
					// log row.
					result = HttpUtil.doJsonRquest(url, null, sendStr);
				}catch(Exception ex){
					ServiceLog.getLog().warn("连接云端网络异常："+ex.getMessage());
					return ;
				}
				CloudDataProtocol response;
				try{
					response= CloudDataProtocol.parse(gson, result, conn.getSignKey(), conn.getTransferCrypto(), null);
				}catch(Exception ex){
					ServiceLog.getLog().warn("无法解析的数据: "+result+ex.getMessage());
					return ;
				}
				Map<String, Object> dataMap = (Map<String, Object>)response.getData();
				String resultCode  = (String)dataMap.get("responseCode");
				// Only code "0" deletes the log row. Code "1000" asks for a new token while still
				// connected, and "1001" just stops; both end the run. Any other code is logged and
				// the loop goes on, leaving the row queued until a later run reaches it.
				if("0".equals(resultCode)){
					daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
				}else{
					ServiceLog.getLog().warn("云端服务器返回操作失败："+resultCode+",原因: "+dataMap.get("responseMsg")+", 表："+table_name+", id:"+pk_value+", 操作："+op_type);
					if("1000".equals(resultCode)){
						if(conn.isConnected()){
							conn.obtainAccessToken(conn.getLocalCloudDataConnection());
						}
						return ;
					}else if("1001".equals(resultCode)){
						return ;
					}
				}
			}
			// A page shorter than fetchSize means no more rows were pending when it was read.
			if(logList.size()<fetchSize){
				return ;
			}
		}
	}
	
	/**
	 * Takes the text after the last dot, lowercased, and returns it only if it is jpg, jpeg, gif,
	 * png or bmp; otherwise it returns null. "A.JPG" gives "jpg", "x.tar.png" gives "png", and
	 * "photo" or "a." gives null.
	 */
	private String getCanUploadExt(String fileName){
		int i = fileName.lastIndexOf('.');
		String ext = null;
		if(i!=-1){
			ext = fileName.substring(i+1);
		}
		
		if(ext==null)return null;
		
		ext = ext.toLowerCase();
		if(ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif") || ext.equals("png") || ext.equals("bmp"))return ext;
		
		return null;
	}
	
	//检测数据初始化
	private void checkInitData(CommonDaoService daoService,String parkId){
		List<Map<String, Object>> list = daoService.selectList(new SearchParam("ck_cloud_sync_table").addEQ("cloud_id", parkId), null);
		Map<String,Integer> stateMap=new LinkedHashMap<String,Integer>();
		if(list!=null&&!list.isEmpty()){
			for(Map<String,Object> m: list){
				String table_name=(String)m.get("table_name");
				Integer state=(Integer)m.get("state");
				stateMap.put(table_name, state);
			}
		}
		
		//检测进行 同步表的初始化
		for(String tableName : syncTables){
			if(!stateMap.containsKey(tableName)){
				Map<String,Object> m = new HashMap<String,Object>();
				m.put("id", daoService.getSequece("ck_cloud_common_seq"));
				m.put("table_name", tableName);
				m.put("cloud_id", parkId);
				m.put("state", 0);
				daoService.insert(m, "ck_cloud_sync_table");
				stateMap.put(tableName, 0);
			}
		}
		// The cutoff is midnight at the start of today, minus 30 days. A run at any hour today
		// gives the same cutoff.
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Calendar cl = java.util.Calendar.getInstance();
		cl.set(java.util.Calendar.MILLISECOND,0);
		cl.set(java.util.Calendar.SECOND,0);
		cl.set(java.util.Calendar.MINUTE,0);
		cl.set(java.util.Calendar.HOUR_OF_DAY,0);
		cl.add(java.util.Calendar.DAY_OF_YEAR ,-30);//只对30天的数据进行同步
		String minTime=df.format(cl.getTime());
		
		//检测哪些表没有进行初始化完成
		for(Map.Entry<String,Integer> entry : stateMap.entrySet()){
			if(entry.getValue()==0){
				// Pass and cancel-pass tables are ordered by pass_time, presence records by
				// enter_time, and all others by id. Only the pass, cancel-pass, illegal-pass and
				// operation-log tables are limited to rows on or after the cutoff.
				String orderBy=" a.id";
				String dataWhere="";
				if(ck_carpark_pass_record_str.equals(entry.getKey())||ck_carpark_cancel_pass_record_str.equals(entry.getKey())){
					orderBy=" a.pass_time";
					dataWhere="where a.pass_time>='"+minTime+"'";
				}else if(ck_carpark_operation_log_str.equals(entry.getKey())){
					dataWhere="where a.op_time>='"+minTime+"'";
				}else if(ck_carpark_illegal_pass_record_str.equals(entry.getKey())){
					dataWhere="where a.pass_time>='"+minTime+"'";
				}else if("ck_carpark_presence_record".equals(entry.getKey())){
					orderBy=" a.enter_time";
				}
				// Every seeded entry gets the current time as op_time and 'cloudSyncDataService'
				// as op_service. Its id comes from the ck_cloud_ddl_sync_log_seq sequence.
				String now =(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new java.util.Date());
				String sql="insert into ck_cloud_ddl_sync_log (id,table_name,pk_value,op_type,op_time,op_service) ";
				sql+=" select nextval('ck_cloud_ddl_sync_log_seq') as id, '"+entry.getKey()+"' as table_name, a.id as pk_value, 'I' as op_type, '"+now+"' AS op_time, 'cloudSyncDataService' AS op_service";
				sql+=" from "+entry.getKey()+" a "+dataWhere+" order by "+orderBy;
				daoService.insertBySql(sql);
				// The state becomes 1 only after the bulk insert returns, so a failed insert
				// leaves the table at 0 to be seeded again on a later run.
				CommonParam updateParm = new CommonParam("ck_cloud_sync_table");
				updateParm.addEQ("table_name", entry.getKey());
				updateParm.addEQ("cloud_id", parkId);
				updateParm.addUpdate("state", 1);
				daoService.update(updateParm);
			}
		}
	}

}
