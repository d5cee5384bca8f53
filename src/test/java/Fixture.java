/*
 * Starts, once per test JVM, mongo-java-server in memory with MONGOURL pointed at it, and the
 * program's Server on port 8000 as Server.main does. post sends JSON as the API's callers do, with
 * their content type unless another is given.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class Fixture {

    static MongoClient client;

    static synchronized void start() {
        if (client != null) {
            return;
        }
        InetSocketAddress address = new MongoServer(new MemoryBackend()).bind();
        System.setProperty("MONGOURL", "mongodb://localhost:" + address.getPort());
        client = new MongoClient(new MongoClientURI(Settings.MONGOURL.getContent()));
        Server.main(new String[0]);
    }

    static DB db(Settings name) {
        return client.getDB(name.getContent());
    }

    static String post(String path, String json) throws Exception {
        return post(path, json, "application/json");
    }

    static String post(String path, String json, String type) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8000" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-type", type);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        return body.toString("UTF-8");
    }
}
