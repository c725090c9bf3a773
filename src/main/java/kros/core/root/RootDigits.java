/*
 * Holds one eagerly created, process-wide instance whose thread-safe map from network address to
 * string callers read and change directly.
 */
package kros.core.root;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RootDigits {
    
    private static final RootDigits instance = new RootDigits();
    private final Map<InetAddress, String> digits = new ConcurrentHashMap<>();
    
    public static RootDigits getInstance() { return instance; } 
    public Map<InetAddress, String> getDigits() { return digits; }
    
}
