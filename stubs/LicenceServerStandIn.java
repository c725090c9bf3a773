/*
 * Заглушка сервера лицензирования (stand-in for the KrosGate licence server).
 * Это не настоящий сервер: он только отвечает на /service/ip.php адресом вызывающего и ОТКАЗЫВАЕТ
 * на каждый /query/index.php?packet=... ответом {"code": 1, "data": <base64 текста в windows-1251>}.
 * Ключей он не выдаёт и не принимает никогда.
 *
 * Запуск: java stubs/LicenceServerStandIn.java [port]   (по умолчанию 8880, только 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class LicenceServerStandIn
{
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8880;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/service/ip.php", ex -> reply(ex, ex.getRemoteAddress().getAddress().getHostAddress()));
		// The packet parameter is never read: every request is refused, where the real server
		// answers per request.
		server.createContext("/query/index.php", ex -> {
			String text = "Лицензия не выдаётся: сервер лицензирования недоступен (заглушка)";
			String data = Base64.getEncoder().encodeToString(text.getBytes(Charset.forName("windows-1251")));
			reply(ex, "{\"code\": 1, \"data\": \"" + data + "\"}");
		});
		server.start();
		System.out.println("Licence server stand-in on 127.0.0.1:" + port + " (refuses every licence request)");
	}

	private static void reply(HttpExchange ex, String body) throws IOException
	{
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " from " + ex.getRemoteAddress());
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(data);
		}
	}
}
