/*
 * Keeps settings in a Properties table as text, while an optional mirror map holds the same keys
 * with their original typed values. The typed get overloads read the table first and parse its
 * text, then fall back to the mirror, and otherwise store the given default and return it. The put
 * that takes a String key turns a value into text and writes both stores. It tells the monitor to
 * save only when the stored text changes. keys yields every key in sorted string order.
 */
package kros.common.toolbox;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;

@SuppressWarnings("unchecked")
public class SortedProperties extends Properties {
    
    /**
     * Optional; when null, changes are made but no save signal is sent.
     */
    private SaveSettingsMonitor monitor = null;
    /**
     * Optional caller-owned map that is written and removed alongside this table, so it shares
     * state with its owner.
     */
    private Map<String, Object> mirror = null;

    public SortedProperties(Map<String, Object> mirror, SaveSettingsMonitor monitor) {
        this.mirror = mirror;
        this.monitor = monitor;
        // Seeds the table with the mirror's entries when a mirror is given.
        if(mirror!=null) putAll(mirror);
    }
    
    @Override
    @SuppressWarnings("UseOfObsoleteCollectionType")
    public synchronized Enumeration keys() {
        Enumeration keysEnum = super.keys();
        // A TreeSet of toString forms sorts keys naturally, so "a10" comes before "a2", and two
        // keys with equal text collapse into one.
        SortedSet keyList = new TreeSet<>();
        while (keysEnum.hasMoreElements()) {
            keyList.add(keysEnum.nextElement().toString());
        }
        return Collections.enumeration(keyList);
    }
        
    @Override
    public Object remove(Object key) {
        Object o = super.remove(key);
        if(mirror!=null) mirror.remove(key);
        return o;
    }
    
    @Override
    public Object put(Object key, Object val) {
        
        Object o = null;
        
        // Every value reaches the mirror under the key's text, but only the types listed below
        // reach the table. A null key here throws NullPointerException when a mirror exists.
        if(mirror!=null) o = mirror.put(key.toString(), val);
            
        if (val instanceof String || val instanceof Integer || val instanceof Long || val instanceof Double || val instanceof Boolean
                || val instanceof InetAddress || val instanceof Date || val instanceof int[]) {
            o = super.put(key, val);
        }
        // Returns the table's previous value when the value was stored there, otherwise the
        // mirror's previous value.
        return o;
        
    }
    
    /**
     * Calls with a String key resolve to this overload, including boxed primitives such as
     * put("n", 5), because it is more specific than put(Object, Object).
     */
    public void put(String key, Object val) {
        
        Object x = super.get(key);
                        
        String v = "";
        
        if (val == null) {
            return;
        } else if (val.getClass().isArray()) {
            
            // Joins elements with commas, so {"a","b"} becomes "a,b". An array of any other type
            // leaves v empty.
            if (val instanceof String[]) {
                for(String vv:(String[])val) {
                    if(v.length()>0) v += ",";
                    v += vv;
                }
            } else if(val instanceof int[]) { 
                // Boxes the ints into a list for Interval.collapseInterval and stores the text it
                // returns.
                v = Interval.collapseInterval(new ArrayList<Integer>() {{ for(int i: (int[])val) add(i); }});
            }
                
        } else if (val instanceof Date) {
            // Formats in the JVM default time zone, the same form that get(String, Date) parses
            // back.
            v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(val);
        } else {
            v = val.toString();
        }
        
        // Comparing new text with the current table value means that re-putting true over a stored
        // "true" neither writes nor signals.
        if(!v.equals(x)) {
        
            super.put(key, v);
            if(mirror!=null) mirror.put(key, val);
            
            if(monitor!=null) monitor.saveSettingsSignal();

        }
    }
    
    public Object get(String key) {
        // Prefers the mirror's typed value over the table's text.
        if(mirror!=null && mirror.containsKey(key)) return mirror.get(key);
        else return super.get(key);
    }
    
    public String get(String key, String def) {
                
        // Properties.getProperty returns null for a value that is not a String, so the table
        // branch needs a String value other than the literal text "null".
        if(super.containsKey(key) && super.getProperty(key)!=null && !"null".equals(super.getProperty(key))) {
            
            return super.getProperty(key);
            
        } else if(mirror!=null && mirror.containsKey(key)) {
            
            // The mirror branch casts, so a non-String mirror value throws ClassCastException.
            return (String) mirror.get(key);
            
        } else {
            
            // Stores the default as text through put(String, Object), which also signals the
            // monitor, so the next read finds it.
            put(key, def);
            return def;
            
        }
    }
    
