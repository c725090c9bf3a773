package kros.common.toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class Interval.
 */
public class Interval {
  
  /**
   * Expand interval toolbox.
   *
   * @param spec the spec
   * @return the list
   */
  public static List<Integer> expandInterval(String spec) {
    List<Integer> lst  = new ArrayList<Integer>();
    
    for (String interval : spec.replace(" ", "").split(",")) {
      
      if (interval.split("\\-").length==1) {
        if (interval.contains(".")) interval = interval.split("\\.")[0];
        if (!interval.isEmpty()) lst.add(Integer.parseInt(interval));
      }
      
      else {
        int start = Integer.parseInt(interval.split("\\-")[0]);
        int stop  = Integer.parseInt(interval.split("\\-")[1]);
        
        if (start>stop) {
          int x = stop;
          stop  = start;
          start = x;
        }
        
        while (start<=stop) {
          lst.add(start++);
        }
      }
    }
    
    Collections.sort(lst);
    
    return lst;
  }
  
  /**
   * Expand interval long.
   *
   * @param prefix the prefix
   * @param suffix the suffix
   * @param spec the spec
   * @return the list
   */
  public static List<Long> expandIntervalLong(String prefix, String suffix , String spec) {
    List<Long> lst  = new ArrayList<Long>();
    
    for (String interval : spec.replace(" ", "").split(",")) {
      
      if (interval.split("\\-").length==1) {
        if (interval.contains(".")) interval = interval.split("\\.")[0];
        if (!interval.isEmpty()) lst.add(Long.parseLong(interval.replace(prefix, "").replace(suffix, "")));
      }
      
      else {
        long start = Long.parseLong(interval.split("\\-")[0].replace(prefix, "").replace(suffix, ""));
        long stop  = Long.parseLong(interval.split("\\-")[1].replace(prefix, "").replace(suffix, ""));
        
        if (start>stop) {
          long x = stop;
          stop   = start;
          start  = x;
        }
        
        while (start<=stop) {
          lst.add(start++);
        }
      }
    }
    
    Collections.sort(lst);
    
    return lst;
  }
  
  /**
   * Collapse interval toolbox.
   *
   * @param arr the arr
   * @return the string
   */
  public static String collapseInterval(int[] arr) {
    List<Integer> lst = new ArrayList<Integer>();
    
    for (int i : arr) lst.add(i);
    
    return collapseInterval(lst);
  }
  
  /**
   * Collapse interval toolbox.
   *
   * @param lst the lst
   * @return the string
   */
  public static String collapseInterval(List<Integer> lst) {
    Collections.sort(lst);
    
    String result = "";
    int last      = -1;
    int cntr      = 0;
    
    for (int x : lst ) {
      
      if (result.isEmpty()) {
        result += x;
      } else {

        if (x-last==1) cntr++;
        else {
          if (cntr==1) { result+="," + last; cntr=0; }
          else if (cntr>1) { result+="-" + last; cntr=0; }

          result += ",";
          result += x;
        }
      }

      last = x;
    }
    
    if (cntr==1) { result+="," + last; }
    else if (cntr>1) { result+="-" + last; }

    return result;
  }
  
  /**
   * Collapse interval long.
   *
   * @param prefix the prefix
   * @param suffix the suffix
   * @param lst the lst
   * @return the string
   */
  public static String collapseIntervalLong(String prefix, String suffix, List<Long> lst) {
    Collections.sort(lst);
    
    String result = "";
    long last      = -1;
    long cntr      = 0;
    
    for (long x : lst ) {
      
      if (result.isEmpty()) {
        result += prefix + x + suffix;
      } else {

        if (x-last==1) cntr++;
        else {
          if (cntr==1) { result+="," + prefix + last + suffix; cntr=0; }
          else if (cntr>1) { result+="-" + prefix + last +suffix; cntr=0; }

          result += ",";
          result += prefix + x + suffix;
        }
      }

      last = x;
    }
    
    if (cntr==1) { result+="," + prefix + last + suffix; }
    else if (cntr>1) { result+="-" + prefix + last + suffix; }

    return result;
  }
  
  /**
   * Join object string.
   *
   * @param value the value
   * @return the string
   */
  public static String joinObjects(Object value) {
    String result = "";
    
    for (Object o : (Iterable<?>) value) {
      
      if (!result.isEmpty()) result+=",";
      
      result += o.toString();
    }
    
    return result;
  }
  
  /**
   * Compares the numeric parts of two version strings, up to range (0 to 4) parts.
   *
   * @param versionA the version a
   * @param versionB the version b
   * @param range the range
   * @return the int
   */
  public static int compareVersions(String versionA, String versionB, int range) {
    range = range<0?0:range; range = range>4?4:range;
    
    String[] partsA = versionA.split("\\.");
    String[] partsB = versionB.split("\\.");
    String keyA     = "";
    String keyB     = "";
    
    Pattern pattern = Pattern.compile("\\d+");
    
    for (int i=0;i<range;i++) {
      
      if (partsA.length>i) {
        Matcher matcher = pattern.matcher(partsA[i]);
        if (matcher.find()) partsA[i] = matcher.group(0);
      }
      
      if (partsB.length>i) {
        Matcher matcher = pattern.matcher(partsB[i]);
        if (matcher.find()) partsB[i] = matcher.group(0);
      }
      
      if (partsA.length>i && partsA[i].matches("^(?:(?:\\-{1})?\\d+(?:\\.{1}\\d+)?)$")) keyA += String.format("%05d", Long.parseLong(partsA[i]));
      if (partsB.length>i && partsB[i].matches("^(?:(?:\\-{1})?\\d+(?:\\.{1}\\d+)?)$")) keyB += String.format("%05d", Long.parseLong(partsB[i]));
    }
    
    return keyA.compareTo(keyB);
  }
}
