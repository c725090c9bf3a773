/*
 * Заглушка пульта централизованного наблюдения (stand-in for a monitoring station / Sur-Gard receiver).
 * Это не настоящий пульт: он принимает TCP-соединения трансляций шлюза (TRTcpSurgard / TRTcpSurgardV4),
 * печатает каждый кадр Sur-Gard (текст до разделителя 0x14) и на каждый кадр, включая тестовый
 * "1011           @    ", отвечает одним байтом подтверждения 0x06 (ACK).
 *
 * Запуск: java stubs/StationStandIn.java [port]   (по умолчанию 30000, только 127.0.0.1)
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StationStandIn
{
	private static final int DELIMITER = 0x14;
	private static final int ACK = 0x06;

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 30000;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")))
		{
			System.out.println("Monitoring station stand-in on 127.0.0.1:" + port + " (prints Sur-Gard frames, answers 0x06)");
			while (true)
			{
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			}
		}
	}

	private static void serve(Socket s)
	{
		String peer = s.getInetAddress().getHostAddress() + ":" + s.getPort();
		System.out.println(now() + " " + peer + " connected");
		try (Socket socket = s; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream())
		{
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1)
			{
				if (b != DELIMITER)
				{
					frame.write(b);
					continue;
				}
				System.out.println(now() + " " + peer + " frame [" + frame.toString(Charset.forName("windows-1251").name()) + "] -> ACK");
				frame.reset();
				out.write(ACK);
				out.flush();
			}
		}
		catch (IOException ex)
		{
			System.out.println(now() + " " + peer + " " + ex);
		}
		System.out.println(now() + " " + peer + " disconnected");
	}

	private static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
