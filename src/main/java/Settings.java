public enum Settings {
    //URL to MongoDB like mongodb://localhost:27017/?readPreference=primary&appname=MongoDB%20Compass&ssl=false
    MONGOURL("mongodb://localhost:27017/?readPreference=primary&appname=MongoDB%20Compass&ssl=false"),
    //Path to chromedriver.exe
    PATHTOCROMEDRIVER("C:\\Users\\user\\Desktop\\Crawler_WebOfScience\\src\\test\\resources\\chromedriver.exe"),
    //Wanted WebofScienceCategory like A
    WOSCATEGORY("A"),
    //Wanted USTPOffical Category
    USPTOCATEGORY("Administration; Management"),
    // Does the Mapping for CPC Codes should be aquired
    GETCPCMAPPING("YES"),
    DBCLASSIFICATION("Classification"),
    COLLECTIONCPC("CPC"),
    COLLECTIONUSPC("USPC"),
    COLLECTIONUNIFNISHEDUSPC("Uncrawled"),
    COLLECTIONIPC("IPC"),
    DBMAPPING("Mapping"),
    COLLECTIONMAPPING("Mapping"),
    COLLECTIONCPCFROM("From"),
    COLLECTIONISALL("HasAll"),
    PATHTOCPCFILES("C:\\Users\\user\\Desktop\\CPCfiles"),
    //Should the WebofScienceCrawler start
    WOSSTARTDOWNLOAD("NO"),
    //Should the WebofSCienceImport start
    WOSSTARTIMPORT("YES"),
    // Username of WoS Account
    USERNAME("wos.user@mail.example"),
    // Password of WoS Account
    PASSWORD("YOUR_PASSWORD"),
    DBDOCUMENT("Document"),
    COLLECTIONDOCUMENT("Document"),
    PATHTOWOSFILES("C:\\Users\\user\\Desktop\\files"),
    PATHTODOWNLOADPATENTS("D:\\Patente"),
    USPCSTARDDOWNLAOD("YES"),
    USPTSTARTDOWNLAOD("YES"),
    USPTSTARTIMPORT("YES"),
    DELETEZIPAFTERIMPORT("NO"),
    DELETEFILEAFTEIMPORT("NO"),
    DBPATENT("Patent"),
    COLLECTIONPATENT("Patent"),
    DBSEARCH("Search"),
    COLLECTIONCURRENTSEARCH("Current"),
    COLLECTIONDONESEARCH("Done"),
    COLLECTONPENDINGSEARCH("Pending"),
    DBANALYZES("Analyse"),
    COLLECTIONANALYZEPATENT("Patent"),
    COLLECTIONANALYZEDOCUMENT("Document"),

    // Addresses of the sites the crawlers read: the USPC classification list, the CPC bulk page,
    // the base of the bulk patent pages (a year and "/" follow) and the Web of Science search
    USPCURL("https://www.uspto.gov/web/patents/classification/selectnumwithtitle.htm"),
    CPCURL("https://www.cooperativepatentclassification.org/cpcSchemeAndDefinitions/Bulk"),
    USPTOURL("https://bulkdata.uspto.gov/data/patent/grant/redbook/fulltext/"),
    WOSURL("https://apps.webofknowledge.com/UA_GeneralSearch_input.do?product=UA&SID=YOUR_SESSION_ID&search_mode=GeneralSearch"),

    DEBUG("NO"),
    SAVEQUERIES("YES");

    private String content;
    Settings(String content) {
        this.content = content;
    }

    // A Java system property of the entry's own name, e.g. -DMONGOURL=..., overrides the default
    public String getContent() {
        return System.getProperty(name(), content);
    }
}
