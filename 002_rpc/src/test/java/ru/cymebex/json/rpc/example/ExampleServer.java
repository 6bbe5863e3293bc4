package ru.cymebex.json.rpc.example;

import java.util.logging.Level;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import ru.cymebex.json.rpc.Servlet.JSONRPCServlet;
import ru.cymebex.utils.logging.SystemLogger;

/**
 * Hosts JSONRPCServlet in embedded Jetty 11 at /jsonrpc/ with ExampleService registered. The port
 * comes from the system property "port" (8080).
 */
public class ExampleServer
{
    public static Server start(int port, JSONRPCServlet servlet) throws Exception
    {
        servlet.addAnnotatedClass(ExampleService.class);
        servlet.addTargetInstance(ExampleService.class, new ExampleService("example"));
        servlet.getErrorHandler().subscribe(info -> SystemLogger.warning("Request failed: " + info.getError(), "JSONRPC"));
        servlet.generateJRPCApiFile();

        // Sessions are on, since the servlet opens one for every call.
        var context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(servlet), JSONRPCServlet.CONTEXT_PATH);
        var server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        SystemLogger.initializeLogging(Level.INFO, null);
        var server = start(Integer.getInteger("port", 8080), new JSONRPCServlet());
        SystemLogger.message("Listening on " + server.getURI(), "JSONRPC");
        server.join();
    }
}
