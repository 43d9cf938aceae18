package example;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

import zaldenor.stub.XGate;

/**
 * Runs the example web application (examples/webapp) in Jetty on 127.0.0.1, from the repository root.
 * main() also starts the xgate stand-in on 127.0.0.1:9001 with the session of stubs/java/sessions.txt.
 * The library's classes (target/classes) are on the class path, as a jar would be in WEB-INF/lib.
 */
public class ExampleServer
{
	public static Server start(int port) throws Exception
	{
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		// JSP: the annotation configuration runs Jasper's initializer
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
			AnnotationConfiguration.class.getName());
		WebAppContext app = new WebAppContext("examples/webapp", "/");
		// Jasper finds the library's TLD (META-INF/zaldenor.tld) in target/classes
		app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/target/classes/?");
		app.setTempDirectory(new File("target/jetty"));
		server.setHandler(app);
		server.start();
		return server;
	}

	public static int port(Server server)
	{
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static void main(String[] args) throws Exception
	{
		XGate xgate = new XGate(9001, new File("stubs/java/sessions.txt"));
		xgate.start();
		Server server = start(8080);
		String sid = XGate.readSessions(new File("stubs/java/sessions.txt")).keySet().iterator().next();
		System.out.println("Example on http://127.0.0.1:" + port(server) + "/ with xgate on 127.0.0.1:" + xgate.getPort()
			+ "; try: curl 'http://127.0.0.1:" + port(server) + "/secure.jsp?q=" + sid + "'");
		server.join();
	}
}
