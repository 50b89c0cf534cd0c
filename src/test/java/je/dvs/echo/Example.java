/*
 * Builds a Spring context that wires an in-memory MongoDB into a MongoTemplate for the "register"
 * database, and runs registerUpdate through it. main writes an entry for p1, versions it with a
 * second update, then prints what each of the two query kinds returns for p1.
 */
package je.dvs.echo;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.apache.camel.json.simple.JsonObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.core.MongoTemplate;

// The caller's part: a Spring context that holds a MongoTemplate, which @Autowired hands to registerUpdate.
// MongoDB is stood in for by mongo-java-server, an in-memory server on a loopback port.
public class Example {

	@Bean
	public MongoServer mongoServer() {
		MongoServer server = new MongoServer(new MemoryBackend());
		// Port 0 lets the system pick a free port; mongoClient reads the actual port through
		// getLocalAddress, which works because it receives the bound server.
		server.bind("127.0.0.1", 0);
		return server;
	}

	@Bean
	public MongoClient mongoClient(MongoServer server) {
		return new MongoClient(new ServerAddress(server.getLocalAddress()));
	}

	@Bean
	public MongoTemplate mongoTemplate(MongoClient client) {
		return new MongoTemplate(client, "register");
	}

	public static AnnotationConfigApplicationContext context() {
		// registerUpdate is registered as a component here so Spring builds it and injects the
		// template.
		return new AnnotationConfigApplicationContext(Example.class, registerUpdate.class);
	}

	/**
	 * The single key picks the query kind, such as "mongo_query" or "mongo_query_raw", and the
	 * value is the JSON filter text.
	 */
	public static JsonObject query(String kind, String query) {
		JsonObject jsonobject = new JsonObject();
		jsonobject.put(kind, query);
		return jsonobject;
	}

	public static void createAndVersion(registerUpdate register) {
		register.updateRegister("{\"name\": \"Ada\", \"city\": \"Leeds\"}", "person_id", "p1", "people");
		// The null name does not clear the field: the new version keeps "Ada" and only the city
		// changes to York.
		register.updateRegister("{\"name\": null, \"city\": \"York\"}", "person_id", "p1", "people");
	}

	public static void main(String[] args) {
		try (AnnotationConfigApplicationContext context = context()) {
			registerUpdate register = context.getBean(registerUpdate.class);
			createAndVersion(register);
			System.out.println("active: " + register.queryRegister(query("mongo_query", "{\"person_id\": \"p1\"}"), "people"));
			System.out.println("raw:    " + register.queryRegister(query("mongo_query_raw", "{\"person_id\": \"p1\"}"), "people"));
		}
	}
}
