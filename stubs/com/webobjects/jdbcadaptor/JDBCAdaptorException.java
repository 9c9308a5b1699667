// Stands in for WebObjects' JDBCAdaptorException: carries the database's message.
package com.webobjects.jdbcadaptor;

import java.sql.SQLException;

public class JDBCAdaptorException extends RuntimeException
{
	public JDBCAdaptorException(SQLException e)
	{
		super(e.getMessage(), e);
	}
}
