// Stands in for WebObjects' NSArray: only the members that EOServer and the other stand-ins call.
// Unlike Apple's, it holds null entries, since EOServer puts the entity of an unknown name into an entity group.
package com.webobjects.foundation;

import java.util.ArrayList;

public class NSArray
{
	protected final ArrayList<Object> m_objects = new ArrayList<Object>();

	public int count()
	{
		return m_objects.size();
	}

	public Object objectAtIndex(int index)
	{
		return m_objects.get(index);
	}
}
