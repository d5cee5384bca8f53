/*
 * Scrapes a patent classification list page with a Chrome browser driven through Selenium and
 * stores every class and its subclasses through USPCImporter in MongoDB. The constructor does all
 * the work. On the first run it reads the list of top-level classes and queues each one as
 * unfinished. Then it repeatedly reloads the list page, takes one queued class, opens it, imports
 * its subclass rows and dequeues it, until the queue is empty. Because the queue lives in the
 * database, a stopped run resumes with the classes still queued. Subclass keys are zero-padded by
 * getKey before import.
 */
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;

public class USPCCrawler {

    /**
     * Created together with the crawler, so the database connection and the classesExist flag are
     * ready before the constructor checks them.
     */
    USPCImporter importer = new USPCImporter();
    /**
     * Description of the most recent level-0 row. It persists across rows and across classes, so a
     * class whose first rows are deeper than level 0 inherits the upper class left by the previous
     * one.
     */
    String currentUpperClass;

    private WebDriver driver;

    public USPCCrawler() throws Exception {
        // The driver path has to be set as this system property before the ChromeDriver is
        // constructed, because the driver reads it when it starts.
        System.setProperty("webdriver.chrome.driver", Settings.PATHTOCROMEDRIVER.getContent());
        driver = new ChromeDriver();

        try {
            // Check if classes already exists in database
            // if not get all classes from website and save them to database
            if (!importer.classesExist) {
                goToPage();
                getAllClasses();
            }

            // The list page is reloaded on every pass because startMain clicks into a class page
            // and leaves the browser there.
            while (!importer.isCompletelyFinished()) {
                goToPage();
                startMain();
            }
        } finally {
            // The browser is quit after a failure too.
            tearDown();
        }
    }

    private void startMain() {
        String classnumber = importer.getNextClassNumber();

        // Class 984 is only dequeued, without opening or importing anything.
        switch (classnumber) {
            case "984":
                importer.removeUnfinished("984");
                return;
            default:
                // White rows are collected before grey rows, so the scan follows the colour groups
                // rather than page order. The third cell of each row holds the class number.
                List<WebElement> classes = driver.findElements(By.cssSelector("tr[bgcolor*=ffffff]"));
                classes.addAll(driver.findElements(By.cssSelector("tr[bgcolor*=eeeeee]")));

                for (WebElement e : classes) {
                    List<WebElement> tds = e.findElements(By.tagName("td"));
                    int location = 2;
                    if (tds.size() <= location)
                        continue;

                    String classification = tds.get(location).getText();
                    // The match ignores case, and clicking the first cell opens the class page. If
                    // no row matches, the browser stays on the list page and getClasses reads that
                    // page instead.
                    if (classification.equalsIgnoreCase(classnumber)) {
                        tds.get(0).click();
                        break;
                    }
                }
                getClasses(classnumber);
                // The class is dequeued even when nothing was imported, so each queue entry is
                // attempted only once.
                importer.removeUnfinished(classnumber);
                return;
        }
    }

    /**
     * Walks every table on the current page and treats the first row of its first tbody as one
     * subclass entry. That row must have exactly five cells: the fourth holds the key link, and
     * the fifth holds the description plus an optional image giving the indent level. Tables
     * without a tbody, with no row in it, or with another cell count, are skipped.
     */
    private void getClasses(String className) {
        List<WebElement> summaries = driver.findElements(By.tagName("table"));
        for (WebElement summary : summaries) {
            List<WebElement> tbodys = summary.findElements(By.tagName("tbody"));
            if (tbodys.size() == 0) {
                continue;
            }
            List<WebElement> trs = tbodys.get(0).findElements(By.tagName("tr"));
            WebElement tr = trs.size() == 0 ? null : trs.get(0);
            if (tr == null) {
                continue;
            }
            List<WebElement> tds = tr.findElements(By.tagName("td"));
            if (tds.size() != 5) {
                System.out.println("Was falsch");
                continue;
            }

            int level;
            if (tds.get(4).findElements(By.tagName("img")).size() == 0) {
                level = 0;
            } else {
                String src = tds.get(4).findElement(By.tagName("img")).getAttribute("src");
                // The level is the single character after the last slash of the image path. For
                // example, a src ending in /3.gif gives "3" and so level 3. A non-digit in that
                // position makes Integer.valueOf throw NumberFormatException.
                String levelString = src.substring(src.lastIndexOf('/')+1,src.lastIndexOf('/') + 2);
                level = Integer.valueOf(levelString);
            }

            String value = tds.get(4).getText();
            String key = tds.get(3).findElement(By.tagName("a")).getText();
            // A level-0 row becomes the upper class of itself and of all later rows until the next
            // level-0 row.
            if (level == 0) {
                currentUpperClass = value;
            }

            importClass(className, key, value, level, currentUpperClass);
        }
    }

