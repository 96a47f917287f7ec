/*
 * A MyBatis mapper whose SQL is written at call time by the nested Sql providers. Each provider
 * takes the parameter bound as "p". Table names, column names and operators go straight into the
 * text. Each value becomes a #{p...} placeholder indexed into the parameter's own lists, so
 * MyBatis binds it. Update, delete, count and select share one WHERE builder, and selectDatas adds
 * LIMIT and OFFSET from the Pagination bound as "page".
 */
package com.brasavo.framework.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

/**
 * The MyBatis mapper of {@link CommonDaoService}: SQL built from a {@link CommonParam} or
 * {@link SearchParam}, its values bound as parameters.
 */
public interface CommonDao {

	@InsertProvider(type = Sql.class, method = "insertData")
	int insertData(@Param("p") CommonParam param);

	@UpdateProvider(type = Sql.class, method = "updateData")
	int updateData(@Param("p") CommonParam param);

	@DeleteProvider(type = Sql.class, method = "deleteData")
	int deleteData(@Param("p") SearchParam param);

	@SelectProvider(type = Sql.class, method = "selectDatasCount")
	long selectDatasCount(@Param("p") SearchParam param);

	/**
	 * @param pagination when not null, only the records of its current page (see
	 *            {@link Pagination#calculatePage()})
	 */
	@SelectProvider(type = Sql.class, method = "selectDatas")
	List<Map<String, Object>> selectDatas(@Param("p") SearchParam param, @Param("page") Pagination pagination);

	/**
	 * Builds the statements; each value becomes a #{p...} parameter.
	 */
	class Sql {
		/**
		 * updateData passes its CommonParam to where, so a CommonParam is also a SearchParam and
		 * this one cast serves every provider.
		 */
		private static SearchParam p(Map<String, Object> m) {
			return (SearchParam) m.get("p");
		}

		public static String insertData(Map<String, Object> m) {
			CommonParam c = (CommonParam) p(m);
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(c.getPhysical_table_name()).append(" (");
			StringBuilder values = new StringBuilder();
			// Column list and placeholder list grow in step. With names a and b this gives "INSERT
			// INTO t (a,b) VALUES (#{p.insertValues[0]},#{p.insertValues[1]})". With no names it
			// gives empty parentheses.
			for (int i = 0; i < c.getInsertNames().size(); i++) {
				if (i > 0) {
					sql.append(',');
					values.append(',');
				}
				sql.append(c.getInsertNames().get(i));
				values.append("#{p.insertValues[").append(i).append("]}");
			}
			return sql.append(") VALUES (").append(values).append(')').toString();
		}

		public static String updateData(Map<String, Object> m) {
			CommonParam c = (CommonParam) p(m);
			StringBuilder sql = new StringBuilder("UPDATE ").append(c.getPhysical_table_name()).append(" SET ");
			List<KeyValue<String, Object>> ups = c.getUpdateKeyValues();
			for (int i = 0; i < ups.size(); i++) {
				if (i > 0) {
					sql.append(',');
				}
				String key = ups.get(i).getKey();
				// A key containing '=' is a whole SET part and gets no placeholder. The index i
				// still advances, so later placeholders keep matching their list positions.
				if (key.indexOf('=') >= 0) {
					// a SET part given as SQL (CommonParam.addUpdate(String))
					sql.append(key);
				} else {
					sql.append(key).append("=#{p.updateKeyValues[").append(i).append("].value}");
				}
			}
			where(c, sql);
			return sql.toString();
		}

		public static String deleteData(Map<String, Object> m) {
			SearchParam c = p(m);
			StringBuilder sql = new StringBuilder("DELETE FROM ").append(c.getPhysical_table_name());
			where(c, sql);
			return sql.toString();
		}

		public static String selectDatasCount(Map<String, Object> m) {
			SearchParam c = p(m);
			StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ");
			// With GROUP BY, the grouped select becomes a subquery named t_count, so the count is
			// the number of groups, not rows. Example: ten rows in three groups count as 3.
			if (c.getGroup_by() != null && c.getGroup_by().trim().length() > 0) {
				sql.append('(');
				select(c, sql);
				return sql.append(") t_count").toString();
			}
			sql.append(c.getPhysical_table_name());
			where(c, sql);
			return sql.toString();
		}

		public static String selectDatas(Map<String, Object> m) {
			SearchParam c = p(m);
			StringBuilder sql = new StringBuilder();
			select(c, sql);
			// ORDER BY goes after select(), which has already added any GROUP BY.
			if (c.getOrder_by() != null && c.getOrder_by().trim().length() > 0) {
				sql.append(" ORDER BY ").append(c.getOrder_by());
			}
			// calculatePage runs before the placeholders are bound, and #{page.limitCount} and
			// #{page.offset} are then read from the page.
			Pagination page = (Pagination) m.get("page");
			if (page != null) {
				page.calculatePage();
				sql.append(" LIMIT #{page.limitCount} OFFSET #{page.offset}");
			}
			return sql.toString();
		}

