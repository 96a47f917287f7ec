/*
 * Handles a request to start pushing a configured camera's live video to a push server, and
 * answers through an OperationFuture that the caller receives at once. Request parameters are read
 * from a string map, given defaults and validated. The camera is then checked against the running
 * equipment manager and the cached database configuration. If a live pusher for the camera already
 * holds an active RTSP connection with a known URI, that profile is reused; otherwise the camera's
 * ONVIF media profiles are fetched asynchronously, converted to MediaProfile objects and ranked to
 * pick one. Either way a CameraLivePushEntry is built and passed, with the future, to the camera
 * live push manager.
 */
package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.MediaProfile;
import com.brasavo.carpark.equipment.onvif.OnvifMediaProfile;
import com.brasavo.carpark.equipment.onvif.RtspUriTool;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.p2p.media.CameraLivePushEntry;
import com.brasavo.carpark.p2p.media.CameraLivePusher;
import com.brasavo.carpark.p2p.media.rtsp.RtspConnection;
import com.brasavo.carpark.service.remote.CarparkCloudCameraPushHandler;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.Service;
import com.brasavo.framework.transfer.ResultResponseMap;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

@Service("carparkCloudCameraPushHandler")
public class CarparkCloudCameraPushHandlerImpl implements CarparkCloudCameraPushHandler {
	
