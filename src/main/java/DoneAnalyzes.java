/*
 * Keeps finished analysis results in MongoDB so that a repeated query can be answered without
 * scanning again. Each saved record is identified by a Search property holding the filter's JSON
 * (for documents, its criteria with the counted field) and has one string property per analysis
 * key, holding the result JSON as text. Document and patent filters use separate collections,
 * and a third collection marks patent queries whose results are all stored. A lookup returns the
 * record without _id, or an object holding only SearchInvalid when none exists. Saving replaces
 * the whole record and happens only when SAVEQUERIES is YES.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.util.JSON;

/**
 * In this class all the analyzes done will be saved so if the same analyze is done again it can be taken from
 * there. This is a storage class for all analyzes and will not delete them again if not told to do so.
 *
 */

public class DoneAnalyzes {
    DBCollection collectionPatent;
    DBCollection collectionDocument;
    DBCollection collectionIsAll;
    // One client from Settings.MONGOURL serves every instance
    private static final MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));

    /**
     * Each instance binds the three collections in the analyses database.
     */
    DoneAnalyzes(){
        DB mongoDB = mongo.getDB(Settings.DBANALYZES.getContent());
        collectionPatent = mongoDB.getCollection(Settings.COLLECTIONANALYZEPATENT.getContent());
        collectionDocument = mongoDB.getCollection(Settings.COLLECTIONANALYZEDOCUMENT.getContent());
        collectionIsAll = mongoDB.getCollection(Settings.COLLECTIONISALL.getContent());
    }

    /**
     * Returns true only when at least one filter is given and every given filter has a stored
     * record; both null gives false. A record may lack the key a caller needs, so callers still
     * check for it.
     */
    public boolean isAnalyzed(FilterBuilderDocument doc, FilterBuilderPatent pat){
        if(doc != null){
            JsonObject test = getAnalyzeDocument(doc);
            if(test.get("SearchInvalid")!= null)
                return false;
        }
        if(pat != null){
            JsonObject test = getAnalyzePatent(pat);
            if(test.get("SearchInvalid")!= null)
                return false;
        }
        if(doc != null || pat != null)
            return true;
        return false;
    }

    //Check if you got all Results to this Query
    public boolean isGetAll(FilterBuilderPatent patent){
        BasicDBObject search = new BasicDBObject().append("Search", patent.build().toString());
        DBCursor cursor = collectionIsAll.find(search);
        if(cursor == null)
            return false;
        return cursor.hasNext();
    }

    //Mark this Query as "DB has everything",so next query can be answered by the database and save me from searching again
    public void setGetAll(FilterBuilderPatent patent){
        // removeYear is called on the caller's own filter before its text is stored as the mark.
        patent.removeYear();
        BasicDBObject search = new BasicDBObject().append("Search", patent.build().toString());
        collectionIsAll.insert(search);
    }

    //Get database entry for this search
    public JsonObject getAnalyzePatent(FilterBuilderPatent pat){
        BasicDBObject search = new BasicDBObject();
        // An empty filter is keyed by the JSON of a new FilterBuilderDocument's build().
        if(pat.build().isEmpty()){
            search.put("Search",new FilterBuilderDocument().build().toJson());
        } else {
            search.put("Search",pat.build().toJson());
        }
        DBCursor cursor = collectionPatent.find(search);
        if(cursor == null){
            JsonObject toReturn = new JsonObject();
            toReturn.addProperty("SearchInvalid","");
            return toReturn;
        }
        BasicDBObject result = null;
        // Only the first matching record is used.
        if(cursor.hasNext())
            result = (BasicDBObject) cursor.next();
        JsonParser parser = new JsonParser();
        JsonObject toReturn;
        if(result == null){
            toReturn = new JsonObject();
            toReturn.addProperty("SearchInvalid","");
        }
        else {
            toReturn =  (JsonObject) parser.parse(result.toJson());
            // _id is dropped so the object can later serve as a removal match and be inserted
            // again as a new record.
            toReturn.remove("_id");
        }
        return toReturn;
    }

    //Get saved analysis of this search
    public JsonObject getAnalyzeDocument(FilterBuilderDocument doc){
        BasicDBObject search = new BasicDBObject();
        if(doc.obj.isEmpty()){
            search.put("Search",new FilterBuilderDocument().build().toJson());
        } else {
            search.put("Search",doc.obj.toJson());
        }
        DBCursor cursor = collectionDocument.find(search);
        if(cursor == null){
            JsonObject toReturn = new JsonObject();
            toReturn.addProperty("SearchInvalid","");
            return toReturn;
        }
        BasicDBObject result = null;
        if(cursor.hasNext())
            result = (BasicDBObject) cursor.next();
        JsonParser parser = new JsonParser();
        JsonObject toReturn;
        if(result == null){
            toReturn = new JsonObject();
            toReturn.addProperty("SearchInvalid","");
        }
        else {
            toReturn =  (JsonObject) parser.parse(result.toJson());
            toReturn.remove("_id");
        }
        return toReturn;
    }

    //Add a new database entry for a patent search and replace old values if exist
    public void addPatentAnalyze(FilterBuilderPatent pat, String key, String value){
        if(Settings.SAVEQUERIES.getContent().equals("YES")){
            JsonObject obj = getAnalyzePatent(pat);
            BasicDBObject toRemove = (BasicDBObject) JSON.parse(obj.toString());
            // The old record is deleted by matching all of its fields; when there was none, the
            // object holds only the SearchInvalid marker.
            collectionPatent.remove(toRemove);
            // addProperty overwrites an existing value for key, so a repeated analysis replaces
            // its earlier result.
            obj.addProperty(key,value);
            BasicDBObject toAdd = (BasicDBObject) JSON.parse(obj.toString());
            if(toAdd.get("SearchInvalid")!= null) {
                toAdd.remove("SearchInvalid");
                toAdd.put("Search",pat.build().toJson());
            }
            collectionPatent.insert(toAdd);
        }
    }

    //Add a new database entry for a document search and replace old values if exist
    public void addDocumentAnalyze(FilterBuilderDocument doc, String key, String value){
        if(Settings.SAVEQUERIES.getContent().equals("YES")){
            JsonObject obj = getAnalyzeDocument(doc);
            BasicDBObject toRemove = (BasicDBObject) JSON.parse(obj.toString());
            collectionDocument.remove(toRemove);
            obj.addProperty(key,value);
            BasicDBObject toAdd = (BasicDBObject) JSON.parse(obj.toString());
            // A new record gets Search set to the filter's JSON in place of the marker.
            if(toAdd.get("SearchInvalid")!= null) {
                toAdd.remove("SearchInvalid");
                toAdd.put("Search",doc.obj.toJson());
            }
            collectionDocument.insert(toAdd);
        }
    }

    /**
     * Drops every saved document analysis, so later calls find no record and compute their results
     * again.
     */
    public void deleteDocumentCollection(){
        this.collectionDocument.drop();
    }
}
