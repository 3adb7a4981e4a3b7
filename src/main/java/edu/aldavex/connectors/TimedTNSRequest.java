/*
 * Sends a text request over a TCP socket and waits, with a time limit, for the reply. sendReceive
 * clears the last result and starts a daemon reader thread. That thread connects, writes the
 * request followed by a NUL character, and gathers the reply until a chunk ends in NUL, the stream
 * ends, or a size limit is passed. The calling thread polls the reader and gives up with a timeout
 * exception once one stage runs past the wait. The outcome is kept in m_document or m_exception,
 * and getDocument returns or rethrows it.
 */
package edu.aldavex.connectors;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class TimedTNSRequest extends AbstractDataConnection 
{	
	private int m_maxContentLength;
	private Exception m_exception;
	private String m_host;
	private int m_port;
	private String m_document;
	private long   m_maxWait;
	
	public TimedTNSRequest(long maxWait, int maxContentLength, String host, int port)
	{
		// The wait is given in seconds and held in milliseconds, e.g. 30 becomes 30000; the reader
		// thread also uses it for its socket read timeout.
		m_maxWait = maxWait * 1000;
		m_maxContentLength = maxContentLength;
		m_host = host;
		m_port = port;
	}
	
	public static AbstractDataConnection factory(long wait, int maxLength, String host, int port)
	{
		return new TimedTNSRequest(wait,maxLength,host,port);
	}
	
	@Override
	public boolean sendReceive(String fairQueryMessage)
	{	
		TNSReaderThread readerThread = null;
		try
		{			
			// Clears the previous call's document and exception, so a failure from an earlier call
			// cannot surface through getDocument.
			close();
			readerThread = new TNSReaderThread(m_host,m_port,fairQueryMessage,m_maxContentLength);
			// Daemon, so a reader blocked on the socket does not keep the JVM running.
			readerThread.setDaemon(true); 
			readerThread.start();			
	   	    while (readerThread.isAlive())
	   	    {
	   	    	// isStalled also marks the reader as dropped, so its next startRead fails and its
	   	    	// read loop ends.
	   	    	if (readerThread.isStalled(m_maxWait))
	   	    	{	   	    	
	   	    		m_exception = new Exception("Request did not complete by timeout.");
	   	    		return false;	   	    		
	   	    	}	   	    	
	   	    	// Waits a fifth of the limit per pass, e.g. 10000 ms gives 2000 ms joins, so a
	   	    	// timeout can be noticed up to one join late.
	   	    	readerThread.join(m_maxWait / 5);
	   	    }
		}
		catch (Exception e)
		{
			m_exception = e;
			return false;
		}		
   	    
	   	try
		{
	   		// The reader's getDocument rethrows any exception it recorded, and that becomes this
	   		// call's failure.
	   		m_document = readerThread.getDocument();
		}
		catch (Exception e)
		{
			m_exception = e;
			return false;
		}
	   	return true;	   	
	}
	
	private void close()
	{
		m_document = null;
		m_exception = null;
	}
	
	@Override
	public Exception getException()
	{
		return m_exception;
	}
	
	@Override
	public String getDocument() throws Exception
	{
		// A failed sendReceive leaves m_exception set, so this throws it instead of returning a
		// document.
		if (m_exception == null)
			return m_document;
		throw m_exception;
	}
	
	private class TNSReaderThread extends Thread
	{
		private boolean         m_dropped;
		/**
		 * Time of the latest startRead; 0 means reading has not started or has finished, which
		 * isStalled treats as not stalled.
		 */
		private long            m_readStartTime;
		private int             m_maxContentLength;
		private Exception     	m_exception;
		private String 		    m_document;
		private String			m_content;
		private String          m_host;
		private int             m_port;	
		
		/**
		 * Appended to the request and expected as the last character of the reply.
		 */
		private static final char END_OF_MESSAGE = '\0';
		
		public TNSReaderThread(String host, int port, String content, int maxLength)
		{
			m_host = host;
			m_port = port;
			m_content = content;
			m_maxContentLength = maxLength;
			m_document = null;
			m_exception = null;
		}
		
		public String getDocument() throws Exception
		{
			if (m_exception == null)
				return m_document;
			throw m_exception;
		}
		
		/**
		 * Synchronized with startRead so that a drop and a clock restart cannot interleave.
		 */
		public synchronized boolean isStalled(long maxReadTime)
		{			
			if (m_readStartTime == 0)
			{
				return false;
			}
			else if ((System.currentTimeMillis() - m_readStartTime) > maxReadTime)
			{
				m_dropped = true; // once dropped always dropped
				return true;
			}
			else
			{
				return false;
			}
		}
		
		/**
		 * Restarts the stall clock before each stage, so the limit applies to each read rather
		 * than to the whole exchange; it returns false once dropped.
		 */
		private synchronized boolean startRead()
		{
			if (m_dropped)
			{
				return false;
			}
			m_readStartTime = System.currentTimeMillis();
			return true;
		}
		
		@Override
		public void run()
		{
			try
			{
				// This first call makes connecting and sending count against the limit.
				startRead();
				Socket tnsSocket = new Socket(m_host,m_port);
				// A read that outlasts twice the timeout fails, so the thread and socket are
				// released after sendReceive has reported the timeout.
				tnsSocket.setSoTimeout((int) (2 * m_maxWait));
				OutputStream tnsOutputStream = tnsSocket.getOutputStream();
				// The writer and reader use the platform default charset.
				PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(tnsOutputStream));
				printWriter.print(m_content + END_OF_MESSAGE);
				printWriter.flush();
				InputStream tnsInputStream = tnsSocket.getInputStream();									
				BufferedReader bufferedInputReader = new BufferedReader(new InputStreamReader(tnsInputStream));				
				try
				{
					StringBuffer input = new StringBuffer();
					char[] chars = new char[4096];
					boolean completed = false;
					int maxBytesLeft = m_maxContentLength;
					int count = 0;
					// The loop continues only while no terminator has been seen, the reader is not
					// dropped, and read returned more than zero characters; -1 at end of stream
					// stops it.
					while (!(completed || !(startRead()) || (count = bufferedInputReader.read(chars,0,chars.length)) <= 0))
					{
						if (count > 0)
						{
							input.append(chars,0,count);
							maxBytesLeft -= count;
							
							// The terminator is recognized only as the last character of the text
							// gathered so far, and it is removed before storing.
							if (input.charAt(input.length() - 1) == END_OF_MESSAGE)
							{
								completed = true;
								input.deleteCharAt(input.length() - 1);
								maxBytesLeft = 0;        							
							}
							// With a limit of 100, 101 characters give 100 >= 100 and fail, while
							// 100 characters pass.
							if(input.length() - 1 >= m_maxContentLength)
							{        						
								throw new Exception("Receive exceeded maximum allowed bytes.");
							}
						}
						else
						{
							maxBytesLeft = 0;
						}
					}
					
					// Stores whatever was gathered, and zeroes the clock so that later isStalled
					// calls report false.
					m_document = input.toString();
					m_readStartTime = 0;
				}
				catch (Exception e)
				{
					m_exception = e;
				}
				finally
				{
					// Runs after both success and failure and closes the writer, the reader and
					// the socket.
					printWriter.close();
					bufferedInputReader.close();					
					tnsSocket.close();
				}
			}
			catch (Exception e)
			{
				// Failures while connecting or writing are recorded here, and getDocument rethrows
				// them.
				m_exception = e;
			}
		}		
	}
}
