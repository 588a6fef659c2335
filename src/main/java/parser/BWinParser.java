/*
 * Collects football odds from two listing pages of one betting site with a Chrome driver and turns
 * each event block into an ArbResults entry. parseSoccerMatches opens one driver and runs
 * parsePage on the today page and then the tomorrow page, so both append to the same list in that
 * order. parsePage reads the two team names from a block. It then takes three prices from
 * getMatchOdds and over/under 2.5 prices from getOverUnderOdds, and picks an ArbResults
 * constructor by how many prices came back.
 */
package parser;

import java.util.ArrayList;
import java.util.List;

import object.ArbResults;
import object.Odds;
import object.ResultDTO;

import org.openqa.selenium.By;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class BWinParser extends ParserBase {
	
	/**
	 * Tag passed to every Odds and ArbResults built here.
	 */
	public static final String BOOKIE = "BWin";
	
	String url = "https://sports.bwin.se/sv/sports/fotboll-4/idag";
	String url2 = "https://sports.bwin.se/sv/sports/fotboll-4/imorgon";
	
	public List<ResultDTO> parseSoccerMatches() {
		List<ResultDTO> result = new ArrayList<>();

		ChromeDriver driver = getSeleniumDriver();
		
		try {
			WebDriverWait wait = getWaitDriver(driver);
		
			parsePage(result, driver, wait, url);
		
			parsePage(result, driver, wait, url2);
		
		} finally {
			// Quitting in finally ends the browser even when a page load or lookup throws; in that
			// case the exception propagates and no list is returned.
			driver.quit();
		}
		
		return result;
	}

	private void parsePage(List<ResultDTO> result, ChromeDriver driver, WebDriverWait wait, String url) {
		driver.get(url);
		
		// Waits for at least one event block, because findElements returns at once and would give
		// an empty list while the page is still rendering. A page that shows none adds nothing.
		try {
			// A TimeoutException here makes the page add nothing, and the method returns before
			// any lookup.
			wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[@class='calendar-event-info']"), 0));
		} catch (TimeoutException e) {
			System.out.println("No events found on " + url);
			return;
		}
		
		List<WebElement> matchDivs = driver.findElements(By.xpath("//div[@class='calendar-event-info']"));
		
		for(WebElement matchDiv: matchDivs) {
			List<WebElement> participants = matchDiv.findElements(By.xpath(".//div[@class='participant']"));
			// Blocks without exactly two participants are skipped; the log shows the first name
			// when there is one.
			if(participants.size() != 2) {
				System.out.println("Not correct number of participants " + participants.size() + (participants.size() > 0?" first is " + participants.get(0).getText():""));
				continue;
			}
			
			String homeTeam = participants.get(0).getText();
			String awayTeam = participants.get(1).getText();
		
			List<Odds> matchOdds = getMatchOdds(matchDiv);
			List<Odds> overUnderOdds = getOverUnderOdds(matchDiv);
		
			// getOverUnderOdds only ever returns zero or two entries. With 3 and 2 prices the
			// six-price constructor is used, and with 3 and 0 the five-price one. When group 1 is
			// missing, getMatchOdds returns 0 entries and the block is only logged.
			if(matchOdds.size() == 3 && overUnderOdds.size() == 2) {
				result.add(new ArbResults(homeTeam, awayTeam, 
					matchOdds.get(0).getOdds(), matchOdds.get(1).getOdds(),matchOdds.get(2).getOdds(),
					overUnderOdds.get(0).getOdds(), overUnderOdds.get(1).getOdds(), BOOKIE)
					);
				System.out.println("Added " + result.get(result.size() - 1) + " with 2.5 over under");
			}else if(matchOdds.size() == 3 && overUnderOdds.size() != 2){
				result.add(new ArbResults(homeTeam, awayTeam, 
						matchOdds.get(0).getOdds(), matchOdds.get(1).getOdds(),matchOdds.get(2).getOdds(),BOOKIE)
						);
				System.out.println("Added " + result.get(result.size() - 1) + " WITHOUT 2.5 over under");
			}else {
				System.out.println("Results not added for matchDiv " + matchDiv.toString());
			}
		}
	}

	/**
	 * Returns the first option group's three prices in page order, which the caller passes as
	 * home, draw and away. The list is empty when the group is absent or holds any count other
	 * than three.
	 */
	private List<Odds> getMatchOdds(WebElement matchDiv) {
		List<Odds> result = new ArrayList<>();
		if(checkIfElementExists(matchDiv, ".//ms-option-group[1]")) {
			WebElement oddsContainer = matchDiv.findElement(By.xpath(".//ms-option-group[1]"));
			List<WebElement> odds = oddsContainer.findElements(By.xpath(".//ms-font-resizer"));
			if(odds.size() == 3) {
				result.add(new Odds(BOOKIE, formatFloat(odds.get(0).getText())));
				result.add(new Odds(BOOKIE, formatFloat(odds.get(1).getText())));
				result.add(new Odds(BOOKIE, formatFloat(odds.get(2).getText())));
			}
		}
		return result;
	}
	
	/**
	 * The second group must hold exactly three texts: the goal line, then the over and under
	 * prices. Commas in the line become dots before formatFloat, so "2,5" becomes "2.5". Only a
	 * result equal to 2.5f yields the two Odds; a "3,5" line gives an empty list.
	 */
	private List<Odds> getOverUnderOdds(WebElement matchDiv){
		List<Odds> result = new ArrayList<>();
		if(checkIfElementExists(matchDiv, ".//ms-option-group[2]")) {
			WebElement oddsContainer = matchDiv.findElement(By.xpath(".//ms-option-group[2]"));
			List<WebElement> odds = oddsContainer.findElements(By.xpath(".//ms-font-resizer"));
			if(odds.size() == 3) {
				if(formatFloat(odds.get(0).getText().replace(",", ".")) == 2.5f) {
					result.add(new Odds(BOOKIE, formatFloat(odds.get(1).getText())));
					result.add(new Odds(BOOKIE, formatFloat(odds.get(2).getText())));
				}
			}
		}
		return result;
	}
}
