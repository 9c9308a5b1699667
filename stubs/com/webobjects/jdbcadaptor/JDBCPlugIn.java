// Stands in for WebObjects' JDBCPlugIn: gives the schema synchronization factory.
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.synchronization.EOSchemaSynchronizationFactory;

public class JDBCPlugIn
{
	public EOSchemaSynchronizationFactory createSynchronizationFactory()
	{
		return new EOSchemaSynchronizationFactory();
	}
}
