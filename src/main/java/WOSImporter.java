/*
 * Loads exported document records from .xls spreadsheets in a configured folder into a MongoDB
 * collection, one document per sheet row. Each row's cells are read by fixed column position. Most
 * text fields are wrapped as "; value;", numbers are stored as doubles, and the address and
 * publisher countries are reduced to ISO alpha-2 codes through a map built once from the JDK's ISO
 * country list. Rows whose DOI is already stored are counted as duplicates instead of being
 * inserted; rows without a DOI are all inserted. Each processed file is moved into a done
 * subfolder, so a later run skips it.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;

public class WOSImporter {
    String path;
    DBCollection collection;
    private MongoClient mongo;
    private DB mongoDB;
    /**
     * Maps upper-case ISO alpha-3 country codes to a Locale carrying that country. It is filled
     * before any import.
     */
    private Map<String, Locale> localeMap;

    public WOSImporter() {

        // Generate a map with the alpha 3 code of the country as key and the Locale as value
        initCountryCodeMapping();

        // Load all relevant settings
        path = Settings.PATHTOWOSFILES.getContent();
        mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
        mongoDB = mongo.getDB(Settings.DBDOCUMENT.getContent());

        // Load document collection from database or create a new one if it does not exist
        if (mongoDB.getCollectionNames().contains(Settings.COLLECTIONDOCUMENT.getContent())) {
            collection = mongoDB.getCollection(Settings.COLLECTIONDOCUMENT.getContent());
        } else {
            // A new collection gets a unique index on DOI, so a second document with an already
            // stored DOI is rejected by the database as well as by the findOne check in doImport.
            // The index is sparse, so it leaves the documents without a DOI alone.
            collection = mongoDB.getCollection(Settings.COLLECTIONDOCUMENT.getContent());
            // Create index for DOI to avoid duplicate entries
            collection.createIndex(new BasicDBObject("DOI", 1), new BasicDBObject("name", "DOI").append("unique", true).append("sparse", true));
        }

        // Creating the done folder up front gives the move at the end of each file a target.
        createDoneDirectory();
    }

    private void initCountryCodeMapping(){
        String[] countries = Locale.getISOCountries();
        localeMap = new HashMap<String, Locale>(countries.length);
        for (String country : countries) {
            Locale locale = new Locale("", country);
            // Keys are alpha-3 codes; for example, Locale("", "DE") gives "DEU". Upper-casing the
            // keys matches the upper-case codes used in doImport.
            localeMap.put(locale.getISO3Country().toUpperCase(), locale);
        }
    }

    /**
     * Creates the "done" directory if it does not exist yet
     */
    private void createDoneDirectory() {
        File directory = new File(Settings.PATHTOWOSFILES.getContent(), "done");
        if (!directory.exists()) {
            directory.mkdir();
        }
    }

    /**
     * Processes every plain file in the folder whose name contains ".xls" and then moves it away.
     * Files already in done are never reached, because done is a subdirectory and directories are
     * skipped.
     */
    public void doImport() throws IOException {
        // List the files of the WOS directory
        File directory = new File(Settings.PATHTOWOSFILES.getContent());
        String[] array = directory.list();
        int duplicates = 0;
        for (int i = 0; i < array.length; i++) {
            // Open the xls file which contains the document information
            File file = new File(Settings.PATHTOWOSFILES.getContent(), array[i]);
            if (!file.isDirectory()) {
                if (file.getName().contains(".xls")) {
                    System.out.println("[INFO] Current File:" + file.getName());
                    // Each file is read with HSSF, which handles the binary .xls format, and only
                    // its first sheet is imported.
                    POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(file)); //Load file

                    HSSFWorkbook wb = new HSSFWorkbook(fs);

                    // Get the first sheet of the xls
                    HSSFSheet sheet = wb.getSheetAt(0);
                    // Get the number of rows
                    int rows = sheet.getLastRowNum() + 1;
                    // Row 0 is skipped as the header. The loop bound is one past the last row's
                    // index, and null rows, such as blank rows between others, are skipped.
                    for (int r = 1; r < rows; r++) {
                        // Iterate through each row if it isn't empty
                        HSSFRow row = sheet.getRow(r);
                        // Column positions are fixed, so the sheet must follow this layout. A
                        // missing cell makes getCell return null, and reading from it then throws.
                        // Text values are wrapped as "; value;"; for example, "Smith, J" becomes
                        // "; Smith, J;".
                        if (row != null) {
                            // Create a DBObject
                            BasicDBObject document = new BasicDBObject();
                            //Write data into DBObject
                            String key = "; " + row.getCell(5).getStringCellValue() + ";";
                            document.put("Author", key);

                            key = "; " + row.getCell(8).getStringCellValue() + ";";
                            document.put("Title", key);

                            key = "; " + row.getCell(9).getStringCellValue() + ";";
                            document.put("SourceTitle", key);

                            key = "; " + row.getCell(13).getStringCellValue() + ";";
                            document.put("DocumentType", key);

                            // Check if the keyword is a number
                            if (row.getCell(19).getCellType() == Cell.CELL_TYPE_NUMERIC) {
                                // Numeric cells are converted through String.valueOf(double), so a
                                // keyword cell holding 2015 is stored as "; 2015.0;". Reading a
                                // numeric cell as a string would throw instead.
                                key = "; " + String.valueOf(row.getCell(19).getNumericCellValue()) + ";";
                                document.put("AuthorKeyword", key);
                            } else {
                                key = "; " + row.getCell(19).getStringCellValue() + ";";
                                document.put("AuthorKeyword", key);
                            }

                            key = "; " + row.getCell(20).getStringCellValue() + ";";
                            document.put("Keywords", key);

                            key = "; " + row.getCell(21).getStringCellValue() + ";";
                            document.put("Abstract", key);

                            // The full address is stored as it is, the country is taken from the part after the last comma.
                            // It is mapped to an ISO code via a small dictionary of Web of Science spellings,
                            // otherwise via the English country names.
                            // Countries that still have no match are printed, except some former states.
                            String completeAddress = row.getCell(22).getStringCellValue();
                            document.put("FullAddress", "; "+ completeAddress + ";");

                            // Only the text after the last comma counts. With no comma,
                            // lastIndexOf gives -1 and the whole string is used. For example,
                            // "Univ X, Boston, MA 02115 USA" gives "MA 02115 USA", which contains
                            // "USA" and so becomes "UNITED STATES".
                            String address = completeAddress.substring(completeAddress.lastIndexOf(',') + 1).trim();
                            if (address.contains("USA")) {
                                address = "UNITED STATES";
                            }
                            String iso3countrycode = null;
                            // These cases compare with exact case, using the mixed-case spelling
                            // of this column, and each of them yields an alpha-3 code present in
                            // localeMap.
                            switch (address) {
                                case "England": iso3countrycode = "GBR";
                                    break;
                                case "Peoples R China": iso3countrycode = "CHN";
                                    break;
                                case "U Arab Emirates": iso3countrycode = "ARE";
                                    break;
                                case "Scotland": iso3countrycode = "GBR";
                                    break;
                                case "Wales": iso3countrycode = "GBR";
                                    break;
                                case "Byelarus": iso3countrycode = "BLR";
                                    break;
                                case "North Ireland": iso3countrycode = "GBR";
                                    break;
                                case "North Macedonia": iso3countrycode = "MKD";
                                    break;
                                default: iso3countrycode = null;
                            }
                            // A switch match is converted to alpha-2 right away. The fallback
                            // below runs only when the switch found nothing.
                            if (iso3countrycode != null) {
                                document.put("Address", iso3CountryCodeToIso2CountryCode(iso3countrycode));
                            }
                            if (iso3countrycode == null) {
                                // As a fallback, the name is compared, ignoring case, with each
                                // ISO country's English display name. So "UNITED STATES" matches
                                // "United States", and "Germany" gives DEU and then DE.
                                for (String country: Locale.getISOCountries()) {
                                    Locale locale = new Locale("en", country);
                                    if (locale.getDisplayCountry(locale).equalsIgnoreCase(address)) {
                                        iso3countrycode = locale.getISO3Country();
                                        document.put("Address", iso3CountryCodeToIso2CountryCode(iso3countrycode));
                                        break;
                                    }
                                }
                            }
                            // A row with no match keeps no Address field. The unmatched name is
                            // printed unless it is on the exclusion list.
                            if (iso3countrycode == null) {
                                boolean excluded = address.equalsIgnoreCase("YUGOSLAVIA");
                                excluded = excluded || address.equalsIgnoreCase("SERBIA MONTENEG");
                                excluded = excluded || address.equalsIgnoreCase("BOSNIA & HERCEG");
                                if (!excluded) {
                                    System.out.println(address);
                                }
                            }


                            // Check if the Funding Agency is a number or if it is a String
                            if (row.getCell(27).getCellType() == Cell.CELL_TYPE_NUMERIC) {
                                key = "; " + String.valueOf(row.getCell(27).getNumericCellValue()) + ";";
                                document.put("FundingOrg", key);
                            } else {
                                key = "; " + row.getCell(27).getStringCellValue() + ";";
                                document.put("FundingOrg", key);
                            }

                            // Check if the Funding Text is a number or if it is a String
                            if (row.getCell(28).getCellType() == Cell.CELL_TYPE_NUMERIC) {
                                key = "; " + String.valueOf(row.getCell(28).getNumericCellValue()) + ";";
                                document.put("FundingText", key);
                            } else {
                                key = "; " + row.getCell(28).getStringCellValue() + ";";
                                document.put("FundingText", key);
                            }

                            // These counts are read as numbers and stored as doubles. A text cell
                            // here makes getNumericCellValue throw.
                            double doubleValue = row.getCell(30).getNumericCellValue();
                            document.put("CitedReferenceCount", doubleValue);

                            doubleValue = row.getCell(31).getNumericCellValue();
                            document.put("CitedTimes", doubleValue);

                            doubleValue = row.getCell(32).getNumericCellValue();
                            document.put("OneHundredEightyUsageCount", doubleValue);

                            doubleValue = row.getCell(33).getNumericCellValue();
                            document.put("Since2013UsageCount", doubleValue);

                            // Publisher, city and date are stored as plain text, without the
                            // wrapping used for the list-like fields.
                            String text = row.getCell(35).getStringCellValue();
                            document.put("Publisher", text);

                            text = row.getCell(36).getStringCellValue();
                            document.put("PublisherCity", text);

                            // The publisher country is taken from the part after the last comma.
                            // It is mapped to an ISO code via a small dictionary of Web of Science spellings,
                            // otherwise via the English country names.
                            // Countries that still have no match are printed, except some former states.
                            text = row.getCell(37).getStringCellValue();
                            // Same country extraction as for the address, but this column's switch
                            // uses upper-case spellings. Mixed-case names therefore match only
                            // through the English display-name fallback.
                            String country = text.substring(text.lastIndexOf(',') + 1).trim();
                            if (country.contains("USA")) {
                                country = "UNITED STATES";
                            }
                            iso3countrycode = null;
                            switch (country) {
                                case "ENGLAND": iso3countrycode = "GBR";
                                    break;
                                case "PEOPLES R CHINA": iso3countrycode = "CHN";
                                    break;
                                case "U ARAB EMIRATES": iso3countrycode = "ARE";
                                    break;
                                case "SCOTLAND": iso3countrycode = "GBR";
                                    break;
                                case "WALES": iso3countrycode = "GBR";
                                    break;
                                case "BYELARUS": iso3countrycode = "BLR";
                                    break;
                                case "NORTH IRELAND": iso3countrycode = "GBR";
                                    break;
                                default: iso3countrycode = null;
                            }
                            // Country is set only when a code is found, either here or in the loop
                            // below.
                            if (iso3countrycode != null) {
                                document.put("Country", iso3CountryCodeToIso2CountryCode(iso3countrycode));
                            }
                            if (iso3countrycode == null) {
                                for (String countryMap: Locale.getISOCountries()) {
                                    Locale locale = new Locale("en", countryMap);
                                    if (locale.getDisplayCountry(locale).equalsIgnoreCase(country)) {
                                        iso3countrycode = locale.getISO3Country();
                                        document.put("Country", iso3CountryCodeToIso2CountryCode(iso3countrycode));
                                        break;
                                    }
                                }
                            }
                            if (iso3countrycode == null) {
                                boolean excluded = country.equalsIgnoreCase("YUGOSLAVIA");
                                excluded = excluded || country.equalsIgnoreCase("SERBIA MONTENEG");
                                excluded = excluded || country.equalsIgnoreCase("BOSNIA & HERCEG");
                                if (!excluded) {
                                    System.out.println(country);
                                }
                            }


                            text = row.getCell(43).getStringCellValue();
                            document.put("PublicationDate", text);

                            // Check if the cell in which the publication year is stored
                            // in the xls is a number or not
                            int res = row.getCell(44).getCellType();
                            // A non-numeric year cell leaves PublicationYear out of the document
                            // instead of failing.
                            if (res == Cell.CELL_TYPE_NUMERIC) {
                                doubleValue = row.getCell(44).getNumericCellValue();
                                document.put("PublicationYear", doubleValue);
                            }

                            doubleValue = row.getCell(57).getNumericCellValue();
                            document.put("NumberOfPages", doubleValue);

                            key = "; " + row.getCell(58).getStringCellValue() + ";";
                            document.put("WosCategories", key);

                            key = "; " + row.getCell(59).getStringCellValue() + ";";
                            document.put("ResearchAreas", key);

                            // The DOI is stored unwrapped so it can be looked up directly. The
                            // findOne check skips and counts rows whose DOI is already stored,
                            // including repeats within the same file. A row without a DOI is
                            // stored without one, and always.
                            key = row.getCell(61).getStringCellValue();
                            if (!key.isEmpty()) document.put("DOI", key);

                            if (key.isEmpty() || collection.findOne(new BasicDBObject("DOI", key)) == null) {
                                collection.insert(document);
                            } else {
                                duplicates++;
                            }
                        }
                    }
                    // The duplicate count is printed and reset once per file.
                    if (duplicates != 0) {
                        System.out.println("Duplikate: " + duplicates);
                    }
                    duplicates = 0;

                    // Move the completely processed file to the "done" directory
                    String path = file.getAbsolutePath();
                    // The target keeps the file name and places it in the done subfolder beside
                    // it; for example, /wos/a.xls becomes /wos/done/a.xls.
                    int index = path.lastIndexOf(File.separatorChar);

                    path = path.substring(0, index) + File.separator + "done" + File.separator + file.getName();
                    // A failed move throws, rather than leave the file to be imported again.
                    Files.move(file.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Returns the alpha-2 code of the Locale stored for an alpha-3 code; for example, GBR gives
     * GB. The code must be a key of localeMap, otherwise get returns null and the call fails.
     */
    private String iso3CountryCodeToIso2CountryCode(String iso3CountryCode){
        return localeMap.get(iso3CountryCode).getCountry();
    }

}
