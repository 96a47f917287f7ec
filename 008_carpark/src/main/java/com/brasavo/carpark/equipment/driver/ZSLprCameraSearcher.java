package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.carpark.equipment.Device;
import com.brasavo.carpark.equipment.DeviceSearcher;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZSLprCameraSearcher implements DeviceSearcher {
	/**
	 * Guards start/stop so each acts only on a real state change; the receive loop also polls it
	 * to know when to exit.
	 */
	private AtomicBoolean started;
	private MulticastSocket multicastSocket;
	private InetAddress groupAddress;
	
	private Thread thread;
	/**
	 * Keyed by the formatted "xxxxxxxx-xxxxxxxx" device id, with the last receive time in each
	 * value. It is concurrent because the receive thread writes it while worker threads iterate
	 * it.
	 */
	private Map<String, ZSLPRInetAddress> searchMap = new ConcurrentHashMap<String, ZSLPRInetAddress>();
	/**
	 * Keyed by search id; the receive thread calls every listener here for each decoded
	 * announcement.
	 */
	private Map<String, ZSLPRInetAddressListener> callbackMap = new ConcurrentHashMap<String, ZSLPRInetAddressListener>();
	
	public ZSLprCameraSearcher() {
		started = new AtomicBoolean(false);
	}
	
	@Override
	public void start() throws IOException {
		// A second start while already running does nothing.
		if(started.compareAndSet(false, true)) {
			multicastSocket = new MulticastSocket(22100);
			groupAddress = InetAddress.getByName("228.5.6.2");
			multicastSocket.joinGroup(groupAddress);
			multicastSocket.setBroadcast(true);
			
			thread = new Thread(new Runnable() {
				public void run() {
					byte[] buf = new byte[2048];
					DatagramPacket revPacket = new DatagramPacket(buf, 0, buf.length);
					while(started.get()) {
						try {
							// receive() shrinks the packet length to the last datagram's size, so
							// the full buffer length is restored each pass; without this later
							// datagrams would be truncated.
							revPacket.setData(buf, 0, buf.length);
							multicastSocket.receive(revPacket);
							if(revPacket.getLength() > 0) {
								if(revPacket.getSocketAddress() != null) {
									handleRev(revPacket);
								}
							}
						} catch(Exception ex) {
							// stop() closes the socket, and the blocked receive then throws with a
							// "socket closed" message; that is not logged. The loop then ends
							// because started is false.
							if(!(ex instanceof InterruptedException)) {
								if(ex.getMessage() == null || ex.getMessage().indexOf("socket closed") == -1) {
									ServiceLog.getLog().error(ex.getMessage(), ex);
								}
							}
						}
					}
				}
			});
			
			thread.start();
		}
	}
	
	/**
	 * Used by setEquipmentInetAddress to refuse work when the socket is missing or closed.
	 */
	public boolean isStartSuccess() {
		if(multicastSocket != null && !multicastSocket.isClosed()) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void stop() {
		// Only the first stop after a start acts: it leaves the group, then closing the socket
		// unblocks receive(), then the thread is interrupted.
		if(started.compareAndSet(true, false)) {
			if(groupAddress != null) {
				try {
					if(multicastSocket != null) {
						multicastSocket.leaveGroup(groupAddress);
					}
				} catch(Exception ex) {
				}
			}
			if(multicastSocket != null) {
				multicastSocket.close();
			}
			if(thread != null) {
				thread.interrupt();
			}
		}
	}
	
	/**
	 * Removes devices not heard from in 15 s; e.g. received at 1000 and now 16000 gives 15000 >=
	 * 15000, so it is removed. It runs only from handleRev, so pruning happens only when some
	 * announcement arrives.
	 */
	private void checkSearchMap() {
		Iterator<Entry<String, ZSLPRInetAddress>> its = searchMap.entrySet().iterator();
		long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
		long timeoutMills = 1000 * 15;
		while(its.hasNext()) {
			Entry<String, ZSLPRInetAddress> entry = its.next();
			if(currentMills - entry.getValue().getRevMills() >= timeoutMills) {
				its.remove();
			}
		}
	}
	
	private void handleRev(DatagramPacket revPacket) {
		// Accepts only datagrams from source port 24100 with at least 8+12+4+4+16+64+12 = 120
		// bytes. The last field read, netmask at offsets 116..119, ends exactly at byte 120.
		if(revPacket.getPort() == 24100) {
			if(revPacket.getLength() >= (8 + 12 + 4 + 4 + 16 + 64 + 12)) {
				byte[] idBytes = new byte[8];
				System.arraycopy(revPacket.getData(), revPacket.getOffset() + 20, idBytes, 0, idBytes.length);
				
				byte[] ipBytes = new byte[4];
				System.arraycopy(revPacket.getData(), revPacket.getOffset() + 48, ipBytes, 0, ipBytes.length);
				
				byte[] gatewayBytes = new byte[4];
				System.arraycopy(revPacket.getData(), revPacket.getOffset() + 112, gatewayBytes, 0, gatewayBytes.length);
				
				byte[] netMaskBytes = new byte[4];
				System.arraycopy(revPacket.getData(), revPacket.getOffset() + 116, netMaskBytes, 0, netMaskBytes.length);
				
				byte[] revIpBytes = revPacket.getAddress().getAddress();
				// Drops packets whose embedded IP differs from the sender's address, compared byte
				// for byte in the order received.
				if(Arrays.equals(revIpBytes, ipBytes)) {
					try {
						// Each 4-byte half of the id is reversed; raw 01 02 03 04 05 06 07 08
						// becomes 04 03 02 01 08 07 06 05 and is formatted as "04030201-08070605".
						byte[] idBytes0 = new byte[8];
						idBytes0[0] = idBytes[3];
						idBytes0[1] = idBytes[2];
						idBytes0[2] = idBytes[1];
						idBytes0[3] = idBytes[0];
						
						idBytes0[4] = idBytes[7];
						idBytes0[5] = idBytes[6];
						idBytes0[6] = idBytes[5];
						idBytes0[7] = idBytes[4];
						
						ZSLPRInetAddress address = new ZSLPRInetAddress();
						address.setDeviceIdBytes(idBytes0);
						address.setDeviceId(new StringBuilder(BytesTool.byteArrayToHexString(idBytes0, 0, 4)).append("-").append(BytesTool.byteArrayToHexString(idBytes0, 4, 4)).toString());
						// IP, gateway and netmask are kept in the received byte order, while the
						// outgoing command in setEquipmentInetAddress uses the reversed order from
						// getModifyIpV4Bytes.
						address.setIpv4Bytes(ipBytes);
						address.setIpv4(InetAddress.getByAddress(ipBytes).getHostAddress());
						address.setGatewayBytes(gatewayBytes);
						address.setGateway(InetAddress.getByAddress(gatewayBytes).getHostAddress());
						address.setNetmaskBytes(netMaskBytes);
						address.setNetmask(InetAddress.getByAddress(netMaskBytes).getHostAddress());
						address.setRevMills(ServiceUtil.getServiceContext().currentTimeMillis());
						// A repeat announcement from the same device replaces the entry and
						// refreshes its time.
						searchMap.put(address.getDeviceId(), address);
						
						checkSearchMap();
						
						// Listeners run on the receive thread, so a slow listener delays reading
						// the next datagram.
						for(ZSLPRInetAddressListener l : callbackMap.values()) {
							l.onReceive(address);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	@Override
	public String search(int maxSearchMills, SearchCallbak callback) {
		// The id comes from a service sequence. It is returned even for a null callback, in which
		// case no search runs.
		String searchId = new StringBuilder("ZS-LPR-SEARCH-").append(ServiceUtil.getServiceContext().createLongSeq()).toString();
		if(callback == null) {
			return searchId;
		}
		
		// Waits are raised to at least 500 ms; e.g. 200 becomes 500.
		final int maxSearchMills0 = maxSearchMills < 500 ? 500 : maxSearchMills;
		// Released early by stopSearch; otherwise the worker waits the full time.
		final CountDownLatch l = new CountDownLatch(1);
		
		try {
			// Registers the latch under searchId so stopSearch can find it and count it down.
			ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(searchId, l, null, maxSearchMills0, TimeUnit.MILLISECONDS);
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				// Wraps the callback so an exception from it cannot escape the finally block.
				private void onFinish() {
					try {
						callback.onFinish(searchId);
					} catch (Throwable ex) {
						ServiceLog.getLog().error("Callback exception", ex);
					}
				}
				
				private Device toDevice(ZSLPRInetAddress address) {
					Device device = new Device();
					device.setDeviceId(address.getDeviceId());
					device.setManufacturer("ZS");
					device.setDeviceType(2);
					
					device.setIpV4(address.getIpv4());
					device.setNetMask(address.getNetmask());
					device.setGateWay(address.getGateway());
					return device;
				}
				
				@Override
				public void run() {
					try {
						// Tracks devices already reported in this search and is shared by the
						// cache replay and the live listener, so each device is reported once.
						final Set<String> existSet = new HashSet<String>();
						long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
						// The replay window is 10 s, shorter than the 15 s pruning. An entry 12 s
						// old is still cached but is not reported unless a new announcement
						// arrives.
						long timeoutMills = 1000 * 10;
						for(Entry<String, ZSLPRInetAddress> entry : searchMap.entrySet()) {
							try {
								if(nowMills - entry.getValue().getRevMills() <= timeoutMills) {
									existSet.add(entry.getValue().getDeviceId());
									callback.onFind(searchId, toDevice(entry.getValue()));
								}
							} catch (Exception ex) {
								ServiceLog.getLog().warn("Callback exception", ex);
							}
						}
						
						// Registered after the replay so live announcements add new devices.
						// synchronized serialises access to the HashSet.
						callbackMap.put(searchId, new ZSLPRInetAddressListener() {
							@Override
							public synchronized void onReceive(ZSLPRInetAddress address) {
								if(!existSet.contains(address.getDeviceId())) {
									existSet.add(address.getDeviceId());
									try {
										callback.onFind(searchId, toDevice(address));
									} catch (Exception ex) {
										ServiceLog.getLog().warn("Callback exception", ex);
									}
								}
							}
						});
						// Returns on stopSearch or after the wait; either way the finally block
						// unregisters and calls onFinish once.
						l.await(maxSearchMills0, TimeUnit.MILLISECONDS);
					} catch (Throwable ex) {
						ServiceLog.getLog().error("Abnormal search for ZS camera!", ex);
					} finally {
						callbackMap.remove(searchId);
						ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(searchId);
						onFinish();
					}
				}
			});
		} catch (Exception ex) {
			// If submission fails, cleanup and onFinish happen on the caller's thread before
			// searchId is returned.
			ServiceLog.getLog().error("Submit task exception", ex);
			callbackMap.remove(searchId);
			ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(searchId);
			callback.onFinish(searchId);
		}
		
		return searchId;
	}

	@Override
	public void stopSearch(String searchId) {
		if(searchId != null && searchId.length() > 0) {
			callbackMap.remove(searchId);
			Object obj = ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(searchId);
			if(obj != null && obj instanceof CountDownLatch) {
				CountDownLatch latch = (CountDownLatch)obj;
				if(latch.getCount() >= 1) {
					latch.countDown();
				}
			}
		}
	}
	
	@Override
	public OperationFuture<KeyValueEntry<Integer, String>> setEquipmentInetAddress(
			final Device device, int waitTimeMills) {
		// Every validation failure below completes the handler with 403 and a message, and sends
		// nothing.
		OperationFutureHandler<KeyValueEntry<Integer, String>> handler = ServiceUtil.getServiceContext().createOperationFuture();
		if(!this.isStartSuccess()) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "The socket did not start normally"));
			return handler;
		}
		
		if(device.getDeviceId() == null || device.getDeviceId().length() == 0) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "Parameter error, missing device id"));
			return handler;
		}
		
		if(device.getIpV4() == null || device.getIpV4().length() == 0) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "Parameter error, missing IP"));
			return handler;
		}
		if(device.getNetMask() == null || device.getNetMask().length() == 0) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "Parameter error, missing subnet mask"));
			return handler;
		}
		if(device.getGateWay() == null || device.getGateWay().length() == 0) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "Parameter error, gateway missing"));
			return handler;
		}
		
		if(device.getGateWay().equals(device.getIpV4())) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "Gateway cannot be the same as IP"));
			return handler;
		}
		
		final byte[] idBytes = new byte[8];
		try {
			int index = device.getDeviceId().indexOf('-');
			// The id must be 17 characters in the form handleRev builds: two 8-hex-digit halves
			// split at the first '-'. The bytes are sent in string order, which is the per-half
			// reversed order handleRev produced.
			if(index == -1 || device.getDeviceId().length() != 17) {
				handler.setResult(new KeyValueEntry<Integer, String>(403, "Wrong device id"));
				return handler;
			}
			String leftPart = device.getDeviceId().substring(0, index);
			String rightPart = device.getDeviceId().substring(index + 1);
			if(leftPart.length() != 8 || rightPart.length() != 8) {
				handler.setResult(new KeyValueEntry<Integer, String>(403, "Wrong device id"));
				return handler;
			}
			
			byte[] a1Bytes = BytesTool.hexStringToByteArray(leftPart);
			byte[] a2Bytes = BytesTool.hexStringToByteArray(rightPart);
			if(a1Bytes.length != 4 || a2Bytes.length != 4) {
				handler.setResult(new KeyValueEntry<Integer, String>(403, "Wrong device id"));
				return handler;
			}
			
			System.arraycopy(a1Bytes, 0, idBytes, 0, a1Bytes.length);
			System.arraycopy(a2Bytes, 0, idBytes, 4, a2Bytes.length);
		} catch(Exception ex) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "Wrong device id"));
			return handler;
		}
		
		String zeroAddress = "0.0.0.0";
		
		if(zeroAddress.equals(device.getIpV4()) || !WanNetHostSelector.isIpV4(device.getIpV4())) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "Wrong Ip address"));
			return handler;
		}
		
		if(zeroAddress.equals(device.getNetMask()) || !WanNetHostSelector.isIpV4(device.getNetMask())) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "Bad subnet mask"));
			return handler;
		}
		
		if(zeroAddress.equals(device.getGateWay()) || !WanNetHostSelector.isIpV4(device.getGateWay())) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "Bad gateway address"));
			return handler;
		}
		
		final byte[] ipV4Bytes = this.getModifyIpV4Bytes(device.getIpV4());
		if(ipV4Bytes == null || ipV4Bytes.length != 4) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "Wrong Ip address"));
			return handler;
		}
		
		final byte[] netMaskBytes = this.getModifyIpV4Bytes(device.getNetMask());
		if(netMaskBytes == null || netMaskBytes.length != 4) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "Bad subnet mask"));
			return handler;
		}
		
		final byte[] gatewayBytes = this.getModifyIpV4Bytes(device.getGateWay());
		if(gatewayBytes == null || gatewayBytes.length != 4) {
			handler.setResult(new KeyValueEntry<Integer, String>(403, "Bad Gateway"));
			return handler;
		}
		
		int mask = 0xff;
		for(int i = 0; i < 4; i++) {
			int ipNet = (int)(ipV4Bytes[i] & mask) & (int)(netMaskBytes[i] & mask);
			int gatewayNet = (int)(gatewayBytes[i] & mask) & (int)(netMaskBytes[i] & mask);
			if(ipNet != gatewayNet) {
				handler.setResult(new KeyValueEntry<Integer, String>(403, "Wrong gateway and IP, they do not belong to the same network"));
				return handler;
			}
		}
		
		// 20-byte payload: id(8), IP(4), gateway(4), netmask(4).
		final byte[] sendBytes = new byte[8 + 4 + 4 + 4];
		int offset = 0;
		System.arraycopy(idBytes, 0, sendBytes, offset, idBytes.length);
		offset += idBytes.length;
		System.arraycopy(ipV4Bytes, 0, sendBytes, offset, ipV4Bytes.length);
		offset += ipV4Bytes.length;
		System.arraycopy(gatewayBytes, 0, sendBytes, offset, gatewayBytes.length);
		offset += gatewayBytes.length;
		System.arraycopy(netMaskBytes, 0, sendBytes, offset, netMaskBytes.length);
		
		// Waits are raised to at least 5 s; e.g. 2000 becomes 5000.
		if(waitTimeMills < 1000 * 5) {
			waitTimeMills = 1000 * 5;
		}
		final int waitTimeMills0 = waitTimeMills;
		try {
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					try {
						DatagramPacket sendPacket = new DatagramPacket(sendBytes, 0, sendBytes.length);
						// Sent to the group on the cameras' port 24100 from the same socket that
						// receives announcements.
						sendPacket.setSocketAddress(new InetSocketAddress(groupAddress, 24100));
						multicastSocket.send(sendPacket);
					} catch(Exception ex) {
						ServiceLog.getLog().error("Send Exception!", ex);
						handler.setResult(new KeyValueEntry<Integer, String>(500, "Internal error, sending message exception"));
						return;
					}
					
					// Uses the search-id prefix, so stopSearch with this id also unregisters the
					// listener.
					final String searchId = new StringBuilder("ZS-LPR-SEARCH-").append(ServiceUtil.getServiceContext().createLongSeq()).toString();
					try {
						callbackMap.put(searchId, new ZSLPRInetAddressListener() {
							// One announcement from the device with other settings is ignored; a
							// second gives code 1. A matching announcement gives code 0, and other
							// devices are ignored.
							int count = 0;
							@Override
							public void onReceive(ZSLPRInetAddress address) {
								if(address == null) {
									return;
								}
								
								if(device.getDeviceId().equals(address.getDeviceId())) {
									if(device.getIpV4().equals(address.getIpv4()) && device.getNetMask().equals(address.getNetmask())
									   && device.getGateWay().equals(address.getGateway())) {
										
										handler.setResult(new KeyValueEntry<Integer, String>(0, L.get("tipOperationSuccess")));
									} else {
										if(count == 0) {
											//接收到后再等待接收一次
											count++;
											return;
										}
										
										handler.setResult(new KeyValueEntry<Integer, String>(1, "The modification of the network may not take effect. You can search again to see whether the modification is successful"));
									}
								}
							}
						});
						
						// A null result is treated as a timeout and gives code 2 unless a listener
						// already completed the handler; the finally block unregisters the
						// listener.
						KeyValueEntry<Integer, String> entry = handler.get(waitTimeMills0, TimeUnit.MILLISECONDS);
						if(entry == null) {
							if(!handler.isDone()) {
								handler.setResult(new KeyValueEntry<Integer, String>(2, "The operation timed out, and the modification result is unknown. You can search again to see whether the modification is successful"));
							}
						}
					} catch(Exception ex) {
						if(!handler.isDone()) {
							handler.setResult(new KeyValueEntry<Integer, String>(2, "The operation timed out, and the modification result is unknown. You can search again to see whether the modification is successful"));
						}
					} finally {
						callbackMap.remove(searchId);
					}
				}
			});
		} catch (Exception ex) {
			// A rejected submission gives code 500, and nothing is sent.
			handler.setResult(new KeyValueEntry<Integer, String>(500, "Internal error, failed to submit the task"));
		}
		
		return handler;
	}
	
	/**
	 * Resolves the string with InetAddress.getByName and returns its bytes in reverse order. It
	 * returns null for null or empty input or when resolution throws.
	 */
	private byte[] getModifyIpV4Bytes(String ip) {
		try {
			if(ip == null || ip.length() == 0) {
				return null;
			}
			byte[] bytes = InetAddress.getByName(ip).getAddress();
			byte[] b2 = new byte[bytes.length];
			for(int i = 0, j = bytes.length - 1; i < bytes.length; i++, j--) {
				b2[i] = bytes[j];
			}
			return b2;
		} catch(Exception ex) {
			return null;
		}
	}
	
	private interface ZSLPRInetAddressListener {
		void onReceive(ZSLPRInetAddress address);
	}
}
