// Stands in for WebObjects' EOAdaptorChannel: a JDBC connection of the adaptor, on which SQL statements run.
package com.webobjects.eoaccess;

import com.webobjects.jdbcadaptor.JDBCAdaptor;
import com.webobjects.jdbcadaptor.JDBCAdaptorException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Unlike WebObjects' abstract EOAdaptorChannel, this stub runs statements itself over one JDBC
 * connection.
 */
public class EOAdaptorChannel
{
	protected EOAdaptor m_adaptor;
	protected Connection m_connection;

	public EOAdaptorChannel(EOAdaptor adaptor)
	{
		m_adaptor = adaptor;
	}

	public boolean isOpen()
	{
		return m_connection!=null;
	}

	public void openChannel()
	{
		m_connection = ((JDBCAdaptor)m_adaptor).connection();
	}

	public void evaluateExpression(EOSQLExpression expression)
	{
		try (Statement statement = m_connection.createStatement())
		{
			statement.execute(expression.statement());
		}
		catch (SQLException e)
		{
			throw new JDBCAdaptorException(e);
		}
	}
}