    public int get(String key, int def) {
        
        // Text such as "42" parses to 42, and non-numeric text throws NumberFormatException.
        if(super.containsKey(key) && super.getProperty(key)!=null && !"null".equals(super.getProperty(key))) {
            
            if(super.get(key) instanceof Integer) return (int) super.get(key);
            else return Integer.parseInt(super.get(key).toString());
            
        } else if(mirror!=null && mirror.containsKey(key)) {
            
            return (int) mirror.get(key);
            
        } else {
            
            put(key, def);
            return def;
            
        }
        
    }
    
    public long get(String key, long def) {
        
        if(super.containsKey(key) && super.getProperty(key)!=null && !"null".equals(super.getProperty(key))) {
            
            if(super.get(key) instanceof Long) return (long) super.get(key);            
            return Long.parseLong(super.get(key).toString());
            
        } else if(mirror!=null && mirror.containsKey(key)) {
            
            return (long) mirror.get(key);
            
        } else {
            
            put(key, def);
            return def;
            
        }
        
    }
    
    public double get(String key, double def) {
        
        if(super.containsKey(key) && super.getProperty(key)!=null && !"null".equals(super.getProperty(key))) {
            
            if(super.get(key) instanceof Double) return (double) super.get(key);            
            else return Double.parseDouble(super.get(key).toString());
            
        } else if(mirror!=null && mirror.containsKey(key)) {
            
            return (double) mirror.get(key);
            
        } else {
            
            put(key, def);
            return def;
            
        }
        
    }
    
    public boolean get(String key, boolean def) {
        
        if(super.containsKey(key) && super.getProperty(key)!=null && !"null".equals(super.getProperty(key))) {
            
            // Only the exact lowercase text "true" yields true; "TRUE" or "yes" yields false.
            if(super.get(key) instanceof Boolean) return (boolean) super.get(key);
            else return super.get(key).equals("true");
            
        } else if(mirror!=null && mirror.containsKey(key)) {
            
            return (boolean) mirror.get(key);
        
        } else {
        
            put(key, def);
            return def;
            
        }
        
    }
    
    public InetAddress get(String key, InetAddress def) {
        
        if(super.containsKey(key) && super.getProperty(key)!=null && !"null".equals(super.getProperty(key))) {
            
            if(super.get(key) instanceof InetAddress) {
                
                return (InetAddress) super.get(key);
            
            } else {

                try {

                    // stored text may look like "host/address"; the last part is used
                    String[] parts = super.get(key).toString().split("/");

                    // InetAddress.getByName may do a name lookup; when it fails, the method
                    // returns null instead of the default.
                    return InetAddress.getByName(parts[parts.length-1]);

                } catch (UnknownHostException ex) {

                    return null;

                }
            
            }
            
        } else if(mirror!=null && mirror.containsKey(key)) {
            
            return (InetAddress) mirror.get(key);
            
        } else {
        
            put(key, def);
            return def;
            
        }
        
    }
    
    public Date get(String key, Date def) {
        
        if(super.containsKey(key) && super.getProperty(key)!=null && !"null".equals(super.getProperty(key))) {
            
            if(super.get(key) instanceof Date) {
                return (Date) super.get(key);
            } else {
                try {
                    // The UTC calendar only carries the parsed milliseconds, so the instant is the
                    // text read in the default time zone.
                    Calendar ret = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    ret.setTimeInMillis(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(super.get(key).toString()).getTime());
                    return new Date(ret.getTimeInMillis());
                } catch (ParseException ex) {
                    // Text that does not match yyyy-MM-dd HH:mm:ss yields null, not the default.
                    return null;
                }
            }
            
        } else if(mirror!=null && mirror.containsKey(key)) {
            
            return (Date) mirror.get(key);
        
        } else {
            
            put(key, def);
            return def;
            
        }
        
    }
    
    public int[] get(String key, int[] def) {
        
        if(super.containsKey(key) && super.getProperty(key)!=null && !"null".equals(super.getProperty(key))) {
            
            // Otherwise the text is expanded with Interval.expandInterval and unboxed into a
            // primitive array.
            if(super.get(key) instanceof int[]) return (int[]) (int[]) super.get(key);            
            else return ArrayUtils.toPrimitive(Interval.expandInterval(super.get(key).toString()).toArray(new Integer[]{}));
            
        } else if(mirror!=null && mirror.containsKey(key)) {
            
            return (int[]) (int[]) mirror.get(key);
            
        } else {
        
            put(key, def);
            return def;
            
        }
        
    }
    
}
