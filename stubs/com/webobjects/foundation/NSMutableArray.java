// Stands in for WebObjects' NSMutableArray: only the members that EOServer and the other stand-ins call.
package com.webobjects.foundation;

public class NSMutableArray extends NSArray
{
	public void addObject(Object object)
	{
		m_objects.add(object);
	}

	public void addObjectsFromArray(NSArray array)
	{
		m_objects.addAll(array.m_objects);
	}
}
