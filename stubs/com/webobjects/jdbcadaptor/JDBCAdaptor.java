// Stands in for WebObjects' JDBCAdaptor: connects with java.sql.DriverManager through the connection
// dictionary's URL, username and password.
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.foundation.NSDictionary;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JDBCAdaptor extends EOAdaptor
{
	public JDBCAdaptor(NSDictionary connectionDictionary)
	{
		super(connectionDictionary);
	}

	/**
	 * Always a new generic JDBCPlugIn in this stub; WebObjects picks the plugin from the
	 * connection dictionary or its URL.
	 */
	public JDBCPlugIn plugIn()
	{
		return new JDBCPlugIn();
	}

	public Connection connection()
	{
		try
		{
			return DriverManager.getConnection((String)m_connectionDictionary.objectForKey("URL"), (String)m_connectionDictionary.objectForKey("username"), (String)m_connectionDictionary.objectForKey("password"));
		}
		catch (SQLException e)
		{
			throw new JDBCAdaptorException(e);
		}
	}

	public void assertConnectionDictionaryIsValid()
	{
		try
		{
			connection().close();
		}
		catch (SQLException e)
		{
			throw new JDBCAdaptorException(e);
		}
	}
}
