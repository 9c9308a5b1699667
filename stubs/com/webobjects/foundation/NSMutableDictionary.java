// Stands in for WebObjects' NSMutableDictionary: only the members that EOServer and the other stand-ins call.
package com.webobjects.foundation;

public class NSMutableDictionary extends NSDictionary
{
	public void setObjectForKey(Object object, Object key)
	{
		m_objects.put(key, object);
	}

	public void removeObjectForKey(Object key)
	{
		m_objects.remove(key);
	}
}
