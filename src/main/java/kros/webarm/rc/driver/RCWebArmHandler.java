/*
 * Serves one WebSocket client of the web workstation: it registers the connection, authenticates
 * it by token, then answers JSON requests of the form {action, result}. Until the session appears
 * in the gate's session-to-user map, every message goes to the token check, and after that the
 * action chooses between sending data, queuing arm or disarm commands, and aborting an alarm.
 * Replies are built as JSON strings by WebSocketToolbox and written to the stored session. The set
 * of open WebArm sockets and the session-user map live in NetFactoryGate and are shared with other
 * connections; alarm aborts are pushed to every socket in that set.
 */
package kros.webarm.rc.driver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import kros.common.enums.AlarmStatus;
import kros.common.enums.Command;
import kros.common.enums.WebConnectType;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IKrosGateUser;
import kros.common.interfaces.ISection;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.AtomTime;
import kros.common.toolbox.CommandDescriptor;
import kros.common.toolbox.Log;
import kros.envelope.enums.Event;
import kros.envelope.enums.EventType;
import kros.envelope.interfaces.IEnvelope;
import kros.gate.factory.Broadcasts;
import kros.gate.http.NetFactoryGate;
import kros.gate.http.WebSocketToolbox;
import kros.gate.primitives.AlarmArchive;
import kros.gate.primitives.Device;
import kros.gate.primitives.EnvelopeRecord;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public class RCWebArmHandler
{
    /**
     * Assigned in onConnect and used by every later handler to reply to this client and as its key
     * in the session-user map.
     */
    private Session session;
    
    @OnWebSocketConnect
    public void onConnect( Session sess )
    {       
        try
        {
            Log.log( "WEBArm", "WEBArm" ).info( "Connect: " + sess.getRemoteAddress().getAddress() );
            NetFactoryGate.getInstance().getWebArmSockets().add( sess );
            // Jetty takes the idle timeout in milliseconds, so 10,800,000 ms lets a quiet client
            // stay connected for 3 hours.
            sess.setIdleTimeout( 10800000 );
            session = sess;
        }
        catch (Exception ex)
        {
            Log.log( "WEBArm", "WEBSocket connection exception" ).error( ex, ex );
        }
    }
    
    public Session getSession()
    {
        return session;
    }

    @OnWebSocketMessage
    public void onText( String message )
    {
        try
        {
            // A missing "action" or "result" key, or a non-object payload, throws here and ends in
            // the generic error reply below.
            JsonObject jobject = new JsonParser().parse( message ).getAsJsonObject();
            String action = jobject.get("action").getAsString();
            JsonObject result = jobject.get("result").getAsJsonObject();
            
            // Any message from a session not yet mapped to a user, including a first message that
            // is not an authorization, is handled only as an authorization attempt.
            if( !NetFactoryGate.getInstance().getSessionUser().containsKey( session ) )
                checkAuthorization( action, result );
            else
                switch (action)
                {
                    case "get":
                        // Only the first key found in this order is served, so
                        // {"devices":1,"faults":1} returns only devices; a "get" with none of
                        // these keys gets no reply.
                        if( result.has( "devices" ) )
                            sendDevices();
                        else if( result.has( "faults" ) )
                            sendFaults();
                        else if( result.has( "alarms" ) )
                            sendAlarms();
                        else if( result.has( "events" ) )
                            sendEvents();
                        else if( result.has( "sections" ) )
                            sendSections();
                        else if( result.has( "alarmsArchive" ) )
                            sendAlarmsArchive( result );
                        else if( result.has( "eventsArchive" ) )
                            sendEventsArchive( result );
                        break;
                    case "arm":
                    // Both actions share one handler, which reads the action again to pick the
                    // command.
                    case "disarm":
                        armDisarmDevice( jobject );
                        break;
                    case "abort":
                        // A missing "alarm" key throws before abortAlarm runs and is answered by
                        // the generic error below.
                        abortAlarm( result.get( "alarm" ).getAsLong() );
                        break;
                }
        }
        catch( Exception ex )
        {
            // If even the error reply cannot be written, the failure is only logged and the
            // message is dropped.
            try
            {
                Log.log( "WEBArm", "WEBSocket error" ).error( ex, ex );
                session.getRemote().sendString( WebSocketToolbox.sendError( "Внутренняя ошибка" ) );
            }
            catch( IOException ex1 )
            {
                Log.log( "WEBArm", "WEBSocket error" ).error( ex1, ex1 );
            }
        }
    }
    
    @OnWebSocketClose
    public void onClose( Session sess, int statusCode, String reason )
    {
        // Removing the session from both shared collections keeps later broadcasts from targeting
        // it and drops its user mapping.
        NetFactoryGate.getInstance().getWebArmSockets().remove( sess );
        NetFactoryGate.getInstance().getSessionUser().remove( sess );
        Log.log( "WEBArm", "WEBArm" ).info( "Disconnect: " + sess.getRemoteAddress().getAddress() );
    }
    
    private void checkAuthorization( String action, JsonObject result ) throws IOException
    {
        // The lookup uses the MD5 digest of the supplied token, not the raw token.
        if( action.equals( "authorization" ) && result.has( "token" ) )
        {
            IKrosGateUser user = WebSocketToolbox.findUserByToken(
                                     DBCore.MD5( result.get( "token" ).getAsString() ) );
            if( user != null )
            {
                // Once mapped, the session's later messages reach the action switch in onText.
                NetFactoryGate.getInstance().getSessionUser().put( session, user );
                return;
            }
        }
        // Reached for a wrong action, a missing token or an unknown token: the client gets an
        // error and the connection is closed.
        session.getRemote().sendString( WebSocketToolbox.sendError( "Не удалось подключиться" ) );
        session.disconnect();
    }
    
    /**
     * Each send method follows one pattern: a failed write is logged and an error reply is tried;
     * if that second write also fails, the IOException goes up to onText, which tries one more
     * error reply.
     */
    private void sendDevices() throws IOException
    {
        try
        {
            session.getRemote().sendString( WebSocketToolbox.sendDevices( WebConnectType.WebArm ) );
        }
        catch (IOException ex)
        {
            Log.log( "WEBArm", "WEBSocket sending devices message exception" ).error( ex, ex );            
            session.getRemote().sendString( WebSocketToolbox.sendError( "Ошибка отправки приборов" ) );
        }
    }
    
    /**
     * Same send-then-error-reply pattern as sendDevices, for faults.
     */
    private void sendFaults() throws SQLException, IOException
    {
        try
        {
            session.getRemote().sendString( WebSocketToolbox.sendFaults() );
        }
        catch (IOException ex)
        {
            Log.log( "WEBArm", "WEBSocket sending faults message exception" ).error( ex, ex );            
            session.getRemote().sendString( WebSocketToolbox.sendError( "Ошибка отправки неисправностей" ) );
        } 
    }
    
    /**
     * Same pattern, for the current alarms.
     */
    private void sendAlarms() throws IOException, SQLException
    {
        try
        {
            session.getRemote().sendString( WebSocketToolbox.sendAlarms( ) );
        }
        catch (IOException ex)
        {
            Log.log( "WEBArm", "WEBSocket sending alarms message exception" ).error( ex, ex );            
            session.getRemote().sendString( WebSocketToolbox.sendError( "Ошибка отправки тревог" ) );
        }
    }
    
    /**
     * Same pattern, for the event feed without a date range.
     */
    private void sendEvents() throws SQLException, IOException
    {
        try
        {
            session.getRemote().sendString( WebSocketToolbox.sendEvents( ) );
        }
        catch (IOException ex)
        {
            Log.log( "WEBArm", "WEBSocket sending events message exception" ).error( ex, ex );            
            session.getRemote().sendString( WebSocketToolbox.sendError( "Ошибка отправки ленты сообщений" ) );
        }
    }
    
    /**
     * Same pattern, for sections and zones.
     */
    private void sendSections() throws Exception
    {
        try
        {
            session.getRemote().sendString( WebSocketToolbox.sendSections() );
        }
        catch (IOException ex)
        {
            Log.log( "WEBArm", "WEBSocket sending sections message exception" ).error( ex, ex );            
            session.getRemote().sendString( WebSocketToolbox.sendError( "Ошибка отправки разделов и зон" ) );
        }
    }
    
    /**
     * Checks the request keys in priority order: device, then a date range, then an alarm archive
     * ID, then an envelope ID. A request matching none sends nothing. Every failure here,
     * including a date that does not match the pattern, is logged and answered with an archive
     * error, so nothing reaches onText.
     */
    private void sendAlarmsArchive( JsonObject jo ) throws IOException
    {
        try
        {
            if( jo.has( "device" ) )
                makeAlarmsArchiveForDevice( jo.get( "device" ).getAsLong() );
            else if( jo.has( "dateStart" ) && jo.has( "dateEnd" ) )
                makeAlarmsArchiveForDates(
                    new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm" ).parse( jo.get( "dateStart" ).getAsString() ),
                    new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm" ).parse( jo.get( "dateEnd" ).getAsString() ) );
            else if( jo.has( "alarmArchiveID" ) )
                makeAlarmsArchiveByID( jo.get( "alarmArchiveID" ).getAsLong() );
            else if( jo.has( "envelopeID" ) )
                makeAlarmsArchiveByEnvelopeID( jo.get( "envelopeID" ).getAsLong() );
        }
        catch (Exception ex)
        {
            Log.log( "WEBArm", "WEBSocket sending archive messages exception" ).error( ex, ex );            
            session.getRemote().sendString( WebSocketToolbox.sendError( "Ошибка отправки архива тревог" ) );
        }
    }
    
    private void makeAlarmsArchiveForDevice( long deviceID ) throws SQLException, IOException
    {
        // The archive is queried by the device's number, which is found from the numeric device
        // ID.
        String devNumber = DBCore.getDevices().get( deviceID ).getNumber();
        session.getRemote().sendString( WebSocketToolbox.sendAlarmsArchive( devNumber ) );
    }
    
    private void makeAlarmsArchiveForDates( Date start, Date end ) throws SQLException, IOException
    {
        session.getRemote().sendString( WebSocketToolbox.sendAlarmsArchive( start, end ) );
    }
    
    private void makeAlarmsArchiveByID( long archiveID ) throws SQLException, IOException
    {
        session.getRemote().sendString( WebSocketToolbox.sendAlarmArchive( archiveID ) );
    }
    
    private void makeAlarmsArchiveByEnvelopeID( long envelopeID ) throws SQLException, IOException
    {
        session.getRemote().sendString( WebSocketToolbox.sendNotAbortedAlarmArchive( envelopeID ) );
    }
    
    /**
     * Sends only when both dateStart and dateEnd are given; otherwise the request gets no reply.
     * Unlike the alarm archive, parse and database errors are not caught here and reach onText's
     * generic error reply.
     */
    private void sendEventsArchive( JsonObject jo ) throws ParseException, SQLException, IOException
    {
        if( jo.has( "dateStart" ) && jo.has( "dateEnd" ) )
        {
            Date d1 = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm" ).parse( jo.get( "dateStart" ).getAsString() );
            Date d2 = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm" ).parse( jo.get( "dateEnd" ).getAsString() );
            session.getRemote().sendString( WebSocketToolbox.sendEvents( d1, d2 ) );
        }
    }
    
    private void armDisarmDevice( JsonObject jobject ) throws IOException
    {
        try
        {
            JsonObject jo = jobject.get( "result" ).getAsJsonObject();
            // Only "arm" and "disarm" reach this method, so anything but "arm" means Disarm.
            Command cmd = jobject.get("action").getAsString().equals("arm") ? Command.Arm : Command.Disarm;
        
            // A request without "device" does nothing and sends no reply.
            if( jo.has( "device" ) )
            {
                String suffix = "";
                boolean wasSent = false;
                IDevice dev = DBCore.getDevices().get( jo.get("device").getAsLong() );
                // A true "force" flag appends ",safe" to each command argument, so forcing section
                // index 3 queues the argument "3,safe".
                if( jo.has( "force" ) && jo.get("force").getAsBoolean() == true )
                    suffix = ",safe";

                // section -1 or no section means all ordinary security sections of the device
                if( jo.has( "section" ) && jo.get("section").getAsLong() != -1 )
                {
                    ISection sec = DBCore.getSections().get(jo.get("section").getAsLong());
                    // A section from another device is not queued, which leaves wasSent false and
                    // produces the error reply below.
                    if( sec.getDeviceId() == dev.getId() )
                    {
                        // Commands are only added to the device's queue here; the reply to the
                        // client says nothing about their outcome.
                        dev.getCommandsQueue().add(new CommandDescriptor(cmd, "" + sec.getIndex() + suffix));
                        wasSent = true;
                    }
                }
                else
                    for( ISection s : dev.getSections() )
                        if( !s.isControl() && !s.isFire() &&
                            !s.isKts() && !s.isGas() && !s.isWater() )
                        {
                            dev.getCommandsQueue().add(
                                new CommandDescriptor(cmd, "" + s.getIndex() + suffix));
                            wasSent = true;
                        }
                        
                if( !wasSent )
                {
                    session.getRemote().sendString( WebSocketToolbox.sendError( "Ошибка взятия/снятия прибора") );
                }
            }
        }
        catch( Exception ex )
        {
            // Covers lookups that throw, such as an unknown section ID or a missing device in the
            // request.
            session.getRemote().sendString( WebSocketToolbox.sendError( "Произошла ошибка во время взятия/снятия прибора" ) );
            
            Log.log( "WEBArm", "WEBSocket arm-disarm error" ).error( ex, ex );
        }
    }

    private void abortAlarm( long alarmID ) throws IOException
    {
        try
        {
            // One timestamp is used for the abort time, the cutoff for marking earlier alarms and
            // the new envelope's times, so all three agree.
            Date currentTime = AtomTime.currentTime();
            EnvelopeRecord env = new EnvelopeRecord( EnvelopeRecord.getSingleEnvelope(alarmID) );
            IDevice dev = null;
            
            try
            {
                // The device is resolved by the number stored in the alarm envelope, not by an ID.
                dev = DBCore.getDeviceNumbers().get( env.getDevice().toString() );
                if( dev == null )
                {
                    // With no device under that number, the client is warned but processing
                    // continues on a fresh Device, whose alarm status then decides the branch
                    // below.
                    dev = new Device();
                    Log.log("WEBArm", "Отбитие тревоги у удаленного прибора " + env.getDevice().toString() );
                    session.getRemote().sendString( WebSocketToolbox.sendError( "Отбитие тревоги у удаленного прибора " + env.getDevice().toString() ) );
                }
            }
            catch( Exception ex )
            {
                Log.log("WEBArm", "Отбитие тревоги у удаленного прибора " + env.getDevice().toString() ).error( ex, ex );
                session.getRemote().sendString( WebSocketToolbox.sendError( "Отбитие тревоги у удаленного прибора " + env.getDevice().toString() ) );
            }
            
            // An abort is refused while the device still reports Alarm status; the client gets an
            // error and nothing is written.
            if( !dev.getAlarmStatus().equals( AlarmStatus.Alarm ) )
            {
                AlarmArchive alarmArchive = new AlarmArchive();
                alarmArchive.setDeviceNumber(env.getDevice().toString());
                alarmArchive.setAbortTime(currentTime);
                alarmArchive.setEnvelopeId(env.getId());
                // The archive records when the alarm arrived and when it was aborted, with the
                // client's remote host name as the user.
                alarmArchive.setStartTime(env.getReceivedTime());
                alarmArchive.setUser(session.getRemoteAddress().getHostName());
                alarmArchive.update();

                // mark earlier alarms of the device as processed
                for (IEnvelope envelopes : EnvelopeRecord.listOfAlarmsOfDevice(
                         WebSocketToolbox.getAlarmCodes(), env.getDevice().toString() ))
                {
                    // Every unprocessed alarm of this device received strictly before the abort
                    // time is marked processed and saved, not only the one named in the request.
                    if (envelopes.getReceivedTime().before(currentTime) &&
                        !envelopes.isProcessedWebArm())
                    {
                        envelopes.setProcessedWebArm(true);
                        new EnvelopeRecord(envelopes).updateDB();
                    }
                }

                // A generated INFO envelope records that a user cleared the alarm; it is saved,
                // then broadcast.
                EnvelopeRecord alarm = new EnvelopeRecord();
                alarm.setGenerated(true);
                alarm.setEvent(Event.ALARM_CLEARED_BY_USER);
                alarm.setEventType(EventType.INFO);
                alarm.setReceivedTime(currentTime);
                alarm.setTime(currentTime);
                alarm.setUser(session.getRemoteAddress().getHostName());
                alarm.setDevice(env.getDevice().toString());
                alarm.update();

                Broadcasts.getInstance().broadcast(alarm);
                Set<Session> sessions = NetFactoryGate.getInstance().getWebArmSockets();

                Iterator<Session> it = sessions.iterator();
                // Every open WebArm socket, this one included, is told to drop the alarm. The
                // sends are asynchronous, and a failure on one socket is logged without stopping
                // the loop.
                while (it.hasNext())
                {
                    try
                    {
                        Session s = it.next();
                        s.getRemote().sendStringByFuture(WebSocketToolbox.removeAlarm( env.getId() ) );
                    }
                    catch (Exception ex)
                    {
                        Log.log("WEBArm", "WEBSocket abort remove sending exception..." ).error( ex );
                    }
                }
            }
            else
            {
                session.getRemote().sendString( WebSocketToolbox.sendError( "Не удалось отбить тревогу. Прибор в тревоге." ) );
            }
        }
        catch( Exception ex )
        {
            // Any failure in the abort, such as an unknown alarm ID, gets a generic error reply
            // and is logged.
            session.getRemote().sendString( WebSocketToolbox.sendError( "Произошла ошибка во время отбития тревоги" ) );
            Log.log("WEBArm", "WEBSocket abort alarm error" ).error( ex, ex );
        }
    }
}
