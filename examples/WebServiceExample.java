import com.webobjects.appserver.WOWebServiceRegistrar;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

//Does the host's part, as the WebObjects application server would: it creates Application when it launches,
//then calls an operation of the web service EOServerWebServices with a request document, as a SOAP call would.
//Usage: WebServiceExample getSQLService|executeSQLService <request file>
public class WebServiceExample
{
	public static void main(String[] args) throws Exception
	{
		new Application();
		Class service = WOWebServiceRegistrar.registeredWebService("EOServerWebServices");
		Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[1]));
		Object result = service.getMethod(args[0], Document.class).invoke(service.getConstructor().newInstance(), request);
		if (result!=null)
			System.out.println(result);
	}
}
