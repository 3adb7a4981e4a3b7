package edu.aldavex.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Provides a proxy for reading and writing to a file channel. The active set
 * of proxies are tracked in a static table of all possible proxies. If a
 * proxy is already in use, then a thread in simultaneous access will share
 * the same proxy using a thread lock plus a read or write OS lock around
 * each file read or write.
 * <p>
 * When the object is checked out, it will optionally perform an OS lock at
 * the time each file operation is performed. An OS read lock will be used
 * for reading, and an OS write lock for writing, if the object was not opened
 * for reading as a side-effect of a previous read.
 */
public class ChannelProxy
{
    /**
     * Maps each path to its one shared proxy. Every read or change of this table, and of a proxy's
     * user count in checkout and release, happens while holding this map's monitor.
     */
    private static final HashMap s_registry = new HashMap();
    private static final char s_fileSeparator = File.separatorChar;

    /**
     * Bounds, in milliseconds, of the backoff between OS lock attempts in setOSLock.
     */
    private static final int MIN_WAIT = 8;
    private static final int MAX_WAIT = 1024;

    private static final Logger s_logger = Logger.getLogger(ChannelProxy.class);

    /**
     * The threshold level of concurrently active proxies that triggers
     * log output.
     */
    private static int s_safeProxies = 1000;


    /**
     * Changed under s_registry in checkout and release. When it drops to zero or below, the proxy
     * leaves the registry.
     */
    private int                 m_userCount;
    private String              m_path;
    /**
     * m_locked and m_waiting are guarded by this proxy's own monitor. m_waiting counts threads
     * blocked in lock(endTime).
     */
    private boolean             m_locked;
    private int                 m_waiting;
    /**
     * m_FH, m_lock and m_cacheData are cleared together, so a cache only exists while the file is
     * open and holds its OS lock.
     */
    private RandomAccessFile    m_FH;
    private FileLock            m_lock;
    /**
     * Records that m_FH was opened with mode "r" and a shared lock, so a later write knows it must
     * reopen the file.
     */
    private boolean             m_readOnly;
    /**
     * May be longer than m_cacheSize, since a written buffer is cached without copying. Only the
     * first m_cacheSize bytes are valid.
     */
    private byte[]              m_cacheData;
    private int                 m_cacheSize;

    /**
     * Constructor sets the path.
     *
     * @param   path        Path of file to open
     */
    public ChannelProxy(String path)
    {
        m_path = path;
    }

    /**
     * Set the safe number of concurrent active proxies threshold that
     * triggers log output.
     *
     * @param   value       Safe number of proxies
     */
    public static void setSafeActiveCount(int value)
    {
        // A value of zero or less turns off the warning in checkout.
        s_safeProxies = value;
    }

    /**
     * Return the safe number of active proxies threshold
     *
     * @return  Threshold for the safe number of active proxies
     */
    public static int getSafeActiveCount()
    {
        return s_safeProxies;
    }

    /**
     * Obtain a proxy for the file channel. Initially, a proxy
     * is registered as owned by a single user. Additional
     * users can be registered or deregistered as needed. When
     * a proxy has no registered users, then it will automatically
     * be released.
     *
     * @param   path        Path of file to open
     * @return  Proxy object for file
     */
    public static ChannelProxy checkout(String path)
    {
        ChannelProxy proxy;

        // Lookup, insertion and addUser run under one lock, so release cannot remove the proxy
        // between finding it and counting the new user.
        synchronized(s_registry)
        {
            //
            // Attempt to find the proxy, creating it if it
            // wasn't found.
            //
            proxy = (ChannelProxy) s_registry.get(path);

            if (proxy == null)
            {
                proxy = new ChannelProxy(path);
                s_registry.put(path, proxy);

                // Logged for every new proxy while above the threshold. With a threshold of 1000,
                // the 1001st and each later proxy warn.
                if (s_safeProxies > 0 && s_registry.size() > s_safeProxies)
                {
                    s_logger.warn("Number of active proxies: " + s_registry.size() +
                        " (safe level: " + s_safeProxies + ")");
                }
            }

            //
            // Add owner to the proxy
            //
            proxy.addUser();
        }

        return proxy;
    }

