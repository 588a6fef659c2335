/*
 * Scrapes one day's soccer match listing from the odds site through a remote Chrome session and
 * stores each match as a ResultDTO row. main picks the day, and each day method sets baseDate and
 * formats the same day as yyyyMMdd for the URL, so baseDate must be set before
 * getMatchesByDateSelenium runs because setGameDate reads it. parseSoccerMatchesSelenium walks the
 * match rows and fills each result through the set* helpers and the Mysql singleton. It buffers
 * the rows in resultsToInsert, writes them in batches and writes once more at the end. The
 * countryId and leagueId fields carry over from one row to the next, because rows without a
 * competition header reuse the last header's ids.
 */
package parser;

import com.google.common.base.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import mysql.Mysql;

import object.ResultDTO;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

public class OddsPortal extends ParserBase implements ParserJoinedFunctions{

    /**
     * XPath for every match row on the page; it is run again after each row, and in
     * scrollAndGetAllMatchDivs after each scroll.
     */
    private static final String DIV_CONTAINS_CLASS_TABS_DIV_NOT_CLASS_DIV_1_DIV = "//div[contains(@class,'tabs')]/div[not(@class)]/div[1]/div";
    private static final String SOCCER_RESULTS_TABLE_NAME = "SoccerResults";
    private static final String DATE_PATTERN = "yyyyMMdd";
    /**
     * The day onto which game times are placed; setGameDate replaces only its hour, minute, second
     * and nano.
     */
    private LocalDateTime baseDate;

    private int sportId;
    /**
     * Country and league from the last header row; any one-child row that follows inherits these
     * values.
     */
    private int countryId;
    private int leagueId;

    /**
     * No method here reads this field; parseSoccerMatchesSelenium looks the sport id up again and
     * stores it in sportId.
     */
    final int sportsId = Mysql.getInstance().getSportId("soccer");
    private int currentLeagueId;
    private int currentCountryId;

    /**
     * Rows waiting to be written; the list is flushed when it grows past 100 and again in the
     * finally block.
     */
    private List<ResultDTO> resultsToInsert = new ArrayList<>();
    private String currentSeason;

    /**
     * Reads one day's games into the database: yesterday, today (the default), tomorrow or next.
     */
    public static void main(String[] args) {
        OddsPortal oddsPortal = new OddsPortal();
        // A first argument other than the three names, or no argument at all, falls through to
        // today.
        switch (args.length > 0 ? args[0] : "today") {
            case "yesterday" -> oddsPortal.getYesterdaysMatches();
            case "tomorrow" -> oddsPortal.getTomorrowsMatches();
            case "next" -> oddsPortal.getNextDaysMatches();
            default -> oddsPortal.getTodaysMatches();
        }
    }

    /**
     * The URL day and baseDate are computed separately from the clock, two days ahead of now.
     */
    public void getNextDaysMatches() {
        baseDate = LocalDateTime.now().plusDays(2);
        String date = LocalDate.now().plusDays(2).format(DateTimeFormatter.ofPattern(DATE_PATTERN));
        getMatchesByDateSelenium(date);
    }

