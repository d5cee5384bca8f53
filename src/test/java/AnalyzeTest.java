/*
 * Drives the /analyze endpoint through the server Fixture starts, and checks the JSON each search
 * returns for documents and patents. Every test starts from setUp's freshly dropped databases,
 * which hold four documents, six patents and a few classification titles, and each expected number
 * is traced from that data. A Count entry carries the sum of the tallies beside it. The Relative
 * searches give each year's figure divided by the year before's. Answers once computed are served
 * from a store, so a test that changes data after asking must clear that store to see the change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

public class AnalyzeTest {

    /**
     * Matches documents a, b and c, with c matched only through its author keyword; d is left out.
     */
    static final String TOPIC = "TS=('graphene') {Field: Keywords}";
    /**
     * Text before $ is the topic, followed by US and CPC codes and a year. With the year tag it
     * matches the two 2018 patents that carry H01L 21/02, but the per-year and AllKeywords
     * searches below reach past that year.
     */
    static final String PATENTS = "graphene $ Classification=('None') ; CPC=('H01L 21/02') ; {Year: 2018}";

    /**
     * Kept so that tests can add documents after setUp.
     */
    DBCollection documents;

    @BeforeClass
    public static void start() {
        // Fixture does its work only on the first call in the JVM, so every test class can call
        // it.
        Fixture.start();
    }

    /** Documents and patents in the shape the importers store them, and a few classification titles. */
    @Before
    public void setUp() {
        // Dropping DBANALYZES as well clears the stored answers, so no test sees a result saved by
        // an earlier one.
        for (Settings db : new Settings[] {Settings.DBDOCUMENT, Settings.DBPATENT, Settings.DBANALYZES, Settings.DBCLASSIFICATION, Settings.DBMAPPING}) {
            Fixture.db(db).dropDatabase();
        }
        documents = Fixture.db(Settings.DBDOCUMENT).getCollection(Settings.COLLECTIONDOCUMENT.getContent());
        // List fields start with a separator and end each item with ';'. FullAddress brackets the
        // authors in front of their institution.
        documents.insert(document("a", 2018.0, "; GRAPHENE; FILMS;", "; graphene; sensor;", "; Smith, J; Doe, A;", "GB", "; [Smith, J; Doe, A] Univ X, London, England;"));
        documents.insert(document("b", 2019.0, "; GRAPHENE; OXIDE;", "; oxide;", "; Smith, J;", "US", "; Univ Y, Boston, MA USA;"));
        documents.insert(document("c", 2019.0, "; CARBON;", "; graphene;", "; Lee, K;", "CN", "; Univ Z, Beijing, Peoples R China;"));
        documents.insert(document("d", 2019.0, "; STEEL;", "; alloy;", "; Roe, B;", "DE", "; Univ W, Berlin, Germany;"));
        DBCollection patents = Fixture.db(Settings.DBPATENT).getCollection(Settings.COLLECTIONPATENT.getContent());
        patents.insert(patent(2017, "; H01L 21/02 ;; G06F 3/01 ;", "; 438 478 ;", "; John Smith {CITY: Austin} ;", "; US ;"));
        patents.insert(patent(2018, "; H01L 21/02 ;", "; 438 478 ;; 257 001 ;", "; John Smith {CITY: Austin} ;; Ann Lee {CITY: Berlin} ;", "; US ;; DE ;"));
        patents.insert(patent(2018, "; H01L 21/02 ;; C01B 32/182 ;", "; 257 001 ;", "; Ann Lee {CITY: Berlin} ;", "; DE ;"));
        patents.insert(patent(2018, "; B62K 1/00 ;", "; 280 200 ;", "; Bo Berg {CITY: Oslo} ;", "; NO ;"));
        // before CPC applies: its keywords are taken from the US classification
        patents.insert(patent(2003, "; H01L 21/02 ;", "; 438 478 ;; 257 001 ;", "; Old Timer {CITY: Rome} ;", "; IT ;"));
        // without a year: reported and left out of the counts
        patents.insert(new BasicDBObject("CPC", "; H01L 21/02 ;").append("Classification", "; 438 478 ;"));
        title(Settings.COLLECTIONCPC, "H01L 21/02", "Manufacture of semiconductor devices");
        title(Settings.COLLECTIONCPC, "G06F 3/01", "Input arrangements {for interaction}");
        title(Settings.COLLECTIONCPC, "C01B 32/182", "Graphene");
        title(Settings.COLLECTIONUSPC, "438", "Semiconductor manufacturing");
        title(Settings.COLLECTIONUSPC, "438 478", "Silicon carbide");
        title(Settings.COLLECTIONUSPC, "257", "Active solid-state devices");
        title(Settings.COLLECTIONUSPC, "257 001", "Tunneling");
    }

    /**
     * The year is stored as a double, and every document gets the WosCategories Physics.
     */
    static BasicDBObject document(String doi, double year, String keywords, String authorKeywords, String authors, String address, String fullAddress) {
        return new BasicDBObject("DOI", doi).append("PublicationYear", year).append("Keywords", keywords).append("AuthorKeyword", authorKeywords)
                .append("WosCategories", "; Physics;").append("Author", authors).append("Address", address).append("Country", address).append("FullAddress", fullAddress);
    }

    /**
     * The code fields use the importer's layout, '; code ;' joined by ';;', and the year is an
     * int.
     */
    static BasicDBObject patent(int year, String cpc, String uspc, String inventors, String country) {
        return new BasicDBObject("Year", year).append("CPC", cpc).append("Classification", uspc).append("Inventor", inventors).append("Country", country);
    }

    /**
     * Stores one key and title pair in the named collection of the classification database.
     */
    static void title(Settings collection, String key, String value) {
        Fixture.db(Settings.DBCLASSIFICATION).getCollection(collection.getContent()).insert(new BasicDBObject("key", key).append("value", value));
    }

    /**
     * A reply that is not a JSON object makes getAsJsonObject throw.
     */
    static JsonObject analyze(String search, String type, String filter) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("Search", search);
        request.addProperty("Type", type);
        request.addProperty("Filter", filter);
        return JsonParser.parseString(Fixture.post("/analyze", request.toString())).getAsJsonObject();
    }

    /**
     * Gson's parser accepts the single-quoted strings, and JsonObject equality ignores key order,
     * but 1 and '1' are not equal.
     */
    static void assertJson(String expected, JsonObject actual) {
        assertEquals(JsonParser.parseString(expected), actual);
    }

    @Test
    public void documentAnalysesAnswerEverySearch() throws Exception {
        assertJson("{'2018':1,'2019':3}", analyze("Years", "Dokument", ""));
        // 2019 has two matches (b and c) against one in 2018 (a), which gives 2.0. The first year
        // has no year before it and comes back as the string 0.
        JsonObject relative = analyze("YearsRelative", "Document", TOPIC);
        assertEquals("0", relative.get("2018").getAsString());
        assertEquals("2.0", relative.get("2019").getAsString());
        // the searched term is left out of its own count
        assertJson("{'FILMS':1,'OXIDE':1,'CARBON':1,'Count':3}", analyze("Keywords", "Document", TOPIC));
        // Author keywords come back as string counts, with graphene dropped there too. Count 5
        // sums FILMS, OXIDE, CARBON, oxide and sensor.
        assertJson("{'FILMS':1,'OXIDE':1,'CARBON':1,'oxide':'1','sensor':'1','Count':5}", analyze("AllKeywords", "Document", TOPIC));
        // Both fields count per year: 2018 has FILMS and sensor, and 2019 has OXIDE, CARBON and
        // oxide. 2017 is listed with 0 even though no document falls in it.
        JsonObject perYear = analyze("KeywordsPerYear", "Document", TOPIC);
        assertEquals(2, perYear.get("2018").getAsInt());
        assertEquals(3, perYear.get("2019").getAsInt());
        assertEquals(0, perYear.get("2017").getAsInt());
        // 3 keywords in 2019 over 2 in 2018 gives 1.5.
        assertEquals("1.5", analyze("KeywordsPerYearRelative", "Document", TOPIC).get("2019").getAsString());
        // Each author is tagged with the first comma part of the address. b's address has no
        // bracket and still gives Univ Y.
        assertJson("{'Smith, J{ Univ X }':1,'Doe, A{ Univ X }':1,'Smith, J{ Univ Y }':1,'Lee, K{ Univ Z }':1,'Count':4}", analyze("Author", "Document", TOPIC));
        JsonObject authors = analyze("AuthorsPerYear", "Document", TOPIC);
        assertEquals(2, authors.get("2018").getAsInt());
        assertEquals(2, authors.get("2019").getAsInt());
        // 2019's two authors over 2018's two gives 1.0.
        assertEquals("1.0", analyze("AuthorsPerYearRelative", "Document", TOPIC).get("2019").getAsString());
        assertJson("{'GB':1,'US':1,'CN':1,'Count':3}", analyze("Countries", "Document", TOPIC));
        // With the filter None, d's DE is counted as well.
        assertJson("{'GB':1,'US':1,'CN':1,'DE':1,'Count':4}", analyze("Addresses", "Document", "None"));
    }

    @Test(timeout = 60000)
    public void documentAuthorListsWithoutClosingSeparatorOrAddress() throws Exception {
        // Kim and Park's list has no closing ';' and both are still read. The timeout fails the
        // test rather than letting it hang if reading such a list does not end.
        documents.insert(document("e", 2019.0, "; PEROVSKITE;", "; ;", "; Kim, H; Park, S", "KR", "; [Kim, H; Park, S] KAIST, Daejeon, South Korea;"));
        // Passing null and then removing the field leaves no FullAddress, so Ito, M comes back
        // without an institution.
        BasicDBObject noAddress = document("f", 2019.0, "; PEROVSKITE;", "; ;", "; Ito, M;", "JP", null);
        noAddress.removeField("FullAddress");
        documents.insert(noAddress);
        assertJson("{'Kim, H{ KAIST }':1,'Park, S{ KAIST }':1,'Ito, M':1,'Count':3}", analyze("Author", "Document", "TS=('perovskite')"));
    }

    @Test
    public void storedKeywordTablesAreCutLikeComputedOnes() throws Exception {
        documents.remove(new BasicDBObject());
        // k1 to k50 counted 50 down to 1 times
        String keywords = ";";
        // The list grows on each turn, so record ki holds k1 to ki: k1 is counted 50 times and k50
        // once.
        for (int i = 1; i <= 50; i++) {
            keywords += " k" + i + ";";
            documents.insert(document("k" + i, 2019.0, keywords, "; ;", "; Roe, B;", "DE", "; ;"));
        }
        JsonObject computed = analyze("Keywords", "Document", "None");
        // 50 keywords plus Count.
        assertEquals(51, computed.size());
        // The second identical request is answered from the stored analysis and must hold the same
        // entries as the computed one.
        assertEquals(computed, analyze("Keywords", "Document", "None"));
    }

    @Test
    public void documentKeywordsWithoutFilterCountTheirOwnField() throws Exception {
        // GRAPHENE's 2 plus four single counts gives Count 6.
        assertJson("{'GRAPHENE':2,'FILMS':1,'OXIDE':1,'CARBON':1,'STEEL':1,'Count':6}", analyze("Keywords", "Document", "None"));
        assertJson("{'graphene':2,'sensor':1,'oxide':1,'alloy':1,'Count':5}", analyze("Keywords", "Document", "{Field: AuthorKeyword}"));
        assertJson("{'GRAPHENE':2,'FILMS':1,'OXIDE':1,'CARBON':1,'STEEL':1,'Count':6}", analyze("Keywords", "Document", "{Field: Keywords}"));
        // 6 from Keywords plus 5 from AuthorKeyword gives 11.
        assertEquals(11, analyze("AllKeywords", "Document", "None").get("Count").getAsInt());
        JsonObject perYear = analyze("KeywordsPerYear", "Document", "None");
        // 2018 has GRAPHENE, FILMS, graphene and sensor. 2019 has three keywords from b, two from
        // c and two from d.
        assertEquals(4, perYear.get("2018").getAsInt());
        assertEquals(7, perYear.get("2019").getAsInt());
    }

    @Test
    public void patentAnalysesAnswerEverySearch() throws Exception {
        assertJson("{'2018':2}", analyze("Years", "Patent", PATENTS));
        // Without the year tag the 2017 and 2003 patents join. The patent with no Year is left
        // out.
        assertJson("{'2003':1,'2017':1,'2018':2}", analyze("Years", "Patent", "x $ Classification=('None') ; CPC=('H01L 21/02') ;"));
        // None counts every dated patent, including the 2018 B62K one.
        assertJson("{'2003':1,'2017':1,'2018':3}", analyze("Years", "Patent", "None"));
        // 2019 has no patents, and 0 over 2018's two gives 0.0.
        assertEquals("0.0", analyze("YearsRelative", "Patent", PATENTS).get("2019").getAsString());
        // No start year is stored for this code, so the 2015 default applies.
        assertJson("{'Year':2015}", analyze("CPCFrom", "Patent", PATENTS));
        // titles through the classification collections, the searched CPC left out
        assertJson("{'Graphene':1}", analyze("Keywords", "Patent", PATENTS));
        // The 2017 patent's G06F 3/01 is reached even though the filter names 2018, and its title
        // loses its braces.
        assertJson("{'Input arrangements for interaction':1,'Graphene':1,'Silicon carbide':1,'Tunneling':1}", analyze("AllKeywords", "Patent", PATENTS));
        // 2017 gets G06F 3/01's title and 2018 gets Graphene. 2003 comes before CPC applies, so it
        // gets two US titles, Silicon carbide and Tunneling.
        JsonObject perYear = analyze("KeywordsPerYear", "Patent", PATENTS);
        assertEquals(1, perYear.get("2017").getAsInt());
        assertEquals(1, perYear.get("2018").getAsInt());
        assertEquals(0, perYear.get("2016").getAsInt());
        assertEquals(2, perYear.get("2003").getAsInt());
        // 1 keyword in 2018 over 1 in 2017 gives 1.0.
        assertEquals("1.0", analyze("KeywordsPerYearRelative", "Patent", PATENTS).get("2018").getAsString());
        // Inventor entries keep the spaces around them from the stored list. Ann Lee is on both
        // 2018 patents.
        assertJson("{' John Smith {CITY: Austin} ':1,' Ann Lee {CITY: Berlin} ':2,'Count':3}", analyze("Author", "Patent", PATENTS));
        JsonObject authors = analyze("AuthorsPerYear", "Patent", PATENTS);
        assertEquals(1, authors.get("2017").getAsInt());
        assertEquals(2, authors.get("2018").getAsInt());
        assertEquals(0, authors.get("2016").getAsInt());
        // 2018's two inventors over 2017's one gives 2.0.
        assertEquals("2.0", analyze("AuthorsPerYearRelative", "Patent", PATENTS).get("2018").getAsString());
        assertJson("{'US':1,'DE':2,'Count':3}", analyze("Countries", "Patent", PATENTS));
    }

    @Test
    public void patentAnalysesWithoutCpcTakePlainTextPatentsAndClassifications() throws Exception {
        // PATHTODOWNLOADPATENTS is set as a system property so the importer reads this fresh
        // folder.
        File folder = Files.createTempDirectory("patents").toFile();
        System.setProperty("PATHTODOWNLOADPATENTS", folder.getPath());
        // Two plain-text records, dated 1976 and 1975, zipped into 1976/pftaps19760106.txt.zip.
        PatentImportTest.zip(folder, 1976, "pftaps19760106.txt", PatentImportTest.text("039305833", "19760102", "Abrasive article")
                + PatentImportTest.text("039305841", "19751104", "Golf club"));
        new PatentImporter(false).importYear(1976, 1976);

        // Of the two text records, only one shows up, under 1976, next to setUp's patents.
        assertJson("{'1976':1,'2003':1,'2017':1,'2018':3}", analyze("Years", "Patent", "None"));
        // With no CPC code, every year's keywords come from US classes, with 438 478 itself left
        // out. 2003 and 2018 each gain Tunneling from 257 001, while 2017 has only 438 478 and
        // scores 0.
        JsonObject perYear = analyze("KeywordsPerYear", "Patent", "x $ Classification=('438 478') ; CPC=('None') ;");
        assertEquals(1, perYear.get("2003").getAsInt());
        assertEquals(0, perYear.get("2017").getAsInt());
        assertEquals(1, perYear.get("2018").getAsInt());
    }

    @Test
    public void queryMappingFillsFiltersWithoutCodes() throws Exception {
        // Stores the codes for the query text graphene. Later searches that give None codes get
        // them filled in from this.
        analyze("AddParameter", "Patent", "graphene $ Classification=('438 478') ; CPC=('H01L 21/02') ;");
        // The filled filter matches the same two 2018 patents as PATENTS.
        assertJson("{'2018':2}", analyze("Years", "Patent", "graphene $ Classification=('None') ; CPC=('None') ; {Year: 2018}"));
        assertJson("{'Graphene':1}", analyze("Keywords", "Patent", "graphene $ Classification=('None') ; CPC=('None') ; {Year: 2018}"));
    }

    @Test
    public void doneAnalysesAreAnsweredFromTheStore() throws Exception {
        assertJson("{'2018':1,'2019':3}", analyze("Years", "Document", "None"));
        documents.insert(document("e", 2020.0, "; IRON;", "; iron;", "; Ray, C;", "FR", "; Univ V, Paris, France;"));
        // The 2020 document is not seen because the stored answer is returned.
        assertJson("{'2018':1,'2019':3}", analyze("Years", "Document", "None"));
        // Clearing the stored document analyses makes the next request compute again.
        new DoneAnalyzes().deleteDocumentCollection();
        assertJson("{'2018':1,'2019':3,'2020':1}", analyze("Years", "Document", "None"));

        // per-year analyses are stored under the filter as it was asked for
        analyze("KeywordsPerYear", "Document", TOPIC);
        analyze("AuthorsPerYear", "Document", "TS=('graphene')");
        // TOPIC and the plain topic are stored separately, and each is found by rebuilding its
        // filter from the same string.
        assertNotNull(new DoneAnalyzes().getAnalyzeDocument(new FilterBuilderDocument().bySearchString(TOPIC)).get("KeywordsPerYear"));
        assertNotNull(new DoneAnalyzes().getAnalyzeDocument(new FilterBuilderDocument().bySearchString("TS=('graphene')")).get("AuthorsPerYear"));
    }
}
