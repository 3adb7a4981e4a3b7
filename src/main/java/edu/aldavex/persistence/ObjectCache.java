package edu.aldavex.persistence;

import java.io.Serializable;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The object cache class holds a set of objects identified by a unique ID. 
 * The class implements the following major features:
 * <ul>
 * <li>A fixed maximum size (item count).</li>
 * <li>A maximum age for cache items to retrieve (in milliseconds).</li>
 * <li>An automatic cleanup mechanism with a maximum age item expiration.</li>
 * <li>A hash map implementation for optimal ID to cached value mapping.</li>
 * <li>A redundant priority tree for quick retrieval of aged items.</li>
 * </ul>
 * Synchronization is performed on the public methods. This can be a significant
 * performance bottleneck in the case of high transaction rates but the cache 
 * is not designed for such access patterns.
 *
 */
public class ObjectCache implements Serializable
  {
    /**
     * Default maximum number of purged items for each successive call.
     */
    protected static final int PURGE_LIMIT = 3; 

    /**
     * Logger to use.
     */
    private static Logger s_logger = Logger.getLogger(ObjectCache.class);

    /**
     * Hash map to the cached items.
     */
    protected HashMap m_objectDirectory;

    /**
     * Priority tree sorted by time to the CacheItem objects. This
     * structure is used for performing an ordered purge of non active
     * items from the cache.
     */
    protected TreeMap m_agedDirectory;

    /**
     * Maximum age of items to keep in the cache (in milliseconds).
     */
    protected long m_expirationAge;

    /**
     * Maximum age of "purgeable" items (in milliseconds).
     */
    protected long m_purgeAge;

    /**
     * Maximum number of purged items for each successive call.
     */
    protected int m_purgeLimit;

    /**
     * Maximum number of items in the cache.
     */
    protected int m_maxSize;

    /**
     * Creates a cache object of a maximum size and expiration.
     *
     * @param maxSize Maximum number of elements to keep in the cache.
     * @param expirationAge The maximum age of items to retrieve (in milliseconds).
     * @see #ObjectCache(int, long, long, int)
     */
    public ObjectCache(int maxSize, long expirationAge)
      {
        // The purge age defaults to twice the expiration age. An expiration of 30000 ms gives a
        // purge age of 60000 ms.
        this(maxSize, expirationAge, expirationAge << 1, PURGE_LIMIT);
      }

    /**
     * Creates a cache object of a maximum size, expiration and purge age.
     *
     * @param maxSize Maximum number of elements to keep in the cache.
     * @param expirationAge The maximum age of items to retrieve (in milliseconds).
     * @param purgeAge Maximum age of "purgeable" items (in milliseconds).
     * @see #ObjectCache(int, long, long, int)
     */
    public ObjectCache(int maxSize, long expirationAge, long purgeAge)
      {
        this(maxSize, expirationAge, purgeAge, PURGE_LIMIT);
      }

    /**
     * Creates a cache object of a maximum size, expiration, purge age and purge limit.
     *
     * @param maxSize Maximum number of elements to keep in the cache.
     * @param expirationAge The maximum age of items to retrieve (in milliseconds).
     * @param purgeAge Maximum age of "purgeable" items (in milliseconds).
     * @param purgeLimit Maximum number of purged items on each run.
     */
    public ObjectCache(int maxSize, long expirationAge, long purgeAge, int purgeLimit)
      {
        m_maxSize = maxSize;
        m_expirationAge = expirationAge;
        m_purgeAge = purgeAge;
        m_purgeLimit = purgeLimit;

        m_objectDirectory = new HashMap();
        // Both maps must always hold the same items. The tree is keyed by the items themselves,
        // ordered by time and then ID.
        m_agedDirectory = new TreeMap();

        if (s_logger.isDebugEnabled())
            s_logger.debug("Created: size = " + maxSize
                + ", expiration = " + expirationAge + " ms, purge = " + purgeAge + " ms, purge limit = "
                + purgeLimit);
     }

    /**
     * Get the size of the cache.
     * A <i>synchronized</i> operation.
     * 
     * @return The number of elements in the cache.
     */
    public synchronized int size()
      {
        return m_objectDirectory.size();
      }

    /**
     * Clear the cache.
     * A <i>synchronized</i> operation.
     */
    public synchronized void clear()
      {
        if (s_logger.isDebugEnabled())
            s_logger.debug("Clearing cache: " + m_objectDirectory.size() + " items");

        m_objectDirectory.clear();
        m_agedDirectory.clear();
      }

    /**
     * Push an object in the cache. The age of the item defaults to the
     * current time. 
     * A <i>synchronized</i> operation.
     *
     * @param id The ID of the object (e.g. primary key).
     * @param value The object to cache.
     */
    public synchronized Object put(String id, Object value)
      {
        // The nested call re-enters the same monitor, which Java allows for the thread that
        // already holds it.
        return put(id, value, System.currentTimeMillis());
      }
 
    /**
     * Push an object in the cache. The age of the item is explicitly
     * given in milliseconds. 
     * A <i>synchronized</i> operation.
     *
     * @param id The ID of the object (e.g. primary key).
     * @param value The object to cache.
     * @param time The time to associate with the object  (in milliseconds).
     */
    public synchronized Object put(String id, Object value, long time)
      {
        CacheItem ci = (CacheItem)m_objectDirectory.get(id);

        if (ci == null)
          {
            /*
             * Not in the cache, attempt a cleanup first, then check for size.
             * If the cache is still full, the item is ignored.
             */
            purge();

            // A full cache drops the new item rather than evicting a young one. The null return
            // then looks the same as a successful add.
            if (m_objectDirectory.size() >= m_maxSize)
              {
                if (s_logger.isDebugEnabled())
                    s_logger.debug("Ignored ID=" + id + " (cache full), size: "
                        + m_objectDirectory.size());

                return null;
              }

            ci = new CacheItem(id, value, time);

            m_objectDirectory.put(id, ci);
            m_agedDirectory.put(ci, ci);

            if (s_logger.isDebugEnabled())
                s_logger.debug("Added ID=" + id + " (" + time + "), size: "
                    + m_objectDirectory.size());
            
            return null;
          }

        /*
         * Item is found. Update its timestamp. Because the aging directory
         * uses a (time/id) sorting,  the item must be removed and reinserted.
         */
        m_agedDirectory.remove(ci);

        ci.setTime(time);
        // A null return means either the ID was new or its previous value was null.
        Object old = ci.updateValue(value);

        m_agedDirectory.put(ci, ci);

        if (s_logger.isDebugEnabled())
            s_logger.debug("Updated ID=" + id + " (" + time + ")");

        return old;
      }

    /**
     * Remove a given object from the cache.
     * A <i>synchronized</i> operation.
     *
     * @param id The ID of the object (e.g. primary key).
     * @return The actual cached object.
     */
    public synchronized Object remove(String id)
      {
        CacheItem ci = (CacheItem)m_objectDirectory.remove(id);

        if (ci == null)
          {
            if (s_logger.isDebugEnabled())
                s_logger.debug("Removed ID=" + id + " (not found)");
 
            return null;
          }

        /*
         * Remove the object from the aging directory and return its
         * value.
         */
        m_agedDirectory.remove(ci);

        if (s_logger.isDebugEnabled())
            s_logger.debug("Removed ID=" + id + " (" + ci.getTime() + ")");
 
        return ci.getValue();
      }
 
    /**
     * Peek for a given object in the cache and return it. 
     * This method updates the cached item's age if it is in the cache.
     * A <i>synchronized</i> operation.
     * 
     * @param id The ID of the object (e.g. primary key).
     * @return The actual cached object
     */
    public synchronized Object get(String id)
      {
        CacheItem ci = (CacheItem)m_objectDirectory.get(id);

        if (ci == null)
          {
            if (s_logger.isDebugEnabled())
                s_logger.debug("Retrieved ID=" + id + " (not found)");
 
            return null;
          }

        /*
         * Item is found. Update its timestamp. Because the aging directory
         * uses a (time/id) sorting,  the item must be removed and reinserted.
         */
        m_agedDirectory.remove(ci);
        ci.setTime(System.currentTimeMillis());
        m_agedDirectory.put(ci, ci);

        if (s_logger.isDebugEnabled())
            s_logger.debug("Retrieved ID=" + id + " (" + ci.getTime() + ")");

        return ci.getValue();
      }

    /**
     * Check if a cached item has expired. 
     * A <i>synchronized</i> operation.
     * 
     * @param id The ID of the object (e.g. primary key).
     * @return True if the object is not cached or if it has already expired.
     */
    public synchronized boolean expired(String id)
      {
        CacheItem ci = (CacheItem)m_objectDirectory.get(id);

        if (ci == null)
          {
            if (s_logger.isDebugEnabled())
                s_logger.debug("Checking ID=" + id + " (not found) expired=true");
 
            return true;
          }

        long now = System.currentTimeMillis();
        // An item is expired when its age is at least m_expirationAge. With an expiration of
        // 30000, an item timed at 1000 is expired at 31000. get does not check this, and keeps
        // returning expired items until they are purged.
        boolean expire = ci.getTime() <= now - m_expirationAge;

        if (s_logger.isDebugEnabled())
            s_logger.debug("Checking ID=" + id + " (idle: "
                + (now - ci.getTime()) + " ms) expired=" + expire);

        return expire;
      }

    /**
     * Perform a cleanup (remove aged objects from the cache).
     * 
     * <i>Note: The method is automatically called in specific circumstances
     * and does not need to be called manually.</i>
     * 
     * A <i>synchronized</i> operation.
     * @see #purge()
     */
    synchronized public void cleanup()
      {
        purge();
      }

    /**
     * Perform a cleanup (remove aged objects from the cache).
     * Callers must hold the cache lock.
     */
    protected void purge()
      {
        long now = System.currentTimeMillis();
        // Items timed at or before this cutoff can be purged. With now 100000 and a purge age of
        // 60000, items timed at or before 40000 qualify.
        long age = now - m_purgeAge;
        int cc = m_agedDirectory.size();

        /*
         * Remove a limited number of current items. Up to m_purgeLimit
         * items are removed by each call. 
         */
        if (cc > m_purgeLimit)
            cc = m_purgeLimit;

        for (int i = 0 ; i < cc ; i++)
          {
            // The first key is the oldest item. Once it is too young, every later item is too, so
            // the loop stops.
            CacheItem ci = (CacheItem)m_agedDirectory.firstKey();

            /*
             * Check if it is still "too young", if so stop the loop now.
             */
            if (ci.getTime() > age)
                return;

            // The item is removed from both maps to keep them in step.
            m_agedDirectory.remove(ci);
            m_objectDirectory.remove(ci.getID());

            if (s_logger.isDebugEnabled())
                s_logger.debug("Purged ID=" + ci.getID() + " (idle: "
                    + (now - ci.getTime()) + " ms)");
          }
      }

    /**
     * Get a printable description of the current cache.
     * A <i>synchronized</i> operation.
     * 
     * @return A string containing the state of the cache.
     */
    @Override
    public synchronized String toString()
      {
        StringBuffer sb = new StringBuffer();
        sb.append("Expiration Age = " + m_expirationAge + "\n");
        sb.append("Purge Age = " + m_purgeAge + "\n");
        if (m_objectDirectory != null)
            sb.append("Object Directory = " + m_objectDirectory.toString() + "\n");
        if (m_agedDirectory != null)
            sb.append("Aging Directory = " + m_agedDirectory.toString() + "\n");

        return sb.toString();
      }

    /**
     * Private implementation of a cache item.
     * 
     * Provides the ability to:
     * - Store/Retrieve an update of value, an ID and an time age in milliseconds.
     * - Compare and equals() using the time and ID.
     */
    private class CacheItem implements Comparable, Serializable
      {
        private String m_ID;
        private Object m_value;
        private long m_time;
  
        public CacheItem(String id, Object value, long time)
          {
            // A null ID is rejected because compareTo and equals dereference it.
            if (id == null)
                throw new IllegalArgumentException("ID is null");

            m_ID = id;
            m_value = value;
            m_time = time;
          }

        /**
         * Get the item's age (milliseconds since the epoch).
         * 
         * @return The item's age (milliseconds since the epoch).
         */
        public long getTime() { return m_time; }

        /**
         * Set this item's age (milliseconds since the epoch).
         * 
         * @param time The item's age (milliseconds since the epoch).
         */
        public void setTime(long time) { m_time = time; }

        /**
         * Get the item's object.
         * 
         * @return The item's object.
         */
        public Object getValue() { return m_value; }

        /**
         * Set this item's object.
         * 
         * @param value The item's object.
         */
        public void setValue(Object value) { m_value = value; }

        /**
         * Updates this object's value .
         * 
         * @param value The item's object.
         * @return The object's last value.
         */
        public Object updateValue(Object value)
          {
            Object oldValue = m_value;
            m_value = value;

            return oldValue;
          }

        /**
         * Get the item's unique ID.
         * 
         * @return The item's ID.
         */
        public String getID() { return m_ID; }

        /**
         * Get a printable version of the item.
         * 
         * @return A string containing the ID and age of this item.
         */
        @Override
        public String toString()
          {
            return "ID=" + m_ID + " (" + m_time + ")";
          }
 
        /**
         * Compares object's to one another. An item is considered <i>greater</i> than
         * another if its time is later (or bigger ID if the times are equal).
         * 
         * @param obj The object to test.
         * @return A negative (less), zero (equal) or positive (greater) value.
         */
        @Override
        public int compareTo(Object obj)
          {
            CacheItem ci = (CacheItem)obj;

            long time = ci.getTime();
            if (m_time > time)
                return 1;

            if (m_time < time)
                return -1;

            /*
             * If the two items have the same age, compare by ID (string compare).
             */
            return m_ID.compareTo(ci.getID());
          }

        /**
         * Test for equality between this and a given object.
         *
         * @param obj The object to test.
         * @return True if the two objects are equal.
         */
        @Override
        public boolean equals(Object obj)
          {
            if (!(obj instanceof CacheItem))
                return false;

            CacheItem ci = (CacheItem)obj;
            if (m_time != ci.getTime())
                return false;

            return m_ID.equals(ci.getID());
          }
      }
  }
