// Stands in for WebObjects' EORelationship: a relationship of an entity's Name.plist (name, destination,
// isToMany = Y for a to-many one, joins of sourceAttribute and destinationAttribute).
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

public class EORelationship
{
	protected NSDictionary m_plist;
	protected EOEntity m_entity;

	public EORelationship(NSDictionary plist, EOEntity entity)
	{
		m_plist = plist;
		m_entity = entity;
	}

	public String name()
	{
		return (String)m_plist.objectForKey("name");
	}

	public EOEntity entity()
	{
		return m_entity;
	}

	public EOEntity destinationEntity()
	{
		return m_entity.model().entityNamed((String)m_plist.objectForKey("destination"));
	}

	public boolean isToMany()
	{
		return "Y".equals(m_plist.objectForKey("isToMany"));
	}

	public NSArray joins()
	{
		return (NSArray)m_plist.objectForKey("joins");
	}
}
