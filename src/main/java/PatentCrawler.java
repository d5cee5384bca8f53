/*
 * Drives Chrome through Selenium over the bulk full-text patent grant pages of the patent office,
 * one year at a time. On each page it clicks every zip link, then moves the downloaded zips into a
 * subfolder named for that year. The constructor does all the work: it sets up the driver and its
 * download folder, opens the first year's page, then loops download, move and advance, and quits
 * the browser at the end. The loop stops after the end year or the current calendar year,
 * whichever comes first. A year's files are moved once no download is left unfinished.
 * currentYear is the shared cursor that goToNextYear advances and builds each page address from.
 */
import java.io.File;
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

/**
 * PatentCrawler for downloading all Patents from the provided url from USPTO
 * <p>
 * The Chrome-Driver will be used to download the patents. The downloaded
 * files of each year will be moved to the corresponding folder.
 */
public class PatentCrawler {

    int currentYear;
    private WebDriver driver;

    /**
     * Fires up the PatentCrawler and starts to download all patents
     *
     * @param startYear the year, the PatentCrawler should start to download patents
     * @param endYear   the year, the PatentCrawler should stop downloading patents (from that year)
     */
    public PatentCrawler(int startYear, int endYear) {
        // Start years before 1976 are raised to 1976; for example, 1970 starts at 1976.
        if (startYear < 1976) {
            currentYear = 1976;
        } else {
            currentYear = startYear;
        }
        this.setUpDownloadFolder();
        try {
            driver.navigate().to(Settings.USPTOURL.getContent() + currentYear + "/");
            int todaysYear = Calendar.getInstance().get(Calendar.YEAR);
            if (endYear < todaysYear) todaysYear = endYear;
            // Both ends are inclusive; for example, start 2000 and end 2002 fetch three years.
            while (currentYear <= todaysYear) {
                this.downloadYear();
                // Moving must come after this year's downloads and before the next year's begin,
                // or zips from two years would end up in the same folder.
                this.moveToYearFolder(currentYear);
                this.goToNextYear();
            }
        } finally {
            // The browser is quit when the crawl ends or fails.
            driver.quit();
        }
    }

    /**
     * Initializes the ChromeDriver
     */
    private void setUpDownloadFolder() {
        //Set up the chrome driver settings
        System.setProperty("webdriver.chrome.driver", Settings.PATHTOCROMEDRIVER.getContent());
        String downloadFilepath = Settings.PATHTODOWNLOADPATENTS.getContent();
        Map<String, Object> preferences = new Hashtable<String, Object>();
        preferences.put("profile.default_content_settings.popups", 0);
        // Turning off the download prompt lets each click save straight into the configured
        // folder.
        preferences.put("download.prompt_for_download", "false");
        preferences.put("download.default_directory", downloadFilepath);
        preferences.put("plugins.plugins_disabled", new String[]{"Adobe Flash Player", "Chrome PDF Viewer"});

        ChromeOptions options = new ChromeOptions();
        options.setExperimentalOption("prefs", preferences);
        DesiredCapabilities capabilities = DesiredCapabilities.chrome();
        capabilities.setCapability("goog:chromeOptions", options);
        driver = new ChromeDriver(capabilities);
    }

    /**
     * Downloads all data for a year
     */
    private synchronized void downloadYear() {
        List<WebElement> elementList = driver.findElements(By.cssSelector("a[href*=zip]"));
        for (WebElement e : elementList) {
            e.click();
            try {
                // A fixed pause of up to 30 seconds per link. Object.wait needs the object's lock,
                // which is why the method is synchronized; without it, wait throws
                // IllegalMonitorStateException.
                this.wait(30000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // A file still downloading has a .crdownload name; the year's files are moved only once
        // none is left.
        File folder = new File(Settings.PATHTODOWNLOADPATENTS.getContent());
        try {
            while (folder.list((dir, name) -> name.endsWith(".crdownload")).length != 0) {
                this.wait(1000);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Navigates to the next year
     */
    private void goToNextYear() {
        currentYear++;
        System.out.println(currentYear);
        driver.navigate().to(Settings.USPTOURL.getContent() + currentYear + "/");
    }

    /**
     * Moves the downloaded zip files into a folder for the year
     *
     * @param year the year that the folder should be named after
     */
    private void moveToYearFolder(int year) {
        File file = new File(Settings.PATHTODOWNLOADPATENTS.getContent());
        // The listing is taken before the year folder is made.
        File[] allFiles = file.listFiles();
        (new File(Settings.PATHTODOWNLOADPATENTS.getContent() + File.separator + year)).mkdir();
        for (int i = 0; i < allFiles.length; i++) {
            // Any name containing "zip" is moved. Earlier year folders are named only by numbers,
            // so they stay put.
            if (allFiles[i].getName().contains("zip")) {
                allFiles[i].renameTo(new File(Settings.PATHTODOWNLOADPATENTS.getContent() + File.separator + year + File.separator + allFiles[i].getName()));
            }
        }
    }
}
