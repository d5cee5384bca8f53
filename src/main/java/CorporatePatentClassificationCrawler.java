/*
 * Downloads the CPC title lists through a Selenium-controlled Chrome browser, unpacks them and
 * writes every line into MongoDB through a CPCImporter. The constructor runs the whole job in
 * order: download opens the page, clicks each title-list link, waits and closes the browser. Then
 * the zip archives in the download folder are extracted and deleted, the extracted files are
 * imported and deleted, and finally the folder itself is removed. The folder named in Settings is
 * both Chrome's download target and the import source.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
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
 * Der Selenium CPC Crawler importierte alle Titellisten der CPC Klassifikation. Es muss UnzipUtility sowie CPCImporter vorhanden sein.
 */
public class CorporatePatentClassificationCrawler {

	/**
	 * Created together with the crawler, so the MongoDB connection is open before any file is
	 * read.
	 */
	CPCImporter importer = new CPCImporter();
	private WebDriver driver;

	public CorporatePatentClassificationCrawler() throws Exception {
		System.setProperty("webdriver.chrome.driver", Settings.PATHTOCROMEDRIVER.getContent());
		download();

		File folder = new File(Settings.PATHTOCPCFILES.getContent());
		File[] zip = folder.listFiles();

		for (File file : zip) {
			if (file.getName().contains("zip")) {
				UnzipUtility.unzip(file.getAbsolutePath(), folder.getAbsolutePath());
				file.delete();
			}
		}

		// The folder is listed again so that the files extracted above are imported; every
		// remaining entry is passed to doImport.
		File[] notZip = folder.listFiles();
		for (File notZipFile : notZip) {
			doImport(notZipFile);
			notZipFile.delete();
		}

		folder.delete();

	}

	/**
	 * Mit der doImport wird die Dateien in unsere MongoDB gespeichert.
	 * @param file
	 * @throws IOException
	 */
	private void doImport(File file) throws IOException {
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				// Each line must hold a tab: the part before it is the code and the rest is the
				// title, and a line without a tab makes substring throw, which stops the import.
				// Codes longer than four characters get a space after the fourth, so "A01B1/00" is
				// stored as "A01B 1/00".
				String classification = line.substring(0, line.indexOf("\t"));
				if (classification.length() > 4) {
					classification = classification.substring(0, 4) + " " + classification.substring(4);
				}
				String text = line.substring(line.indexOf("\t") + 1);
				importer.doImport(classification, text);

			}
		}

	}

	/**
	 * Hier werden die Titellisten der CPC Klassifikation geladen via Settings.CPCURL.
	 * 
	 * @throws InterruptedException
	 */
	private void download() throws InterruptedException {

		String downloadFilepath = Settings.PATHTOCPCFILES.getContent();
		Map<String, Object> preferences = new Hashtable<String, Object>();
		// These preferences make Chrome save every download straight into the import folder
		// without a dialog.
		preferences.put("profile.default_content_settings.popups", 0);
		preferences.put("download.prompt_for_download", "false");
		preferences.put("download.default_directory", downloadFilepath);
		preferences.put("plugins.plugins_disabled", new String[] { "Adobe Flash Player", "Chrome PDF Viewer" });
		ChromeOptions options = new ChromeOptions();
		options.setExperimentalOption("prefs", preferences);
		options.addArguments("--disable-notifications");
		DesiredCapabilities capabilities = DesiredCapabilities.chrome();
		capabilities.setCapability("acceptSslCerts", false);
		capabilities.setCapability("goog:chromeOptions", options);

		this.driver = new ChromeDriver(capabilities);

		this.driver.navigate().to(Settings.CPCURL.getContent());

		importClassification();
		tearDown();

	}

	/**
	 * Es werden alle Links auf der Webseite gesucht und zu den TITEL LISTEN weitergeleitet, wo diese geladen werden.
	 * @throws InterruptedException
	 */
	private synchronized void importClassification() throws InterruptedException {
		List<WebElement> elements = driver.findElements(By.tagName("a"));
		for (WebElement e : elements) {
			if (e.getText().contains("CPC Title List")) {
				e.click();
			}
		}

		// give the downloads time to finish
		this.wait(30000);
	}

	/**
	 * Hier wird der Driver für Google Chrome ordnungsgemäß geschlossen.
	 */
	public void tearDown() {
		if (driver != null) {
			driver.close();
		}
		driver.quit();
	}

}
