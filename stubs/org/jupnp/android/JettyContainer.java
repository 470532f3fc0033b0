/*
 * Part of the stand-in for cling's Android module: the servlet container (Jetty) of one UPnP service's HTTP
 * side. jupnp 2.7.1's JettyServletContainer is one per JVM and opens no connector, so nothing could reach
 * the app's descriptors, actions or event callbacks; each service gets its own Jetty with a real connector.
 */
package org.jupnp.android;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.transport.spi.ServletContainerAdapter;

public class JettyContainer implements ServletContainerAdapter {

    private final Server server = new Server();

    @Override
    public void setExecutorService(ExecutorService executorService) {
    }

    @Override
    public int addConnector(String host, int port) throws IOException {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        return connector.getLocalPort();
    }

    @Override
    public void registerServlet(String contextPath, Servlet servlet) {
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath(contextPath);
        handler.addServlet(new ServletHolder(servlet), "/*");
        server.setHandler(handler);
    }

    @Override
    public void startIfNotRunning() {
        try {
            if (!server.isStarted()) {
                server.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void stopIfRunning() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
