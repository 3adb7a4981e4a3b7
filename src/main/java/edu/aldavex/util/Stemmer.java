package edu.aldavex.util;

/**
 *
 * Interface for word stemmers.  
 */
public interface Stemmer {
    
    /**
     * Maps a word to its stem; the contract sets no rule for null or empty input.
     */
    public String stem( String word);
    
}
