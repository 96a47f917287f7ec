/*
 * Implements the carpark payment plugin for an external payment server, covering two ways to pay
 * at a lane. For a code scanned from the customer, handleScanCodeFoundEvent claims the session,
 * stores an order and hands it to a pay task. For a dynamic QR, doMPayMPCQrCodeOrder snapshots the
 * session, posts a signed JSON request, optionally fetches a bank logo through a shared timed
 * cache, stores the order, starts status polling and shows the code; on failure
 * displayMPCQrCodeOrderError gives feedback and schedules retries. Both flows build orders with
 * newCarparkAppPayOrder, whose JSON order_data handlePaySuccess reads back to write the self-pay
 * record, transaction and dispatch tasks in one database session. The flows coordinate through
 * session attributes, a static sequence counter and the service context's timeout pool.
 */
package com.evrovex.carparking.fragment.mpay;

import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DateUtil;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkAppPayOrder;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.http.HttpStringContentResponse;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.payment.CarparkPayment;
import com.brasavo.carpark.payment.PaymentConfig;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.impl.DisplayVoiceServiceImpl;
import com.brasavo.carpark.service.impl.remote.CommonRemoteServiceImpl;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpResponseDataCallback;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSession;

/**
 * Apart from the instance random generator, shared state lives in the static sequence counter and
 * the static logo cache, so several instances issue reference codes from one counter and share one
 * cache.
 */
public class MPayPayment implements CarparkPayment
{
	/**
	 * The seconds elapsed since this instant fill the first four bytes of the reference code's hex
	 * part; an int holds about 68 years of seconds counted from here.
	 */
	private static final long UTC_20260101 = 1767225600000l; //The UTC milliseconds of 2026-01-01 00:00:00
	/**
	 * Process-wide 16-bit sequence, read and advanced only through synchronized getSEQ; volatile
	 * alone would not make the increment atomic.
	 */
	private static volatile int SEQ = 0;

	/**
	 * Prefix of every order_no built in newCarparkAppPayOrder; for example, tid T1 and id 42 give
	 * MPAY-T1_42.
	 */
	public static final String ORDER_NO_PREFIX = "MPAY-";

	/**
	 * Supplies the trailing random bytes of reference codes; each use is wrapped in
	 * synchronized(random), so concurrent callers on one instance take turns.
	 */
	private final Random random = new Random();

	/**
	 * Uppercase digits used by hex(), so the secure hash is sent as 64 uppercase hex characters.
	 */
	private static final char[] HEX_TABLE = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Static, so every instance shares one cache of at most 5 logos, each expiring 600 seconds
	 * after it was added.
	 */
	private static MPayBankLogoCache mpayBankLogoCache = new MPayBankLogoCache(5, 600);

	/**
	 * Bounded map of logo bytes keyed by URL. Each entry stores its insertion time, which picks
	 * eviction victims, and is registered in the service context's timeout pool, whose callback
	 * removes it on expiry.
	 */
	private static final class MPayBankLogoCache implements TimeoutObjectPool.TimeoutCallback
	{
		private final Map<String, KeyValueEntry<Long, byte[]>> bankLogoDataMap;
		private final int maxCacheSize;
		private final long timeoutMills;
		private static final String KEY_PREFIX = "MPayBankLogoCache-";

		/**
		 * A negative size is clamped to 0. A size of 0, like a timeout of 0, turns addBankLogo
		 * into a no-op. Seconds are converted to milliseconds, so 600 becomes 600000.
		 */
		public MPayBankLogoCache(int maxCacheSize, int timoutSecs)
		{
			this.maxCacheSize = maxCacheSize < 0 ? 0 : maxCacheSize;
			bankLogoDataMap = new ConcurrentHashMap<String, KeyValueEntry<Long, byte[]>>();
			this.timeoutMills = timoutSecs * 1000;
		}

		/**
		 * The prefix keeps these keys apart from the in-flight download keys that downloadBankUrl
		 * puts in the same timeout pool under a different prefix.
		 */
		private String getCacheKey(String url)
		{
			return new StringBuilder(KEY_PREFIX).append(url).toString();
		}

		/**
		 * Returns null for an empty URL or a miss. An entry with a null timestamp or with null or
		 * empty data is dropped on read, so it is never served.
		 */
		public byte[] getLogoData(String url)
		{
			if(url == null || url.isEmpty())
				return null;

			KeyValueEntry<Long, byte[]> kv = bankLogoDataMap.get(getCacheKey(url));
			if(kv == null)
				return null;

			if(kv.getKey() == null || kv.getValue() == null || kv.getValue().length == 0)
			{
				bankLogoDataMap.remove(getCacheKey(url));
				return null;
			}

			return kv.getValue();
		}

		/**
		 * Called by the timeout pool. addBankLogo registers each key with this cache as the value,
		 * so the value check removes only this cache's own entries.
		 */
		public void onTimeout(Object key, Object value) throws Exception
		{
			if((key instanceof String) && (value == this))
			{
				String skey = (String)key;
				bankLogoDataMap.remove(skey);
			}
		}

