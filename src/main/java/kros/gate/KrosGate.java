/*
 * Starts the gateway service or runs a one-shot console command, depending on the command-line
 * options. In service mode, main loads settings, logging and the local database. It then starts
 * the receivers, transmitters, broadcasts, envelopes and two Jetty servers, writes
 * conf/kros.active, and polls until that marker file is gone. After that it stops everything and
 * prints a restart marker. In wrapper mode, start() relaunches the same jar as a child process in
 * a loop, and launch() scans the child's output for that marker to decide whether to restart.
 * stop(), run from a shutdown hook, deletes the marker so the child ends and sets the flag that
 * ends the loop. The status, version, news, upgrade and registration commands talk to a running
 * service over UDP, and most of them fall back to the local database and Root when it does not
 * answer.
 */
package kros.gate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import kros.common.exceptions.OutOfBufferException;
import kros.common.exceptions.ReceiverNotFoundException;
import kros.common.interfaces.IReactor;
import kros.common.network.UDPConnector;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.Interval;
import kros.common.toolbox.JsonHelper;
import kros.common.toolbox.Log;
import kros.core.root.RCUdpRoot;
import kros.core.root.Root;
import kros.core.stat.KrosStatus;
import kros.gate.factory.Broadcasts;
import kros.gate.factory.DB;
import kros.gate.factory.Envelopes;
import kros.gate.factory.LoadFactory;
import kros.gate.factory.Receivers;
import kros.gate.factory.Transmitters;
import kros.gate.factory.Watchdog;
import kros.gate.http.HttpJetty;
import kros.gate.http.HttpJettyWebArm;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Стандартный класс загрузки программы КРОС-Шлюз из командной строки в виде выполняемого jar-файла.<br>
 * <br>
 * Сервер может быть запущен в следующих режимах: <br>
 * <br>
 * KrosGate [?]         запуск сервиса шлюза в интерактивном режиме в консоли.<br>
 * KrosGate -W          запуск сервиса в виде демона/службы с использованием внешней обертки.<br>
 * KrosGate -S          запрос сведений о текущем статусе сервиса шлюза.<br>
 * KrosGate -?          вывод центральной справки.<br>
 * <br>
 */
public class KrosGate
{
	private static final int VERSION = 2;

	private static final int SUBVERSION = 6;

	private static final int RELEASE = 1;

	private static final String REVISION = "340";

	private static final String VERSION_STR = VERSION + "." + SUBVERSION + "." + RELEASE + "." +
			REVISION + Root.getInstance().getVersionExt();

	private static final String DATE = "2024-04-11_15:08:07";

	/**
	 * Stays null until main parses DATE, so only code that runs after that step may read it.
	 */
	private static Date COMPILED;

	//--------------------------------------------------------------------------------

	private static Process serviceDescriptor = null;
	/**
	 * Set by stop() to tell the restart loop in start() not to launch the child again. It is also
	 * set inside start() when a child ends without the restart marker in its output.
	 */
	private static boolean serviceTerminate = false;

	/**
	 * Assigned only once the service-mode path has started Jetty. In wrapper and command modes
	 * main exits earlier, so these stay null and stop() and the finally block skip them.
	 */
	private static HttpJetty webServer = null;
	private static HttpJettyWebArm webArmServer = null;

