/*
 * Tests WOSImporter on .xls exports written with Apache POI into a fresh folder named by
 * PATHTOWOSFILES. Each test writes a sheet in the export layout, runs doImport and reads the
 * stored documents back by DOI. The assertions cover text fields stored between "; " and ";",
 * country names turned into two-letter codes, and a repeated DOI kept once. They also cover rows
 * without a DOI and the file being moved into done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

public class WosImportTest {

    File folder;
    DBCollection documents;

    @BeforeClass
    public static void start() {
        Fixture.start();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before each test. A new folder and a dropped document database keep each test's
        // files and documents apart.
        folder = Files.createTempDirectory("wos").toFile();
        System.setProperty("PATHTOWOSFILES", folder.getPath());
        Fixture.db(Settings.DBDOCUMENT).dropDatabase();
        documents = Fixture.db(Settings.DBDOCUMENT).getCollection(Settings.COLLECTIONDOCUMENT.getContent());
    }

    /** A row of the export layout: text in the cells 5 to 61, numbers where the importer reads numbers; then column, value pairs. */
    static Object[] row(Object... overrides) {
        // 62 cells, so column 61, the DOI, fits. Cells 0 to 4 stay null and write() never reads
        // them.
        Object[] cells = new Object[62];
        for (int c = 5; c < 62; c++) {
            cells[c] = "text" + c;
        }
        for (int c : new int[] {30, 31, 32, 33, 44, 57}) {
            // Each numeric column holds its own number as a double, so column 30 holds 30.0.
            cells[c] = 1.0 * c;
        }
        // Overrides come in pairs of column and value: row(61, "x") sets cell 61 to "x". An odd
        // count makes overrides[i + 1] go out of bounds.
        for (int i = 0; i < overrides.length; i += 2) {
            cells[(Integer) overrides[i]] = overrides[i + 1];
        }
        return cells;
    }

    static void write(File file, Object[]... rows) throws Exception {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet();
        // Row 0 is a one-cell header, so records start at row 1.
        sheet.createRow(0).createCell(0).setCellValue("header");
        for (int r = 0; r < rows.length; r++) {
            HSSFRow row = sheet.createRow(r + 1);
            for (int c = 5; c < 62; c++) {
                // A Double becomes a numeric cell and anything else is cast to String, so override
                // values must be one of those two types.
                if (rows[r][c] instanceof Double) {
                    row.createCell(c).setCellValue((Double) rows[r][c]);
                } else {
                    row.createCell(c).setCellValue((String) rows[r][c]);
                }
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
    }

    BasicDBObject byDoi(String doi) {
        return (BasicDBObject) documents.findOne(new BasicDBObject("DOI", doi));
    }

    @Test
    public void importStoresEveryRowAndMovesTheFileToDone() throws Exception {
        write(new File(folder, "savedrecs.xls"),
                row(5, "Smith, J", 8, "Graphene sheets", 20, "GRAPHENE; FILMS", 22, "Univ X, London, England", 44, 2019.0, 61, "10.1/a"),
                row(5, "Doe, A", 44, 2018.0, 61, "10.1/b"));
        new WOSImporter().doImport();

        assertEquals(2, documents.count());
        BasicDBObject first = byDoi("10.1/a");
        assertEquals("; Smith, J;", first.getString("Author"));
        assertEquals("; Graphene sheets;", first.getString("Title"));
        assertEquals("; GRAPHENE; FILMS;", first.getString("Keywords"));
        assertEquals("; Univ X, London, England;", first.getString("FullAddress"));
        assertEquals("GB", first.getString("Address"));
        assertEquals(2019.0, first.getDouble("PublicationYear"), 0);
        assertEquals(2018.0, byDoi("10.1/b").getDouble("PublicationYear"), 0);
        assertFalse(new File(folder, "savedrecs.xls").exists());
        assertTrue(new File(folder, "done/savedrecs.xls").exists());
    }

    @Test
    public void countriesBecomeIsoCodes() throws Exception {
        write(new File(folder, "countries.xls"),
                row(22, "Tsinghua Univ, Beijing, Peoples R China", 37, "LONDON, ENGLAND", 61, "switch"),
                row(22, "TU Munich, Munich, Germany", 37, "BERLIN, GERMANY", 61, "fallback"),
                row(22, "Univ X, Boston, MA 02115 USA", 37, "NEW YORK, NY 10013 USA", 61, "usa"),
                row(22, "Nowhere Inst, Atlantis", 37, "Peoples R China", 61, "none"));
        new WOSImporter().doImport();

        // The address column 22 and column 37 name different countries, so Address comes from
        // Beijing (CN) and Country from LONDON, ENGLAND (GB).
        assertEquals("CN", byDoi("switch").getString("Address"));
        assertEquals("GB", byDoi("switch").getString("Country"));
        assertEquals("DE", byDoi("fallback").getString("Address"));
        assertEquals("DE", byDoi("fallback").getString("Country"));
        // A US address ending in a state and ZIP code, as in "MA 02115 USA", is expected to give
        // US in both fields.
        assertEquals("US", byDoi("usa").getString("Address"));
        assertEquals("US", byDoi("usa").getString("Country"));
        // An address naming no known country leaves Address unset.
        assertNull(byDoi("none").get("Address"));
        // the publisher column's spellings are upper case
        assertNull(byDoi("none").get("Country"));
    }

    @Test
    public void storedDoiIsSkippedAndCellTypesAreRead() throws Exception {
        // First has a number, 2015.0, in the keyword column 19 and text, "2019", in the numeric
        // year column 44. Third and Fourth have empty DOIs.
        write(new File(folder, "a.xls"), row(5, "First", 19, 2015.0, 44, "2019", 61, "10.1/same"),
                row(5, "Second", 61, "10.1/same"), row(5, "Third", 61, ""), row(5, "Fourth", 61, ""));
        new WOSImporter().doImport();

        // rows without a DOI are each stored, without one
        assertEquals(2, documents.count(new BasicDBObject("DOI", new BasicDBObject("$exists", false))));
        // The three documents are First, kept for 10.1/same while Second is skipped, plus the two
        // rows without a DOI.
        assertEquals(3, documents.count());
        BasicDBObject document = byDoi("10.1/same");
        assertEquals("; First;", document.getString("Author"));
        // A numeric cell read as text comes out in Java's double form, 2015.0.
        assertEquals("; 2015.0;", document.getString("AuthorKeyword"));
        // A year given as text instead of a number is expected to leave PublicationYear unset.
        assertNull(document.get("PublicationYear"));
        assertTrue(new File(folder, "done/a.xls").exists());
    }
}