		/**
		 * Ignores an empty URL or empty data. The whole replace, evict and insert sequence runs
		 * under the map's monitor, so two concurrent adds cannot both see room and overfill the
		 * cache.
		 */
		public void addBankLogo(String url, byte[] data)
		{
			if(url == null || url.isEmpty())
				return;

			if(data == null || data.length == 0)
				return;

			if(maxCacheSize > 0 && timeoutMills > 0)
			{
				synchronized(bankLogoDataMap)
				{
					String key = getCacheKey(url);
					// Any existing entry for the URL is removed first and its timer cancelled. The
					// refreshed data then gets a new timestamp and a full timeout, and the old
					// timer cannot fire on it.
					KeyValueEntry<Long, byte[]> old = bankLogoDataMap.remove(key);
					if(old != null)
						ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);

					// xSize is the count allowed before inserting, which leaves one slot free.
					// With maxCacheSize 5 and 5 entries present, size 5 > 4 triggers eviction.
					int size = bankLogoDataMap.size();
					int xSize = maxCacheSize - 1;
					if(size > xSize)
					{
						// Min-heap ordered by insertion timestamp, so poll() returns the oldest
						// entry first.
						PriorityQueue<Map.Entry<String, KeyValueEntry<Long, byte[]>>> queue = new PriorityQueue<Map.Entry<String, KeyValueEntry<Long, byte[]>>>(size, new Comparator<Map.Entry<String, KeyValueEntry<Long, byte[]>>>() {
							@Override
							public int compare(Map.Entry<String, KeyValueEntry<Long, byte[]>> o1, Map.Entry<String, KeyValueEntry<Long, byte[]>> o2)
							{
								return o1.getValue().getKey().compareTo(o2.getValue().getKey());
							}
						});
						
						for(Map.Entry<String, KeyValueEntry<Long, byte[]>> entry : bankLogoDataMap.entrySet())
						{
							queue.add(entry);
						}

						size = queue.size();
						// Evicts the oldest entries until only xSize remain. In the example above,
						// one poll removes the oldest of the 5 and cancels its timer, which leaves
						// 4 entries plus the new one.
						while(size > xSize)
						{
							size--;
							Map.Entry<String, KeyValueEntry<Long, byte[]>> entry = queue.poll();
							if(entry != null)
							{
								old = bankLogoDataMap.remove(entry.getKey());
								if(old != null)
									ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(entry.getKey());
							}
						}
					}

					// The timestamp comes from the service context clock, the same value the
					// eviction heap orders by.
					KeyValueEntry<Long, byte[]> cache = new KeyValueEntry<Long, byte[]>(ServiceUtil.getServiceContext().currentTimeMillis(), data);
					bankLogoDataMap.put(key, cache);
					// After timeoutMills the pool calls onTimeout with the key and this cache. If
					// registration fails, the entry is removed, so nothing stays cached without an
					// expiry.
					if(!ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(key, this, this, timeoutMills, TimeUnit.MILLISECONDS))
					{
						bankLogoDataMap.remove(key);
					}
				}
			}
		}
	}

	/**
	 * The same 151 is written as pay_channel_type and pay_channel_id on every order built in
	 * newCarparkAppPayOrder.
	 */
	@Override
	public int getPayChannelType()
	{
		return 151;
	}

	@Override
	public String getPayName(Locale locale)
	{
		return "MPAY";
	}

	@Override
	public PaymentConfig findPayConfig()
	{
		return MPayPaymentService.getInstance().findMPayConfig();
	}

	/**
	 * Equals the pay_app_type written on QR orders, which are built when no pay code is given.
	 */
	@Override
	public int getMPC_DyncQRCodeAppType()
	{
		return 151;
	}

	/**
	 * Equals the pay_app_type written on orders built from a scanned pay code.
	 */
	@Override
	public int getPayCodeAppType()
	{
		return 152;
	}

	/**
	 * Accepts any code; the real filtering by config and session state happens in
	 * handleScanCodeFoundEvent.
	 */
	@Override
	public boolean isSupportPayCode(String payCode)
	{
		return true;
	}

	/**
	 * Handles a code presented by the customer. After the guards it claims the session with the
	 * SCANCODE_PLAYING flag, builds and stores an order, then starts MPayCodePayTask with true.
	 * Any guard failure returns silently.
	 */
	@Override
	public void handleScanCodeFoundEvent(final PassSession session, final String payCode, final PaymentConfig config)
	{
		if(session == null)
			return;

		if(payCode == null || payCode.isEmpty())
			return;

		// The pay-code feature must be both configured and enabled, and the config must be this
		// payment's own type, before anything is written.
		if(config == null || !config.isCPC_payCodeConfigValid() || !config.isEnableCPC_payCode())
			return;

		if(!(config instanceof MPayConfig))
			return;

		// There is nothing to collect when the cached cost is zero or negative, for example a free
		// stay.
		Cost cost = (Cost)session.getAttribute("pass_cost");
		if(cost == null || cost.getCash().doubleValue() <= 0D)
			return;

		// Any of these flags means another flow already owns the session. This unlocked check is
		// repeated for SCANCODE_PLAYING under the lock below.
		if(session.getAttribute("SCANCODE_PLAYING") != null ||
				session.getAttribute("PASS_NOSENSE_PLAYING") != null ||
				session.getAttribute("PASS_SCANCODE_PLAYING") != null ||
				session.getAttribute("PASS_SCANCODE_TASK") != null)
		{
			return;
		}

		final MPayConfig mpayConfig = (MPayConfig)config;
		String merchant_transaction_id = newTransactionReferenceCode(mpayConfig.getMpay_tid());
		// Check-and-set under the session monitor, so two concurrent scans cannot both go ahead;
		// the one that loses returns without creating an order.
		synchronized(session)
		{
			if(session.getAttribute("SCANCODE_PLAYING") != null)
				return;
			session.setAttribute("SCANCODE_PLAYING", Boolean.TRUE);
		}

		CarparkAppPayOrder order;
		try
		{
			// Order creation can throw, for example for an exit with no matching entry record.
			// Every failure path here clears SCANCODE_PLAYING so that a later scan is not blocked.
			order = newCarparkAppPayOrder(mpayConfig, session, payCode, merchant_transaction_id);
			if(order.getOrder_money().doubleValue() <= 0D)
			{
				//SHOULD NOT HAPPEN
				session.removeAttribute("SCANCODE_PLAYING");
				return;
			}

			CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			daoService.insert(order);
		}
		catch(Throwable ex)
		{
			session.removeAttribute("SCANCODE_PLAYING");
			LogUtil.getLog().error("Internal error, saving order failed.", ex);
			return;
		}

		// Reached only after the order row is inserted, so the task always receives an order that
		// is already stored.
		final MPayCodePayTask task = new MPayCodePayTask(session, order, mpayConfig, this);
		task.start(true);
	}

	@Override
	public boolean supportRefund()
	{
		return false;
	}

	/**
	 * Starts a dynamic QR order for the session. It checks that the session is still waiting for
	 * payment and has a passport, cost, pass time, positive amount, car type and passport type. It
	 * then snapshots these into an MPayMPCQrCode in ORDERING state and registers it on the session
	 * before the request. doMPayMPCQrCodeOrder0 runs on the work pool when async is true,
	 * otherwise on the caller's thread.
	 */
	public void doMPayMPCQrCodeOrder(final PassSession session, final MPayConfig mpayConfig, boolean async, final boolean showFailWhenGetQrError)
	{
		if(session == null)
			return;

		if(session.getSessionState() != PassSession.SessionState.OPEN_DIALOG && session.getSessionState() != PassSession.SessionState.WAIT_PAY)
			return;

		if(session.getPassport() == null)
			return;
		final String passportNumber = session.getPassport().getPassport_number();
		if(passportNumber == null || passportNumber.isEmpty())
			return;

		Cost cost = (Cost)session.getAttribute("pass_cost");
		if(cost == null)
			return;

		final Date passTime = (Date)session.getAttribute("passTime");
		if(passTime == null)
			return;

		final BigDecimal money = cost.getCash();
		if(money == null || money.doubleValue() <= 0D)
			return;

		if(session.getCarType() == null)
			return;

		if(session.getPassportType() == null)
			return;

		// displayMPCQrCodeOrderError later compares this snapshot field by field to detect that
		// the session changed while the request was in flight.
		final MPayMPCQrCode mpayMPCQrCode = new MPayMPCQrCode();
		mpayMPCQrCode.setPassTime(passTime);
		mpayMPCQrCode.setPassportNumber(passportNumber);
		mpayMPCQrCode.setPayAmount(money);
		mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_ORDERING);
		mpayMPCQrCode.setPassportTypeNo(session.getPassportType().getPassport_type_no());
		mpayMPCQrCode.setCarTypeNo(session.getCarType().getCar_type_no());
		// This one code is sent as merchant_transaction_id, fed into the hash, expected back in
		// the response and stored as the order's third_order_no.
		mpayMPCQrCode.setMerchant_transaction_id(newTransactionReferenceCode(mpayConfig.getMpay_tid()));
		MPayPaymentService.getInstance().addMPayMPCQrCodeToSession(session, mpayMPCQrCode);
		try
		{
			if(async)
			{
				// Exceptions thrown on the worker thread never reach the outer catch, so the task
				// closes and unregisters the record itself.
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							doMPayMPCQrCodeOrder0(session, mpayConfig, mpayMPCQrCode, showFailWhenGetQrError);
						}
						catch(Throwable ex)
						{
							LogUtil.getLog().error(ex.getMessage(), ex);
							mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
							MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
						}
					}
				});
			}
			else
			{
				doMPayMPCQrCodeOrder0(session, mpayConfig, mpayMPCQrCode, showFailWhenGetQrError);
			}
		}
		catch(Throwable ex)
		{
			LogUtil.getLog().error(ex.getMessage(), ex);
			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
			MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
		}
	}

	/**
	 * Returns 1, 2, ... 65535, then 0 on the next call and 1 after that, so the value always fits
	 * in 16 bits.
	 */
	private static synchronized int getSEQ()
	{
		int h = ++SEQ;
		if(h > 0xFFFF)
		{
			SEQ = 0;
			h = 0;
		}
		return h;//16 bits
	}

	/**
	 * Finds the entry record for the area being exited by looking up the areaPresenceRecordMap
	 * attribute, keyed by area number, with the PASS_EXIT_AREA attribute. Returns null when either
	 * attribute is missing or the map has no such area.
	 */
	private static CarparkPresenceRecord getEnterRecord(PassSession passSession)
	{
		CarparkArea exitArea = (CarparkArea)passSession.getAttribute("PASS_EXIT_AREA");
		@SuppressWarnings("unchecked")
		Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>)passSession
				.getAttribute("areaPresenceRecordMap");

		CarparkPresenceRecord enterRecord = null;

		if(areaPresenceRecordMap != null && !areaPresenceRecordMap.isEmpty() && exitArea != null)
			enterRecord = areaPresenceRecordMap.get(exitArea.getArea_no());

		return enterRecord;
	}

	/**
	 * Builds a reference code of at most 30 characters. When the tid leaves fewer than 14
	 * characters, the code is random lowercase characters, then '-' and the current epoch
	 * milliseconds; a 13-digit time gives 16 random characters. Otherwise it is the tid, one
	 * random character when the remainder is odd, then hex of remain/2 bytes: 4 bytes of seconds
	 * since the epoch constant, the local host's index, a sequence number and random fill.
	 */
	public String newTransactionReferenceCode(String mpay_tid)
	{
		final int maxLen = 30;
		int remain = maxLen - mpay_tid.length();
		if(remain < 14)
		{
			String x = new StringBuilder("-").append(System.currentTimeMillis()).toString();
			int r = maxLen - x.length();
			// When the timestamp alone already fills the budget, it is returned as is, with no
			// random prefix.
			if(r <= 0)
				return x;
			return new StringBuilder(RandomStringGenerator.getDefaultInstance().getNewString(r).toLowerCase()).append(x).toString();
		}

		StringBuilder sbr = new StringBuilder(maxLen);
		sbr.append(mpay_tid);
		// Hex gives two characters per byte, so an odd remainder is evened out with one random
		// character. A 15-character tid gives remain 15, one random character and 7 bytes, 30
		// characters in all.
		if(remain % 2 != 0)
			sbr.append(RandomStringGenerator.getDefaultInstance().getNewString(1).toLowerCase());

		// With a 10-character tid, remain is 20, so this array holds 10 bytes that later become 20
		// hex characters.
		byte[] bytes = new byte[remain / 2];

		int sec = (int)((System.currentTimeMillis() - UTC_20260101) / 1000L);// 4 bytes
		byte[] _intBytes = BytesTool.intToBytes(sec);
		int index = 0;
		System.arraycopy(_intBytes, 0, bytes, index, 4);
		index += 4;

		// The host index is the local host number's position in the sorted set of all configured
		// host numbers, with the local number added when it is not configured. Hosts with
		// different indexes therefore write different values into this field.
		Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();

		TreeSet<String> set = new TreeSet<String>();
		if(hostMap != null)
		{
			set.addAll(hostMap.keySet());
			if(!hostMap.containsKey(localHostNo))
				set.add(localHostNo);
		}
		else
		{
			set.add(localHostNo);
		}
		
		// For hosts "01", "02" and "05" with local "02", the loop stops at the second element and
		// hostIndex is 1.
		int hostIndex = 0;
		for(String hostNo : set)
		{
			if(localHostNo.equals(hostNo))
				break;
			hostIndex++;
		}

		// Indexes up to 255 take one byte. Larger ones take two, which uses a byte that would
		// otherwise go to the sequence or random fill.
		if(hostIndex <= 0xFF)
		{
			//1 byte
			bytes[index++] = (byte)hostIndex;
		}
		else
		{
			//2 bytes
			bytes[index++] = (byte)(hostIndex >> 8);
			bytes[index++] = (byte)hostIndex;
		}
		
		// With 10 bytes and a one-byte host index, r is 5: two sequence bytes, then 3 random
		// bytes. With the minimum of 7 bytes, r is 2 and no random bytes are added. With a
		// two-byte index there, r is 1 and only the low sequence byte is kept.
		int r = bytes.length - index;
		if(r > 0)
		{
			//get SEQ
			int seq = getSEQ();
			if(r == 1)
			{
				bytes[index++] = (byte)seq;
			}
			else
			{
				bytes[index++] = (byte)(seq >> 8);
				bytes[index++] = (byte)seq;
				
				r -= 2;

				if(r > 0)
				{
					byte[] rt = new byte[r];
					synchronized(random)
					{
						random.nextBytes(rt);
					}
					System.arraycopy(rt, 0, bytes, index, r);
				}
			}
		}

		return sbr.append(BytesTool.byteArrayToHexString(bytes)).toString();
	}

	/**
	 * Returns a future for the logo bytes at an http or https URL, with a null result on any
	 * failure. Cached data completes at once. Otherwise, concurrent callers for the same URL share
	 * one in-flight future, registered for 60 seconds in the timeout pool under a key built from
	 * the URL, so only the first caller starts the download.
	 */
	private OperationFuture<byte[]> downloadBankUrl(final String url)
	{
		if(url != null && !url.isEmpty())
		{
			if(url.startsWith("https://") || url.startsWith("http://"))
			{
				byte[] cache = mpayBankLogoCache.getLogoData(url);
				if(cache != null && cache.length > 0)
				{
					OperationFutureHandler<byte[]> f = ServiceUtil.getServiceContext().createOperationFuture();
					f.setResult(cache);
					return f;
				}

				// The per-key lock serializes the lookup-or-register step, and finally releases it
				// even if registration throws.
				final KeyLockManager lockManager = ServiceUtil.getServiceContext().getKeyLockManager();
				final String lockKey = new StringBuilder("MPayPayment.downloadBankUrl.futrue.").append(url).toString();
				final Object lock = lockManager.getLock(lockKey);
				OperationFuture<byte[]> returnFuture;
				boolean runDownload;
				try
				{
					synchronized(lock)
					{
						Object dF = ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(lockKey);
						if(dF instanceof OperationFuture)
						{
							returnFuture = (OperationFuture<byte[]>)dF;
							runDownload = false;
						}
						else
						{
							returnFuture = ServiceUtil.getServiceContext().createOperationFuture();
							ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(lockKey, returnFuture, null, 60L, TimeUnit.SECONDS);
							runDownload = true;
						}
					}
				}
				finally
				{
					lockManager.releaseLock(lock);
				}

				// A caller that found an in-flight future just waits on it and never starts a
				// second request.
				if(!runDownload)
					return returnFuture;

				try
				{
					// Registered before the request starts, so caching and unregistering run
					// whatever the outcome. The in-flight entry is removed only while it still
					// holds this future, so an older completion cannot remove a newer registration
					// made after a 60-second expiry.
					returnFuture.addCompleteListener(new OperationFuture.CompleteListener<byte[]>() {
						@Override
						public void operationComplete(OperationFuture<byte[]> f)
						{
							try
							{
								if(f.getException() == null && f.getResult() != null && f.getResult().length > 0)
								{
									mpayBankLogoCache.addBankLogo(url, f.getResult());
								}
							}
							finally
							{
								final String lockKey = new StringBuilder("MPayPayment.downloadBankUrl.futrue.").append(url).toString();
								final Object lock = lockManager.getLock(lockKey);
								try
								{
									synchronized(lock)
									{
										Object dF = ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(lockKey);
										if(dF == f)
											ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(lockKey);
									}
								}
								finally
								{
									lockManager.releaseLock(lock);
								}
							}
						}

						@Override
						public void waitCompleteTimeout()
						{
						}
					});

					// Streaming callback: onHeaders decides whether to accept the body, callback
					// appends the chunks, and onComplete or onException completes the future.
					MPayPaymentService.getInstance().getAsyncHttpClient().doGet(url, new HttpResponseDataCallback<byte[]>() {
						private ByteArrayOutputStream out;
						private long contentLength;

						@Override
						public byte[] onComplete()
						{
							// out stays null when onHeaders rejected the response, so completion
							// then yields null.
							final byte[] data = out == null ? null : out.toByteArray();
							triggerResult(data);
							return data;
						}

						@Override
						public void onException(Throwable ex)
						{
							LogUtil.getLog().warn(
									new StringBuilder("Failed to download Bank logo image. url: ").append(url).append(", reason: ").append(ex)
											.toString());
							triggerResult(null);
						}

						private void triggerResult(final byte[] data)
						{
							// Keeps the future from being completed twice, for example by an
							// exception after onComplete has already set the result.
							if(!returnFuture.isDone() && (returnFuture instanceof OperationFutureHandler))
							{
								((OperationFutureHandler<byte[]>)returnFuture).setResult(data);
							}
						}

						@Override
						public boolean onHeaders(HttpResponse response)
						{
							// Accepts only a 2xx response with a positive Content-Length of at
							// most 20 MiB (20,971,520 bytes) and a JPEG or PNG content type;
							// returning false rejects the body. The length limit also keeps the
							// int cast for the buffer size in range.
							boolean success = (response.getResponseCode() >= 200 && response.getResponseCode() < 300);
							if(success)
							{
								contentLength = response.getContentLength();
								if(contentLength <= 0)
								{
									LogUtil.getLog().warn(
											new StringBuilder("Failed to download Bank logo image. url: ").append(url)
													.append(", reason: Invalid Content-Length: ").append(contentLength).toString());
									return false;
								}

								if(contentLength > 20 * 1024 * 1024)//20M
								{
									LogUtil.getLog().warn(
											new StringBuilder("Failed to download Bank logo image. url: ").append(url)
													.append(", reason: the image is too large, Content-Length: ").append(contentLength).toString());
									return false;
								}

								String contentType = response.getContentType();
								if(contentType == null || contentType.isEmpty())
								{
									LogUtil.getLog().warn(
											new StringBuilder("Failed to download Bank logo image. url: ").append(url)
													.append(", reason: Unknown Content-Type").toString());
									return false;
								}

								String _contentType = contentType.toLowerCase();
								if(!_contentType.contains("image/jpeg") && !_contentType.contains("image/png"))
								{
									LogUtil.getLog().warn(
											new StringBuilder("Failed to download Bank logo image. url: ").append(url)
													.append(", reason: Invalid Content-Type: ").append(contentType).toString());
									return false;
								}

								// Preallocated to the declared length; a body longer than declared
								// still grows the stream.
								out = new ByteArrayOutputStream((int)contentLength);
								return true;
							}

							return false;
						}

						@Override
						public boolean callback(final byte[] data, final int offset, final int length)
						{
							if(out != null && data != null && length > 0)
								out.write(data, offset, length);
							return true;
						}
					});
				}
				catch(Throwable ex)
				{
					LogUtil.getLog().warn(
							new StringBuilder("Failed to download Bank logo image. url: ").append(url).append(", reason: ").append(ex).toString());
					if(returnFuture instanceof OperationFutureHandler)
						((OperationFutureHandler<byte[]>)returnFuture).setResult(null);
				}

				return returnFuture;
			}
		}

		// A null, empty or non-http URL gets an already completed future with a null result, so
		// callers can always call get.
		final OperationFutureHandler<byte[]> f = ServiceUtil.getServiceContext().createOperationFuture();
		f.setResult(null);
		return f;
	}

	/**
	 * Shows failure feedback and schedules a new QR attempt. This happens only if the session
	 * still matches the snapshot (passport number, pass time, amount, passport type, car type), is
	 * still waiting for payment, is the channel's current session and has no scan-code or no-sense
	 * flag set. A positive delayRetrySecs re-displays after that many seconds, 0 re-displays at
	 * once, and a negative value only shows the failure.
	 */
	private void displayMPCQrCodeOrderError(final PassSession session, final MPayConfig mpayConfig, final MPayMPCQrCode mpayMPCQrCode, final boolean displayFaild, final long delayRetrySecs)
	{
		if(session == null)
			return;

		Cost cost = (Cost)session.getAttribute("pass_cost");
		if(cost == null)
			return;

		final Date passTime = (Date)session.getAttribute("passTime");
		if(passTime == null)
			return;

		final BigDecimal money = cost.getCash();
		if(money == null || money.doubleValue() <= 0D)
			return;

		if(session.getSessionState() != PassSession.SessionState.OPEN_DIALOG && session.getSessionState() != PassSession.SessionState.WAIT_PAY)
			return;

		if(mpayMPCQrCode == null || mpayConfig == null)
			return;

		if(session.getAttribute("SCANCODE_PLAYING") != null ||
				session.getAttribute("PASS_NOSENSE_PLAYING") != null ||
				session.getAttribute("PASS_SCANCODE_PLAYING") != null ||
				session.getAttribute("PASS_SCANCODE_TASK") != null)
		{
			return;
		}

		if(session.getPassport() == null)
			return;
		if(session.getCarType() == null)
			return;
		if(session.getPassportType() == null)
			return;
		if(session.getPassChannel().getCurrentHandleSession() != session)
			return;

		if(mpayMPCQrCode.getPassTime() == null || mpayMPCQrCode.getPayAmount() == null || mpayMPCQrCode.getPassportNumber() == null || mpayMPCQrCode.getPassportTypeNo() == null || mpayMPCQrCode.getCarTypeNo() == null)
			return;
		if(!mpayMPCQrCode.getPassportNumber().equals(session.getPassport().getPassport_number()))
			return;
		if(mpayMPCQrCode.getPassTime().getTime() != passTime.getTime())
			return;
		// Amounts are compared as doubles, so 5.0 and 5.00 count as equal.
		if(money.doubleValue() != mpayMPCQrCode.getPayAmount().doubleValue())
			return;
		if(!mpayMPCQrCode.getPassportTypeNo().equals(session.getPassportType().getPassport_type_no()))
			return;
		if(!mpayMPCQrCode.getCarTypeNo().equals(session.getCarType().getCar_type_no()))
			return;

		try
		{
			// NOT_PLAY_VOICE is set only around playMoney0 and removed in finally, so it never
			// outlives this call even when the display throws. Display errors are swallowed so
			// that the retry below still runs.
			if(displayFaild)
			{
				session.setAttribute("NOT_PLAY_VOICE", Boolean.TRUE);
				final DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				DisplayVoiceServiceImpl display;
				if(displayVoiceService instanceof DisplayVoiceServiceImpl)
					display = (DisplayVoiceServiceImpl)displayVoiceService;
				else
					display = new DisplayVoiceServiceImpl();
				display.playMoney0(session, false, false);
			}
		}
		catch(Throwable e)
		{
		}
		finally
		{
			session.removeAttribute("NOT_PLAY_VOICE");
		}

		if(delayRetrySecs > 0L)
		{
			// The session state and current-session checks are repeated when the delay fires,
			// since the vehicle may have paid or left in the meantime.
			ServiceUtil.getServiceContext().delay(new JobTask() {
				@Override
				protected void doRun()
						throws Exception
				{
					if((session.getSessionState() == PassSession.SessionState.OPEN_DIALOG || session.getSessionState() == PassSession.SessionState.WAIT_PAY) && (session.getPassChannel().getCurrentHandleSession() == session))
						MPayPaymentService.getInstance().displayMpayMPCQrCode(session, false, true);
				}
			}, delayRetrySecs, TimeUnit.SECONDS);
		}
		else if(delayRetrySecs == 0L)
		{
			//Display Immediately
			MPayPaymentService.getInstance().displayMpayMPCQrCode(session, true, true);
		}
	}

	/**
	 * Performs the QR request. Every failure closes the record, removes it from the session and
	 * calls displayMPCQrCodeOrderError. Network, HTTP and response errors retry after 3 seconds
	 * when showFailWhenGetQrError is true, or after 5 otherwise; request-building and order-saving
	 * errors pass -1 and never retry. On success it records the QR data, may fetch the bank logo,
	 * saves a QR order, starts status polling and shows the code.
	 */
	private void doMPayMPCQrCodeOrder0(final PassSession session, final MPayConfig mpayConfig, final MPayMPCQrCode mpayMPCQrCode, final boolean showFailWhenGetQrError)
	{
		final String requestUrl;
		final String requestJson;
		
		try
		{
			if(mpayConfig.getBaiscUrl().endsWith("/"))
				requestUrl = new StringBuilder(mpayConfig.getBaiscUrl()).append("api/qrcontroller/centralizeDynamicQR").toString();
			else
				requestUrl = new StringBuilder(mpayConfig.getBaiscUrl()).append("/api/qrcontroller/centralizeDynamicQR").toString();

			// LinkedHashMap keeps the fields in insertion order in the JSON.
			Map<String, String> paramMap = new LinkedHashMap<String, String>();
			// This one string is both sent as transaction_amount and hashed, so both carry the
			// BigDecimal's exact text; 5.00 stays "5.00" and does not become "5".
			final String transaction_amount = mpayMPCQrCode.getPayAmount().toString();

			paramMap.put("mpay_tid", mpayConfig.getMpay_tid());
			paramMap.put("transaction_amount", transaction_amount);
			paramMap.put("merchant_transaction_id", mpayMPCQrCode.getMerchant_transaction_id());
			paramMap.put("currency", "458");
			paramMap.put("qr_transaction_type_id", "45");
			paramMap.put("product_desc", "Parking Fee");//PRODUCT DESCRIPTION
			// Hash input order is projectKey, mpay_tid, merchant_transaction_id, amount, as
			// secureHash concatenates them.
			paramMap.put("secure_hash", secureHash(mpayConfig.getProjectKey(), mpayConfig.getMpay_tid(), mpayMPCQrCode.getMerchant_transaction_id(), transaction_amount));
			paramMap.put("uuid", mpayConfig.getUuid());

			requestJson = ServiceUtil.getHtmlEscapingGson().toJson(paramMap);
		}
		catch(Throwable ex)
		{
			//NOT Refresh QR Code.
			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
			MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
			
			displayMPCQrCodeOrderError(session, mpayConfig, mpayMPCQrCode, showFailWhenGetQrError, -1);
			LogUtil.getLog().error("Internal Error", ex);
			return;
		}

		final long mills = ServiceUtil.getServiceContext().currentTimeMillis();

		final HttpStringContentResponse response;
		try
		{
			// Blocks for at most 30 seconds. A timeout or failed execution lands in the catch
			// below, which unwraps an ExecutionException to log its cause.
			response = (HttpStringContentResponse)MPayPaymentService.getInstance().getAsyncHttpClient().doPostJson(requestUrl, requestJson).get(30L, TimeUnit.SECONDS);
		}
		catch(Throwable e)
		{
			Throwable ex = e;
			if(ex instanceof ExecutionException)
			{
				Throwable ex1 = ((ExecutionException)ex).getCause();
				if(ex1 != null)
					ex = ex1;
			}

			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
			MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
			LogUtil.getLog()
					.error(new StringBuilder("Exception occurred while requesting DuitNow QR code from MPay server. URL: ").append(requestUrl).append(", JSON: ").append(requestJson).append(", elapsed: {").append(ServiceUtil.getServiceContext().currentTimeMillis() - mills).append("} ms. cause: ").append(ex)
							.toString());
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.syncThrowEvent(new InformationEvent(session.getPassChannel(), "Network error requesting DuitNow QR code from MPay server.", 4));

			displayMPCQrCodeOrderError(session, mpayConfig, mpayMPCQrCode, showFailWhenGetQrError, showFailWhenGetQrError ? 3 : 5);
			return;
		}

		// A null response is treated and reported as a timeout.
		if(response == null)
		{
			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
			MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
			LogUtil.getLog()
					.error(new StringBuilder("Request timeout when calling MPay for DuitNow QR code. URL: ").append(requestUrl).append(", JSON: ").append(requestJson)
							.toString());
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.syncThrowEvent(new InformationEvent(session.getPassChannel(), "Request timeout when calling MPay for DuitNow QR code.", 4));

			displayMPCQrCodeOrderError(session, mpayConfig, mpayMPCQrCode, showFailWhenGetQrError, showFailWhenGetQrError ? 3 : 5);
			return;
		}

		final long elapsed = ServiceUtil.getServiceContext().currentTimeMillis() - mills;
		
		if(!response.isSuccessful())
		{
			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
			MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
			
			final String err = new StringBuilder("Received HTTP ").append(response.getResponseCode()).append(" error from MPay server when requesting DuitNow QR code.").toString();
			LogUtil.getLog().error(new StringBuilder(err).append(" URL: ").append(requestUrl).append(", JSON: ").append(requestJson).append(", elapsed: ").append(elapsed).append(" ms.").toString());
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(), err, 4));
			displayMPCQrCodeOrderError(session, mpayConfig, mpayMPCQrCode, showFailWhenGetQrError, showFailWhenGetQrError ? 3 : 5);
			return;
		}

		if(response.getContent() == null || response.getContent().isEmpty())
		{
			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
			MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
			
			final String err = "Empty response body received from MPay. ";
			LogUtil.getLog().error(new StringBuilder(err).append(" URL: ").append(requestUrl).append(", JSON: ").append(requestJson).append(", elapsed: ").append(elapsed).append(" ms.").toString());
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(), err, 4));
			
			displayMPCQrCodeOrderError(session, mpayConfig, mpayMPCQrCode, showFailWhenGetQrError, showFailWhenGetQrError ? 3 : 5);
			return;
		}

		Map<?,?> responseMap;
		try
		{
			// Gson parses into a raw Map, so JSON numbers become Double; the checks below
			// therefore compare only against strings.
			responseMap = ServiceUtil.getHtmlEscapingGson().fromJson(response.getContent(), Map.class);
		}
		catch(Throwable ex)
		{
			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
			MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
			
			final String err = "Failed to request DuitNow QR from MPay: Response is not valid JSON.";
			LogUtil.getLog().error(new StringBuilder(err).append(" URL: ").append(requestUrl).append(", JSON: ").append(requestJson).append(", elapsed: ").append(elapsed).append(" ms.  response: ").append(response.getContent()).toString());
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(), err, 4));
			
			displayMPCQrCodeOrderError(session, mpayConfig, mpayMPCQrCode, showFailWhenGetQrError, showFailWhenGetQrError ? 3 : 5);
			return;
		}
		// Only responses that parse are logged at info, with the full request and response.
		LogUtil.getLog().info(new StringBuilder("HTTP URL: ").append(requestUrl).append(", request Json: ").append(requestJson).append(", Response: ").append(response.getContent()).append(". elapsed: ").append(elapsed).append(" ms.").toString());

		// Only the string "00" counts as accepted; a missing code or a numeric 0 fails.
		if(!"00".equals(responseMap.get("response_code")))
		{
			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
			MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
			
			String errMsg = "Failed to request DuitNow QR from MPay.";
			Object response_desc = responseMap.get("response_desc");
			if(response_desc instanceof String)
			{
				String desc = (String)response_desc;
				if(!desc.isEmpty())
					errMsg = new StringBuilder(errMsg).append(" Reason: ").append(desc).toString();
			}

			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(), errMsg, 4));

			displayMPCQrCodeOrderError(session, mpayConfig, mpayMPCQrCode, showFailWhenGetQrError, showFailWhenGetQrError ? 3 : 5);
			return;
		}

		// The echoed id must equal the one this request generated, so a response meant for another
		// transaction is rejected.
		if(!mpayMPCQrCode.getMerchant_transaction_id().equals(responseMap.get("merchant_transaction_id")))
		{
			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
			MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
			
			final String errMsg = "Failed to request DuitNow QR from MPay. Reason: Merchant transaction ID mismatch in MPay response.";
			LogUtil.getLog().warn(errMsg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(), errMsg, 4));
			displayMPCQrCodeOrderError(session, mpayConfig, mpayMPCQrCode, showFailWhenGetQrError, showFailWhenGetQrError ? 3 : 5);
			return;
		}

		Object _qr_code = responseMap.get("qr_code");
		String qr_code = null;
		if(_qr_code instanceof String)
			qr_code = (String)_qr_code;
		
		if(qr_code == null || qr_code.isEmpty())
		{
			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
			MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
			
			final String errMsg = "Failed to request DuitNow QR from MPay. Reason: Missing required field 'qr_code' in MPay response JSON.";
			LogUtil.getLog().warn(errMsg);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(), errMsg, 4));
			displayMPCQrCodeOrderError(session, mpayConfig, mpayMPCQrCode, showFailWhenGetQrError, showFailWhenGetQrError ? 3 : 5);
			return;
		}
		
		//HERE: Ready
		
		//CHECK bank_logo_url
		Object obj = responseMap.get("bank_logo_url");
		// bank_logo_url and mastertrxid are optional; a missing or non-string value is ignored.
		if(obj instanceof String)
		{
			mpayMPCQrCode.setBank_logo_url((String)obj);
		}
		
		obj = responseMap.get("mastertrxid");
		if(obj instanceof String)
		{
			mpayMPCQrCode.setMastertrxid((String)obj);
		}
		
		mpayMPCQrCode.setQr_code(qr_code);
		if(mpayMPCQrCode.getBank_logo_url() != null && !mpayMPCQrCode.getBank_logo_url().isEmpty())
		{
			//DOWNLOAD IMAGE
			byte[] data;
			try
			{
				// Waits at most 6 seconds. A timeout or a failed download leaves the logo data
				// null, and the QR is still shown without it.
				data = downloadBankUrl(mpayMPCQrCode.getBank_logo_url()).get(6L, TimeUnit.SECONDS);
			}
			catch(Throwable ex)
			{
				data = null;
			}
			mpayMPCQrCode.setBank_logo_data(data);
		}

		//ADD INTO ORDER TABLE
		if(session.getSessionState() != PassSession.SessionState.OPEN_DIALOG && session.getSessionState() != PassSession.SessionState.WAIT_PAY)
		{
			//NOT REFRESH QR CODE
			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
			MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
			return;
		}

		// No pay code is passed, so this builds a QR order. If the cost changed since the
		// snapshot, the exception propagates to the catch in doMPayMPCQrCodeOrder, which closes
		// the record; no row has been inserted at that point.
		final CarparkAppPayOrder order = newCarparkAppPayOrder(mpayConfig, session, null, mpayMPCQrCode.getMerchant_transaction_id());
		if(mpayMPCQrCode.getPayAmount().doubleValue() != order.getOrder_money().doubleValue())
			throw new RuntimeException("The order amount has changed");

		order.setOrder_state(1);
		
		// The QR record keeps the order number and the creation times of the row inserted below.
		mpayMPCQrCode.setOrderNo(order.getOut_order_no());
		mpayMPCQrCode.setOrderMills(ServiceUtil.getServiceContext().currentTimeMillis());
		mpayMPCQrCode.setOrderTime(order.getCreated_time());
		
		final CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		try
		{
			daoService.insert(order);
			// PENDING is set only after the insert succeeds.
			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_PENDING);
		}
		catch(Throwable ex)
		{
			mpayMPCQrCode.setStatus(MPayMPCQrCode.STATUS_CLOSED);
			MPayPaymentService.getInstance().removeMPayMPCQrCodeFromSession(session, mpayMPCQrCode);
			
			final String errMsg = "Internal error, saving order failed.";
			LogUtil.getLog().warn(errMsg, ex);
			
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session.getPassChannel(), errMsg, 4));

			displayMPCQrCodeOrderError(session, mpayConfig, mpayMPCQrCode, showFailWhenGetQrError, -1L);
			return;
		}

		// Status polling starts only once the order is stored; the last argument is 5000 when
		// failures are shown and 10000 otherwise.
		MPayPaymentService.getInstance().getMPayOrderStatusExecutor().submit(order, session, showFailWhenGetQrError ? 5000: 10000);
		
		MPayPaymentService.getInstance().displayQrCode(session, mpayMPCQrCode);
	}

	/**
	 * Builds an unsaved order from the session's cost, passport and vehicle data. A non-empty
	 * cpcPayCode makes a pay-code order (scene 2, app type 152); otherwise it is a QR order (scene
	 * 4, app type 151). Extra fields go into order_data as a JSON map with one-letter keys, read
	 * back by handlePaySuccess. Throws when an exit has no matching entry record, or when the
	 * channel area is neither exit nor pre-entry.
	 */
	public CarparkAppPayOrder newCarparkAppPayOrder(final MPayConfig mpayConfig, final PassSession session, final String cpcPayCode, final String merchant_transaction_id)
	{
		final ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		appService.createLocalRecordSeq("ck_carpark_transaction_seq");
		// This id is both the row id and the numeric suffix of order_no.
		long tranId = appService.createLocalRecordSeq("ck_carpark_transaction_seq");//ID is ORDER_NO
		
		CarparkAppPayOrder order = new CarparkAppPayOrder();
		order.setId(tranId);
		order.setOrder_no(new StringBuilder(ORDER_NO_PREFIX).append(mpayConfig.getMpay_tid()).append("_").append(tranId).toString());
		order.setThird_order_no(merchant_transaction_id);
		order.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		order.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		order.setOrder_type(1);

		order.setPlate_number(session.getPassPlate());

		if(session.getPassport() != null)
		{
			order.setPassport_number(session.getPassport().getPassport_number());
			order.setMedium_type(session.getPassport().getMedium_type());
		}

		if(session.getPassportType() != null)
		{
			order.setPass_type(session.getPassportType().getPass_type());
			order.setPassport_type_no(session.getPassportType().getPassport_type_no());
			order.setPassport_type_name(session.getPassportType().getPassport_type_name());
		}

		if(session.getCarType() != null)
		{
			order.setCar_type_no(session.getCarType().getCar_type_no());
			order.setCar_type_name(session.getCarType().getCar_type_name());
		}

		// Truncated to whole seconds, so 1700000000123 ms becomes 1700000000000; the expiry is 21
		// minutes after that.
		final Date now = new Date(System.currentTimeMillis() / 1000L * 1000L);
		order.setCreated_time(now);

		order.setExpire_time(new Date(now.getTime() + TimeUnit.MINUTES.toMillis(21)));

		order.setOrder_state(1);

		// The cost attribute must be present. All money fields come from it, and order_money
		// equals the cash still to pay.
		Cost cost = (Cost)session.getAttribute("pass_cost");
		order.setShould_charge(cost.getShouldCharged());
		order.setPeriod_multi_free(cost.getPeriod_multi_free());
		order.setDiscount_fee(cost.getDiscountMoney());
		order.setAlready_paid(cost.getAlready_paid());
		if(cost.getCharge_start_time() != null)
			order.setCharge_start_time(cost.getCharge_start_time());
		order.setCharge_time_len(cost.getChargeTimeMinutes());

		BigDecimal money = cost.getCash();
		order.setTotal_money(money);
		order.setCoupon_money(Cost.ZERO);
		order.setOrder_money(money);

		order.setPay_channel_type(151);
		order.setPay_channel_id(151);
		order.setPay_method(59);
		order.setCharge_org(121);// no config
		order.setPay_entry(0);// Area No Config.

		if(cpcPayCode != null && !cpcPayCode.isEmpty())
		{
			//use pay code
			order.setPay_code(cpcPayCode);
			order.setPay_scene(2);//扫码枪
			order.setPay_app_type(152);
		}
		else
		{
			//QR
			order.setPay_scene(4);
			order.setPay_app_type(151);
		}
		
		order.setApp_id(mpayConfig.getUuid());
		order.setMch_id(mpayConfig.getMpay_tid());//set tid

		Map<String, String> zjMap = new HashMap<String, String>();
		// Keys a to d carry the multi-period charging state, written only when a period start
		// exists; handlePaySuccess restores them into the self-pay record.
		if(cost.getPeriod_multi_start() != null)
		{
			zjMap.put("a", DateUtil.format(cost.getPeriod_multi_start()));
			if(cost.getNext_period_multi_start() != null)
				zjMap.put("b", DateUtil.format(cost.getNext_period_multi_start()));
			zjMap.put("c", cost.getPeriod_multi_received().toString());
			zjMap.put("d", cost.getNext_period_multi_cur().toString());
		}

		// e records the local host number. f, written when a passport exists, becomes the
		// transaction's passport_no.
		zjMap.put("e", ServiceUtil.getServiceContext().getLocalHostNo());

		if(session.getPassport() != null)
			zjMap.put("f", session.getPassport().getPassport_no());

		ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");
		// A channel area with exit areas means an exit payment: the entry record number and time
		// come from the matched record, j is "0" and k holds the exit time, or now. Otherwise a
		// PRE_ENTRY_RECORD_ID attribute means a pre-entry payment, with j "1" and the record
		// number "C" followed by that id.
		if(channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty())
		{
			//EXIT
			CarparkPresenceRecord record = getEnterRecord(session);
			if(record == null)
				throw new RuntimeException("Exit Without Matching Entry, Unable to find a matching entry record");

			order.setEnter_record_no(record.getEnter_record_no());
			order.setEnter_time(record.getEnter_time());

			zjMap.put("g", record.getEnter_channel_no());
			zjMap.put("h", session.getPassChannel().getChannel().getChannel_no());

			CarparkArea exitArea = (CarparkArea)session.getAttribute("PASS_EXIT_AREA");
			// Uses the record's own area number when it has one, otherwise the exit area;
			// handlePaySuccess takes i as the transaction area.
			zjMap.put("i", record.getArea_no() == null || record.getArea_no().isEmpty() ? exitArea.getArea_no() : record.getArea_no());

			zjMap.put("j", "0");

			Date exitTime = (Date)session.getAttribute("passTime");
			if(exitTime == null)
				exitTime = ServiceUtil.getNow();
			zjMap.put("k", DateUtil.format(exitTime));
		}
		else if(session.getAttribute("PRE_ENTRY_RECORD_ID") != null)
		{
			//PRE ENTER
			Date enterTime = (Date)session.getAttribute("passTime");
			if(enterTime == null)
				enterTime = ServiceUtil.getNow();

			order.setEnter_record_no(new StringBuilder("C").append((Object) session.getAttribute("PRE_ENTRY_RECORD_ID")).toString());
			order.setEnter_time(enterTime);

			zjMap.put("g", session.getPassChannel().getChannel().getChannel_no());
			// The first enter area becomes the transaction area for a pre-entry payment.
			zjMap.put("i", channelArea.getEnterAreas().get(0).getArea_no());
			zjMap.put("j", "1");
		}
		else
		{
			//SHOULD NOT HAPPEN
			throw new RuntimeException("Unknown payment scenario");
		}

		// l and m become the transaction's user number and name in handlePaySuccess.
		if(session.getCarOwner() != null)
		{
			zjMap.put("l", session.getCarOwner().getCar_owner_no());
			zjMap.put("m", session.getCarOwner().getCar_owner_name());
		}

		// n is written only when a discount JSON is produced, and becomes the self-pay
		// discounts_json.
		String discountJson = CommonRemoteServiceImpl.getFeeDicountJson(cost, false);
		if(discountJson != null && !discountJson.isEmpty())
			zjMap.put("n", discountJson);

		//现场支付，传来缴费通道
		zjMap.put("o", session.getPassChannel().getChannel().getChannel_no());

		order.setOrder_data(ServiceUtil.getHtmlEscapingGson().toJson(zjMap));

		return order;
	}

	/**
	 * Records a confirmed payment and returns null without writing if the order object is already
	 * in state 2 or has a success time. Otherwise it marks the order paid in memory and builds a
	 * self-pay record and a transaction from the order and its order_data map. In one SQL session
	 * it updates the order row and inserts both records and the dispatch tasks, then commits and
	 * starts the tasks asynchronously.
	 */
	public CarparkPassSelfPay handlePaySuccess(final CarparkAppPayOrder order, final BigDecimal payMoney, final Date payTime, final String resultData, final String remark)
	{
		// The guard reads only the passed object, so callers must pass an order that reflects its
		// current state.
		if(order.getOrder_state() == 2)
			return null;

		if(order.getPay_success_time() != null)
			return null;

		// A missing time defaults to now, and a missing amount to the order's order_money.
		Date _payTime = payTime;
		if(_payTime == null)
			_payTime = ServiceUtil.getNow();

		BigDecimal _payMoney = payMoney;
		if(_payMoney == null)
			_payMoney = order.getOrder_money();

		//update order_state
		order.setOrder_state(2);

		order.setPay_success_time(_payTime);
		order.setTotal_fee(_payMoney);
		order.setPay_amount(_payMoney);
		order.setPay_result_data(ServiceUtil.getString(resultData, 3000));

		// Parses the map written by newCarparkAppPayOrder; keys g, h and e are not read here.
		final Map<String, String> zjMap = ServiceUtil.getHtmlEscapingGson().fromJson(order.getOrder_data(), new TypeToken<Map<String, String>>() {}.getType());

		final ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		//创建缴费记录
		CarparkPassSelfPay sefPay = new CarparkPassSelfPay();

		sefPay.setId(appService.createLocalRecordSeq("ck_carpark_query_fee_seq"));

		sefPay.setPaid_amount(_payMoney);
		sefPay.setPaid_method(order.getPay_method());// 缴费方式
		sefPay.setPay_scene(order.getPay_scene());// 缴费场景
		sefPay.setCharge_org(order.getCharge_org());// 缴费机构
		sefPay.setPay_entry(order.getPay_entry());// 缴费入口
		sefPay.setPaid_time(_payTime);
		sefPay.setPassport_number(order.getPassport_number());
		sefPay.setMedium_type(order.getMedium_type());
		sefPay.setPlate_number(order.getPlate_number());
		sefPay.setEnter_time(order.getEnter_time());
		sefPay.setEnter_record_no(order.getEnter_record_no());
		if(order.getCharge_start_time() == null)
			sefPay.setCharge_start_time(order.getEnter_time());//无记录的话，记录进场时间
		else
			sefPay.setCharge_start_time(order.getCharge_start_time());

		sefPay.setShould_charge(order.getShould_charge());
		sefPay.setDiscount_money(order.getDiscount_fee());
		sefPay.setAlready_paid(order.getAlready_paid());
		sefPay.setPeriod_multi_free(order.getPeriod_multi_free());
		{
			String tmp = zjMap.get("a");
			if(tmp != null && !tmp.isEmpty())
				sefPay.setPeriod_multi_start(DateUtil.parseDatetime(tmp));
		}
		{
			String tmp = zjMap.get("b");
			if(tmp != null && !tmp.isEmpty())
				sefPay.setNext_period_multi_start(DateUtil.parseDatetime(tmp));
		}
		{
			String tmp = zjMap.get("c");
			if(tmp != null && !tmp.isEmpty())
				sefPay.setPeriod_multi_received(new BigDecimal(tmp));
		}
		{
			String tmp = zjMap.get("d");
			if(tmp != null && !tmp.isEmpty())
				sefPay.setNext_period_multi_cur(new BigDecimal(tmp));
		}

		sefPay.setCharge_time_length(order.getCharge_time_len());
		sefPay.setCreated_time(ServiceUtil.getNow());
		sefPay.setCarpark_id(order.getCarpark_id());
		sefPay.setProject_id(order.getProject_id());
		{
			String tmp = zjMap.get("k");
			if(tmp != null && !tmp.isEmpty())
				sefPay.setExit_time(DateUtil.parseDatetime(tmp));
		}
		{
			String tmp = zjMap.get("j");
			if(tmp != null && !tmp.isEmpty())
				sefPay.setEnter_pay(Integer.valueOf(tmp));
		}

		sefPay.setDiscounts_json(zjMap.get("n"));
		sefPay.setDuty_no("0");
		sefPay.setCloud_order_no(order.getThird_order_no());
		
		//获取设置的时间
		String sv = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");
		// Plan leave time is the pay time plus MAXSTAY_TIME_LENGTH minutes: "20" with a 10:00
		// payment gives 10:20. A missing, non-numeric, zero or negative value falls back to 15,
		// giving 10:15.
		int maxAllowMinus = 15; //max stay time(minutes) to leave, default 15 minutes. 
		try
		{
			if(sv != null && sv.length() > 0)
			{
				maxAllowMinus = Integer.parseInt(sv);
				if(maxAllowMinus <= 0)
				{
					maxAllowMinus = 15;
				}
			}
		}
		catch(Exception e)
		{
		}
		
		sefPay.setPlan_leave_time(new Date(_payTime.getTime() + TimeUnit.MINUTES.toMillis(maxAllowMinus))); 

		// The transaction shares the order's id and is numbered "C" followed by that id, so 42
		// gives C42. Its order_no is the order's third_order_no, the merchant transaction id.
		CarparkTransaction t = new CarparkTransaction();
		t.setId(order.getId());
		t.setTansaction_no(new StringBuilder("C").append(t.getId().toString()).toString());
		t.setTran_type(0);
		t.setService_type(0);
		t.setPlate_number(sefPay.getPlate_number());
		t.setPassport_number(sefPay.getPassport_number());
		t.setMedium_type(sefPay.getMedium_type());
		t.setPassport_no(zjMap.get("f"));
		t.setPass_type(order.getPass_type());
		t.setPassport_type_no(order.getPassport_type_no());
		t.setPassport_type_name(order.getPassport_type_name());
		t.setCar_type_no(order.getCar_type_no());
		t.setCar_type_name(order.getCar_type_name());
		t.setOrder_no(sefPay.getCloud_order_no());

		t.setTran_money(sefPay.getPaid_amount());// 实收现金
		t.setTran_time(sefPay.getPaid_time());// 缴费时间

		t.setPay_method(sefPay.getPaid_method());// 缴费方式
		t.setPay_scene(sefPay.getPay_scene());// 缴费场景
		t.setCharge_org(sefPay.getCharge_org());// 缴费机构
		t.setPay_entry(sefPay.getPay_entry());// 缴费入口

		String areaNo = zjMap.get("i");
		t.setTran_area_no(areaNo);
		if(areaNo != null && !areaNo.isEmpty())
		{
			// Area and channel names come from the cached configuration; an unknown number leaves
			// the name null.
			CarparkArea area = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().get(areaNo);
			t.setTran_area_name(area == null ? null : area.getArea_name());
		}
		
		String passChannelNo = zjMap.get("o");
		t.setTran_channel_no(passChannelNo);
		if(passChannelNo != null && !passChannelNo.isEmpty())
		{
			CarparkChannel passChannel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(passChannelNo);
			if(passChannel != null)
				t.setTran_channel_name(passChannel.getChannel_name());// 通道名称
		}
		
		t.setTran_user_no(zjMap.get("l"));// 操作账号
		t.setTran_user_name(zjMap.get("m"));// 操作用户名称
		t.setDuty_no(sefPay.getDuty_no());
		t.setEnter_record_no(sefPay.getEnter_record_no());
		t.setEnter_time(sefPay.getEnter_time());
		// 用户在线缴费，没有操作人编号和操作人名称
		t.setOperate_user_code("USER_SELF");
		t.setOperate_user_name(Constants.getUserSelfName());
		t.setTran_des(ServiceUtil.getString(remark, 200));
		t.setShould_charge(sefPay.getShould_charge());
		t.setDiscount_money(sefPay.getDiscount_money());
		t.setAlready_paid(sefPay.getAlready_paid());
		t.setPeriod_multi_free(sefPay.getPeriod_multi_free());
		t.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		if(localHost != null)
			t.setHost_name(localHost.getHost_name());
		t.setCreated_time(sefPay.getCreated_time());
		t.setCarpark_id(sefPay.getCarpark_id());
		t.setProject_id(sefPay.getProject_id());
		t.setExit_time(sefPay.getExit_time());
		
		// Links the self-pay record to the transaction number.
		sefPay.setCharge_record_no(t.getTansaction_no());

		final CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		List<CarparkDispatchTask> dispatchTaskList = new LinkedList<CarparkDispatchTask>();
		// Dispatch tasks are built for the transaction row, addressed to ALL_HOSTS, and inserted
		// in the same SQL session below.
		dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkTransaction.class), t.getId().toString(), "ALL_HOSTS"));
		
		//update order state
		final CommonParam updateP = new CommonParam(daoService.getTableName(CarparkAppPayOrder.class));
		updateP.addEQ("id", order.getId());
		updateP.addEQ("order_no", order.getOrder_no());
		updateP.addUpdate("order_state", 2);
		updateP.addUpdate("pay_success_time", _payTime);
		updateP.addUpdate("total_fee", _payMoney);
		updateP.addUpdate("pay_amount", _payMoney);
		updateP.addUpdate("pay_result_data", order.getPay_result_data());
		
		// One session covers the update and all inserts. Any exception rolls everything back and
		// is rethrown unchecked, and the session is closed in every case.
		SqlSession session = daoService.openSqlSession();
		try
		{
			// This update is called with the session, like the inserts below.
			daoService.update(session, updateP);
			daoService.insert(session, sefPay);
			daoService.insert(session, t);
			if(dispatchTaskList != null && !dispatchTaskList.isEmpty())
			{
				for(CarparkDispatchTask task: dispatchTaskList)
				{
					daoService.insert(session, task);
				}
			}
			
			session.commit();
		}
		catch(Exception ex)
		{
			session.rollback();
			if(ex instanceof RuntimeException)
				throw (RuntimeException)ex;
			throw new RuntimeException(ex.getMessage(), ex);
		}
		finally
		{
			session.close();
		}

		// Reached only after a successful commit, because the exception path above always throws.
		if(dispatchTaskList != null && !dispatchTaskList.isEmpty())
		{
			appService.asynTryRunDispatchTask(dispatchTaskList);
		}
		
		return sefPay;
	}

	/**
	 * This method to be used for Secure Hashing purposes.
	 */
	public static String genSecureHash(String originalString)
	{
		// SHA-256 over the ISO-8859-1 bytes of the input, returned through hex() as 64 uppercase
		// hex characters; getBytes turns characters outside that charset into '?' before hashing.
		MessageDigest md = null;
		byte[] ba = null;

		try
		{
			md = MessageDigest.getInstance("SHA-256");
			ba = md.digest(originalString.getBytes(StandardCharsets.ISO_8859_1));
		}
		catch (Exception e)
		{
		}

		// hex encode the digest
		return hex(ba);
	}
	
	/**
	 * Two characters per byte, high nibble first. Masking after the shift removes sign extension,
	 * so byte 0xFF (-1) gives "FF" and 0x3C gives "3C".
	 */
	static String hex(byte[] input)
	{ 
		StringBuffer sb = new StringBuffer(input.length * 2);
		
		for (int i = 0; i < input.length; i++)
		{
			// extract the upper 4 bits and lookup char
			sb.append(HEX_TABLE[(input[i] >> 4) & 0x0F]); 
			// extract the lower 4 bits and lookup char
			sb.append(HEX_TABLE[input[i] & 0x0F]); 
		}
		
		return sb.toString();
	}

	/**
	 * Concatenates projectKey, mpay_tid, reference code and amount with no separators before
	 * hashing, so the exact amount text matters: "5.00" and "5.0" give different hashes.
	 */
	public static String secureHash(String projectKey, String mpay_tid, String transaction_reference_code, String total_amount)
	{
		String hashValues = new StringBuffer(projectKey).append(mpay_tid).append(transaction_reference_code).append(total_amount).toString();
		return genSecureHash(hashValues);
	}
}
