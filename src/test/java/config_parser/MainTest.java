package config_parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import config_parser.parser.Parser;

/**
 * config_parser.Main разбирает текст конфигурации прибора в JSON.
 */
public class MainTest {

    // ключ -> "ТИП:значение|ТИП:значение" по индексам подзначений
    private static Map<String, String> keys(JsonObject json) {
        // Joins subvalues as "TYPE:value" in index order 1..n, whatever their order in the JSON
        // array. An index that is absent from 1..size is left out.
        Map<String, String> map = new HashMap<>();
        for (JsonElement e : json.getAsJsonArray("config")) {
            JsonObject o = e.getAsJsonObject();
            StringBuilder sb = new StringBuilder();
            JsonArray subs = o.getAsJsonArray("subvalues");
            for (int i = 1; i <= subs.size(); i++) {
                for (JsonElement s : subs) {
                    if (s.getAsJsonObject().get("index").getAsInt() == i) {
                        sb.append(i > 1 ? "|" : "").append(s.getAsJsonObject().get("type").getAsString())
                                .append(':').append(s.getAsJsonObject().get("value").getAsString());
                    }
                }
            }
            map.put(o.get("key").getAsString(), sb.toString());
        }
        return map;
    }

    @Test
    public void mainPrintsVersionAndJsonOfSeveralKeys() {
        // последняя строка без "\n", диапазон lm1:3, IP через запятые, ключи в разном регистре
        String text = "TD-Jupiter\r\nKS01-Main office  \nct1-30\nip1-192,168,0,10\ngs1-example,org.8080\n"
                + "lm1:3-2.30\nua1-!admin.1234\nxxdr1-5.7\nEC-0";
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured for the call and restored in finally, so a failing call does not
        // leave System.out redirected for later tests.
        System.setOut(new PrintStream(buf, true));
        try {
            Main.main(new String[]{text, "hello world"});
        } finally {
            System.setOut(out);
        }
        // Three lines are expected: the version, then one JSON line for each argument.
        String[] lines = buf.toString().trim().split("\\r?\\n");
        assertEquals(3, lines.length);
        assertEquals(Main.getVersion(), lines[0]);
        assertTrue(lines[0].startsWith("1.1, "));

        Map<String, String> map = keys(JsonParser.parseString(lines[1]).getAsJsonObject());
        // Eleven keys: td, ks1, ct1, ip1, gs1, lm1, lm2, lm3, ua1, xxdr1 and ec. The range lm1:3
        // counts as three.
        assertEquals(11, map.size());
        assertEquals("TEXT:Jupiter", map.get("td"));
        assertEquals("TEXT:Main office", map.get("ks1"));
        assertEquals("INT:30", map.get("ct1"));
        assertEquals("IP_ADDR:192.168.0.10", map.get("ip1"));
        assertEquals("INET_ADDR:example.org|INT:8080", map.get("gs1"));
        // The range lm1:3 expands into lm1..lm3, each with the same value.
        for (String lm : new String[]{"lm1", "lm2", "lm3"}) {
            assertEquals("SINGLE_ID:2|INT:30", map.get(lm));
        }
        assertEquals("INT:2|TEXT:admin|TEXT:1234", map.get("ua1"));
        assertEquals("INT:5|INT:7", map.get("xxdr1"));
        assertEquals("TEXT:0", map.get("ec"));

        // текст без ключей - пустая конфигурация, без подставленного ec
        assertEquals("{\"config\":[]}", lines[2]);
    }

    @Test
    public void malformedAndUnknownLinesAreSkipped() {
        // cb1 требует два подзначения, lw - три; zz - неизвестный ключ
        HashMap<String, ValueDescription> map = Parser.parseConfig("ct1-30\ncb1-5\nlw1-2.8\nzz1-7\ncb2-1.Backup\n");
        // Only ct1 and cb2 remain; cb1, lw1 and zz1 are dropped without an exception.
        assertEquals(2, map.size());
        assertFalse(map.containsKey("cb1"));
        // Subvalues are keyed by a 1-based index.
        assertEquals("30", map.get("ct1").getSubValues().get(1).getValue());
        assertEquals("Backup", map.get("cb2").getSubValues().get(2).getValue());
    }
}
