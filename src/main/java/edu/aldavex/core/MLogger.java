/*
 * Writes leveled log lines to either a servlet context log or a PrintStream, depending on the
 * constructor used. A message passes only if its level is at or below the current level and
 * logging is enabled; a new logger starts at debug level. When line splitting is on, long messages
 * are written in 1000-character pieces. Stream output is prefixed with a fixed-width timestamp.
 * The exception overload also logs the exception text and, at debug level, its stack trace.
 */
package edu.aldavex.core;

import java.io.PrintStream;
import java.io.Serializable;
import java.sql.Timestamp;

import javax.servlet.ServletContext;

public class MLogger implements Serializable
{
	/**
	 * Messages whose level is at or below this value are written.
	 */
	private int m_logLevel;
	private boolean m_loggingEnabled;
	private ServletContext m_servletContext;
	private PrintStream m_logWriter;
	private boolean m_splitLines;
	
	private static final int MAX_LINE_LENGTH = 1000;
	private static final String PAD_STRING = "                                ";
	
	public static final int NO_LOGGING = 0;
	public static final int MINOR_LOG_LEVEL = 1;
	public static final int MAJOR_LOG_LEVEL = 5;
	public static final int DEBUG_LEVEL = 9;
	
	public static final String NAME = "edu.drexel.KE.ESTI.ESTILogger";
	/**
	 * Timestamp.toString drops trailing zeros of the fraction and can run to nanoseconds, so the
	 * text is padded with spaces and then cut to this width.
	 */
	private static final int DATE_STRING_LENGTH = 26;
	
	public MLogger(ServletContext context)
	{
		setDebug();
		m_logWriter = null;
		m_servletContext = context;
		m_splitLines = false;
	}
	
	public MLogger(PrintStream out)
	{
		setDebug();
		m_servletContext = null;
		m_logWriter = out;
		m_splitLines = false;
	}
	
	/**
	 * With splitting on, a 2500-character message is written as 1000 and 1000 characters in the
	 * loop, then 500 afterwards; with splitting off it goes out as one line, and an empty message
	 * writes nothing.
	 */
	public synchronized void write(int level, String label, String msg)
	{
		if (level <= m_logLevel && m_loggingEnabled)
		{
			StringBuffer logText = new StringBuffer(msg);
			while (logText.length() > MAX_LINE_LENGTH && m_splitLines)
			{
				if (m_servletContext != null)
				{				
					m_servletContext.log(label + " " + logText.substring(0,MAX_LINE_LENGTH));
				}
				else
				{
					Timestamp timestamp = new Timestamp(System.currentTimeMillis());	
					StringBuffer paddedDate = new StringBuffer(timestamp.toString() + PAD_STRING);
					paddedDate.setLength(DATE_STRING_LENGTH);
					String output = new String(paddedDate);
					m_logWriter.println(output + " " + label + " " + logText.substring(0,MAX_LINE_LENGTH));
					m_logWriter.flush();
				}
				logText.delete(0,MAX_LINE_LENGTH);
			}
			if (logText.length() > 0)
			{
				if (m_servletContext != null)
				{				
					m_servletContext.log(label + " " + logText.toString());
				}
				else
				{
					Timestamp timestamp = new Timestamp(System.currentTimeMillis());
					StringBuffer paddedDate = new StringBuffer(timestamp.toString() + PAD_STRING);
					paddedDate.setLength(DATE_STRING_LENGTH);
					String output = new String(paddedDate);
					m_logWriter.println(output + " " + label + " " + logText.toString());
				}
			}
		}
	}
	
	/**
	 * The exception must be non-null, since its toString is called whenever the level passes.
	 */
	public synchronized void write(int level, String label, String msg, Exception exception)
	{
		this.write(level, label, msg);
		if (level <= m_logLevel && m_loggingEnabled)
		{
			this.write(level, label, "Exception = " + exception.toString());
			if (isDebug())
			{
				if (m_servletContext != null)
				{
					m_servletContext.log("Exception Stack trace : ",exception);
				}
				else
				{
					exception.printStackTrace(m_logWriter);
				}
			}
		}
	}	
	
	public void setSplitLines(boolean enabled)
	{
		m_splitLines = enabled;
	}
	
	/**
	 * Returns the current split flag.
	 */
	public boolean setSplitLines()
	{
		return m_splitLines;
	}
	
	public void setDebug()
	{
		m_logLevel = DEBUG_LEVEL;
		m_loggingEnabled = true;
	}
	
	public boolean isDebug()
	{
		return m_logLevel >= DEBUG_LEVEL;
	}
	
	/**
	 * Level 0 turns logging off; any other value turns it on and sets the threshold.
	 */
	public void setLogLevel(int level)
	{
		m_logLevel = level;
		m_loggingEnabled = (level != NO_LOGGING);
	}
	
	public int getLogLevel()
	{
		return m_logLevel;
	}
	
}
