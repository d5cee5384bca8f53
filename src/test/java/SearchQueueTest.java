import static org.junit.Assert.assertEquals;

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
        Fixture.db(Settings.DBSEARCH).dropDatabase();
        Fixture.post("/query", "{\"Search\": \"TS=(graphene)\"}");
        assertEquals("{\"Search\":\"TS=(graphene)\"}", Fixture.post("/searches", "{\"Search\": \"current\"}"));
        assertEquals("{\"Search\":\"\"}", Fixture.post("/searches", "{\"Search\": \"pending\"}"));
        assertEquals("{\"Search\":\"\"}", Fixture.post("/searches", "{\"Search\": \"other\"}"));
    }
}
