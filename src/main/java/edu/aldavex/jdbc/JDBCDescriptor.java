package edu.aldavex.jdbc;

import java.util.Objects;

/**
 * Connection settings for one pool. When built with no arguments, the alias is "default" and every
 * other field is null.
 */
public class JDBCDescriptor
{
	private String m_poolName;

	private String m_driverClass;

	private String m_url;

	private String m_username;

	private String m_password;

	private String m_alias = "default";

	/**
	 * Constructor.
	 *  
	 */
	public JDBCDescriptor()
	{
		super();
	}

	/**
	 * Constructor. Set all instance variables.
	 * 
	 * @param driverClass
	 *            Java Class implementing the JDBC driver.
	 * @param url
	 *            JDBC Connect URL.
	 * @param username
	 *            User name.
	 * @param password
	 *            Password for user name.
	 * @param alias
	 *            The alias used to refer to a DataBase Connection Pool in
	 *            calling the getConnection method.
	 * 
	 * @throws Exception
	 */
	public JDBCDescriptor(
			String driverClass,
			String url,
			String username,
			String password,
			String alias) throws Exception
	{
		// Each setter validates its value. A descriptor built by this constructor never holds a
		// null or empty driver, URL, username or alias, or a null password.
		super();
		setDriverClass(driverClass);
		setUrl(url);
		setUsername(username);
		setPassword(password);
		setAlias(alias);
	}

	/**
	 * Sets pool name. This method is automatically called when the URL or
	 * username change.
	 *  
	 */
	private void createPoolName()
	{
		// the pool name is {url}.{username}
		m_poolName = m_url + "." + m_username;
	}

	/**
	 * Get a unique name for the connection pool.
	 * 
	 * @return Name of the connection pool.
	 */
	public String getPoolName() throws Exception
	{
		// Both are checked because the name is rebuilt after each setter alone. With one of them
		// still unset, the stored name would contain "null".
		if (m_url == null || m_url.length() == 0)
		{
			throw new Exception("URL cannot be null or empty string.");
		}
		if (m_username == null || m_username.length() == 0)
		{
			throw new Exception("User name cannot be null or empty string.");
		}
		return m_poolName;
	}

	/**
	 * Set the driver class.
	 * 
	 * @param driverClass
	 *            Driver class name.
	 * @throws Exception
	 */
	public void setDriverClass(String driverClass) throws Exception
	{
		if (driverClass == null || driverClass.length() == 0)
		{
			throw new Exception("Driver Class cannot be null or empty string.");
		}
		m_driverClass = driverClass;
	}

	/**
	 * Get the driver class name.
	 * 
	 * @return Driver class name.
	 */
	public String getDriverClass()
	{
		return m_driverClass;
	}

	/**
	 * Set the password.
	 * 
	 * @param pw
	 *            Password.
	 * @throws Exception
	 */
	public void setPassword(String pw) throws Exception
	{
		// An empty password is accepted; only null is rejected.
		if (pw == null)
		{
			throw new Exception("Password cannot be null.");
		}
		m_password = pw;
		createPoolName();
	}

	/**
	 * Get the password.
	 * 
	 * @return Password.
	 */
	public String getPassword()
	{
		return m_password;
	}

	/**
	 * Set the DB URL.
	 * 
	 * @param url
	 *            Database URL.
	 * @throws Exception
	 */
	public void setUrl(String url) throws Exception
	{
		if (url == null || url.length() == 0)
		{
			throw new Exception("Database URL cannot be null or empty string.");
		}
		m_url = url;
		createPoolName();
	}

	/**
	 * Get the DB URL.
	 * 
	 * @return Database URL.
	 */
	public String getUrl()
	{
		return m_url;
	}

	/**
	 * Set the user name.
	 * 
	 * @param userName
	 *            Name of the user.
	 * @throws Exception
	 */
	public void setUsername(String userName) throws Exception
	{
		if (userName == null || userName.length() == 0)
		{
			throw new Exception("User name cannot be null or empty string.");
		}
		m_username = userName;
		createPoolName();
	}

	/**
	 * Get the user name.
	 * 
	 * @return User name.
	 */
	public String getUsername()
	{
		return m_username;
	}

	/**
	 * Set the alias. This is used as a handle to the connection pool with the
	 * getConnection method. The name 'default' is recognised as the default
	 * connection pool.
	 * 
	 * @param alias
	 *            The connection pool alias.
	 * @throws Exception
	 */
	public void setAlias(String alias) throws Exception
	{
		if (alias == null || alias.length() == 0)
		{
			throw new Exception("Alias cannot be null or empty string.");
		}
		m_alias = alias;
	}

	/**
	 * Get the descriptor alias set be a pool.
	 * 
	 * @return Pool descriptor alias.
	 */
	public String getAlias()
	{
		return m_alias;
	}
	
	/**
	 * True only if all five fields are equal. Null or any other type gives false.
	 */
	public boolean identical(Object desc)
	{
	  if (desc == null) return false;
	  if (!(desc instanceof JDBCDescriptor)) return false;


	  JDBCDescriptor d = (JDBCDescriptor)desc;

	  // Compare aliases
	  if ( !d.getAlias().equals(getAlias()) )
	  {
	    return false;
	  }

	  // compare URL
	  if ( ! Objects.equals(d.getUrl(), getUrl()) )
	  {
	    return false;
	  }

	  // compare userName
	  if ( ! Objects.equals(d.getUsername(), getUsername()) )
	  {
	    return false;
	  }
	  
	  // compare password
	  if ( ! Objects.equals(d.getPassword(), getPassword()) )
	  {
	    return false;
	  }
	  
	  // compare driverClass
	  if ( ! Objects.equals(d.getDriverClass(), getDriverClass()) )
	  {
	    return false;
	  }

	  return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("\n");
		buf.append("DriverClass = " + m_driverClass + "\n");
		buf.append("URL = " + m_url + "\n");
		buf.append("UserName = " + m_username + "\n");
		// the password is masked so it does not end up in logs
		buf.append("Password = " + (m_password == null ? null : "********") + "\n");
		buf.append("Alias = " + m_alias + "\n");

		return buf.toString();
	}
}
