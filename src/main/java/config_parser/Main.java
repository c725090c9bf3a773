/*
 * Command-line entry point: prints a version string, then passes each argument to
 * Parser.parseConfig and prints the result as a JSON object wrapped under "config".
 */
package config_parser;

import com.google.gson.JsonObject;

import config_parser.json.JSONConverter;
import config_parser.parser.Parser;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Main {
    private static String getTimestamp() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        return date.toString();
    }

    /**
     * Computed once at class initialization, so the revision shown is the time this run started,
     * not a build stamp.
     */
    private static final String REVISION = getTimestamp();

    public static void main(String[] args) {
        System.out.println(getVersion());
        for (String arg : args) {
            try {
                HashMap<String, ValueDescription> parseConfig = Parser.parseConfig(arg);
                JsonObject createFullJSON = JSONConverter.createFullJSON(parseConfig.values());
                System.out.println(createFullJSON);
            } catch (Exception ex) {
                // A failure on one argument only prints the exception, and processing continues
                // with the next argument.
                System.out.println(ex.toString());
            }
        }
    }

    public static String getVersion() {
        return "1.1" + ", " + REVISION;
    }
}
