/*
 * Each Logger holds only a log name and a context string. Every level method funnels into write,
 * which prefixes the message with the bracketed context and passes it to Log.target on each call.
 * Because the log4j logger is looked up on every write, changes to the log folder or file sizes
 * also reach Logger objects created earlier.
 */
package kros.common.toolbox;

import org.apache.log4j.Level;

/**
 * Запись в журнал logName с контекстом context (адрес, устройство, подсистема),
 * который пишется в начале каждой строки
 */
public class Logger {

    private final String logName;
    private final String context;

    public Logger(String logName, String context) {
        this.logName = logName;
        this.context = context;
    }

    private void write(Level level, Object message, Throwable t) {
        // A null or empty context adds no prefix. String concatenation turns a null message into
        // the text "null".
        String text = (context == null || context.isEmpty() ? "" : "[" + context + "] ") + message;
        Log.target(logName).log(level, text, t);
    }

    public void debug(Object message) {
        write(Level.DEBUG, message, null);
    }

    public void debug(Object message, Throwable t) {
        write(Level.DEBUG, message, t);
    }

    public void info(Object message) {
        write(Level.INFO, message, null);
    }

    public void info(Object message, Throwable t) {
        write(Level.INFO, message, t);
    }

    public void warn(Object message) {
        write(Level.WARN, message, null);
    }

    public void warn(Object message, Throwable t) {
        write(Level.WARN, message, t);
    }

    public void error(Object message) {
        write(Level.ERROR, message, null);
    }

    public void error(Object message, Throwable t) {
        write(Level.ERROR, message, t);
    }

    /**
     * Шестнадцатеричный дамп пакета, по 16 байт в строке (уровень DEBUG)
     * @param data байты
     */
    public void dump(byte[] data) {
        if (data == null) {
            debug("null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 16) {
            // Each row starts on a new line with its offset as four hex digits. For example, 20
            // bytes give row 0000: with 16 bytes and row 0010: with 4 bytes.
            sb.append(String.format("%n%04X:", i));
            for (int j = i; j < Math.min(data.length, i + 16); j++) {
                // Masking with 0xFF prints a negative byte such as -1 as FF rather than a
                // sign-extended value.
                sb.append(String.format(" %02X", data[j] & 0xFF));
            }
        }
        debug("dump " + data.length + " bytes:" + sb);
    }
}
