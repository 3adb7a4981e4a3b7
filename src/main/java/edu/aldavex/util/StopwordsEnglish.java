package edu.aldavex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is a class that tests whether a word is a stop word. The words are
 * loaded once from stopwords_en.txt in the given data directory.
 */
public class StopwordsEnglish extends Stopwords {

    private static final long serialVersionUID = 1L;
    /**
     * Shared by all instances and filled by the first constructor only, so later instances ignore
     * their dataDir.
     */
    private static Hashtable<String, Double> m_Stopwords = null;

    public StopwordsEnglish(String dataDir) {


        if (m_Stopwords == null) {

            m_Stopwords = new Hashtable<String, Double>();

            Double dummy = new Double(0);
                File stopFile = new File(dataDir + File.separator + "stopwords_en.txt");

                // On a read failure the table is dropped, so a later instance retries, and the
                // error is thrown.
                try (InputStreamReader is = new InputStreamReader(new FileInputStream(stopFile), "UTF-8")) {

                    BufferedReader sr = new BufferedReader(is);
                    String line;
                    while ((line = sr.readLine()) != null) {
                        // Lines are stored as read, neither trimmed nor lowercased, while
                        // isStopword lowercases its query, so an entry with capitals never
                        // matches.
                        m_Stopwords.put(line, dummy);
                    }
                    
                } catch (Exception ex) {
                    m_Stopwords = null;
                    throw new IllegalStateException("Cannot read " + stopFile, ex);
                }

        }
    }//end-constructor

    /**
     * returns true if the given word is a stop word.
     *
     * @param word the word to test
     * @return true if the word is a stopword, else false
     */
    public boolean isStopword( String word ) {
        
        // A null word throws NullPointerException.
        return m_Stopwords.containsKey(word.toLowerCase());
        
    }//end-method: isStopword

    public String[] getStopwords() {
        Hashtable wdHash = m_Stopwords;
        Enumeration e = wdHash.keys();
        // Prints the count to standard output. The returned array follows Hashtable order and is
        // not sorted.
        System.out.println("Stop size: " + wdHash.size());
        ArrayList wds = new ArrayList();
        while (e.hasMoreElements()) {
            wds.add((String) e.nextElement());
        }

        return (String[])wds.toArray(new String[wds.size()]);
    }//end-method: getStopwords
    
    
}//end-class: StopwordsEnglish
