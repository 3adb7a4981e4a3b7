/*
 * Holds one section's pid, title and text, set once in the constructor and read back through
 * getters; no setters exist, so the values stay fixed after construction.
 */
package edu.aldavex.jdbc;

public class SectionBean {

    private int pid;
    private String sectionTitle;
    private String sectionText;
    
    public SectionBean(int pid, String sectionTitle, String sectionText) {
        
        this.pid = pid;
        this.sectionTitle = sectionTitle;
        this.sectionText = sectionText;
    }
    
    public int getPid() {
        return pid;
    }
    public String getSectionTitle() {
        return sectionTitle;
    }
    public String getSectionText() {
        return sectionText;
    }
}
