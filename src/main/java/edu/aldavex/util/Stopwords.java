package edu.aldavex.util;

import java.io.Serializable;

/**
 * Abstract class for stopwords.
 *
 */
public abstract class Stopwords implements Serializable {

    /**
     * Returns true if the given string is a stop word.
     *
     * @param word The word to test.
     * @return True if the word is a stopword, false otherwise.
     */
    public abstract boolean isStopword(String word);
    
    
}//END CLASS
