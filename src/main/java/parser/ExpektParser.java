/*
 * Reads football odds from a betting page through a Selenium Chrome session. It opens collapsed
 * "Imorgon" sections and collapsed bet-offer groups, then turns each event into a ResultDTO with
 * team names, three-way odds and over/under 2.5 odds. seleniumParseSoccerMatches does this inline
 * and builds a list local to the call, which shadows the result field. get and getJSON read a JSON
 * feed over HTTP with Jackson and print its first element. getSoccerMatches fetches the same page
 * with HtmlUnit and prints its text.
 */
package parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import object.ResultDTO;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class ExpektParser extends ParserBase {
    List<ResultDTO> result = new ArrayList<>();

    /**
     * Jackson reads and parses the whole response body into a tree; network and parse errors reach
     * the caller as the declared Exception.
     */
    public static JsonNode get(URL url) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(url);
    }

    public List<ResultDTO> seleniumParseSoccerMatches() {
        List<ResultDTO> result = new ArrayList<>();
        String url = "https://www.expekt.se/sv-se/sports#filter/football";
        ChromeDriver driver = getSeleniumDriver();

        try {
            driver.get(url);
            JavascriptExecutor js = driver;
            WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(30));
            // Waits up to 30 seconds for the first bet-offer label group; on timeout the exception
            // leaves the method after the driver is quit.
            wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//div[contains(@class, 'KambiBC-betoffer-labels')]"), 0));
            List<WebElement> headers = driver.findElements(By.xpath("//div[contains(@class,'CollapsibleContainer__CollapsibleWrapper') and not(contains(@class, 'expanded'))]"));
            // Every collapsed section header is scrolled to, but only the ones whose title
            // contains "Imorgon" are clicked; other collapsed sections stay closed.
            for (WebElement header : headers) {
                WebElement title = header.findElement(By.xpath(".//div[contains(@class,'CollapsibleContainer__Title')]"));
                //Scroll the header into view before reading and clicking it
                scrollElementIntoViewCenter(driver, header);
                if(title.getText().contains("Imorgon")){
                    header.click();
                    scrollElementIntoViewCenter(driver, title);
                }
            }
            List<WebElement> expandableDivs = driver.findElements(By.xpath("//div[contains(@class, 'KambiBC-betoffer-labels')]"));
            // The earlier wait saw at least one such group, so get(0) has an element to scroll to
            // unless the page removed it since.
            scrollElementIntoViewCenter(driver,expandableDivs.get(0));
            for (WebElement element : expandableDivs) {
                // A group counts as collapsed when no ul follows it as a sibling, and only those
                // are clicked.
                if (!checkIfElementExists(element, ".//following-sibling::ul")) {
                    scrollElementIntoViewCenter(driver, element);
                    element.click();
                }
            }
            //Vänta på att alla nya listor har laddats
            wait.until(ExpectedConditions.numberOfElementsToBeMoreThan(By.xpath("//ul[contains(@class, 'KambiBC-list-view__column KambiBC-list-view__event-list')]"), expandableDivs.size() - 3));
            driver.findElements(By.xpath("//ul[contains(@class, 'KambiBC-list-view__column KambiBC-list-view__event-list')]"));

            // @class must match the whole attribute exactly, so event wrappers that carry any
            // extra class are not picked up.
            List<WebElement> matches = driver.findElements(By.xpath("//div[@class='KambiBC-event-item__event-wrapper']"));
            for (WebElement element : matches) {
                List<WebElement> participants = element.findElements(By.xpath(".//div[@class='KambiBC-event-participants__name']"));
                // Only events with exactly two participant names are read; others add no result.
                if (participants.size() != 2) continue;
                String homeTeamName = participants.get(0).getText();
                String awayTeamName = participants.get(1).getText();
                // Events without the three-column offer list are skipped and add no result.
                if (!checkIfElementExists(element, ".//div[@class='KambiBC-list-view__column KambiBC-bet-offers-list__column KambiBC-bet-offers-list__column--num-3']"))
                    continue;
                WebElement oddsContainer = element.findElement(By.xpath(".//div[@class='KambiBC-list-view__column KambiBC-bet-offers-list__column KambiBC-bet-offers-list__column--num-3']"));
                List<WebElement> odds = oddsContainer.findElements(By.xpath(".//div[@class='OutcomeButton__Odds-sc-lxwzc0-6 iYOCD']"));
                int od = 0;
                float odds1 = -1;
                float oddsX = -1;
                float odds2 = -1;
                // od tracks position, so the first three odds become home, draw and away and any
                // further ones are ignored. With fewer than three, the rest stay -1. Float.valueOf
                // throws NumberFormatException on text it cannot parse, and nothing here catches
                // it.
                for (WebElement o : odds) {
                    if (od == 0) {
                        odds1 = Float.valueOf(o.getText());
                    } else if (od == 1) {
                        oddsX = Float.valueOf(o.getText());
                    } else if (od == 2) {
                        odds2 = Float.valueOf(o.getText());
                    }
                    od++;
                }

                float oddsOver25 = -1;
                float oddsUnder25 = -1;
                // The two-column list holds a pair of buttons. In each button, the first inner div
                // has the label text and the line value, and the second has the odds.
                if (checkIfElementExists(element, ".//div[@class='KambiBC-list-view__column KambiBC-bet-offers-list__column KambiBC-bet-offers-list__column--num-2']")) {
                    WebElement overUnderContainer = element.findElement(By.xpath(".//div[@class='KambiBC-list-view__column KambiBC-bet-offers-list__column KambiBC-bet-offers-list__column--num-2']"));
                    // Presence is checked on the first button's label path only; the six lookups
                    // below also need the second button.
                    if (checkIfElementExists(overUnderContainer, ".//div//div//button[1]//div//div[1]//div[1]")) {
                        WebElement overUnderText1 = overUnderContainer.findElement(By.xpath(".//div//div//button[1]//div//div[1]//div[1]"));
                        WebElement overUnderText2 = overUnderContainer.findElement(By.xpath(".//div//div//button[2]//div//div[1]//div[1]"));
                        WebElement overUnderSiffra1 = overUnderContainer.findElement(By.xpath(".//div//div//button[1]//div//div[1]//div[2]"));
                        WebElement overUnderSiffra2 = overUnderContainer.findElement(By.xpath(".//div//div//button[2]//div//div[1]//div[2]"));
                        WebElement overUnderOdds1 = overUnderContainer.findElement(By.xpath(".//div//div//button[1]//div//div[2]//div[2]"));
                        WebElement overUnderOdds2 = overUnderContainer.findElement(By.xpath(".//div//div//button[2]//div//div[2]//div[2]"));

                        // Each button is matched on its own, by label and by a line that parses to
                        // exactly 2.5. 2.5 is exact as a float, so the == test holds for that
                        // text. A pair labelled "Över"/"Under" fills both values in either order,
                        // while a 3.5 line leaves both at -1.
                        if (overUnderText1.getText().toLowerCase().equals("över") && formatFloat(overUnderSiffra1.getText()) == 2.5) {
                            oddsOver25 = formatFloat(overUnderOdds1.getText());
                        } else if (overUnderText1.getText().toLowerCase().equals("under") && formatFloat(overUnderSiffra1.getText()) == 2.5) {
                            oddsUnder25 = formatFloat(overUnderOdds1.getText());
                        }
                        if (overUnderText2.getText().toLowerCase().equals("över") && formatFloat(overUnderSiffra2.getText()) == 2.5) {
                            oddsOver25 = formatFloat(overUnderOdds2.getText());
                        } else if (overUnderText2.getText().toLowerCase().equals("under") && formatFloat(overUnderSiffra2.getText()) == 2.5) {
                            oddsUnder25 = formatFloat(overUnderOdds2.getText());
                        }
                    }
                }
                // Added even when no odds were found, as long as the two names and the
                // three-column list exist.
                result.add(new ResultDTO(homeTeamName, awayTeamName, odds1, oddsX, odds2, oddsOver25, oddsUnder25));
                System.out.println(homeTeamName + "-" + awayTeamName + " (" + odds1 + "," + oddsX + "," + odds2 + ")");
            }

        } finally {
            driver.quit();
        }
        return result;
    }

    /**
     * Fetches the JSON feed and prints only its first top-level element. On an empty node, next()
     * throws NoSuchElementException; that exception and any fetch or parse error are caught and
     * printed, not rethrown.
     */
    public void getJSON() {
        try {
            URL url = new URL("https://eu-offering.kambicdn.org/offering/v2018/expektse/listView/football.json?lang=sv_SE&market=SE");
            System.out.println("Getting url");
            JsonNode node = get(url);
            System.out.println("Got URL");
            System.out.println(node.elements().next());
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Loads the page with HtmlUnit with CSS and JavaScript turned off. The page is requested
     * twice, and only the second response is printed as normalized text between two timestamps.
     * HTTP status and IO errors are printed, not rethrown.
     */
    private void getSoccerMatches() {
        String url = "https://www.expekt.se/sv-se/sports#filter/football";
        WebClient webClient = new WebClient();
        webClient.getOptions().setCssEnabled(false);
        webClient.getOptions().setJavaScriptEnabled(false);
        webClient.getOptions().setThrowExceptionOnScriptError(false);
        // Turns off all HtmlUnit logging for the rest of the process, not just this call.
        Logger.getLogger("com.gargoylesoftware").setLevel(Level.OFF);
        try {
            System.out.println("Starting to Get page with wait 20 seconds " + LocalDateTime.now());
            webClient.waitForBackgroundJavaScript(3000);
            HtmlPage page = webClient.getPage(url);
            page = webClient.getPage(url);

            System.out.println(page.asNormalizedText());
            page.getWebResponse();

            System.out.println("Done waiting " + LocalDateTime.now());
        } catch (FailingHttpStatusCodeException | IOException e) {
            e.printStackTrace();
        }
    }
}
