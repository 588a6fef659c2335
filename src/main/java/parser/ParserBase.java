package parser;

import java.time.Duration;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * What every parser shares: a local Chrome session, waits, element checks, scrolls and reading
 * odds from text.
 */
public class ParserBase {

	public ChromeDriver getSeleniumDriver() {
		ChromeOptions options = new ChromeOptions();
		options.addArguments("--no-sandbox");
		options.addArguments("--disable-dev-shm-usage");
		options.addArguments("window-size=1920,1080");
		return new ChromeDriver(options);
	}

	public WebDriverWait getWaitDriver(ChromeDriver driver) {
		return new WebDriverWait(driver, Duration.ofSeconds(30));
	}

	public boolean checkIfElementExists(SearchContext context, String xpath) {
		return !context.findElements(By.xpath(xpath)).isEmpty();
	}

	public void scrollElementIntoView(WebDriver driver, WebElement element) {
		((JavascriptExecutor) driver).executeScript("arguments[0].scrollIntoView(true);", element);
	}

	public void scrollElementIntoViewCenter(WebDriver driver, WebElement element) {
		((JavascriptExecutor) driver).executeScript("arguments[0].scrollIntoView({block: 'center'});", element);
	}

	public void scrollToTopOfPage(WebDriver driver) {
		((JavascriptExecutor) driver).executeScript("window.scrollTo(0, 0);");
	}

	/**
	 * The number in a cell's text, a decimal comma read as a point; -1 when it is no number.
	 */
	public float formatFloat(String text) {
		try {
			return Float.parseFloat(text.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
