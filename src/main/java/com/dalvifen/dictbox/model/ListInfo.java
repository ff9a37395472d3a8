/*
 * Describes a word list by title, file name, kind and position, and mirrors the title and file
 * name into a JSONObject under the keys title and fileNameSave.
 */
package com.dalvifen.dictbox.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ListInfo{
	public String title;
	public String fileName;
	public int kind;
	public int position;
    public boolean pinned = false;
	public JSONObject json;
	public ListInfo(String _title, String _fileName, int _kind){
		this.title = _title;
		this.fileName = _fileName;
		this.kind = _kind;
		this.position = 0;
		this.json = new JSONObject();
		// Only title and fileName are written to json; kind, position and pinned are not stored.
		saveToJson();
	}

	public void saveToJson(){
		try {
			json.put("title", title);
			json.put("fileNameSave", fileName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ListInfo(String _title, String _fileName, int _kind, int _position){
		this.title = _title;
		this.fileName = _fileName;
		this.kind = _kind;
		this.position = _position;
		this.json = new JSONObject();
		
		saveToJson();
	}
	
	/**
	 * Restores a list from stored json; kind is fixed at 2 and position stays 0 because neither is
	 * saved.
	 */
	public ListInfo(JSONObject json){
		this.title = json.optString("title");
		this.fileName = json.optString("fileNameSave");
		this.kind = 2;
		this.json = json;
	}

}