		private static void select(SearchParam c, StringBuilder sql) {
			sql.append("SELECT ");
			String[] fields = c.getQueryFields();
			// A null or empty field list selects every column with *.
			if (fields == null || fields.length == 0) {
				sql.append('*');
			} else {
				for (int i = 0; i < fields.length; i++) {
					if (i > 0) {
						sql.append(',');
					}
					sql.append(fields[i]);
				}
			}
			sql.append(" FROM ").append(c.getPhysical_table_name());
			where(c, sql);
			if (c.getGroup_by() != null && c.getGroup_by().trim().length() > 0) {
				sql.append(" GROUP BY ").append(c.getGroup_by());
			}
		}

		private static void where(SearchParam c, StringBuilder sql) {
			// The always-true start lets every condition begin with AND. With no conditions, every
			// row matches, and that holds for delete too.
			sql.append(" WHERE 1=1");
			// Only equal and not-equal turn a null value into IS NULL or IS NOT NULL, because "=
			// NULL" would match nothing. The other comparisons bind a null value with their
			// operator.
			compare(sql, c.getPropertysEqual(), "propertysEqual", "=", " IS NULL");
			compare(sql, c.getPropertysNotEqual(), "propertysNotEqual", "<>", " IS NOT NULL");
			compare(sql, c.getPropertysGT(), "propertysGT", ">", null);
			compare(sql, c.getPropertysGTE(), "propertysGTE", ">=", null);
			compare(sql, c.getPropertysLT(), "propertysLT", "<", null);
			compare(sql, c.getPropertysLTE(), "propertysLTE", "<=", null);
			in(sql, c.getPropertysIN(), "propertysIN", " IN ");
			in(sql, c.getPropertysNotIN(), "propertysNotIN", " NOT IN ");
			List<KeyValue<String, Object>> like = c.getPropertysLike();
			if (like != null) {
				for (int i = 0; i < like.size(); i++) {
					sql.append(" AND ").append(like.get(i).getKey()).append(" LIKE CONCAT('%',#{p.propertysLike[").append(i).append("].value},'%')");
				}
			}
			List<KeyValue<String, Object>> leftLike = c.getPropertysLeftLike();
			if (leftLike != null) {
				for (int i = 0; i < leftLike.size(); i++) {
					// Only a leading wildcard is added, so the column must end with the value.
					// Example: "abc" matches "xabc" but not "abcx".
					sql.append(" AND ").append(leftLike.get(i).getKey()).append(" LIKE CONCAT('%',#{p.propertysLeftLike[").append(i).append("].value})");
				}
			}
			String w = c.getWhereString() == null ? "" : c.getWhereString().trim();
			// The match ignores case and lets the dot cross line breaks. A condition that starts
			// with the word AND or OR, such as "or a=1", is appended as it stands.
			if (w.matches("(?is)(AND|OR)\\b.*")) {
				sql.append(' ').append(w);
			} else if (w.length() > 0) {
				// a condition of its own (" passport_state = 1 OR ..."): joined as AND (...)
				sql.append(" AND (").append(w).append(')');
			}
		}

		/**
		 * name is the param's property holding this list, so a placeholder such as
		 * #{p.propertysGT[2].value} points back at the same entry.
		 */
		private static void compare(StringBuilder sql, List<KeyValue<String, Object>> list, String name, String op, String nullOp) {
			if (list == null) {
				return;
			}
			for (int i = 0; i < list.size(); i++) {
				KeyValue<String, Object> kv = list.get(i);
				sql.append(" AND ").append(kv.getKey());
				if (kv.getValue() == null && nullOp != null) {
					sql.append(nullOp);
				} else {
					sql.append(op).append("#{p.").append(name).append('[').append(i).append("].value}");
				}
			}
		}

		private static void in(StringBuilder sql, List<KeyValue<String, Object>> list, String name, String op) {
			if (list == null) {
				return;
			}
			for (int i = 0; i < list.size(); i++) {
				KeyValue<String, Object> kv = list.get(i);
				// A List value takes one placeholder per element, with an element index. Any other
				// value, null included, takes one placeholder. Example: key id, value [5,7], entry
				// 0 gives " AND id IN
				// (#{p.propertysIN[0].value[0]},#{p.propertysIN[0].value[1]})".
				int size = kv.getValue() instanceof List ? ((List<?>) kv.getValue()).size() : 1;
				if (size == 0) {
					// nothing is IN an empty list; everything is NOT IN it
					if (" IN ".equals(op)) {
						sql.append(" AND 1=0");
					}
					// For NOT IN, an empty list adds no condition at all.
					continue;
				}
				sql.append(" AND ").append(kv.getKey()).append(op).append('(');
				for (int j = 0; j < size; j++) {
					if (j > 0) {
						sql.append(',');
					}
					sql.append("#{p.").append(name).append('[').append(i).append("].value");
					if (kv.getValue() instanceof List) {
						sql.append('[').append(j).append(']');
					}
					sql.append('}');
				}
				sql.append(')');
			}
		}
	}
}
