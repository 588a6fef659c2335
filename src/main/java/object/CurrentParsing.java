/*
 * Holds one read of parsing progress: a done flag, plus the year, day, league and page reached. It
 * is a plain mutable bean without checks, and unset fields stay false, 0 or null.
 */
package object;

import java.sql.Date;

/**
 * The row of table parsing: how far the parsing has come.
 */
public class CurrentParsing {

	private boolean done;
	private int currentYear;
	private Date currentDate;
	private String league;
	private int page;

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public int getCurrentYear() {
		return currentYear;
	}

	public void setCurrentYear(int currentYear) {
		this.currentYear = currentYear;
	}

	public Date getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(Date currentDate) {
		this.currentDate = currentDate;
	}

	public String getLeague() {
		return league;
	}

	public void setLeague(String league) {
		this.league = league;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
