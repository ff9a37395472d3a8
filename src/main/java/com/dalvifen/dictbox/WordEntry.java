/*
 * A saved word with its meaning, notes, translation, languages, count and creation timestamps,
 * serialised by Gson under the @Expose names. The WordItem getters turn null fields into "".
 * Entries sort by word, and equality also compares source and destination language. toMap exports
 * a smaller set of fields.
 */
package com.dalvifen.dictbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WordEntry implements Comparable<WordEntry>, WordItem {
	@Expose
	@SerializedName("word")
	public String word;
	
	@Expose
	@SerializedName("meaning")
	public String meaning;
	
	@Expose
	@SerializedName("notes")
	public String notes;
	
	
	@Expose
	@SerializedName("bing-trans")
	public String bingTrans;
	
	@Expose
	@SerializedName("source-lang")
	public String sourceLang;
	
	@Expose
	@SerializedName("dest-lang")
	public String destLang;
	
	
	@Expose
	@SerializedName("count")
	public int count = 1;
	
	@Expose
	@SerializedName("creation-date")
	public String creationDate;	
	
	@Expose
	@SerializedName("creation-date-ext")
	public String creationDateExt;	
	
	private boolean selected = false;
	public boolean flagged = false;
	
	
	
	public WordEntry(String word){
		this.word = word;
		
		Date date = new Date();
		// Both stamps come from the same Date; the second one adds milliseconds.
		creationDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(date);	
		creationDateExt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(date);	
	}
	
	/**
	 * Returns null for text that does not parse. DateFormat.parse ignores trailing text, so
	 * millisecond stamps also parse, to the second.
	 */
	public static Date parseDate(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd-HH-mm-ss");
		java.util.Date date = null;
		try {
		    date = formatter.parse(strDate);
		} catch (ParseException ex) {
		    
		}		
		return date;
	}

	@Override
	public int getViewType() {
		return 0;
	}

	@Override
	public int getPriority() {
		return 0;
	}


	@Override
	public int getRowCount() {
		return 1;
	}

	/**
	 * Prefers the millisecond stamp, falls back to the seconds stamp and returns "" when both are
	 * missing.
	 */
	@Override
	public String getDateKey() {
		if( creationDateExt!=null && !creationDateExt.equals("") ){
			return creationDateExt;
		}else if( creationDate!=null ) {
			return creationDate;
		}
		return "";
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean flag) {
		this.selected = flag;
	}
	
	
	
	
	@Override
	public String getMeaning(){
		return meaning == null ? "" : meaning; 
	}

	@Override
	public String getNotesOrMeaning() {
		 // Empty notes fall back to the meaning.
		 if( notes!=null && notes.length()>0){
			return notes;
		 }else if( meaning!=null ){
			 return meaning;
		}else {
			return "";
		}
	}
	
	
	
	@Override
	public String getNotes(){
		if( notes == null || notes.equals("") ){
			return "";
		}else {
			return notes; 
		}
	}

	@Override
	public String getWord() {
		return word;
	}
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}
	
	@Override
	public boolean isFlagged() {
		return flagged;
	}

	@Override
	public String getSourceLang() {
		return sourceLang == null  ? "" : sourceLang;
	}
	
	@Override
	public String getDestLang() {
		return destLang == null  ? "" : destLang;
	}
	
	@Override
	public String toString() {
		return "(word: " + word + " | date: "+ creationDate +")";
	}

	
	@Override
	public int compareTo(WordEntry another) {
		// Case-sensitive order, so "Zoo" sorts before "apple"; a null word throws.
		return word.compareTo(another.word);
	}	
	
	
	public String getFormattedNotes(){
		if(getNotes().equals("")){
			return "";
		}else {
			// Adds a tab and converts line breaks to HTML: "a\nb" becomes "\ta<br/>b".
			return "\t" + notes.replace("\n", "<br/>");
		}	
	}
	
	@Override
	public boolean equals(Object o) {
		// The argument must be a WordEntry; a null language counts as equal to "".
		WordEntry other = (WordEntry)o;
		return ((WordEntry) o).word.equals(word) && other.getSourceLang().equals( getSourceLang() ) 
				&& other.getDestLang().equals( getDestLang() ) ;
	}
	
	@Override
	public int hashCode() {
		// Uses only the word, so entries that are equal always share a hash code.
		return word.hashCode();
	}

	@Override
	public String getSubtitle() {
		return null;
	}
	
	/**
	 * Only word, count, creation-date and non-empty notes are exported; the other fields are left
	 * out.
	 */
	public Map toMap(){
		Map map = new HashMap();
		map.put("word", word);
		map.put("count", count);
		map.put("creation-date", creationDate);
		if(notes!=null && notes.length()>0){
			map.put("notes", notes);
		}
		return map;
	}	
	
	
	

}
