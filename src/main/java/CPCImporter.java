/*
 * Opens a MongoDB connection to the classification database when constructed, then writes one
 * key/value document into the CPC collection per call. The crawler calls doImport once for each
 * line of every title list.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

/**
 * Diese, für die CorporatePatentClassificationCrawler-Klasse notwendige, Klasse stellt den Import der Klassifikationen in die Datenbank sicher.
 */
public class CPCImporter {
	private DBCollection collection;

	/**
	 * This method made the CPCImporter Connection to MongoDB
	 */
	CPCImporter() {
		MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
		DB mongoDB = mongo.getDB(Settings.DBCLASSIFICATION.getContent());

		if (mongoDB.getCollectionNames().contains(Settings.COLLECTIONCPC.getContent())) {
			collection = mongoDB.getCollection(Settings.COLLECTIONCPC.getContent());
		} else {
			collection = mongoDB.getCollection(Settings.COLLECTIONCPC.getContent());
		}
	}

	/**
	 * This method imported an Entry into the Database.
	 */
	public void doImport(String kurz, String lang) {
		// Inserts without checking for an existing key, so importing the same list twice leaves
		// duplicate documents.
		collection.insert(new BasicDBObject().append("key", kurz).append("value", lang));
	}
}
