package mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Each instance opens its own connection through the inherited protected constructor.
 */
public class RMysql extends Mysql {

	/**
	 * The stored soccer results as comma-separated text: a header line of column names, then one
	 * line a game in gameDate order.
	 */
	public String getSoccerData() {
		final StringBuilder sb = new StringBuilder();
		final String sql = "SELECT * FROM SoccerResults ORDER BY gameDate";
		try (PreparedStatement stat = getConnection().prepareStatement(sql)) {
			final ResultSet rs = stat.executeQuery();
			final ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				sb.append(i > 1 ? "," : "").append(meta.getColumnName(i));
			}
			sb.append("\n");
			while (rs.next()) {
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					sb.append(i > 1 ? "," : "").append(rs.getString(i));
				}
				sb.append("\n");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
