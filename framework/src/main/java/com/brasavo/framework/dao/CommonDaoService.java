package com.brasavo.framework.dao;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * Reads and writes the tables of the database through MyBatis sessions over a data source.
 * A PO class maps to the table its {@link Table} names; its bean properties that are columns of
 * the table are the values written and read. Methods without a session open one, commit and
 * close it; methods given a session leave commit and close to the caller. Each insert, update
 * and delete is told to the {@link DbTableTriggerManager}.
 */
public class CommonDaoService {
	private final SqlSessionFactory sqlSessionFactory;
	private final Map<String, Class<?>> tablePoMap = new ConcurrentHashMap<String, Class<?>>();
	private final Map<Class<?>, String> poTableMap = new ConcurrentHashMap<Class<?>, String>();
	private final Map<String, String[]> columnsMap = new ConcurrentHashMap<String, String[]>();
	private final Map<String, String[]> primaryKeyMap = new ConcurrentHashMap<String, String[]>();

	/**
	 * @param mappers the callers' own MyBatis mappers (their SQL in the XML resource of the same name)
	 */
	public CommonDaoService(DataSource dataSource, Class<?>... mappers) {
		Configuration configuration = new Configuration(new Environment("carpark", new JdbcTransactionFactory(), dataSource));
		configuration.addMapper(CommonDao.class);
		for (Class<?> mapper : mappers) {
			configuration.addMapper(mapper);
		}
		this.sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
	}

	/**
	 * @return a session with auto commit off; the caller commits and closes it
	 */
	public SqlSession openSqlSession() {
		return sqlSessionFactory.openSession();
	}

	private interface Work<T> {
		T run(SqlSession session) throws Exception;
	}

	private <T> T inSession(Work<T> work) {
		SqlSession session = openSqlSession();
		try {
			T t = work.run(session);
			session.commit();
			return t;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		} finally {
			session.close();
		}
	}

	// ------------------------------------------------------------------ tables and PO classes

	/**
	 * Maps the table that the class's {@link Table} names to the class.
	 */
	public void addTableNamePoMapper(Class<?> poClass) {
		getTableName(poClass);
	}

	/**
	 * @return the table that the class's {@link Table} names, null when it has none
	 */
	public String getTableName(Class<?> poClass) {
		String name = poTableMap.get(poClass);
		if (name == null) {
			Table t = poClass.getAnnotation(Table.class);
			if (t == null) {
				return null;
			}
			name = t.value().length() > 0 ? t.value() : t.name();
			poTableMap.put(poClass, name);
			tablePoMap.put(name, poClass);
		}
		return name;
	}

	/**
	 * @return the PO class mapped to the table, or null
	 */
	public Class<?> getPoClass(String tableName) {
		return tablePoMap.get(tableName);
	}

	/**
	 * @return the names of the tables of the database
	 */
	public Enumeration<String> getAllTableNames() {
		return inSession(new Work<Enumeration<String>>() {
			public Enumeration<String> run(SqlSession session) throws Exception {
				List<String> names = new ArrayList<String>();
				ResultSet rs = session.getConnection().getMetaData().getTables(null, null, "%", new String[] { "TABLE" });
				try {
					while (rs.next()) {
						names.add(rs.getString("TABLE_NAME"));
					}
				} finally {
					rs.close();
				}
				return Collections.enumeration(names);
			}
		});
	}

	public String[] getColumnNames(final String tableName) {
		String[] names = columnsMap.get(tableName);
		if (names == null) {
			names = inSession(new Work<String[]>() {
				public String[] run(SqlSession session) throws Exception {
					Set<String> set = new LinkedHashSet<String>();
					ResultSet rs = session.getConnection().getMetaData().getColumns(null, null, tableName, null);
					try {
						while (rs.next()) {
							set.add(rs.getString("COLUMN_NAME"));
						}
					} finally {
						rs.close();
					}
					return set.toArray(new String[set.size()]);
				}
			});
			if (names.length > 0) {
				columnsMap.put(tableName, names);
			}
		}
		return names;
	}

