/*
 * Looks up classification codes in four MongoDB collections of one database, all opened once in
 * the constructor. USPC and CPC codes map to stored text, CPCFrom maps a code to an int with a
 * fallback, and IPC codes pass through unchanged. Every lookup matches on the field key and reads
 * the field value, the same layout CPCImporter writes.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

/**
 * Diese Klasse beschreibt die Verbindung zwischens allen Klassifikationen.
 *
 */
public class Classification {
	private DBCollection collectionUSPC;
	private DBCollection collectionCPC;
	private DBCollection collectionIPC;
	private DBCollection collectionCPCFrom;
	// One client serves every Classification, so a new one opens no connection of its own
	private static final MongoClient mongo = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));

	/**
	 * This Method get the four collection for the Classification.
	 */
	Classification() {
		DB mongoDB = mongo.getDB(Settings.DBCLASSIFICATION.getContent());
		collectionCPC = mongoDB.getCollection(Settings.COLLECTIONCPC.getContent());
		collectionUSPC = mongoDB.getCollection(Settings.COLLECTIONUSPC.getContent());
		collectionIPC = mongoDB.getCollection(Settings.COLLECTIONIPC.getContent());
		collectionCPCFrom = mongoDB.getCollection(Settings.COLLECTIONCPCFROM.getContent());
	}

	/**
	 * This Method get the USPC to the IPC with the MongoDB Collection.
	 *
	 * @param key
	 *            the Classification what will be change
	 * @return the changed Classification
	 */
	public String getUSPC(String key) {

		// Three-character keys are looked up directly, and shorter keys return an empty string
		// without a query.
		if (key.length() == 3) {
			BasicDBObject obj = (BasicDBObject) collectionUSPC.findOne(new BasicDBObject("key", key));
			if (obj != null) {
				return obj.getString("value");
			} else {
				return "";
			}
		} else if (key.length() < 3) {
			return "";
		}

		else {
			String value = "";
			// A longer key is split into its first three characters and everything after the
			// fourth character, which is dropped; for "123/45" this gives "123" and "45", and the
			// second lookup uses "123 45".
			String upper = key.substring(0, 3);
			String lower = key.substring(4);
			// The three-character parent must exist first; if it is missing, the result is empty
			// even when the full key is stored.
			BasicDBObject obj = (BasicDBObject) collectionUSPC.findOne(new BasicDBObject("key", upper));
			if (obj != null) {
				value = obj.getString("value");
			} else {
				return "";
			}

			obj = (BasicDBObject) collectionUSPC.findOne(new BasicDBObject("key", upper + " " + lower));
			if (obj != null) {
				return obj.getString("value");
			} else {
				return "";
			}
		}
	}

	/**
	 * This Method get the intFrom to the IPC and USPC with the MongoDB
	 * Collection.
	 *
	 * @param key
	 *            the classification what will be changed
	 * @return the int value from the classification
	 */
	public int getCPCFrom(String key) {

		BasicDBObject obj = (BasicDBObject) collectionCPCFrom.findOne(new BasicDBObject("key", key));

		// A code with no stored entry yields 2015.
		if (obj == null) {
			return 2015;
		} else {
			return obj.getInt("value");
		}
	}

	/**
	 * This Method set the CPCFrom with the MongoDB Collection.
	 *
	 * @param key
	 *            the classification what will be changed
	 * @param value
	 *            the value to set
	 */
	public void setCPCFrom(String key, int value) {
		// Always inserts a new document, so calling this twice for one key leaves two entries, and
		// findOne in getCPCFrom returns one of them.
		BasicDBObject obj = new BasicDBObject().append("key", key).append("value", value);
		collectionCPCFrom.insert(obj);
	}

	/**
	 * This Method returns the IPC unchanged.
	 *
	 * @param key
	 *            the classification
	 * @return the classification
	 */
	public String getIPC(String key) {
		return key;
	}

	/**
	 * This Method get the CPC with the MongoDB Collection.
	 *
	 * @param key
	 *            the classification what will be changed
	 * @return the classification
	 */
	public String getCPC(String key) {
		BasicDBObject obj = (BasicDBObject) collectionCPC.findOne(new BasicDBObject("key", key));
		// A missing code gives an empty string; from stored text, every curly brace is removed,
		// not just a surrounding pair.
		if (obj == null) {
			return "";
		} else {
			return obj.getString("value").replace("{", "").replace("}", "");
		}
	}
}
