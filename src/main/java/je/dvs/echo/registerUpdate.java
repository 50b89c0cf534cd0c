/*
 * Keeps a versioned register of documents in a MongoDB collection, where the active version of a
 * record is the one without an end_active_timestamp field. queryRegister runs a JSON query and
 * normally limits it to active versions. updateRegister looks up the active version for an id. If
 * there is none, it inserts the update as a new timestamped document. Otherwise it stamps the
 * found document with an end time and inserts a merged copy as the new active version, so older
 * versions stay in the collection as history.
 */
package je.dvs.echo;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.camel.json.simple.JsonObject;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class registerUpdate {


	@Autowired
	MongoTemplate mongoTemplate;

	// update process does 4 things:
	// 1- possibly verify if its an update or create action.
	// 2- find the existing _id document in the collection.
	// 3- set the end active timestamp on the found record.
	// 4- create a new document merged from found record and new as passed in, marking it as active.

	final String ID  = "_id";
	final String TIMESTAMP = "timestamp";
	final String ENDACTIVE = "end_active_timestamp";

	/**
	 * A "mongo_query_raw" entry is parsed and run unchanged, so it can match ended versions too.
	 * Otherwise "mongo_query" is used with an added filter.
	 */
	public List<DBObject> queryRegister(JsonObject jsonobject, String collectionName) {
		assert jsonobject!= null: "Query parameter missing.";
		DBCollection collection = mongoTemplate.getCollection(collectionName);
		List<DBObject> newdocs = new ArrayList<>();
		try {
			BasicDBObject query;
			if(jsonobject.containsKey("mongo_query_raw")){
				String queryString = jsonobject.get("mongo_query_raw").toString();
				query = (BasicDBObject)JSON.parse(queryString);
			}
			else{
				String queryString = jsonobject.get("mongo_query").toString();
				query = (BasicDBObject)JSON.parse(queryString);
                // Adding the condition that end_active_timestamp does not exist restricts the
                // results to active versions.
                query.put(ENDACTIVE, new BasicDBObject("$exists",false));
			}


			DBCursor cursor = collection.find(query);
			while (cursor.hasNext()) {

				DBObject doc = cursor.next();
				newdocs.add(doc);

			}
		}
		catch(Exception e){
			System.out.println("e  "+e.getLocalizedMessage());
			// The error is logged and then rethrown, so the caller still receives the original
			// exception.
			throw e;
		}

		return newdocs;
	}

	public BasicDBObject updateRegister(String jsonString, String idName, String idValue, String collectionName){
		assert idName!= null && (!idName.equals("")) : "Document ID is missing.";
		assert idValue!= null && (!idValue.equals("")) : "Document ID is missing.";



        BasicDBObject doc = BasicDBObject.parse(jsonString);

        // check if call still have some value to update

        boolean isValidValueUpdate = false;

        // The update is accepted if at least one field holds a value whose text is not "null" in
        // any letter case. For example, {"a":null,"b":"NULL"} is rejected, while {"a":null,"b":1}
        // passes.
        for (Map.Entry<String, Object> entry : doc.entrySet()){
			Object value = entry.getValue();

				if(value != null && !value.toString().equalsIgnoreCase("null")){

					isValidValueUpdate = true;
					break;
				}
		}

        // This is thrown directly rather than asserted, so it fires even when assertions are
        // disabled.
        if (!isValidValueUpdate) throw new AssertionError("There are no values to update!");



		DBCollection collection = mongoTemplate.getCollection(collectionName);
		BasicDBObject whereOnID = new BasicDBObject();
		whereOnID.put(idName, idValue);
		whereOnID.put(ENDACTIVE, new BasicDBObject("$exists",false));
		// Sorting by newest timestamp first means that, when assertions are off and several active
		// versions exist, next() picks the most recent one.
		DBCursor cursor = collection.find(whereOnID).sort(new BasicDBObject(TIMESTAMP,-1));



		if (cursor.count()==0)
			addDocument(collection, idName, doc, idValue);
		else {
			assert cursor.count() == 1 : "Multiple documents have been found with id " + idValue;
			DBObject parent = cursor.next();
			// doc is replaced by the merged document, so the caller gets back what was inserted,
			// not its own input.
			doc = updateRegisterDocument(collection,idName,doc,parent);
			addToRegister(collection, doc);
		}
		return doc;
	}


	/**
	 * Sets the id field and the creation time in UTC epoch milliseconds on the caller's own
	 * object, then inserts it.
	 */
	public BasicDBObject addDocument(DBCollection collection, String UUIDName, BasicDBObject newdoc, String uuid) {

		ZonedDateTime dt = ZonedDateTime.now(java.time.ZoneOffset.UTC);


		newdoc.put(UUIDName, new BsonString(uuid));
		newdoc.put(TIMESTAMP, new BsonInt64(dt.toInstant().toEpochMilli()));
		Boolean retvalue = addToRegister(collection, newdoc);
		assert retvalue :"Unable to add to the register. Collection or document are null";

		return newdoc;

	}

	/**
	 * _id is removed from the parent's copy so the inserted version gets a new _id. The end stamp
	 * on the parent and the new version's timestamp share one instant.
	 */
	public BasicDBObject updateRegisterDocument(DBCollection collection, String UUIDName, BasicDBObject update, DBObject parentdoc) {

		BsonDocument bParentdoc = BsonDocument.parse(parentdoc.toString());
		bParentdoc.get(new BsonString(ID));

		BasicDBObject newdoc = new BasicDBObject();

		ZonedDateTime dt = ZonedDateTime.now(java.time.ZoneOffset.UTC);


		Object id = bParentdoc.get(ID);

		bParentdoc.remove(ID);
		newdoc = createDifferenceDoc(bParentdoc, update, false);


		// mark the found document as no longer active.
		BasicDBObject searchObject = new BasicDBObject(ID, id);
		collection.update(searchObject, new BasicDBObject("$set",new BasicDBObject(ENDACTIVE, dt.toInstant().toEpochMilli())));


		// The record id is copied from the parent, not from the update.
		newdoc.put(UUIDName, parentdoc.get(UUIDName));
		newdoc.put(TIMESTAMP, new BsonInt64(dt.toInstant().toEpochMilli()));


		return newdoc;

	}



    // creates a new json document with the difference taken from two documents
    // either only the difference, or the merged document using any overlapping attributes from second.
    private BasicDBObject createDifferenceDoc( BsonDocument merge,BasicDBObject updatedoc, boolean differenceOnly){

        merge.toJson().toString();

        // When differenceOnly is false, the result starts as a full copy of the parent, and update
        // fields are then laid over it.
        BasicDBObject newdoc = differenceOnly? new BasicDBObject(): BasicDBObject.parse(merge.toJson());
        String key;
        Object value;


        for (Map.Entry<String, Object> entry : updatedoc.entrySet()) {
            key = entry.getKey();
            value = updatedoc.get(key);
            // Fields that are null or the text "null" are skipped, so they keep the parent's value
            // instead of clearing it.
            if(value != null && !value.toString().equalsIgnoreCase("null") && merge.get(key) != value) {
                if (merge.containsKey(key)) {
                    newdoc.put(key, updatedoc.get(key));
                } else {
                    newdoc.append(key, updatedoc.get(key));
                }
            }
        }

        return newdoc;


    }


	/**
	 * Returns false and inserts nothing if either argument is null.
	 */
	public boolean addToRegister(DBCollection collection, BasicDBObject doc) {

		if (collection!=null && doc!=null) {
			collection.insert(doc);
			return true;
		}
		return false;
	}



}
