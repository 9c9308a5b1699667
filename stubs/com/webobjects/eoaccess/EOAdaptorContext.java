// Stands in for WebObjects' EOAdaptorContext: makes the channels of its adaptor.
package com.webobjects.eoaccess;

public class EOAdaptorContext
{
	protected EOAdaptor m_adaptor;

	public EOAdaptorContext(EOAdaptor adaptor)
	{
		m_adaptor = adaptor;
	}

	public EOAdaptorChannel createAdaptorChannel()
	{
		return new EOAdaptorChannel(m_adaptor);
	}
}