    /**
     * Return the number of active proxy registrations
     *
     * @return Active registration count
     */
    public static int checkoutCount()
    {
        synchronized (s_registry)
        {
            return s_registry.size();
        }
    }

    /**
     * Call to release the last hold on a proxy
     */
    public void release()
    {
        synchronized (s_registry)
        {
            // Each checkout must be paired with one release. An extra release drives the count
            // below zero and still reaches the removal path.
            m_userCount--;

            if (m_userCount <= 0)
            {
                // The map is keyed by path, so it may hold a different proxy for the same path.
                // That proxy is put back and only a warning is logged.
                Object existing = s_registry.remove(m_path);

                if (existing != this)
                {
                    if (existing != null)
                    {
                        s_registry.put(m_path, existing);
                    }

                    s_logger.warn("Released inactive proxy: " + m_path + " (users=" + m_userCount + ")");
                }
            }
        }
    }

    /**
     * Return the full file system path
     *
     * @return  Full file system path
     */
    public String getPath()
    {
        return m_path;
    }

    /**
     * Return the file system path to the directory
     *
     * @return  File system path to the directory
     */
    public String getDirPath()
    {
        int         index;

        // "/a/b" gives "/a". Both "b" and "/b" give the empty string, because a separator at index
        // 0 is not treated as a directory.
        index = m_path.lastIndexOf(s_fileSeparator);

        if (index > 0)
        {
            return m_path.substring(0,index);
        }

        return "";
    }

    /**
     * Add a user to a file channel.
     *
     * @return  Number of users after the addition
     */
    public int addUser()
    {
        // Not synchronized itself; checkout calls it while holding s_registry.
        m_userCount++;
        return m_userCount;
    }

    /**
     * Removes a user from the file channel.
     *
     * @return  Number of users remaining
     */
    public int removeUser()
    {
        m_userCount--;

        return m_userCount;
    }

    /**
     * Performs a thread lock on the proxy. If this is the first
     * thread to lock the proxy, then it will be set as successful.
     * If some other thread has the lock, then this thread will be
     * blocked until the other thread releases it and notifies us.
     * The method will repeatedly wait until either it owns the lock
     * or until the end time has passed. In the latter case,
     * an exception will be thrown.
     */
    private synchronized void lock(long endTime)
    throws DataStoreException
    {
        // wait may return on timeout, on a notify, or spuriously, and interrupts are ignored, so
        // the flag is rechecked on every pass.
        while (m_locked)
        {
            // With maxWait 0 the deadline has already passed, so a held lock fails at once instead
            // of waiting.
            long    waitFor = endTime - System.currentTimeMillis();

            if (waitFor <= 0)
            {
                throw new DataStoreException("Timeout for thread lock: " +
                    m_path);
            }
            else if (s_logger.isDebugEnabled())
            {
                s_logger.debug("Waiting up to " + waitFor +
                    " ms for thread lock: " + m_path);
            }

            // Counted so that unlock knows to keep the file open and to notify a waiter.
            m_waiting++;

            try                     { wait(waitFor); } catch (InterruptedException ignored) { }

            m_waiting--;
        }

        m_locked = true;

        if (s_logger.isDebugEnabled())
        {
            s_logger.debug("Set thread lock: " + m_path);
        }
    }

