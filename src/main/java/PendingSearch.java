/*
 * Keeps a queue of pending searches in one document whose Search field holds the searches joined
 * by " ; ". Each method opens its own MongoClient from Settings, closed before it returns, and
 * reads the first document of the collection with an empty query. Adding appends to the end of the string and taking removes
 * the front. Both write the change by removing the document and inserting a new one.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

public class PendingSearch {

	// Lädt eine Liste mit pending Searches in der Datenbank. (der String besteht aus Search1 ; Search2)
	public static JsonObject getPendingSearch() {

		MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
		DB mongoDB = mongo.getDB(Settings.DBSEARCH.getContent());
		DBCollection collection = mongoDB.getCollection(Settings.COLLECTONPENDINGSEARCH.getContent());

		BasicDBObject obj = new BasicDBObject();

		BasicDBObject result = (BasicDBObject) collection.findOne(obj);

		JsonParser parser = new JsonParser();

		JsonObject toReturn;

		// With no document the caller gets {"Search": ""}; otherwise it gets the stored document
		// without its _id.
		if (result == null) {
			toReturn = new JsonObject();
			toReturn.addProperty("Search", "");
		} else {
			toReturn = (JsonObject) parser.parse(result.toJson());
			toReturn.remove("_id");
		}
		mongo.close();

		return toReturn;
	}

	// Gibt die erste Pending Search zurück und entfernt sie aus der Liste
	public static String getAndDeleteFirstPendingSearch() {

		MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
		DB mongoDB = mongo.getDB(Settings.DBSEARCH.getContent());
		DBCollection collection = mongoDB.getCollection(Settings.COLLECTONPENDINGSEARCH.getContent());

		BasicDBObject obj = new BasicDBObject();

		BasicDBObject result = (BasicDBObject) collection.findOne(obj);
		if (result == null) {
			mongo.close();
			return "";
		} else {

			JsonParser parser = new JsonParser();
			JsonObject toReturn = (JsonObject) parser.parse(result.toJson());
			String pendingSearches = toReturn.get("Search").getAsString();
			// The document is removed and the same result object, _id included, is inserted again
			// with the shortened string.
			collection.remove(result);

			// A single search leaves an empty queue behind and is returned whole.
			if (pendingSearches.indexOf(';') == -1) {
				result.put("Search", "");
				collection.insert(result);
				mongo.close();
				return pendingSearches;
			}

			result.put("Search", pendingSearches.substring(pendingSearches.indexOf(';') + 1).trim());
			collection.insert(result);
			mongo.close();
			// Searches are joined by " ; ", so the -1 drops the space before ';': for "a ; b" the
			// call returns "a" and stores "b".
			return pendingSearches.substring(0, pendingSearches.indexOf(';') - 1);
		}

	}

	// Fügt eine Pending Search hinzu
	public static void addPendingSearch(String search) {

		MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
		DB mongoDB = mongo.getDB(Settings.DBSEARCH.getContent());
		DBCollection collection = mongoDB.getCollection(Settings.COLLECTONPENDINGSEARCH.getContent());

		BasicDBObject obj = new BasicDBObject();
		BasicDBObject result = (BasicDBObject) collection.findOne(obj);

		if (result == null) {

			result = new BasicDBObject();
			result.put("Search", "");

		}

		JsonParser parser = new JsonParser();
		JsonObject json = (JsonObject) parser.parse(result.toJson());
		String pendingSearches = json.get("Search").getAsString();

		// The first search is stored alone and later ones are appended with " ; ", so adding "a"
		// and then "b" gives "a ; b".
		if (pendingSearches.equals("")) {
			pendingSearches = search;
		} else {
			pendingSearches = pendingSearches.trim() + " ; " + search;
		}

		// The old document is removed by using it as the query, then a new document holding only
		// Search is inserted.
		collection.remove(result);
		result = new BasicDBObject("Search", pendingSearches);
		collection.insert(result);
		mongo.close();

	}

}
