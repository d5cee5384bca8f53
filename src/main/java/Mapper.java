/*
 * Stores and looks up the classification and CPC codes chosen for a search text, in a MongoDB
 * collection named by Settings. addMapping inserts one document with the fields Search,
 * Classification and CPC. getCPC and getClassification each fetch the first document whose Search
 * equals the given text exactly and return one of its fields.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

/**
 * A class for creating a mapping for techFisher - queries to the valid CPC,Classification-Codes
 */
class Mapper {
    // One client serves every Mapper, so a new Mapper opens no connection of its own
    private static final MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
    private DBCollection collection;

    Mapper() {
        DB mongoDB = mongo.getDB(Settings.DBMAPPING.getContent());
        // Both branches take the same collection handle. A collection that does not exist yet is
        // created by MongoDB on the first insert.
        if (mongoDB.getCollectionNames().contains(Settings.COLLECTIONMAPPING.getContent())) {
            collection = mongoDB.getCollection(Settings.COLLECTIONMAPPING.getContent());
        } else {
            collection = mongoDB.getCollection(Settings.COLLECTIONMAPPING.getContent());
        }
    }


    /**
     * Add's a mapping to the database
     *
     * @param search         the search query
     * @param classification the classification(s) that have been chosen by the user
     * @param cpc            the cpc(s) that the user choose
     */
    public void addMapping(String search, String classification, String cpc) {
        BasicDBObject obj = new BasicDBObject();
        obj.append("Search", search).append("Classification", classification).append("CPC", cpc);
        // Duplicates are not checked. Mapping the same search twice stores two documents, and the
        // getters see whichever one findOne returns.
        collection.insert(obj);
    }

    /**
     * Returns the cpc code for the search query
     *
     * @param search the TechFisher-SearchQuery
     * @return the cpc-code mapped to the search query, or null if there is none
     */
    public String getCPC(String search) {
        BasicDBObject query = new BasicDBObject().append("Search", search);
        BasicDBObject obj = (BasicDBObject) collection.findOne(query);
        if (obj == null) return null;
        // Also null when the found document has no CPC field.
        return obj.getString("CPC");
    }

    /**
     * Returns the Classification code for the search query
     *
     * @param search the TechFisher-SearchQuery
     * @return the Classification-code mapped to the search query, or null if there is none
     */
    public String getClassification(String search) {
        BasicDBObject query = new BasicDBObject().append("Search", search);
        BasicDBObject obj = (BasicDBObject) collection.findOne(query);
        if (obj == null) return null;
        return obj.getString("Classification");
    }
}
