/*
 * Keeps the current search as a single document in a MongoDB collection. getCurrentSearch reads it
 * as JSON, and changeCurrentSearch replaces it after passing the previous non-empty search text to
 * DoneSearch. Both methods open their own connection on every call and close it before they
 * return.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

/**
*
* Die CurrentSearch Klasse versucht die Aktuelle Suche aus der MongoDB zu holen und die letzte Suche in der DoneSearch abzuspeichern.
*
*/
public class CurrentSearch {

	/**
	 * Mit getCurrentSearch wird die Aktuelle Suche in einem JsonObject wiedergegeben.
	 * 
	 * @return current search
	 */
	public static JsonObject getCurrentSearch() {

		// Connects to MongoDatabase
		MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
		DB mongoDB = mongo.getDB(Settings.DBSEARCH.getContent());

		// Get Collection of the current search or create
		DBCollection collection = mongoDB.getCollection(Settings.COLLECTIONCURRENTSEARCH.getContent());

		// find if a Current Search exist

		BasicDBObject obj = new BasicDBObject();
		// The empty query matches any document, so when several documents are present one of them
		// is returned.
		BasicDBObject result = (BasicDBObject) collection.findOne(obj);
		JsonParser parser = new JsonParser();
		JsonObject toReturn;
		/*
		 * wenn es keinen Eintrag in der current Search gibt, wird eine
		 * leere Suche zurückgegeben
		 */
		if (result == null) {
			toReturn = new JsonObject();
			toReturn.addProperty("Search", "");
		} else {
			toReturn = (JsonObject) parser.parse(result.toJson());
			// The database id is dropped, so callers get only the stored fields, such as Search.
			toReturn.remove("_id");
		}
		mongo.close();

		// return the current search
		return toReturn;
	}

	/**
	 * Hier wird eine Funktion erstellt, um die neue Anfrage von einer Suche in die
	 * Datenbank zu speichern.
	 * 
	 * @param search
	 *            search key
	 */
	public static void changeCurrentSearch(String search) {

		// Connects to MongoDatabase
		MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
		DB mongoDB = mongo.getDB(Settings.DBSEARCH.getContent());

		// Get Collection of the current search or create
		DBCollection collection = mongoDB.getCollection(Settings.COLLECTIONCURRENTSEARCH.getContent());

		// find if a Current Search exist
		BasicDBObject obj = new BasicDBObject();
		BasicDBObject result = (BasicDBObject) collection.findOne(obj);

		// if exist does it to the doneSearch and remove it from the current
		if (result != null) {
			// Got to DoneSearch

			JsonParser parser = new JsonParser();
			JsonObject json = (JsonObject) parser.parse(result.toJson());
			// The previous document must contain a Search field, which is read here as a string.
			String doneSearch = json.get("Search").getAsString();
			// change only if it is not a empty one
			if (!doneSearch.equals("")) {
				DoneSearch.add(doneSearch);
			}
			// Only the document that was found is removed, so the collection stays at one entry as
			// long as it held at most one before.
			collection.remove(result);
		}

		// The new search is stored even when empty; getCurrentSearch then returns the same result
		// as for no entry, and a later change does not record it as done.
		result = new BasicDBObject("Search", search);

		collection.insert(result);
		mongo.close();

	}

}