    /**
     * Remove a thread lock. If this method is invoked after a
     * successful operation, then the file will be left open only
     * if other threads are waiting. If no other thread is waiting,
     * then we will close the file.
     *
     * @param   check       When set, then the file will be left
     *                      open only while other threads are waiting
     */
    private synchronized void unlock(boolean check)
    {
        //
        // Check if we should leave file open
        //
        if (m_FH != null && (! check || m_waiting == 0))
        {
            // With check unset (a failed operation), the file is always closed, which drops the OS
            // lock and the cache. After success the file stays open only while another thread
            // waits, so that thread reuses the handle and its cached bytes.
            try         { m_FH.close(); } catch (Exception ignored) { }

            m_FH = null;
            m_lock = null;
            m_cacheData = null;

            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Closed file: " + m_path);
            }
        }

        m_locked = false;

        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Removed thread lock (waiting=" + m_waiting + "): " + m_path);
        }

        if (m_waiting > 0)
        {
            // Wakes a single waiter. The others stay counted and are woken by later unlocks or
            // leave by their own deadline.
            notify();
        }
    }

    /**
     * This method will release the lock after a successful operation
     */
    public void unlock()
    {
        // Ends a lockBytes, lockObject or lockString cycle, treating the operation as successful.
        unlock(true);
    }

    /**
     * Performs an OS lock on the file channel. If this is the first
     * process to lock the channel, then it will be set as successful.
     * If some other process has the lock, then we will loop until
     * either the lock is set or until the end time has passed.
     * In the latter case, an exception will be thrown.
     *
     * @param   shared      When set, a shared OS lock is requested
     */
    private void setOSLock(boolean shared, long endTime)
    throws IOException, DataStoreException
    {
        // Only byte 0 (length 1) is locked, so cooperating processes must lock the same region. A
        // lock region may lie past the end of the file, so an empty file can still be locked.
        FileChannel             channel = m_FH.getChannel();
        int                     waitFor;
        int                     waitMax = MIN_WAIT;

        //
        // Try to lock the channel. If not successful, then we will
        // need to wait for the lock to be preferentially given to
        // us. We will maintain a wait time and make guesses at good
        // times to try to acquire the lock.
        //
        while ((m_lock = channel.tryLock(0, 1L, shared)) == null)
        {
            //
            // Check if our maximum wait time has passed
            //
            waitFor = (int) (endTime - System.currentTimeMillis());

            // The deadline is shared with the thread lock, so time spent waiting there is already
            // gone.
            if (waitFor <= 0)
            {
                String mode = (shared) ? "READ" : "WRITE";

                throw new DataStoreException("Timeout for OS " +
                    mode + " lock: " + m_path);
            }

            //
            // We will wait a while and try again. We'll keep
            // doubling the wait time until it reaches the maximum.
            //
            if (waitFor > waitMax)
            {
                // Sleeps grow 8, 16, 32, up to 1024 ms and then stay at 1024. When less time
                // remains than the current step, the sleep is just the remaining time, so the next
                // failed try times out.
                waitFor = waitMax;

                if (waitMax < MAX_WAIT)
                {
                    waitMax <<= 1;
                }
            }

            if (s_logger.isDebugEnabled())
            {
                s_logger.debug("Waiting " + waitFor + " ms for OS lock: " + m_path);
            }

            // An interrupt only shortens this sleep; the loop still runs until it gets the lock or
            // reaches the deadline.
            try         { Thread.sleep(waitFor); } catch (InterruptedException ignored) { }
        }
    }

    /**
     * Prepares a file object opened for writing
     *
     * @param   endTime         Time when the operation is to end
     */
    private void prepareForWrite(long endTime)
    throws IOException, DataStoreException
    {
        //
        // If we already have a file resource, then check if it was opened
        // for write mode. If not, then we will close it and reopen.
        //
        if (m_FH != null) {
            // A writable handle already holds the exclusive OS lock, so it is reused with the
            // position reset for a write from offset 0.
            if (! m_readOnly) {
                m_FH.seek(0L);
                return;
            }

            // Closing the read-only handle releases its shared lock. The cache goes with it,
            // because the file is unguarded until the write lock is won.
            try                 { m_FH.close(); } catch (Exception ignored) { }

            m_FH = null;
            m_lock = null;
            m_cacheData = null;

            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Closed read-only file: " + m_path);
            }
        }

        //
        // Open the file, creating its directory if needed
        //
        try         { m_FH = new RandomAccessFile(m_path, "rw"); }
        catch (FileNotFoundException e) {
            // Only a missing file is retried, after creating its parent directories. A second
            // failure propagates as an IOException.
            new File(getDirPath()).mkdirs();
            m_FH = new RandomAccessFile(m_path, "rw");
        }

        //
        // Get a write lock
        //
        m_readOnly = false;

        // If this lock times out, the file stays open here; the caller's unlock(false) closes it.
        setOSLock(false, endTime);

        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Opened file and set OS WRITE lock: " + m_path);
        }
    }

    /**
     * Prepares a file object opened for reading
     *
     * @param   endTime         Time when the operation is to end
     */
    private void prepareForRead(long endTime)
    throws IOException, DataStoreException
    {
        //
        // If we already have a file resource, then we can use it for
        // our read operation.
        //
        if (m_FH != null) {
            // An open handle may be read-write from an earlier write; it is reused as is, so the
            // read then runs under the exclusive lock.
            m_FH.seek(0L);

            return;
        }

        //
        // Open the file; a missing file leaves no file resource
        //
        try         { m_FH = new RandomAccessFile(m_path, "r"); }
        catch (FileNotFoundException e) {
            // Leaves m_FH null, which readBytes reports as a null result.
            return;
        }

        //
        // Get a read lock
        //
        m_readOnly = true;

        // A shared lock lets other processes read at the same time but keeps any of them from
        // taking the write lock.
        setOSLock(true, endTime);

        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Opened file and set OS READ lock: " + m_path);
        }
    }

    /**
     * Deserializes an object from a byte array
     *
     * @param   byteArray       Array of bytes
     */
    private Object deserializeObject(byte[] byteArray)
    throws DataStoreException
    {
        Object                  obj = null;
        ObjectInputStream       in;

        try {
            in = new ObjectInputStream(new ByteArrayInputStream(byteArray));
            // Any failure, including an unknown class, becomes a DataStoreException.
            obj = in.readObject();
            in.close();
        }
        catch (Exception e) {
            throw new DataStoreException(
                "Failed to deserialize object: " + m_path, e);
        }

        return obj;
    }

    /**
     * Serializes an object as a byte array
     *
     * @param   obj             Object to be written
     */
    private RBAOutputStream serializeObject(Object obj)
    throws DataStoreException
    {
        // 512 is only the starting capacity; the stream grows as needed.
        RBAOutputStream         out = new RBAOutputStream(512);
        ObjectOutputStream      objOut;

        try {
            objOut = new ObjectOutputStream(out);
            objOut.writeObject(obj);
            objOut.close();
        }
        catch (IOException e) {
            throw new DataStoreException(
                "Failed to serialize object: " + m_path, e);
        }

        return out;
    }

    /**
     * Writes an object to the data store, replacing any previous value
     * that was stored.
     *
     * @param   obj         Object to be written
     * @param   maxWait     Maximum time to wait for acquiring a lock
     */
    public void writeObject(Object obj, int maxWait)
    throws DataStoreException
    {
        RBAOutputStream     out;

        //
        // Serialize the object
        //
        out = serializeObject(obj);
        // The backing buffer is usually longer than the data, so the real length is passed with
        // it.
        writeBytes(out.getByteArray(),out.size(),maxWait);
    }

    /**
     * Writes a string to the data store
     *
     * @param   str         String to be written
     * @param   maxWait     Maximum time to wait for acquiring a lock
     */
    public void writeString(String str, int maxWait)
    throws DataStoreException
    {
        byte[]              bytes;

        //
        // Encode the string
        //
        bytes = str.getBytes();
        // getBytes uses the platform default charset, and readString and lockString decode with
        // the same default, so writer and reader must share it.
        writeBytes(bytes,bytes.length,maxWait);
    }

    /**
     * Writes a byte array value to the file channel, replacing any
     * previous value that was stored.
     *
     * @param   byteArray   Bytes to be written
     * @param   nBytes      Number of bytes to write
     * @param   maxWait     Maximum time to wait for acquiring a lock
     */
    public void writeBytes(byte[] byteArray, int nBytes, int maxWait)
    throws DataStoreException
    {
        long                endTime;
        boolean             success = false;

        //
        // Lock this proxy while writing
        //
        endTime = System.currentTimeMillis() + maxWait;

        // One deadline covers both the thread lock and the OS lock, so maxWait bounds the whole
        // wait.
        lock(endTime);

        try
        {
            //
            // Prepare to write the file
            //
            prepareForWrite(endTime);

            //
            // Write data to the file
            //
            m_FH.write(byteArray,0,nBytes);

            //
            // Truncate the file if needed
            //
            if (m_FH.length() > nBytes)
            {
                // Writing from offset 0 leaves old trailing bytes in place. For example, 40 bytes
                // written over a 100-byte file would keep bytes 40 to 99 without this cut.
                m_FH.setLength(nBytes);
            }

            //
            // Cache the data for the next read
            //
            m_cacheData = byteArray;
            // The caller's array is kept without a copy, so it must not be changed after the call.
            m_cacheSize = nBytes;

            if (s_logger.isDebugEnabled())
            {
                s_logger.debug("Wrote " + nBytes + " bytes to file: " + m_path);
            }

            success = true;
        }
        catch (IOException e) {
            throw new DataStoreException(
                "Failed to write data (" + nBytes + " bytes): " + m_path, e);
        }
        finally
        {
            // Only a successful write may keep the file open for waiters; after a failure the file
            // is closed.
            unlock(success);
        }
    }

    /**
     * Reads a file and returns its stored object
     *
     * @param   maxWait     Maximum time to wait for acquiring a lock
     */
    public Object readObject(int maxWait)
    throws DataStoreException
    {
        byte[]              byteArray;

        //
        // Read the bytes
        //
        byteArray = readBytes(maxWait);

        // null means the file is missing or empty.
        if (byteArray == null)
        {
            return null;
        }

        return deserializeObject(byteArray);
    }

    /**
     * Reads a file and returns its stored string
     *
     * @param   maxWait     Maximum time to wait for acquiring a lock
     */
    public String readString(int maxWait)
    throws DataStoreException
    {
        byte[]              byteArray;

        //
        // Read the bytes
        //
        byteArray = readBytes(maxWait);

        if (byteArray == null)
        {
            return null;
        }

        return new String(byteArray);
    }

    /**
     * Return the cached data. If the cached array is longer than the
     * cached size, then it is replaced with a new array of exactly the
     * cached size, so the next retrieval can return it directly.
     *
     * @return  Cache data as a byte array
     */
    private byte[] getCachedData()
    {
        // Precondition: m_cacheData is not null. A 512-byte buffer holding 300 bytes is copied
        // once to a 300-byte array, and later reads return that array directly.
        if (m_cacheSize == m_cacheData.length)
        {
            return m_cacheData;
        }

        byte[]      replaceData = new byte[m_cacheSize];

        System.arraycopy(m_cacheData,0,replaceData,0,m_cacheSize);

        m_cacheData = replaceData;

        return replaceData;
    }

    /**
     * Reads a file and returns its stored bytes
     *
     * @param   maxWait     Maximum time to wait for acquiring a lock
     */
    public byte[] readBytes(int maxWait)
    throws DataStoreException
    {
        int                 nBytes;
        long                endTime;
        boolean             success = false;
        byte[]              byteArray = null;

        //
        // Lock this proxy while reading
        //
        endTime = System.currentTimeMillis() + maxWait;

        lock(endTime);

        try
        {

            //
            // See if we have a cached copy
            //
            if (m_cacheData != null)
            {
                // A cache hit skips file I/O. The returned array is the cached one, so changing it
                // alters what later reads return.
                byteArray = getCachedData();
            }
            else
            {
                //
                // Prepare to read the file
                //
                prepareForRead(endTime);

                //
                // If there is no file to read, then assume the record doesn't exist
                //
                if (m_FH == null)
                {
                    byteArray = null;
                }
                else
                {
                    //
                    // Get number of bytes to read
                    //
                    nBytes = (int) m_FH.length();

                    // A zero-length file returns null and caches nothing, the same as a missing
                    // file.
                    if (nBytes > 0)
                    {
                        byteArray = new byte[nBytes];

                        //
                        // Read all bytes
                        //
                        m_FH.readFully(byteArray,0,nBytes);

                        //
                        // Cache the bytes read
                        //
                        m_cacheData = byteArray;
                        m_cacheSize = nBytes;
                    }

                    if (s_logger.isDebugEnabled())
                    {
                        s_logger.debug("Read " + nBytes + " bytes from file: " + m_path);
                    }
                }
            }

            success = true;
        }
        catch (IOException e) {
            throw new DataStoreException("Failed to read data: " + m_path, e);
        }
        finally
        {
            // success lets unlock keep the file open when another thread is waiting.
            unlock(success);
        }

        return byteArray;
    }

    /**
     * Reads a file and locks it. The contents of the file will not be
     * changed by other processes or threads until the proxy is unlocked.
     *
     * @param   maxWait     Maximum time to wait for acquiring a lock
     */
    public Object lockObject(int maxWait)
    throws DataStoreException
    {
        byte[]              byteArray;
        boolean             success = false;
        Object              obj = null;

        //
        // Lock the file while reading. The file is opened with a write
        // lock so that it can be updated later.
        //
        byteArray = lockBytes(maxWait);

        // The proxy stays locked even when null is returned, so the caller must still call
        // unlock().
        if (byteArray == null)
        {
            return null;
        }

        try {
            obj = deserializeObject(byteArray);
            success = true;
        }
        finally {
            // Only a failed decode releases the lock here. On success the lock stays held for
            // updateObject and unlock.
            if (! success)
            {
                unlock(success);
            }
        }

        return obj;
    }

    /**
     * Reads a file and locks it. The contents of the file will not be
     * changed by other processes or threads until the proxy is unlocked.
     *
     * @param   maxWait     Maximum time to wait for acquiring a lock
     */
    public String lockString(int maxWait)
    throws DataStoreException
    {
        byte[]              byteArray;
        boolean             success = false;
        String              str = null;

        //
        // Lock the file while reading. The file is opened with a write
        // lock so that it can be updated later.
        //
        byteArray = lockBytes(maxWait);

        if (byteArray == null)
        {
            return null;
        }

        try {
            str = new String(byteArray);
            success = true;
        }
        finally {
            if (! success)
            {
                unlock(success);
            }
        }

        return str;
    }

    /**
     * Reads a file and locks it. The contents of the file will not be
     * changed by other processes or threads until the proxy is unlocked.
     *
     * @param   maxWait     Maximum time to wait for acquiring a lock
     */
    public byte[] lockBytes(int maxWait)
    throws DataStoreException
    {
        int                 nBytes;
        long                endTime;
        boolean             success = false;
        byte[]              byteArray = null;

        //
        // Lock this proxy while reading and for the later update
        //
        endTime = System.currentTimeMillis() + maxWait;

        // The thread lock is kept after a successful return; it is released by unlock() or by a
        // failure below.
        lock(endTime);

        try
        {
            //
            // Prepare to write the file
            //
            prepareForWrite(endTime);

            //
            // See if we have a cached copy
            //
            if (m_cacheData != null)
            {
                // The cache survives only when the handle was already writable. A read-only handle
                // was closed in prepareForWrite, which cleared the cache.
                byteArray = getCachedData();
            }
            else
            {
                //
                // Get number of bytes to read
                //
                nBytes = (int) m_FH.length();

                // An empty file gives null, but the write lock is still held.
                if (nBytes > 0)
                {
                    byteArray = new byte[nBytes];

                    //
                    // Read all bytes
                    //
                    m_FH.readFully(byteArray,0,nBytes);

                    //
                    // Cache the bytes read
                    //
                    m_cacheData = byteArray;
                    m_cacheSize = nBytes;
                }

                if (s_logger.isDebugEnabled())
                {
                    s_logger.debug("Read " + nBytes + " bytes from file: " + m_path);
                }
            }

            success = true;
        }
        catch (IOException e)
        {
            throw new DataStoreException("Failed to load data: " + m_path, e);
        }
        finally
        {
            // Success leaves both the thread lock and the exclusive OS lock held.
            if (! success)
            {
                unlock(success);
            }
        }

        return byteArray;
    }

    /**
     * Updates an object that has been locked. If the object was not
     * previously locked, then an exception will be thrown. After this
     * method is called, the proxy will still be in the locked state.
     */
    public void updateObject(Object obj)
    throws DataStoreException
    {
        RBAOutputStream     out;

        //
        // Serialize the object
        //
        out = serializeObject(obj);
        updateBytes(out.getByteArray(),out.size());
    }

    /**
     * Updates for a locked object.
     *
     * @param   str     New string value
     */
    public void updateString(String str)
    throws DataStoreException
    {
        byte[]              bytes;

        //
        // Encode the string
        //
        bytes = str.getBytes();
        updateBytes(bytes,bytes.length);
    }

    /**
     * Updates a locked object.
     *
     * @param   byteArray   Bytes to be written
     * @param   nBytes      Number of bytes to write
     */
    public void updateBytes(byte[] byteArray, int nBytes)
    throws DataStoreException
    {

        // Requires an earlier lockBytes, lockObject or lockString. The proxy flag must be set and
        // the OS lock must be exclusive; a shared lock from a read is refused.
        if (! m_locked)
        {
            throw new DataStoreException("Proxy is not locked for update: " + m_path);
        }
        else if (m_lock == null || m_lock.isShared())
        {
            throw new DataStoreException("Missing OS lock for update: " + m_path);
        }
        else
        {
            //
            // Write data to the file
            //
            m_cacheData = null;

            // The cache was dropped just before, so a failed write leaves no stale copy. The proxy
            // stays locked either way.
            try
            {
                // Same whole-file replace as writeBytes: write from offset 0, then cut off any
                // longer tail.
                m_FH.seek(0L);

                m_FH.write(byteArray,0,nBytes);


                //
                // Truncate the file if needed
                //
                if (m_FH.length() > nBytes)
                {
                    m_FH.setLength(nBytes);
                }

                //
                // Cache the bytes written
                //
                m_cacheData = byteArray;
                m_cacheSize = nBytes;

            }
            catch (IOException e)
            {
                throw new DataStoreException(
                    "Failed to write data (" + nBytes + " bytes): " + m_path, e);
            }

            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Wrote " + nBytes + " bytes to file: " + m_path);
            }
        }
    }

    /**
     * Deletes an object from the data store
     */
    public void deleteObject()
    throws DataStoreException
    {
        // No thread or OS lock is taken, and a missing file is not an error; the result is only
        // logged.
        boolean                 status;

        //
        // Delete the file
        //
        status = (new File(m_path).delete());

        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Deleted file: " + m_path + " (" + status + ")");
        }
    }

    /**
     * Private class for serializing objects
     */
    private class RBAOutputStream extends ByteArrayOutputStream
    {
        /**
         * Construct with an initial buffered size
         */
        public RBAOutputStream(int nBytes)
        {
            super(nBytes);
        }

        /**
         * Return a reference to the byte array
         */
        public byte[] getByteArray()
        {
            // Returns the internal buffer itself, not a copy. Only the first size() bytes are
            // data.
            return buf;
        }
    }

}
