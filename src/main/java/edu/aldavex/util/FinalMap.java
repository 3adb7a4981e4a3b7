package edu.aldavex.util;

import java.util.TreeMap;

/**
 *  Wrapper for a TreeMap that doesn't take normal parms.
 * 
 *  Construct with: new FinalMap<String,Integer>("key1",val1,"key2",val2,...);
 */
public class FinalMap<T1 extends Comparable, T2> extends TreeMap<T1, T2> {
    
    /**
     * Arguments alternate key, value. A trailing key with no value is ignored, and a repeated key
     * throws RuntimeException.
     */
    public FinalMap(Object... objs) {
    
        // Add all the objects as key/value pairs...
        for (int i = 0; i < objs.length - 1; i += 2) {
            
            if ( this.containsKey((T1)objs[i]) ) {
                throw new RuntimeException("Duplicate key in FinalMap: " 
                        + objs[i]);
            }
            
            // The casts are unchecked, so null, mixed or non-Comparable keys fail inside the
            // TreeMap.
            this.put( (T1)objs[i],(T2)objs[i+1]);
        }
    }

    
    public static void main(String[] args) {
        
        FinalMap<String,Integer> fm = 
                new FinalMap<String,Integer>("a",1,"b",2);
        
        System.out.println(fm.get("b"));
    
    }//end-main
    
}//END CLASS
