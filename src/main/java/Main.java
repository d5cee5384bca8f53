/*
 * The program's start. Takes the patent year range, starts the HTTP API together with the
 * background Web of Science crawl as Server.main does, then runs each data job whose switch in
 * Settings is YES, in this order: Web of Science import, USPC crawl, CPC title lists, bulk patent
 * download, patent import.
 */
import java.util.Calendar;

public class Main {

    /**
     * The patent year range, both ends inclusive: 1976 to the current year unless two arguments
     * startYear endYear are given.
     */
    static int start = 1976, end = Calendar.getInstance().get(Calendar.YEAR);

    public static void main(String[] args) throws Exception {
        if (args.length == 2) {
            start = Integer.parseInt(args[0]);
            end = Integer.parseInt(args[1]);
        }
        Server.main(args);

        if (Settings.WOSSTARTIMPORT.getContent().equals("YES")) {
            new WOSImporter().doImport();
        }
        if (Settings.USPCSTARDDOWNLAOD.getContent().equals("YES")) {
            new USPCCrawler();
        }
        if (Settings.GETCPCMAPPING.getContent().equals("YES")) {
            new CorporatePatentClassificationCrawler();
        }
        if (Settings.USPTSTARTDOWNLAOD.getContent().equals("YES")) {
            new PatentCrawler(start, end);
        }
        if (Settings.USPTSTARTIMPORT.getContent().equals("YES")) {
            new PatentImporter(false).importYear(start, end);
        }
    }
}
