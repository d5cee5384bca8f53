/*
 * Exercises the search queue through the program's HTTP endpoints on a fixture started once for
 * the class. One test posts a query and checks that it becomes the current search while the
 * pending list stays empty. Another checks that requests naming nothing known answer an empty JSON
 * object. A third checks that repeated queue and analysis requests leave no extra database driver
 * threads behind. Tests that read the search database drop it first, because all of them share one
 * server.
 */
import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class SearchQueueTest {

    @BeforeClass
    public static void start() {
        Fixture.start();
    }

    @Test
    public void queuedSearchBecomesCurrentAndListsAnswer() throws Exception {
        // no browser: the background crawl fails at once and the search stays current
        System.setProperty("PATHTOCROMEDRIVER", "/nonexistent/chromedriver");
        // Dropping the search database first keeps searches left by other tests out of the current
        // and pending answers.
        Fixture.db(Settings.DBSEARCH).dropDatabase();
        Fixture.post("/query", "{\"Search\": \"TS=(graphene)\"}");
        assertEquals("{\"Search\":\"TS=(graphene)\"}", Fixture.post("/searches", "{\"Search\": \"current\"}"));
        // The posted query moved out of pending, so pending and an unknown name both answer an
        // empty Search string rather than an empty object.
        assertEquals("{\"Search\":\"\"}", Fixture.post("/searches", "{\"Search\": \"pending\"}"));
        assertEquals("{\"Search\":\"\"}", Fixture.post("/searches", "{\"Search\": \"other\"}"));
    }

    @Test
    public void requestsNamingNothingKnownAreAnsweredEmpty() throws Exception {
        assertEquals("{}", Fixture.post("/analyze", "{\"Search\": \"Unknown\", \"Type\": \"Document\"}"));
        assertEquals("{}", Fixture.post("/analyze", "{\"Search\": \"Years\", \"Type\": \"Document\"}", "application/json; charset=UTF-8"));
        // A plain GET, unlike the POSTs above, carries no Search field and is expected to answer
        // the empty object too.
        HttpURLConnection get = (HttpURLConnection) new URL("http://localhost:8000/searches").openConnection();
        assertEquals("{}", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void queueAndRequestsCloseTheirDatabaseClients() throws Exception {
        Fixture.db(Settings.DBSEARCH).dropDatabase();
        Fixture.db(Settings.DBPATENT).dropDatabase();
        String years = "{\"Search\": \"Years\", \"Type\": \"Patent\", \"Filter\": \"q $ Classification=('None') ; CPC=('None') ;\"}";
        Fixture.post("/analyze", years);
        // Counting after a first analysis puts any client that stays open from it into the
        // baseline, so only clients left by the loop can raise the count.
        long before = clientThreads();
        for (int i = 0; i < 5; i++) {
            PendingSearch.addPendingSearch("a" + i);
            CurrentSearch.changeCurrentSearch(PendingSearch.getAndDeleteFirstPendingSearch());
            Fixture.post("/searches", "{\"Search\": \"current\"}");
            Fixture.post("/searches", "{\"Search\": \"pending\"}");
            Fixture.post("/searches", "{\"Search\": \"done\"}");
            Fixture.post("/analyze", years);
        }
        // Waits at most 50 × 100 ms, five seconds, for threads of closed clients to end before
        // comparing.
        for (int i = 0; i < 50 && clientThreads() > before; i++) {
            Thread.sleep(100);
        }
        assertEquals(before, clientThreads());
        // Five searches passed through current, but a4 is still current after the loop, so only a0
        // to a3 are expected as done, joined by " ; ".
        assertEquals("{\"Search\":\"a0 ; a1 ; a2 ; a3\"}", Fixture.post("/searches", "{\"Search\": \"done\"}"));
    }

    /** Each open client of the database driver keeps a thread watching its server. */
    static long clientThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("cluster-")).count();
    }
}
