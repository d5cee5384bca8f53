/*
 * Drives a Chrome browser through Web of Science to run one search, narrow it to a publication
 * year, put the year's hits on the Marked List and download them as Excel exports into the
 * configured folder. The constructor does all the work: it sets up downloads and logs in, then for
 * each year calls search, selectYear, startMain and goToSearchPage in that order, and finally
 * tearDown, also after a failure. startMain marks the records as one range, or in ranges of
 * 50000 when the count reaches start+49999. goAndPrepareMarked exports the list through export in
 * windows of 499 and then clears it. Pauses use Object.wait on this instance, and most are skipped
 * when the DEBUG setting is YES.
 */
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;

public class WoSCrawler {
    /**
     * Single browser session shared by every method; created in the constructor and ended by
     * tearDown.
     */
    private WebDriver driver;
    /**
     * URL of the search form, recorded by login.
     */
    private String searchPage;
    private String currentSearch;
    /**
     * First record number of the range that startMain puts on the Marked List.
     */
    private int start;

    /**
     * Initializes a new instance of {@link WoSCrawler}
     *
     * @param search Search Phrase
     * @param mode Search Mode
     * @param start the startIndex
     * @throws Exception Any Exception, e.g. a problem with the login, the crawling loop or the tearDown
     */
    public WoSCrawler(String search, SearchMode mode, int start) throws Exception {
        try {
            this.currentSearch = search;
            this.start = start;
            // The driver path must be set as a system property before the ChromeDriver is built
            // below.
            System.setProperty("webdriver.chrome.driver", Settings.PATHTOCROMEDRIVER.getContent());
            String downloadFilepath = Settings.PATHTOWOSFILES.getContent();
            Map<String, Object> preferences = new Hashtable<String, Object>();
            // Downloads go without a prompt into PATHTOWOSFILES, so each Excel export is saved
            // there.
            preferences.put("profile.default_content_settings.popups", 0);
            preferences.put("download.prompt_for_download", "false");
            preferences.put("download.default_directory", downloadFilepath);
            preferences.put("plugins.plugins_disabled", new String[]{
                    "Adobe Flash Player",
                    "Chrome PDF Viewer"});

            final ChromeOptions options = new ChromeOptions();
            options.setExperimentalOption("prefs", preferences);
            DesiredCapabilities capabilities = DesiredCapabilities.chrome();
            capabilities.setCapability("acceptSslCerts", false);
            // The prefs reach Chrome through this capability key.
            capabilities.setCapability("goog:chromeOptions", options);

            this.driver = new ChromeDriver(capabilities);
            // Login must come first, because the search methods expect the search form to be
            // loaded.
            this.login();

            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            thisYear=2019;
            int startYear = 2019;
            // Both bounds hold the same year here, so the body runs once.
            for (int i = startYear; i <= thisYear; i++) {
                System.out.println("[INFO] WOS Crawler, current Year: " + i);
                // The order matters: each step expects the page the previous one left, and
                // goToSearchPage returns to the form for the next year.
                this.search(mode);
                this.selectYear(i);
                this.startMain();
                this.goToSearchPage();
            }
        } catch (Exception e) {
            // Any failure is rethrown as a plain Exception with the original as its cause.
            throw new Exception(e);
        } finally {
            // The browser is quit after a failure too.
            if (this.driver != null) this.tearDown();
        }
    }

    /**
     * Turns the phrase into a query for the mode: RESEARCHAREA gives "SU=phrase", TOPIC gives "TS
     * = (phrase)", COMPLEX sends it unchanged and KEYWORD uses the basic search box; any other
     * mode searches nothing.
     */
    private void search(SearchMode mode) throws InterruptedException {
        switch (mode) {
            case KEYWORD:
                searchByTopic();
                break;
            case RESEARCHAREA:
                searchComplex("SU=" + currentSearch);
                break;
            case TOPIC:
                searchComplex("TS = (" + currentSearch + ")");
                break;
            case COMPLEX:
                searchComplex(currentSearch);
                break;
            default:
                break;
        }
    }

    /**
     * Waits 5 seconds, then follows the Back link so the next year's search starts from the form.
     */
    private synchronized void goToSearchPage() throws InterruptedException {
        wait(5000);
        driver.findElement(By.cssSelector("a[title*=Back]")).click();//Gotoback
    }

