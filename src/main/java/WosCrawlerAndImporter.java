/**
 * Starts a background thread that crawls the current search, or the next pending one if none is
 * set, then imports the results. The search is advanced to the next pending one, and crawled in
 * turn, only after the crawl and import succeed. The document collection is deleted either way.
 */
public class WosCrawlerAndImporter {
    WosCrawlerAndImporter() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                String search = CurrentSearch.getCurrentSearch().get("Search").getAsString();
                if (search.equals("")) {
                    search = PendingSearch.getAndDeleteFirstPendingSearch();
                    if (search.equals("")) {
                        return;
                    }
                    CurrentSearch.changeCurrentSearch(search);
                }
                try {
                    // Runs the whole crawl in the constructor, in COMPLEX mode, marking from
                    // record 1.
                    new WoSCrawler(search, SearchMode.COMPLEX, 1);
                    new WOSImporter().doImport();
                    CurrentSearch.changeCurrentSearch(PendingSearch.getAndDeleteFirstPendingSearch());
                    // goes on with the search just made current, until none is pending
                    run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Also runs after an exception, since that is caught above.
                new DoneAnalyzes().deleteDocumentCollection();
            }
        });
        thread.start();
    }
}
