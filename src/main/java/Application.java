/*
 * Launches an EOServer loop from main rather than running the WebObjects application, while the
 * application constructor registers EOServer's class as a web service.
 */
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOWebServiceRegistrar;

import java.io.IOException;

public class Application extends WOApplication {

	public static void main(String[] argv) {
        System.out.println("Info: Launching EOServer ...");
		try {
			EOServer serv = new EOServer();
			// An IOException from creating or running the server only prints its stack trace,
			// after which main returns.
			serv.runLoop();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	public Application() {
		System.out.println("Welcome to " + this.name() + "!");
		WOWebServiceRegistrar.registerWebService("EOServerWebServices", EOServer.class, true);
	}
}
