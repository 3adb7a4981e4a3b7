/*
 * Holds its elements in one sorted array and answers contains and indexOf by binary search, while
 * AbstractList supplies iteration from get and size. Duplicates are kept, not removed.
 */
package edu.aldavex.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Set;
import java.util.Spliterator;

/** 
 *  Wrapper for T[] that makes it look more like a list.
 * 
 */
public class FinalSet<T extends Comparable> extends AbstractList<T> 
                                            implements Set<T> {
    
    public T[] data;
    
    /**
     * With doSort true the input is first copied, so only the copy gets sorted; otherwise the
     * passed array itself is sorted in place and kept as data.
     */
    public FinalSet(boolean doSort, T... data) {
        
        if (doSort)  {
            
            T[] newData = (T[]) new Comparable[ data.length ];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
    
        }
        
        Arrays.sort(data);
        this.data = data;
    }//end-constructor ( 1 )
    
    
    public FinalSet(T... data) {
        this(false, data);
    }//end-constructor ( 2 )
    
    public boolean contains(T obj) {
    int loc = Arrays.binarySearch(data,obj);
        return loc >= 0;
    }//end-method: contains 
    
    
    /**
     * Gives -1 instead of binarySearch's negative insertion point when absent; with duplicates any
     * one matching index may come back.
     */
    public int indexOf(T obj) {
        
        int loc = Arrays.binarySearch(data,obj);
        return (loc >= 0) ? loc : -1;
    }//end-method: indexOf
    
    
    public T get(int i) {
        return data[i];
    }//end-method: get

    
    public int size() {
        return data.length;
    }//end-method: size
    
    
    /**
     * List and Set both supply a default spliterator, so the class must choose one; Set's is used.
     */
    public Spliterator<T> spliterator() {
        return Set.super.spliterator();
    }//end-method: spliterator
    
    
    public static void main(String[] args) {
    
        FinalSet<String> fs = new FinalSet("b","a","c");
    
    }//end-main
    
}//END CLASS
