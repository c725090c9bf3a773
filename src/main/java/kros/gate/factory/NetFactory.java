/*
 * Eagerly created singleton that holds the TCP and UDP listeners, each keyed by an integer, and
 * the sets of TCP and UDP threads. Every getter returns the live concurrent collection, so other
 * classes add and remove entries directly and may do so from different threads.
 */
package kros.gate.factory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kros.gate.network.TCPListener;
import kros.gate.network.TCPThread;
import kros.gate.network.UDPListener;
import kros.gate.network.UDPThread;

/**
 * Network factory.
 *
 */
public class NetFactory {

    private static NetFactory instance = new NetFactory();

    public static NetFactory getInstance() {
        return instance;
    }

    private final Map<Integer, TCPListener> tcpListeners;
    private final Map<Integer, UDPListener> udpListeners;

    /**
     * Copy-on-write sets: iteration sees a snapshot and never fails on concurrent change, while
     * each add or remove copies the set.
     */
    private final Set<TCPThread> tcpThreads;
    private final Set<UDPThread> udpThreads;

    public NetFactory() {
        tcpListeners = new ConcurrentHashMap<>();
        udpListeners = new ConcurrentHashMap<>();
        tcpThreads = new CopyOnWriteArraySet<>();
        udpThreads = new CopyOnWriteArraySet<>();
    }

    public Map<Integer, TCPListener> getTcpListeners() {
        return tcpListeners;
    }

    public Map<Integer, UDPListener> getUdpListeners() {
        return udpListeners;
    }

    public Set<TCPThread> getTcpThreads() {
        return tcpThreads;
    }

    public Set<UDPThread> getUdpThreads() {
        return udpThreads;
    }
}
