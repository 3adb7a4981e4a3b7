/*
 * Serializable holder for a record's id, title and abstract text, with accessors and a one-line
 * text form.
 */
package edu.aldavex.core;

import java.io.Serializable;

public class PubmedRecordBean implements Serializable {
	private String id = null;
	private String title = null;
	private String abstractText = null;
	
	public PubmedRecordBean() {}
	
	public PubmedRecordBean(String pid, String t, String a)
	{
		id = pid; title = t; abstractText = a;
	}
	public void setPMID( String i) { id = i;}
	public void setAbstract( String a){ abstractText = a;}
	public String getAbstractText(){ return abstractText;}
	public void setTitle( String t ){ title= t;}
	public String getPID(){ return id;}
	public String getTitle(){ return title;}
	
	/**
	 * Gives e.g. "PMID: 1  TITLE: t  ABSTRACT: a  " plus a newline; null fields print as "null".
	 */
	@Override
	public String toString()
	{
	    StringBuffer buffer = new StringBuffer(); 
 
	    buffer.append("PMID: " + id + "  ");
	    buffer.append("TITLE: " + title + "  ");
	    buffer.append("ABSTRACT: " + abstractText + "  ");
	    buffer.append("\n");	    
	    return buffer.toString();
	  }
}
