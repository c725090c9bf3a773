package kros.common.toolbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Клиент HTTP(S) для запросов к серверу лицензирования и серверу обновлений
 * (не путать с kros.gate.http.HttpHelper)
 */
public class HttpHelper {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    
    /**
     * Запрос HTTP(S)
     * @param url адрес
     * @param postData данные для POST в кодировке charset, null - запрос GET
     * @param charset кодировка запроса и ответа ("UTF8", "utf-8"), null - UTF-8
     * @return тело ответа, строки через '\n', без завершающего перевода строки
     * @throws IOException ошибка сети или ответ с кодом ошибки
     * @throws KeyManagementException ошибка TLS
     * @throws NoSuchAlgorithmException ошибка TLS
     */
    public static String httpRequest(String url, String postData, String charset)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        Charset cs = (charset == null || charset.isEmpty()) ? StandardCharsets.UTF_8 : Charset.forName(charset);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (c instanceof HttpsURLConnection) {
                // свой контекст TLS с доверенными сертификатами по умолчанию,
                // без замены общей фабрики сокетов (в той же JVM работает Jetty)
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, null, null);
                ((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
            }
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(READ_TIMEOUT);
            c.setUseCaches(false);
            if (postData != null) {
                byte[] body = postData.getBytes(cs);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + cs.name());
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            } else {
                c.setRequestMethod("GET");
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), cs))) {
                String line;
                boolean first = true;
                while ((line = in.readLine()) != null) {
                    if (!first) sb.append('\n');
                    sb.append(line);
                    first = false;
                }
            }
            return sb.toString();
        } finally {
            c.disconnect();
        }
    }
}
