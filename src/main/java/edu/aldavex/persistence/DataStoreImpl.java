package edu.aldavex.persistence;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This class implements a simple persistent store. It has the following characteristics:
 * <ul>
 * <li>A unique store ID is given as part of construction.</li>
 * <li>All the objects are stored as a file system directory tree under a given root path.</li>
 * <li>Each store contains one or more objects which are grouped by <b>componentID</b>.</li>
 * <li>Each object is identified by a unique object ID in its containing component.</li>
 * <li>Operations on objects will wait for a specified period (in milliseconds) in case the object
 * is busy before erroring out.</li>
 * <li>Objects are maintained in the underlying file system as a hierarchical tree:
 *     <blockquote><code>
 *     {@link #m_rootPath}/<i>compID</i>/<i>objectID</i>
 *     </code></blockquote>
 * </li>
 * </ul>
 *
 * @see java.io.File
 */
public class DataStoreImpl implements DataStore
  {
    /**
     * File separator character as a constant. 
     */
    private final static char s_fileSeparator = File.separatorChar;

    /**
     * The logger to use.
     */
    private final static Logger s_logger = Logger.getLogger(DataStoreImpl.class);

    /**
     * Specialized class for limiting {@link #list(String)}.
     */
    private static final FilenameFilter s_allFilesFilter = new FilenameFilter()
      {
        /**
         * Accept all the files in the given directory.
         *
         * @param directory The directory being listed.
         * @param filename The filename to check.
         * @return True if the filename is a file, false if not.
         */
        @Override
        public boolean accept(File directory, String filename)
          {
            // Only regular files are accepted, so subdirectories under a component directory never
            // show up in list(String).
            return new File(directory, filename).isFile();
          }
      };


    /**
     * Fully expanded path to the root of the tree that holds this store.
     */
    private String m_rootPath;

    /**
     * ID of this store.
     */
    private String m_storeID;

    /**
     * Maximum number of milliseconds to wait for resource access. 
     */
    private int m_maxWait;

    /**
     * Map of currently held locks (as path to proxy mapping).
     */
    private HashMap m_locks;

    /**
     * Reference to the cache, if used.
     */
    private ObjectCache m_cache;

    /**
     * Constructs the store with given parameters.
     *
     * @param rootPath The top root path for the tree that manages the store.
     * @param storeID The ID of this store (cannot be empty).
     * @param subDirLength The byte length of the final sub-directory (from end of string).
     * @param maxWaitMillis Maximum time to wait for locks (in milliseconds).
     * @param cache Reference to the object for {@link #readObjectConst(String,String,boolean)}.
     * @exception IllegalArgumentException For an empty root path or store ID string.
     */
    public DataStoreImpl(String rootPath, String storeID, int subDirLength, int maxWaitMillis, ObjectCache cache)
      {
        int idLength;

        /*
         * Check for errors.
         */
        if (rootPath == null || rootPath.length() == 0)
            throw new IllegalArgumentException("Empty root path: \"" + rootPath + "\"");

        // A null store ID is given length zero, so null and empty IDs are rejected by the same
        // check.
        idLength = (storeID != null)?(storeID.length()):(0);
        if (idLength == 0)
            throw new IllegalArgumentException("Empty store ID: \"" + storeID + "\"");

        /*
         * Initialize the members.
         */
        m_storeID = storeID;
        // The wait is stored as given, without a range check, and is passed unchanged to every
        // channel read, write and lock call.
        m_maxWait = maxWaitMillis;
        // The cache may be null; the const read methods then fall through to a direct store read.
        m_cache = cache;

        /*
         * Compose the expanded root path.
         */
        StringBuffer sb = new StringBuffer(rootPath);
        // The expanded root is rootPath, then an optional sub-directory taken from the end of the
        // store ID, then the full store ID. With rootPath "/data", storeID "abc12345" and
        // subDirLength 3, the result is "/data/345/abc12345".
        sb.append(s_fileSeparator);

        // A zero or negative subDirLength skips the extra level and gives "/data/abc12345".
        if (subDirLength > 0)
          {
            // If the ID is no longer than subDirLength, the whole ID is used as the sub-directory.
            // With storeID "ab" and subDirLength 3, the result is "/data/ab/ab".
            if (idLength > subDirLength)
                sb.append(storeID.substring(idLength - subDirLength));
            else
                sb.append(storeID);

            sb.append(s_fileSeparator);
          }

        sb.append(storeID);
        m_rootPath = sb.toString();

        /*
         * Create the lock map. 
         */
        m_locks = new HashMap();
      }

    /**
     * Set the maximum time to wait for a store lock (in milliseconds).
     *
     * @param maxWaitMillis The maximum wait for the object (in milliseconds).
     */
    @Override
    public void setTimeoutMillis(int maxWaitMillis)
      {
        m_maxWait = maxWaitMillis;
      }

    /**
     * Get the time to wait for a store lock (in milliseconds).
     *
     * @return The maximum wait for the object (in milliseconds).
     */
    @Override
    public int getTimeoutMillis()
      {
        return m_maxWait;
      }

    /**
     * Check if this store's root path exists in the file system.
     * 
     * @return True if the root path exists.
     */
    @Override
    public boolean exists()
      {
        return (new File(m_rootPath)).exists();
      }

    /**
     * Get the underlying file path for the given data object ID.
     *
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @return The full path for the underlying file.
     * @exception IllegalArgumentException For an empty component or object ID string.
     */
    private String getPath(String compID, String objectID)
      {
        /*
         * Check for errors.
         */
        if (compID == null || compID.length() == 0)
            throw new IllegalArgumentException("Empty compID: \"" + compID + "\"");

        // IDs are appended as given, so the object path is always rootPath/compID/objectID with no
        // further mapping.
        if (objectID == null || objectID.length() == 0)
            throw new IllegalArgumentException("Empty objectID: \"" + objectID + "\"");

        /*
         * Compose the path.
         */
        StringBuffer sb = new StringBuffer(m_rootPath);
        sb.append(s_fileSeparator);
        sb.append(compID);
        sb.append(s_fileSeparator);
        sb.append(objectID);

        return sb.toString();
      }

    /**
     * Get the underlying file path for the given data component ID.
     *
     * @param compID The component ID string.
     * @return The full path for the underlying file.
     * @exception IllegalArgumentException For an empty component.
     */
    private String getCompPath(String compID)
      {
        /*
         * Check for errors.
         */
        if (compID == null || compID.length() == 0)
            throw new IllegalArgumentException("Empty compID: \"" + compID + "\"");

        /*
         * Compose the path.
         */
        StringBuffer sb = new StringBuffer(m_rootPath);
        sb.append(s_fileSeparator);
        sb.append(compID);

        return sb.toString();
      }

    /**
     * Get the object ID for the cache hash map.
     *
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @return The cache key made of the store, component and object IDs.
     * @exception IllegalArgumentException For an empty component or object ID string.
     */
    private String getObjectID(String compID, String objectID)
      {
        /*
         * Check for errors.
         */
        if (compID == null || compID.length() == 0)
            throw new IllegalArgumentException("Empty compID: \"" + compID + "\"");

        if (objectID == null || objectID.length() == 0)
            throw new IllegalArgumentException("Empty objectID: \"" + objectID + "\"");

        /*
         * Compose the key.
         */
        StringBuffer sb = new StringBuffer(m_storeID);
        // The cache key starts with the store ID rather than the expanded root path. Stores that
        // share one ObjectCache are kept apart only by their store IDs.
        sb.append(s_fileSeparator);
        sb.append(compID);
        sb.append(s_fileSeparator);
        sb.append(objectID);

        return sb.toString();
      }

    /**
     * Check if the given object exists.
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @return True if the object exists in this store.
     * @exception IllegalArgumentException For an empty component or object ID string.
     */
    @Override
    public boolean existsObject(String compID, String objectID)
      {
        File file = new File(getPath(compID, objectID));

        // A zero-length file counts as absent, so an object only exists once some data has been
        // written to it.
        return (file.exists() && file.length() > 0);
      }

    /**
     * Write a string to the store.
     *
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @param data The string data to write to the store.
     * @exception IllegalArgumentException For an empty component, object ID or data string. 
     * @exception DataStoreException For all errors specific to the
     * store (such as invalid object IDs, creation failures or data write errors). 
     */
    @Override
    public void writeString(String compID, String objectID, String data)
        throws DataStoreException
      {
        long start;
        long time;

        /*
         * Check for errors.
         */
        if (data == null || data.length() == 0)
            throw new IllegalArgumentException("No data: \"" + data + "\"");

        /*
         * Get the start time, get the access to the channel. Then take care of any errors from the resulting
         * channel.
         */
        start = System.currentTimeMillis();

        String path = getPath(compID, objectID);
        // The checkout happens outside the try block. Only a channel that was actually obtained is
        // released, and it is released even when the write throws.
        ChannelProxy channel = ChannelProxy.checkout(path);
        try
          {
            channel.writeString(data, m_maxWait);
          }
        finally
          {
            channel.release();
          }

        // Timing is logged only after a successful write. A thrown exception skips the log line.
        if (s_logger.isInfoEnabled())
          {
            time = System.currentTimeMillis() - start;
            s_logger.info("Wrote string: " + path + " in millis : " + time);
          }
      }

    /**
     * Read a string from the store.
     *
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @param mustExist If true, the object must exist or an exception is thrown.
     * @return The string data from the store. 
     * @exception IllegalArgumentException For an empty component or object ID string.
     * @exception DataStoreException For all errors specific to the
     * store (such as invalid object IDs, creation failures or data read errors). 
     */
    @Override
    public String readString(String compID, String objectID, boolean mustExist)
        throws DataStoreException
      {
        String data = null;
        long start;
        long time;

        /*
         * Get the start time. Then take care of any errors from the resulting channel.
         * The channel is released at the end.
         */
        start = System.currentTimeMillis();

        String path = getPath(compID, objectID);
        ChannelProxy channel = ChannelProxy.checkout(path);
        try
          {
            // A null result means no data was found. The mustExist check below runs after the
            // channel has been released, so throwing does not leak the checkout.
            data = channel.readString(m_maxWait);
          }
        finally
          {
             channel.release();
          }

        /*
         * Check for errors.
         */
        if (data == null && mustExist)
            throw new DataStoreException("String not found: " + path);

        if (s_logger.isInfoEnabled())
          {
            time = System.currentTimeMillis() - start;
            s_logger.info("Read string: " + path + " in millis : " + time);
          }
 
        return data;
      }

    /**
     * Read a string from the store (constant). 
     * This method is identical to {@link #readString(String, String, boolean)} in basic
     * operation, with the difference being that the returned object must not be
     * updated in any way.
     * 
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @param mustExist If true, the object must exist or an exception is thrown.
     * @return The string data from the store. 
     * @exception IllegalArgumentException For an empty component or object ID string.
     * @exception DataStoreException For all errors specific to the
     * store (such as invalid object IDs, creation failures or data read errors). 
     */
    @Override
    public String readStringConst(String compID, String objectID, boolean mustExist) throws DataStoreException
      {
        /*
         * Check for the cache.
         */
        if (m_cache == null)
            return readString(compID, objectID, mustExist);

        /*
         * Look up the cache first, then read from the store and cache the result.
         */
        String objId = getObjectID(compID, objectID);
        // A cache hit also refreshes the item's age in the cache.
        String result = (String)m_cache.get(objId);
        if (result == null)
          {
            result = readString(compID, objectID, mustExist);
            // Null reads are never cached, so an absent object is read from the store again on
            // every call.
            if (result != null)
                m_cache.put(objId, result);
          }
        return result;
      }

    /**
     * Write an object to the store.
     *
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @param data The object to store (must implement {@link java.io.Serializable Serializable}).
     * @exception IllegalArgumentException For an empty component or object ID string. 
     * @exception DataStoreException For all errors specific to the
     * store (such as invalid object IDs, creation failures or data write errors). 
     */
    @Override
    public void writeObject(String compID, String objectID, Object data)
        throws DataStoreException
      {
        long start;
        long time;

        /*
         * Check for errors.
         */
        if (data == null)
            throw new IllegalArgumentException("Object is null");

        /*
         * Get the start time, get the access to the channel. Then take care of any errors from the resulting
         * channel.
         */
        start = System.currentTimeMillis();

        String path = getPath(compID, objectID);
        ChannelProxy channel = ChannelProxy.checkout(path);
        try
          {
            channel.writeObject(data, m_maxWait);
          }
        finally
          {
            channel.release();
          }

        if (s_logger.isInfoEnabled())
          {
            time = System.currentTimeMillis() - start;
            s_logger.info("Wrote object: " + path + " in millis : " + time);
          }
      }

    /**
     * Read an object from the store.
     *
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @param mustExist If true, the object must exist or an exception is thrown.
     * @return The object from the store. 
     * @exception IllegalArgumentException For an empty component or object ID string.
     * @exception DataStoreException For all errors specific to the
     * store (such as invalid object IDs, creation failures or data read errors). 
     */
    @Override
    public Object readObject(String compID, String objectID, boolean mustExist)
        throws DataStoreException
      {
        Object data = null;
        long start;
        long time;

        /*
         * Get the start time. Then take care of any errors from the resulting channel.
         * The channel is released at the end.
         */
        start = System.currentTimeMillis();

        String path = getPath(compID, objectID);
        ChannelProxy channel = ChannelProxy.checkout(path);
        try
          {
            data = channel.readObject(m_maxWait);
          }
        finally
          {
             channel.release();
          }

        /*
         * Check for errors.
         */
        if (data == null && mustExist)
            throw new DataStoreException("Object not found: " + path);

        if (s_logger.isInfoEnabled())
          {
            time = System.currentTimeMillis() - start;
            s_logger.info("Read object: " + path + " in millis : " + time);
          }
 
        return data;
      }

    /**
     * Read an object from the store (constant).
     * This method is identical to {@link #readObject(String, String, boolean)} in basic
     * operation, with the difference being that the returned object must not be
     * updated in any way.
     * 
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @param mustExist If true, the object must exist or an exception is thrown.
     * @return The object from the store. 
     * @exception IllegalArgumentException For an empty component or object ID string.
     * @exception DataStoreException For all errors specific to the
     * store (such as invalid object IDs, creation failures or data read errors). 
     */
    @Override
    public Object readObjectConst(String compID, String objectID, boolean mustExist) throws DataStoreException
      {
        /*
         * Check for the cache.
         */
        if (m_cache == null)
            return readObject(compID, objectID, mustExist);

        /*
         * Look up the cache first, then read from the store and cache the result.
         */
        String objId = getObjectID(compID, objectID);
        // A hit returns the cached instance itself. Callers must treat it as read-only, because
        // the cache shares it with every other reader.
        Object result = m_cache.get(objId);
        if (result == null)
          {
            result = readObject(compID, objectID, mustExist);
            // Only non-null results are cached. An absent object costs a store read on every call.
            if (result != null)
                m_cache.put(objId, result);
          }
        return result;
      }

    /**
     * Add a locked proxy.
     * 
     * @param channel The channel associated with the lock to add to the set.
     * @exception DataStoreException If the proxy is already in the lock map.
     */
    private void addLockedProxy(ChannelProxy channel) throws DataStoreException
      {
        Object old;

        synchronized (m_locks)
          {
            // The put and the restore happen inside one synchronized block. A duplicate path
            // therefore leaves the earlier channel tracked, and no other thread ever sees the
            // replacement.
            old = m_locks.put(channel.getPath(), channel);

            if (old != null)
              {
                m_locks.put(channel.getPath(), old);
                throw new DataStoreException("Duplicate lock: " + channel.getPath());
              }
          }
      }

    /**
     * Lock an object from the store.
     *
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @param mustExist If true, the object must exist or an exception is thrown.
     * @return The object from the store. 
     * @exception IllegalArgumentException For an empty component or object ID string.
     * @exception DataStoreException For all errors specific to the
     * store (such as invalid object IDs, creation failures or data lock errors).
     * @see #updateObject(String, String, Object)
     * @see #releaseObject(String, String)
     */
    @Override
    public Object lockObject(String compID, String objectID, boolean mustExist)
        throws DataStoreException
      {
        Object data = null;
        long start;
        long time;
        // locked records whether unlock is needed on failure. remove stays true until the channel
        // has been locked and tracked successfully.
        boolean locked = false;
        boolean remove = true;

        /*
         * Get the start time. Then lock the resulting channel.
         */
        start = System.currentTimeMillis();

        String path = getPath(compID, objectID);
        ChannelProxy channel = ChannelProxy.checkout(path);
        try
          {
            data = channel.lockObject(m_maxWait);
            // From here on, any exception must unlock the channel before releasing it.
            locked = true;

            /*
             * Check for errors.
             */
            if (data == null && mustExist)
                throw new DataStoreException("Object not found: " + path);

            /*
             * Add the locked object to the tracking map. If this fails, exit with an exception and release
             * the channel.
             */
            addLockedProxy(channel);

            /*
             * Keep the channel checked out while it is locked.
             */
            remove = false;
          }
        finally
          {
            // On success the channel stays checked out and locked, keyed by path in m_locks. It is
            // freed only by releaseObject or releaseAll.
            if (remove)
              {
                /*
                 * Unlock and release the channel on any error.
                 */
                if (locked)
                    channel.unlock();

                channel.release();
              }
          }

        if (s_logger.isInfoEnabled())
          {
            time = System.currentTimeMillis() - start;
            s_logger.info("Locked object: " + path + " in millis : " + time);
          }
 
        /*
         * Return the data from the store.
         */
        return data;
      }
 
    /**
     * Update an object in the store that has been previously locked with
     * {@link #lockObject(String, String, boolean) lockObject}.
     *
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @param data The object to store (must implement {@link java.io.Serializable Serializable}).
     * @exception IllegalArgumentException For an empty component or object ID string, or for a null data parameter.
     * @exception DataStoreException For all errors specific to the
     * store (such as invalid object IDs, creation failures or data write errors). 
     */
    @Override
    public void updateObject(String compID, String objectID, Object data)
        throws DataStoreException
      {
        ChannelProxy channel;
        long start;
        long time;

        /*
         * Check for errors.
         */
        if (data == null)
            throw new IllegalArgumentException("Object is null");

        /*
         * Get the start time, get  channel. If none is found in the lock map,
         * throw an error.
         */
        start = System.currentTimeMillis();

        String path = getPath(compID, objectID);
        // The map is locked only for the lookup. The channel itself is used outside the
        // synchronized block.
        synchronized (m_locks)
          {
            channel = (ChannelProxy)m_locks.get(path);
          }

        // The update requires an entry made by lockObject or lockString for the same path. The
        // lock map does not record which caller took the lock.
        if (channel == null)
            throw new DataStoreException("Update without lock: " + path);

        // No wait time is passed here. The lock stays held afterwards until releaseObject or
        // releaseAll is called.
        channel.updateObject(data);

        if (s_logger.isInfoEnabled())
          {
            time = System.currentTimeMillis() - start;
            s_logger.info("Updated object: " + path + " in millis : " + time);
          }
      }

    /**
     * Lock a string from the store.
     *
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @param mustExist If true, the object must exist or an exception is thrown.
     * @return The object from the store. 
     * @exception IllegalArgumentException For an empty component or object ID string.
     * @exception DataStoreException For all errors specific to the
     * store (such as invalid object IDs, creation failures or data lock errors).
     */
    @Override
    public String lockString(String compID, String objectID, boolean mustExist)
        throws DataStoreException
      {
        String data = null;
        long start;
        long time;
        // locked records whether unlock is needed on failure. remove stays true until the channel
        // has been locked and tracked.
        boolean locked = false;
        boolean remove = true;

        /*
         * Get the start time. Then lock the resulting channel.
         */
        start = System.currentTimeMillis();

        String path = getPath(compID, objectID);
        ChannelProxy channel = ChannelProxy.checkout(path);
        try
          {
            data = channel.lockString(m_maxWait);
            locked = true;

            /*
             * Check for errors.
             */
            if (data == null && mustExist)
                throw new DataStoreException("String not found: " + path);
 
            /*
             * Add the locked object to the tracking map. If this fails, exit with an exception and release
             * the channel.
             */
            addLockedProxy(channel);
 
            /*
             * Keep the channel checked out while it is locked.
             */
            remove = false;
          }
        finally
          {
            // On success the channel stays checked out and locked until releaseObject or
            // releaseAll.
            if (remove)
              {
                /*
                 * Unlock and release the channel on any error.
                 */
                if (locked)
                    channel.unlock();

                channel.release();
              }
          }

        if (s_logger.isInfoEnabled())
          {
            time = System.currentTimeMillis() - start;
            s_logger.info("Locked string: " + path + " in millis : " + time);
          }
 
        /*
         * Return the data from the store.
         */
        return data;
      }
 
    /**
     * Update a string in the store that has been previously locked with
     * {@link #lockString(String, String, boolean) lockString}.
     *
     * @param compID The component ID string.
     * @param objectID The object ID string.
     * @param data The string data to store.
     * @exception IllegalArgumentException For an empty component, object ID or data string.
     * @exception DataStoreException For all errors specific to the
     * store (such as invalid object IDs, creation failures or data write errors). 
     */
    @Override
    public void updateString(String compID, String objectID, String data)
        throws DataStoreException
      {
        ChannelProxy channel;
        long start;
        long time;

        /*
         * Check for errors.
         */
        if (data == null || data.length() == 0)
            throw new IllegalArgumentException("No data: \"" + data + "\"");

        /*
         * Get the start time, get  channel. If none is found in the lock map,
         * throw an error.
         */
        start = System.currentTimeMillis();

        String path = getPath(compID, objectID);
        synchronized (m_locks)
          {
            // This is the same lock map used by updateObject, so a path locked with lockObject can
            // also be updated as a string here.
            channel = (ChannelProxy)m_locks.get(path);
          }

        if (channel == null)
            throw new DataStoreException("Update without lock: " + path);

        // The lock is not released here; call releaseObject when done.
        channel.updateString(data);

        if (s_logger.isInfoEnabled())
          {
            time = System.currentTimeMillis() - start;
            s_logger.info("Updated string: " + path + " in millis : " + time);
          }
      }

    /**
     * Get the total number of channels currently in use from this store.
     *
     * @return The total number of checked-out channels.
     */
    @Override
    public int getTotalConnectionCount()
      {
        // The static count takes no store argument, so it covers all ChannelProxy checkouts, not
        // only those from this store.
        return ChannelProxy.checkoutCount();
      }

    /**
     * Get the total number of locked store's objects.
     *
     * @return The total number of currently locked objects,
     */
    @Override
    public int getLockCount()
      {
        synchronized (m_locks)
          {
            // Each entry is one path locked through this instance and not yet released.
            return m_locks.size();
          }
      }

    /**
     * Delete the data object from the store.
     *
     * @param compID The component ID string.
     * @param objectID The object ID string.
     */
    @Override
    public void deleteObject(String compID, String objectID) throws DataStoreException
      {
        long start;
        long time;

        start = System.currentTimeMillis();

        String path = getPath(compID, objectID);
        ChannelProxy channel = ChannelProxy.checkout(path);
        try
          {
            channel.deleteObject();
          }
        finally
          {
            channel.release();
          }

        if (s_logger.isInfoEnabled())
          {
            time = System.currentTimeMillis() - start;
            s_logger.info("Deleted object: " + path + " in millis : " + time);
          }
      }

    /**
     * Release the resources (channel and locks, if any) for a given object.
     * If no object is locked under the given path, the method does nothing.
     * No error is reported in any case.
     * 
     * @param compID The component ID string.
     * @param objectID The object ID string.
     */
    @Override
    public void releaseObject(String compID, String objectID)
      {
        ChannelProxy channel;
        long start;
        long time;

        start = System.currentTimeMillis();
        String path = getPath(compID, objectID);

        synchronized (m_locks)
          {
            // The entry is removed under the map lock before unlocking. A second call for the same
            // path therefore finds nothing and does nothing.
            channel = (ChannelProxy)m_locks.remove(path);
          }
        if (channel != null)
          {
            // Unlock comes before release, the reverse of the order in which the lock was
            // acquired.
            channel.unlock();
            channel.release();
          }

        if (s_logger.isInfoEnabled())
          {
            time = System.currentTimeMillis() - start;
            // The logged flag shows whether a lock was actually found and released.
            s_logger.info("Released object: " + path + " (" + (channel != null)
                + ") in millis : " + time);
          }
      }
    /**
     * Release the resources (channels and locks) for all locked objects
     * belonging to this store.
     */
    @Override
    public void releaseAll()
      {
        ChannelProxy channel = null;

        synchronized (m_locks)
          {
            // An empty map returns early, so no cleanup warnings are logged.
            if (m_locks.isEmpty())
              return;

            Iterator iter = m_locks.values().iterator();

            while (iter.hasNext())
              {
                try
                  {
                    channel = (ChannelProxy)iter.next();
                    // The entry is removed before the unlock, so a channel that fails to unlock or
                    // release is still dropped from the map.
                    iter.remove();

                    s_logger.warn("Cleanup for locked object: " + channel.getPath());

                    /*
                     * Unlock then release the channel. 
                     */
                    channel.unlock();
                    // A failure on one channel is logged by the catch below, and the loop
                    // continues with the rest.
                    channel.release();
                  }
                catch (Exception e)
                  {
                    // If the failure happened in next(), channel may still refer to the previous
                    // entry.
                    String path = (channel != null)?(channel.getPath()):(null);
                    s_logger.error("Failed to cleanup locked objects: " + m_rootPath + " object: " + path, e);
                  }
              }
          }
      }

   /**
    * Finalization code. This is routine simply calls {@link #releaseAll()}.
    */
    @Override
    protected void finalize() throws Throwable
      {
        // Locks still held when this instance is collected are unlocked and released here.
        releaseAll();
      }

    /**
     * Get a list of the objects present in the underlying directory. 
     * An empty array is returned if the underlying directory does
     * not exist. No exception is thrown in this case.
     * 
     * @param compID The component ID string.
     * @param filter The filter to apply against the various objects in the store.
     * @exception IllegalArgumentException For an empty component ID string.
     * @exception DataStoreException For errors listing the underlying directory.
     */
    @Override
    public String[] list(String compID, FilenameFilter filter) throws DataStoreException
      {
        String[] list;
        long start;
        long time;

        start = System.currentTimeMillis();

        String path = getCompPath(compID);

        File file = new File(path);
        // File.list returns null both when the path is missing and when listing fails.
        list = file.list(filter);

        if (list == null)
          {
            // A missing component directory yields an empty array. A path that exists but cannot
            // be listed, including a plain file, is an error.
            if (file.exists())
                throw new DataStoreException("Failed to list component directory: " + path);

            list = new String[0];
          }

        if (s_logger.isInfoEnabled())
          {
            time = System.currentTimeMillis() - start;
            s_logger.info("Listed component: " + path + " in millis : " + time);
          }
 
        return list;
      }

    /**
     * Get a list of the files present in the underlying directory. 
     * An empty array is returned if the underlying directory does
     * not exist. No exception is thrown in this case.
     * 
     * @param compID The component ID string.
     * @exception IllegalArgumentException For an empty component ID string.
     * @exception DataStoreException For errors listing the underlying directory.
     */
    @Override
    public String[] list(String compID) throws DataStoreException
      {
        // Only regular files are returned, and subdirectories are skipped.
        return list(compID, s_allFilesFilter);
      }

    /**
     * Delete the given path and everything below it.
     * 
     * @param path The path to delete.
     * @exception DataStoreException For errors deleting component in the underlying store.
     */
    private void deleteTree(String path) throws DataStoreException
      {
        File file = new File(path);

        if (file.isDirectory())
          {
            String[] children = file.list();
            // A directory that cannot be listed aborts the delete, leaving it and anything not yet
            // removed in place.
            if (children == null)
                throw new DataStoreException("Failed to list directory: " + path);

            StringBuffer pathBuffer = new StringBuffer();
            int idx = children.length;

            // Children are deleted from last to first, and the order does not matter. The buffer
            // is reused for each child path.
            while (idx-- > 0)
              {
                pathBuffer.setLength(0);
                pathBuffer.append(path);
                pathBuffer.append(s_fileSeparator);
                pathBuffer.append(children[idx]);

                // Recursion depth equals the depth of the tree. Children are removed first because
                // File.delete fails on a non-empty directory.
                deleteTree(pathBuffer.toString());
              }
          }

        // A path that does not exist is not an error, so deleting a missing tree succeeds.
        if (file.exists() && !file.delete())
            throw new DataStoreException("Failed to delete entry: " + path);
      }

    /**
     * Delete the whole store tree from the file system.
     *
     * @exception DataStoreException For errors deleting the store.
     */
    @Override
    public void delete() throws DataStoreException
      {
        long start;
        long time;

        start = System.currentTimeMillis();

        // Only the store ID directory is removed. The sub-directory level added in the
        // constructor, if any, is left in place.
        deleteTree(m_rootPath);

        if (s_logger.isInfoEnabled())
          {
            time = System.currentTimeMillis() - start;
            s_logger.info("Deleted data store: " + m_rootPath + " in millis : " + time);
          }
      }
  }
