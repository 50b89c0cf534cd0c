/*
 * Tests registerUpdate's versioning against a fresh context per test, built in start and closed in
 * stop, so each test gets its own in-memory server. An update to an existing id keeps the old
 * document, sets its end_active_timestamp to the new one's timestamp, and writes a new document
 * that keeps the old fields its null values skip. mongo_query returns only active documents;
 * mongo_query_raw returns every version.
 */
package je.dvs.echo;

import static je.dvs.echo.Example.createAndVersion;
import static je.dvs.echo.Example.query;
import static org.junit.Assert.*;

import com.mongodb.DBObject;
import com.mongodb.util.JSONParseException;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class registerUpdateTest {

	AnnotationConfigApplicationContext context;
	registerUpdate register;

	@Before
	public void start() {
		context = Example.context();
		register = context.getBean(registerUpdate.class);
	}

	@After
	public void stop() {
		context.close();
	}

	/**
	 * versionsAnEntry relies on this list coming back oldest version first.
	 */
	List<DBObject> raw() {
		return register.queryRegister(query("mongo_query_raw", "{\"person_id\": \"p1\"}"), "people");
	}

	@Test
	public void createsAnEntry() {
		register.updateRegister("{\"name\": \"Ada\"}", "person_id", "p1", "people");
		List<DBObject> docs = raw();
		assertEquals(1, docs.size());
		assertEquals("Ada", docs.get(0).get("name"));
		assertNotNull(docs.get(0).get("timestamp"));
		assertNotNull(docs.get(0).get("_id"));
	}

	@Test
	public void versionsAnEntry() {
		createAndVersion(register);
		List<DBObject> docs = raw();
		assertEquals(2, docs.size());
		DBObject old = docs.get(0), now = docs.get(1);
		assertEquals("Leeds", old.get("city"));
		assertEquals(now.get("timestamp"), old.get("end_active_timestamp"));
		// Only the closed version carries end_active_timestamp; the active one must lack it.
		assertFalse(now.containsField("end_active_timestamp"));
		assertEquals("York", now.get("city"));
		assertEquals("Ada", now.get("name"));
		// Uses >= because both updates can land on the same timestamp value.
		assertTrue((Long) now.get("timestamp") >= (Long) old.get("timestamp"));
	}

	@Test
	public void queriesActiveDocuments() {
		createAndVersion(register);
		register.updateRegister("{\"name\": \"Bo\"}", "person_id", "p2", "people");
		// "Ada" matches both p1 versions in storage, yet only the active York one comes back; p2
		// is excluded by name.
		List<DBObject> docs = register.queryRegister(query("mongo_query", "{\"name\": \"Ada\"}"), "people");
		assertEquals(1, docs.size());
		assertEquals("York", docs.get(0).get("city"));
	}

	@Test
	public void queriesAsGiven() {
		createAndVersion(register);
		// "Leeds" exists only in the closed version, so finding it proves raw queries skip the
		// active filter.
		assertEquals(1, register.queryRegister(query("mongo_query_raw", "{\"city\": \"Leeds\"}"), "people").size());
	}

	@Test
	public void rejectsUpdatesWithoutValuesOrId() {
		// A document whose only field is null leaves nothing to write, so the update is rejected.
		assertEquals("There are no values to update!", assertThrows(AssertionError.class,
			() -> register.updateRegister("{\"name\": null}", "person_id", "p1", "people")).getMessage());
		// An empty id field name is rejected before anything is stored.
		assertEquals("Document ID is missing.", assertThrows(AssertionError.class,
			() -> register.updateRegister("{\"name\": \"Ada\"}", "", "p1", "people")).getMessage());
	}

	@Test
	public void malformedQueryFails() {
		// The filter text is cut off after the colon, so parsing it fails.
		assertThrows(JSONParseException.class, () -> register.queryRegister(query("mongo_query", "{\"name\": "), "people"));
	}
}
