/*
 * Launcher for a MongoDB stand-in: de.bwaldvogel's mongo-java-server (from Maven Central) with its
 * in-memory backend, for running MulticaseSinker (and the MongoDB storage) by hand. Not MongoDB itself.
 *
 *   java -cp "target/classes:$(cat target/classpath.txt)" stubs/MongoServerLauncher.java [PORT]   (default 27017)
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerLauncher {
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("mongo-java-server listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
