/*
 * Checks, mostly without HTTP, the pieces the analyses rest on. It covers how
 * FilterBuilderDocument and FilterBuilderPatent read a search string into fields and build a Mongo
 * query, and how QuerySupport ranks, cuts, merges and translates tallies. It also covers how
 * Classification finds titles and CPC start years, which is why Fixture's database is started.
 * Built queries are compared through toString, so expected parts are built with the same regex and
 * option shape the builders produce.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.BasicDBObject;

public class QueryRulesTest {

    @BeforeClass
    public static void start() {
        Fixture.start();
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * A case-insensitive $regex in the form the builders emit.
     */
    static BasicDBObject regex(String key, String pattern) {
        return new BasicDBObject(key, new BasicDBObject("$regex", pattern).append("$options", "i"));
    }

    @Test
    public void documentFilterReadsTagsAndBuildsOrWithYear() {
        FilterBuilderDocument topic = new FilterBuilderDocument().bySearchString("TS=('graphene') {Field: Keywords} {Year: 2019}");
        // The Field tag is stored under Whatever.
        assertEquals("Keywords", topic.obj.getString("Whatever"));
        assertEquals(2019, topic.obj.getInt("PublicationYear"));
        // Pattern.quote makes the searched term literal inside the regex.
        String graphene = ".*; " + Pattern.quote("graphene") + ";.*";
        assertEquals("graphene", topic.obj.getString("WosCategories"));
        BasicDBObject built = topic.build();
        // One part holds the topic conditions and the other holds the year.
        assertEquals(2, ((java.util.List<?>) built.get("$and")).size());
        assertTrue(built.toString().contains(regex("AuthorKeyword", graphene).toString()));
        assertTrue(built.toString().contains("{\"PublicationYear\": 2019}"));

        // a topic ends the reading; without it the other tags are read
        FilterBuilderDocument tags = new FilterBuilderDocument().bySearchString("AK=('a') KP=('b') SU=('c') WC=('d') Year=('2017')");
        assertEquals("a", tags.obj.getString("AuthorKeyword"));
        assertEquals("b", tags.obj.getString("Keywords"));
        assertEquals("c", tags.obj.getString("ResearchAreas"));
        assertEquals("d", tags.obj.getString("WosCategories"));
        assertEquals(2017, tags.obj.getInt("PublicationYear"));
        // An empty builder gives an empty query, and a year on its own is not wrapped in $and.
        assertEquals(new BasicDBObject(), new FilterBuilderDocument().build());
        assertEquals(new BasicDBObject("PublicationYear", 2019), new FilterBuilderDocument().withYear(2019).build());
    }

    @Test
    public void patentFilterReadsCodesAndBuildsOrWithYear() {
        FilterBuilderPatent filter = new FilterBuilderPatent().bySearchString("q $ Classification=('438 478') ; CPC=('H01L 21/02') ; {Year: 2018}");
        assertEquals("438 478", filter.getClassificationString());
        assertEquals("H01L 21/02", filter.getCPCString());
        assertTrue(filter.hasCpc());
        assertEquals(2018, filter.getYear());
        BasicDBObject built = filter.build();
        assertTrue(built.toString().contains(regex("CPC", ".*" + Pattern.quote("; H01L 21/02 ;") + ".*").toString()));
        assertTrue(built.toString().contains("{\"Year\": 2018}"));
        filter.removeYear();
        // Without the year, the two code conditions stay in a top-level $or.
        assertEquals(null, filter.build().get("$and"));
        assertEquals(2, ((java.util.List<?>) filter.build().get("$or")).size());

        // None and an empty code both count as no code.
        FilterBuilderPatent none = new FilterBuilderPatent().bySearchString("q $ Classification=('None') ; CPC=('') ;");
        assertEquals(new BasicDBObject(), none.build());
        assertEquals(new BasicDBObject("Year", 2000), none.withYear(2000).build());
    }

    @Test
    public void querySupportTalliesCutsAndTranslates() {
        // Keeps the entries with the n highest values.
        assertEquals(json("{'a':5,'c':4}"), QuerySupport.getFirst(json("{'a':5,'b':3,'c':4,'d':1}"), 2));
        // Ties with the last kept value are kept too, so n = 1 returns two entries here.
        assertEquals(json("{'a':5,'b':5}"), QuerySupport.getFirst(json("{'a':5,'b':5,'c':4}"), 1));
        // Values below the limit go and 2 itself stays. The numeric string '1' is also removed.
        assertEquals(json("{'a':5,'c':2}"), QuerySupport.removeEverythingUnder(json("{'a':5,'b':1,'c':2}"), 2));
        assertEquals(json("{'a':'5'}"), QuerySupport.removeEverythingUnder(json("{'a':'5','b':'1'}"), 2));
        // Shared keys are summed, and other keys are kept as they are, including a string value.
        assertEquals(json("{'a':3,'b':2,'c':'1'}"), QuerySupport.add(json("{'a':1,'c':'1'}"), json("{'a':2,'b':2}")));
        // Each value is divided by the total: 3/4 = 0.75 and '1'/4 = 0.25.
        assertEquals(json("{'a':0.75,'b':0.25}"), QuerySupport.asPercentile(json("{'a':3,'b':'1'}"), 4));

        Fixture.db(Settings.DBCLASSIFICATION).dropDatabase();
        AnalyzeTest.title(Settings.COLLECTIONCPC, "G06F 3/01", "Input arrangements {for interaction}");
        AnalyzeTest.title(Settings.COLLECTIONUSPC, "438", "Semiconductor manufacturing");
        AnalyzeTest.title(Settings.COLLECTIONUSPC, "438 478", "Silicon carbide");
        // codes without a title are left out
        assertEquals(json("{'Input arrangements for interaction':2,'Silicon carbide':3,'Semiconductor manufacturing':1}"),
                QuerySupport.changeToKeywords(json("{'CPC: G06F 3/01':2,'438 478':3,'438':1,'CPC: A01B 1/00':4,'999 001':5}")));
    }

    @Test
    public void classificationLooksUpClassesAndSubclasses() {
        Fixture.db(Settings.DBCLASSIFICATION).dropDatabase();
        AnalyzeTest.title(Settings.COLLECTIONUSPC, "438", "Semiconductor manufacturing");
        AnalyzeTest.title(Settings.COLLECTIONUSPC, "438 478", "Silicon carbide");
        AnalyzeTest.title(Settings.COLLECTIONUSPC, "257 001", "Tunneling");
        Classification classification = new Classification();
        assertEquals("Semiconductor manufacturing", classification.getUSPC("438"));
        assertEquals("Silicon carbide", classification.getUSPC("438 478"));
        // A subclass missing from the collection gives an empty string.
        assertEquals("", classification.getUSPC("438 999"));
        // a subclass counts only under a stored class
        assertEquals("", classification.getUSPC("257 001"));
        // Two digits match no class.
        assertEquals("", classification.getUSPC("43"));
        // 2015 is returned when no start year has been set.
        assertEquals(2015, classification.getCPCFrom("H01L 21/02"));
        classification.setCPCFrom("H01L 21/02", 2013);
        assertEquals(2013, classification.getCPCFrom("H01L 21/02"));
    }
}
