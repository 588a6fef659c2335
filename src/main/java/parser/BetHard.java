/*
 * Collects 1X2 football odds from one betting site's daily match list with a Chrome driver.
 * seleniumParseMatches opens the page, clicks the football menu entry and the daily-list tab, and
 * waits for collapsible sections. It then calls parseMatches, which expands each section, reads
 * every card through parseMatch, and then switches once to the tomorrow header and calls itself
 * again. The tomorrowParsed field ends that recursion. Because it is never reset, a later call on
 * the same instance reads only the first list.
 */
package parser;

import java.util.ArrayList;
import java.util.List;

import object.ResultDTO;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class BetHard extends ParserBase{

	/**
	 * Set to true before the first recursive call, so parseMatches recurses at most once per
	 * instance.
	 */
	private boolean tomorrowParsed;
	
	public List<ResultDTO> seleniumParseMatches(){
		List<ResultDTO> result = new ArrayList<>();
		
		String url = "https://se-sports.bethard.com/sports/?langid=722&stoken=logout";

		ChromeDriver driver = getSeleniumDriver();
		
		try {
			WebDriverWait wait = getWaitDriver(driver);
		
			driver.get(url);
		
			// The side list must render before the football entry can be looked up.
			wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'sports-list-item-text')]"), 0));
		
			WebElement fotballSideMenu = driver.findElement(By.xpath("//div[@data-uat='sports-list-item-text-name' and text()='Fotboll']/.."));

			wait.until(ExpectedConditions.elementToBeClickable(By.xpath("//div[@data-uat='sports-list-item-text-name' and text()='Fotboll']/..")));
		
			fotballSideMenu.click();
		
			wait.until(ExpectedConditions.elementToBeClickable(By.xpath("//span[@data-uat='tab-switch-btn-text' and text()='Daglig matchlista']/../..")));
		
			WebElement dagligLista = driver.findElement(By.xpath("//span[@data-uat='tab-switch-btn-text' and text()='Daglig matchlista']/../.." ));

			dagligLista.click();
		
			// parseMatches reads index 0 without a size check, so at least one section must exist
			// before it is called.
			wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[@class='rj-instant-collapsible']"), 0));
		
			parseMatches(driver, wait, result);
		
		} finally {
			driver.quit();
		}
		
		return result;
	}

	/**
	 * Handles sections one at a time, taking the first unhandled one each round, and appends a
	 * ResultDTO for each card it can read.
	 */
	private void parseMatches(ChromeDriver driver, WebDriverWait wait, List<ResultDTO> result) {
		List<WebElement> expandableDivs = driver.findElements(By.xpath("//div[@class='rj-instant-collapsible']"));

		List<WebElement> handledDiv = new ArrayList<>();
		
		do {
			WebElement webElement = expandableDivs.get(0);
			
			scrollElementIntoViewCenter(driver, webElement);

			// Only a section whose data-collapsed is "true" is clicked. The card count from before
			// the click is the baseline, and the wait needs a higher count, so the section's cards
			// exist before they are read.
			if(webElement.getAttribute("data-collapsed").equals(Boolean.TRUE.toString())) {		
				int matchDivsBefore = driver.findElements(By.xpath("//div[@class='rj-ev-list__ev-card__inner']")).size();
				webElement.click();
				
				wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[@class='rj-ev-list__ev-card__inner']"), matchDivsBefore));
			}
			
			// The relative path keeps the lookup to cards inside this section.
			List<WebElement> matchDiv = webElement.findElements(By.xpath(".//div[@class='rj-ev-list__ev-card__inner']"));
			
			for(WebElement match : matchDiv) {
				parseMatch(match, result);
			}
			handledDiv.add(webElement);
			expandableDivs.remove(webElement);
			// The sections are re-read after each round, and the handled ones are removed by
			// equality. With sections A, B and C, after A the fresh list minus [A] is [B, C]; the
			// loop stops when nothing is left.
			expandableDivs = driver.findElements(By.xpath("//div[@class='rj-instant-collapsible']"));
			expandableDivs.removeAll(handledDiv);
			
		} while(expandableDivs.size() > 0);
		
		if(!tomorrowParsed) {
			tomorrowParsed = true;
			try {
				scrollToTopOfPage(driver);
				// The fixed pauses around the tomorrow switch come on top of the explicit wait.
				Thread.sleep(200);
				WebElement tomorrowHeader = driver.findElement(By.xpath("//div[text()='Imorgon']//../.."));
				tomorrowHeader.click();
				wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[@class='rj-instant-collapsible']"), 0));
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// tomorrowParsed is now true, so this call handles the tomorrow sections and does not
			// recurse further.
			parseMatches(driver, wait, result);
		}
	}

	/**
	 * Team names come from the first and second div of the name block. A card missing any of the
	 * three price spans adds nothing.
	 */
	private void parseMatch(WebElement match, List<ResultDTO> result) {

		WebElement participants = match.findElement(By.xpath(".//a/div[contains(@class,'name')]"));
		
		WebElement homeTeamSpan = participants.findElement(By.xpath(".//div[1]/span"));
		WebElement awayTeamSpan = participants.findElement(By.xpath(".//div[2]/span"));
		
		String homeTeamName = homeTeamSpan.getText();
		String awayTeamName = awayTeamSpan.getText();
		
		if(!checkIfElementExists(match, ".//button[1]//div[2]/span") || !checkIfElementExists(match, ".//button[2]//div[2]/span") || !checkIfElementExists(match, ".//button[3]//div[2]/span")) {
			return;
		}
		
		WebElement odds1Span = match.findElement(By.xpath(".//button[1]//div[2]/span"));		
		WebElement oddsXSpan = match.findElement(By.xpath(".//button[2]//div[2]/span"));
		WebElement odds2Span = match.findElement(By.xpath(".//button[3]//div[2]/span"));

		float odds1 = formatFloat(odds1Span.getText());
		float oddsX = formatFloat(oddsXSpan.getText());
		float odds2 = formatFloat(odds2Span.getText());	
		
		// Uses the five-argument ResultDTO, with no over/under values.
		result.add(new ResultDTO(homeTeamName, awayTeamName, odds1, oddsX, odds2));
	}
}
