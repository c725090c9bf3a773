/*
 * Заглушка охранной панели ППКОП/УОО (stand-in for a PK4/PK5 alarm panel talking to KrosGate).
 * Это не прибор: она только собирает кадры ПК4 классами самого проекта (PK4Protocol, PK4PacketDescriptor,
 * ключ по умолчанию GostKey256.DEFAULT), отправляет шлюзу одно событие, повторяет его с меткой из
 * квитанции об ошибке (error ticket), затем печатает подтверждения и команды шлюза и подтверждает команды.
 * Пока работает, шлёт каждые 10 с тестовый кадр (дежурный режим), чтобы шлюз мог отдать ей новые команды.
 * ПК5: на GetConfig отвечает текстом конфигурации (тип, два раздела, шлейфы в них), на взятие/снятие
 * раздела - событием взятия/снятия этого раздела.
 *
 * Запуск (из папки проекта, после сборки jar):
 *   java -cp target/kros-gate.jar stubs/PanelStandIn.java [host] [port] [udp|tcp|tcp-split] [pk5|pk4] [секунд] [id6hex]
 * По умолчанию: 127.0.0.1 10000 udp pk5 20 00000A1B2C3D
 *   pk5 - сообщение ЕСОП 81/1 (пожар, раздел 2, шлейф 5); при бесплатном тарифе шлюз принимает только ПК5;
 *   pk4 - текстовое сообщение "Пожар ШЛ5 РЗД2" (шлюз примет его, только если тариф допускает ПК4);
 *   tcp-split - по TCP каждый кадр пишется двумя частями с паузой 1,5 с;
 *   секунд - сколько работать после события.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kros.common.enums.Protocol;
import kros.common.toolbox.ByteBuffer;
import kros.device.rc.pk.gost28147_89.GostKey256;
import kros.device.rc.pk.library.PK4PacketDescriptor;
import kros.device.rc.pk.library.PK4Protocol;
import kros.device.rc.pk.library.PK4Utils;
import kros.device.rc.pk.library.Toolbox;
import kros.device.rc.pk.library.packets.PK4CrcPacket;
import kros.device.rc.pk.library.packets.PK4DecryptedCrcPacket;
import kros.device.rc.pk.library.packets.PK4RawPacket;
import kros.device.rc.pk.library.packets.PK4ReplacementControlPacket;
import kros.device.rc.pk.library.packets.out.PK4AckOutSubpacket;
import kros.device.rc.pk.library.pk5.PK5ResultMessage;

public class PanelStandIn
{
	// флаги кадра: версия протокола 0, признак нового соединения
	private static final int FLAGS = 1;
	// период тестового кадра, мс
	private static final long TEST_PERIOD = 10000;
	// конфигурация в ответ на GetConfig (ключи, как их читают PK4BaseDriver.checkConfig и config_parser):
	// тип, разделы 1 (шлейфы 1, 2) и 2 (шлейфы 3, 4), типы шлейфов: 1 - охранный с задержкой, 2 - без задержки
	private static final String CONFIG = "TD-STANDIN\n ZN1-1,2\n ZN2-3,4\n LM1-1\n LM2-2\n LM3-2\n LM4-2\n";
	// коды ЕСОП: ответ на GetConfig, взятие, взятие с проверкой, снятие, дежурный режим
	private static final int GET_CONFIG = 3616, ARM = 1025, SAFE_ARM = 1031, DISARM = 1024, DUTY = 0x0E81;
	// пользователь 254 - удалённая команда
	private static final int REMOTE_USER = 254;

	private static String host;
	private static int port;
	private static String transport;
	private static boolean pk5;
	private static long id6;
	private static long messageId = System.currentTimeMillis() / 1000;

	private static DatagramSocket udp;
	private static Socket tcp;
	private static final ByteArrayOutputStream tcpIn = new ByteArrayOutputStream();

	public static void main(String[] args) throws Exception
	{
		host = args.length > 0 ? args[0] : "127.0.0.1";
		port = args.length > 1 ? Integer.parseInt(args[1]) : 10000;
		transport = args.length > 2 ? args[2] : "udp";
		pk5 = !(args.length > 3 && "pk4".equals(args[3]));
		int seconds = args.length > 4 ? Integer.parseInt(args[4]) : 20;
		id6 = Long.parseLong(args.length > 5 ? args[5] : "00000A1B2C3D", 16);

		System.out.println("Panel stand-in " + String.format("%012X", id6) + " -> " + host + ":" + port + " "
				+ transport + " " + (pk5 ? "PK5" : "PK4") + ", default key");
		if (transport.startsWith("tcp"))
		{
			tcp = new Socket(host, port);
			tcp.setSoTimeout(500);
		}
		else
		{
			udp = new DatagramSocket();
			udp.setSoTimeout(500);
		}

		// 1. событие с собственной меткой прибора
		long label = System.currentTimeMillis() / 1000;
		byte[] event = eventPayload();
		send(label, event, "event");
		Reply r = await(10000);
		if (r != null && r.ticket)
		{
			// 2. повтор с меткой из квитанции
			label = r.label;
			send(label, event, "event again with the ticket label");
			r = await(10000);
		}
		if (r == null)
		{
			System.out.println("no answer from the gateway");
			close();
			System.exit(1);
		}
		label = r.label;

		// 3. тестовые кадры, команды шлюза и ответы на них
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		long nextTest = System.currentTimeMillis() + TEST_PERIOD;
		// очередь кадров к отправке, по одному на обмен
		record Out(byte[] payload, String what) {}
		List<Out> out = new ArrayList<>();
		while (System.currentTimeMillis() < deadline)
		{
			if (out.isEmpty() && System.currentTimeMillis() >= nextTest)
			{
				out.add(new Out(testPayload(), "periodic test"));
				nextTest = System.currentTimeMillis() + TEST_PERIOD;
			}
			Out last = out.isEmpty() ? null : out.remove(0);
			if (last != null)
				send(label, last.payload(), last.what());
			r = await(last == null ? 1000 : 2000);
			if (r == null)
				continue;
			label = r.label;
			if (r.ticket && last != null)
				out.add(0, new Out(last.payload(), "again with the ticket label"));
			for (int[] c : r.commands)
			{
				out.add(new Out(ackPayload(c[0]), "ack of command marker " + c[0]));
				if (pk5 && c[1] == GET_CONFIG)
					out.add(new Out(message(GET_CONFIG, 0, new ByteBuffer().putWord(770)
							.putWord(CONFIG.getBytes("Windows-1251").length + 5).putZString(CONFIG)), "configuration"));
				else if (pk5 && (c[1] == ARM || c[1] == SAFE_ARM || c[1] == DISARM))
					out.add(new Out(message(c[1] == DISARM ? DISARM : ARM, 0, area(c[2], 0, REMOTE_USER)),
							(c[1] == DISARM ? "disarmed" : "armed") + " section " + c[2]));
			}
		}
		close();
	}

	// сообщение о пожаре: ПК5 - код ЕСОП 81, статус 1, раздел 2, шлейф 5; ПК4 - текст
	private static byte[] eventPayload() throws Exception
	{
		if (pk5)
			return message(81, 1, area(2, 5, 0));
		String text = "\"Stand-in\" Пожар ШЛ5 РЗД2 " + new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss").format(new Date());
		return pk4Subpacket(2, text.getBytes("Windows-1251"));
	}

	// тестовый кадр: ПК5 - сообщение ЕСОП "дежурный режим", ПК4 - пинг (0x81)
	private static byte[] testPayload()
	{
		return pk5 ? message(DUTY, 0, new ByteBuffer()) : pk4Subpacket(0x81, new byte[0]);
	}

	// подпакет ПК4: длина, тип, маркер, данные
	private static byte[] pk4Subpacket(int type, byte[] data)
	{
		byte[] sub = new byte[3 + data.length];
		sub[0] = (byte)(data.length + 1);
		sub[1] = (byte)type;
		sub[2] = (byte)(Math.random() * 255);
		System.arraycopy(data, 0, sub, 3, data.length);
		return Toolbox.append(new byte[] { 1 }, sub);
	}

	// параметр ПК5 259: раздел, шлейф, расширитель, пользователь, устройство
	private static ByteBuffer area(int section, int zone, int user)
	{
		return new ByteBuffer().putWord(259).putWord(10)
				.putByte(section).putByte(zone).putByte(0).putByte(user).putByte(0).putByte(0);
	}

	// сообщение ПК5: длина подпакета, тип (сообщение), ид, время, код ЕСОП, статус, параметры
	private static byte[] message(int code, int status, ByteBuffer params)
	{
		byte[] p = params.getBuffer();
		return new ByteBuffer()
				.putWord(14 + p.length)
				.putByte(2)
				.putDWord(messageId++)
				.putDWord(System.currentTimeMillis() / 1000)
				.putWord(code)
				.putByte(status)
				.append(p)
				.getBuffer();
	}

	// подтверждение команды шлюза
	private static byte[] ackPayload(int marker)
	{
		if (pk5)
			return new PK5ResultMessage(true, marker).compile();
		return Toolbox.append(new byte[] { 1 }, new PK4AckOutSubpacket(4, marker).compile());
	}

	private static void send(long label, byte[] payload, String what) throws Exception
	{
		PK4PacketDescriptor pd = new PK4PacketDescriptor(id6, id6, FLAGS, 0, label,
				pk5 ? PK4Protocol.PROTO_PK5_IN : PK4Protocol.PROTO_PPKOP_4_IPGPRS_IN, GostKey256.DEFAULT);
		byte[] frame = PK4Protocol.bakeOutPacket(pd, payload).getData();
		System.out.println("-> " + what + ", label " + label + " (" + frame.length + " bytes)");
		if (udp != null)
		{
			udp.send(new DatagramPacket(frame, frame.length, InetAddress.getByName(host), port));
		}
		else if ("tcp-split".equals(transport))
		{
			OutputStream out = tcp.getOutputStream();
			out.write(frame, 0, frame.length / 2);
			out.flush();
			Thread.sleep(1500);
			out.write(frame, frame.length / 2, frame.length - frame.length / 2);
			out.flush();
		}
		else
		{
			tcp.getOutputStream().write(frame);
			tcp.getOutputStream().flush();
		}
	}

	private static class Reply
	{
		long label;
		boolean ticket;
		// маркер, код команды ПК5, раздел
		List<int[]> commands = new ArrayList<>();
	}

	// ожидание и разбор одного кадра шлюза
	private static Reply await(long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			byte[] frame = receiveFrame();
			if (frame != null)
				return decode(frame);
		}
		return null;
	}

	private static byte[] receiveFrame() throws Exception
	{
		try
		{
			if (udp != null)
			{
				DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
				udp.receive(p);
				return Arrays.copyOf(p.getData(), p.getLength());
			}
			byte[] buf = new byte[4096];
			int n = tcp.getInputStream().read(buf);
			if (n < 0)
				throw new Exception("connection closed by the gateway");
			tcpIn.write(buf, 0, n);
		}
		catch (SocketTimeoutException ex)
		{
		}
		if (tcp != null)
		{
			byte[] all = tcpIn.toByteArray();
			int tail = Toolbox.indexOf(all, PK4Protocol.PACKET_TAIL_BYTES);
			if (tail >= 0)
			{
				tcpIn.reset();
				tcpIn.write(all, tail + 1, all.length - tail - 1);
				return Arrays.copyOf(all, tail + 1);
			}
		}
		return null;
	}

	private static Reply decode(byte[] frame) throws Exception
	{
		int head = Toolbox.indexOf(frame, PK4Protocol.PACKET_HEAD_BYTES);
		int tail = Toolbox.indexOf(frame, PK4Protocol.PACKET_TAIL_BYTES);
		byte[] body = PK4Protocol.unstuffBytes(Toolbox.copy(frame, head + 1, tail - head - 1));
		PK4CrcPacket crc = PK4Protocol.extractCrcPacket(new PK4RawPacket(body));
		if (crc.getCrc() != PK4Protocol.calcCrc16(crc.getData()))
			throw new Exception("bad frame CRC");
		PK4DecryptedCrcPacket dc = PK4Protocol.extractDecryptedCrcPacket(PK4Protocol.extractDecryptedPacket(
				PK4Protocol.extractSenderPacket(crc, port, Protocol.UDP), GostKey256.DEFAULT));
		if (dc.getDecryptedCrc() != PK4Protocol.calcCrc16(dc.getData()))
			throw new Exception("bad inner CRC");
		PK4ReplacementControlPacket rc = PK4Protocol.extractReplacementControlPacket(dc);

		Reply r = new Reply();
		r.label = rc.getLabel();
		byte[] d = rc.getData();
		String prefix = "<- label " + r.label + ", type 0x" + Integer.toHexString(rc.getProtocolType()) + ": ";
		if (rc.getProtocolType() == PK4Protocol.PROTO_PK5_OUT)
		{
			for (int pos = 0; pos + 7 <= d.length; )
			{
				int size = Toolbox.unpackWord(Toolbox.copy(d, pos, 2));
				int type = d[pos + 2];
				long id = Toolbox.unpackDWord(Toolbox.copy(d, pos + 3, 4));
				if (type == 0 && d[pos + 7] == 0)
				{
					r.ticket = true;
					System.out.println(prefix + "error ticket (id " + id + ")");
				}
				else if (type == 0)
					System.out.println(prefix + "ack of message " + id);
				else if (type == 1)
				{
					int code = Toolbox.unpackWord(Toolbox.copy(d, pos + 7, 2));
					r.commands.add(new int[] { (int)id, code, size > 10 ? d[pos + size - 1] : 1 });
					System.out.println(prefix + "command code " + code
							+ ", status " + d[pos + 9] + ", marker " + id
							+ (size > 14 && d[pos + 10] == 2 && d[pos + 11] == 3	// строка: текст команды
									? ", text \"" + new String(d, pos + 14, size - 15, "Windows-1251").replace("\n", " ").trim() + "\""
									: size > 10 ? ", param " + PK4Utils.bytesToHex(Toolbox.copy(d, pos + 10, size - 10)) : ""));
				}
				else
					System.out.println(prefix + "subpacket " + PK4Utils.bytesToHex(Toolbox.copy(d, pos, size)));
				pos += Math.max(size, 1);
			}
			return r;
		}
		int count = d[0] & 0xFF;
		for (int i = 0, pos = 1; i < count && pos + 1 < d.length; i++)
		{
			int size = d[pos] & 0xFF;
			int type = d[pos + 1] & 0xFF;
			if (type == PK4Protocol.PACKET_ERROR)
			{
				r.ticket = true;
				System.out.println(prefix + "error ticket");
				pos += 2;
				continue;
			}
			int marker = d[pos + 2] & 0xFF;
			String text = new String(d, pos + 3, Math.max(size - 1, 0), "Windows-1251");
			if (type == PK4Protocol.PACKET_ACK)
				System.out.println(prefix + "ack of marker " + marker);
			else if (type == PK4Protocol.PACKET_COMMAND)
			{
				r.commands.add(new int[] { marker, 0, 0 });
				System.out.println(prefix + "command \"" + text + "\", marker " + marker);
			}
			else
				System.out.println(prefix + "subpacket 0x" + Integer.toHexString(type) + " \"" + text + "\", marker " + marker);
			pos += 3 + Math.max(size - 1, 0);
		}
		return r;
	}

	private static void close() throws Exception
	{
		if (udp != null)
			udp.close();
		if (tcp != null)
			tcp.close();
	}
}