    private synchronized void searchByTopic() throws InterruptedException {
        WebElement searchBox = driver.findElement(By.id("value(input1)"));
        searchBox.sendKeys(currentSearch);
        searchBox.submit();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(5000);
        }
    }

    /**
     * Opens Advanced Search, replaces the query text, runs it, then clicks the hit count to open
     * the result list.
     */
    private synchronized void searchComplex(String search) throws InterruptedException {
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(6000);
        }
        driver.findElement(By.cssSelector("a[title*=Advanced]")).click();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(1000);
        }
        WebElement box = driver.findElement(By.cssSelector("textarea[class*=Adv_formBoxesSearch]"));
        // Clearing stops an earlier query from staying in the box on the next year's pass.
        box.clear();
        box.sendKeys(search);
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(500);
        }
        driver.findElement(By.id("search-button")).click();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(1000);
        }
        driver.findElement(By.id("hitCount")).click();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(5000);
        }
    }

    /**
     * Opens the PublicationYear filter, ticks the given year and applies it with Refine.
     */
    private synchronized void selectYear(int year) throws InterruptedException {
        wait(500);
        driver.findElement(By.cssSelector("a[id=PublicationYear]")).click();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(1000);
        }

        driver.findElement(By.cssSelector("input[value=PublicationYear_" + year + "]")).click();
        driver.findElement(By.cssSelector("button[title=Refine]")).click();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(1000);
        }
    }

    /**
     * Reads how many records the filtered result has and puts them on the Marked List, exporting
     * after each range. The helpers it calls use wait too, which needs this object's monitor, held
     * here because startMain is synchronized.
     */
    private synchronized void startMain() throws InterruptedException {
        wait(1000);
        // The page count may hold thousands separators, so "1,234" becomes 1234.
        int lastPage = Integer.parseInt(driver.findElement(By.id("pageCount.top")).getText().replace(",", ""));
        // The last page shows the highest record number, read next as maxCount.
        this.goToPage(lastPage);
        List<WebElement> list = driver.findElements(By.cssSelector("div[class=search-results-number-align"));
        int maxCount = Integer
                .parseInt(list.get(list.size() - 1).getText().replace(",", "").replace(".", ""));// 1.200.012;
        // into
        // 1200012
        driver.findElement(By.cssSelector("span[class*=onload-secondary-button")).click();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(1000);
        }
        driver.findElement(By.id("numberOfRecordsRange")).click();
        // With start 1, max is 50000; for maxCount 120000 the first range is 1 to 50000, for
        // maxCount 30000 the else branch marks 1 to 30000.
        int min = start;
        int max = start + 49999;
        if (!(maxCount < max)) {
            setToMarkedList(min, max);

            driver.findElement(By.cssSelector("button[class=onload-primary-button]")).click();
            if (!Settings.DEBUG.getContent().equals("YES")) {
                wait(30000);
            }
            goAndPrepareMarked();
            // Each further range runs from the record after the old max, 50000 at most, e.g.
            // 50001 to 100000 and 100001 to 120000.
            while (max < maxCount) {
                // Returns to the result list so the marking dialog can be opened again.
                goToResultsPage();
                min = max + 1;
                max = Math.min(max + 50000, maxCount);
                driver.findElement(By.cssSelector("span[class*=onload-secondary-button")).click();
                setToMarkedList(min, max);
                driver.findElement(By.cssSelector("button[class=onload-primary-button]")).click();
                if (!Settings.DEBUG.getContent().equals("YES")) {
                    wait(30000);
                }
                goAndPrepareMarked();
            }
        } else {
            max = maxCount;
            setToMarkedList(min, max);
            driver.findElement(By.cssSelector("button[class=onload-primary-button]")).click();
            if (!Settings.DEBUG.getContent().equals("YES")) {
                wait(30000);
            }
            this.goAndPrepareMarked();
        }
    }

    /**
     * Types the range bounds into the marking dialog.
     */
    private void setToMarkedList(int min, int max) throws InterruptedException {
        WebElement from = driver.findElement(By.id("markFrom"));
        WebElement to = driver.findElement(By.id("markTo"));
        from.clear();
        to.clear();
        from.sendKeys(String.valueOf(min));
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(500);
        }
        to.sendKeys(String.valueOf(max));
    }

    /**
     * Opens the Marked List, selects all fields, reads the total and exports it in windows of 499
     * records.
     */
    private void goAndPrepareMarked() throws InterruptedException {
        driver.findElement(By.cssSelector("a[title*=Marked")).click();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(1000);
        }
        driver.findElement(By.id("value(select_All)")).click();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(590);
        }
        driver.findElement(By.id("CONFERENCE_INFO_fields")).click();
        WebElement amount = driver.findElement(By.cssSelector("span[class=umlProdListText]"));
        String text = amount.getText();
        text = text.replace(" total records on the Marked List", "").replace(",", "");
        // "1,234 total records on the Marked List" becomes 1234.
        int amountInt = Integer.valueOf(text.trim());
        int min = 1;
        int max = 0;
        // Below 499 records a single export covers the whole list.
        if (amountInt < 499) {
            export(1, amountInt);
            this.clearMarkedList();
        } else {
            // For a total of 1200 this exports 1 to 499 and 500 to 998, stops once max is 998, and
            // leaves 999 to 1200 for the call below; for 500 it leaves record 500.
            while (max + 499 < amountInt) {
                if (!Settings.DEBUG.getContent().equals("YES")) {
                    wait(10000);
                }
                this.export(min, max + 499);


                min += 499;
                max += 499;

            }
            // The rest, from min up to the total, which may be a single record.
            if (min <= amountInt) {
                this.export(min, amountInt);
            }
            // Clearing the list is needed so the next range's count holds only new records.
            this.clearMarkedList();

        }
    }

    private void clearMarkedList() throws InterruptedException {
        wait(500);
        driver.findElement(By.cssSelector("button[class*=snowplow-wos-markedlist-clear-click")).click();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(500);
        }
        // Clearing asks for a JavaScript confirm, which must be accepted.
        driver.switchTo().alert().accept();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(500);
        }
    }

    /**
     * Follows the Results link back to the result list.
     */
    private void goToResultsPage() throws InterruptedException {
        driver.findElement(By.cssSelector("a[title*=Results]")).click();
        wait(500);
    }

    /**
     * Sets the record range on the export form and saves it as an Excel file.
     */
    private void export(int start, int end) throws InterruptedException {
        WebElement from = driver.findElement(By.id("markFrom"));
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(1516);
        }
        from.clear();
        WebElement to = driver.findElement(By.id("markTo"));
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(1516);
        }
        to.clear();
        WebElement amount = driver.findElement(By.cssSelector("span[class=umlProdListText]"));
        String text = amount.getText();
        text = text.replace(" total records on the Marked List", "").replace(",", "");
        int amountInt = Integer.valueOf(text.trim());
        // Caps end at the list size counted from start: start 1, 300 records and end 499 give end
        // 300.
        if (start + amountInt < end) {

            end = (start + amountInt) - 1;
        }
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(516);
        }
        from.sendKeys(String.valueOf(start));
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(512);
        }
        to.sendKeys(String.valueOf(end));
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(516);
        }
        driver.findElement(By.id("record_select_type_range")).click();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(1056);
        }
        // Handles two page layouts: an export type menu holding an Excel entry, or a plain Excel
        // button.
        if (driver.findElements(By.id("exportTypeName")).size() != 0) {
            driver.findElement(By.id("exportTypeName")).click();
            if (!Settings.DEBUG.getContent().equals("YES")) {
                wait(1056);
            }
            if (driver.findElement(By.cssSelector("a[name*=Excel")).isEnabled()) {
                try {
                    // Any exception from this click is ignored, so the save step still runs.
                    driver.findElement(By.cssSelector("a[name*=Excel")).click();
                } catch (Exception e) {
                }
            }
        } else {
            driver.findElement(By.cssSelector("button[title*=Excel]")).click();
        }
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(981);
        }

        driver.findElement(By.cssSelector("button[name=saveToExcel")).click();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            // Waits between 20 and 30 seconds for the download before the next step.
            wait(20000 + (int) (Math.random()*10000));
        }
    }

    /**
     * After the search is done, the driver will be closed and the search page too
     */
    public void tearDown() {
        if (driver != null)
            driver.close();
        driver.quit();
    }

    /**
     * Function to login the search to the web of science
     * @throws InterruptedException Exception the thread may have been interrupted
     */
    public synchronized void login() throws InterruptedException {
        this.driver.navigate().to(Settings.WOSURL.getContent());
        // Any page title but the sign-in one means a session exists; the URL is kept and login
        // ends.
        if (!driver.getTitle().equals("Web of Science - Please Sign In to Access Web of Science")) {
            this.searchPage = driver.getCurrentUrl();
            return;
        }
        WebElement box = driver.findElement(By.name("username"));
        box.sendKeys(Settings.USERNAME.getContent());
        box = driver.findElement(By.name("password"));
        box.sendKeys(Settings.PASSWORD.getContent());
        List<WebElement> list = driver.findElements(By.cssSelector("a[class=no-focus-style]"));
        wait(1000);
        // Clicked after both credentials are typed.
        list.get(0).click();
        if (driver.getTitle() == "Web of Science - SIGN IN") {

        }
        // Takes up the offer to start a new session, shown only when an earlier session exists,
        // before the form URL is recorded.
        list = driver.findElements(By.linkText("continue and establish a new session"));
        if (list.size() != 0) {
            list.get(0).click();
        }
        wait(1000);

        this.searchPage = driver.getCurrentUrl();

    }

    /**
     * Opens the first select2 dropdown and picks its first option.
     */
    private void setAllDatabases() throws InterruptedException {
        List<WebElement> buttons = driver.findElements(By.cssSelector("span[class=select2-selection__arrow]"));
        buttons.get(0).click();
        WebElement button = driver.findElement(By.cssSelector("li[class=select2-results__option]"));
        button.click();
        if (!Settings.DEBUG.getContent().equals("YES")) {
            wait(1000);
        }
    }

    /**
     * Types the page number into the page field and submits it to go to that page.
     */
    private void goToPage(int page) throws InterruptedException {
        WebElement currentPage = driver.findElement(By.name("page"));
        currentPage.clear();
        currentPage.sendKeys(Integer.toString(page));
        wait(530);
        currentPage.submit();
    }
}
