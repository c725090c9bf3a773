/*
 * Serves the gateway's /query endpoints: a pre-check before remote configuration of a device,
 * device lookup with command queueing, cipher-key changes and config drop, plus version, logout
 * and XML table export/import. doGet dispatches on the exact request URI; device actions first
 * resolve a device by id, number or CID channel oid and then act on it, with most failures turned
 * into a JSON error instead of a thrown exception. doPost accepts a multipart upload of a table,
 * pausing broadcasts for the import. Device state lives in DBCore and the Devices factory, and
 * commands reach devices only by being added to each device's command queue.
 */
package kros.gate.servlets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kros.common.enums.ChannelType;
import kros.common.enums.Command;
import kros.common.enums.FaultStatus;
import kros.common.enums.GuardStatus;
import kros.common.exceptions.DeviceNotFoundException;
import kros.common.exceptions.RequestErrorException;
import kros.common.exceptions.SectionNotFoundException;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.ISection;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.CommandDescriptor;
import kros.common.toolbox.JsonHelper;
import kros.common.toolbox.Log;
import kros.device.rc.pk.gost28147_89.GostKey256;
import kros.device.rc.pk.library.BoxForConfiguratorSingleton;
import kros.device.rc.pk.library.Toolbox;
import kros.gate.KrosGate;
import kros.gate.factory.Broadcasts;
import kros.gate.factory.Devices;
import kros.gate.http.HttpHelper;
import kros.gate.http.NetFactoryGate;
import kros.gate.http.SessionData;
import kros.gate.primitives.Device;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.websocket.api.Session;

public class QueryServlet extends HttpServlet {

    /**
     * Part of the settings key broadcast:broadcast.TestBroadcast.context.options.decimal, which
     * decides whether an oid in /query/device is read as decimal or as hexadecimal.
     */
    private static final String BR_NAME = "TestBroadcast";

