package com.elverel.tabsvc;

import com.elverel.service.thrift.linux.LinuxDomainSocketServerTransport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;

/**
 * Stand-in for the tabsvc service-manager daemon, which these machines don't have: a plain Thrift
 * {@link TabSvcService} server on a Linux domain socket. It starts and stops nothing; it keeps each service
 * directory's installed and enabled state, reports it from getServicesStatus, and records the requests it got.
 * Run: {@code TabSvcStandIn <socket>}, the socket being the tabsvc request name, e.g. {@code /tmp/tabsvc-in_<clusterId>}.
 */
public class TabSvcStandIn implements TabSvcService.Iface
{
    private final Map<String, TabSvcServiceStatus> m_statuses = new HashMap<>();
    private final List<String> m_requests = new ArrayList<>();

    public static void main(String[] args) throws Exception
    {
        new TabSvcStandIn().serve(args[0]);
    }

    /**
     * Serves on the socket in a thread of its own; returns once the socket listens.
     */
    public TServer serve(String socketPath) throws InterruptedException
    {
        TServer server = new TSimpleServer(new TServer.Args(LinuxDomainSocketServerTransport.newInstance(socketPath))
                .processor(new TabSvcService.Processor<>(this)));
        new Thread(server::serve, "tabsvc-stand-in").start();
        while (!server.isServing())
        {
            Thread.sleep(10);
        }
        return server;
    }

    public synchronized List<String> getRequests()
    {
        return new ArrayList<>(m_requests);
    }

    @Override
    public synchronized void installService(String serviceDirectory)
    {
        m_requests.add("installService " + serviceDirectory);
        m_statuses.put(serviceDirectory, new TabSvcServiceStatus().setInstalled(true).setEnabled(false));
    }

    @Override
    public synchronized void uninstallService(String serviceDirectory)
    {
        m_requests.add("uninstallService " + serviceDirectory);
        m_statuses.remove(serviceDirectory);
    }

    @Override
    public synchronized void enableService(String serviceDirectory)
    {
        m_requests.add("enableService " + serviceDirectory);
        m_statuses.get(serviceDirectory).setEnabled(true);
    }

    @Override
    public synchronized void disableService(String serviceDirectory)
    {
        m_requests.add("disableService " + serviceDirectory);
        m_statuses.get(serviceDirectory).setEnabled(false);
    }

    @Override
    public synchronized void restartService(String serviceDirectory)
    {
        m_requests.add("restartService " + serviceDirectory);
    }

    @Override
    public synchronized Map<String, TabSvcServiceStatus> getServicesStatus()
    {
        return new HashMap<>(m_statuses);
    }
}
