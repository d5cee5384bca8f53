/*
 * Runs the USPC crawl against StandInSite, which serves a class list and two class pages from
 * files written to a temporary folder. The crawler is pointed at the site through system
 * properties, and the test then compares the stored classification collection entry by entry. It
 * also checks that the unfinished queue ends empty and that Classification can read back a stored
 * subclass.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

public class UspcCrawlTest {

    @BeforeClass
    public static void start() {
        Fixture.start();
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * findOne gives null when no entry has the key, so a missing entry makes the caller's
     * getString or getInt throw a NullPointerException.
     */
    BasicDBObject entry(DBCollection uspc, String key) {
        return (BasicDBObject) uspc.findOne(new BasicDBObject("key", key));
    }

    @Test
    public void crawlStoresClassesAndSubclassesAndEmptiesTheQueue() throws Exception {
        File data = Files.createTempDirectory("site").toFile();
        // a list row without its title cell, and a class page table without rows
        write(new File(data, "uspc/classes.txt"), "002\tApparel\n438\tSemiconductor manufacturing\n984\n");
        // Rows are level, number and title. The expected keys pad the number to three digits: 1
        // becomes 001, 5.1X becomes 005.1 with the X dropped, and 12A becomes 012A. DIG 1 stays as
        // it is, and the trailing colon of "Frocks:" is expected to be removed.
        write(new File(data, "uspc/002.txt"), "0\t1\tBODY GARMENT\n1\t2\tFrocks:\n2\t5.1X\tWith pockets\n0\t12A\tHEAD COVERINGS\n1\tDIG 1\tDigest\n");
        write(new File(data, "uspc/438.txt"), "1\t9\tBefore any top level\n\n0\t478\tSilicon carbide\n2\t479\tOn insulating substrate\n");
        // Port 0 lets the system choose a free port, and url() reads back the one actually bound.
        StandInSite site = new StandInSite(data, 0);
        System.setProperty("USPCURL", site.url("/uspc/selectnumwithtitle.htm"));
        System.setProperty("PATHTOCROMEDRIVER", "/usr/bin/chromedriver");
        Fixture.db(Settings.DBCLASSIFICATION).dropDatabase();
        try {
            new USPCCrawler();
        } finally {
            // Stopped in finally so the site's port and threads are released even when the crawl
            // throws.
            site.server.stop(0);
        }

        DBCollection uspc = Fixture.db(Settings.DBCLASSIFICATION).getCollection(Settings.COLLECTIONUSPC.getContent());
        // A class is expected at level 100 with upper "None". 984, which has no title cell, gets
        // an empty value instead of being skipped.
        assertEquals(new BasicDBObject("key", "002").append("value", "Apparel").append("level", 100).append("upper", "None"), without_id(entry(uspc, "002")));
        assertEquals(new BasicDBObject("key", "984").append("value", "").append("level", 100).append("upper", "None"), without_id(entry(uspc, "984")));
        assertEquals(new BasicDBObject("key", "002 001").append("value", "BODY GARMENT").append("level", 0).append("upper", "BODY GARMENT"), without_id(entry(uspc, "002 001")));
        assertEquals("Frocks", entry(uspc, "002 002").getString("value"));
        assertEquals(2, entry(uspc, "002 005.1").getInt("level"));
        assertEquals("BODY GARMENT", entry(uspc, "002 005.1").getString("upper"));
        assertEquals("HEAD COVERINGS", entry(uspc, "002 012A").getString("upper"));
        assertEquals(1, entry(uspc, "002 DIG 1").getInt("level"));
        // the upper class of the previous class carries over until a level-0 row
        assertEquals("HEAD COVERINGS", entry(uspc, "438 009").getString("upper"));
        assertEquals("Silicon carbide", entry(uspc, "438 479").getString("upper"));
        // 984 is only dequeued: classes and subclasses, nothing more
        assertEquals(3 + 5 + 3, uspc.count());
        assertEquals(0, Fixture.db(Settings.DBCLASSIFICATION).getCollection(Settings.COLLECTIONUNIFNISHEDUSPC.getContent()).count());
        assertEquals("On insulating substrate", new Classification().getUSPC("438 479"));
    }

    /**
     * Removes the generated _id in place, which changes the object passed in, so the entry can
     * equal a document built by hand.
     */
    static BasicDBObject without_id(BasicDBObject entry) {
        entry.remove("_id");
        return entry;
    }
}