	/**
	 * Основная процедура приложения. В зависимости от указанных параметров
	 * командной строки реализует следующие действия:<br>
	 * <br>
	 * Не указано параметров                              - запуск сервиса шлюза в интерактивном режиме в консоли.<br>
	 * При указании ключа "-W" или "--wrapper"            - запуск сервиса в виде демона/службы с использованием внешней обертки.<br>
	 * При указании ключа "-S" или "--status"             - запрос сведений о текущем статусе сервиса шлюза.<br>
	 * При указании ключа "-V" или "--version"            - вывод версии сервиса<br>
	 * При указании ключа "-C" или "--check"              - запрос доступных версий шлюза<br>
	 * При указании ключа "-?" или "--help"               - вывод центральной справки.<br>
	 * <br>
	 * @param args - аргументы командной строки.
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException
	{
		// Process exit code passed to System.exit in the finally block: it stays 0 on a normal
		// shutdown and becomes 99 when startup or the wait loop throws.
		int pr = 0;

		try
		{
			String cd = getModuleWorkingDir();

			// Pointing user.dir at the jar's directory lets waitForStart, which reads user.dir,
			// find the same conf/kros.active file that main writes.
			System.setProperty("user.dir", cd);
			System.setProperty("file.encoding", "UTF-8");

			(new File(cd + File.separatorChar + "conf")).mkdirs();
			(new File(cd + File.separatorChar + "logs" + File.separatorChar +
					"jetty")).mkdirs();

			// COMPILED must be set before the banner below formats it.
			COMPILED = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(DATE);

			// -V is handled before settings are loaded, so it works even without a conf directory
			// or properties file. System.exit inside the try never returns, so the finally block
			// and its restart marker are skipped.
			for(String arg : args)
			{
				if("-V".equals(arg) || "--version".equals(arg))
				{
					System.out.println(VERSION_STR);
					System.exit(0);
				}
			}

			// From here on, every Settings lookup reads conf/kros.properties, and each call
			// supplies its own default for a missing key.
			Settings.getInstance().init(cd + File.separatorChar + "conf", "kros.properties");

			(new File(Settings.getInstance().get("server.log.path", cd + File.separatorChar +
					"logs"))).mkdirs();

			// The log directory was created just above with the same setting and default, so the
			// logger path exists before the first log call.
			Log.setLoggerPath(Settings.getInstance().get("server.log.path", cd +
					File.separatorChar + "logs"));
			// Defaults are 64000000 for the file size and 3 for the backup count when the
			// properties file does not set them.
			Log.setMaximumFileSize(Settings.getInstance().get("server.log.size",
					64000000L));
			Log.setMaxBackupIndex(Settings.getInstance().get("server.log.count", 3));

			// Root reports progress through this callback. A message starting with '\r' is printed
			// without a newline, so the next such message overwrites the same console line, as
			// with a progress counter.
			Root.getInstance().setStatusMonitor(new IReactor()
			{
				@Override
				public Object handle(Object param)
				{
					if(param.toString().charAt(0) == '\r')
					{ // при обработке строки с '\r' позиция курсора перемещается в начало строки и старая строка печатается поверх старой
						System.out.print(param);
					} else
					{
						System.out.println(param);
					}
					return null;
				}
			});

			System.out.println("KrosGate, Version " + VERSION_STR);
			System.out.println("Copyright (C) 2018-" + Integer.parseInt(new SimpleDateFormat("yyyy")
					.format(COMPILED)) + ", ACME SYSTEMS LLC, Sample City. All rights reserved!");
			System.out.println("Compiled at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(COMPILED));

			Root.getInstance().setVersion(33947649L, Integer.parseInt(REVISION));

			// Options are checked in argument order, and the first recognized one runs its command
			// and exits. Unrecognized arguments are ignored, so a run with none of these options
			// falls through to service startup. -W runs the restart loop in this process and exits
			// when it ends.
			for(String arg : args)
			{
				try
				{
					if("-?".equals(arg) || "--help".equals(arg))
					{
						System.out.println("Usage: java -jar kros-gate.jar [options]");
						System.out.println("Options:");
						System.out.println("\t-? or --help : this message");
						System.out.println("\t-W or --wrapper : daemon/service wrapper mode");
						System.out.println("\t-S or --status : show server status");
						System.out.println("\t-R or --register : register server license");
						System.out.println("\t-V or --version : show current version");
						System.out.println("\t-C or --check : show current version and check for new version available");
						System.out.println("\t-N or --news : whats new in latest version");
						System.out.println("\t-U or --upgrade : upgrade for latest version");
						System.exit(0);
					} else if("-W".equals(arg) || "--wrapper".equals(arg))
					{
						registerShutdownHook();
						start();
						System.exit(0);
					} else if("-S".equals(arg) || "--status".equals(arg))
					{
						showStatus();
						System.exit(0);
					} else if("-R".equals(arg) || "--register".equals(arg))
					{
						registerGate();
						System.exit(0);
					} else if("-C".equals(arg) || "--check".equals(arg))
					{
						showVersion();
						System.exit(0);
					} else if("-N".equals(arg) || "--news".equals(arg))
					{
						showNews();
						System.exit(0);
					} else if("-U".equals(arg) || "--upgrade".equals(arg))
					{
						upgradeVersion();
						System.exit(0);
					}
				} catch(Exception ex)
				{
					Log.log("root", "server").error(ex, ex);

					System.out.println("ОШИБКА: " + ex);
					System.out.println("Проверьте наличие и актуальность файла лицензии");

					System.exit(14);
				}
			}

			// Loads the HSQLDB JDBC driver class. The schema check and DBCore below work on
			// conf/kros-gate.db under the working directory.
			Class.forName("org.hsqldb.jdbc.JDBCDriver");

			DB.connect("check");
			DB.check("/conf/db-schema.xml");

			DBCore.init(cd + File.separatorChar + "conf/kros-gate.db");

			// The order of these steps matters. Receivers gets an RCUdpRoot before Root.init, and
			// Root receives the broadcast and receiver lists only after each group has started.
			LoadFactory.getInstance();
			Receivers.getInstance().load(new RCUdpRoot());
			Root.getInstance().init();

			Receivers.getInstance().load();
			Transmitters.getInstance().start();
			Broadcasts.getInstance().start();
			Root.getInstance().setBroadcasts(Broadcasts.getInstance().getBroadcasts());
			Receivers.getInstance().start();
			Root.getInstance().setReceivers(Receivers.getInstance().getReceiversList());

			Watchdog.getInstance();

			Settings.getInstance().signalUpdate();

			Envelopes.getInstance().start();

			// This marker file keeps the process alive. waitForStart waits for it to appear, the
			// loop below ends once it is deleted (stop() does that), and deleteOnExit removes it
			// when the JVM exits normally.
			String fn = cd + File.separatorChar + "conf" + File.separatorChar + "kros.active";
			File f = new File(fn);
			f.deleteOnExit();
			FileWriter fw = new FileWriter(f);
			fw.write((new Date()).toString());
			fw.close();

			System.out.println("KrosGate started at " + new Date());

			try
			{
				// Jetty is told to log to stderr at level OFF before the servers start, which
				// silences its output on the console.
				System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
				System.setProperty("org.eclipse.jetty.LEVEL", "OFF");

				// The HTTP and HTTPS ports default to 9500 and 9600 when the settings do not set
				// them.
				HttpJetty.getInstance().init(Settings.getInstance().get("server.http.port", 9500),
						Settings.getInstance().get("server.https.port", 9600));

				webServer = HttpJetty.getInstance().start();

				// The web ARM server listens on the first port expanded from
				// receiver.UdpPK4Jupiter.ports; with the default "10000" that is port 10000. A
				// failure here is only logged, and the gateway keeps running without the web
				// servers.
				HttpJettyWebArm.getInstance().init(Interval.expandInterval(Settings.getInstance().get(
						"receiver.UdpPK4Jupiter.ports", "10000")).get(0));

				webArmServer = HttpJettyWebArm.getInstance().start();
			} catch(Exception ex)
			{
				Log.log("root", "server").error(ex, ex);
			}

			// работа продолжается, пока существует файл-признак активности
			synchronized(locker)
			{
				try
				{
					// Nothing in this class notifies locker, so each wait lasts its full second
					// and the file check runs about once a second. An interrupt also ends the wait
					// and goes on to the shutdown in the finally block.
					do
					{
						locker.wait(1000);
					} while((new File(fn)).exists());
				} catch(InterruptedException ex)
				{
				}
			}
		} catch(Exception ex)
		{
			// Startup failures such as a bad DATE, a missing driver or a database error end here
			// and are later reported through exit code 99.
			pr = 99;
			ex.printStackTrace(System.err);
		} finally
		{
			try
			{
				try
				{
					// Each Jetty stop has its own empty catch, so a failure in one does not
					// prevent stopping the other or the components below.
					if(webServer != null)
					{
						webServer.stop();
					}
				} catch(Exception ex)
				{
				}
				try
				{
					if(webArmServer != null)
					{
						webArmServer.stop();
					}
				} catch(Exception ex)
				{
				}

				// Components are stopped roughly in the reverse of their start order, and the
				// database is closed last.
				Receivers.getInstance().stop();
				Broadcasts.getInstance().stop();
				Transmitters.getInstance().stop();

				Envelopes.getInstance().stop();

				Settings.getInstance().stop();
				Watchdog.getInstance().stop();

				DB.close();

				// launch() in the wrapper parent looks for this exact text in the child's output.
				// Finding it makes start() relaunch the child unless stop() has set
				// serviceTerminate. The text is printed after a normal end and after a startup
				// failure alike, so both lead to a restart under the wrapper.
				System.out.println("FORCE REBOOT KrosGate");
				System.exit(pr);
			} catch(Exception ex)
			{
				ex.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Monitor used only as a timed sleep by main's wait loop and by waitForStart. Static fields
	 * are initialized before main runs, so it is set when used there.
	 */
	private static Object locker = new Object();

