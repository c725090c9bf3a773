package kros.common.toolbox;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.Reader;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class for all kind of json transformations
 */
public class JsonHelper {
	
  /**
   * Local time type adapter.
   */
  private static class GmtLocalTimeTypeAdapter implements JsonSerializer<LocalTime>, JsonDeserializer<LocalTime> {
    
    /** The tz. */
    TimeZone tz;

    /**
     * Instantiates a new gmt local time type adapter.
     *
     * @param tz the tz
     */
    private GmtLocalTimeTypeAdapter(TimeZone tz) {
      this.tz = tz;
    }

    /* (non-Javadoc)
     * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type, com.google.gson.JsonSerializationContext)
     */
    @Override
    public JsonElement serialize(LocalTime src, Type typeOfSrc, JsonSerializationContext context) {
      String str = src.format(DateTimeFormatter.ofPattern("HH:mm"));
      return new JsonPrimitive(str);
    }

    /* (non-Javadoc)
     * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
     */
    @Override
    public LocalTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      return LocalTime.parse(json.getAsString());
    }
  }
  
  /**
   * Date type adapter.
   */
  private static class GmtDateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
    
    /** The date format. */
    private DateFormat dateFormat;
    
    /** The tz. */
    private TimeZone   tz;

    /**
     * Instantiates a new gmt date type adapter.
     *
     * @param tz the tz
     */
    private GmtDateTypeAdapter(TimeZone tz) {
      this.tz    = tz;
      dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      dateFormat.setLenient(true);
    }

    /* (non-Javadoc)
     * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type, com.google.gson.JsonSerializationContext)
     */
    @Override
    public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
      synchronized (dateFormat) {
        String  dateFormatAsString = dateFormat.format(date);
        return  new JsonPrimitive(dateFormatAsString);
      }
    }

    /* (non-Javadoc)
     * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
     */
    @Override
    public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
      try {
        synchronized (dateFormat) {
          return dateFormat.parse(jsonElement.getAsString());
        }
      } catch(ParseException e) {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setLenient(true);

        try {
          return dateFormat.parse(jsonElement.getAsString());
        } catch(ParseException ex) {
          throw new JsonSyntaxException(jsonElement.getAsString(), e);
        }
      }
    }
  }
  
  /**
   * Timestamp type adapter.
   */
  private static class GmtTimestampTypeAdapter implements JsonSerializer<Timestamp>, JsonDeserializer<Timestamp> {
    
    /** The date format. */
    private DateFormat dateFormat;
    
    /** The tz. */
    private TimeZone   tz;
    
    /**
     * Instantiates a new timestamp type adapter.
     *
     * @param tz the tz
     */
    private GmtTimestampTypeAdapter(TimeZone tz) {
      this.tz    = tz;
      
      dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
      dateFormat.setLenient(true);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /* (non-Javadoc)
     * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type, com.google.gson.JsonSerializationContext)
     */
    @Override
    public synchronized JsonElement serialize(Timestamp date, Type type, JsonSerializationContext jsonSerializationContext) {
      synchronized (dateFormat) {
        String dateFormatAsString = dateFormat.format(date);
        return  new JsonPrimitive(dateFormatAsString);
      }
    }

    /* (non-Javadoc)
     * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
     */
    @Override
    public synchronized Timestamp deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
      try {
        synchronized (dateFormat) {
          return new Timestamp(dateFormat.parse(jsonElement.getAsString()).getTime());
        }
      } catch(ParseException e) {
        
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setLenient(true);

        try {
          return new Timestamp(dateFormat.parse(jsonElement.getAsString()).getTime());
        } catch(ParseException ex) {
          throw new JsonSyntaxException(jsonElement.getAsString(), e);
        }
      }
    }
  }
  
  /**
   * Int[] type adapter.
   */
  private static class IntArrayTypeAdapter implements JsonSerializer<int[]>, JsonDeserializer<int[]> {
    
    /* (non-Javadoc)
     * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type, com.google.gson.JsonSerializationContext)
     */
    @Override
    public JsonElement serialize(int[] src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(Interval.collapseInterval(new ArrayList<Integer>() {
        { for (int i : src) add(i); }
      }));
    }

    /* (non-Javadoc)
     * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
     */
    @Override
    public int[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      return Interval.expandInterval(json.getAsString()).stream().mapToInt(i -> i).toArray();
    }
  }
  
  
  /**
   * The Class EscapeStringAdapter.
   */
  private static class EscapeStringAdapter implements JsonSerializer<String>, JsonDeserializer {
    
    /** The escapes. */
    private static String[][] escapes = {
      {"\\","\\\\"},
      {"\"","\\\""},
      {"\n","\\n"},
      {"\r","\\r"},
      {"\b","\\b"},
      {"\f","\\f"},
      {"\t","\\t"}
    };

    /* (non-Javadoc)
     * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type, com.google.gson.JsonSerializationContext)
     */
    @Override
    public JsonElement serialize(String s, Type type, JsonSerializationContext jsonSerializationContext) {
      return new JsonPrimitive(escapeJS(s));
    }

    /* (non-Javadoc)
     * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
     */
    @Override
    public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      return unescapeJS(json.getAsString());
    }
    
    /**
     * Escape js.
     *
     * @param string the string
     * @return the string
     */
    public static String escapeJS(String string) {
      for (String[] esc : escapes)
          string = string.replace(esc[0], esc[1]);
      return string;
    }

    /**
     * Unescape js.
     *
     * @param string the string
     * @return the string
     */
    public static String unescapeJS(String string) {
      for (String[] esc : escapes)
          string = string.replace(esc[1], esc[0]);
      return string;
    }

  }
  

  /**
   * Construct json processor.
   *
   * @param tz the tz
   * @return the gson
   */
  private static Gson constructJsonProcessor(TimeZone tz) {
    Gson gson = new GsonBuilder()
    .serializeNulls()
    .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC)
    .enableComplexMapKeySerialization()
    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    .registerTypeAdapter(java.util.Date.class, new GmtDateTypeAdapter(tz))
    .registerTypeAdapter(java.sql.Timestamp.class, new GmtTimestampTypeAdapter(tz))
    .registerTypeAdapter(LocalTime.class, new GmtLocalTimeTypeAdapter(tz))
    .registerTypeAdapter(int[].class, new IntArrayTypeAdapter())
    .create();
    
    return gson;
  }
  
  /**
   * Parses the json packet.
   *
   * @param <T> the generic type
   * @param tz the tz
   * @param source the source
   * @param type the type
   * @return the t
   */
  public static <T> T parseJsonPacket(TimeZone tz, String source, Class<T> type) {
    return constructJsonProcessor(tz).fromJson(source, type);
  }
  
  /**
   * Parses the json packet.
   *
   * @param <T> the generic type
   * @param tz the tz
   * @param source the source
   * @param type the type
   * @return the t
   */
  public static <T> T parseJsonPacket(TimeZone tz, Reader source, Class<T> type) {
    return constructJsonProcessor(tz).fromJson(source, type);
  }
  
  /**
   * Parses the json packet.
   *
   * @param <T> the generic type
   * @param tz the tz
   * @param source the source
   * @param type the type
   * @return the t
   */
  public static <T> T parseJsonPacket(TimeZone tz, JsonReader source, Class<T> type) {
    return constructJsonProcessor(tz).fromJson(source, type);
  }

  /**
   * Create json packet.
   *
   * @param tz the tz
   * @param value the value
   * @return the string
   */
  public static String createJsonPacket(TimeZone tz, Object value) {
    return constructJsonProcessor(tz).toJson(value);
  }
}