	public String[] getPrimaryKeyNames(final String tableName) {
		String[] names = primaryKeyMap.get(tableName);
		if (names == null) {
			names = inSession(new Work<String[]>() {
				public String[] run(SqlSession session) throws Exception {
					List<String> list = new ArrayList<String>();
					DatabaseMetaData md = session.getConnection().getMetaData();
					ResultSet rs = md.getPrimaryKeys(null, null, tableName);
					try {
						while (rs.next()) {
							list.add(rs.getString("COLUMN_NAME"));
						}
					} finally {
						rs.close();
					}
					return list.toArray(new String[list.size()]);
				}
			});
			if (names.length > 0) {
				primaryKeyMap.put(tableName, names);
			}
		}
		return names;
	}

	/**
	 * @return the next value of the database sequence
	 */
	public Long getSequece(final String sequenceName) {
		return inSession(new Work<Long>() {
			public Long run(SqlSession session) throws Exception {
				PreparedStatement ps = session.getConnection().prepareStatement("SELECT nextval(?)");
				try {
					ps.setString(1, sequenceName);
					ResultSet rs = ps.executeQuery();
					rs.next();
					return rs.getLong(1);
				} finally {
					ps.close();
				}
			}
		});
	}

	// ------------------------------------------------------------------ select

	public long selectCount(SearchParam param) {
		return inSession(s -> selectCount(s, param));
	}

	public long selectCount(SqlSession session, SearchParam param) {
		return session.getMapper(CommonDao.class).selectDatasCount(param);
	}

	public List<Map<String, Object>> selectList(SearchParam param) {
		return selectList(param, (Pagination) null);
	}

	public List<Map<String, Object>> selectList(SearchParam param, Pagination pagination) {
		return inSession(s -> selectList(s, param, pagination));
	}

	/**
	 * The records of the page (all when pagination is null); with needQueryCount the records are
	 * counted first into the pagination.
	 */
	public List<Map<String, Object>> selectList(SqlSession session, SearchParam param, Pagination pagination) {
		CommonDao dao = session.getMapper(CommonDao.class);
		if (pagination != null) {
			if (pagination.isNeedQueryCount()) {
				pagination.setRecordsCount(dao.selectDatasCount(param));
			}
			pagination.calculatePage();
			if (pagination.getLimitCount() < 1) {
				return new ArrayList<Map<String, Object>>(0);
			}
		}
		return dao.selectDatas(param, pagination);
	}

	public <T> List<T> selectList(SearchParam param, Class<T> poClass, Pagination pagination) {
		return inSession(s -> selectList(s, param, poClass, pagination));
	}

	public <T> List<T> selectList(SqlSession session, SearchParam param, Class<T> poClass, Pagination pagination) {
		if (param.getPhysical_table_name() == null) {
			param.setPhysical_table_name(getTableName(poClass));
		}
		List<Map<String, Object>> rows = selectList(session, param, pagination);
		List<T> list = new ArrayList<T>(rows.size());
		for (Map<String, Object> row : rows) {
			list.add(toPo(row, poClass));
		}
		return list;
	}

	public Map<String, Object> selectOne(SearchParam param) {
		return inSession(s -> selectOne(s, param, (Pagination) null));
	}

	public Map<String, Object> selectOne(SearchParam param, Pagination pagination) {
		return inSession(s -> selectOne(s, param, pagination));
	}

	public Map<String, Object> selectOne(SqlSession session, SearchParam param) {
		return selectOne(session, param, (Pagination) null);
	}

