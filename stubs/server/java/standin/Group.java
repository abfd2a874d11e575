/*
 * Stand-in for the app's server, which can't be had (it commands the watches), so this is a plain
 * stand-in, not a rebuild. Built with the tests; never part of the app.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

/** An IM group: a numeric id, a name, the user who created it (its manager) and its members, creator included. */
final class Group {

	final String id;
	String name;
	final String creatorId;
	/** member ids (user or watch phones), in the order they joined */
	final Set<String> members = new LinkedHashSet<String>();

	Group(String id, String name, String creatorId) {
		this.id = id;
		this.name = name;
		this.creatorId = creatorId;
	}

	/** The getgroup item {groupId, groupName, creatorId}. */
	JsonObject toJson() {
		JsonObject item = new JsonObject();
		item.addProperty("groupId", id);
		item.addProperty("groupName", Watch.text(name));
		item.addProperty("creatorId", creatorId);
		return item;
	}
}