	public static void waitForStart() throws Exception
	{
		// The path is built from user.dir, so it matches the marker written by main only after
		// main has set user.dir to the jar directory.
		String fn = System.getProperty("user.dir") + File.separatorChar + "conf" + File.separatorChar +
				"kros.active";

		synchronized(locker)
		{
			try
			{
				// Checks once a second for up to 30 seconds. It returns as soon as the marker
				// exists and throws if time runs out or the thread is interrupted.
				for(int i = 0; i < 30; i++)
				{
					locker.wait(1000);
					if((new File(fn)).exists())
					{
						return;
					}
				}
			} catch(InterruptedException ex)
			{
			}
		}
		throw new Exception("Ошибка запуска сервиса");
	}

	public static String getModuleWorkingDir()
	{
		// The code source is the jar (or class directory) this class was loaded from, given as a
		// URL path with '/' separators and percent-encoding.
		URL location = KrosGate.class.getProtectionDomain().getCodeSource().getLocation();
		try
		{
			// A path like "/C:/gate/kros-gate.jar" has ':' at index 2 and '/' at index 0, so the
			// leading slash is dropped. The result, "C:/gate/kros-gate.jar", becomes
			// "C:\gate\kros-gate.jar" after the separator swap and decoding, and the directory
			// "C:\gate" is returned. Paths without a drive letter keep their leading slash.
			String sub = ((location.getFile().substring(2, 3).equals(":") &&
					location.getFile().substring(0, 1).equals("/")) ? location.getFile().
					substring(1) : location.getFile());
			String classLocation = URLDecoder.decode(sub.replace('/', File.separatorChar), "utf-8");
			int pos = classLocation.indexOf(".jar");
			if(pos != -1)
			{
				return classLocation.substring(0, classLocation.lastIndexOf(File.separatorChar));
			}
		} catch(UnsupportedEncodingException ex)
		{
		}
		// Reached when the code is not loaded from a jar, for example from a class directory, or
		// when decoding fails. The current directory's absolute path is used instead.
		return (new File("")).getAbsolutePath();
	}

