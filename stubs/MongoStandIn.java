/*
 * Stand-in for the MongoDB server, which is not served to these machines: mongo-java-server with
 * its in-memory backend, bound to the host and port of Settings.MONGOURL. It keeps nothing on disk,
 * so every start begins with empty databases. stubs/start.sh starts it before the program.
 */
import com.mongodb.MongoClientURI;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    public static void main(String[] args) throws InterruptedException {
        ServerAddress address = new ServerAddress(new MongoClientURI(Settings.MONGOURL.getContent()).getHosts().get(0));
        new MongoServer(new MemoryBackend()).bind(address.getHost(), address.getPort());
        System.out.println("[INFO] MongoDB stand-in at " + address);
        Thread.currentThread().join();
    }
}