    public void getTodaysMatches() {
        baseDate = LocalDateTime.now();
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern(DATE_PATTERN));
        getMatchesByDateSelenium(date);
    }

    public void getTomorrowsMatches() {
        baseDate = LocalDateTime.now().plusDays(1);
        String dateTomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern(DATE_PATTERN));
        getMatchesByDateSelenium(dateTomorrow);
    }

    public void getYesterdaysMatches() {
        baseDate = LocalDateTime.now().plusDays(-1);
        String date = LocalDate.now().plusDays(-1).format(DateTimeFormatter.ofPattern(DATE_PATTERN));
        getMatchesByDateSelenium(date);
    }

    /**
     * The country name comes from the second link of a header row. Spaces become hyphens and dots
     * are dropped before the lookup, so "Costa Rica" becomes "Costa-Rica". Fewer than two links
     * throws IndexOutOfBoundsException.
     */
    private int getCountryId(List<WebElement> links) {
        String country = links.get(1)
                .getText()
                .trim();
        country = country.replace(" ", "-");
        country = country.replace(".", "");
        return Mysql.getInstance().getCountryId(country);
    }

    /**
     * Returns currentSeason when it is set and its ids match. Otherwise it asks the database for
     * the league's last season, and if that is null or empty it falls back to the current year as
     * four-digit text.
     */
    private String getLastSeason(int leagueId, int countryId) {
        String result = "";
        if(!Strings.isNullOrEmpty(currentSeason) && currentLeagueId == leagueId && currentCountryId == countryId) {
            return currentSeason;
        }
        result = Mysql.getInstance().getLastSeason(leagueId,countryId);
        if(Strings.isNullOrEmpty(result)) {
            result = String.valueOf(LocalDate.now().getYear());
        }
        return result;
    }

    /**
     * The league name comes from the third link and is normalised the same way. The lookup reads
     * the sportId and countryId fields, so countryId must be assigned before this call.
     */
    private int getLeagueId(List<WebElement> links) {
        String league = links.get(2)
                .getText()
                .trim();
        league = league.replace(" ", "-");
        league = league.replace(".", "");
        return Mysql.getInstance()
                .getLeagueId(sportId, countryId, league);
    }

    /**
     * A malformed URL is only printed, so nothing is scraped or written for that day.
     */
    private void getMatchesByDateSelenium(String date) {
        String soccerUrl = "https://oddsportal.com/matches/soccer/" + date;
        try {
            parseSoccerMatchesSelenium(soccerUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void parseSoccerMatchesSelenium(String soccerUrl) throws MalformedURLException {
        // Options for the remote browser session, including a fixed window size and user-agent.
        ChromeOptions options = new ChromeOptions();
        options.addArguments("--no-sandbox");
        options.addArguments("--disable-dev-shm-usage");
        options.addArguments("--disable-blink-features=AutomationControlled");
        options.setExperimentalOption("excludeSwitches", Collections.singletonList("enable-automation"));
        options.setExperimentalOption("useAutomationExtension", null);
        options.addArguments("window-size=1920,1080");
        options.addArguments(
                "user-agent=" + "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.169 Safari/537.36");
        options.addArguments("disable-infobars");
        // The driver is created before the try block so that finally can always quit it; if
        // creating it throws, none of the later code runs.
        WebDriver driver = new RemoteWebDriver(new URL("http://selenium-grid.example:4444/wd/hub"), options);

        try {
            // sportId must be set before any row is parsed, because getLeagueId and setTeamsInfo
            // read it.
            sportId = Mysql.getInstance()
                    .getSportId("soccer");

            driver.get(soccerUrl);
            // Fixed sleeps give the page time to render; no wait condition is checked.
            Thread.sleep(1500);
            // When no EU Odds label is shown, the format menu is opened and EU Odds is chosen, so
            // that the odds cells hold decimal text for formatFloat.
            if (!checkIfElementExists(driver, "//p[text()='EU Odds']")) {
                WebElement oddsFormat = driver.findElement(By.xpath("//p[@class='self-center text-xs text-orange-main'][1]"));
                oddsFormat.click();
                driver.findElement(By.xpath("//a[text()='EU Odds']"))
                        .click();
                Thread.sleep(2000);
            }

            List<WebElement> divs = driver.findElements(By.xpath(DIV_CONTAINS_CLASS_TABS_DIV_NOT_CLASS_DIV_1_DIV));

            // The match rows are looked up again after each row
            for(int i = 0; i < divs.size(); i++, divs = driver.findElements(By.xpath(DIV_CONTAINS_CLASS_TABS_DIV_NOT_CLASS_DIV_1_DIV))) {

                // Because the list is fetched again after each row, index i points into the fresh
                // list; rows added during scrolling are still reached because the loop bound is
                // re-read.
                WebElement element = divs.get(i);
                scrollElementIntoView(driver, element);
                ResultDTO result = new ResultDTO(SOCCER_RESULTS_TABLE_NAME);

                boolean somethingWrong = false;
                // Three child divs means a competition header with country and league links, plus
                // the match in the third div. One child is the match alone. Any other count is
                // logged and the row is skipped.
                List<WebElement> subDivs = element.findElements(By.xpath("./div"));

                if (subDivs.size() == 3) {
                    WebElement competitionsDiv = subDivs.get(0);
                    List<WebElement> links = competitionsDiv.findElements(By.xpath(".//a"));
                    countryId = getCountryId(links);
                    leagueId = getLeagueId(links);
                    result.setLeagueId(leagueId);
                    result.setCountryId(countryId);
                    WebElement firstResultsDiv = subDivs.get(2);
                    setGameDate(result, firstResultsDiv);
                    setTeamsInfo(result, firstResultsDiv);
                    setOdds(result, firstResultsDiv);
                } else if (subDivs.size() == 1) {
                    // If no header has been seen in this run, these ids are the field defaults of
                    // 0 or values left from an earlier call on this object.
                    result.setLeagueId(leagueId);
                    result.setCountryId(countryId);
                    WebElement firstResultsDiv = subDivs.get(0);
                    setGameDate(result, firstResultsDiv);
                    setTeamsInfo(result, firstResultsDiv);
                    setOdds(result, firstResultsDiv);
                } else {
                    somethingWrong = true;
                    String message = "Subdiv size = " + subDivs.size();
                    Logger.getGlobal()
                            .log(Level.WARNING, message);
                }
                if (!somethingWrong) {
                    Mysql mysqlInstance = Mysql.getInstance();
                    result.setCountryId(countryId);
                    result.setLeagueId(leagueId);
                    result.setSeason(getLastSeason(leagueId,countryId));
                    resultsToInsert.add(result);
                    // The flush fires when the list reaches 101 entries, so each batch write holds
                    // 101 rows.
                    if(resultsToInsert.size() > 100) {
                        Logger.getGlobal().log(Level.INFO,"INSERTING 100 results");
                        mysqlInstance.addResults(resultsToInsert);
                        resultsToInsert.clear();
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interruption ends the loop, and the interrupt flag is set again for the caller.
            e.printStackTrace();
            Thread.currentThread()
                    .interrupt();
        } finally {
            // This final write and driver.quit also run after an interruption or a row that
            // throws; the exception then goes on to the caller.
            String message = "INSERTING LAST " + resultsToInsert.size() + " results";
            Logger.getGlobal().log(Level.INFO,message);
            // Writes whatever remains, which can be an empty list.
            Mysql.getInstance().addResults(resultsToInsert);
            resultsToInsert.clear();
            driver.quit();
        }
    }


    /**
     * Keeps loading rows by scrolling: it centres the last known row, waits, queries again, and
     * repeats while the list keeps growing. For example, with 50 rows, if a scroll yields 80, the
     * count becomes 80 and it scrolls to the 80th row. It returns once a query finds no more than
     * the count.
     */
    private List<WebElement> scrollAndGetAllMatchDivs(ChromeDriver driver, List<WebElement> divs, int divsCount) throws InterruptedException {
        if (divsCount > 0) {
            scrollElementIntoViewCenter(driver, divs.get(divsCount - 1));
            Thread.sleep(2000);
            divs = driver.findElements(By.xpath(DIV_CONTAINS_CLASS_TABS_DIV_NOT_CLASS_DIV_1_DIV));
        }
        while (divsCount < divs.size()) {
            if (divsCount > 0) {
                divsCount = divs.size();
                scrollElementIntoViewCenter(driver, divs.get(divsCount - 1));
                Thread.sleep(2000);
                divs = driver.findElements(By.xpath(DIV_CONTAINS_CLASS_TABS_DIV_NOT_CLASS_DIV_1_DIV));
            }
        }
        return divs;
    }

    /**
     * Kickoff time comes from "HH:mm" text, so "19:45" gives 19:45 on baseDate's day. A missing
     * cell, or text that does not split into two parts, gives midnight. Non-numeric parts throw
     * NumberFormatException.
     */
    private void setGameDate(ResultDTO result, WebElement firstResultsDiv) {
        List<Integer> time = new ArrayList<>();
        if (checkIfElementExists(firstResultsDiv, "./div/a/div[1]/div/p")) {
            String timeText = firstResultsDiv.findElement(By.xpath("./div/a/div[1]/div/p")).getText();
            String[] timeSplit = timeText.split(":");
            if (timeSplit.length == 2) {
                time.add(Integer.parseInt(timeSplit[0]));
                time.add(Integer.parseInt(timeSplit[1]));
            }
            else {
                time.add(0);
                time.add(0);
            }
        }
        else {
            time.add(0);
            time.add(0);
        }
        LocalDateTime dt = baseDate.withHour(time.get(0)).withMinute(time.get(1)).withSecond(0).withNano(0);
        result.setGameDate(dt);
    }

    private void setOdds(ResultDTO result, WebElement firstResultsDiv) {
        // When a score is shown, the odds columns are shifted by one
        int addToOddsDivPosition = 0;
        // A score such as "2:1" sets both scores. An away part containing any non-digit sets the
        // overtime flag and keeps only its digits, so "1a" becomes 1.
        if (checkIfElementExists(firstResultsDiv, "./div/div[1]/div")) {
            String resultsText = firstResultsDiv.findElement(By.xpath("./div/div[1]/div")).getText();
            String[] results = resultsText.split(":");
            if (results.length == 2) {
                result.setHomeScore(Integer.parseInt(results[0]));
                if (!results[1].matches("[0-9]*")) {
                    result.setOvertime(true);
                    result.setAwayScore(Integer.parseInt(results[1].replaceAll("[^0-9]", "")));
                }
                else {
                    result.setAwayScore(Integer.parseInt(results[1]));
                }
                addToOddsDivPosition = 1;
            }
        }
        // Odds cells sit at div positions 1, 2 and 3 (home, draw, away), or at 2, 3 and 4 after a
        // score. A missing cell leaves that odds value unset.
        String divStartString = "./div/div[";
        String divEndString = "]/div/span/p";

        if (checkIfElementExists(firstResultsDiv, divStartString + (1 + addToOddsDivPosition) + divEndString)) {
            result.setOdds1(formatFloat(firstResultsDiv.findElement(By.xpath(divStartString + (1 + addToOddsDivPosition) + divEndString))
                    .getText()
                    .trim()));
        }

        if (checkIfElementExists(firstResultsDiv, divStartString + (2 + addToOddsDivPosition) + divEndString)) {
            result.setOddsX(formatFloat(firstResultsDiv.findElement(By.xpath(divStartString + (2 + addToOddsDivPosition) + divEndString))
                    .getText()
                    .trim()));
        }

        if (checkIfElementExists(firstResultsDiv, divStartString + (3 + addToOddsDivPosition) + divEndString)) {
            result.setOdds2(formatFloat(firstResultsDiv.findElement(By.xpath(divStartString + (3 + addToOddsDivPosition) + divEndString))
                    .getText()
                    .trim()));
        }
    }

    /**
     * The first two anchors are the home and away teams, and fewer than two throws. Team ids are
     * fetched or created using the current countryId and leagueId fields, so these must already
     * hold this row's values.
     */
    private void setTeamsInfo(ResultDTO result, WebElement firstResultsDiv) {
        List<WebElement> teams = firstResultsDiv.findElements(By.xpath(".//div//a//div[2]//a"));
        String homeTeamName = teams.get(0)
                .getText()
                .trim();
        String awayTeamName = teams.get(1)
                .getText()
                .trim();
        result.setHomeTeam(homeTeamName);
        result.setAwayTeam(awayTeamName);
        result.setHomeTeamId(Mysql.getInstance()
                .getOrInsertTeam(homeTeamName, countryId, leagueId, sportId));
        result.setAwayTeamId(Mysql.getInstance()
                .getOrInsertTeam(awayTeamName, countryId, leagueId, sportId));
    }

}
