/*
 * Runs an HTTP service on port 8000 with three endpoints that accept POSTed JSON and allow
 * cross-origin calls. /query queues a search text and, when no search is current, moves the first
 * pending one to current and constructs a WosCrawlerAndImporter. /searches returns the done,
 * current or pending searches. /analyze reads Search, Type and Filter from the body and dispatches
 * to a DocumentQueries or PatentQueries method over a MongoDB connection opened for that request.
 * Each handler sets its CORS headers first, reads the whole body as UTF-8 JSON, and replies with
 * status 200 and an empty object when nothing matched or the body could not be parsed.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;

import com.google.gson.JsonParseException;

public class Server
{
    PatentQueries patentQueries;
    DocumentQueries documentQueries;

    /**
     * Binds the listener and starts serving before the constructor returns, so main can go on to
     * construct the crawler while requests are already accepted.
     */
    Server()
    {
        //Server Start
        try
        {
            // Listens on all interfaces; a backlog of 0 makes HttpServer use the system default
            // queue length.
            HttpServer server = HttpServer.create(new InetSocketAddress(8000), 0);
            // Each context matches its path prefix, so one handler instance serves every request
            // under that path.
            server.createContext("/query", new QueryHandler());
            server.createContext("/searches", new SearchHandler());
            server.createContext("/analyze", new AnalyzeHandler());
            // A null executor selects HttpServer's default, which runs the handlers on the
            // server's own dispatcher thread, so requests are handled one after another.
            server.setExecutor(null);
            server.start();
        } catch (IOException e) {
            // The constructor declares no checked exceptions, so a bind failure such as a port
            // already in use is rethrown unchecked and stops startup.
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args)
    {
        new Server();
        // Runs only after the server has started listening, because the Server constructor returns
        // only once start() has been called.
        new WosCrawlerAndImporter();
    }


    /**
     * Answers analysis requests: Type picks documents or patents, Search names the statistic, and
     * Filter narrows the data set.
     */
    static class AnalyzeHandler implements HttpHandler{


        @Override
        public void handle(HttpExchange t) throws IOException {
            // Headers must be set before sendResponseHeaders is called at the end, and they are
            // also needed for the CORS preflight.
            setResponseHeaders(t);
            JsonObject resultJson = null;
            // A CORS preflight OPTIONS request gets an empty JSON object and never touches the
            // database.
            if(t.getRequestMethod().equals("OPTIONS")){
                resultJson = new JsonObject();
            }
            if(t.getRequestMethod().equals("POST")) {
                String contentType = t.getRequestHeaders().getFirst("Content-type");
                // Only the exact value application/json is accepted; any other content type falls
                // through to the empty answer.
                if (contentType.equals("application/json")) {
                    InputStream inputStream= t.getRequestBody();
                    BufferedInputStream bis = new BufferedInputStream(inputStream);
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    // Copies the body one byte at a time until end of stream, so the full request
                    // is in memory before it is decoded.
                    for (int result = bis.read(); result != -1; result = bis.read()) {
                        buf.write(result);
                    }
                    String json = buf.toString( "UTF-8" );
                    // Try-with-resources closes this connection once the result is built, so every
                    // query must run inside this block.
                    try (MongoClient mongo = new MongoClient( new MongoClientURI(Settings.MONGOURL.getContent()) )) {
                        JsonParser parser = new JsonParser();
                        // A body that parses to something other than an object, such as an array,
                        // fails this cast and is caught below.
                        JsonObject jsonObject = (JsonObject) parser.parse(json);
                        String search = jsonObject.get("Search").getAsString();
                        String type = jsonObject.get("Type").getAsString();
                        String filter;
                        // A missing or empty Filter both become the marker "None", which the
                        // branches below test for instead of null.
                        if(jsonObject.get("Filter") != null) {
                             filter = jsonObject.get("Filter").getAsString();
                             if(filter.equals("")) {
                                 filter = "None";
                             }
                        }else {
                            filter = "None";
                        }

                        // Example: a filter of "ai $ Classification=('G06') CPC=('G06N')" yields
                        // documentQuery "ai", classification "G06" and cpc "G06N".
                        if(search.contains("AddParameter")) {
                            Mapper mapper = new Mapper();
                            // The document query is everything before the first "$", with
                            // surrounding spaces removed.
                            String documentQuery = filter.substring(0,
                                    filter.indexOf("$")).trim();
                            // The value is taken between the text after "Classification=('" and
                            // the next "')" that follows it.
                            int start = filter.indexOf("Classification=('") +  "Classification=('".length();
                            String classification = filter.substring(start,
                                    filter.indexOf("')", start));

                            start = filter.indexOf("CPC=('") +  "CPC=('".length();
                            String cpc = filter.substring(start,
                                    filter.indexOf("')", start));
                            // A mapping is stored only when none of the three parts is the literal
                            // "None".
                            if(!cpc.equals("None") && !classification.equals("None") && !documentQuery.equals("None")) {
                                mapper.addMapping(documentQuery, classification, cpc);
                            }
                            // This empty answer stays only if the Type and Search checks below
                            // leave it alone, because they run afterwards and can replace it.
                            resultJson = new JsonObject();
                        }
                        // Both spellings select the document queries.
                        if(type.equals("Document") || type.equals("Dokument")) {
                            DocumentQueries query = new DocumentQueries(mongo);
                            if(search.equals("Years")) {
                                // An unfiltered document query uses a fresh FilterBuilderDocument
                                // instead of parsing the "None" marker.
                                if(filter.equals("None")) {
                                    FilterBuilderDocument doc = new FilterBuilderDocument();
                                    resultJson = query.getAmountPerYear(doc);
                                }else {
                                    FilterBuilderDocument doc = new FilterBuilderDocument().bySearchString(filter);
                                    resultJson = query.getAmountPerYear(doc);
                                }
                            }
                            if(search.equals("Keywords")) {
                                if(filter.equals("None")) {

                                    FilterBuilderDocument doc = new FilterBuilderDocument();
                                    resultJson =query.getKeywords(doc, true, true, "Keywords");
                                }else {

                                    FilterBuilderDocument doc = new FilterBuilderDocument().bySearchString(filter);
                                    // When a filter is given but has no "{Field: " part,
                                    // resultJson stays unset and the reply is an empty object.
                                    if(filter.contains("{Field: ")) {
                                        // The offset 8 is the length of "{Field: "; for example
                                        // "{Field: Title}" yields the field "Title".
                                        int start = filter.indexOf("{Field: ") + 8;
                                        String field = filter.substring(start,
                                                filter.indexOf("}",start));
                                        resultJson =query.getKeywords(doc, true, true, field);
                                    }
                                }
                            }
                            if(search.equals("YearsRelative")) {
                                if(filter.equals("None")) {
                                    FilterBuilderDocument doc = new FilterBuilderDocument();
                                    resultJson = query.getRelativeAmountPerYear(doc);
                                }else {
                                    FilterBuilderDocument doc = new FilterBuilderDocument().bySearchString(filter);
                                    resultJson = query.getRelativeAmountPerYear(doc);
                                }
                            }
                            // From here on the document branches pass the filter to bySearchString
                            // even when it is "None".
                            if(search.equals("AllKeywords")) {
                                FilterBuilderDocument doc = new FilterBuilderDocument().bySearchString(filter);
                                resultJson = query.getAllKeywords(doc);
                            }
                            if(search.equals("KeywordsPerYear")) {
                                if(filter.equals("None")) {
                                    FilterBuilderDocument doc = new FilterBuilderDocument();
                                    resultJson = query.getKeywordsPerYear(doc);
                                }else {
                                    FilterBuilderDocument doc = new FilterBuilderDocument().bySearchString(filter);
                                    resultJson = query.getKeywordsPerYear(doc);
                                }

                            }
                            if(search.equals("KeywordsPerYearRelative")) {
                                if(filter.equals("None")) {
                                    FilterBuilderDocument doc = new FilterBuilderDocument();
                                    resultJson = query.getKeywordsPerYearRelative(doc);
                                }else {
                                    FilterBuilderDocument doc = new FilterBuilderDocument().bySearchString(filter);
                                    resultJson = query.getKeywordsPerYearRelative(doc);
                                }

                            }
                            if(search.equals("Author")) {
                                FilterBuilderDocument doc = new FilterBuilderDocument().bySearchString(filter);
                                resultJson =  query.getAuthors(doc,true,true);
                            }
                            if(search.equals("AuthorsPerYear")) {
                                FilterBuilderDocument doc = new FilterBuilderDocument().bySearchString(filter);
                                    resultJson =  query.getAuthorsPerYear(doc);
                            }
                            if(search.equals("AuthorsPerYearRelative")) {
                                FilterBuilderDocument doc = new FilterBuilderDocument().bySearchString(filter);
                                resultJson =  query.getAuthorsPerYearRelative(doc);
                            }
                            if(search.equals("Countries")) {
                                FilterBuilderDocument doc = new FilterBuilderDocument().bySearchString(filter);
                                    resultJson = query.getCountrys(doc);
                            }
                            if(search.equals("Addresses")) {
                                FilterBuilderDocument doc = new FilterBuilderDocument().bySearchString(filter);
                                resultJson = query.getCountrysAdress(doc);
                            }
                        }
                        // Patent searches always build their filter with bySearchString, including
                        // the "None" case.
                        if(type.equals("Patent")) {
                            PatentQueries query = new PatentQueries(mongo);
                            if(search.equals("Years")) {
                                FilterBuilderPatent pat = new FilterBuilderPatent().bySearchString(filter);
                                resultJson = query.getAmountPerYear(pat);
                            }
                            // The reply is a single property, "Year", holding the value that
                            // Classification returns for the CPC string parsed from the filter.
                            if(search.equals("CPCFrom")) {
                                Classification classification = new Classification();
                                FilterBuilderPatent pat = new FilterBuilderPatent().bySearchString(filter);
                                int from = classification.getCPCFrom(pat.getCPCString());
                                resultJson = new JsonObject();
                                resultJson.addProperty("Year",from);
                            }
                            if(search.equals("Keywords")) {
                                if(filter.contains("{ALL_ITEMS: true}")) {
                                    FilterBuilderPatent pat = new FilterBuilderPatent().bySearchString(filter);
                                    resultJson = query.getKeywords(pat, true, true, true);
                                }else {
                                    FilterBuilderPatent pat = new FilterBuilderPatent().bySearchString(filter);
                                    resultJson = query.getKeywords(pat, true, true, true);
                                }
                            }
                            if(search.equals("AllKeywords")) {
                                FilterBuilderPatent pat = new FilterBuilderPatent().bySearchString(filter);
                                resultJson = query.getAllKeywords(pat);
                            }
                            if(search.equals("YearsRelative")) {
                                FilterBuilderPatent pat = new FilterBuilderPatent().bySearchString(filter);
                                resultJson =query.getRelativeAmountPerYear(pat);
                            }
                            if(search.equals("KeywordsPerYear")) {
                                FilterBuilderPatent pat = new FilterBuilderPatent().bySearchString(filter);
                                resultJson = query.getKeywordsPerYear(pat);
                            }
                            if(search.equals("KeywordsPerYearRelative")) {
                                FilterBuilderPatent pat = new FilterBuilderPatent().bySearchString(filter);
                                resultJson = query.getKeywordsPerYearRelative(pat);
                            }
                            if(search.equals("Author")) {
                                FilterBuilderPatent pat = new FilterBuilderPatent().bySearchString(filter);
                                resultJson = query.getAuthors(pat,true, true);
                            }
                            if(search.equals("Countries")) {
                                FilterBuilderPatent pat = new FilterBuilderPatent().bySearchString(filter);
                                resultJson = query.getCountrys(pat);
                            }
                            if(search.equals("AuthorsPerYear")) {
                                FilterBuilderPatent pat = new FilterBuilderPatent().bySearchString(filter);
                                resultJson = query.getAuthorsPerYear(pat);
                            }
                            if(search.equals("AuthorsPerYearRelative")) {
                                FilterBuilderPatent pat = new FilterBuilderPatent().bySearchString(filter);
                                resultJson = query.getAuthorsPerYearRelative(pat);
                            }
                        }
                } catch (JsonParseException | ClassCastException e) {
                        // After a parse failure the stack trace is printed and the reply falls
                        // back to an empty object.
                        e.printStackTrace();
                    }
                }
            }
            // a request that names no known method, search or type gets an empty answer
            if (resultJson == null) resultJson = new JsonObject();
            // The byte count is taken from the encoded bytes rather than the string length,
            // because sendResponseHeaders needs the exact number of body bytes.
            byte[] r = resultJson.toString().getBytes();
            // A positive length sends a fixed-length body; the smallest possible reply, "{}", is 2
            // bytes, so the length is never 0.
            t.sendResponseHeaders(200, r.length);
            OutputStream os = t.getResponseBody();
            os.write(r);
            os.flush();
            // Closing the response stream completes the exchange.
            os.close();
        }

        /**
         * Lets any origin POST JSON to this endpoint; the same headers are used in every handler.
         */
        private void setResponseHeaders(HttpExchange t) {
            Headers hds = t.getResponseHeaders();
            hds.set("Access-Control-Allow-Origin", "*");
            hds.set("Content-Type", "application/json");
            hds.set( "Access-Control-Allow-Headers",  "Access-Control-Allow-Methods, Content-Type, Access-Control-Allow-Origin");
            hds.set("Access-Control-Allow-Methods", "POST");
        }
    }
    /**
     * Reports the state of the search queue: the finished, the running or the waiting searches.
     */
    static class SearchHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange t) throws IOException {

            setResponseHeaders(t);
            JsonObject resultJson = null;
            if(t.getRequestMethod().equals("OPTIONS")){
                resultJson = new JsonObject();
            }
            if(t.getRequestMethod().equals("POST")) {
                String contentType = t.getRequestHeaders().getFirst("Content-type");
            if (contentType.equals("application/json")) {
                InputStream inputStream= t.getRequestBody();
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                for (int result = bis.read(); result != -1; result = bis.read()) {
                    buf.write(result);
                }
                String json = buf.toString( "UTF-8" );
                try {
                        JsonParser parser = new JsonParser();
                        // Only the Search member is read; any other members of the body are
                        // ignored.
                        JsonObject jsonObject = (JsonObject) parser.parse(json);
                        String search = jsonObject.get("Search").getAsString();
                        // Each known keyword fills resultJson from the matching store; at most one
                        // of these three can match.
                        if(search.equals("done")){
                                    resultJson = DoneSearch.getDoneSearch();
                                }
                        if(search.equals("current")){
                                resultJson = CurrentSearch.getCurrentSearch();
                            }
                        if(search.equals("pending")){
                                resultJson = PendingSearch.getPendingSearch();
                            }
                        // An unknown Search value gets an object with an empty Search, the same
                        // shape that QueryHandler tests for when no search is current.
                        if(resultJson == null){
                                resultJson = new JsonObject();
                                resultJson.addProperty("Search", "");
                            }
                    } catch (JsonParseException | ClassCastException e) {
                        // After a parse failure resultJson is still null, so the reply is an empty
                        // object.
                        e.printStackTrace();
                    }
                }
            }
            // a request that names no known method, search or type gets an empty answer
            if (resultJson == null) resultJson = new JsonObject();
            // As in AnalyzeHandler, the length sent is the byte length of the encoded body.
            byte[] r = resultJson.toString().getBytes();
            t.sendResponseHeaders(200, r.length);
            OutputStream os = t.getResponseBody();
            os.write(r);
            os.flush();
            os.close();
        }

        private void setResponseHeaders(HttpExchange t) {
            Headers hds = t.getResponseHeaders();
            hds.set("Access-Control-Allow-Origin", "*");
            hds.set("Content-Type", "application/json");
            hds.set( "Access-Control-Allow-Headers",  "Access-Control-Allow-Methods, Content-Type, Access-Control-Allow-Origin");
            hds.set("Access-Control-Allow-Methods", "POST");
        }
    }
    /**
     * Queues a search and starts a crawl when none is running; the reply body is always the plain
     * text "Response".
     */
    static class QueryHandler implements HttpHandler {


        @Override
        public void handle(HttpExchange t) throws IOException {
            setResponseHeaders(t);
            // A preflight needs only the CORS headers already set, so nothing more is done before
            // the reply.
            if(t.getRequestMethod().equals("OPTIONS")){

            }
            if(t.getRequestMethod().equals("POST")) {
                String contentType = t.getRequestHeaders().getFirst("Content-type");
                if (contentType.equals("application/json")) {
                    InputStream inputStream= t.getRequestBody();
                    BufferedInputStream bis = new BufferedInputStream(inputStream);
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    for (int result = bis.read(); result != -1; result = bis.read()) {
                        buf.write(result);
                    }
                    String json = buf.toString( "UTF-8" );
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = (JsonObject) parser.parse(json);
                        String search = jsonObject.get("Search").getAsString();
                        // The new search is queued first, so when no search is current it can be
                        // taken straight back out below.
                        PendingSearch.addPendingSearch(search);
                        // An empty Search in the current record means no search is running.
                        if(CurrentSearch.getCurrentSearch().get("Search").getAsString().equals("")){
                            // Taking the oldest pending entry keeps searches in arrival order;
                            // while a search is current, new ones only wait in the queue.
                            search = PendingSearch.getAndDeleteFirstPendingSearch();
                            CurrentSearch.changeCurrentSearch(search);
                            // Constructed here only when a search has just become current.
                            new WosCrawlerAndImporter();
                        }
                    } catch (JsonParseException | ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            }
            // This text is sent for every request, whatever its method or body.
            String response = "Response";
            // The length is the byte count of "Response", so it has to match the bytes written
            // below.
            t.sendResponseHeaders(200, response.getBytes().length);
            OutputStream os = t.getResponseBody();
            os.write(response.getBytes());
            os.flush();
            os.close();
        }

        private void setResponseHeaders(HttpExchange t) {
            Headers hds = t.getResponseHeaders();
            hds.set("Access-Control-Allow-Origin", "*");
            hds.set("Content-Type", "application/json");
            hds.set( "Access-Control-Allow-Headers",  "Access-Control-Allow-Methods, Content-Type, Access-Control-Allow-Origin");
            hds.set("Access-Control-Allow-Methods", "POST");
        }
    }

}
