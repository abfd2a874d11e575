/*
 * An ORMLite row per chat group, keyed by groupId. Only groupName has a setter; the id and creator
 * are filled by reflection from JSON or from the database.
 */
package com.evnorex.smartbaby.im.contact.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chat group, from getgroup (Gson: groupId, groupName, creatorId), stored keyed by groupId.
 */
@DatabaseTable
public class GroupEntity {

	/**
	 * Primary key, so saving a group whose id already exists works on the same row.
	 */
	@DatabaseField(id = true)
	private String groupId;

	@DatabaseField
	private String groupName;

	// 群主
	@DatabaseField
	private String creatorId;

	public GroupEntity() {
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getCreatorId() {
		return creatorId;
	}
}
