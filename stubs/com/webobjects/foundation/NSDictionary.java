// Stands in for WebObjects' NSDictionary: only the members that EOServer and the other stand-ins call.
// EOServer fills dictionaries through NSDictionary-typed variables, so takeValueForKey sets the value here.
package com.webobjects.foundation;

import java.util.LinkedHashMap;

public class NSDictionary
{
	protected final LinkedHashMap<Object, Object> m_objects = new LinkedHashMap<Object, Object>();

	public Object objectForKey(Object key)
	{
		return m_objects.get(key);
	}

	public Object valueForKey(String key)
	{
		return m_objects.get(key);
	}

	public void takeValueForKey(Object value, String key)
	{
		m_objects.put(key, value);
	}

	public NSArray allKeys()
	{
		NSMutableArray keys = new NSMutableArray();
		for (Object key : m_objects.keySet())
			keys.addObject(key);
		return keys;
	}
}
