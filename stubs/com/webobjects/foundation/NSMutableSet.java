// Stands in for WebObjects' NSMutableSet: only the members that EOServer calls.
// It keeps the order in which objects were added, so that generated SQL comes out in a stable order.
package com.webobjects.foundation;

import java.util.LinkedHashSet;

public class NSMutableSet
{
	protected final LinkedHashSet<Object> m_objects = new LinkedHashSet<Object>();

	public void addObjectsFromArray(NSArray array)
	{
		m_objects.addAll(array.m_objects);
	}

	public NSArray allObjects()
	{
		NSMutableArray objects = new NSMutableArray();
		for (Object object : m_objects)
			objects.addObject(object);
		return objects;
	}
}
