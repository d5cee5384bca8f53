/*
 * Collects search criteria for document records and turns them into a MongoDB query. Criteria come
 * from the with* setters, or from bySearchString, which picks them out of tagged query text. build
 * combines every text field into a case-insensitive $or of regex matches. It then requires the
 * publication year as an exact match, if one is set. The built query is cached until a setter or
 * bySearchString changes the criteria.
 */
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builder for DBObjects to query mongoDB
 */
public class FilterBuilderDocument {

    /**
     * Raw criteria keyed by stored field name. The constructor that takes an object keeps the
     * caller's instance itself, so changes made here show up in it.
     */
    BasicDBObject obj;
    /**
     * Counts setter calls. Repeated calls for the same text field each add one, while the year
     * adds one only the first time it is set.
     */
    int count = 0;
    BasicDBObject rObj = null;
    /**
     * True while rObj matches obj. Every setter clears it so the next build recomputes.
     */
    boolean isBuild = false;


    FilterBuilderDocument() {
        obj = new BasicDBObject();
    }


    FilterBuilderDocument(BasicDBObject obj) {
        this.obj = obj;
    }

    public FilterBuilderDocument withWosCategory(String value) {
        obj.put("WosCategories", value);
        count++;
        isBuild = false;
        return this;
    }

    public FilterBuilderDocument withDocumentType(String value) {
        obj.put("DocumentType", value);
        count++;
        isBuild = false;
        return this;
    }

    public FilterBuilderDocument withKeywords(String value) {
        obj.put("Keywords", value);
        count++;
        isBuild = false;
        return this;
    }

    public FilterBuilderDocument withAuthorKeywords(String value) {
        obj.put("AuthorKeyword", value);
        count++;
        isBuild = false;
        return this;
    }

    public FilterBuilderDocument withYear(int value) {
        if (!obj.containsKey("PublicationYear")) {
            count++;
        }
        obj.put("PublicationYear", value);
        isBuild = false;
        return this;
    }


    public FilterBuilderDocument withResearchArea(String value) {
        obj.put("ResearchAreas", value);
        count++;
        isBuild = false;
        return this;
    }

    /**
     * Stored under the key Whatever, the field an analysis counts; build leaves it out of the
     * query. Neither this method nor removeField changes count.
     */
    public FilterBuilderDocument withField(String value) {
        isBuild = false;
        obj.put("Whatever", value);
        return this;
    }

    public FilterBuilderDocument removeField() {
        isBuild = false;
        obj.remove("Whatever");
        return this;
    }

    /**
     * Like removeField, it does not change count.
     */
    public FilterBuilderDocument removeYear() {
        isBuild = false;
        obj.remove("PublicationYear");
        return this;
    }

