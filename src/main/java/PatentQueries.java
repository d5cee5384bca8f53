/*
 * Computes breakdowns of the patent documents that match a FilterBuilderPatent: counts per year,
 * inventors, countries, and classification or CPC codes, each also as a per-year series and a
 * year-over-year ratio. Every public method first asks the shared DoneAnalyzes store for a result
 * saved for the same filter under its own key, parses that JSON text and returns it. Otherwise it
 * reads matching documents through getPatents, tallies them into a JsonObject with the
 * QuerySupport helpers, and saves the JSON text before returning. The per-year methods call the
 * single-result methods once per year with that year set on the filter. Afterwards they set the
 * original year back or remove it. The relative methods divide each year's value of a per-year
 * method by the previous year's.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PatentQueries {

	/**
	 * Klasse die Aufschlüsselungen nach Autoren, Laendern, Keywords usw. für Patente durchführt
	 * Die Filter für Patente kommen aus der Klasse FilterBuilderPatent
	 */

	DBCollection collection;
	/**
	 * Store of finished results shared by every method of this object; each result is saved as
	 * JSON text under the filter and a key such as "Years" or "Author", and is read back before
	 * any database work.
	 */
	DoneAnalyzes analyzes = new DoneAnalyzes();

	private DB mongoDB;

	/**
	 * Selects the database and collection named in Settings; the collection is assigned in both
	 * branches, so the rest of the class can rely on it being set.
	 */
	PatentQueries(MongoClient mongo) {
		mongoDB = mongo.getDB(Settings.DBPATENT.getContent());
		if (mongoDB.getCollectionNames().contains(Settings.COLLECTIONPATENT.getContent())) {
			collection = mongoDB.getCollection(Settings.COLLECTIONPATENT.getContent());
		} else {
			collection = mongoDB.getCollection(Settings.COLLECTIONPATENT.getContent());
		}
	}

	public JsonObject getAmountPerYear(FilterBuilderPatent patent) {

		// A stored tally under "Years" is held as JSON text, so it is parsed back into an object
		// instead of being returned as the element itself.
		if (analyzes.isAnalyzed(null, patent)) {
			// Patente laden die zur Qurey passen
			JsonElement element = analyzes.getAnalyzePatent(patent).get("Years");
			if (element != null) {

				String jsonText = element.getAsString();
				JsonParser parserJson = new JsonParser();
				return (JsonObject) parserJson.parse(jsonText);

			}
		}

		DBCursor cursor = getPatents(patent);
		JsonObject toReturn = new JsonObject();

		// abJahr is the year from which CPC data applies for the filter's CPC; only documents
		// newer than that year are checked against the CPC.
		Classification classification = new Classification();
		// Bestimmen, ab wann CPC gilt
		int abJahr = classification.getCPCFrom(patent.getCPCString());

		while (cursor.hasNext()) {
			BasicDBObject obj = (BasicDBObject) cursor.next();
			// A document is skipped only when it is newer than abJahr, has a CPC field, the filter
			// uses a CPC, and its CPC text lacks the filter's CPC; older documents and those
			// without CPC are counted without this check, and those without a Year are reported
			// below.
			if (obj.getInt("Year", 0) > abJahr && obj.containsKey("CPC") && patent.hasCpc) {
				String cpcToMatch = obj.getString("CPC");
				String matcher = patent.getCPC();
				if (!cpcToMatch.contains(matcher)) {
					continue;
				}
			}

			// Zählt nur, wenn ein zu prüfender Inhalt vorliegt

			if (obj.get("Year") != null) {

				String year = obj.getString("Year");
				int yearInt = Integer.valueOf(year);

				// Only years within Main.start and Main.end inclusive become keys; with a range of
				// 2005 to 2010, a 2004 document is read but not counted.
				if (yearInt >= Main.start && yearInt <= Main.end) {

					int count = 1;

					if (toReturn.get(year) != null) {
						// Bereits Einträge vorhanden. Hochzählen der Anzahl
						// für das gespeicherte Jahr
						// Anzahl wird mit dem Jahr (String) als Schlüssel
						// gespeichert

						count = toReturn.get(year).getAsInt() + 1;

					}
					// The running count is kept with the year string as key, so a third 2007
					// document turns {"2007":2} into {"2007":3}.
					toReturn.addProperty(year, count);
					// Progress is printed whenever one year's count reaches a multiple of 100.
					if (count % 100 == 0) {
						System.out.println("[INFO] Analyzing Patent per Year:" + toReturn.toString());
					}
				}

			} else {
				// Documents without a Year field are reported and left out of the tally.
				System.out.print("Failed to analyze Patent with DB ID of:" + obj.getString("_id"));
			}
		}

		// The full tally is saved before returning, so a later call can take the stored branch
		// above.
		analyzes.addPatentAnalyze(patent, "Years", toReturn.toString());

		return toReturn;
	}

	public JsonObject getRelativeAmountPerYear(FilterBuilderPatent patent) {

		if (analyzes.isAnalyzed(null, patent)) {
			// Patente laden die zur Qurey passen
			JsonElement element = analyzes.getAnalyzePatent(patent).get("YearsRelative");
			if (element != null) {

				String jsonText = element.getAsString();
				JsonParser parserJson = new JsonParser();
				return (JsonObject) parserJson.parse(jsonText);

			}
		}

		// Builds on the absolute counts, which may themselves come from the store.
		JsonObject json = getAmountPerYear(patent);

		JsonObject toReturn = new JsonObject();

		int thisYear = Calendar.getInstance().get(Calendar.YEAR);

		// For each year from 2003 through the current calendar year the value is this year's count
		// divided by last year's; with 30 patents in 2004 and 20 in 2003 the entry for 2004 is
		// "1.5". Missing years count as 0, a zero previous year gives "0" instead of a division,
		// and all values are stored as strings.
		for (int i = 2003; i <= thisYear; i++) {
			double lastYear = 0;
			if (json.get(String.valueOf(i - 1)) != null) {
				lastYear = json.get(String.valueOf(i - 1)).getAsInt();
			}
			double currentYear = 0;
			if (json.get(String.valueOf(i)) != null) {
				currentYear = json.get(String.valueOf(i)).getAsInt();
			}
			if (lastYear == 0) {
				toReturn.addProperty(String.valueOf(i), String.valueOf(0));
			} else {
				double value = currentYear / lastYear;
				toReturn.addProperty(String.valueOf(i), String.valueOf(value));
			}
		}
		analyzes.addPatentAnalyze(patent, "YearsRelative", toReturn.toString());
		return toReturn;
	}

	/**
	 * The stored object holds every inventor name plus a Count property with the total number of
	 * mentions, so removeOnes and getFirst50 are applied only to the returned copy, never to the
	 * stored data.
	 */
	public JsonObject getAuthors(FilterBuilderPatent patent, boolean removeOnes, boolean getFirst50) {

		if (analyzes.isAnalyzed(null, patent)) {
			// Patente laden die zur Qurey passen
			JsonElement element = analyzes.getAnalyzePatent(patent).get("Author");
			if (element != null) {
				System.out.println("[INFO] Laden der PatentAutoren");
				String jsonText = element.getAsString();
				JsonParser parserJson = new JsonParser();
				JsonObject obj = (JsonObject) parserJson.parse(jsonText);

				// Count is taken out before filtering so the QuerySupport helpers see only names,
				// then added back with the unfiltered total.
				int count = obj.get("Count").getAsInt();
				obj.remove("Count");

				if (removeOnes) {
					obj = QuerySupport.removeEverythingUnder(obj, 1);
				}
				if (getFirst50) {
					obj = QuerySupport.getFirst(obj, 50);
				}

				obj.addProperty("Count", count);

				return obj;

			}
		}

		System.out.println("[INFO] Starte Author Patent");

		DBCursor cursor = getPatents(patent);

		JsonObject jsonObject = new JsonObject();
		int count = 0;

		while (cursor.hasNext()) {

			BasicDBObject obj = (BasicDBObject) cursor.next();

			ArrayList<String> keywords = new ArrayList<>();

			// Bekommt alle Keywords des Eintrags gespeichert (zerstückelung
			// des
			// Strings)

			if (obj.get("Inventor") != null) {

				// Each piece runs from one character after the previous ';' (or the start) up to
				// the next ';', so " A; B;" yields "A" and "B"; text after the last ';' is never
				// read, and text without any ';' yields nothing.
				String inventors = obj.getString("Inventor");
				while (inventors.indexOf(";") != -1) {
					String inventor = inventors.substring(1, inventors.indexOf(';', 1));
					inventors = inventors.substring(inventors.indexOf(';', 1) + 1);
					keywords.add(inventor);
				}
			}

			QuerySupport.addToJson(jsonObject, keywords);
			// Every mention is added, so a name on two patents counts twice and the total is not
			// the number of distinct names.
			count = count + keywords.size();
			keywords.clear();
		}

		// Count is part of the stored text and is removed again so that the filtering below works
		// on names only.
		jsonObject.addProperty("Count", count);
		analyzes.addPatentAnalyze(patent, "Author", jsonObject.toString());

		jsonObject.remove("Count");

		if (removeOnes) {
			QuerySupport.removeEverythingUnder(jsonObject, 1);
		}
		if (getFirst50) {
			jsonObject = QuerySupport.getFirst(jsonObject, 50);
		}

		jsonObject.addProperty("Count", count);
		System.out.println("[INFO] Beende Author Patent");
		return jsonObject;
	}

	public JsonObject getAuthorsPerYear(FilterBuilderPatent patent) {

		if (analyzes.isAnalyzed(null, patent)) {
			// Patente laden die zur Qurey passen
			JsonElement element = analyzes.getAnalyzePatent(patent).get("AuthorsPerYear");
			if (element != null) {
				String jsonText = element.getAsString();
				JsonParser parserJson = new JsonParser();
				return (JsonObject) parserJson.parse(jsonText);

			}
		}

		JsonObject jsonObject = new JsonObject();

		// Überprüft, ob bereits ein Jahr beim Filter gespeichert wurde, sollte
		// das der Fall sein, so wird es
		// gespeichert (und am Ende, nachdem die Analyse durchgelaufen ist,
		// wieder gesetzt.

		int year = 0;
		// A year already on the filter is remembered here, with 0 standing for no year, so the
		// filter can be put back after the loop sets a year on each pass.
		if (patent.build().containsKey("Year")) {
			year = patent.build().getInt("Year");
		}

		int currentYear = Calendar.getInstance().get(Calendar.YEAR);

		// Years run from 2002 up to the year before the current calendar year.
		for (int i = 2002; i < currentYear; i++) {

			int count = 0;

			// Each call uses or fills the store for the filter with year i, and the unfiltered
			// result is requested so every name is counted.
			JsonObject keys = getAuthors(patent.withYear(i), false, false);
			Map<String, Object> attributes = new HashMap<>();
			Set<Map.Entry<String, JsonElement>> entrySet = keys.entrySet();
			for (Map.Entry<String, JsonElement> entry : entrySet) {
				attributes.put(entry.getKey(), keys.get(entry.getKey()));
			}

			// The value for year i is the number of properties in getAuthors' result, less its
			// Count property.
			for (@SuppressWarnings("unused")
			Map.Entry<String, Object> att : attributes.entrySet()) {
				count++;
			}
			jsonObject.addProperty(String.valueOf(i), count - 1);

		}

		// Ist ursprünglich ein Jahr definiert, wird dieses wieder hergestellt
		if (year != 0) {

			patent.withYear(year);

		} else {

			// Without a remembered year the year set by the loop is removed, so the result is
			// stored under the caller's filter without a year.
			patent.removeYear();

		}

		// Stored under the filter as it was passed in, after the year has been put back.
		analyzes.addPatentAnalyze(patent, "AuthorsPerYear", jsonObject.toString());
		return jsonObject;

	}

	public JsonObject getAuthorsPerYearRelative(FilterBuilderPatent patent) {

		if (analyzes.isAnalyzed(null, patent)) {
			// Patente laden die zur Qurey passen
			JsonElement element = analyzes.getAnalyzePatent(patent).get("AuthorsPerYearRelative");
			if (element != null) {

				String jsonText = element.getAsString();
				JsonParser parserJson = new JsonParser();
				return (JsonObject) parserJson.parse(jsonText);

			}
		}

		// Überprüft, ob bereits ein Jahr beim Filter gespeichert wurde
		int year = 0;
		// The year is read before getAuthorsPerYear runs, because that call sets a year on the
		// filter during its loop.
		if (patent.build().containsKey("Year")) {
			year = patent.build().getInt("Year");
		}

		JsonObject json = getAuthorsPerYear(patent);

		JsonObject toReturn = new JsonObject();

		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// Same ratio as in getRelativeAmountPerYear, over the values of getAuthorsPerYear; that
		// series ends before the current year, so the current year's entry divides 0 by the
		// previous year's value.
		for (int i = 2003; i <= thisYear; i++) {
			double lastYear = 0;
			if (json.get(String.valueOf(i - 1)) != null) {
				lastYear = json.get(String.valueOf(i - 1)).getAsInt();
			}
			double currentYear = 0;
			if (json.get(String.valueOf(i)) != null) {
				currentYear = json.get(String.valueOf(i)).getAsInt();
			}

			if (lastYear == 0) {
				toReturn.addProperty(String.valueOf(i), String.valueOf(0));
			} else {
				double value = currentYear / lastYear;
				toReturn.addProperty(String.valueOf(i), String.valueOf(value));
			}
		}

		// Ist ursprünglich ein Jahr definiert, wird dieses wieder hergestellt
		if (year != 0) {
			patent.withYear(year);
		}

		analyzes.addPatentAnalyze(patent, "AuthorsPerYearRelative", toReturn.toString());
		return toReturn;
	}

	/**
	 * Unlike getAuthors, the stored branch returns the object with its Count left in and no
	 * filtering.
	 */
	public JsonObject getCountrys(FilterBuilderPatent patent) {

		if (analyzes.isAnalyzed(null, patent)) {
			// Patente laden die zur Qurey passen
			JsonElement element = analyzes.getAnalyzePatent(patent).get("Country");
			if (element != null) {
				System.out.println("[INFO] Laden der Patent Laneder");
				String jsonText = element.getAsString();
				JsonParser parserJson = new JsonParser();
				JsonObject obj = (JsonObject) parserJson.parse(jsonText);

				return obj;

			}
		}

		System.out.println("[INFO] Starte Laender Patent");

		DBCursor cursor = getPatents(patent);

		JsonObject jsonObject = new JsonObject();
		int count = 0;
		while (cursor.hasNext()) {

			BasicDBObject obj = (BasicDBObject) cursor.next();

			ArrayList<String> keywords = new ArrayList<>();
			if (obj.get("Country") != null) {

				// Split as for inventors but trimmed, and pieces equal to "unknown" are skipped
				// after the remainder has moved on, so " DE; unknown; US;" gives DE and US.
				String countries = obj.getString("Country");
				while (countries.indexOf(";") != -1) {
					String country = countries.substring(1, countries.indexOf(';', 1)).trim();
					countries = countries.substring(countries.indexOf(';', 1) + 1);
					if (country.equals("unknown")) {
						continue;
					}
					keywords.add(country);
				}
			}

			QuerySupport.addToJson(jsonObject, keywords);
			// Count totals only the kept country mentions, without "unknown".
			count = count + keywords.size();
			keywords.clear();

		}

		jsonObject.addProperty("Count", count);
		analyzes.addPatentAnalyze(patent, "Country", jsonObject.toString());
		System.out.println("[INFO] Beende Laender Patent");
		return jsonObject;

	}

	/**
	 * Splits text whose entries end in ';', dropping the first character of each piece and
	 * trimming; with cpc each entry is prefixed, so " X1; Y2;" becomes "CPC: X1" and "CPC: Y2",
	 * which keeps CPC codes apart from classification codes in one tally.
	 */
	private ArrayList<String> getList(String full, boolean cpc) {
		ArrayList<String> list = new ArrayList<>();

		while (full.indexOf(";") != -1) {

			String toReturn = full.substring(1, full.indexOf(";", 1)).trim();
			if (cpc) {
				list.add("CPC: " + toReturn);
			} else {
				list.add(toReturn);
			}
			full = full.substring(full.indexOf(";", 1) + 1);
		}

		return list;

	}

	public JsonObject getTranslatedKeywords(FilterBuilderPatent patent) {
		if (analyzes.isAnalyzed(null, patent)) {
			// Patente laden die zur Qurey passen
			JsonElement element = analyzes.getAnalyzePatent(patent).get("KeywordsTranslated");
			if (element != null) {
				System.out.println("[INFO] Laden der PatentKeywoerter");
				String jsonText = element.getAsString();
				JsonParser parserJson = new JsonParser();
				JsonObject obj = (JsonObject) parserJson.parse(jsonText);

				return obj;

			}
		}

		// Ones are removed but the list is not cut to 50, so the first limit below can keep 100
		// entries.
		JsonObject jsonObject = getKeywords(patent, true, false, false);

		// Müssen erst auf die 100 domianten Keywoerter eingeschränkt werden,
		// bevor sie
		// übersetzt werden können. Würden sonst Keywords fehlen etc.
		jsonObject = QuerySupport.getFirst(jsonObject, 100);
		// changeToKeywords runs only on the 100 entries kept, and its output is then cut to 50.
		jsonObject = QuerySupport.changeToKeywords(jsonObject);

		// Nochmal führ die dominanten 50
		jsonObject = QuerySupport.getFirst(jsonObject, 50);

		analyzes.addPatentAnalyze(patent, "KeywordsTranslated", jsonObject.toString());

		return jsonObject;
	}

	// Keywords sind in diesem Fall Classification und CPC
	public JsonObject getKeywords(FilterBuilderPatent patent, boolean removeOnes, boolean getFirst50, boolean translate) {

		// With translate set, removeOnes and getFirst50 are ignored and the translated list is
		// returned.
		if (translate) {

			return getTranslatedKeywords(patent);

		}

		if (analyzes.isAnalyzed(null, patent)) {
			// Patente laden die zur Qurey passen
			JsonElement element = analyzes.getAnalyzePatent(patent).get("Keywords");
			if (element != null) {
				System.out.println("[INFO] Laden der PatentKeywoerter");
				String jsonText = element.getAsString();
				JsonParser parserJson = new JsonParser();
				JsonObject obj = (JsonObject) parserJson.parse(jsonText);

				// Count is taken out while filtering and added back with the unfiltered total, as
				// in getAuthors.
				int count = obj.get("Count").getAsInt();
				obj.remove("Count");

				if (removeOnes) {
					obj = QuerySupport.removeEverythingUnder(obj, 1);
				}
				if (getFirst50) {
					obj = QuerySupport.getFirst(obj, 50);
				}

				obj.addProperty("Count", count);

				return obj;

			}
		}

		System.out.println("[INFO] Starte Keywordsuche Patent");

		DBCursor cursor = getPatents(patent);

		JsonObject jsonObject = new JsonObject();
		int count = 0;

		boolean checkCPC = true;
		Classification classification = new Classification();
		// CPC codes are used only when the year CPC applies from is not after the filter's year;
		// otherwise every document is tallied by Classification.
		if (classification.getCPCFrom(patent.getCPCString()) > patent.getYear()) {
			checkCPC = false;
		}

		while (cursor.hasNext()) {

			BasicDBObject obj = (BasicDBObject) cursor.next();

			ArrayList<String> keywords = new ArrayList<>();
			ArrayList<String> cpcKeywords = new ArrayList<>();

			// Bekommt alle Keywords des Eintrags gespeichert (zerstückelung
			// des
			// Strings)

			// Zuerst CPC Überprüfen. Gibt es ein Jahr ab dem CPC existiert und
			// der CPC in der Query existiert wird nur CPC überprüft. Es erfolgt
			// aber auch keine Extraprüfung wegen Classification.

			if (checkCPC && patent.hasCpc && obj.containsKey("CPC") && obj.getString("CPC").contains(patent.getCPC())) {
				// Only this document's CPC codes are tallied, each carrying the "CPC: " prefix
				// from getList.
				cpcKeywords = getList(obj.getString("CPC"), true);
				// Braucht nicht mit dem CPC gewertet werden, der in der Query
				// gewählt wurde
				cpcKeywords.remove("CPC: " + patent.getCPCString());
				QuerySupport.addToJson(jsonObject, cpcKeywords);
			} else if (obj.containsKey("Classification")) {
				// Otherwise the Classification field is split without a prefix; a patent without
				// one adds nothing.
				keywords = getList(obj.getString("Classification"), false);
				// Und ebenso nicht Keyword aus der Classification
				keywords.remove(patent.getClassificationString());
				QuerySupport.addToJson(jsonObject, keywords);
			}
			// One of the two lists is always empty, so count grows by the number of codes tallied
			// for this document after the filter's own code is removed.
			count = count + keywords.size() + cpcKeywords.size();
			cpcKeywords.clear();
			keywords.clear();

		}

		jsonObject.addProperty("Count", count);

		// Stored with Count and before any filtering; later callers get filtered views from the
		// stored copy as in the branch above.
		analyzes.addPatentAnalyze(patent, "Keywords", jsonObject.toString());

		jsonObject.remove("Count");

		if (removeOnes) {
			QuerySupport.removeEverythingUnder(jsonObject, 1);
		}
		if (getFirst50) {
			jsonObject = QuerySupport.getFirst(jsonObject, 50);
		}

		jsonObject.addProperty("Count", count);

		System.out.println("[INFO] Beende KeywordSuche Patent");
		return jsonObject;

	}

	public JsonObject getKeywordsPerYear(FilterBuilderPatent patent) {

		if (analyzes.isAnalyzed(null, patent)) {
			// Patente laden die zur Qurey passen
			JsonElement element = analyzes.getAnalyzePatent(patent).get("KeywordsPerYear");
			if (element != null) {

				String jsonText = element.getAsString();
				JsonParser parserJson = new JsonParser();
				return (JsonObject) parserJson.parse(jsonText);

			}
		}

		JsonObject jsonObject = new JsonObject();
		// Überprüft, ob bereits ein Jahr beim Filter gespeichert wurde

		int year = 0;
		if (patent.build().containsKey("Year")) {
			year = patent.build().getInt("Year");
		}

		int currentYear = Calendar.getInstance().get(Calendar.YEAR);

		// Same year range as getAuthorsPerYear: 2002 up to the year before the current one.
		for (int i = 2002; i < currentYear; i++) {

			List<String> doubles = new ArrayList<>();

			int count = 0;

			boolean isCPC = false;

			// Keyword tally for year i only, unfiltered and untranslated.
			JsonObject keys = getKeywords(patent.withYear(i), false, false, false);
			Map<String, Object> attributes = new HashMap<>();
			Set<Map.Entry<String, JsonElement>> entrySet = keys.entrySet();
			for (Map.Entry<String, JsonElement> entry : entrySet) {
				attributes.put(entry.getKey(), keys.get(entry.getKey()));
			}

			// Non-CPC keys, including Count, are counted until the first "CPC:" key appears. That
			// key restarts the count at 1, and after it only CPC keys are counted. For the order A,
			// CPC: X, CPC: Y, B the value is 2; without CPC keys, Count is taken off at the end.
			for (Map.Entry<String, Object> att : attributes.entrySet()) {

				if (doubles.contains(att.getKey())) {
					System.out.println("Doppelter Key? " + att.getKey());
					continue;
				}

				if (!isCPC) {
					if (att.getKey().contains("CPC:")) {
						count = 1;
						isCPC = true;
						continue;
					}

					doubles.add(att.getKey());
					count++;

				} else {
					if (att.getKey().contains("CPC:")) {
						doubles.add(att.getKey());
						count++;
					}
				}

			}

			// One value per year, keyed by the year as a string.
			jsonObject.addProperty(String.valueOf(i), isCPC ? count : count - 1);

		}

		// Ist ursprünglich ein Jahr definiert, wird dieses wieder hergestellt
		if (year != 0) {

			patent.withYear(year);

		} else {

			patent.removeYear();

		}

		analyzes.addPatentAnalyze(patent, "KeywordsPerYear", jsonObject.toString());
		return jsonObject;

	}

	public JsonObject getKeywordsPerYearRelative(FilterBuilderPatent patent) {

		if (analyzes.isAnalyzed(null, patent)) {
			// Patente laden die zur Qurey passen
			JsonElement element = analyzes.getAnalyzePatent(patent).get("YearsKeywordsRelative");
			if (element != null) {

				String jsonText = element.getAsString();
				JsonParser parserJson = new JsonParser();
				return (JsonObject) parserJson.parse(jsonText);

			}
		}

		// getKeywordsPerYear puts the filter's year back itself, so no restore is needed here.
		JsonObject json = getKeywordsPerYear(patent);

		JsonObject toReturn = new JsonObject();

		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// Same year-over-year ratio as in getRelativeAmountPerYear, with "0" wherever the previous
		// year's value is 0.
		for (int i = 2003; i <= thisYear; i++) {
			double lastYear = 0;
			if (json.get(String.valueOf(i - 1)) != null) {
				lastYear = json.get(String.valueOf(i - 1)).getAsInt();
			}
			double currentYear = 0;
			if (json.get(String.valueOf(i)) != null) {
				currentYear = json.get(String.valueOf(i)).getAsInt();
			}

			if (lastYear == 0) {
				toReturn.addProperty(String.valueOf(i), String.valueOf(0));
			} else {
				double value = currentYear / lastYear;
				toReturn.addProperty(String.valueOf(i), String.valueOf(value));
			}
		}
		analyzes.addPatentAnalyze(patent, "YearsKeywordsRelative", toReturn.toString());
		return toReturn;
	}

	/*
	 * Ermittelt alle Keywoerter, allerdings
	 * ohne bestimmte Schlüsselworte aus dem Query (es werden die Keywoerter
	 * gesucht, die mit dem Query verbunden sind sich aber von ihm
	 * unterscheiden)
	 */
	public JsonObject getAllKeywords(FilterBuilderPatent pat) {

		if (analyzes.isAnalyzed(null, pat)) {
			// Patente laden die zur Qurey passen
			JsonElement element = analyzes.getAnalyzePatent(pat).get("AllKeywords");
			if (element != null) {

				String jsonText = element.getAsString();
				JsonParser parserJson = new JsonParser();
				return (JsonObject) parserJson.parse(jsonText);

			}
		}

		int currentYear = Calendar.getInstance().get(Calendar.YEAR);

		// Each year's keywords are taken with ones removed and cut to 50, then merged with
		// QuerySupport.add. The 2003 result seeds the merge, and the loop goes on from 2004 to the
		// year before the current one.
		JsonObject obj = getKeywords(pat.withYear(2003), true, true, false);

		for (int i = 2004; i < currentYear; i++) {

			obj = QuerySupport.add(obj, getKeywords(pat.withYear(i), true, true, false));

		}
		// The year is removed rather than restored, so the result is stored under the filter
		// without a year and the caller's filter is left without one.
		pat.removeYear();

		// Only the merged tally is passed through changeToKeywords.
		obj = QuerySupport.changeToKeywords(obj);

		analyzes.addPatentAnalyze(pat, "AllKeywords", obj.toString());

		return obj;

	}

	/**
	 * Each call runs a new query with the filter's built document, so every computation reads the
	 * collection afresh.
	 */
	private DBCursor getPatents(FilterBuilderPatent filter) {
		return collection.find(filter.build());
	}

	@SuppressWarnings("unused")
	private JsonObject modifyKeys(JsonObject obj) {
		return obj;
	}
}