	/**
	 * @return the first record (of the page when pagination is not null), or null
	 */
	public Map<String, Object> selectOne(SqlSession session, SearchParam param, Pagination pagination) {
		List<Map<String, Object>> list = selectList(session, param, pagination);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> T selectOne(SearchParam param, Class<T> poClass) {
		return selectOne(param, poClass, null);
	}

	public <T> T selectOne(SearchParam param, Class<T> poClass, Pagination pagination) {
		return inSession(s -> selectOne(s, param, poClass, pagination));
	}

	public <T> T selectOne(SqlSession session, SearchParam param, Class<T> poClass) {
		return selectOne(session, param, poClass, null);
	}

	public <T> T selectOne(SqlSession session, SearchParam param, Class<T> poClass, Pagination pagination) {
		List<T> list = selectList(session, param, poClass, pagination);
		return list.isEmpty() ? null : list.get(0);
	}

	// ------------------------------------------------------------------ insert

	public int insert(CommonParam param) {
		return inSession(s -> insert(s, param));
	}

	public int insert(SqlSession session, CommonParam param) {
		int count = session.getMapper(CommonDao.class).insertData(param);
		DbTableTriggerManager.getInstance().fire(DbTableTrigger.OP_INSERT, param.getPhysical_table_name(), param, count);
		return count;
	}

	/**
	 * Inserts the PO (its not null column values) into its class's table.
	 */
	public int insert(Object po) {
		return insert(po, getTableName(po.getClass()));
	}

	public int insert(SqlSession session, Object po) {
		return insert(session, po, getTableName(po.getClass()));
	}

	/**
	 * Inserts the PO, or a Map of column values, into the table.
	 */
	public int insert(Object po, String tableName) {
		return inSession(s -> insert(s, po, tableName));
	}

	public int insert(SqlSession session, Object po, String tableName) {
		return insert(session, toInsertParam(po, tableName));
	}

	/**
	 * Inserts each PO of the list into the table, in one transaction.
	 */
	public int insertBatch(List<?> pos, String tableName) {
		return inSession(s -> {
			int count = 0;
			for (Object po : pos) {
				count += insert(s, po, tableName);
			}
			return count;
		});
	}

	/**
	 * Runs an insert statement given as SQL.
	 */
	public int insertBySql(String sql) {
		return inSession(s -> {
			Statement st = s.getConnection().createStatement();
			try {
				return st.executeUpdate(sql);
			} finally {
				st.close();
			}
		});
	}

	// ------------------------------------------------------------------ update and delete

	public int update(CommonParam param) {
		return inSession(s -> update(s, param));
	}

	public int update(SqlSession session, CommonParam param) {
		if (param.getUpdateKeyValues() == null || param.getUpdateKeyValues().isEmpty()) {
			return 0;
		}
		int count = session.getMapper(CommonDao.class).updateData(param);
		DbTableTriggerManager.getInstance().fire(DbTableTrigger.OP_UPDATE, param.getPhysical_table_name(), param, count);
		return count;
	}

	public int delete(SearchParam param) {
		return inSession(s -> delete(s, param));
	}

	public int delete(SqlSession session, SearchParam param) {
		int count = session.getMapper(CommonDao.class).deleteData(param);
		DbTableTriggerManager.getInstance().fire(DbTableTrigger.OP_DELETE, param.getPhysical_table_name(), param, count);
		return count;
	}

	/**
	 * Writes the columns that the PO sets (not null) to the record of its primary key.
	 */
	public int updateByPrimeryKey(Object po) {
		return inSession(s -> updateByPrimeryKey(s, po));
	}

	public int updateByPrimeryKey(SqlSession session, Object po) {
		return updateByPrimeryKey(session, po, getTableName(po.getClass()), true);
	}

	private int updateByPrimeryKey(SqlSession session, Object po, String tableName, boolean notNullOnly) {
		Map<String, Object> values = columnValues(po, tableName, notNullOnly);
		CommonParam p = keyParam(values, tableName);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			p.addUpdate(e.getKey(), e.getValue());
		}
		return update(session, p);
	}

	/**
	 * Writes the PO to the record of its primary key when a column other than the ignored ones
	 * differs from the record.
	 * @return the updated count, 0 when nothing differs or there is no record
	 */
	public int updateIfChangedByPrimeryKey(Object po, String[] ignoreFields) {
		return inSession(s -> updateIfChangedByPrimeryKey(s, po, ignoreFields));
	}

