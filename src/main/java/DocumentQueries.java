/*
 * Runs analyses over the document collection. Each public method scans the documents that match a
 * FilterBuilderDocument through getDocuments and builds a JsonObject of counts or ratios, keyed by
 * year, keyword, author or address string. Every analysis first asks DoneAnalyzes whether a stored
 * record exists for the filter. If that record holds the method's key, the saved JSON text is
 * parsed and returned; otherwise the result is computed and saved under that key. The per-year and
 * ratio methods call withYear, withField and removeField on the same filter object they were
 * given, and put back the year they read, or take the loop's off, before saving. Keyword and
 * author tables carry an extra Count property with the total number of items.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is the analyzing block for analyzing documents stored in the database. It enables finding
 * all entries in the document database and prepares them for the user to use.
 *
 * It also is by default creating a document unique index on the DOI to not have two entries with the same one.
 */
public class DocumentQueries{
    /**
     * Document collection that every scan in this class runs against; it is set once by the
     * constructor.
     */
    DBCollection collection;
    /**
     * Store of finished analyses; each DocumentQueries creates its own DoneAnalyzes, on the
     * client that all DoneAnalyzes share.
     */
    DoneAnalyzes analyzes = new DoneAnalyzes();
    private DB mongoDB;

    /**
     * Picks the document database from Settings. The unique ascending index named DOI is created
     * only when the collection does not exist yet, so an existing collection is used as it is.
     * Once the index exists, MongoDB rejects a second document with the same DOI; being sparse, it
     * takes any number of documents without one.
     */
    DocumentQueries(MongoClient mongo){
        this.mongoDB = mongo.getDB(Settings.DBDOCUMENT.getContent());
        if(mongoDB.getCollectionNames().contains(Settings.COLLECTIONDOCUMENT.getContent())){
            this.collection = mongoDB.getCollection(Settings.COLLECTIONDOCUMENT.getContent());
        } else {
            this.collection = mongoDB.getCollection(Settings.COLLECTIONDOCUMENT.getContent());
            collection.createIndex(new BasicDBObject("DOI", 1), new BasicDBObject("name", "DOI").append("unique", true).append("sparse", true));
        }
    }

    // Returns a Cursor for all Objects in the Document Collection which match the FilterBuilderDocument
    public DBCursor getDocuments(FilterBuilderDocument filter){
        // The filter's build() output is the MongoDB query, so every scan in this class sees
        // exactly the documents it matches.
        return collection.find(filter.build());
    }

    //Returns a JsonObject which tells amount of Entries per Year
    public JsonObject getAmountPerYear(FilterBuilderDocument document){
        // isAnalyzed only says that a stored record exists for this filter; the record may hold
        // other analyses but not Years, so the null check on the element decides whether the saved
        // result is used.
        if(analyzes.isAnalyzed(document, null)){
            JsonElement element = analyzes.getAnalyzeDocument(document).get("Years");
            if (element != null) {
                String text = element.getAsString();
                JsonParser parserJson = new JsonParser();
                return (JsonObject) parserJson.parse(text);
            }
        }
        JsonObject json = new JsonObject();
        DBCursor curr = getDocuments(document);
        while(curr.hasNext()){
            BasicDBObject obj = (BasicDBObject) curr.next();
            if(obj.get("PublicationYear") != null){
                // PublicationYear is read as a double and cast, so a stored 2015.0 becomes the key
                // "2015". The first document of a year stores 1 and each later one adds one to the
                // current value.
                String year = String.valueOf((int) obj.getDouble("PublicationYear"));
                int count = 1;
                if(json.get(year) != null){
                    count = json.get(year).getAsInt()+1;
                }
                json.addProperty(year, count);
                // Progress is logged whenever any year's count reaches a multiple of 1000.
                if(count % 1000 == 0)
                    System.out.println("[INFO] Analyzing Document per Year:"+json.toString());
            } else {
                // Documents without a publication year are not counted; they are only logged, by
                // DOI or by _id when DOI is absent.
                if(obj.get("DOI") != null){
                    System.out.println("Failed to analyze Document with DOI of:"+obj.getString("DOI"));
                } else {
                    System.out.println("Failed to analyze Document with DB ID of:"+obj.getString("_id"));
                }
            }
        }
        // The whole table is saved under Years before it is returned, so the next call with the
        // same filter is answered from the store.
        analyzes.addDocumentAnalyze(document,"Years",json.toString());
        return json;
    }