	/**
	 * Метод для закрытия стандартного вывода и ввода.<br>
	 */
	private static void daemonize() throws Exception
	{
		System.in.close();
		System.out.close();
	}

	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------

	/**
	 * Метод для запуска программы в режиме внешней "обертки" в качестве демона/службы.<br>
	 */
	public static void start()
	{
		// Each pass builds a java command for kros-gate.jar in the working directory and runs it
		// with launch(), which blocks until the child exits. The loop repeats while the child
		// ended with the restart marker and stop() has not set serviceTerminate.
		String cd = getModuleWorkingDir();
		System.setProperty("user.dir", cd);

		System.out.println("BUILT-IN-WRAPPER: Used working dir " + cd);

		serviceTerminate = false;
		try
		{
			do
			{
				Properties prop = new Properties();
				String options = "-jar";

				try
				{
					prop.load(new InputStreamReader(new FileInputStream(cd + "/conf/kros.properties"), "UTF-8"));
					int index = 0;
					// Reads server.wrapper.option.1, .2 and so on, stopping at the first missing
					// index, so a gap in the numbering drops every later option. For example,
					// option.1=-Xmx512m gives options "-jar -Xmx512m". Because options starts as
					// "-jar", the separator check is always true.
					while(prop.containsKey("server.wrapper.option." + ++index))
					{
						if(!options.isEmpty())
						{
							options += " ";
						}
						options += prop.getProperty("server.wrapper.option." + index);
					}
				} catch(java.io.IOException ex)
				{
					System.out.println("BUILT-IN-WRAPPER: No conf file found: " + cd + "/conf/kros.properties");
					System.out.println("BUILT-IN-WRAPPER: Using default options");
				}

				// The joined string is split on single spaces into separate arguments and the jar
				// path is appended. The example above becomes java, -jar, -Xmx512m,
				// <dir>/kros-gate.jar. The child gets no gateway options, so it takes main's
				// service-mode path.
				String[] cmd = ArrayUtils.add(("java " + options).split(" "), cd + "/kros-gate.jar");

				System.out.println("BUILT-IN-WRAPPER: Executing: " + String.join(" ", cmd));

				boolean reboot = launch(cmd);

				// A child that ends without printing the restart marker, such as one that was
				// killed or crashed before its finally block, ends the wrapper loop.
				if(!reboot)
				{
					System.out.println("BUILT-IN-WRAPPER: Stop server");
					serviceTerminate = true;
				}

				if(serviceTerminate)
				{
					System.out.println("BUILT-IN-WRAPPER: Shutdown server");
				} else
				{
					System.out.println("BUILT-IN-WRAPPER: Restart server");
				}
			} while(!serviceTerminate);
		} catch(java.io.IOException ex)
		{
			ex.printStackTrace(System.err);
		} catch(java.lang.InterruptedException ex)
		{
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Метод для останова программы, запущенной в режиме внешней "обертки" в качестве демона/службы.<br>
	 */
	public static void stop()
	{
		try
		{
			try
			{
				// In the wrapper parent these fields are null, because the -W branch exits main
				// before Jetty is started. They are set only when stop() runs inside a
				// service-mode process.
				if(webServer != null)
				{
					webServer.stop();
				}
			} catch(Exception ex)
			{
			}
			try
			{
				if(webArmServer != null)
				{
					webArmServer.stop();
				}
			} catch(Exception ex)
			{
			}

			String cd = getModuleWorkingDir();
			System.setProperty("user.dir", cd);

			System.out.println("BUILT-IN-WRAPPER: Used working dir " + cd);

			System.out.println("BUILT-IN-WRAPPER: Stop server");
			// The flag is set before the marker is deleted, so the restart loop sees it when the
			// child it is waiting on exits.
			serviceTerminate = true;

			String fn = cd + File.separatorChar + "conf" + File.separatorChar + "kros.active";
			System.out.println("BUILT-IN-WRAPPER: Delete " + fn);
			File f = new File(fn);
			// Deleting the marker makes the child's one-second polling loop in main end, which
			// starts the child's orderly shutdown.
			f.delete();

			// serviceDescriptor holds the last child process started by launch(). Waiting on it
			// lets the child finish its shutdown before this JVM, usually in a shutdown hook,
			// exits.
			if(serviceDescriptor != null)
			{
				System.out.println("BUILT-IN-WRAPPER: Waiting for process shutdown...");
				serviceDescriptor.waitFor();
				System.out.println("BUILT-IN-WRAPPER: Process done");
			}
		} catch(java.lang.InterruptedException ex)
		{
			ex.printStackTrace(System.err);
		} catch(Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}

	private static void registerShutdownHook()
	{
		// The hook runs stop() when the wrapper JVM is shutting down, so ending the wrapper also
		// deletes the marker and waits for the child to stop.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				KrosGate.stop();
			}
		});
	}

