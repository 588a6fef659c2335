/*
 * Scrapes football odds from a page that uses the obg event-row markup, driving a Selenium Chrome
 * session. parseSoccerMatches first opens the collapsed Live, "Kommande idag" and "Imorgon"
 * section headers, then calls expandAllMatches to open every "show more" list. Only after that
 * does it parse each row once from a single final list. parseMatch turns one row into a ResultDTO
 * and appends it to the parsedMatches field, which is returned as is and not cleared here, so
 * repeated calls add to it. The driver comes from getSeleniumDriver in ParserBase and is quit in a
 * finally block.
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

import static java.lang.Boolean.FALSE;
import static org.openqa.selenium.support.ui.ExpectedConditions.numberOfElementsToBeMoreThan;

public class NordicBetParser extends ParserBase {
    List<ResultDTO> parsedMatches = new ArrayList<>();

    /**
     * Parsing is left until every section and list is expanded, so the section loop only clicks
     * and re-counts rows.
     */
    public List<ResultDTO> parseSoccerMatches() {
        String url = "https://d-cf.ndbplayground.net/stc--187551415/stc--187551415/fotboll";
        ChromeDriver driver = getSeleniumDriver();
        try {
            driver.manage().deleteAllCookies();
            driver.get(url);
            JavascriptExecutor js = driver;
            WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(30));
            // Waits up to 30 seconds for the first event row; on timeout the exception leaves the
            // method after the driver is quit.
            wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), 0));
            List<WebElement> matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
            List<WebElement> expandableDivs =
                    driver.findElements(By.xpath("//div[contains(@class, 'obg-m-events-master-detail-header') and not(contains(@class, 'expanded'))]"));
            // For each collapsed header that matches a label, the code clicks it, waits for the
            // row count to pass the previous size, pauses 200 ms, then re-reads the rows. With 20
            // rows before a click it waits for at least 21. A TimeoutException is not caught and
            // ends the run.
            for(WebElement element : expandableDivs){
                try {
                    String xpath = ".//span[text()='Live']";
                    if(checkIfElementExists(element, xpath)){
                        element.click();
                        wait.until(numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), matchDivs.size()));
                        Thread.sleep(200);
                        matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
                        scrollElementIntoView(driver,element);
                    }
                    xpath = ".//span[text()='Kommande idag']";
                    if(checkIfElementExists(element, xpath)){
                        element.click();
                        wait.until(numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), matchDivs.size()));
                        Thread.sleep(200);
                        matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
                        scrollElementIntoView(driver,element);
                    }
                    xpath = ".//span[text()='Imorgon']";
                    if(checkIfElementExists(element, xpath)){
                        element.click();
                        wait.until(numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), matchDivs.size()));
                        Thread.sleep(200);
                        matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
                        scrollElementIntoView(driver,element);
                    }
                } catch (ElementNotFoundException | InterruptedException e) {
                    //do nothing
                }

            }
            //We get all buttons with Visa fler/visa färre
            expandAllMatches(driver,wait,matchDivs);

            // Fetched again so that rows revealed by the show-more buttons are included.
            matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
            js.executeScript("window.stop();");
            // Every row on the page is scrolled to the center and parsed here, so the printed
            // count also includes rows that parseMatch skipped.
            for (WebElement match : matchDivs) {
                scrollElementIntoViewCenter(driver, match);
                parseMatch(driver, match);
            }
            System.out.println("found " + matchDivs.size() + " matches");
        } finally {
            driver.quit();
        }
        return parsedMatches;
    }

    /**
     * Clicks each show-more/less button without scrolling to it first and pauses 200 ms after
     * every click. If any button existed, it then waits once for the row count to pass the size of
     * the list it was given.
     */
    private void expandAllMatches(ChromeDriver driver, WebDriverWait wait, List<WebElement> matchDivs) {
        List<WebElement> buttons = driver.findElements(By.xpath("//button[contains(@class,'obg-show-more-less-button')]"));
        for(WebElement button : buttons){
            WebElement buttonLabel = button.findElement(By.xpath(".//span"));
            // The loop ends only when the label contains "färre" (Visa färre). It keeps clicking
            // while the label shows anything else, and never stops if that text does not appear.
            while(!buttonLabel.getText().contains("färre")){
                button.click();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt only prints the stack trace; the loop keeps clicking.
                    e.printStackTrace();
                }
                // The span is looked up again so the loop condition reads the label as it is after
                // the click.
                buttonLabel = button.findElement(By.xpath(".//span"));
            }
        }
        // With no buttons, no rows were added and the count wait would only time out.
        if(buttons.size() > 0){
            wait.until(numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"),matchDivs.size()));
        }
    }

    /**
     * Team names come from the title attribute of the first two participant labels. The 1X2 odds
     * come from the first market whose header is exactly "Matchresultat", and the over/under odds
     * from the first whose lower-cased, trimmed header contains "antal mål". Values not found stay
     * -1, and a stale element anywhere drops the row silently.
     */
    private void parseMatch(ChromeDriver driver, WebElement match) {
        try {
            List<WebElement> participants = match.findElements(By.xpath(".//div[@class='obg-event-info-participant-label ng-star-inserted']"));
            // The row needs at least two participant labels; with fewer it adds no result.
            if (participants.size() < 2) {
                return;
            }
            String homeTeamName = participants.get(0).getAttribute("title");
            String awayTeamName = participants.get(1).getAttribute("title");

            List<WebElement> oddsContainers = match.findElements(By.xpath(".//obg-event-row-market-container"));
            Optional<WebElement> matchOddsContainer = oddsContainers.stream().filter(container -> checkIfElementExists(container, ".//header//div//span") ? container.findElement(By.xpath(".//header/div/span")).getText().equals("Matchresultat") : FALSE).findFirst();
            float odds1 = -1;
            float oddsX = -1;
            float odds2 = -1;
            if (matchOddsContainer.isPresent()) {
                List<WebElement> oddsValueContainers = matchOddsContainer.get().findElements(By.xpath(".//section//span[@test-id='odds']"));
                // When all three odds are present, they are taken in order as home, draw and away;
                // with fewer, all three stay -1.
                if (oddsValueContainers.size() >= 3) {
                    odds1 = formatFloat(oddsValueContainers.get(0).getText());
                    oddsX = formatFloat(oddsValueContainers.get(1).getText());
                    odds2 = formatFloat(oddsValueContainers.get(2).getText());
                }
            }
            float oddsOver25 = -1;
            float oddsUnder25 = -1;
            Optional<WebElement> numberOfGoalsContainer = oddsContainers.stream().filter(container ->
                    (checkIfElementExists(container, ".//header/div/span")) ? container.findElement(By.xpath(".//header/div/span")).getText().toLowerCase().trim().contains("antal mål") : FALSE).findFirst();
            if (numberOfGoalsContainer.isPresent()) {
                List<WebElement> overUnderElements = numberOfGoalsContainer.get().findElements(By.xpath(".//section//span[contains(@class, 'obg-selection-content-label')]"));
                // Only labels equal to "över 2.5" or "under 2.5" after trimming are used, so other
                // goal lines are ignored; the odds span is found two levels above the label, and a
                // later duplicate label overwrites an earlier one.
                for (WebElement element : overUnderElements) {
                    WebElement oddsElement = element.findElement(By.xpath(".//..//..//span[@test-id='odds']"));
                    if (element.getText().trim().equals("över 2.5")) {
                        oddsOver25 = formatFloat(oddsElement.getText());
                    } else if (element.getText().trim().equals("under 2.5")) {
                        oddsUnder25 = formatFloat(oddsElement.getText());
                    }
                }
            }
            // The row is added even when all five odds are still -1, as long as two team names
            // were read.
            parsedMatches.add(new ResultDTO(homeTeamName, awayTeamName, odds1, oddsX, odds2, oddsOver25, oddsUnder25));
            System.out.println(homeTeamName + "-" + awayTeamName + " odds (" + odds1 + "," + oddsX + "," + odds2 + ") overUnder: " + oddsOver25 + "/" + oddsUnder25);
        } catch (StaleElementReferenceException e) {
            //ignore this
        }
    }
}
