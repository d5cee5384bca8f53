/*
 * Builds MongoDB queries for patent records. Criteria are put into obj by setters or parsed out of
 * query text by bySearchString. build turns every text criterion into a case-insensitive substring
 * regex inside an $or, and ANDs that with an exact Year. When the text says neither a
 * classification nor a CPC code is chosen, bySearchString takes the codes Mapper has stored for
 * the same query text.
 */
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builder for DBObjects to query mongoDB
 */
public class FilterBuilderPatent {

    BasicDBObject obj;
    BasicDBObject rObj;
    int count = 0;
    /**
     * Set once withCPC runs. Nothing shown resets it.
     */
    boolean hasCpc = false;
    boolean isBuild = false;


    FilterBuilderPatent() {
        obj = new BasicDBObject();
    }

    FilterBuilderPatent(BasicDBObject obj) {
        this.obj = obj;
    }

    public FilterBuilderPatent withCountry(String value) {
        obj.put("Country", value);
        isBuild = false;
        count++;
        return this;
    }

    public FilterBuilderPatent withText(String value) {
        obj.put("Text", value);
        isBuild = false;
        count++;
        return this;
    }

    public FilterBuilderPatent withClassification(String value) {
        obj.put("Classification", value);
        count++;
        isBuild = false;
        return this;
    }

    public FilterBuilderPatent withYear(int value) {
        isBuild = false;
        if (!obj.containsKey("Year")) {
            count++;
        }
        obj.put("Year", value);
        return this;
    }

    public int getYear() {
        return obj.getInt("Year");
    }

    public FilterBuilderPatent withCPC(String value) {
        obj.put("CPC", value);
        isBuild = false;
        count++;
        hasCpc = true;
        return this;
    }

    public boolean hasCpc() {
        return hasCpc;
    }

    public String getCPC() {
        return obj.getString("CPC");
    }

    /**
     * Strips every ';' and the outer blanks. Worked examples: "; G06F ;" becomes "G06F", and ";
     * A;B ;" becomes "AB"; a filter without the code gives "".
     */
    public String getClassificationString() {
        return obj.getString("Classification", "").replace(";", "").trim();
    }

    public String getCPCString() {
        return obj.getString("CPC", "").replace(";", "").trim();
    }

    /**
     * A function to set the Attributes of the class with help of an query-string
     *
     * @param searchString the whole search string with all attributes
     * @return this object with the matching attributes set
     */
    public FilterBuilderPatent bySearchString(String searchString) {
        //if there are any classifications set, they will be added to the patent filter
        if (searchString.contains("Classification=('")) {
            int start = searchString.indexOf("Classification=('") + "Classification=('".length();
            // The slice ends one before the first ')' after the tag. Worked example:
            // "Classification=('G06F')" gives "G06F". "None" or an empty value adds nothing.
            String search = searchString.substring(start, searchString.indexOf(')', start) - 1);
            if (search.equalsIgnoreCase("None") || search.equalsIgnoreCase("")) {
            } else {
                // Wrapped in "; " and " ;". Because build matches the whole value as a substring,
                // the stored field must itself contain "; G06F ;".
                this.withClassification("; " + search + " ;");
            }

        }
        //if there are any CPC-codes set, the will be added as filter
        if (searchString.contains("CPC=('")) {
            String search = searchString.substring(searchString.indexOf("CPC=('") + "CPC=('".length());
            search = search.substring(0, search.indexOf(')') - 1);
            if (search.equalsIgnoreCase("None") || search.equalsIgnoreCase("")) {
            } else {
                this.withCPC("; " + search + " ;");
            }
        }
        //if there are no CPC and classifications, we have to look if the has already been translated before
        if (searchString.contains("Classification=('None') ; CPC=('None') ;")) {
            Mapper mapper = new Mapper();
            String documentQuery = searchString.substring(0, searchString.indexOf("$")).trim();
            //if its in the mappingDatabase add it to our query
            if (mapper.getCPC(documentQuery) != null) {
                this.withCPC("; " + mapper.getCPC(documentQuery) + " ;");
            }
            if (mapper.getClassification(documentQuery) != null) {
                this.withClassification("; " + mapper.getClassification(documentQuery) + " ;");
            }
        }
        //if the search contains the year tag set as well
        if (searchString.contains("Year: ")) {
            int start = searchString.indexOf("Year: ") + "Year: ".length();
            int ende = searchString.indexOf('}', start);
            // The tag needs the blank after the colon. There is no trim here, so an extra blank
            // before the brace throws NumberFormatException.
            int year = Integer.valueOf(searchString.substring(start, ende));
            this.withYear(year);
        }
        return this;
    }


    /**
     * Does not change count, so a later withYear counts the year again.
     */
    public void removeYear() {
        obj.remove("Year");
        isBuild = false;
    }

    public BasicDBObject build() {
        if (isBuild) {
            return rObj;
        } else {
            isBuild = true;
        }
        List<BasicDBObject> list = new ArrayList<>();
        Set<String> keys = obj.keySet();
        for (String key : keys) {
            if (key.equalsIgnoreCase("Year")) continue;
            BasicDBObject query = new BasicDBObject();
            if (obj.get(key) instanceof Integer) {
                query.append(key, obj.getInt(key));
            } else {
                // Worked example: Country "US" becomes ".*\QUS\E.*", which matches any value
                // containing "us" in any case.
                query.append(key, new BasicDBObject("$regex", ".*" + Pattern.quote(obj.getString(key)) + ".*").append("$options", "i"));
            }
            list.add(query);
        }
        BasicDBObject first = new BasicDBObject("$or", list);

        if (!obj.containsKey("Year")) {
            // No criteria gives an empty query that matches every patent. Otherwise the shape
            // matches the document builder's, using the Year key.
            if (list.size() == 0) return rObj = new BasicDBObject();
            return rObj = first;
        }
        BasicDBObject second = new BasicDBObject("Year", obj.getInt("Year"));
        List<BasicDBObject> secondList = new ArrayList<>();
        if (list.size() > 0) {
            secondList.add(first);
            secondList.add(second);
            return rObj = new BasicDBObject("$and", secondList);
        }
        return rObj = second;
    }
}