    //Returns a JsonObject which gives the number of distinct keywords per year
    public JsonObject getKeywordsPerYear(FilterBuilderDocument document){
        if(analyzes.isAnalyzed(document, null)){
            JsonElement element = analyzes.getAnalyzeDocument(document).get("KeywordsPerYear");
            if (element != null) {
                String text = element.getAsString();
                JsonParser parserJson = new JsonParser();
                return (JsonObject) parserJson.parse(text);
            }
        }
        JsonObject jsonObject = new JsonObject();

        //Get Years because of build Query
        int year = 0;
        // The year already in the filter is remembered because the loop below calls withYear on
        // this same filter for every year; 0 means the filter had none. The counted field is
        // remembered too, since getKeywords sets its own.
        if(document.obj.containsKey("PublicationYear")) {
            year = document.obj.getInt("PublicationYear");
        }
        String callersField = document.obj.getString("Whatever");

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Years run from 2002 up to, but not including, the current year, so the current year
        // never appears in the result.
        for(int i=2002; i<currentYear; i++){
            int count = 0;
            // The loop runs for k 0 and 1, so the count covers the Keywords and AuthorKeyword
            // fields; a keyword present in both fields is counted twice.
            for(int k=0; k<2; k++) {
                String field = "";
                if(k==0) field="Keywords";
                if(k==1) field="AuthorKeyword";
                if(k==2) field="WosCategory";
                if(k==3) field="ResearchAreas";
                // getKeywords returns one property per distinct keyword plus Count, and the loops
                // below add the number of properties to count. Example: 10 keywords plus Count and
                // 4 author keywords plus Count give 16, which is stored as 14. Each of these
                // per-year calls is also saved on its own.
                JsonObject keys = getKeywords(document.withYear(i), false, false, field);
                Map<String, Object> attributes = new HashMap<String, Object>();
                Set<Map.Entry<String, JsonElement>> entrySet = keys.entrySet();
                for (Map.Entry<String, JsonElement> entry : entrySet) {
                    attributes.put(entry.getKey(), keys.get(entry.getKey()));
                }
                for (Map.Entry<String, Object> att : attributes.entrySet()) {
                    count++;
                }
            }
            //-2 because each of the two keyword results contains a count node which should not be counted
            jsonObject.addProperty(String.valueOf(i),count-2);
        }
        // Puts the remembered year and field back, or takes the loop's off, so the result below is
        // stored for the filter as the caller gave it.
        if(year != 0) document.withYear(year);
        else document.removeYear();
        if(callersField != null) document.withField(callersField);
        else document.removeField();
        analyzes.addDocumentAnalyze(document,"KeywordsPerYear",jsonObject.toString());
        return jsonObject;
    }

