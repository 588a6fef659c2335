package mysql;

/**
 * Each instance opens its own connection through the inherited protected constructor.
 */
public class RMysql extends Mysql {

	public String getSoccerData() {
		return "";
	}
}