    /**
     * One shared generator for every key made by generateKeyCipher, so it is not reseeded on each
     * request.
     */
    private static final SecureRandom KEY_RANDOM = new SecureRandom();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)	throws ServletException, IOException {
        // URI matching is exact, so a trailing slash or an extra path segment falls through to the
        // final request error.
        if(req.getRequestURI().equals("/query/learnmode")) {

            try {
                if (req.getParameter("id") != null
                        && !req.getParameter("id").equals("")) {

                    Long deviceID = Long.parseLong(req.getParameter("id"));

                    boolean isOk = true;

                    // A device already in local learn mode is refused outright; the other checks
                    // run only when it is off.
                    boolean learnMode = DBCore.getDevices().get(deviceID).isLearnMode();

                    if(!learnMode) {

                        if (NetFactoryGate.getInstance().getWebSockets() != null) {
                            Set<Session> sessions = NetFactoryGate.getInstance().getWebSockets();

                            Iterator<Session> sessionIterator = sessions.iterator();

                            while (sessionIterator.hasNext()) {
                                Session webSocket = sessionIterator.next();

                                SessionData sessionData = NetFactoryGate.getInstance().getSessionData().get(webSocket);

                                // Any open websocket session with configuration enabled for this
                                // same device blocks the request, so two configurators cannot work
                                // on one device at once.
                                if (sessionData.getEnableConfig() && deviceID.equals(sessionData.getDeviceID())) {
                                    isOk = false;
                                    break;
                                }
                            }
                            if (isOk) {
                                // Order matters: a busy configurator is reported first, then a
                                // lost link (fault status not NotFault), and only then guard
                                // status, which is sent as a question via makeAsk rather than an
                                // error.
                                if (!DBCore.getDevices().get(deviceID).getFaultStatus().equals(FaultStatus.NotFault)) {
                                    HttpHelper.sendCustomJson(resp, HttpHelper.makeError("Потеря связи с устройством, конфигурирование невозможно"));
                                    return;
                                }
                                if (!DBCore.getDevices().get(deviceID).getGuardStatus().equals(GuardStatus.NotGuard)) {
                                    HttpHelper.sendCustomJson(resp, HttpHelper.makeAsk("Прибор находится на охране"));
                                    return;
                                }

                                HttpHelper.sendJson(resp, "\"OK\"");
                                return;

                            } else {
                                HttpHelper.sendCustomJson(resp, HttpHelper.makeError("Удаленное конфигурирование прибора ЗАПРЕЩЕНО. Конфигуратор уже запущен"));
                                return;
                            }
                        }
                    } else
                        HttpHelper.sendCustomJson(resp, HttpHelper.makeError("Удаленное конфигурирование прибора ЗАПРЕЩЕНО. Запущен локальный конфигуратор"));
                }
            } catch (Exception ex) {
                // Covers a missing or non-numeric id as well as an unknown device, which all end
                // as the same generic error response.
                Log.log("WEBSocket", "/query/learnmode exception").error(ex);
                HttpHelper.sendCustomJson(resp, HttpHelper.makeError("Ошибка проведения операции"));
            }

        } else if (req.getRequestURI().equals("/query/device")) {
            // Stays null until one of the three lookups succeeds; a null here later produces the
            // device-not-found error.
            IDevice dev = null;
            try {
                if(req.getParameter("id") != null){
                    long id = Long.parseLong(req.getParameter("id"));
                    // Lookup by id goes through the Devices factory, while lookup by number scans
                    // DBCore's device map and stops at the first device whose number matches.
                    dev = (Device) Devices.getInstance().get(id);
                } else if(req.getParameter("number") != null){
                    for (IDevice d : DBCore.getDevices().values()) {
                        if (d.getNumber().equals(req.getParameter("number"))) {
                            dev = d;
                            break;
                        }
                    }
                } else if(req.getParameter("oid") != null){

                    boolean decType = Settings.getInstance().get("broadcast:broadcast."+BR_NAME+".context.options.decimal", false);
                    // Example: oid=1F gives 31 in hexadecimal mode, while in decimal mode the same
                    // text throws NumberFormatException, is logged by the outer catch, and the
                    // client gets the device-not-found error.
                    long oid = decType ? Long.parseLong(req.getParameter("oid")) : Long.parseUnsignedLong(req.getParameter("oid"), 16);

                    for(IChannel ch : DBCore.getChannels().values()){
                        try {
                            // A channel whose oid parameter is absent or not a Long throws here;
                            // the inner catch skips just that channel so the scan goes on.
                            if (ch.getType() == ChannelType.CID && ((Long)ch.getParameter("oid")).longValue() == oid) {
                                Long id = ch.getDeviceId();
                                dev = Devices.getInstance().get(id);
                                break;
                            }
                        } catch(Exception ex){
                            // channel without a usable oid, skip it
                        }
                    }
                }
            } catch(Exception ex){
                //not found by 'id' or 'number' or 'oid', skipping..
                Log.log("WEBSocket", "/query/device/number...DeviceNotFound exception").error(ex, ex);
            }

            if(dev != null){
                try{
                    if(req.getParameter("command") != null){
                        // Only commands prefixed with CMD: in any case are accepted, which also
                        // guarantees parseCommand can strip four characters.
                        if(!req.getParameter("command").toUpperCase().startsWith("CMD:"))
                            throw new RequestErrorException("Прямая отправка комманд не поддерживается.");

						Command cmd = parseCommand(req);
						
						String suffix = "";
						
						// Unless force=true is given, the section argument gets the ",safe"
						// suffix, so section 3 is queued as "3,safe".
						if( ! "true".equals(req.getParameter("force")) )
							suffix = ",safe";

						// Arm and Disarm without a parameter apply to every ordinary section;
						// control, fire, kts, gas and water sections are skipped and never queued.
						if (cmd == Command.Arm || cmd == Command.Disarm) {
							if(req.getParameter("parameter") == null)
							{
								for(ISection section : dev.getSections())
								{
									if (section.isControl() ||
										section.isFire() || 
										section.isKts() || 
										section.isGas() || 
										section.isWater())
										continue;
									
									dev.getCommandsQueue().add(
										new CommandDescriptor(cmd, "" + section.getIndex() + suffix) );
								}
								
								HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "OK")); return;
							}
							
							// With an explicit section, a section that holds a control loop is
							// rejected before anything is queued; a non-numeric parameter fails in
							// parseInt and ends in the generic catch below.
							if( dev.getSectionByIndex( 
									Integer.parseInt(req.getParameter("parameter"))) .isControl()  )
							{
								HttpHelper.sendError(resp, "Попытка взятия/снятия раздела содержащего управляющий шлейф"); return;
							}
								
							dev.getCommandsQueue().add(
								new CommandDescriptor(cmd, "" + req.getParameter("parameter") + suffix) );
							
							HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "OK")); return;
						}
						
                        if (cmd == Command.GetConfig) {
                            try {
                                // The parameter is optional for GetConfig and forwarded unchanged
                                // when present.
                                if(req.getParameter("parameter") != null)
                                    dev.getCommandsQueue().add(new CommandDescriptor(Command.GetConfig, req.getParameter("parameter")));
                                else
                                    dev.getCommandsQueue().add(new CommandDescriptor(Command.GetConfig));
                                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "OK"));
                            } catch(Exception ex){
                                Log.log("WEBSocket", "/query/device...GetConfig exception").error(ex);
                                HttpHelper.sendError(resp, "Ошибка при получении конфигурации прибора");
                            }
                        } else if (cmd == Command.GetCondition) {
                            try {
                                dev.getCommandsQueue().add(new CommandDescriptor(Command.GetCondition));
                                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "OK"));
                            } catch(Exception ex){
                                Log.log("WEBSocket", "/query/device...GetCondition exception").error(ex);
                                HttpHelper.sendError(resp, "Ошибка при получении состояния прибора");
                            }
                        } else if (cmd == Command.GetLog) {
                            if(req.getParameter("parameter") != null) {
                                try {
                                    // The parameter must look like 2024-01-31T10:15:00 and is read
                                    // in the server's default time zone, then queued as a
                                    // Timestamp of the same instant.
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    Date date = dateFormat.parse(req.getParameter("parameter"));
                                    long time = date.getTime();
                                    dev.getCommandsQueue().add(new CommandDescriptor(Command.GetLog, new Timestamp(time)));
                                    HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "OK"));
                                } catch (Exception ex) {
                                    Log.log("WEBSocket", "/query/device...GetLog exception").error(ex);
                                    HttpHelper.sendError(resp, "Ошибка при получении лога прибора");
                                }
                            } else {
                                Log.log("WEBSocket", "/query/device...GetLog exception").error("Ошибка при получении лога прибора: Не задан параметр");
                                HttpHelper.sendError(resp, "Ошибка при получении лога прибора: Не задан параметр");
                            }
                        } else {
                            // Any other command is queued with its raw parameter, which may be
                            // null; a false result from add is reported as a failed command.
                            if(dev.getCommandsQueue().add(new CommandDescriptor(cmd, req.getParameter("parameter"))))
                                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "OK"));
                            else
                                HttpHelper.sendError(resp, "Ошибка выполнения команды");
                        }
                    } else if(req.getParameter("key") != null) {
						IChannel pk4 = dev.getChannel( ChannelType.PK4 );
						
						// The active key is read from keyCipher only for comparison and display;
						// every change below is written to keyTemporary instead.
						String currentKey = new ByteBuffer ( (byte[])pk4.getParameter("keyCipher")) .toHex();
						String defaultKey = new ByteBuffer( GostKey256.DEFAULT.fromGostKey() ) .toHex();
						
						// drop stages the default key, new stages a freshly generated one, show
						// returns the active key as hex, and a 64-character value is taken as a
						// hex key of 32 bytes.
						if    ( "drop".equals( req.getParameter("key")) ) {
							pk4.setParameter("keyTemporary", new ByteBuffer( defaultKey ).getBuffer() );
            				HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "OK"));
						}
						else if( "new".equals ( req.getParameter("key")) ) {
							String newKey = new ByteBuffer( generateKeyCipher() ) .toHex();
							pk4.setParameter("keyTemporary", new ByteBuffer( newKey ).getBuffer() );
            				HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "OK"));
						}
						else if( "show".equals( req.getParameter("key") ) ) {
							HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), currentKey));
						} 
						else if( req.getParameter("key").length() == 64 ) {
							String newKey = req.getParameter("key");
							
							// Writing is skipped when the supplied key equals the active one, so
							// keyTemporary is left untouched in that case.
							if( ! currentKey.equals( newKey ))
								pk4.setParameter("keyTemporary", new ByteBuffer( newKey ).getBuffer() );
							
            				HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "OK"));
						}
						else {
                            HttpHelper.sendError(resp, "Ошибка выполнения команды");
                        }
					} else if(req.getParameter("dropconfig") != null) {
						// Marks the device's configuration as dropped and removes the device from
						// the configurator box by its id.
						dev.setDropConfig(true);
						BoxForConfiguratorSingleton.getInstance().removeDevice(dev.getId());
						HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "OK"));
                    } else {
                        // With no command, key or dropconfig parameter, the device itself is
                        // returned serialized as JSON.
                        HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), dev));
                    }
                } catch(DeviceNotFoundException ex) {
                    Log.log("WEBSocket", "/query/device/id...DeviceNotFound exception").error(ex);
                    HttpHelper.sendError(resp, ex.toString());
                } catch(SQLException ex) {
                    Log.log("WEBSocket", "/query/device/id...SQLException exception").error(ex);
                    HttpHelper.sendError(resp, ex.toString());
                } catch (SectionNotFoundException ex) {
                    Log.log("WEBSocket", "/query/device/id...SectionNotFoundException exception").error(ex);
                    HttpHelper.sendError(resp, ex.toString());
                } catch (RequestErrorException ex) {
                    Log.log("WEBSocket", "/query/device/id...RequestErrorException exception").error(ex);
                    HttpHelper.sendError(resp, ex.toString());
                }  catch (Exception ex) {
                    Log.log("WEBSocket", "/query/device/id... exception").error(ex);
                    HttpHelper.sendError(resp, ex.toString());
                }
            } else {
                // Reached when no lookup parameter was given or no device matched.
                HttpHelper.sendError(resp, "Прибор не найден");
            }
        } else if(req.getRequestURI().equals("/query/version")){
            try {
                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), KrosGate.getVersion()));
            } catch (Exception ex){
                Log.log("WEBSocket", "/query/version exception").error(ex);
            }
        } else if(req.getRequestURI().equals("/query/logout")){
            try {
				// Logout answers with a 401 status and no JSON body.
				resp.sendError(401);
            } catch (Exception ex){
                Log.log("WEBSocket", "logout exception").error(ex);
            }
        } else if(req.getRequestURI().equals("/query/table")){
            if(req.getParameter("export") != null){
                try {
                    // The export table name is the file name with its .xml part cut off, e.g.
                    // export=codes.xml exports table codes and sends it back under the name
                    // codes.xml.
                    HttpHelper.uploadBinary(req, resp, HttpHelper.export(req.getParameter("export").split(".xml")[0], "utf-8"), req.getParameter("export"), "utf-8");
                } catch (Exception ex){
                    Log.log("WEBSocket", "export exception").error(ex, ex);
                    HttpHelper.sendError(resp, "Ошибка экспорта");
                }
            } else
                HttpHelper.sendError(resp, "Ошибка запроса");
        } else
            HttpHelper.sendError(resp, "Ошибка запроса");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)	throws ServletException, IOException {
        if(req.getRequestURI().equals("/query/table")){
            try {
                byte[] xml = null;
                byte[] body = null;
                String fileName = "";
                String boundary = null;
                // Only a multipart request gets a boundary; it is everything after "boundary=" in
                // the Content-type header.
                if(req.getHeader("Content-type") != null && req.getHeader("Content-type").toLowerCase().contains("multipart/form-data"))
                    boundary = req.getHeader("Content-type").split("boundary=")[1];

                // The whole body is read into memory before parsing.
                body = IOUtils.toByteArray(req.getInputStream());

                if(boundary != null){
                    // skip the part headers up to the empty line, then cut the file off at the closing boundary
                    ByteArrayInputStream in = new ByteArrayInputStream(body);
                    String line = "";
                    while(true) {
                        // Lines are read up to the first empty line, which ends the part headers,
                        // so the stream then stands at the start of the file content.
                        line = Toolbox.readString(in);
                        if (line.isEmpty()) {
                            break;
                        }
                    }
                    xml = Toolbox.readObject(in);
                    int pos = Toolbox.indexOf(xml, boundary.getBytes("UTF-8"));
                    if(pos != -1){
                        // In multipart data each boundary is preceded by CR, LF and two dashes, so
                        // cutting four bytes before the found boundary leaves just the file bytes.
                        xml = Toolbox.copy(xml, 0, pos - 4);
                    }
                }
                // Broadcasts are stopped during the import and restarted in finally, so they
                // resume whether the import succeeds, reports errors or throws.
                Broadcasts.getInstance().stop();
                // Without a multipart boundary xml is still null when passed to importTable.
                if(HttpHelper.importTable(xml))
                    HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "OK"));
                else
                    HttpHelper.sendError(resp, "При импорте файла возникли ошибки. Проверьте таблицу перекодировки.");
            } catch(Exception ex){
                HttpHelper.sendError(resp, "Ошибка импорта");
                Log.log("WEBSocket", "Ошибка импорта").error(ex, ex);
            } finally {
                Broadcasts.getInstance().start();
            }
        } else {
            HttpHelper.sendError(resp, "Ошибка запроса");
        }
    }

    /**
     * Expects a command of at least four characters, which doGet ensures by the CMD: check.
     */
    private static Command parseCommand(HttpServletRequest req) {
        String cd = req.getParameter("command").substring(4);
		
        // The five commands handled by name are matched in any case, e.g. cmd:getlog becomes
        // GetLog.
        if(cd.toUpperCase().equals("ARM"))
            return Command.Arm;
        if(cd.toUpperCase().equals("DISARM"))
            return Command.Disarm;
        if(cd.toUpperCase().equals("GETCONDITION"))
            return Command.GetCondition;
        if(cd.toUpperCase().equals("GETCONFIG"))
            return Command.GetConfig;
        if(cd.toUpperCase().equals("GETLOG"))
            return Command.GetLog;
		
        // Other names must match a Command constant exactly, case included; an unknown name throws
        // IllegalArgumentException.
        return Command.valueOf(req.getParameter("command").substring(4));
    }

	/** Генерирует новый случайный ключ шифрования (4 x 8 байт) */
	public static byte[] generateKeyCipher() {
		ByteBuffer dest = new ByteBuffer();
		
		for(int i = 0; i < 4; i++) {
			// Masking with Long.MAX_VALUE clears the sign bit, and inverting then sets it, so each
			// of the four longs has its top bit set; for v = 5 the stored value is ~5 = -6.
			long v = KEY_RANDOM.nextLong() & Long.MAX_VALUE;
			dest.putLong( ~v );
		}
		
		return dest.getBuffer();
    }
}
