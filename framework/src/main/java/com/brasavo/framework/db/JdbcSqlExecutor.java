package com.brasavo.framework.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Brings a database up to the versioned SQL scripts.
 * <p>
 * A script is split into blocks, each opened by a line
 * <pre>
 * --@version &lt;n&gt; [&lt;type&gt;]
 * </pre>
 * where n is a positive whole number, growing through the file, and type a word handed to the
 * callback ("sql" when left out). The statements of a block end with a ';' at the end of a line;
 * a ';' inside a $$ quoted body (functions, triggers) does not end a statement. Other lines
 * starting with "--" are comments.
 * <p>
 * The table &lt;prefix&gt;_dbsql_version (sql_file_name, current_version) holds, for each script
 * (by its file name), the version of the last block run; a block runs only when its version is
 * greater, so each block runs once. The version is stored after each block.
 */
public class JdbcSqlExecutor {
	private static final Pattern VERSION_LINE = Pattern.compile("^--\\s*@version\\s+(\\d+)(?:\\s+(\\S+))?\\s*$");

	private static class Block {
		int version;
		String type;
		List<String> sqls = new ArrayList<String>();
	}

	/**
	 * Runs the blocks of each script that are newer than the version stored for it, on the
	 * connection (which should be in auto commit).
	 * @param prefix the prefix of the version table's name, e.g. "ck" for ck_dbsql_version
	 * @param charset the scripts' encoding
	 */
	public static void checkAndUpdateDatabaseStruct(ExecuteSqlCallback callback, Connection conn, List<URL> sqlUrls,
			String prefix, String charset) throws SQLException, IOException {
		String versionTable = prefix + "_dbsql_version";
		Statement st = conn.createStatement();
		try {
			st.execute(new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(versionTable)
					.append(" (sql_file_name VARCHAR(255) PRIMARY KEY, current_version INTEGER NOT NULL)").toString());
		} finally {
			st.close();
		}
		for (URL url : sqlUrls) {
			String path = url.getPath();
			String fileName = path.substring(path.lastIndexOf('/') + 1);
			Integer current = currentVersion(conn, versionTable, fileName);
			callback.logMessage(new StringBuilder("check sql file:").append(fileName).append(", version:").append(current == null ? 0 : current).toString());
			for (Block block : read(url, charset)) {
				if (current != null && block.version <= current) {
					continue;
				}
				for (String sql : block.sqls) {
					if (!callback.isNeedExeSql(sql, block.type, block.version)) {
						continue;
					}
					String exe = callback.beforeExeSql(sql);
					if (exe == null || exe.trim().length() == 0) {
						continue;
					}
					callback.logExeSql(block.version, exe);
					Statement s = conn.createStatement();
					try {
						s.execute(exe);
					} catch (SQLException ex) {
						if (!callback.continueExeWhenException(exe, block.type, block.version, ex)) {
							throw ex;
						}
					} finally {
						s.close();
					}
				}
				storeVersion(conn, versionTable, fileName, block.version, current != null);
				current = block.version;
			}
		}
	}

	private static Integer currentVersion(Connection conn, String versionTable, String fileName) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("SELECT current_version FROM " + versionTable + " WHERE sql_file_name=?");
		try {
			ps.setString(1, fileName);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : null;
		} finally {
			ps.close();
		}
	}

	private static void storeVersion(Connection conn, String versionTable, String fileName, int version, boolean exists)
			throws SQLException {
		PreparedStatement ps = conn.prepareStatement(exists
				? "UPDATE " + versionTable + " SET current_version=? WHERE sql_file_name=?"
				: "INSERT INTO " + versionTable + " (current_version,sql_file_name) VALUES (?,?)");
		try {
			ps.setInt(1, version);
			ps.setString(2, fileName);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	private static List<Block> read(URL url, String charset) throws IOException {
		List<Block> blocks = new ArrayList<Block>();
		BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream(), charset));
		try {
			Block block = null;
			StringBuilder sql = new StringBuilder();
			boolean inDollar = false;
			String line;
			while ((line = br.readLine()) != null) {
				String t = line.trim();
				if (!inDollar) {
					Matcher m = VERSION_LINE.matcher(t);
					if (m.matches()) {
						if (sql.toString().trim().length() > 0) {
							block.sqls.add(sql.toString().trim());
						}
						block = new Block();
						block.version = Integer.parseInt(m.group(1));
						block.type = m.group(2) == null ? "sql" : m.group(2);
						blocks.add(block);
						sql.setLength(0);
						continue;
					}
					if (t.length() == 0 || t.startsWith("--")) {
						continue;
					}
				}
				if (block == null) {
					throw new IOException("statement before the first --@version line in " + url);
				}
				sql.append(line).append('\n');
				for (int i = line.indexOf("$$"); i >= 0; i = line.indexOf("$$", i + 2)) {
					inDollar = !inDollar;
				}
				if (!inDollar && t.endsWith(";")) {
					String s = sql.toString().trim();
					block.sqls.add(s.substring(0, s.length() - 1));
					sql.setLength(0);
				}
			}
			if (sql.toString().trim().length() > 0) {
				block.sqls.add(sql.toString().trim());
			}
		} finally {
			br.close();
		}
		return blocks;
	}
}