    /**
     * A function to set the Attributes of the class with help of an WoS-Query-String
     *
     * @param searchString the whole search string with all attributes set
     * @return this object with the attributes already set
     */
    public FilterBuilderDocument bySearchString(String searchString) {

        //Get the Research Field
        if (searchString.contains("{Field: ")) {
            // Worked example: "{Field: Physics}" gives "Physics", read up to the next "}". With no
            // closing brace after the tag, substring throws.
            int start = searchString.indexOf("{Field: ") + "{Field: ".length();
            String field = searchString.substring(start, searchString.indexOf("}", start));
            withField(field);
        }
        //Get the year from the string if possible
        if (searchString.contains("Year:")) {
            int start = searchString.indexOf("Year:") + "Year:".length();
            // Worked example: "{Year: 2015}" gives " 2015", trimmed to 2015. Text that is not a
            // number throws NumberFormatException.
            String year = searchString.substring(start, searchString.indexOf("}", start)).trim();
            this.withYear(Integer.valueOf(year));
        }
        //Check what type of topic with what keywords is trying to get selected
        //If the user is only trying to search in all fields
        if (searchString.contains("TS=('")) {
            String topic = searchString.substring(searchString.indexOf("TS=('") + "TS=('".length());
            // The cut ends one character before the first ')' so the closing quote is dropped.
            // Worked example: "TS=('graphene')" gives "graphene". A ')' inside the term cuts it
            // short.
            topic = topic.substring(0, topic.indexOf(')') - 1);
            // The same term goes into three fields, so build's $or matches a record on any of
            // them.
            this.withKeywords(topic);
            this.withAuthorKeywords(topic);
            this.withWosCategory(topic);
            // Returning here skips the AK, Year=, KP, SU and WC tags when TS is present. Field and
            // Year: have already been applied by this point.
            return this;

        }
        //if the user is tying to search for author keywords
        else if (searchString.contains("AK=('")) {
            String search = searchString.substring(searchString.indexOf("AK=('") + "AK=('".length());
            search = search.substring(0, search.indexOf(')') - 1);
            this.withAuthorKeywords(search);
        }
        //if the user is trying to search for publication year
        if (searchString.contains("Year=('")) {
            String search = searchString.substring(searchString.indexOf("Year=('") + "Year=('".length());
            search = search.substring(0, search.indexOf(')') - 1);
            // Replaces any year taken from a "Year:" tag earlier in the method.
            this.withYear(Integer.parseInt(search));
        }
        //if the user is trying to search for keywords
        if (searchString.contains("KP=('")) {
            String search = searchString.substring(searchString.indexOf("KP=('") + "KP=('".length());
            search = search.substring(0, search.indexOf(')') - 1);
            this.withKeywords(search);
        }
        //if the user is trying to search for research areas
        if (searchString.contains("SU=('")) {
            String search = searchString.substring(searchString.indexOf("SU=('") + "SU=('".length());
            search = search.substring(0, search.indexOf(')') - 1);
            this.withResearchArea(search);
        }
        //if the user is trying to search for wos categories
        if (searchString.contains("WC=('")) {
            String search = searchString.substring(searchString.indexOf("WC=('") + "WC=('".length());
            search = search.substring(0, search.indexOf(')') - 1);
            this.withWosCategory(search);
        }
        return this;
    }

    /**
     * Returns the cached rObj unless a setter has run since the last build.
     */
    public BasicDBObject build() {
        if (isBuild) {
            return rObj;
        } else {
            isBuild = true;
        }
        List<BasicDBObject> list = new ArrayList<>();
        Set<String> keys = obj.keySet();
        for (String key : keys) {
            if (key.equalsIgnoreCase("PublicationYear") || key.equals("Whatever")) continue;
            BasicDBObject query = new BasicDBObject();
            if (obj.get(key) instanceof Integer) {
                query.append(key, obj.getInt(key));
            } else {
                // Each text criterion must appear between "; " and ";" in the stored value,
                // ignoring case. Worked example: "graphene" matches "; Optics; Graphene;".
                // Pattern.quote makes regex characters in the term match literally.
                query.append(key, new BasicDBObject("$regex", ".*; " + Pattern.quote(obj.getString(key)) + ";.*").append("$options", "i"));
            }
            list.add(query);
        }
        // With $or, one matching field is enough.
        BasicDBObject first = new BasicDBObject("$or", list);

        if (!obj.containsKey("PublicationYear")) {
            // No criteria at all gives an empty query, which matches every document.
            if (list.size() == 0) return rObj = new BasicDBObject();
            return rObj = first;
        }
        BasicDBObject second = new BasicDBObject("PublicationYear", obj.getInt("PublicationYear"));
        List<BasicDBObject> secondList = new ArrayList<>();
        // Text criteria plus a year give {$and: [{$or: [...]}, {PublicationYear: y}]}. A year
        // alone gives just the year match.
        if (list.size() > 0) {
            secondList.add(first);
            secondList.add(second);
            return rObj = new BasicDBObject("$and", secondList);
        }
        return rObj = second;
    }
}
