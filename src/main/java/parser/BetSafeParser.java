/*
 * Collects football 1X2 and over/under 2.5 odds from one betting site's odds page with a Chrome
 * driver. seleniumPaseSoccerMatches loads the page with cookies cleared and walks the collapsed
 * section headers, clicking those labelled live, today or tomorrow. After each click it waits for
 * the row count to grow and parses rows not yet in handledDivs. expandAllMatches then presses
 * every show-more button, and a last pass parses rows still unhandled. parseMatch appends to the
 * result field, which is never cleared, so a second run on one instance also returns the earlier
 * entries.
 */
package parser;

import com.gargoylesoftware.htmlunit.ElementNotFoundException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import object.ResultDTO;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class BetSafeParser extends ParserBase{

	/**
	 * Shared by parseMatch and returned as-is by seleniumPaseSoccerMatches.
	 */
	List<ResultDTO> result = new ArrayList<>();
	
	public List<ResultDTO> seleniumPaseSoccerMatches() {
		String url = "https://www.betsafe.com/sv/odds/fotboll";

		ChromeDriver driver = getSeleniumDriver();

		try {
			driver.manage().deleteAllCookies();
		
			driver.get(url);
		
			JavascriptExecutor js = driver;
		    // This parser builds its own 30-second wait instead of calling getWaitDriver.
		    WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(30));
		
		    wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), 0));

		    List<WebElement> matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
		
		    // Only headers whose class lacks "expanded" are gathered; each one is handled once in
		    // the loop below.
		    List<WebElement> expandableDivs = driver.findElements(By.xpath("//div[contains(@class, 'obg-m-events-master-detail-header') and not(contains(@class, 'expanded'))]"));
		
			List<WebElement> handledDivs = new ArrayList<>();

			for(WebElement element : expandableDivs) {
				try {
					String xpath = ".//span[text()='Live']";
					if(checkIfElementExists(element, xpath)) {
						element.click();
						// The wait needs more rows than the last count, and the refresh raises
						// that baseline for the next click. For example, 20 rows before a click
						// means waiting for 21 or more, and re-reading might give 35.
						wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), matchDivs.size()));
						matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
						scrollElementIntoView(driver, element);
					}
				
					xpath = ".//span[text()='Kommande idag']";

					if(checkIfElementExists(element, xpath)) {
						scrollElementIntoViewCenter(driver, element);
					
						element.click();
						wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), matchDivs.size()));
						matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
						scrollElementIntoView(driver, element);
					}
					xpath = ".//span[text()='Imorgon']";

					Thread.sleep(200);

					if(checkIfElementExists(element, xpath)) {
						scrollElementIntoViewCenter(driver, element);
					
						element.click();
					
						wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), matchDivs.size()));
						matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
						scrollElementIntoView(driver, element);
					}
				}catch(ElementNotFoundException | InterruptedException ee) {}

				// A row is new if no element in handledDivs equals it, so a row seen under an
				// earlier header is not parsed again.
				List<WebElement> newDivs = matchDivs.stream().filter(p -> !handledDivs.contains(p)).toList();
				for(WebElement match : newDivs) {
					parseMatch(driver, match);
					handledDivs.add(match);
				}
			}
		
			// matchDivs still holds the count from before expansion, which is the baseline
			// expandAllMatches waits against.
			expandAllMatches(driver, wait, matchDivs);
			matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));

			// Stops any page loading still under way before the last pass reads rows.
			js.executeScript("window.stop();");		

			// Rows parsed here are not added to handledDivs, so the logged handled count leaves
			// them out.
			List<WebElement> newDivs = matchDivs.stream().filter(p -> !handledDivs.contains(p)).toList();
			for(WebElement match : newDivs) {
				scrollElementIntoViewCenter(driver, match);
				parseMatch(driver, match);
			}
		
			System.out.println("found " + matchDivs.size() + " matches handled " + handledDivs.size());
		} finally {
			driver.quit();
		}
		
		return result;
	}

	/**
	 * Clicks each show-more button until its label contains "färre". The label span is found again
	 * after every click, since a click can replace it.
	 */
	private void expandAllMatches(ChromeDriver driver, WebDriverWait wait, List<WebElement> matchDivs) {
		List<WebElement> buttons = driver.findElements(By.xpath("//button[contains(@class,'obg-show-more-less-button')]"));
		// keep clicking "show more" until the button offers "show fewer"
		for(WebElement button : buttons) {
			WebElement buttonLabel = button.findElement(By.xpath(".//span"));
			while(!buttonLabel.getText().contains("färre")) {
				scrollElementIntoView(driver, buttonLabel);
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				scrollElementIntoViewCenter(driver, buttonLabel);
				button.click();
				buttonLabel = button.findElement(By.xpath(".//span"));
				scrollElementIntoViewCenter(driver, buttonLabel);
			}
		}

		// With no buttons the row count would not grow, so waiting would only time out.
		if(!buttons.isEmpty()) {
			wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), matchDivs.size()));
		}
	}

	/**
	 * Adds one ResultDTO per readable row, using -1 for any price that is not found.
	 */
	private void parseMatch(ChromeDriver driver, WebElement match) {
		try {
			List<WebElement> participants = match.findElements(By.xpath(".//div[@class='obg-event-info-participant-label ng-star-inserted']"));
			// A row with fewer than two participant labels adds no result.
			if(participants.size() < 2) {
				return;
			}
			String homeTeamName = participants.get(0).getAttribute("title");
			String awayTeamName = participants.get(1).getAttribute("title");
			//Get current odds for match
			List<WebElement> oddsContainers = match.findElements(By.xpath(".//obg-event-row-market-container"));
			// The match-result market is the first container whose header span reads exactly
			// "Matchresultat"; containers without a header span are passed over.
			Optional<WebElement> matchOddsContainer = oddsContainers.stream().filter(p -> checkIfElementExists(p, ".//header/div/span") && p.findElement(By.xpath(".//header/div/span")).getText().equals("Matchresultat")).findFirst();

			float odds1 = -1;
			float oddsX = -1;
			float odds2 = -1;

			if(matchOddsContainer.isPresent()) {
				// The first three odds in the match-result market are taken in 1, X, 2 order; with
				// fewer than three, all stay -1.
				List<WebElement> oddsValueContainers = matchOddsContainer.get().findElements(By.xpath(".//section//span[@test-id='odds']"));
				if(oddsValueContainers.size() >= 3) {
					odds1 = formatFloat(oddsValueContainers.get(0).getText());
					oddsX = formatFloat(oddsValueContainers.get(1).getText());
					odds2 = formatFloat(oddsValueContainers.get(2).getText());
				}
			}
			
			//get over/under
			float oddsOver25 = -1;
			float oddsUnder25 = -1;
			// The goals market is matched on header text that contains "antal mål" after
			// lowercasing and trimming.
			Optional<WebElement> numberOfGoalsContainer = oddsContainers.stream().filter(p -> checkIfElementExists(p, ".//header/div/span") ? p.findElement(By.xpath(".//header/div/span")).getText().toLowerCase().trim().contains("antal mål") : false).findFirst();

			if(numberOfGoalsContainer.isPresent()) {
				List<WebElement> overUnderElements = numberOfGoalsContainer.get().findElements(By.xpath(".//section//span[contains(@class, 'obg-selection-content-label')]"));
				
				// Each price is found two levels above its label. Only labels that are exactly
				// "över 2.5" or "under 2.5" after trimming set a value, and other goal lines are
				// ignored.
				for(WebElement element : overUnderElements) {
					WebElement oddsElement = element.findElement(By.xpath(".//..//..//span[@test-id='odds']"));
					if(element.getText().trim().equals("över 2.5")) {
						oddsOver25 = formatFloat(oddsElement.getText());
					}else if(element.getText().trim().equals("under 2.5")) {
						oddsUnder25 = formatFloat(oddsElement.getText());
					}
				}
			}
			
			// A row is added even when every price is still -1, as long as it had two
			// participants.
			result.add(new ResultDTO(homeTeamName, awayTeamName, odds1, oddsX, odds2, oddsOver25, oddsUnder25));
			System.out.println(homeTeamName + "-" + awayTeamName + " odds (" + odds1 + "," + oddsX + "," + odds2 + ")");
		}catch(StaleElementReferenceException sere) {}
	}
}
