import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

//The class QuerySupport provides support for the computations of the queries
public class QuerySupport {

    //It reduces or filtered the outcome of the query
    public static JsonObject removeEverythingUnder(JsonObject obj, int limit) {
        Map<String, Object> attributes = new HashMap<>();
        Set<Entry<String, JsonElement>> entrySet = obj.entrySet();
        //add all the attributes from the query
        for (Iterator<Entry<String, JsonElement>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
            Entry<String,JsonElement> entry = iterator.next();
            attributes.put(entry.getKey(), obj.get(entry.getKey()));
        }
        //go through the attributes and outcomes of the query
        //and check if value is under a specific limit and sort these attributes out
        for (Iterator<Entry<String, Object>> iterator = attributes.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<String,Object> attribute = iterator.next();
            Object valueObj = attribute.getValue();
            int value = Integer.valueOf(valueObj.toString().replace("\"", ""));
            if(value < limit) {
                obj.remove(attribute.getKey());
            }
        }
        return obj;
    }

    //The method returns the entries of a query result which have one of the limit highest values
    public static JsonObject getFirst(JsonObject obj, int limit) {
        //the highest values found so far
        List<Integer> highestValues = new ArrayList<>();
        Map<String, Object> attributes = new HashMap<>();
        Set<Entry<String, JsonElement>> entrySet = obj.entrySet();
        //add all the attributes from the query
        for (Iterator<Entry<String, JsonElement>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
            Entry<String,JsonElement> entry = iterator.next();
            attributes.put(entry.getKey(), obj.get(entry.getKey()));
        }
        //go through the attributes and outcomes of the query
        for (Iterator<Entry<String, Object>> iterator = attributes.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<String,Object> attribute = iterator.next();
            Object value = attribute.getValue();
            //get value of an entry and store it
            int i = Integer.valueOf(value.toString().replace("\"", ""));
            if(highestValues.size() < limit) {
                highestValues.add(i);
            }else if(i > Collections.min(highestValues)) {
                highestValues.add(i);
                //remove the minimum value and get just the highest values
                //from the highest values you can compute the filtered outcome
                if(highestValues.size() >= limit) {
                    Collections.sort(highestValues);
                    highestValues.remove(0);
                }
            }
        }
        JsonObject toReturn = new JsonObject();
        for (Iterator<Entry<String, JsonElement>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
           Entry<String, JsonElement> entry = iterator.next();
           int value = entry.getValue().getAsInt();
           //if the value of the entry is also included in the highestValues, it will be included to the resulting JsonObject
            if(highestValues.contains(value)) {
                toReturn.addProperty(entry.getKey(), value);
            }
        }
        return toReturn;
    }

    //This method changes the query result codes to their translation/ description
    public static JsonObject changeToKeywords(JsonObject obj) {
        //create an classification object with the translations for the codes
        Classification classification = new Classification();
        JsonObject toReturn = new JsonObject();
        Map<String, Object> attributes = new HashMap<>();
        Set<Entry<String, JsonElement>> entrySet = obj.entrySet();
        //store all the attributes from the input json
        for (Iterator<Entry<String, JsonElement>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
            Entry<String,JsonElement> entry = iterator.next();
            attributes.put(entry.getKey(), obj.get(entry.getKey()));
        }
        //iterate through outcomes of the query
        for (Iterator<Entry<String, Object>> iterator = attributes.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<String,Object> attribute = iterator.next();
            //Get the description for the code with the method getCPC or getUSPC
            String key = attribute.getKey();
            if(key.contains("CPC: ")) {
                key = key.substring(key.indexOf("CPC: ") + "CPC: ".length());
                key = classification.getCPC(key);
            }else {
                key = classification.getUSPC(key);
            }
            //if the query element has an description/keyword it will be added
            if(!key.equals(attribute.getKey())){
                int value = Integer.valueOf(attribute.getValue().toString().replace("\"", ""));
                //empty keywords are skipped
                if(!key.equalsIgnoreCase("")) {
                    toReturn.addProperty(key, value);
                }
            }
        }
        return toReturn;
    }

    //This method merges two JsonResult to one result
    public static JsonObject add(JsonObject obj, JsonObject two) {
        Set<Entry<String, JsonElement>> entrySet = obj.entrySet();
        Map<String, Object> attributes = new HashMap<>();
        //add all attributes from first query result to keep them
        for (Iterator<Entry<String, JsonElement>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
            Entry<String,JsonElement> entry = iterator.next();
            attributes.put(entry.getKey(), obj.get(entry.getKey()));
        }
        //go through the attributes of the first jsonobject and store every attribute and outcome in the second
        for (Iterator<Entry<String, Object>> iterator = attributes.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<String,Object> attribute = iterator.next();
            Object valueObj = attribute.getValue();
            String number = valueObj.toString().replace('"', ' ').trim();
            String key = attribute.getKey();
            //check if the second Object contains the key to the entry of the first object
            //if the key exists, the value will be added to the key
            //if not the value will be added to the json
            if(two.get(key) != null) {
                int first = Integer.valueOf(two.get(key).getAsString());
                int second = Integer.valueOf(obj.get(key).getAsString());
                two.remove(key);
                two.addProperty(key, first + second);
            }else {
                two.addProperty(key, number);
            }
        }
        return two;
    }

    //This method Converts the query result into a percentage
    public static JsonObject asPercentile(JsonObject obj, double count) {
        JsonObject toReturn = new JsonObject();
        Map<String, Object> attributes = new HashMap<>();
        //store every entry from the query result
        Set<Entry<String, JsonElement>> entrySet = obj.entrySet();
        for (Iterator<Entry<String, JsonElement>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
            Entry<String,JsonElement> entry = iterator.next();
            attributes.put(entry.getKey(), obj.get(entry.getKey()));
        }
        //convert every value to a share of count
        for (Iterator<Entry<String, Object>> iterator = attributes.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<String,Object> attribute = iterator.next();
            Object valueObj = attribute.getValue();
            String number = valueObj.toString().replace('"', ' ').trim();
            double num = Integer.valueOf(number);
            double percent = num / count;
            //the new value will be added to the json
            toReturn.addProperty(attribute.getKey(), percent);
        }
        return toReturn;
    }

    //this method is for adding values to the results of the queries
    public static void addToJson(JsonObject obj, ArrayList<String> toAdd) {
        for(int i = 0; i < toAdd.size(); i++) {
            String key = toAdd.get(i);
            //if key already exists then it will added and store in the result
            if(obj.has(key)) {
                int count = obj.get(key).getAsInt() + 1;
                obj.addProperty(key, count);
            }else {
                //otherwise it will be added with the default value 1
                obj.addProperty(key, 1);
            }
        }
    }

}
