import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Applies a CQL file (schema.cql) to the Cassandra server at kvstore.hosts/kvstore.port (localhost:9042 unless set),
 * one statement after another; lines starting with -- are comments. Run from the project folder:
 * java -cp $(cat cp.txt) stubs/cassandra/CreateSchema.java stubs/cassandra/schema.cql
 */
public class CreateSchema {

    public static void main(String[] args) throws Exception {
        String cql = String.join("\n", Files.readAllLines(Paths.get(args[0])).stream()
                .filter(line -> !line.trim().startsWith("--")).toArray(String[]::new));
        try (Cluster cluster = Cluster.builder().addContactPoints(System.getProperty("kvstore.hosts", "localhost").split("\\s*,\\s*"))
                .withPort(Integer.getInteger("kvstore.port", 9042)).build(); Session session = cluster.connect()) {
            for (String statement : cql.split(";")) {
                if (!statement.trim().isEmpty()) {
                    session.execute(statement);
                    System.out.println(statement.trim() + ";");
                }
            }
        }
    }
}
