// Stands in for WebObjects' EOSQLExpression: one SQL statement.
package com.webobjects.eoaccess;

public class EOSQLExpression
{
	protected String m_statement;

	public EOSQLExpression(String statement)
	{
		m_statement = statement;
	}

	public String statement()
	{
		return m_statement;
	}
}
