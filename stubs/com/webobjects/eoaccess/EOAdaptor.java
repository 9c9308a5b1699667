// Stands in for WebObjects' EOAdaptor: the adaptor named by a model's adaptorName, over its connection dictionary.
// Only the JDBC adaptor is here.
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSDictionary;
import com.webobjects.jdbcadaptor.JDBCAdaptor;

public abstract class EOAdaptor
{
	protected NSDictionary m_connectionDictionary;

	protected EOAdaptor(NSDictionary connectionDictionary)
	{
		m_connectionDictionary = connectionDictionary;
	}

	public static EOAdaptor adaptorWithModel(EOModel model)
	{
		if (!"JDBC".equals(model.adaptorName()))
			throw new IllegalArgumentException("No adaptor named " + model.adaptorName() + " for the model " + model);
		return new JDBCAdaptor(model.connectionDictionary());
	}

	public NSDictionary connectionDictionary()
	{
		return m_connectionDictionary;
	}

	// EOF would ask the user for an administrator's login here; none is given in this stand-in.
	public NSDictionary administrativeConnectionDictionaryForAdaptor(EOAdaptor adaptor)
	{
		return null;
	}

	public EOAdaptorContext createAdaptorContext()
	{
		return new EOAdaptorContext(this);
	}

	public abstract void assertConnectionDictionaryIsValid();
}
