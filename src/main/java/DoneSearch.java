/*
 * Keeps a running record of searches as a single text value in a MongoDB collection. add joins the
 * new search onto the Search text of the first stored document, using " ; " as the separator, and
 * writes the result back as a new document. getDoneSearch reads that first document back as a Gson
 * JsonObject. Each method opens its own client from the Settings values and closes it before it
 * returns, so the two share only the collection's contents.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

/**
 * A class for write and read the search already done in the API
 */
public class DoneSearch {


    /**
     * Returns all the searches from mongoDB
     */
    public static JsonObject getDoneSearch() {
        MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
        DB mongoDB = mongo.getDB(Settings.DBSEARCH.getContent());
        DBCollection collection = mongoDB.getCollection(Settings.COLLECTIONDONESEARCH.getContent());
        BasicDBObject result;

        // Only the first document is read. add only ever replaces the document it read, so when it
        // alone writes here, that document holds the whole history. An empty collection gives
        // {"Search": ""}.
        DBCursor cursor = collection.find();
        if (cursor == null) {
            mongo.close();
            JsonObject toReturn = new JsonObject();
            toReturn.addProperty("Search", "");
            return toReturn;
        }
        result = null;
        if (cursor.hasNext()) result = (BasicDBObject) cursor.next();
        JsonParser parser = new JsonParser();
        JsonObject toReturn;
        if (result == null) {
            toReturn = new JsonObject();
            toReturn.addProperty("Search", "");
        } else {
            // The document is turned into Gson form through its JSON text, and _id is dropped so
            // the database id does not reach the caller.
            toReturn = (JsonObject) parser.parse(result.toJson());
            toReturn.remove("_id");
        }
        mongo.close();
        return toReturn;
    }

    /**
     * Adds a search to the database
     * @param done search that already has been done
     */
    public static void add(String done) {
        MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
        DB mongoDB = mongo.getDB(Settings.DBSEARCH.getContent());
        DBCollection collection = mongoDB.getCollection(Settings.COLLECTIONDONESEARCH.getContent());
        BasicDBObject result;
        DBCursor cursor = collection.find();
        result = null;
        if (cursor.hasNext()) {
            result = (BasicDBObject) collection.find().next();
        }
        String doneSearch = null;
        if (result == null) {
            doneSearch = done;
        } else {
            doneSearch = result.getString("Search");
            // Worked example: stored "a ; b " plus done "c" becomes "a ; b ; c", because trim
            // removes the trailing blank before joining.
            doneSearch = doneSearch.trim() + " ; " + done;
            // The old document goes before the merged one is inserted, which keeps the collection
            // at one entry.
            collection.remove(result);
        }
        result = new BasicDBObject("Search", doneSearch);
        collection.insert(result);
        mongo.close();
    }
}