    /**
     * Normalises a subclass key so that its number part has three digits. Keys containing DIG or
     * FOR pass through unchanged.
     */
    private String getKey(String key) {
        if (key.contains("DIG")) {
            return key;
        } else if (key.contains("FOR")) {
            return key;
        } else {
            // For dotted keys the part before the first dot is padded and every X after it is
            // dropped. For example, "5.1X" gives lower "5", padded to "005", and rest ".1", so the
            // result is "005.1".
            if (key.contains(".")) {
                String rest = key.substring(key.indexOf('.')).replace("X","").trim();
                String lower = key.substring(0,key.indexOf('.'));
                if (lower.length() == 1) {
                    lower = "00" + lower;
                }
                if (lower.length() == 2) {
                    lower = "0" + lower;
                }
                return (lower + rest).trim();
            } else if (key.matches("[0-9]+")) {
                if (key.length() == 1) {
                    key = "00" + key;
                }
                if (key.length() == 2) {
                    key = "0" + key;
                }
                return key;
            } else {
                // Otherwise the split falls at the last letter in the key. For example, "12A"
                // gives lower "12", padded to "012", and rest "A", so the result is "012A". Lower
                // parts of three or more characters are left as they are.
                char[] array = key.toCharArray();
                int index = -1;
                for (int i = 0; i < array.length; i++) {
                    if (Character.isLetter(array[i])) {
                        index = i;
                    }
                }
                if (index != -1) {
                    String lower = key.substring(0, index).trim();
                    String rest = key.substring(index).trim();
                    if (lower.length() == 2) {
                        lower = "0" + lower;
                    }
                    if (lower.length() == 1) {
                        lower = "00" + lower;
                    }
                    return lower + rest;
                } else {
                    // No letter, no dot and not all digits, so the whole key is padded by its
                    // length alone.
                    if (key.length() == 1) {
                        key = "00" + key;
                    }
                    if (key.length() == 2) {
                        key = "0" + key;
                    }
                    return  key;
                }
            }
        }
    }

    /**
     * Builds the stored key as the class number, a space and the normalised subclass key; for
     * example, class "002" with key "12A" becomes "002 012A". Empty keys are skipped. Colons in
     * the description are replaced by spaces before trimming.
     */
    private void importClass(String className, String key, String description, int level, String upper) {
        if (key.equals("")) {
            return;
        }
        String newClassname = className + " ";
        newClassname += getKey(key);
        importer.doImport(newClassname.trim(),description.replace(':',' ').trim(),level,upper);
    }

    /**
     * Reads each list row that has more than two cells, taking the third cell as the class number
     * and the fourth, where there is one, as the title. It stores each class at level 100 with upper "None" and queues
     * it as unfinished for the crawl loop.
     */
    private void getAllClasses() {
        List<WebElement> classes = driver.findElements(By.cssSelector("tr[bgcolor*=ffffff]"));
        classes.addAll(driver.findElements(By.cssSelector("tr[bgcolor*=eeeeee]")));

        for (WebElement e : classes) {
            List<WebElement> tds = e.findElements(By.tagName("td"));
            int location = 2;
            if (tds.size() > location) {
                String classification = tds.get(location).getText();
                String name = tds.size() > location + 1 ? tds.get(location+1).getText() : "";
                importer.doImport(classification,name,100,"None");
                importer.addUnfinished(classification);
            }
        }
    }

    private void goToPage() {
        driver.navigate().to(Settings.USPCURL.getContent());
    }


    /**
     * Closes the browser window and ends the driver session. It is called once, after the queue is
     * empty or the crawl failed.
     */
    public void tearDown() {
        if(driver != null) {
            driver.close();
        }
        driver.quit();
    }
}