    //Merge the author keywords and the keywords into a single object
    public JsonObject getAllKeywords(FilterBuilderDocument document){
        // Both tables come from getKeywords without trimming, so each carries its own Count. Count
        // is merged like any keyword and ends up as the sum of both totals.
        JsonObject obj = getKeywords(document, false, false,"AuthorKeyword");
        JsonObject merged = getKeywords(document, false, false,"Keywords");

        Set<Map.Entry<String, JsonElement>> entrySet = obj.entrySet();
        Map<String, Object> attributes = new HashMap<String, Object>();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            attributes.put(entry.getKey(), obj.get(entry.getKey()));
        }
        for (Map.Entry<String, Object> att : attributes.entrySet()) {
            Object valueObj = att.getValue();
            // The value's JSON text, with quotes turned into spaces and then trimmed; it is used
            // only when the keyword is new, and a stored 3 or "3" both give 3.
            String number = valueObj.toString().replace('"', ' ').trim();

            String key = att.getKey();
            // merged is the Keywords table itself. A keyword found in both tables gets the sum of
            // its two counts, for example 4 in Keywords and 2 in AuthorKeyword give 6. A keyword
            // found only in AuthorKeyword is added with its count text as a string property.
            if(merged.get(key) != null){
                int mergedCount = Integer.valueOf(merged.get(key).getAsString());
                int objCount = Integer.valueOf(obj.get(key).getAsString());
                merged.remove(key);
                merged.addProperty(key, (mergedCount+objCount));
            } else {
                //We found a new keyword add it to merged
                merged.addProperty(key, number);
            }
        }
        return merged;
    }

    //Splits the keywords kept as a string all in one field, separated by ';', and counts them
    public JsonObject getKeywords(FilterBuilderDocument document, boolean removeOnes, boolean first50, String field){
        // The field is set on the filter before the lookup, so the lookup, the scan and the saved
        // result all use the filter with this field in it.
        document.withField(field);
        String search;
        // Results with ones removed are looked up under KeywordsRemoved and the others under
        // Keywords.
        if(removeOnes)
            search="KeywordsRemoved";
        else
            search="Keywords";
        if(analyzes.isAnalyzed(document, null)){
            JsonElement element = analyzes.getAnalyzeDocument(document).get(search);
            if (element != null) {
                String text = element.getAsString();
                JsonParser parserJson = new JsonParser();
                // The stored table is untrimmed, so Count is set aside and the trims are applied
                // here as in the computed path.
                JsonObject obj = (JsonObject) parserJson.parse(text);
                int count = obj.get("Count").getAsInt();
                obj.remove("Count");
                if(removeOnes)
                    obj = QuerySupport.removeEverythingUnder(obj, 1);
                if(first50)
                    obj = QuerySupport.getFirst(obj, 50);
                obj.addProperty("Count", count);
                return obj;
            }
        }
        try {
            System.out.println("[INFO] Starte Keywordsuche Dokument");
            DBCursor cursor = getDocuments(document);
            JsonObject jsonObject = new JsonObject();
            int count = 0;
            while(cursor.hasNext()) {
                ArrayList<String> keywords = new ArrayList<>();
                BasicDBObject obj = (BasicDBObject) cursor.next();
                String classification;
                // A document without the field is logged and parsed as an empty string, which adds
                // one empty keyword for it.
                if(obj.get(field)==null) {
                    System.out.println("Keyword = 0 : "+obj.get("_id").toString());
                    classification = "";
                } else {
                    classification = obj.getString(field).trim();
                }
                // A value of exactly "; ;" holds no keywords, so the document is skipped before it
                // reaches addToJson.
                if(classification.equals("; ;"))
                    continue;
                // The value is expected to start with ';'. Each pass takes the text between the
                // leading ';' and the next one, then keeps the rest starting at that next ';'.
                // Example: "; a; b;" gives "a", then "; b;" gives "b", leaving ";", which is not
                // added.
                while(classification.indexOf(';',1) != -1) {
                    // The filter's own value for this field, if set, is left out of the list by a
                    // case-insensitive comparison, so the keyword being searched for is not
                    // counted in its own result.
                    String toRemove = document.obj.getString(field);
                    String toAdd = classification.substring(1,classification.indexOf(';',1)).trim();
                    if(toRemove==null) keywords.add(toAdd);
                    if(toRemove!=null){
                        if(!toRemove.equalsIgnoreCase(toAdd))
                            keywords.add(toAdd);
                    }
                    classification = classification.substring(classification.indexOf(';',1));
                }
                // Whatever remains, unless it is the bare closing ';', is trimmed and added as the
                // last keyword.
                if(!classification.equals(";"))
                    keywords.add(classification.trim());

                QuerySupport.addToJson(jsonObject, keywords);
                // count totals keyword occurrences over all documents, not distinct keywords.
                count+=keywords.size();
            }
            // Count is saved with the full table before any trimming. It is then taken out so
            // removeEverythingUnder and getFirst work on keywords only, and put back on the
            // returned object.
            jsonObject.addProperty("Count", count);
            analyzes.addDocumentAnalyze(document, search, jsonObject.toString());
            jsonObject.remove("Count");
            if(removeOnes)
                QuerySupport.removeEverythingUnder(jsonObject, 1);
            if(first50)
                jsonObject=QuerySupport.getFirst(jsonObject,50);
            jsonObject.addProperty("Count", count);
            return jsonObject;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    //Get ratio of two years
    public JsonObject getKeywordsPerYearRelative(FilterBuilderDocument document){
        if(analyzes.isAnalyzed(document, null)){
            JsonElement element = analyzes.getAnalyzeDocument(document).get("YearsKeywordsRelative");
            if (element != null) {
                String text = element.getAsString();
                JsonParser parserJson = new JsonParser();
                return (JsonObject) parserJson.parse(text);
            }
        }
        // The counts come from getKeywordsPerYear, so a call that finds nothing stored can start a
        // keyword scan for every year.
        JsonObject json = getKeywordsPerYear(document);
        JsonObject toReturn = new JsonObject();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Each year from 2003 to the current year is divided by the year before; when the earlier
        // year is missing or 0 the entry is "0". Example: 120 in 2010 after 100 in 2009 gives
        // "1.2". getKeywordsPerYear has no current-year entry, so that year gives "0.0" when the
        // year before is non-zero.
        for(int i=2003; i<=thisYear; i++) {
            double lastYear = 0.0;
            if(json.get(String.valueOf(i-1)) != null)
                lastYear = json.get(String.valueOf(i-1)).getAsInt();
            double currentYear = 0.0;
            if(json.get(String.valueOf(i)) != null)
                currentYear = json.get(String.valueOf(i)).getAsInt();
            if(lastYear == 0)
                toReturn.addProperty(String.valueOf(i),String.valueOf(0));
            else {
                double value=(currentYear / lastYear);
                toReturn.addProperty(String.valueOf(i),String.valueOf(value));
            }
        }
        analyzes.addDocumentAnalyze(document,"YearsKeywordsRelative",toReturn.toString());
        return toReturn;
    }

    //Get Relative Amount Per Year - AKA two years ratio
    public JsonObject getRelativeAmountPerYear(FilterBuilderDocument document){
        if(analyzes.isAnalyzed(document, null)){
            JsonElement element = analyzes.getAnalyzeDocument(document).get("YearsRelative");
            if (element != null) {
                String text = element.getAsString();
                JsonParser parserJson = new JsonParser();
                return (JsonObject) parserJson.parse(text);
            }
        }
        // getAmountPerYear's keys are the publication years found in the data, so here the current
        // year can have a real count.
        JsonObject json = getAmountPerYear(document);
        JsonObject toReturn = new JsonObject();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Same ratio rule as the keyword ratio: 30 documents in 2012 after 20 in 2011 give "1.5",
        // and a missing or zero earlier year gives "0".
        for(int i=2003; i<=thisYear; i++) {
            double lastYear = 0.0;
            if(json.get(String.valueOf(i-1)) != null)
                lastYear = json.get(String.valueOf(i-1)).getAsInt();
            double currentYear = 0.0;
            if(json.get(String.valueOf(i)) != null)
                currentYear = json.get(String.valueOf(i)).getAsInt();
            if(lastYear == 0)
                toReturn.addProperty(String.valueOf(i),String.valueOf(0));
            else {
                double value=(currentYear / lastYear);
                toReturn.addProperty(String.valueOf(i),String.valueOf(value));
            }
        }
        analyzes.addDocumentAnalyze(document, "YearsRelative", toReturn.toString());
        return toReturn;
    }

    //Get ratio of the number of authors of two consecutive years
    public JsonObject getAuthorsPerYearRelative(FilterBuilderDocument document){
        if(analyzes.isAnalyzed(document, null)){
            JsonElement element = analyzes.getAnalyzeDocument(document).get("AuthorsPerYearRelative");
            if (element != null) {
                String text = element.getAsString();
                JsonParser parserJson = new JsonParser();
                return (JsonObject) parserJson.parse(text);
            }
        }
        //Get Years because of build Query
        int year = 0;
        // Year is remembered and put back before saving because the per-year author count calls
        // withYear on this same filter.
        if(document.build().containsKey("Year")) {
            year = document.build().getInt("Year");
        }
        JsonObject json = getAuthorsPerYear(document);
        JsonObject toReturn = new JsonObject();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Ratio of distinct author entries in consecutive years, with "0" where the earlier year
        // has none.
        for(int i=2003; i<=thisYear; i++) {
            double lastYear = 0.0;
            if(json.get(String.valueOf(i-1)) != null)
                lastYear = json.get(String.valueOf(i-1)).getAsInt();
            double currentYear = 0.0;
            if(json.get(String.valueOf(i)) != null)
                currentYear = json.get(String.valueOf(i)).getAsInt();
            if(lastYear == 0)
                toReturn.addProperty(String.valueOf(i),String.valueOf(0));
            else {
                double value=(currentYear / lastYear);
                toReturn.addProperty(String.valueOf(i),String.valueOf(value));
            }
        }
        if(year != 0) document.withYear(year);
        analyzes.addDocumentAnalyze(document,"AuthorsPerYearRelative", toReturn.toString());
        return toReturn;
    }

    //Returns a JsonObject while containing a set of Years and the number of authors found for this year
    public JsonObject getAuthorsPerYear(FilterBuilderDocument document){
        if(analyzes.isAnalyzed(document, null)){
            JsonElement element = analyzes.getAnalyzeDocument(document).get("AuthorsPerYear");
            if (element != null) {
                String text = element.getAsString();
                JsonParser parserJson = new JsonParser();
                return (JsonObject) parserJson.parse(text);
            }
        }
        JsonObject jsonObject = new JsonObject();

        //Get Years because of build Query
        int year = 0;
        if(document.obj.containsKey("PublicationYear")) {
            year = document.obj.getInt("PublicationYear");
        }

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Years 2002 up to the year before the current one; each year's getAuthors call is scanned
        // and saved separately.
        for(int i=2002; i<currentYear; i++){
            int count = 0;
            // getAuthors returns one property per distinct author entry plus Count, so count minus
            // one is the number of distinct entries; for example, 25 properties store 24.
            JsonObject keys = getAuthors(document.withYear(i),false, false);
            Map<String, Object> attributes = new HashMap<String, Object>();
            Set<Map.Entry<String, JsonElement>> entrySet = keys.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                attributes.put(entry.getKey(), keys.get(entry.getKey()));
            }
            for (Map.Entry<String, Object> att : attributes.entrySet()) {
                count++;
            }
            //-1 because get all returns a count node which should not be counted
            jsonObject.addProperty(String.valueOf(i),count-1);
        }
        // Restores the caller's year, or takes the loop's off, before the result is saved.
        if(year != 0) document.withYear(year);
        else document.removeYear();
        analyzes.addDocumentAnalyze(document,"AuthorsPerYear",jsonObject.toString());
        return jsonObject;
    }

    //Analyze and get all Authors scanning the dataset for Authors Names
    public JsonObject getAuthors(FilterBuilderDocument document, boolean removeOnes, boolean getFirst50){
        // Called before the lookup, so the lookup, the scan and the saved result all use the
        // filter after removeField.
        document.removeField();
        if(analyzes.isAnalyzed(document, null)){
            JsonElement element = analyzes.getAnalyzeDocument(document).get("Author");
            if (element != null) {
                System.out.println("[INFO] Laden der Dokument Autoren");
                String text = element.getAsString();
                JsonParser parserJson = new JsonParser();
                JsonObject obj = (JsonObject) parserJson.parse(text);
                // Count is taken out before trimming and added back after, as in the computed
                // path, so it is never dropped as a rare entry or cut by the top 50.
                int count = obj.get("Count").getAsInt();
                obj.remove("Count");
                if(removeOnes)
                    obj = QuerySupport.removeEverythingUnder(obj, 1);
                if(getFirst50)
                    obj = QuerySupport.getFirst(obj, 50);
                obj.addProperty("Count", count);
                return obj;
            }
        }
        System.out.println("[INFO] Starte Author Document");
        DBCursor cursor = getDocuments(document);
        JsonObject jsonObject = new JsonObject();
        int count = 0;
        while(cursor.hasNext()) {
            ArrayList<String> keywords = new ArrayList<>();
            BasicDBObject obj = (BasicDBObject) cursor.next();
            String inventors;
            if(obj.get("Author") != null) {
                // The first character is dropped, which is the leading separator of the stored
                // list.
                inventors = obj.getString("Author").substring(1);
                String address = obj.getString("FullAddress", ";");
                // When FullAddress holds no address ("; ;" or ";") or is missing, names are split
                // on ';' and stored without a location. Example: "; Ab, C; De, F;" gives "Ab, C" and "De, F".
                if(address.equals("; ;") || (address.equals(";"))) {
                    while(inventors.indexOf(";") != -1) {
                        String inventor = inventors.substring(0,inventors.indexOf(';',1)).trim();
                        inventors = inventors.substring(inventors.indexOf(';',1)+1).trim();
                        keywords.add(inventor);
                    }
                } else {
                    // Otherwise each name is paired with a location from FullAddress, and the loop
                    // ends when only the closing ';' is left; a list without it gets one, so its
                    // last name is read like the others.
                    if(!inventors.trim().endsWith(";")) inventors += ";";
                    while(inventors.indexOf(";") != -1 && !(inventors.equals(";"))){
                        try {
                            String inventor = inventors.substring(0,inventors.indexOf(';',1)).replace(";", "").trim();
                            // The list is advanced before the address lookup, so a failure in the
                            // lookup only loses this one name's entry.
                            inventors = inventors.substring(inventors.indexOf(';',1)).trim();
                            // The location is the text after the ']' that follows the name's first
                            // occurrence, up to the next comma. Example: "Ab, C" in "[Ab, C] Inst
                            // X, City" gives "Ab, C{ Inst X }".
                            int start = address.indexOf(inventor);
                            if(start != -1){
                                start = address.indexOf("]",start)+1;
                                String location = address.substring(start, address.indexOf(",", start)).trim();
                                keywords.add(inventor + "{ "+location + " }");
                            } else {
                                // A name not found in the address falls back to the text from
                                // index 1 up to the first comma.
                                String location = address.substring(1,address.indexOf(",")).trim();
                                keywords.add(inventor + "{ "+location + " }");
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            // A document without Author passes an empty list, so count adds nothing for it.
            QuerySupport.addToJson(jsonObject, keywords);
            count+=keywords.size();
            keywords.clear();
        }
        // Saved with Count before trimming; Count is then set aside for the trims, as in the path
        // that reads the stored result.
        jsonObject.addProperty("Count", count);
        analyzes.addDocumentAnalyze(document,"Author",jsonObject.toString());
        jsonObject.remove("Count");
        if(removeOnes)
            QuerySupport.removeEverythingUnder(jsonObject, 1);
        if(getFirst50)
            jsonObject = QuerySupport.getFirst(jsonObject, 50);
        jsonObject.addProperty("Count",count);
        System.out.println("[INFO] Beende Author Document");
        return jsonObject;
    }

    //Count the address strings of the matching documents
    public JsonObject getCountrysAdress(FilterBuilderDocument document) {
        if(analyzes.isAnalyzed(document, null)){
            JsonElement element = analyzes.getAnalyzeDocument(document).get("Address");
            if (element != null) {
                System.out.println("[INFO] Laden der Patent Laneder");
                String text = element.getAsString();
                JsonParser parserJson = new JsonParser();
                JsonObject obj = (JsonObject) parserJson.parse(text);
                return obj;
            }
        }
        System.out.println("[INFO] Starte Laender Dokument");
        DBCursor cursor = getDocuments(document);
        JsonObject jsonObject = new JsonObject();
        int count = 0;
        while(cursor.hasNext()) {
            ArrayList<String> keywords = new ArrayList<>();
            BasicDBObject obj = (BasicDBObject) cursor.next();
            // Each document contributes its whole Address string as one item, so the table counts
            // identical address strings and does no splitting on ';'.
            if(obj.get("Address") != null) {
                String countries = obj.getString("Address");
                keywords.add(countries);
            }
            QuerySupport.addToJson(jsonObject, keywords);
            count+=keywords.size();
            keywords.clear();
        }
        // Count is the number of documents that had an Address; it is both saved and returned, and
        // this method has no trimming options.
        jsonObject.addProperty("Count", count);
        analyzes.addDocumentAnalyze(document, "Address", jsonObject.toString());
        System.out.println("[INFO] Beende Laender Dokument");
        return jsonObject;
    }

    //Count the country strings of the matching documents
    public JsonObject getCountrys(FilterBuilderDocument document) {
        if(analyzes.isAnalyzed(document, null)){
            JsonElement element = analyzes.getAnalyzeDocument(document).get("Country");
            if (element != null) {
                System.out.println("[INFO] Laden der Patent Laneder");
                String text = element.getAsString();
                JsonParser parserJson = new JsonParser();
                JsonObject obj = (JsonObject) parserJson.parse(text);
                return obj;
            }
        }
        System.out.println("[INFO] Starte Laender Dokument");
        DBCursor cursor = getDocuments(document);
        JsonObject jsonObject = new JsonObject();
        int count = 0;
        while(cursor.hasNext()) {
            ArrayList<String> keywords = new ArrayList<>();
            BasicDBObject obj = (BasicDBObject) cursor.next();
            // Works like the address count but uses the Country field and saves the result under
            // Country.
            if(obj.get("Country") != null) {
                String countries = obj.getString("Country");
                keywords.add(countries);
            }
            QuerySupport.addToJson(jsonObject, keywords);
            count+=keywords.size();
            keywords.clear();
        }
        jsonObject.addProperty("Count", count);
        analyzes.addDocumentAnalyze(document, "Country", jsonObject.toString());
        System.out.println("[INFO] Beende Laender Dokument");
        return jsonObject;
    }
}