	@Override
	public OperationFuture<ResultResponseMap> cameraPushConnect(Map<String, String> paramMap,
			Map<String, Object> context) {
		// Map {
		//		"pushHostName": 												// 推送主机名，必填
		//		"pushHostAppName":												// 推送主机的 app 名字，必填，没传取 pushHostGroup 参数
		//		"pushHostGroupName": 										// 推送主机分组名，可选，没传取 pushHostAppName 参数
		//		"cameraNo": 														// 需要进行推送的相机编号，已在系统中配置，必填
		//		"connectId":														// 推送连接特征字符串，用于标记某次推送连接操作，必填
		//		"hseq": 																// 推送序号，连接推送服务器的序号，可选，没传默认0
		//		"pushStreamType": 											// 推送码流参数，可选，没传默认0
		//		"pushTransport": 											// 推送码流传输协议，可选，没传默认0
		//		"pushHostAddress":										// 推送服务器地址，可选
		//		"pushPort":													// 推送服务器的推送端口，传了 pushHostAddress 时必填
		//		"pushSignKey":												// 推送验证签名，可选
		// }
		
		String pushHostName = paramMap.get("pushHostName");
		String pushHostAppName = paramMap.get("pushHostAppName");
		// The app name falls back to the pushHostGroup key, and the group name then falls back to
		// the resolved app name. With pushHostAppName empty and pushHostGroup set to "g1", both
		// end up as "g1".
		if(pushHostAppName == null || pushHostAppName.length() == 0) {
			pushHostAppName = paramMap.get("pushHostGroup"); 
		}
		String pushHostGroupName = paramMap.get("pushHostGroupName");
		if(pushHostGroupName == null || pushHostGroupName.length() == 0) {
			pushHostGroupName = pushHostAppName; 
		}
		String cameraNo = paramMap.get("cameraNo");
		String connectId = paramMap.get("connectId");
		String hseq = paramMap.get("hseq");
		// A missing or empty sequence becomes the string "0"; it is passed on as text and is never
		// parsed here.
		if(hseq == null || hseq.length() == 0) {
			hseq = "0";
		}
		
		String _pushStreamType = paramMap.get("pushStreamType");
		
		String _pushTransport = paramMap.get("pushTransport");
		
		String pushHostAddress = paramMap.get("pushHostAddress");
		String pushPort = paramMap.get("pushPort");
		String pushSignKey = paramMap.get("pushSignKey");
		
		// The future is created before validation so that each early exit can complete it with a
		// result and return it already done.
		OperationFutureHandler<ResultResponseMap> handler = ServiceUtil.getServiceContext().createOperationFuture();
		
		// Checks run in this order and only the first missing value is reported; an empty string
		// counts as missing. The pushHostAppName check runs after the fallback, so it fails only
		// when both keys are absent or empty.
		if(pushHostName == null || pushHostName.length() == 0) {
			handler.setResult(new ResultResponseMap("403", "缺少pushHostName"));
			return handler;
		} else if(pushHostAppName == null || pushHostAppName.length() == 0) {
			handler.setResult(new ResultResponseMap("403", "缺少pushHostGroup"));
			return handler;
		} else if(cameraNo == null || cameraNo.length() == 0) {
			handler.setResult(new ResultResponseMap("403", "缺少cameraNo"));
			return handler;
		} else if(connectId == null || connectId.length() == 0) {
			handler.setResult(new ResultResponseMap("403", "缺少connectId"));
			return handler;
		}
		
		InetSocketAddress connectServerAddress = null;
		// A push address is optional, but once it is given the port becomes mandatory and must be
		// a decimal in 1..65535. For example "70000" gets the range message, while "abc" throws in
		// parseInt and gets the invalid-address message. The catch also covers any
		// IllegalArgumentException from the InetSocketAddress constructor.
		if(pushHostAddress != null && pushHostAddress.length() > 0) {
			if(pushPort == null || pushPort.length() == 0) {
				handler.setResult(new ResultResponseMap("403", "缺少pushPort"));
				return handler;
			} else {
				try {
					int port = Integer.parseInt(pushPort);
					if(port <= 0 || port > 65535) {
						handler.setResult(new ResultResponseMap("403", "pushPort 错误"));
						return handler;
					}
					connectServerAddress = new InetSocketAddress(pushHostAddress, port);
				} catch(Exception ex) {
					handler.setResult(new ResultResponseMap("403", "无效的pushHostAddress和pushPort"));
					return handler;
				}
			}
		}
				
		// Camera lookups need the service context to have finished starting; until its start
		// future is done, the request is refused in the else branch at the end.
		if(ServiceUtil.getServiceContext() != null
				&& ServiceUtil.getServiceContext().getEquipmentManager() != null
				&& ServiceUtil.getServiceContext().getStartFuture() != null 
				&& ServiceUtil.getServiceContext().getStartFuture().isDone()) {
			// The live equipment check applies only when the manager knows the camera number; an
			// unknown number falls through to the configuration check below instead of failing
			// here.
			Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(cameraNo);
			if(eq != null) {
				// 33: 相机设备类型
				if(eq.getType() != 33) {
					handler.setResult(new ResultResponseMap("403", "相机编号错误，设备类型不是相机"));
					return handler;
				} else {
					if(!eq.getEquipmentAction().isWorkingProperly()) {
						handler.setResult(new ResultResponseMap("403", "无法连接相机，相机工作不正常"));
						return handler;
					}
				}
			}
			
			// The cached channel configuration must exist, have the camera type, and carry both an
			// ONVIF port and an IP, because the profile query below needs all of them.
			final ChannelEquipmentVo camera = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVo(cameraNo);
			if(camera == null) {
				handler.setResult(new ResultResponseMap("403", "相机编号错误"));
				return handler;
			}
			
			if(camera.getEquipment_type() == null || camera.getEquipment_type().intValue() != 33) {
				handler.setResult(new ResultResponseMap("403", "相机编号错误，设备类型不是相机"));
				return handler;
			} else if(camera.getOnvifPort() == null) {
				handler.setResult(new ResultResponseMap("403", "相机未配置 Onvif 端口"));
				return handler;
			} else if(camera.getEquipment_ip() == null || camera.getEquipment_ip().length() == 0) {
				handler.setResult(new ResultResponseMap("403", "相机未配置IP"));
				return handler;
			}
			
			// Both optional numbers default to 0 when absent; a non-numeric value completes the
			// future with a 403 rather than being ignored.
			int streamType = 0;
			try {
				if(_pushStreamType != null && _pushStreamType.length() > 0) {
					streamType = Integer.parseInt(_pushStreamType);
				}
			} catch(Exception ex) {
				handler.setResult(new ResultResponseMap("403", "无效参数 pushStreamType"));
				return handler;
			}
			
			int pushType = 0;
			if(_pushTransport != null && _pushTransport.length() > 0) {
				try {
					pushType = Integer.parseInt(_pushTransport);
				} catch(Exception ex) {
					handler.setResult(new ResultResponseMap("403", "无效参数 _pushTransport"));
					return handler;
				}
			}
			
			// The anonymous listener can only capture final or effectively final locals, and
			// several of these were reassigned above, so they are copied into finals first.
			final String capturedPushHostName = pushHostName;
			final String capturedPushHostAppName = pushHostAppName;
			final InetSocketAddress capturedConnectServerAddress = connectServerAddress;
			final String capturedPushSignKey = pushSignKey;
			final String capturedConnectId = connectId;
			final int capturedStreamType = streamType;
			final int capturedPushType = pushType;
			final String capturedPushHostGroupName = pushHostGroupName;
			final String capturedHseq = hseq;
			final String capturedCameraNo = cameraNo;
			
			CameraLivePusher livePusher = ServiceUtil.getServiceContext().getCameraLivePushManager().getCameraLivePusher(cameraNo);
			// Reuse needs a pusher whose connection is connected or started and whose profile has
			// a non-empty URI; if any piece is missing, the code falls through to a fresh ONVIF
			// lookup.
			if(livePusher != null) {
				// 相机已经正在推送了，尝试使用之前已经在使用的地址
				RtspConnection connection = livePusher.getRtspConnection();
				if(connection != null && (connection.isConnected() || connection.isStarted())) {
					MediaProfile mediaProfie = connection.getMediaProfile();
					if(mediaProfie != null && mediaProfie.getUri() != null && mediaProfie.getUri().length() > 0) {
						// 直接继续使用之前的地址完成推送
						CameraLivePushEntry pushEntry = new CameraLivePushEntry(capturedPushHostName, 
								capturedPushHostAppName, capturedConnectServerAddress, capturedPushSignKey, 
								capturedConnectId, capturedStreamType, capturedPushType, capturedPushHostGroupName, 
								capturedHseq, capturedCameraNo, camera.getOnvifUserName(), camera.getOnvifUserPwd(), mediaProfie);
						ServiceUtil.getServiceContext().getCameraLivePushManager().doPush(pushEntry, handler);
						return handler;
					}
				}
			}
			
			// 获取相机可访问的rtsp地址（使用短时缓存）
			OperationFuture<List<OnvifMediaProfile>> operationFuture = RtspUriTool.getOnvifMediaProfileListUseShortCache(camera.getEquipment_ip(), camera.getOnvifPort(), camera.getOnvifUserName(), camera.getOnvifUserPwd());
			// The lookup is asynchronous, so the method returns the still-pending future at the
			// end. The listener completes it later with an error or with the 7-second timeout
			// message, or passes it on to doPush.
			operationFuture.addCompleteListener(new OperationFuture.CompleteListener<List<OnvifMediaProfile>>() {
				@Override
				public void operationComplete(OperationFuture<List<OnvifMediaProfile>> future) {
					// The exception is checked before cancellation, so a future that reports both
					// gets the network-error result.
					if(future.getException() != null) {
						ServiceLog.getLog().error(new StringBuilder("无法获取相机：")
								.append(camera.getEquipment_ip())
								.append(" rtsp 播放路径！").append(future.getException()).toString());
						handler.setResult(new ResultResponseMap("601", "获取媒体RTSP路径失败,网络异常"));
						return;
					}
					if(future.isCancelled()) {
						handler.setResult(new ResultResponseMap("601", "获取媒体RTSP路径操作被取消"));
						return;
					}
					List<MediaProfile> mediaProfileList = null;
					List<OnvifMediaProfile> list = future.getResult();
					if(list != null && !list.isEmpty()) {
						// Profiles without a URI are dropped, which keeps every URI non-null for
						// the comparator below. Encoding is upper-cased with Locale.US so locale
						// rules cannot change the letters. Sizes are parsed as doubles and
						// truncated, so "1920.0" becomes 1920; unparsable sizes are skipped
						// without error.
						List<MediaProfile> profiles = new ArrayList<MediaProfile>(list.size());
						for(OnvifMediaProfile ov : list) {
							if(ov.getUri() != null && ov.getUri().length() > 0) {
								MediaProfile profile = new MediaProfile();
								JavaBeanTool.copyTo(ov, profile);
								if(ov.getVideo_Encoding() != null && ov.getVideo_Encoding().length() > 0) {
									profile.setVideo_Encoding(ov.getVideo_Encoding().toUpperCase(Locale.US));
								} else {
									profile.setVideo_Encoding("");
								}
								if(ov.getVideo_Width() != null && ov.getVideo_Width().length() > 0) {
									try {
										profile.setWidth((int)Double.parseDouble(ov.getVideo_Width()));
									} catch(Exception ignored) {}
								}
								if(ov.getVideo_Height() != null && ov.getVideo_Height().length() > 0) {
									try {
										profile.setHeight((int)Double.parseDouble(ov.getVideo_Height()));
									} catch(Exception ignored) {}
								}
								// Non-positive sizes are forced to 1, so a profile lacking
								// dimensions gets area 1 and ranks as the smallest stream.
								if(profile.getWidth() <= 0) {
									profile.setWidth(1);
								}
								if(profile.getHeight() <= 0) { 
									profile.setHeight(1);
								}
								profiles.add(profile);
							}
						}
						// If no profile survived filtering, the list stays null and the else
						// branch below reports failure.
						if(!profiles.isEmpty()) {
							mediaProfileList = profiles;
						}
					}
					if(mediaProfileList != null && !mediaProfileList.isEmpty()) {
						MediaProfile mediaProfile = getInternetMediaProfile(mediaProfileList);
						if(mediaProfile == null) {
							handler.setResult(new ResultResponseMap("601", "获取媒体RTSP路径失败"));
						} else {
							ServiceLog.getLog().error(new StringBuilder("准备连接相机视频: ").append(camera.getEquipment_name()).append("，使用地址:").append(mediaProfile.getUri()).toString());
							CameraLivePushEntry pushEntry = new CameraLivePushEntry(capturedPushHostName, 
									capturedPushHostAppName,
									capturedConnectServerAddress, capturedPushSignKey, 
									capturedConnectId, capturedStreamType, capturedPushType, capturedPushHostGroupName, 
									capturedHseq, capturedCameraNo, camera.getOnvifUserName(), camera.getOnvifUserPwd(), 
									mediaProfile);
							ServiceUtil.getServiceContext().getCameraLivePushManager().doPush(pushEntry, handler);
						}
					} else {
						handler.setResult(new ResultResponseMap("601", "获取媒体RTSP路径失败"));
					}
				}
				@Override
				public void waitCompleteTimeout() {
					handler.setResult(new ResultResponseMap("601", "获取媒体RTSP路径超时"));
					return;
				}
				// Returns null only for an empty list, and a single profile is returned without
				// ranking.
				public MediaProfile getInternetMediaProfile(List<MediaProfile> mediaProfiles) {
					if(mediaProfiles == null || mediaProfiles.isEmpty()) {
						return null;
					} else if(mediaProfiles.size() == 1) {
						return mediaProfiles.get(0);
					}
					// Any stream type other than exactly "sub_stream", including null, selects the
					// main stream.
					final boolean isMainStream = !"sub_stream".equals(camera.getInternetMediaStreamType());
					// The queue head is the smallest element under this comparator, which is the
					// preferred profile, so the poll at the end returns the pick. Profiles that
					// tie on every criterion come out in whatever order the queue yields.
					PriorityQueue<MediaProfile> profiles = new PriorityQueue<MediaProfile>(mediaProfiles.size(), new Comparator<MediaProfile>() {
								private String rtsp = "rtsp://";
								private String H264 = "H264";
								private String H265 = "H265";
								// Lower is better: H264 is 1, H265 is 2, any other name is 99 and
								// an empty encoding is 100, so an unnamed encoding ranks last.
								private int getEncodingOrder(String encoding) {
									if(encoding == null || encoding.length() == 0) {
										return 100;
									} else if(H264.equalsIgnoreCase(encoding)) {
										return 1;
									} else if(H265.equalsIgnoreCase(encoding)) {
										return 2;
									} else {
										return 99;
									}
								}
								@Override
								public int compare(MediaProfile o1, MediaProfile o2) {
									// rtsp:// 优先
									if(o1.getUri().startsWith(rtsp) && !o2.getUri().startsWith(rtsp)) {
										return -1;
									} else if(!o1.getUri().startsWith(rtsp) && o2.getUri().startsWith(rtsp)) {
										return 1;
									}
									// H264 优先 H265
									int cmp = Integer.compare(getEncodingOrder(o1.getVideo_Encoding()), getEncodingOrder(o2.getVideo_Encoding()));
									if(cmp != 0) {
										return cmp;
									}
									// 指定主码流还是子码流，默认主码流
									// 分辨率：主码流面积大的优先，子码流面积小的优先
									int area1 = o1.getWidth() * o1.getHeight();
									int area2 = o2.getWidth() * o2.getHeight();
									cmp = Integer.compare(area1, area2);
									if(cmp != 0) {
										if(isMainStream) {
											return 0-cmp;
										}
										return cmp;
									}
									// 主码流时地址不含 sub 的优先，子码流时含 sub 的优先
									int sub1 = o1.getUri().toLowerCase(Locale.US).indexOf("sub");
									int sub2 = o2.getUri().toLowerCase(Locale.US).indexOf("sub");
									if(sub1 != -1 && sub2 == -1) {
										if(isMainStream) {
											return 1;
										}
										return -1;
									} else if(sub1 == -1 && sub2 != -1) {
										if(isMainStream) {
											return -1;
										}
										return 1;
									}
									return 0;
								}
					});
					for(MediaProfile f : mediaProfiles) {
						profiles.offer(f);
					}
					// Taking the head after offering every profile gives the minimum of the list
					// under the comparator.
					return profiles.poll();
				}
			}, 7, TimeUnit.SECONDS);
		} else {
			handler.setResult(new ResultResponseMap("403", "系统未初始化完成！"));
			return handler;
		}
		
		// Reached after the listener is registered, so the returned future may still be pending.
		return handler;
	}

	
	
}
