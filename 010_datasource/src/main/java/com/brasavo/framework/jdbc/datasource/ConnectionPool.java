/*
 * Pools JDBC connections for one set of credentials, capping concurrent loans with a bounded set
 * of "seats" and keeping returned connections in an idle deque for reuse. Checkout first blocks up
 * to checkoutTimeout to win a seat in usedPool, then takes the most recently returned idle
 * connection or opens a new one, wraps it in a proxy and records the loan either in the shared
 * TimeoutObjectPool (when maxUsedAge forces a return) or in usedMap. checkIn and destoryUseed undo
 * the loan through removeLoanTracker, whose null result means another thread already handled it,
 * and they always free the seat. Idle connections are registered with the timeout pool so
 * IdleTimeoutCallback can close those beyond minPoolSize, and destory() closes idle and loaned
 * connections once, after which checkout, checkin and destoryUseed close whatever they hold.
 */
package com.brasavo.framework.jdbc.datasource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionPool {
	private final DBAuth dbAuth;
	/**
	 * Seats bounded by maxPoolSize; a wrapper holds its seat from the start of checkout until it
	 * is checked in or destroyed, so the size counts loans in progress as well as loans handed
	 * out.
	 */
	private final BlockingHashSet<ConnectionWrapper> usedPool;
	/**
	 * Idle connections, added with offerLast and reused with pollLast, so the most recently
	 * returned connection is reused first and older ones are left to reach their idle timeout.
	 */
	private final LinkedBlockingDeque<ConnectionWrapper> idlePool;
	private final TimeoutObjectPool timeoutObjectPool;
	private int maxIdleTime;
	private int checkoutTimeout;
	private final DriverManagerDataSource driverManagerDataSource;
	private int maxUsedAge;
	/**
	 * Loan tracker used instead of the timeout pool when maxUsedAge is 0, so that every loan has
	 * exactly one tracker entry for removeLoanTracker to find.
	 */
	private final ConcurrentHashMap<Object, Object> usedMap;

	private final IdleTimeoutCallback idleTimeoutCallback = new IdleTimeoutCallback();
	private final UsedTimeoutCallback usedTimeoutCallback = new UsedTimeoutCallback();

	/**
	 * Origin for now(), so the pool's timestamps are nanoseconds since this class was loaded.
	 */
	private static final long NANO_ORIGIN = System.nanoTime();
	/**
	 * Source of ids for newly opened connections; the first id handed out is 1, and reused
	 * connections keep the id they were opened with.
	 */
	private static final AtomicInteger connectionIds = new AtomicInteger(0);
	/**
	 * Read once per pool, so a later change of the log level does not switch these debug messages
	 * on or off.
	 */
	private final boolean ISDEBUG = LogUtil.getLog().isDebugEnabled();
	private String automaticTestTable;
	private String preferredTestQuery;
	String dbid;

	/**
	 * Fired for an idle connection once it has sat in idlePool for maxIdleTime.
	 */
	private class IdleTimeoutCallback implements TimeoutObjectPool.TimeoutCallback {
		@Override
		public void onTimeout(Object key, Object object) throws Exception {
			ConnectionWrapper wrapper = (ConnectionWrapper) key;
			int size=idlePool.size();
			// The connection is closed only while more than minPoolSize are idle; otherwise it
			// stays in idlePool, where setMinPoolSize may later find it past its idle time.
			if(size>minPoolSize){
				// A false result means a checkout polled this wrapper first, so the connection now
				// belongs to a borrower and must not be closed.
				if (idlePool.remove(wrapper)) {
					try {
						wrapper.getConnection().close();
					} finally {
						if (ISDEBUG) {
							LogUtil.getLog()
									.debug(Thread.currentThread()
											+ "空闲超过最大时间了，这将关闭连接 connection id:"
											+ wrapper.getConnectionId());
						}
					}
				} else if (ISDEBUG) {
					LogUtil.getLog()
							.debug(Thread.currentThread()
									+ "与checkout 线程发送并发,本来标记成超过最大空闲时间应该关闭的连接,现在不关闭了! connection id:"
									+ wrapper.getConnectionId());
				}	
			}else{
				if (ISDEBUG) {
					LogUtil.getLog().debug(
							Thread.currentThread()+" 池中空闲连接数大小为:"+size+" 设置的连接池最小连接数为:"+minPoolSize+" dbid:"+dbid);
				}	
			}
			
		}

		@Override
		public boolean isRunInSeparateThreadExeOnTimeout() {
			return false;
		}
	}

	/**
	 * Fired when a loan has lasted maxUsedAge milliseconds; it closes the proxy that was handed to
	 * the borrower, not the raw connection.
	 */
	private class UsedTimeoutCallback implements TimeoutObjectPool.TimeoutCallback {


		@Override
		public void onTimeout(Object key, Object object) throws Exception {
			ConnectionWrapper wap = (ConnectionWrapper) key;
			try {
				wap.getConnectionProxy().close();
			} finally {
				if (LogUtil.getLog().isWarnEnabled()) {
					LogUtil.getLog().warn(
							Thread.currentThread() + "连接借出去超过最大时间(" + maxUsedAge
									+ "毫秒)未归还!强制归还连接!让你丫有借不还! connection id:"
									+ wap.getConnectionId());
				}
			}
		}

		@Override
		public boolean isRunInSeparateThreadExeOnTimeout() {
			return false;
		}
	}

	public ConnectionPool(DriverManagerDataSource driverManagerDataSource,
			DBAuth dbAuth, TimeoutObjectPool timeoutObjectPool, int maxPoolSize,
			int maxIdleTime, int checkoutTimeout, int maxUsedAge,
			String automaticTestTable, String preferredTestQuery,int logWarnConMaxUseTime,int minPoolSize) {
		this.automaticTestTable = automaticTestTable;
		this.preferredTestQuery = preferredTestQuery;
		// Non-positive limits fall back to defaults; for example maxPoolSize 0 becomes 100 seats,
		// and maxIdleTime 0 becomes 15000 ms.
		if (maxPoolSize <= 0)
			maxPoolSize = 100;
		this.usedPool = new BlockingHashSet<ConnectionWrapper>(maxPoolSize);
		this.maxPoolSize = maxPoolSize;
		this.idlePool = new LinkedBlockingDeque<ConnectionWrapper>();
		this.timeoutObjectPool = timeoutObjectPool;
		if (maxIdleTime <= 0)
			maxIdleTime = 15000;
		this.maxIdleTime = maxIdleTime;
		if (checkoutTimeout <= 0)
			checkoutTimeout = 30000;
		this.checkoutTimeout = checkoutTimeout;
		this.dbAuth = dbAuth;
		this.driverManagerDataSource = driverManagerDataSource;
		// A maxUsedAge of 0 means loans are never forced back and are tracked in usedMap instead.
		if (maxUsedAge <= 0)
			maxUsedAge = 0;
		this.maxUsedAge = maxUsedAge;
		this.usedMap = new ConcurrentHashMap<Object, Object>();
		this.logWarnConMaxUseTime=logWarnConMaxUseTime;
		
		// minPoolSize is clamped into 0..maxPoolSize; with maxPoolSize 100, a requested 150
		// becomes 100 and -1 becomes 0.
		if(minPoolSize<0){
			minPoolSize=0;
		}
		if(minPoolSize>maxPoolSize){
			minPoolSize=maxPoolSize;
		}
		this.minPoolSize=minPoolSize;
	}

	/**
	 * Returns the proxy rather than the raw connection; any failure is thrown, so the null branch
	 * is not reached by the code shown here.
	 */
	public Connection checkOut() throws InterruptedException, SQLException {
		ConnectionWrapper w = checkOutConnectionWrapper();
		if (w != null) {
			return w.getConnectionProxy();
		}
		return null;
	}

	static final long now() {
		return System.nanoTime() - NANO_ORIGIN;
	}

	/**
	 * Blocks for a seat, fills it with a reused or new connection, registers the loan and returns
	 * the seat's wrapper; on any failure the seat is freed, the connection closed and an
	 * SQLException thrown.
	 */
	ConnectionWrapper checkOutConnectionWrapper()
			throws InterruptedException, SQLException {
		if (destroyed.get()) {
			throw new SQLException("connection pool is destroyed!");
		}
		if (ISDEBUG) {
			LogUtil.getLog().debug(getDebugSizeInfo());
		}
		if (ISDEBUG) {
			LogUtil.getLog()
					.debug(Thread.currentThread() + "需要获取一个连接!抢座位中... ,dbid:"+dbid);
		}
		// This new wrapper is the object placed in usedPool, so it stays the seat's identity for
		// later removal even when an idle connection is reused.
		ConnectionWrapper wrapper = new ConnectionWrapper();
		boolean b = usedPool.add(wrapper, checkoutTimeout,
				TimeUnit.MILLISECONDS);
		if (b) {
			if (ISDEBUG) {
				LogUtil.getLog().debug(
						Thread.currentThread() + "成功抢到一个空座位!运气不错! dbid:"+dbid);
			}
			try {
				// pollLast takes the newest idle connection, matching offerLast in checkIn.
				ConnectionWrapper wrapper1 = idlePool.pollLast();
				if (wrapper1 != null) {
					// A null result means the idle timer already fired; the idle callback then
					// fails to remove the wrapper from idlePool and leaves the connection open.
					Object cx = timeoutObjectPool.removeObject(wrapper1);
					if (ISDEBUG) {
						LogUtil.getLog().debug(
								Thread.currentThread()
								+ " 成功获取一个缓存JDBC连接,Connection Id:"
								+ wrapper1.getConnectionId()
								+ (( cx == null ) ? "! 该线程可能与超时触发线程出现并发" : "! 并成功从超时触发池中移除! dbid"+dbid));
					}
					// The idle wrapper's connection, times and id are copied into the seat
					// wrapper, and the idle wrapper itself is dropped.
					wrapper.setConnection(wrapper1.getConnection());
					wrapper.setCheckinTime(wrapper1.getCheckinTime());
					wrapper.setCreatedTime(wrapper1.getCreatedTime());
					wrapper.setConnectionId(wrapper1.getConnectionId());
				} else {
					if (ISDEBUG) {
						LogUtil.getLog()
								.debug(Thread.currentThread()
										+ "池中没有可用连接,这将创建一个新连接! dbid:"+dbid);
					}
					{
						long time1 = 0L;
						if (ISDEBUG) {
							time1 = now();
						}
						wrapper.setConnection(driverManagerDataSource
								.getConnection(dbAuth.getUser(),
										dbAuth.getPassword()));
						if (ISDEBUG) {
							LogUtil.getLog()
									.debug("dbid:"+dbid+" 创建一个新连接池耗费时间:"
											+ TimeUnit.NANOSECONDS
													.toMillis(now() - time1)
											+ " 毫秒!");
						}
					}
					wrapper.setCreatedTime(now());
					wrapper.setConnectionId(connectionIds.incrementAndGet());

					if (ISDEBUG) {
						LogUtil.getLog().debug(
								Thread.currentThread()
										+ "成功创建一个新连接!Connection Id:"
										+ wrapper.getConnectionId()+" dbid:"+dbid);
					}
				}

				if (ISDEBUG) {
					LogUtil.getLog().debug(
							Thread.currentThread() + "该空座位给连接 connection id:"
									+ wrapper.getConnectionId() + " 使用 , dbid:"+dbid);
				}
				// The proxy is built with this pool and the seat wrapper, and it is what the
				// borrower receives.
				wrapper.setConnectionProxy(ConnectionProxy.newProxy(wrapper.getConnection(),this, wrapper).getProxy());
				// Exactly one loan tracker is chosen here, either the timeout pool with the
				// forced-return callback or usedMap.
				if (maxUsedAge > 0) {
					boolean s = timeoutObjectPool.addObject(wrapper, wrapper,
							usedTimeoutCallback, maxUsedAge,
							TimeUnit.MILLISECONDS);
					if (s==false) {
						// Thrown inside the try, so the catch below frees the seat, closes the
						// connection and rethrows it wrapped in an SQLException.
						throw new RuntimeException("oh!my god! may be a bug occured~~~timeoutObjectPool add Object return false!");
					}					
					if (ISDEBUG) {
						LogUtil.getLog().debug(
								Thread.currentThread() + " 将设置连接最大使用(借出)时间:"
										+ maxUsedAge + "毫秒! connection id:"
										+ wrapper.getConnectionId()+" dbid:"+dbid);
					}
				} else {
					usedMap.put(wrapper, wrapper);
				}
			} catch (Throwable ex) {
				// Freeing the seat comes first; an Exception from remove is only logged, while any
				// other Throwable triggers the same cleanup and is rethrown in place of the
				// original failure.
				try {
					try {
						usedPool.remove(wrapper);
					} catch (Exception ex1) {
						LogUtil.getLog().error("remove error!", ex1);
					}
				} catch (Throwable e) {

					if (wrapper.getConnection() != null) {
						if (ISDEBUG) {
							LogUtil.getLog().debug(
									Thread.currentThread()
											+ "已释放座位! connection id:"
											+ wrapper.getConnectionId()+" dbid:"+dbid);
						}
						try {
							wrapper.getConnection().close();
						} catch (SQLException e1) {
							LogUtil.getLog().error("close connection error!",
									e1);
						} finally {

							if (ISDEBUG) {
								LogUtil.getLog()
										.debug(Thread.currentThread()
												+ "获取连接出现异常!关闭销毁连接! Connection Id:"
												+ wrapper.getConnectionId()+" dbid:"+dbid);
							}

						}
						removeLoanTracker(wrapper);
						wrapper.setConnection(null);
						wrapper.setConnectionProxy(null);
					} else {
						if (ISDEBUG) {
							LogUtil.getLog().debug(
									Thread.currentThread()
											+ "已释放座位!无发获取连接! dbid:"+dbid);
						}
					}
					throw e;
				}
				if (wrapper.getConnection() != null) {
					if (ISDEBUG) {
						LogUtil.getLog().debug(
								Thread.currentThread() + "已释放座位! connection id:"
										+ wrapper.getConnectionId() + " dbid:"+dbid);
					}
					try {
						wrapper.getConnection().close();
					} catch (SQLException e) {
						LogUtil.getLog().error("close connection error!", e);
					} finally {

						if (ISDEBUG) {
							LogUtil.getLog().debug(
									Thread.currentThread()
											+ "获取连接出现异常!关闭销毁连接! Connection Id:"
											+ wrapper.getConnectionId()+" dbid:"+dbid);
						}

					}
					removeLoanTracker(wrapper);
					wrapper.setConnection(null);
					wrapper.setConnectionProxy(null);
				} else {
					if (ISDEBUG) {
						LogUtil.getLog().debug(
								Thread.currentThread() + "已释放座位!无发获取连接! dbid:"+dbid);
					}
				}
				// SQLExceptions pass through unchanged; any other failure is wrapped so callers
				// only see SQLException.
				if (ex instanceof SQLException) {
					throw (SQLException) ex;
				} else {
					throw new SQLException(ex);
				}
			}
			// The pool may have been destroyed while this checkout was running, after destory()
			// had swept usedPool, so the new loan closes itself and frees its seat.
			if (destroyed.get()) {
				this.destory(wrapper, true);
				throw new SQLException("connection pool is destroyed!");
			}
			// Checkout time is set only after a successful checkout, and
			// logWarningConningMaxUseTime measures loan age from it.
			wrapper.setCheckoutTime(now());
			if (ISDEBUG) {
				LogUtil.getLog().debug(getDebugSizeInfo());
			}
			// A stack trace is captured on every checkout while long-loan warnings are enabled, so
			// the warning can show where the connection was borrowed.
			if(this.logWarnConMaxUseTime>0){
				Throwable t=new Throwable();
				StringWriter str=new  StringWriter();
				t.printStackTrace(new  PrintWriter(str));
				wrapper.setCheckoutThreadStack(Thread.currentThread()+": "+str.toString());
			}
			return wrapper;
		} else {
			if (ISDEBUG) {
				LogUtil.getLog().debug(
						Thread.currentThread()
								+ "抢座位失败!无法获取JDBC连接,已超过最大等待时间:"
								+ checkoutTimeout + "毫秒! dbid:"+dbid);
			}
			throw new SQLException("Can not get JDBC connection has exceeded the maximum wait time: "
							+ checkoutTimeout + " ms");
		}
	}

	/**
	 * Returns a loan: when this call removes the loan tracker and the connection is still open,
	 * the connection goes back to idlePool with a new idle timer; the seat is freed in every case.
	 */
	void checkIn(ConnectionWrapper wrapper) throws SQLException {
		try {
			if (wrapper == null) {
				return;
			}
			if (ISDEBUG) {
				LogUtil.getLog().debug(Thread.currentThread() + "这将归还一个连接, connection Id:"
								+ wrapper.getConnectionId() +" dbid:"+dbid);
			}
			if (!destroyed.get()) {
				try {

					// A null result means a forced return, destroy or earlier checkin already took
					// this loan, so the connection is left alone here.
					ConnectionWrapper wrapper1 = removeLoanTracker(wrapper);
					if (wrapper1 != null) {
						assert wrapper1 == wrapper;
						Connection conn = wrapper.getConnection();

						if (conn != null) {
							boolean vx = true;
							try {

								// If isClosed itself fails the connection is closed and treated as
								// closed, so it is not pooled.
								vx = conn.isClosed();
							} catch (SQLException ex) {
								try {
									conn.close();
									vx = true;
								} finally {
									if (ISDEBUG) {
										LogUtil.getLog()
												.debug(Thread.currentThread()
														+ "调用connection.isClosed方法异常，可能是数据库错误,这里将关闭连接, connection Id:"
														+ wrapper.getConnectionId()+" dbid:"+dbid);
									}
								}

							}

							if (!vx) {
								// A fresh wrapper is pooled, so the seat wrapper, which keeps its
								// seat until the finally below, is never also an idle entry; id
								// and created time carry over and the checkin time starts the idle
								// clock.
								ConnectionWrapper cx = new ConnectionWrapper();
								cx.setConnection(conn);
								cx.setCreatedTime(wrapper.getCreatedTime());
								cx.setCheckoutTime(wrapper.getCheckoutTime());
								cx.setCheckinTime(now());
								cx.setConnectionId(wrapper.getConnectionId());
								boolean v = idlePool.offerLast(cx);
								if (!v) {
									if (ISDEBUG) {
										LogUtil.getLog()
												.debug(Thread.currentThread()
														+ "将连接放入缓存池失败！连接池可能已经满了,不应该出现的情况!销毁连接, connection Id:"
														+ wrapper.getConnectionId() +" dbid:"+dbid);

									}
									conn.close();

								} else {
									if (ISDEBUG) {
										LogUtil.getLog().debug(
												Thread.currentThread()
														+ "成功将连接缓存, connection Id:"
														+ wrapper.getConnectionId());
									}
									if (maxIdleTime > 0) {
										if (ISDEBUG) {
											LogUtil.getLog().debug(
													Thread.currentThread()
															+ "将标志连接为空闲,尽管该连接可能已经不空闲, connection Id:"
															+ wrapper.getConnectionId());
										}
										// The idle timer is keyed by cx, the same object held in
										// idlePool, so the idle callback can remove exactly this
										// entry.
										boolean b = timeoutObjectPool
												.addObject(cx, cx,
														idleTimeoutCallback,
														maxIdleTime,
														TimeUnit.MILLISECONDS);
										if (!b) {
											if (ISDEBUG) {
												LogUtil.getLog()
														.debug(Thread.currentThread()
																+ "该死的！标志连接为空闲失败,应该是个bug, connection Id:"
																+ wrapper.getConnectionId());
											}
											
											LogUtil.getLog().warn("may be a bug occured~~~timeoutObjectPool add Object return false!");
											// Undo the pooling when the timer could not be set; if
											// a checkout already polled cx, the connection is in
											// use and is left open.
											if (idlePool.remove(cx)) {
												try {
													conn.close();
												} finally {
													if (ISDEBUG) {
														LogUtil.getLog()
																.debug(Thread.currentThread()
																		+ "无法设置成空闲,且没有被标志成已用,销毁连接, connection Id:"
																		+ wrapper.getConnectionId());
													}
												}
											} else {
												if (ISDEBUG) {
													LogUtil.getLog()
															.debug(Thread.currentThread()
																	+ "无法设置成空闲,但被其他线程并发标志成已用,不做处理, connection Id:"
																	+ wrapper.getConnectionId());
												}
											}

										}
									}
								}
							} else {
								if (ISDEBUG) {
									LogUtil.getLog().debug(
											Thread.currentThread()
													+ "连接已经被关闭过了,就不放回缓存中了, connection Id:"
													+ wrapper.getConnectionId());
								}
							}
						}
					} else {
						if (ISDEBUG) {
							LogUtil.getLog().debug(
									Thread.currentThread()
											+ "连接可能被并发处理过了!这里就不再处理啦~~~！ connection Id:"
											+ wrapper.getConnectionId());
						}
					}
				} finally {
					// The seat is freed in a finally, so a failure in isClosed, close or the
					// timeout pool cannot permanently use up pool capacity.
					this.usedPool.remove(wrapper);
					if (ISDEBUG) {
						LogUtil.getLog().debug(
								Thread.currentThread()
										+ "用完了,释放位置给其他线程用, connection Id:"
										+ wrapper.getConnectionId());
					}
				}

				return;
			} else {
				if (ISDEBUG) {
					LogUtil.getLog().debug(
							Thread.currentThread()
									+ "没法子,连接池已经关闭了,没法归还，只能销毁了次连接了! connection Id:"
									+ wrapper.getConnectionId()+" dbid:"+dbid);
				}
				// After destruction nothing is pooled; the connection is closed, its tracker
				// removed and its seat freed.
				this.destory(wrapper, true);
			}
		} finally {
			if (ISDEBUG) {
				LogUtil.getLog().debug(getDebugSizeInfo());
			}
		}
	}

	private String getDebugSizeInfo() {
		StringBuilder v = new StringBuilder();
		v.append(Thread.currentThread().toString()).append("dbid:").append(dbid).append("当前连接数量: 缓存连接数：")
				.append(idlePool.size()).append(" 已用未归还连接数:")
				.append(usedPool.size());
		if (this.timeoutObjectPool != null) {
			v.append(" 共享对象池:").append(timeoutObjectPool.getObjectsSize());
		}
		if (this.usedMap != null) {
			v.append(" map池:").append(usedMap.size());
		}

		return v.toString();
	}

	/**
	 * Removes a loan from whichever tracker holds it, since maxUsedAge may have changed since
	 * checkout. Returns null if neither held it.
	 */
	private ConnectionWrapper removeLoanTracker(ConnectionWrapper wrapper) {
		Object removed = timeoutObjectPool.removeObject(wrapper);
		if (removed == null) {
			removed = this.usedMap.remove(wrapper);
		}
		return (ConnectionWrapper) removed;
	}

	/**
	 * Closes the raw connection and, when removed is true, also drops its loan tracker and seat;
	 * every call in this class passes true.
	 */
	private void destory(ConnectionWrapper wrapper, boolean removed)
			throws SQLException {
		if (wrapper != null) {
			try {
				if (wrapper.getConnection() != null) {
					try {
						wrapper.getConnection().close();
					} finally {
						if (ISDEBUG) {
							LogUtil.getLog()
									.debug(Thread.currentThread()
											+ "已销毁连接 connection id:"
											+ wrapper.getConnectionId()+" dbid:"+dbid);
						}
					}
				}
			} finally {
				if (removed) {
					removeLoanTracker(wrapper);
					this.usedPool.remove(wrapper);
					if (ISDEBUG) {
						LogUtil.getLog().debug(
								Thread.currentThread()
										+ "已释放座位! connection id:"
										+ wrapper.getConnectionId()+" dbid:"+dbid);
					}

				}
			}
		}
	}

	/**
	 * Closes a loaned connection instead of pooling it; only the call that removes the loan
	 * tracker closes the connection, but the seat is freed regardless.
	 */
	void destoryUseed(ConnectionWrapper wrapper) throws SQLException {
		if (destroyed.get()) {
			this.destory(wrapper, true);
			return;
		}
		if (wrapper != null) {
			try {
				if (ISDEBUG) {
					LogUtil.getLog()
							.debug(Thread.currentThread()
									+ "这将销毁已用连接 connection id:"
									+ wrapper.getConnectionId());
				}
				ConnectionWrapper wrapper1 = removeLoanTracker(wrapper);
				if (wrapper1 != null) {
					assert wrapper1 == wrapper;
					Connection conn = wrapper.getConnection();
					if (conn != null) {
						try {
							conn.close();
						} finally {
							if (ISDEBUG) {
								LogUtil.getLog().debug(
										Thread.currentThread()
												+ "已调用Close销毁已用连接 connection id:"
												+ wrapper.getConnectionId() +" dbid:"+dbid);
							}
						}
					}
				} else {
					if (ISDEBUG) {
						LogUtil.getLog()
								.debug(Thread.currentThread()
										+ "销毁已用连接可能出现并发操作,已经处理过了，这里就不再处理了 connection id:"
										+ wrapper.getConnectionId()+" dbid:"+dbid);
					}
				}

			} finally {
				this.usedPool.remove(wrapper);
				if (ISDEBUG) {
					LogUtil.getLog().debug(
							Thread.currentThread() + "已释放座位! connection id:"
									+ wrapper.getConnectionId() + " dbid:"+dbid);
				}
				if (ISDEBUG) {
					LogUtil.getLog().debug(getDebugSizeInfo());
				}
			}
		}
	}

	/**
	 * A configured test table takes precedence over the test query; with neither set the
	 * connection is reported as usable, and any exception during the test yields false.
	 */
	public boolean testConnectionIsOk(Connection conn) {
		try {
			if (this.automaticTestTable != null
					&& automaticTestTable.length() > 0) {
				return testConnectionIsOkByTable(conn, automaticTestTable);
			} else if (this.preferredTestQuery != null
					&& this.preferredTestQuery.length() > 0) {
				return testConnectionIsOkBySqlQuery(conn, this.preferredTestQuery);
			} else {
				// 总是返回true
				return true;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Success means the query ran; at most the first row is fetched, and its contents are ignored.
	 */
	private static boolean testConnectionIsOkBySqlQuery(Connection conn,
			String sql) throws SQLException {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet res = stmt.executeQuery(sql);
			if (res.next()) {
				// do nothing
			}
			res.close();
			return true;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Runs SELECT * FROM the given table and, as with the test query, only checks that the
	 * statement executes.
	 */
	private static boolean testConnectionIsOkByTable(Connection conn,
			String tableName) throws SQLException {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet res = stmt.executeQuery(new StringBuilder(
					" SELECT * FROM ").append(tableName).toString());
			if (res.next()) {
				// do nothing
			}
			res.close();
			return true;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Set once by destory() and checked by checkout, checkin and destoryUseed.
	 */
	private AtomicBoolean destroyed = new AtomicBoolean(false);

	public void destory() {
		// compareAndSet lets only the first call perform the shutdown; later calls do nothing.
		if (this.destroyed.compareAndSet(false, true)) {
			if (ISDEBUG) {
				LogUtil.getLog().debug(Thread.currentThread() + "销毁连接池!");
			}
			ConnectionWrapper wrapper;
			// Idle connections are closed and their idle timers removed, with close failures
			// logged so the remaining ones are still drained.
			while (  ( wrapper = idlePool.poll() ) != null  ) {
				try {
					if (wrapper.getConnection() != null) {
						try {
							wrapper.getConnection().close();
						} finally {
							if (ISDEBUG) {
								LogUtil.getLog().debug(
										Thread.currentThread()
												+ "销毁连接池-销毁空闲连接 connection id:"
												+ wrapper.getConnectionId() +" dbid:"+dbid);
							}
						}
					}
				} catch (Exception ex) {
					LogUtil.getLog().error("close connection error!", ex);
				} finally {
					timeoutObjectPool.removeObject(wrapper);
				}
			}

			// Loaned connections are closed through their raw connection, and each seat and loan
			// tracker is dropped even when closing fails.
			Iterator<ConnectionWrapper> its = this.usedPool.iterator();
			while (its.hasNext()) {
				ConnectionWrapper ct = null;
				try {
					ct = its.next();
					its.remove();
					if (ct.getConnection() != null) {
						try {
							ct.getConnection().close();
						} finally {
							if (ISDEBUG) {
								LogUtil.getLog().debug(
										Thread.currentThread()
												+ "销毁连接池-销毁已用(已借出)连接 connection id:"
												+ ct.getConnectionId() + " dbid:"+dbid);
							}
						}
					}
				} catch (Exception ex) {
					LogUtil.getLog().error("close connection error!", ex);
				} finally {
					if (ct != null) {
						removeLoanTracker(ct);
					}
				}
			}

		}
	}

	public void setMaxIdleTime(int maxIdleTime) {
		if (maxIdleTime <= 0)
			maxIdleTime = 15000;
		this.maxIdleTime = maxIdleTime;
	}

	public void setCheckoutTimeout(int checkoutTimeout) {
		if (checkoutTimeout <= 0)
			checkoutTimeout = 30000;
		this.checkoutTimeout = checkoutTimeout;
	}



	public void setMaxUsedAge(int maxUsedAge) {
		if (maxUsedAge <= 0)
			maxUsedAge = 0;
		this.maxUsedAge = maxUsedAge;
	}

	public void setAutomaticTestTable(String automaticTestTable) {
		this.automaticTestTable = automaticTestTable;
	}

	public void setPreferredTestQuery(String preferredTestQuery) {
		this.preferredTestQuery = preferredTestQuery;
	}
	private int minPoolSize;
	private int maxPoolSize;
	/**
	 * The seat capacity is changed only when the limit actually changes; minPoolSize is not
	 * re-clamped here.
	 */
	public void setMaxPoolSize(int maxPoolSize) {
		if (maxPoolSize <= 0)
			maxPoolSize = 100;
		if (this.maxPoolSize != maxPoolSize) {
			this.usedPool.setCapacity(maxPoolSize);
			this.maxPoolSize = maxPoolSize;
		}
	}
	
	private int logWarnConMaxUseTime;
	/**
	 * Lowering minPoolSize closes surplus idle connections that have outlived maxIdleTime right
	 * away instead of waiting for another timer.
	 */
	public synchronized void setMinPoolSize(int minPoolSize) {
		if (minPoolSize < 0) {
			minPoolSize = 0;
		}
		if (minPoolSize > this.maxPoolSize) {
			minPoolSize = this.maxPoolSize;
		}
		int old=this.minPoolSize;
		this.minPoolSize = minPoolSize;
		if (old > minPoolSize) {
			int count = 0;
			LinkedList<ConnectionWrapper> removeQueue = new LinkedList<ConnectionWrapper>();
			Iterator<ConnectionWrapper> it = idlePool.iterator();
			while (it.hasNext()) {
				ConnectionWrapper wap = it.next();
				// An entry counts only when its idle timer is no longer in the timeout pool and
				// its idle age in ms exceeds maxIdleTime; checkin time is in nanoseconds, hence
				// the conversion.
				if (timeoutObjectPool.getObject(wap) == null) {
					if (TimeUnit.NANOSECONDS.toMillis(now()
							- wap.getCheckinTime()) > maxIdleTime) {
						count++;
					}
				}
				// Once the count exceeds the new minimum, this entry and every later one are
				// queued; with minimum 1 and entries A and B expired and C fresh, B and C are
				// queued.
				if (count > minPoolSize) {
					removeQueue.offer(wap);
				}
			}
			ConnectionWrapper w;
			while ((w = removeQueue.poll()) != null) {
				// A false remove means a checkout took the connection meanwhile, so it is not
				// closed.
				if (idlePool.remove(w)) {
					try {
						w.getConnection().close();
					} catch (SQLException e) {
						LogUtil.getLog().error(
								Thread.currentThread() + "关闭连接失败: connection id:"
										+ w.getConnectionId() + " dbid:"+dbid);
					} finally {
						if (ISDEBUG) {
							LogUtil.getLog().debug(
									Thread.currentThread()
											+ "空闲超过最大时间了，并且超过池中最小连接数"+minPoolSize+"了 这将关闭连接 connection id:"
											+ w.getConnectionId());
						}
					}
				}

			}

		}
	}
	
	/**
	 * Logs a warning, with the borrowing thread's stack, for each loan held longer than
	 * logWarnConMaxUseTime ms; it works on an array snapshot of the seats.
	 */
	void logWarningConningMaxUseTime(){
		if (this.logWarnConMaxUseTime>0) {
			BlockingHashSet<ConnectionWrapper> usedPool1 = usedPool;
			if (usedPool1!=null) {
				ConnectionWrapper[]  array=usedPool1.toArray(new ConnectionWrapper[0]);
				if (array!=null&&array.length>0) {
					long t=now();
					long v=TimeUnit.MILLISECONDS.toNanos(this.logWarnConMaxUseTime);
					for (ConnectionWrapper w1:array) {
					
						// Only seats with both a positive checkout time and a captured stack are
						// reported, and both are set only at the end of a successful checkout.
						if (w1.getCheckoutTime()>0&&w1.getCheckoutThreadStack()!=null) {
							long h=t-w1.getCheckoutTime();
							if (h>v) {	
								LogUtil.getLog().warn(new StringBuilder("警告:连接")
								.append(w1.getConnectionId()).append(" 被借出去：")
								.append(getTimeStr(TimeUnit.NANOSECONDS.toMillis(h))).append("未归还!借出去的线程和堆栈为:").append(w1.getCheckoutThreadStack())
								.append(" dbid:").append(this.dbid).toString());
							}
						}						
					}
				}
			}
		}
	}
	
	/**
	 * Splits milliseconds into days, hours, minutes, seconds and milliseconds, dropping leading
	 * zero units; once one unit is written every smaller one follows, so 3601005 ms gives "1时 0分
	 * 1秒 5毫秒" and 0 ms gives an empty string.
	 */
	private static String getTimeStr(long vmills){
		StringBuilder bx=new StringBuilder(64);
		long v=vmills;
		
		int mills=((int) (v % 1000));
		long ts=v/ 1000;
		int sec=((int) (ts % 60));
		ts=ts/ 60;
		int min=((int) (ts % 60));
		ts=ts/ 60;
		int hour=((int) (ts % 24));
		ts=ts / 24;
		if (ts>0||bx.length()>0) {
			bx.append(ts).append("天 ");
		}
		if (hour>0||bx.length()>0) {
			bx.append(hour).append("时 ");
		}
		if (min>0||bx.length()>0) {
			bx.append(min).append("分 ");
		}
		if (sec>0||bx.length()>0) {
			bx.append(sec).append("秒 ");
		}
		if (mills>0||bx.length()>0) {
			bx.append(mills).append("毫秒");
		}
		
		return bx.toString();
	}
}
