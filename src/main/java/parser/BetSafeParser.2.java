/*
 * Scrapes football odds from a live web page with a Selenium Chrome session and turns each event
 * row into a ResultDTO holding home and away names, three-way odds and over/under 2.5 odds.
 * seleniumPaseSoccerMatches drives the page: it opens the collapsed day sections, parses rows as
 * they appear, calls expandAllMatches once to open every "show more" list, then parses what is
 * left. parseMatch reads one row and appends to the shared result field, and that same list is
 * what the method returns. The field is not cleared here, so a second call on the same object
 * returns rows from both runs. The driver comes from getSeleniumDriver in ParserBase and is quit
 * in a finally block whether parsing succeeds or throws.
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

public class BetSafeParser extends ParserBase {
    /**
     * Filled only by parseMatch; returned by reference, not copied, so callers see later
     * additions.
     */
    List<ResultDTO> result = new ArrayList<>();

    /**
     * Expands the Live, today and tomorrow sections one by one and parses each row once. It then
     * expands every "show more" button and parses only the rows not seen before. The browser
     * session is ended before returning, also on a failure.
     */
    public List<ResultDTO> seleniumPaseSoccerMatches() {
        String url = "https://www.betsafe.com/sv/odds/fotboll";
        ChromeDriver driver = getSeleniumDriver();
        try {
            driver.manage().deleteAllCookies();
            driver.get(url);
            JavascriptExecutor js = driver;
            WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(30));
            // Blocks for up to 30 seconds until at least one event row is rendered; if none
            // appears, the TimeoutException passes to the caller after the finally block quits the
            // driver.
            wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), 0));
            List<WebElement> matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
            // Only headers whose class lacks 'expanded' are collected, so sections that are
            // already open are not clicked.
            List<WebElement> expandableDivs =
                    driver.findElements(By.xpath("//div[contains(@class, 'obg-m-events-master-detail-header') and not(contains(@class, 'expanded'))]"));
            // Rows already parsed are kept here. WebElement equality compares the element's
            // session reference, so a re-queried list still matches earlier entries for the same
            // DOM node.
            List<WebElement> handledDivs = new ArrayList<>();
            // Each header is tested against the three labels in turn. After a click, the wait
            // needs the row count to grow past the previous size: with 12 rows before the click it
            // waits for at least 13. A TimeoutException is not caught by the inner catch and ends
            // the whole run.
            for (WebElement element : expandableDivs) {
                try {
                    String xpath = ".//span[text()='Live']";
                    if (checkIfElementExists(element, xpath)) {
                        element.click();
                        wait.until(numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), matchDivs.size()));
                        matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
                        scrollElementIntoView(driver, element);
                    }
                    xpath = ".//span[text()='Kommande idag']";
                    if (checkIfElementExists(element, xpath)) {
                        scrollElementIntoViewCenter(driver, element);
                        element.click();
                        wait.until(numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), matchDivs.size()));
                        matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
                        scrollElementIntoView(driver, element);
                    }
                    xpath = ".//span[text()='Imorgon']";
                    // The pause comes before the tomorrow check; if the thread is interrupted, the
                    // catch below skips that check for this header.
                    Thread.sleep(200);
                    if (checkIfElementExists(element, xpath)) {
                        scrollElementIntoViewCenter(driver, element);
                        element.click();
                        wait.until(numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), matchDivs.size()));
                        matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));
                        scrollElementIntoView(driver, element);
                    }
                } catch (ElementNotFoundException | InterruptedException e) {
                    //do nothing
                }
                // Runs after every header, even one that matched no label, so rows from a newly
                // opened section are parsed right away. A row is marked handled even when
                // parseMatch returned early or hit a stale element.
                List<WebElement> newDivs =  matchDivs.stream().filter(div -> !handledDivs.contains(div)).toList();
                for (WebElement match : newDivs) {
                    parseMatch(driver, match);
                    handledDivs.add(match);
                }
            }

            //We get all buttons with Visa fler/visa färre
            expandAllMatches(driver,wait,matchDivs);
            //There should now be new matchdivs, we should only handle the new ones
            matchDivs = driver.findElements(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"));

            js.executeScript("window.stop();");
            // Rows parsed in this second pass are not added to handledDivs, so the printed handled
            // count covers only the section loop.
            List<WebElement> newDivs =  matchDivs.stream().filter(div -> !handledDivs.contains(div)).toList();
            for (WebElement match : newDivs) {
                scrollElementIntoViewCenter(driver, match);
                parseMatch(driver, match);
            }
            System.out.println("found " + matchDivs.size() + " matches handled " +handledDivs.size());
        } finally {
            driver.quit();
        }
        return result;
    }

    /**
     * Clicks each show-more/less button until its label contains "färre", scrolling the label into
     * view before every click. The loop has no click limit. If any button existed, it then waits
     * until the row count exceeds the size of the list passed in, which is the count before any
     * button was clicked.
     */
    private void expandAllMatches(ChromeDriver driver, WebDriverWait wait, List<WebElement> matchDivs) {
        List<WebElement> buttons = driver.findElements(By.xpath("//button[contains(@class,'obg-show-more-less-button')]"));
        for (WebElement button : buttons) {
            WebElement buttonLabel = button.findElement(By.xpath(".//span"));
            while (!buttonLabel.getText().contains("färre")) {
                //Scroll to the button before clicking it
                scrollElementIntoView(driver, buttonLabel);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt only prints the stack trace; the loop goes on clicking.
                    e.printStackTrace();
                }
                scrollElementIntoViewCenter(driver, buttonLabel);
                button.click();
                // The span is looked up again after each click so the loop condition reads the
                // current label text.
                buttonLabel = button.findElement(By.xpath(".//span"));
                scrollElementIntoViewCenter(driver, buttonLabel);
            }
        }
        // With no buttons no rows can be added, and the count wait would only time out.
        if (!buttons.isEmpty()) {
            wait.until(numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class,'obg-event-row-event-container')]"), matchDivs.size()));
        }
    }

    /**
     * Takes team names from the title attribute of the first two participant labels. For the 1X2
     * odds it uses the first market container whose header text is exactly "Matchresultat"; for
     * over/under it uses the first whose lower-cased, trimmed header contains "antal mål". Odds
     * that are not found stay -1. A StaleElementReferenceException anywhere drops the row without
     * adding anything.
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
            // The header is checked before it is read because findElement throws when nothing
            // matches; containers without a header count as false.
            Optional<WebElement> matchOddsContainer = oddsContainers.stream().filter(container ->
                    checkIfElementExists(container, ".//header/div/span") ? container.findElement(By.xpath(".//header/div/span")).getText().equals("Matchresultat") : FALSE).findFirst();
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
                // Each selection label must equal "över 2.5" or "under 2.5" after trimming, so
                // lines such as 1.5 or 3.5 are ignored; if the same label appears twice, the last
                // one wins. The odds span is found by going up two levels from the label.
                for (WebElement element : overUnderElements) {
                    WebElement oddsElement = element.findElement(By.xpath(".//..//..//span[@test-id='odds']"));
                    if (element.getText().trim().equals("över 2.5")) {
                        oddsOver25 = formatFloat(oddsElement.getText());
                    } else if (element.getText().trim().equals("under 2.5")) {
                        oddsUnder25 = formatFloat(oddsElement.getText());
                    }
                }
            }
            // The row is added even when every odds value is still -1, as long as two team names
            // were read.
            result.add(new ResultDTO(homeTeamName, awayTeamName, odds1, oddsX, odds2, oddsOver25, oddsUnder25));
            System.out.println(homeTeamName + "-" + awayTeamName + " odds (" + odds1 + "," + oddsX + "," + odds2 + ")");
        } catch (StaleElementReferenceException e) {
            //ignore this
        }
    }
}