	/**
	 * Starts the child with stderr merged into stdout and copies its output to this process's
	 * stdout in chunks of up to 256 bytes. It returns whether the restart marker was found when
	 * the output ended.
	 */
	public static boolean launch(String[] cmdarray) throws IOException, InterruptedException
	{
		boolean reboot = false;

		StringBuffer history = new StringBuffer(4096);
		byte[] buffer = new byte[256];

		ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
		processBuilder.redirectErrorStream(true);
		serviceDescriptor = processBuilder.start();
		InputStream in = serviceDescriptor.getInputStream();
		while(true)
		{
			int r = in.read(buffer);
			if(r <= 0)
			{
				break;
			}
			// The history keeps only the latest 4096 characters, which is enough to catch the
			// marker even when it is split across two reads. reboot is recomputed after every
			// chunk, so the returned value reflects the tail of the output.
			history.append(new String(buffer, 0, r));
			reboot = history.indexOf("FORCE REBOOT KrosGate") != -1;
			if(history.length() > 4096)
			{
				history.delete(0, history.length() - 4096);
			}
			System.out.write(buffer, 0, r);
		}
		in.close();
		// The child's output has ended, and the method still waits for the child to exit so
		// serviceDescriptor is not left running when the wrapper decides whether to restart.
		serviceDescriptor.waitFor();
		return reboot;
	}

	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------