	public int updateIfChangedByPrimeryKey(SqlSession session, Object po, String[] ignoreFields) {
		String tableName = getTableName(po.getClass());
		Map<String, Object> values = columnValues(po, tableName, false);
		Object old = selectOne(session, keyParam(values, tableName), po.getClass());
		if (old == null || !changed(old, po, tableName, null, ignoreFields)) {
			return 0;
		}
		return updateByPrimeryKey(session, po, tableName, false);
	}

	/**
	 * When a compared column (all when compareFields is null, less the ignored ones) of newPo
	 * differs from oldPo, writes the columns of newPo but the ignored ones to the records that
	 * param selects.
	 * @return the updated count, 0 when nothing differs
	 */
	public int updateIfChanged(Object oldPo, Object newPo, SearchParam param, String[] compareFields, String[] ignoreFields) {
		String tableName = param.getPhysical_table_name() != null ? param.getPhysical_table_name() : getTableName(newPo.getClass());
		if (!changed(oldPo, newPo, tableName, compareFields, ignoreFields)) {
			return 0;
		}
		CommonParam p = new CommonParam(tableName);
		copyConditions(param, p);
		Set<String> ignore = toSet(ignoreFields);
		for (Map.Entry<String, Object> e : columnValues(newPo, tableName, false).entrySet()) {
			if (!ignore.contains(e.getKey())) {
				p.addUpdate(e.getKey(), e.getValue());
			}
		}
		return update(p);
	}

	/**
	 * Makes the record of the PO's primary key hold the PO: updated when it is there, inserted
	 * when it is not.
	 */
	public int synDataByPrimeryKey(Object po) {
		return synDataByPrimeryKey(po, getTableName(po.getClass()));
	}

	public int synDataByPrimeryKey(Object po, String tableName) {
		return inSession(s -> synDataByPrimeryKey(s, po, tableName));
	}

	public int synDataByPrimeryKey(SqlSession session, Object po) {
		return synDataByPrimeryKey(session, po, getTableName(po.getClass()));
	}

	private int synDataByPrimeryKey(SqlSession session, Object po, String tableName) {
		Map<String, Object> values = columnValues(po, tableName, false);
		if (selectCount(session, keyParam(values, tableName)) > 0) {
			return updateByPrimeryKey(session, po, tableName, false);
		}
		return insert(session, po, tableName);
	}

	// ------------------------------------------------------------------ PO and column values

	private CommonParam keyParam(Map<String, Object> values, String tableName) {
		CommonParam p = new CommonParam(tableName);
		String[] keys = getPrimaryKeyNames(tableName);
		if (keys.length == 0) {
			throw new IllegalStateException("Table " + tableName + " has no primary key");
		}
		for (String k : keys) {
			p.addEQ(k, values.remove(k));
		}
		return p;
	}

	private static void copyConditions(SearchParam from, SearchParam to) {
		to.setPropertysEqual(from.getPropertysEqual());
		to.setPropertysNotEqual(from.getPropertysNotEqual());
		to.setPropertysGT(from.getPropertysGT());
		to.setPropertysGTE(from.getPropertysGTE());
		to.setPropertysLT(from.getPropertysLT());
		to.setPropertysLTE(from.getPropertysLTE());
		to.setPropertysIN(from.getPropertysIN());
		to.setPropertysNotIN(from.getPropertysNotIN());
		to.setPropertysLike(from.getPropertysLike());
		to.setPropertysLeftLike(from.getPropertysLeftLike());
		to.setWhereString(from.getWhereString());
	}

