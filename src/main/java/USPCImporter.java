/*
 * Holds the MongoDB side of the crawl. One collection receives every classification entry, and a
 * second acts as a persistent queue of class numbers still to be crawled. Whether the queue
 * collection exists when the importer is built sets classesExist, which tells the crawler that the
 * class list was already read on an earlier run.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

public class USPCImporter {
    /**
     * True only if the queue collection existed at construction. MongoDB creates a collection on
     * its first insert, so this flag becomes true once any class has been queued. It stays true
     * after the queue empties, because removals do not drop the collection.
     */
    public boolean classesExist;
    private DBCollection collection;
    private DBCollection collectionToCrawl;

    USPCImporter() {
        classesExist = false;
        MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
        DB mongoDB = mongo.getDB(Settings.DBCLASSIFICATION.getContent());

        // Load classification collection from database or create a new one if it does not exist
        if (mongoDB.getCollectionNames().contains(Settings.COLLECTIONUSPC.getContent())) {
            collection = mongoDB.getCollection(Settings.COLLECTIONUSPC.getContent());
        } else {
            collection = mongoDB.getCollection(Settings.COLLECTIONUSPC.getContent());
        }

        // Load collection containing all unfinished classes
        if (mongoDB.getCollectionNames().contains((Settings.COLLECTIONUNIFNISHEDUSPC.getContent()))) {
            classesExist = true;
        }

        collectionToCrawl = mongoDB.getCollection(Settings.COLLECTIONUNIFNISHEDUSPC.getContent());
    }

    /**
     * Inserts one entry with the fields key, value, level and upper. Nothing checks for an
     * existing key, so importing the same entry twice stores it twice.
     */
    public void doImport(String kurz, String lang, int level, String upperClass) {
        // Create a DBObject
        BasicDBObject obj = new BasicDBObject();
        // Write data into DBObject
        obj.append("key", kurz).append("value", lang).append("level",level).append("upper",upperClass);
        System.out.println("[INFO] Importing Classification" + obj);
        // Insert data
        collection.insert(obj);
    }

    public void addUnfinished(String classNumber) {
        collectionToCrawl.insert(new BasicDBObject("Class", classNumber));
    }

    /**
     * Removes every queue document with this class number, so a class queued twice is dequeued in
     * one call.
     */
    public void removeUnfinished(String classNumber) {
        collectionToCrawl.remove(new BasicDBObject("Class", classNumber));
    }

    public boolean isCompletelyFinished() {
        if (collectionToCrawl.findOne() != null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the class of whichever queue document findOne yields first. The queue must not be
     * empty, because a null result makes getString fail; the crawler calls isCompletelyFinished
     * first for this reason.
     */
    public String getNextClassNumber() {
        BasicDBObject obj = (BasicDBObject)collectionToCrawl.findOne();
        return obj.getString("Class");
    }

}