	private static void showStatus() throws ReceiverNotFoundException, InterruptedException,
			OutOfBufferException
	{
		System.out.println("Соединение с сервером...");
		try
		{
			// The command connects to the local service on the first port expanded from
			// receiver.UdpPK4Jupiter.ports, which defaults to 10000.
			String p = Settings.getInstance().get("receiver.UdpPK4Jupiter.ports", "10000");
			int[] ports = ArrayUtils.toPrimitive(Interval.expandInterval(p).toArray(new Integer[0]));

			// A preliminary exchange sends word 0x0700 and reads one reply, which is discarded. An
			// IOException here or in the request below goes to the catch at the end and prints the
			// not-running message.
			try(UDPConnector udp = new UDPConnector("localhost", ports[0], 1000))
			{
				RCUdpRoot.send(true, udp, new ByteBuffer().putWord(0x0700));

				new ByteBuffer(udp.recv(100 * 1024)); // эхо
			}

			ByteBuffer response = new ByteBuffer();

			try(UDPConnector udp = new UDPConnector("localhost", ports[0], 1000))
			{
				RCUdpRoot.send(true, udp, new ByteBuffer().putWord(0x0200));

				int parts = 1;
				int pos = 0;

				// Reassembles a reply split across datagrams. Each datagram is read from offset 8,
				// takes a fragment index byte and a fragment count byte, and adds the rest to
				// response. With a count of 3, the loop stops after the datagram whose index is 2,
				// since 2 + 1 is no longer less than 3.
				do
				{
					ByteBuffer b = new ByteBuffer(udp.recv(100 * 1024));
					b.setPos(8);
					pos = b.getByte();
					parts = b.getByte();
					response.append(b.getRest());
				} while((pos + 1) < parts);
			}

			// The reassembled reply starts with a result word, where 0 means success, followed by
			// a string that is parsed as the KrosStatus JSON.
			int result = response.getWord();
			String str = response.getString();

			if(result == 0)
			{
				KrosStatus status = JsonHelper.parseJsonPacket(TimeZone.getDefault(), str, KrosStatus.class);

				System.out.println();
				System.out.println("Состояние сервера на " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
				System.out.println();
				System.out.println(status.toString());
			} else
			{
				System.out.println();
				System.out.println("Ошибка запроса состояния сервера");
			}
		} catch(IOException ex)
		{
			System.out.println();
			System.out.println("Ошибка соединения с сервером. Проверьте, запущен ли сервис.");
		}
	}

	private static void showVersion() throws ReceiverNotFoundException, IOException,
			InterruptedException, OutOfBufferException, Exception
	{
		System.out.println("Соединение с сервером...");
		try
		{
			String p = Settings.getInstance().get("receiver.UdpPK4Jupiter.ports", "10000");
			int[] ports = ArrayUtils.toPrimitive(Interval.expandInterval(p).toArray(new Integer[0]));

			// Same preliminary exchange and fragment reassembly as in showStatus, but with 60000
			// instead of 1000 as the connector's third argument for the request connection.
			try(UDPConnector udp = new UDPConnector("localhost", ports[0], 1000))
			{
				RCUdpRoot.send(true, udp, new ByteBuffer().putWord(0x0700));

				new ByteBuffer(udp.recv(100 * 1024)); // эхо
			}

			ByteBuffer response = new ByteBuffer();

			try(UDPConnector udp = new UDPConnector("localhost", ports[0], 60000))
			{
				RCUdpRoot.send(true, udp, new ByteBuffer().putWord(0x0300));

				int parts = 1;
				int pos = 0;

				do
				{
					ByteBuffer b = new ByteBuffer(udp.recv(100 * 1024));
					b.setPos(8);
					pos = b.getByte();
					parts = b.getByte();
					response.append(b.getRest());
				} while((pos + 1) < parts);
			}

			int result = response.getWord();
			String str = response.getString();

			// On success the string is the available release, printed next to the current release
			// that Root reports.
			if(result == 0)
			{
				System.out.println();
				System.out.println("Текущая версия: " + Root.getInstance().getCurrentServerRelease());
				System.out.println("      Доступна: " + str);
			} else
			{
				System.out.println();
				System.out.println("Ошибка запроса версии сервера");
			}
		} catch(IOException ex)
		{
			System.out.println();
			System.out.println("Сервис шлюза не отвечает. Перенаправление запроса на сервер лицензирования...");

			Class.forName("org.hsqldb.jdbc.JDBCDriver");

			DB.connect("check");
			DB.check("/conf/db-schema.xml");

			DBCore.init(getModuleWorkingDir() + File.separatorChar + "conf/kros-gate.db");

			Root.getInstance().init();

			String[] strs = Root.getInstance().requestLastServerRelease("gate", null);

			if(strs.length > 0)
			{
				String str = strs[0];

				System.out.println();
				System.out.println("Текущая версия: " + Root.getInstance().getCurrentServerRelease());
				System.out.println("      Доступна: " + str);
			}
		}
	}

	private static void showNews() throws ReceiverNotFoundException, IOException,
			InterruptedException, OutOfBufferException, Exception
	{
		System.out.println("Соединение с сервером...");
		try
		{
			String p = Settings.getInstance().get("receiver.UdpPK4Jupiter.ports", "10000");
			int[] ports = ArrayUtils.toPrimitive(Interval.expandInterval(p).toArray(new Integer[0]));

			try(UDPConnector udp = new UDPConnector("localhost", ports[0], 1000))
			{
				RCUdpRoot.send(true, udp, new ByteBuffer().putWord(0x0700));

				new ByteBuffer(udp.recv(100 * 1024)); // эхо
			}

			ByteBuffer response = new ByteBuffer();

			try(UDPConnector udp = new UDPConnector("localhost", ports[0], 60000))
			{
				RCUdpRoot.send(true, udp, new ByteBuffer().putWord(0x0400));

				int parts = 1;
				int pos = 0;

				do
				{
					ByteBuffer b = new ByteBuffer(udp.recv(100 * 1024));
					b.setPos(8);
					pos = b.getByte();
					parts = b.getByte();
					response.append(b.getRest());
				} while((pos + 1) < parts);
			}

			int result = response.getWord();
			String str = response.getString();

			// On success the returned string is printed unchanged; the fallback below prints
			// Root's news string the same way.
			if(result == 0)
			{
				System.out.println();
				System.out.println(str);
			} else
			{
				System.out.println();
				System.out.println("Ошибка запроса новостей сервера");
			}
		} catch(IOException ex)
		{
			System.out.println();
			System.out.println(
					"Сервис шлюза не отвечает. Перенаправление запроса на сервер лицензирования...");

			Class.forName("org.hsqldb.jdbc.JDBCDriver");

			DB.connect("check");
			DB.check("/conf/db-schema.xml");

			DBCore.init(getModuleWorkingDir() + File.separatorChar + "conf/kros-gate.db");

			Root.getInstance().init();

			String str = Root.getInstance().requestServerNews("gate", null);

			System.out.println();
			System.out.println(str);
		}
	}

	private static void upgradeVersion() throws ReceiverNotFoundException, IOException,
			InterruptedException, OutOfBufferException, Exception
	{
		System.out.println("Соединение с сервером...");
		try
		{
			String p = Settings.getInstance().get("receiver.UdpPK4Jupiter.ports", "10000");
			int[] ports = ArrayUtils.toPrimitive(Interval.expandInterval(p).toArray(new Integer[0]));

			try(UDPConnector udp = new UDPConnector("localhost", ports[0], 1000))
			{
				RCUdpRoot.send(true, udp, new ByteBuffer().putWord(0x0700));

				new ByteBuffer(udp.recv(100 * 1024)); // эхо
			}

			try(UDPConnector udp = new UDPConnector("localhost", ports[0], 60000))
			{
				RCUdpRoot.send(true, udp, new ByteBuffer().putWord(0x0500));

				int parts = 1;
				int pos = 0;

				// The request connection can carry several replies, each reassembled from its own
				// fragments. Result 0x0600 carries a progress line, printed the same way as the
				// status monitor in main, and the loop continues. Result 0 ends with "...", and
				// any other code prints an error and ends.
				while(true)
				{
					ByteBuffer response = new ByteBuffer();

					do
					{
						ByteBuffer b = new ByteBuffer(udp.recv(100 * 1024));
						b.setPos(8);
						pos = b.getByte();
						parts = b.getByte();
						response.append(b.getRest());
					} while((pos + 1) < parts);

					int result = response.getWord();
					if(result == 0x0600)
					{
						String str = response.getString();
						if(str.charAt(0) == '\r')
						{ // при обработке строки с '\r' позиция курсора перемещается в начало строки и старая строка печатается поверх старой
							System.out.print(str);
						} else
						{
							System.out.println(str);
						}
					} else if(result == 0)
					{
						System.out.println("...");
						break;
					} else
					{
						System.out.println();
						System.out.println("Ошибка запроса обновления шлюза");
						break;
					}
				}
			}
		} catch(IOException ex)
		{
			System.out.println();
			System.out.println(
					"Сервис шлюза не отвечает. Перенаправление запроса на сервер лицензирования...");

			System.out.println();

			Class.forName("org.hsqldb.jdbc.JDBCDriver");

			DB.connect("check");
			DB.check("/conf/db-schema.xml");

			DBCore.init(getModuleWorkingDir() + File.separatorChar + "conf/kros-gate.db");

			Root.getInstance().init();

			Root.getInstance().upgradeServerVersion("gate", null);
		}
	}

	private static void registerGate() throws ReceiverNotFoundException, IOException,
			InterruptedException, OutOfBufferException, Exception
	{
		System.out.println("Соединение с сервером...");
		try
		{
			String p = Settings.getInstance().get("receiver.UdpPK4Jupiter.ports", "10000");
			int[] ports = ArrayUtils.toPrimitive(Interval.expandInterval(p).toArray(new Integer[0]));

			try(UDPConnector udp = new UDPConnector("localhost", ports[0], 1000))
			{
				RCUdpRoot.send(true, udp, new ByteBuffer().putWord(0x0700));

				new ByteBuffer(udp.recv(100 * 1024)); // эхо
			}

			try(UDPConnector udp = new UDPConnector("localhost", ports[0], 60000))
			{
				RCUdpRoot.send(true, udp, new ByteBuffer().putWord(0x0800));

				int parts = 1;
				int pos = 0;

				// Same reply loop as in upgradeVersion: 0x0600 prints progress, 0 finishes and
				// anything else reports a registration error.
				while(true)
				{
					ByteBuffer response = new ByteBuffer();

					do
					{
						ByteBuffer b = new ByteBuffer(udp.recv(100 * 1024));
						b.setPos(8);
						pos = b.getByte();
						parts = b.getByte();
						response.append(b.getRest());
					} while((pos + 1) < parts);

					int result = response.getWord();
					if(result == 0x0600)
					{
						String str = response.getString();
						if(str.charAt(0) == '\r')
						{ // при обработке строки с '\r' позиция курсора перемещается в начало строки и старая строка печатается поверх старой
							System.out.print(str);
						} else
						{
							System.out.println(str);
						}
					} else if(result == 0)
					{
						System.out.println("...");
						break;
					} else
					{
						System.out.println();
						System.out.println("Ошибка регистрации шлюза");
						break;
					}
				}
			}
		} catch(IOException ex)
		{
			System.out.println();
			System.out.println(
					"Сервис шлюза не отвечает. Перенаправление запроса на сервер лицензирования...");

			System.out.println();

			Class.forName("org.hsqldb.jdbc.JDBCDriver");

			DB.connect("check");
			DB.check("/conf/db-schema.xml");

			DBCore.init(getModuleWorkingDir() + File.separatorChar + "conf/kros-gate.db");

			Root.getInstance().register(true);
		}
	}

	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------

	/**
	 * Получение версии программы
	 */
	public static String getVersion()
	{
		// The same string main prints for -V and in its startup banner.
		return VERSION_STR;
	}

}
