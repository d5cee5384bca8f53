/*
 * Runs the CPC title crawler and the bulk patent crawler against StandInSite, a local site that
 * serves files from a temp folder, with the database and API started by Fixture. System properties
 * point each crawler at the site's URLs and at fresh folders. They are set before the crawler is
 * constructed, because the constructors do the work. The patent test then imports what was
 * downloaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

public class BulkCrawlTest {

    static File data;
    static StandInSite site;

    @BeforeClass
    public static void start() throws Exception {
        Fixture.start();
        data = Files.createTempDirectory("site").toFile();
        site = new StandInSite(data, 0);
        System.setProperty("PATHTOCROMEDRIVER", "/usr/bin/chromedriver");
    }

    @AfterClass
    public static void stop() {
        site.server.stop(0);
    }

    @Test
    public void cpcTitleListsAreStoredAndTheFolderRemoved() throws Exception {
        // Codes are written without their space and with a tab before the title; they are stored
        // as A01B 1/00.
        UspcCrawlTest.write(new File(data, "cpc/cpc-section-A_20240101.txt"), "A01B1/00\tHand tools {for soil working}\nA01B\tSOIL WORKING\n");
        UspcCrawlTest.write(new File(data, "cpc/cpc-section-H_20240101.txt"), "H01L21/02\tManufacture or treatment of semiconductor devices\n");
        File folder = new File(Files.createTempDirectory("cpc").toFile(), "CPCfiles");
        System.setProperty("CPCURL", site.url("/cpc/Bulk"));
        System.setProperty("PATHTOCPCFILES", folder.getPath());
        Fixture.db(Settings.DBCLASSIFICATION).dropDatabase();

        new CorporatePatentClassificationCrawler();

        DBCollection cpc = Fixture.db(Settings.DBCLASSIFICATION).getCollection(Settings.COLLECTIONCPC.getContent());
        // Three lines across the two files give three records.
        assertEquals(3, cpc.count());
        assertEquals("Hand tools {for soil working}", cpc.findOne(new BasicDBObject("key", "A01B 1/00")).get("value"));
        assertEquals("SOIL WORKING", new Classification().getCPC("A01B"));
        // The lookup drops braces that the stored title keeps.
        assertEquals("Hand tools for soil working", new Classification().getCPC("A01B 1/00"));
        assertEquals("Manufacture or treatment of semiconductor devices", new Classification().getCPC("H01L 21/02"));
        // The download folder is removed once the titles are stored.
        assertFalse(folder.exists());
    }

    @Test
    public void eachYearsBulkFilesAreDownloadedAndImported() throws Exception {
        // Two grants for 2017 and one for 2018, served under patents/year/.
        UspcCrawlTest.write(new File(data, "patents/2017/ipg170103.xml"),
                PatentImportTest.newer("1", "20170103", "H01L 21/02", null, null) + PatentImportTest.newer("2", "20170103", "G06F 3/01", null, null));
        UspcCrawlTest.write(new File(data, "patents/2018/ipg180102.xml"), PatentImportTest.newer("3", "20180102", "H01L 21/02", null, null));
        File folder = Files.createTempDirectory("patents").toFile();
        System.setProperty("USPTOURL", site.url("/patents/"));
        System.setProperty("PATHTODOWNLOADPATENTS", folder.getPath());
        Fixture.db(Settings.DBPATENT).dropDatabase();

        // each file takes longer than the crawler's pause after a click
        site.pause = 40000;
        // The finally resets the pause so that a failing crawl does not slow later tests.
        try {
            new PatentCrawler(2017, 2018);
        } finally {
            site.pause = 0;
        }
        // Each download must land as folder/year/name.zip for the importer to find it.
        assertTrue(new File(folder, "2017/ipg170103.xml.zip").exists());
        assertTrue(new File(folder, "2018/ipg180102.xml.zip").exists());
        new PatentImporter(false).importYear(2017, 2018);

        DBCollection patents = Fixture.db(Settings.DBPATENT).getCollection(Settings.COLLECTIONPATENT.getContent());
        assertEquals(2, patents.count(new BasicDBObject("Year", 2017)));
        assertEquals(1, patents.count(new BasicDBObject("Year", 2018)));
    }
}
