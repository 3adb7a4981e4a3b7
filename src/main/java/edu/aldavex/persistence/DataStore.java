package edu.aldavex.persistence;

import java.io.FilenameFilter;

/**
 * Provides operations for managing a persistent datastore.
 */
public interface DataStore
{
    /**
     * Check if the data store exists
     *
     * @return  True if it exists, false if not
     */
    public boolean exists();

    /**
     * Sets the datastore timeout value in millisecond units
     *
     * @param   millis          Timeout in milliseconds
     */
    public void setTimeoutMillis(int millis);

    /**
     * Return the default timeout value
     *
     * @return Timeout in milliseconds
     */
    public int getTimeoutMillis();

    /**
     * Checks if an object exists
     *
     * @param   dirName     Name of directory
     * @param   objName     Name of object
     */
    public boolean existsObject(String dirName, String objName);

    /**
     * Write a string into a named table
     *
     * @param   dirName         Name of the table
     * @param   objName         Name of the object
     * @param   value           String value
     */
    public void writeString(String dirName, String objName, String value)
      throws DataStoreException;

    /**
     * Reads a string from a named table
     *
     * @param   dirName         Name of the table
     * @param   objName         Name of the object
     * @param   wait            When set, then entry will be created
     *
     * @return  String value
     */
    public String readString(String dirName, String objName, boolean wait)
      throws DataStoreException;

    /**
     * Reads a string from a named table. After the read, the object
     * is left in the registry but no thread lock is requested (const operation)
     *
     * @param   dirName         Name of the table
     * @param   objName         Name of the object
     * @param   wait            When set, then entry will be created
     *
     * @return  String value
     */
    public String readStringConst(String dirName, String objName, boolean wait)
      throws DataStoreException;

    /**
     * Writes an object into a named table
     *
     * @param   dirName         Name of the table
     * @param   objName         Name of the object
     * @param   obj             Object to be written
     */
    public void writeObject(String dirName, String objName, Object obj)
      throws DataStoreException;

    /**
     * Reads an object from a named table
     *
     * @param   dirName         Name of the table
     * @param   objName         Name of the object
     * @param   wait            When set, then entry will be created
     *
     * @return  Object instance
     */
    public Object readObject(String dirName, String objName, boolean wait)
      throws DataStoreException;

    /**
     * Reads an object from a named table and locks it. After the object
     * has been updated, this connection should be unlocked
     *
     * @param   dirName         Name of the table
     * @param   objName         Name of the object
     * @param   wait            When set, then entry will be created
     *
     * @return  Object instance
     */
    public Object readObjectConst(String dirName, String objName, boolean wait)
      throws DataStoreException;

    /**
     * Reads a locked object from a named table. The object can be written
     * by calling the updateObject method. The file will be locked while the
     * object is being updated.
     *
     * @param   dirName         Name of the table
     * @param   objName         Name of the object
     * @param   wait            When set, then entry will be created
     *
     * @return  Object instance
     */
    public Object lockObject(String dirName, String objName, boolean wait)
      throws DataStoreException;

    /**
     * Writes an object to a previously locked location. If instance lock
     * is not set, then an exception will be thrown
     *
     * @param   dirName         Name of the table
     * @param   objName         Name of the object
     * @param   obj             Object to be written
     */
    public void updateObject(String dirName, String objName, Object obj)
      throws DataStoreException;

    /**
     * Reads a locked string from a named table. The string can be written
     * by calling the updateString method. The file will be locked while the
     * string is being updated.
     *
     * @param   dirName         Name of the table
     * @param   objName         Name of the object
     * @param   wait            When set, then entry will be created
     *
     * @return  String instance
     */
    public String lockString(String dirName, String objName, boolean wait)
      throws DataStoreException;

    /**
     * Writes an object to a previously locked position
     *
     * @param   dirName     Table of storing the value
     * @param   objName     Name of element
     * @param   value       String value to be written
     */
    public void updateString(String dirName, String objName, String value)
      throws DataStoreException;

    /**
     * Return the total number of connections associated with this object
     *
     * @return              Number of connections owned
     */
    public int getTotalConnectionCount();

    /**
     * Return the number of open file channels held
     *
     * @return              Number of file channels held by this datastore
     */
    public int getLockCount();

    /**
     * Deletes an object from a named table
     *
     * @param   dirName         Name of the table
     * @param   objName         Name of the object
     */
    public void deleteObject(String dirName, String objName)
      throws DataStoreException;

    /**
     * Releases a connection
     *
     * @param   dirName     Name of the directory
     * @param   objName     Name of the object
     */
    public void releaseObject(String dirName, String objName);

    /**
     * Releases all connections
     */
    public void releaseAll();

    /**
     * Returns a list of all objects in a named table
     *
     * @param   dirName      Name of the table
     * @param   filter       Filename filter interface
     */
    public String[] list(String dirName, FilenameFilter filter)
      throws DataStoreException;

    /**
     * Returns a list of all objects in a named table
     *
     * @param   dirName     Name of the table
     */
    public String[] list(String dirName)
      throws DataStoreException;

    /**
     * Deletes the datastore. Only as many entries are deleted as exist in
     * the table registry. The rest of the files need to be deleted by
     * traversing the directory manually.
     */
    public void delete()
      throws DataStoreException;
}
