/*
 * Holds one file entry of the update manifest. VersionModel.update fills it from the name, url,
 * ver, dest and exe attributes and the element text, then reads it to decide whether and where to
 * download. ver must parse as an integer, and isExecute decides whether the entry is processed at
 * all.
 */
package com.evnorex.smartbaby.model;

public class FileInfo {
	private String name;
	private String updateUrl;
	private String ver;
	private String dest;
	private boolean isExecute;
	private String context;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUpdateUrl() {
		return updateUrl;
	}
	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}
	public String getVer() {
		return ver;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public String getDest() {
		return dest;
	}
	public void setDest(String dest) {
		this.dest = dest;
	}
	public boolean isExecute() {
		return isExecute;
	}
	public void setExecute(boolean isExecute) {
		this.isExecute = isExecute;
	}
	public String getContext() {
		return context;
	}
	public void setContext(String context) {
		this.context = context;
	}
	
}
