/*
 * Maps a table whose only column is a String primary key, read by ORMLite through the no-arg
 * constructor.
 */
package com.evnorex.smartbaby.model.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity behind DataHelper.getChildListDataDao(), keyed by a String id. Nothing else in
 * the app reads or writes it.
 */
@DatabaseTable
public class ChildList {

	@DatabaseField(id = true)
	private String id;

	public ChildList() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
