/*
 * Builds bulk grant files in the three layouts the importer reads (newer XML, older XML/SGML and
 * plain text), zips them into a temp year folder, runs importYear and checks the records stored.
 * setUp points PATHTODOWNLOADPATENTS at a new folder and drops the patent database, so every test
 * counts from zero. tearDown clears the delete switch that one test sets. The last tests call
 * modifyEntries and getRealUSPTC directly to pin how US classes are cleaned and normalised.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

public class PatentImportTest {

    File folder;
    DBCollection patents;

    @BeforeClass
    public static void start() {
        Fixture.start();
    }

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("patents").toFile();
        System.setProperty("PATHTODOWNLOADPATENTS", folder.getPath());
        Fixture.db(Settings.DBPATENT).dropDatabase();
        patents = Fixture.db(Settings.DBPATENT).getCollection(Settings.COLLECTIONPATENT.getContent());
    }

    @After
    public void tearDown() {
        // Without this, the YES set in recordsMissingWhatIsRequiredAreCountedWrong would make
        // later imports delete extracted files.
        System.clearProperty("DELETEFILEAFTEIMPORT");
    }

    /** A grant of the newer XML layout; cpc and uspc may be null. */
    static String newer(String number, String date, String cpc, String uspc, String claim) {
        String grant = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE us-patent-grant SYSTEM \"us-patent-grant-v45.dtd\" [ ]>\n"
                + "<us-patent-grant lang=\"EN\" country=\"US\" date-produced=\"" + date + "\" date-publ=\"" + date + "\">\n"
                + "<doc-number>" + number + "</doc-number>\n";
        if (cpc != null) {
            // Splitting on space or slash turns H01L 21/02 into H01L, 21 and 02, giving section H,
            // class 01, subclass L, main group 21 and subgroup 02. A code without both separators,
            // or with a first part shorter than four characters, throws.
            String[] part = cpc.split("[ /]");
            grant += "<classifications-cpc>\n<main-cpc>\n<classification-cpc>\n<cpc-version-indicator><date>20130101</date></cpc-version-indicator>\n"
                    + "<section>" + part[0].charAt(0) + "</section>\n<class>" + part[0].substring(1, 3) + "</class>\n"
                    + "<subclass>" + part[0].charAt(3) + "</subclass>\n<main-group>" + part[1] + "</main-group>\n"
                    + "<subgroup>" + part[2] + "</subgroup>\n</classification-cpc>\n</main-cpc>\n</classifications-cpc>\n";
        }
        if (uspc != null) {
            grant += "<classification-national>\n<country>US</country>\n<main-classification>" + uspc + "</main-classification>\n</classification-national>\n";
        }
        // The applicant is in Austin, US, and the inventor, Smith plus the number, is in Berlin,
        // DE. The number in the last name lets find pick out a single record.
        return grant + "<us-applicants>\n<us-applicant sequence=\"001\" app-type=\"applicant\">\n<addressbook>\n<orgname>Acme Corp</orgname>\n"
                + "<address>\n<city>Austin</city>\n<country>US</country>\n</address>\n</addressbook>\n</us-applicant>\n</us-applicants>\n"
                + "<inventors>\n<inventor sequence=\"001\">\n<addressbook>\n<last-name>Smith" + number + "</last-name>\n<first-name>John</first-name>\n"
                + "<address>\n<city>Berlin</city>\n<country>DE</country>\n</address>\n</addressbook>\n</inventor>\n</inventors>\n"
                + (claim == null ? "" : "<claims>\n<claim id=\"CLM-00001\" num=\"00001\">\n<claim-text>" + claim + "</claim-text>\n</claim>\n</claims>\n")
                + "</us-patent-grant>\n";
    }

    /** A grant of the older XML/SGML layout. */
    static String older(String number, String classification) {
        // B140 fixes the date at 20020101, so records in this layout land in 2002 whatever folder
        // holds them. The classification markup is pasted in as given.
        return "<!DOCTYPE PATDOC [\n<PATDOC DTD=\"2.5\">\n<SDOBI>\n<B100>\n<B110><DNUM><PDAT>" + number + "</PDAT></DNUM></B110>\n"
                + "<B140><DATE><PDAT>20020101</PDAT></DATE></B140>\n</B100>\n<B500>\n" + classification + "\n</B500>\n"
                + "<B700>\n<B720>\n<B721>\n<PARTY-US>\n<NAM><FNM><PDAT>Jane</PDAT></FNM><SNM><STEXT><PDAT>Doe" + number + "</PDAT></STEXT></SNM></NAM>\n"
                + "<ADR><CITY><PDAT>Boston</PDAT></CITY><STATE><PDAT>MA</PDAT></STATE></ADR>\n</PARTY-US>\n</B721>\n</B720>\n"
                + "<B730>\n<B731>\n<PARTY-US>\n<NAM><ONM><STEXT><PDAT>Widget Inc</PDAT></STEXT></ONM></NAM>\n</PARTY-US>\n</B731>\n</B730>\n"
                + "</B700>\n</SDOBI>\n</PATDOC>\n";
    }

    /**
     * One PATN record with number, application date, title and a Toronto inventor; the stored year
     * comes from APD.
     */
    static String text(String number, String date, String title) {
        return "PATN\nWKU  " + number + "\nAPD  " + date + "\nTTL  " + title + "\nINVT\nNAM  Miller; Ann\nCTY  Toronto\nCNT  CA\n";
    }

    /** Zips each name, content pair into folder/year/name.zip. */
    static void zip(File folder, int year, String... files) throws Exception {
        File yearFolder = new File(folder, String.valueOf(year));
        yearFolder.mkdirs();
        // files alternates name and content, so an odd count throws on files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(yearFolder, files[i] + ".zip")))) {
                out.putNextEntry(new ZipEntry(files[i]));
                out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Returns the first record whose key matches value as a regular expression, or null if there
     * is none.
     */
    BasicDBObject find(String key, String value) {
        return (BasicDBObject) patents.findOne(new BasicDBObject(key, new BasicDBObject("$regex", value)));
    }

    @Test
    public void everyRecordOfEachLayoutIsImported() throws Exception {
        // All three layouts in one 2018 folder: 3 newer, 4 older and 2 plain records, 9 in all.
        zip(folder, 2018,
                "ipg180102.xml", newer("1", "20180102", "H01L 21/02", "438478", null) + newer("2", "20180102", "H01L 21/02", null, null)
                        + newer("3", "20180102", "G06F 3/01", null, null),
                "pg020101.sgm", older("1", "<B582><PDAT>438478</PDAT></B582>") + older("2", "<PNC><PDAT>  7123</PDAT></PNC>")
                        + older("3", "<B582><PDAT>D 2345</PDAT></B582>")
                        + older("4", "<B582><PDAT>4384781</PDAT></B582>\n<B582><PDAT>438478</PDAT></B582>"),
                "pftaps19760106.txt", text("039305833", "19751104", "Abrasive article") + text("039305841", "19751104", "Golf club"));
        new PatentImporter(false).importYear(2018, 2018);

        assertEquals(9, patents.count());
        // The trailing space makes Smith1 match only the first grant's inventor.
        BasicDBObject grant = find("Inventor", "Smith1 ");
        assertEquals(2018, grant.getInt("Year"));
        assertEquals("; H01L 21/02 ;", grant.getString("CPC"));
        // 438478 is stored split as 438 478.
        assertEquals("; 438 478 ;", grant.getString("Classification"));
        assertEquals("; John Smith1 {CITY: Berlin} ;", grant.getString("Inventor"));
        assertEquals("; Acme Corp {CITY: Austin} ;", grant.getString("Org"));
        // The applicant's country comes first, then the inventor's.
        assertEquals("; US ;; DE ;", grant.getString("Country"));
        assertEquals("; G06F 3/01 ;", find("Inventor", "Smith3 ").getString("CPC"));

        BasicDBObject old = find("Inventor", "Doe1 ");
        assertEquals(2002, old.getInt("Year"));
        assertEquals("; 438 478 ;", old.getString("Classification"));
        assertEquals("; Jane Doe1 {CITY: Boston} ;", old.getString("Inventor"));
        assertEquals("; Widget Inc ;", old.getString("Org"));
        // '  7123' pads to class 007.
        assertEquals("; 007 123 ;", find("Inventor", "Doe2 ").getString("Classification"));
        assertEquals("; D02 345 ;", find("Inventor", "Doe3 ").getString("Classification"));
        // a class that is the start of one already stored is a class of its own
        assertEquals("; 438 478.1 ;; 438 478 ;", find("Inventor", "Doe4 ").getString("Classification"));

        // Plain records store Text, City, Country and a string Year taken from APD, not from the
        // folder.
        BasicDBObject plain = find("Text", "Golf club");
        assertEquals("1975", plain.getString("Year"));
        assertEquals("Toronto", plain.getString("City"));
        assertEquals("CA", plain.getString("Country"));
        // The extracted file stays because the delete switch is unset.
        assertTrue(new File(folder, "2018/ipg180102.xml").exists());
    }

    @Test
    public void recordsMissingWhatIsRequiredAreCountedWrong() throws Exception {
        // Record 1 has a claim but no classification, record 2 has a CPC code but no claim, and
        // record 3 has both.
        zip(folder, 2019, "ipg190101.xml", newer("1", "20190101", null, null, "A claim.") + newer("2", "20190101", "H01L 21/02", null, null)
                + newer("3", "20190101", "H01L 21/02", null, "Another claim."));
        System.setProperty("DELETEFILEAFTEIMPORT", "YES");
        // true asks for claim text, so record 2 is rejected as well.
        PatentImporter importer = new PatentImporter(true);
        importer.importYear(2019, 2019);

        // without classification, and without claim text, while text is wanted
        assertEquals(1, patents.count());
        assertEquals("; Another claim. ;", find("Inventor", "Smith3 ").getString("Text"));
        // countMap counts all three records read for 2019, and wrongMap counts the two rejected.
        assertEquals(Integer.valueOf(3), importer.countMap.get(2019));
        assertEquals(Integer.valueOf(2), importer.wrongMap.get(2019));
        // DELETEFILEAFTEIMPORT YES removes the extracted XML, but the zip remains.
        assertFalse(new File(folder, "2019/ipg190101.xml").exists());
        assertTrue(new File(folder, "2019/ipg190101.xml.zip").exists());
    }

    @Test
    public void modifyEntriesKeepsTheClassesTheUspcListHolds() {
        Fixture.db(Settings.DBCLASSIFICATION).dropDatabase();
        AnalyzeTest.title(Settings.COLLECTIONUSPC, "438", "Semiconductor manufacturing");
        AnalyzeTest.title(Settings.COLLECTIONUSPC, "438 478", "Silicon carbide");
        // 999 001 has no class in the USPC list and is dropped.
        patents.insert(new BasicDBObject("Year", 2001).append("Classification", "; 999 001 ;; 438 478 ;"));
        PatentImporter importer = new PatentImporter(false);
        importer.modifyEntries();
        // A second pass leaves the result unchanged.
        importer.modifyEntries();
        assertEquals("; 438 478 ;", patents.findOne().get("Classification"));
    }

    @Test
    public void uspcNotationsAreNormalised() {
        // The class pads to three digits.
        assertEquals("007 123", PatentImporter.getRealUSPTC("  7123"));
        assertEquals("012 345", PatentImporter.getRealUSPTC(" 12345"));
        // Design classes become D plus two digits, with or without a space.
        assertEquals("D02 345", PatentImporter.getRealUSPTC("D 2345"));
        assertEquals("D02 345", PatentImporter.getRealUSPTC("D2 345"));
        // DIG loses its leading zero; FOR is kept as given.
        assertEquals("123 DIG12", PatentImporter.getRealUSPTC("123DIG012"));
        assertEquals("428 FOR100", PatentImporter.getRealUSPTC("428FOR100"));
        // Digits after the sixth go behind a point.
        assertEquals("123 456.00", PatentImporter.getRealUSPTC("12345600"));
        // X is dropped and the trailing letter is kept.
        assertEquals("123 456A", PatentImporter.getRealUSPTC("123456XA"));
        // The part from the hyphen on is dropped.
        assertEquals("123 456", PatentImporter.getRealUSPTC("123456-1"));
        // Inputs of three or five characters give an empty string.
        assertEquals("", PatentImporter.getRealUSPTC("123"));
        assertEquals("", PatentImporter.getRealUSPTC("12345"));
    }
}