	private boolean changed(Object oldPo, Object newPo, String tableName, String[] compareFields, String[] ignoreFields) {
		Map<String, Object> a = columnValues(oldPo, tableName, false);
		Map<String, Object> b = columnValues(newPo, tableName, false);
		Set<String> ignore = toSet(ignoreFields);
		Set<String> names = compareFields == null ? b.keySet() : toSet(compareFields);
		for (String n : names) {
			if (!ignore.contains(n) && !sameValue(a.get(n), b.get(n))) {
				return true;
			}
		}
		return false;
	}

	private static boolean sameValue(Object a, Object b) {
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
		}
		return Objects.equals(a, b);
	}

	private static Set<String> toSet(String[] names) {
		Set<String> set = new LinkedHashSet<String>();
		if (names != null) {
			Collections.addAll(set, names);
		}
		return set;
	}

	private CommonParam toInsertParam(Object po, String tableName) {
		CommonParam p = new CommonParam(tableName);
		for (Map.Entry<String, Object> e : columnValues(po, tableName, true).entrySet()) {
			p.addInsert(e.getKey(), e.getValue());
		}
		return p;
	}

	/**
	 * The values of the PO's properties (or of a Map's keys) that are columns of the table.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> columnValues(Object po, String tableName, boolean notNullOnly) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		if (po instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) po).entrySet()) {
				if (!notNullOnly || e.getValue() != null) {
					values.put(e.getKey(), e.getValue());
				}
			}
			return values;
		}
		Set<String> columns = toSet(getColumnNames(tableName));
		try {
			for (PropertyDescriptor pd : properties(po.getClass())) {
				if (pd.getReadMethod() == null || !columns.contains(pd.getName())) {
					continue;
				}
				Object v = pd.getReadMethod().invoke(po);
				if (!notNullOnly || v != null) {
					values.put(pd.getName(), v);
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
		return values;
	}

	private static PropertyDescriptor[] properties(Class<?> cl) throws Exception {
		BeanInfo info = Introspector.getBeanInfo(cl, Object.class);
		return info.getPropertyDescriptors();
	}

	/**
	 * A new PO with the record's values set on the properties of the same name.
	 */
	private static <T> T toPo(Map<String, Object> row, Class<T> poClass) {
		try {
			T po = poClass.getDeclaredConstructor().newInstance();
			for (PropertyDescriptor pd : properties(poClass)) {
				Method set = pd.getWriteMethod();
				if (set == null || !row.containsKey(pd.getName())) {
					continue;
				}
				Object v = convert(row.get(pd.getName()), pd.getPropertyType());
				if (v != null || !pd.getPropertyType().isPrimitive()) {
					set.invoke(po, v);
				}
			}
			return po;
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	private static Object convert(Object v, Class<?> type) throws SQLException {
		if (v == null || type.isInstance(v)) {
			return v;
		}
		if (v instanceof Number) {
			Number n = (Number) v;
			if (type == Integer.class || type == int.class) {
				return n.intValue();
			} else if (type == Long.class || type == long.class) {
				return n.longValue();
			} else if (type == Short.class || type == short.class) {
				return n.shortValue();
			} else if (type == Byte.class || type == byte.class) {
				return n.byteValue();
			} else if (type == Double.class || type == double.class) {
				return n.doubleValue();
			} else if (type == Float.class || type == float.class) {
				return n.floatValue();
			} else if (type == BigDecimal.class) {
				return new BigDecimal(n.toString());
			} else if (type == String.class) {
				return n.toString();
			}
		}
		if (v instanceof java.util.Date) {
			long t = ((java.util.Date) v).getTime();
			if (type == java.sql.Date.class) {
				return new java.sql.Date(t);
			} else if (type == java.sql.Time.class) {
				return new java.sql.Time(t);
			} else if (type == java.sql.Timestamp.class) {
				return new java.sql.Timestamp(t);
			}
		}
		if (v instanceof Boolean && (type == boolean.class)) {
			return v;
		}
		if (type == String.class) {
			return v.toString();
		}
		if (v instanceof java.sql.Array) {
			return ((java.sql.Array) v).getArray();
		}
		return v;
	}
}
