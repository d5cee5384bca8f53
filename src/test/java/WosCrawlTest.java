/*
 * Runs the Web of Science crawl against StandInSite, with the site URL, the export folder and the
 * chromedriver path given through system properties. The first test queues two searches through
 * /query and polls the done list until both are crawled. It then expects their exported records in
 * the document collection and three export files moved under done. The second test points a crawl
 * at a stopped site and expects it to throw and to leave no Chrome process running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;

public class WosCrawlTest {

    @BeforeClass
    public static void start() {
        Fixture.start();
    }

    @Test
    public void queuedSearchesAreCrawledAndImportedInTurn() throws Exception {
        File data = Files.createTempDirectory("site").toFile();
        // the Metallurgy search finds 500 records of 2019, one more than an export takes
        String steel = "";
        Set<Object> steelDois = new HashSet<>(List.of("10.1/s1"));
        // Starts at 2 because s1 is written among the fixed records below, which makes 500
        // Metallurgy records with it.
        for (int i = 2; i <= 500; i++) {
            steel += "10.1/s" + i + "\t2019\tRoe, B\tCreep of steel " + i + "\tsteel\tTU Munich, Munich, Germany\tMetallurgy & Metallurgical Engineering\tMetallurgy\n";
            steelDois.add("10.1/s" + i);
        }
        // The header row gives field tags, which StandInSite maps to export columns. The expected
        // result keeps g1 and g2 but not g3 from 2018, and not the protein record, which matches
        // neither search.
        UspcCrawlTest.write(new File(data, "wos/records.tsv"), "DI\tPY\tAU\tTI\tDE\tC1\tSC\tWC\n"
                + "10.1/g1\t2019\tSmith, J\tGraphene sheets\tgraphene; films\tUniv X, London, England\tPhysics\tPhysics, Applied\n"
                + "10.1/g2\t2019\tLee, K\tOxide membranes\tGRAPHENE OXIDE\tUniv Z, Beijing, Peoples R China\tChemistry\tChemistry, Physical\n"
                + "10.1/g3\t2018\tDoe, A\tGraphene inks\tgraphene\tUniv Y, Boston, MA 02115 USA\tPhysics\tPhysics, Applied\n"
                + "10.1/s1\t2019\tRoe, B\tCreep of steel\tsteel\tTU Munich, Munich, Germany\tMetallurgy & Metallurgical Engineering\tMetallurgy\n"
                + "10.1/p1\t2019\tKim, H\tProtein folding\tfolding\tKAIST, Daejeon, South Korea\tBiochemistry\tBiochemistry\n" + steel);
        StandInSite site = new StandInSite(data, 0);
        File folder = Files.createTempDirectory("wos").toFile();
        System.setProperty("WOSURL", site.url("/wos/"));
        System.setProperty("PATHTOWOSFILES", folder.getPath());
        System.setProperty("PATHTOCROMEDRIVER", "/usr/bin/chromedriver");
        Fixture.db(Settings.DBSEARCH).dropDatabase();
        Fixture.db(Settings.DBDOCUMENT).dropDatabase();
        try {
            Fixture.post("/query", "{\"Search\": \"TS=(graphene)\"}");
            Fixture.post("/query", "{\"Search\": \"SU=(Metallurgy)\"}");
            String done = "";
            // the crawler's own pauses (DEBUG at its default) let each page load before the next
            // step, and take up to about four minutes for both searches
            for (int i = 0; i < 420 && !done.contains("Metallurgy"); i++) {
                // Polls once a second, up to 420 times or seven minutes, and stops early once the
                // second search appears in the done list.
                Thread.sleep(1000);
                done = Fixture.post("/searches", "{\"Search\": \"done\"}");
            }
            assertEquals("{\"Search\":\"TS=(graphene) ; SU=(Metallurgy)\"}", done);
        } finally {
            site.server.stop(0);
        }
        DBCollection documents = Fixture.db(Settings.DBDOCUMENT).getCollection(Settings.COLLECTIONDOCUMENT.getContent());
        List<Object> dois = new ArrayList<>();
        for (DBObject document : documents.find()) {
            dois.add(document.get("DOI"));
        }
        // The graphene records come first, in file order. The Metallurgy records follow in an
        // order the test leaves open, which is why they are compared as a set.
        assertEquals(List.of("10.1/g1", "10.1/g2"), dois.subList(0, 2));
        assertEquals(steelDois, new HashSet<>(dois.subList(2, dois.size())));
        // 2 graphene records plus 500 Metallurgy records; s1 is counted once, although it sits in
        // the fixed block.
        assertEquals(502, dois.size());
        assertEquals("; Smith, J;", documents.findOne().get("Author"));
        // Three exports are expected: one for graphene and two for the 500 Metallurgy records.
        // StandInSite numbers every export it serves, counting up from 1.
        assertTrue(new File(folder, "done/savedrecs1.xls").exists());
        assertTrue(new File(folder, "done/savedrecs2.xls").exists());
        assertTrue(new File(folder, "done/savedrecs3.xls").exists());
    }

    @Test
    public void aFailedCrawlQuitsItsBrowser() throws Exception {
        // a site that is not there: the crawl fails after the browser has started
        StandInSite site = new StandInSite(Files.createTempDirectory("site").toFile(), 0);
        System.setProperty("WOSURL", site.url("/wos/"));
        // The URL keeps the port of the stopped server, where nothing answers any more.
        site.server.stop(0);
        System.setProperty("PATHTOWOSFILES", Files.createTempDirectory("wos").toString());
        System.setProperty("PATHTOCROMEDRIVER", "/usr/bin/chromedriver");
        System.setProperty("DEBUG", "YES");
        try {
            new WoSCrawler("TS=(graphene)", SearchMode.COMPLEX, 1);
            fail();
        } catch (Exception expected) {
        } finally {
            // Cleared in finally so later tests run with DEBUG at its default, on which the crawl
            // test's waiting relies.
            System.clearProperty("DEBUG");
        }
        // Starts at 1 so the loop runs at least once. It then polls up to 100 × 100 ms for child
        // processes whose command contains "chrom", which covers chromedriver and chrome, to end.
        long browsers = 1;
        for (int i = 0; i < 100 && browsers > 0; i++) {
            Thread.sleep(100);
            browsers = ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").contains("chrom")).count();
        }
        assertEquals(0, browsers);
    }
}
