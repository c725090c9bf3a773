/*
 * Runs a singleton supervisor loop that wakes every second and starts a separate worker thread for
 * each periodic job whose period has passed. The jobs push changed devices, sections, events,
 * faults and server-update status to WebSocket clients; wake receivers; delete flagged holds and
 * old envelopes; start or stop receivers to match their configuration; track each device's channel
 * link state and raise events on changes; and commit license data. Each job has a volatile Thread
 * field that is non-null only while that job runs, plus a last-run timestamp. The loop starts a
 * job only when its field is null, so no two runs of one job overlap, and the job clears the field
 * in its finally block. Calling stop() interrupts the loop thread, which ends the loop.
 */
package kros.gate.factory;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kros.common.enums.ChannelType;
import kros.common.enums.Command;
import kros.common.enums.FaultStatus;
import kros.common.enums.WebConnectType;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IHold;
import kros.common.interfaces.IReceiver;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.CommandDescriptor;
import kros.common.toolbox.Log;
import kros.core.root.Root;
import kros.envelope.enums.Event;
import kros.envelope.interfaces.IEnvelope;
import kros.envelope.primitives.Envelope;
import kros.gate.http.NetFactoryGate;
import kros.gate.http.SessionData;
import kros.gate.http.WebSocketToolbox;
import kros.gate.primitives.EnvelopeRecord;
import kros.gate.primitives.Hold;

import org.eclipse.jetty.websocket.api.Session;

// Сторожевой механизм
public class Watchdog implements Runnable {

    // Период работы сторожа
    private static final long WATCHDOG_DELAY         = 1000;           // 1 sec
    /**
     * Each *_PERIOD is the minimum gap in milliseconds between starts of one job, measured from
     * that job's last* timestamp; for example ONLINE_PERIOD is 10 000 ms and RECEIVERS_PERIOD is
     * 600 000 ms.
     */
    private static final long WAKEUP_PERIOD          = 1000;           // 1 sec
    private static final long ONLINE_PERIOD          = 1000 * 10;      // 10 sec
    private static final long UPDATE_PERIOD          = 1000;           // 1 sec
    /**
     * 1000 * 60 * 10 = 600 000 ms, so receiver start/stop states are reconciled at most once every
     * ten minutes.
     */
    private static final long RECEIVERS_PERIOD       = 1000 * 60 * 10; // 10 min
    /**
     * The hold queue is purged at most once every 60 000 ms.
     */
    private static final long QUEUE_PERIOD           = 1000 * 60;      // 1 min
    /**
     * Old envelopes are deleted at most once every 600 000 ms; how old an envelope must be comes
     * from a setting read in killerThread.
     */
    private static final long KILL_PERIOD            = 1000 * 60 * 10; // 10 min
    private static final long SEND_DEVICES_PERIOD    = 1000;           // 1 sec
    private static final long SEND_SECTIONS_PERIOD   = 1000;           // 1 sec
    private static final long SEND_EVENTS_WEB_ARM_PERIOD  = 1000;        // 1 sec
    private static final long SEND_EVENTS_GATE_PERIOD  = 1000;        // 1 sec
    private static final long SEND_FAULTS_PERIOD     = 1000;           // 1 sec   

    /**
     * All timestamps start at 0, so every periodic job is due on the first pass of the loop. Most
     * jobs write their timestamp only after they succeed, so a failed job is retried on the next
     * one-second tick rather than after a full period.
     */
    private long lastCheckWakeup    = 0;
    private long lastCheckQueue     = 0;
    private long lastCheckReceivers = 0;
    private long lastCheckOnline    = 0;
    private long lastUpdateLicense  = 0;
    private long lastCheckUpdate    = 0;
    private long lastCheckKiller    = 0;
    private long lastSendDevices    = 0;
    private long lastSendSections   = 0;
    private long lastSendEventsForWebArm = 0;
    private long lastSendEventsForGate   = 0;
    private long lastSendFaults          = 0;

    // Одиночка
    private static final Watchdog instance = new Watchdog();

    /**
     * Returns the one shared instance; it is created eagerly, so the result is never null.
     */
    public static Watchdog getInstance() {
        return instance;
    }

    // Конструктор
    public Watchdog() {
        // The thread runs this object's run(). The thread object is stored in the static field
        // before start(), so run() can safely read it.
        thread = new Thread(this);
        thread.setName("Watchdog");
        thread.start();
    }

    /**
     * Shared handle for the loop thread. run() polls its interrupt flag, and stop() sets that
     * flag.
     */
    private static Thread thread;
    /**
     * Timestamps used in updateToWebSocket to limit the queue push to once every 5 s and the
     * version push to once per hour.
     */
    private static Date queueTimer = new Date();
    private static Date versionTimer = new Date();
    /**
     * Busy flags, one per job: a non-null value means that job's worker is running. They are
     * volatile so the loop sees the null written by the worker's finally block and can start the
     * job again.
     */
    private volatile Thread wakeupThread         = null;
    private volatile Thread killerThread         = null;
    private volatile Thread queueThread          = null;
    private volatile Thread receiversThread      = null;
    private volatile Thread onlineThread         = null;
    private volatile Thread commitThread         = null;
    private volatile Thread updateThread         = null;
    private volatile Thread sendDevicesThread    = null;
    private volatile Thread sendSectionsThread   = null;
    private volatile Thread sendEventsForWebArmThread = null;
    private volatile Thread sendEventsForGateThread   = null;
    private volatile Thread sendFaultsThread          = null;            

    
   /**
    * Maps device id to the time CHANNEL_FAIL was raised, but only for a device whose reporting
    * channel has a link timeout. A device's presence here allows DEVICE_LINK_FAIL to be raised,
    * and DEVICE_LINK_NORMA on restore.
    */
   private Map<Long, Date> linkFaultSend = new HashMap();  //Список значений для timeout
   /**
    * Maps device id to the time the last DEVICE_LINK_FAIL was sent. onlineThread uses it to repeat
    * that event on a fixed period while the link stays down.
    */
   private Map<Long, Date> deviceFaultPeriodSend = new HashMap();  //Список значений для timeout
    
    // Сторож запущен
    @Override
    public void run() {
        // Logged once when the loop thread begins.
        Log.log("server", "watchdog").debug("Watchdog started");

        try {
            // The loop exits when the thread's interrupt flag is set between sleeps, or through
            // the InterruptedException thrown by sleep.
            while(!thread.isInterrupted()) {
                // The test !(last + PERIOD).after(now) is true when now >= last + PERIOD. Example:
                // lastCheckUpdate = 10 000 and the period is 1000, so the job starts at any tick
                // where now is 11 000 or later.
                if (updateThread == null && 
                        !new Date(lastCheckUpdate + UPDATE_PERIOD).after(new Date(System.currentTimeMillis()))) {
                    updateThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This call can block for minutes while a server update is in
                                // progress. Because the field stays non-null during that time, no
                                // second update worker is started.
                                updateToWebSocket();
                                // The timestamp is written only after a normal return; an
                                // interrupted run leaves the old value, so the job is due again at
                                // once.
                                lastCheckUpdate = System.currentTimeMillis();
                            } catch(InterruptedException ex) {
                                Log.log("watchdog", "web-socket").warn(ex, ex);
                            } finally {
                                // Runs even after an exception, so a failed worker never blocks
                                // later runs of this job.
                                updateThread = null;
                            }
                        }
                    });
                    updateThread.start();
                }
                
                // Same pattern as above: the job is guarded by its busy field and its 1 s period,
                // and any exception is logged under its own tag.
                if (sendDevicesThread == null && 
                        !new Date(lastSendDevices + SEND_DEVICES_PERIOD).after(new Date(System.currentTimeMillis()))) {
                    sendDevicesThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sendDevices();
                                lastSendDevices = System.currentTimeMillis();
                            } catch (Exception ex) {
                                Log.log("watchdog", "send_devices").warn(ex, ex);
                            } finally {
                                sendDevicesThread = null;
                            }
                        }
                    });
                    sendDevicesThread.start();
                }
                
                // Pushes the ids of changed sections with the same guard as the device push.
                if (sendSectionsThread == null && 
                        !new Date(lastSendSections + SEND_SECTIONS_PERIOD).after(new Date(System.currentTimeMillis()))) {
                    sendSectionsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sendSections();
                                lastSendSections = System.currentTimeMillis();
                            } catch (Exception ex) {
                                Log.log("watchdog", "send_sections").warn(ex, ex);
                            } finally {
                                sendSectionsThread = null;
                            }
                        }
                    });
                    sendSectionsThread.start();
                }
                
                // Pushes newly recorded events to WebArm clients with the same guard.
                if (sendEventsForWebArmThread == null && 
                        !new Date(lastSendEventsForWebArm + SEND_EVENTS_WEB_ARM_PERIOD).after(new Date(System.currentTimeMillis()))) {
                    sendEventsForWebArmThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sendEventsForWebArm();
                                lastSendEventsForWebArm= System.currentTimeMillis();
                            } catch (Exception ex) {
                                Log.log("watchdog", "send_events_web_arm").warn(ex, ex);
                            } finally {
                                sendEventsForWebArmThread = null;
                            }
                        }
                    });
                    sendEventsForWebArmThread.start();
                }
                
                // Pushes newly recorded events to gate sessions with the same guard.
                if(sendEventsForGateThread == null &&
                        !new Date(lastSendEventsForGate + SEND_EVENTS_GATE_PERIOD).after(new Date(System.currentTimeMillis()))){
                    sendEventsForGateThread = new Thread(new Runnable(){
                        @Override 
                        public void run(){
                            try {
                            sendEventsForGate();
                            lastSendEventsForGate = System.currentTimeMillis();
                            }
                            catch (Exception ex) {
                                Log.log("watchdog", "send_events_gate").warn(ex, ex);
                            } finally {
                                sendEventsForGateThread = null;
                            }
                        }
                    });
                    sendEventsForGateThread.start();
                }
                
                // Pushes fault additions and removals to WebArm clients with the same guard.
                if(sendFaultsThread == null &&
                        !new Date(lastSendFaults + SEND_FAULTS_PERIOD).after(new Date(System.currentTimeMillis()))){
                    sendFaultsThread = new Thread(new Runnable(){
                        @Override 
                        public void run(){
                            try {
                            sendFaults();
                            lastSendFaults = System.currentTimeMillis();
                            }
                            catch (Exception ex) {
                                Log.log("watchdog", "send_faults").warn(ex, ex);
                            } finally {
                                sendFaultsThread = null;
                            }
                        }
                    });
                    sendFaultsThread.start();
                }

                // Wakes receivers every second.
                if (wakeupThread == null && 
                        !new Date(lastCheckWakeup + WAKEUP_PERIOD).after(new Date(System.currentTimeMillis()))) {
                    wakeupThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This job has no catch block. An exception escapes the worker
                                // thread, but finally still clears the flag, and because the
                                // timestamp is not written, the wakeup is retried on the next
                                // tick.
                                Receivers.getInstance().wakeUp();
                                lastCheckWakeup = System.currentTimeMillis();
                            } finally {
                                wakeupThread = null;
                            }
                        }
                    });
                    wakeupThread.start();
                }

                // Очистка очереди
                if (queueThread == null && 
                        !new Date(lastCheckQueue + QUEUE_PERIOD).after(new Date(System.currentTimeMillis()))) {
                    queueThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Qualified with Watchdog.this so the call clearly targets the
                                // enclosing method, not the Thread field that has the same name.
                                Watchdog.this.queueThread();
                                lastCheckQueue = System.currentTimeMillis();
                            } catch(IOException ex) {
                                // IO and SQL failures are logged the same way; the timestamp is
                                // not written, so the purge is retried on the next tick.
                                Log.log("watchdog", "QUEUE").warn(ex, ex);
                            } catch (SQLException ex) {
                                Log.log("watchdog", "QUEUE").warn(ex, ex);
                            } finally {
                                queueThread = null;
                            }
                        }
                    });
                    queueThread.start();
                }

                // Перезапуск приёмников по мере их требования.
                if (receiversThread == null && 
                        !new Date(lastCheckReceivers + RECEIVERS_PERIOD).after(new Date(System.currentTimeMillis()))) {
                    receiversThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only the exception is logged; the reconciliation itself is
                                // described with the method below.
                                receiversThread();
                                lastCheckReceivers = System.currentTimeMillis();
                            } catch (Exception ex) {
                                Log.log("watchdog", "RECEIVERS").warn(ex, ex);
                            } finally {
                                receiversThread = null;
                            }
                        }
                    });
                    receiversThread.start();
                }

                // Контроль связи с устройствами по их каналам.
                if (onlineThread == null && 
                        !new Date(lastCheckOnline + ONLINE_PERIOD).after(new Date(System.currentTimeMillis()))) {
                    onlineThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The channel-status check runs at most every 10 s. Each pass
                                // measures packet age against the current time, so the delay
                                // before a fault is detected can grow by up to one period.
                                onlineThread();
                                lastCheckOnline = System.currentTimeMillis();
                                
                            } catch (Exception ex) {
                                Log.log("watchdog", "ONLINE").warn(ex, ex);
                            } finally {
                                onlineThread = null;
                            }
                        }
                    });
                    onlineThread.start();
                }

                // Очистка сообщений в базе
                if (killerThread == null && 
                        !new Date(lastCheckKiller + KILL_PERIOD).after(new Date(System.currentTimeMillis()))) {
                    killerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                                try {
                                    // On an IOException the timestamp is not written, so envelope
                                    // cleanup is retried on the next tick.
                                    killerThread();
                                    lastCheckKiller = System.currentTimeMillis();
                                } catch(IOException ex) {
                                    Log.log("watchdog", "KILLER").warn(ex, ex);
                                } finally {
                                    killerThread = null;
                                }
                            }
                    });
                    killerThread.start();
                }



                // Обновление данных лицензии на сервере
                if (commitThread == null && DBCore.isUpdateLicenseData()) {
                    commitThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DB.updateLicense();
                                lastUpdateLicense = System.currentTimeMillis();
                            } catch (Exception ex) {
                                Log.log("server", "watchdog").warn(ex, ex);
                            } finally {
                                commitThread = null;
                            }
                        }
                    });
                    commitThread.start();
                }
               
                // Sleeps one second between scans. Worker threads that are already running are not
                // interrupted when the loop stops.
                Thread.sleep(WATCHDOG_DELAY);
            }
        }
        catch(InterruptedException ex) {
            // An interrupt during sleep ends the loop here, after it is logged.
            Log.log("server", "watchdog").debug("Watchdog stopped");
        }
    } /* public Watchdog run */

    // Останов сторожа
    public void stop() {
        // Only sets the interrupt flag; the loop notices it at its next check or during sleep.
        if(thread != null) {
            thread.interrupt();
        }
    }
    
    
    
    // Удаление сообщений по истечению заданного интервала времени
    private void killerThread() throws IOException 
    {
        // The storage period is in minutes. The default 24 * 60 = 1440 minutes is one day.
        long storagePeriod = Settings.getInstance().get("killer.storage.period", 24L * 60);
        // Converts minutes to milliseconds. With the default value, the cutoff is now - 1440 *
        // 60000 = now - 86 400 000 ms.
        long limit = System.currentTimeMillis() - storagePeriod * 60000L;
        Date from = new Date(limit);

        // Ids are collected first and removed afterwards, so the map is never changed while its
        // values are being iterated.
        List<Long> toDelete = new ArrayList<>();
        for (IEnvelope e : DBCore.getEnvelopes().values()) {
            // Skips processed envelopes and those received at or after the cutoff. Only
            // unprocessed envelopes received before the cutoff are removed.
            if (e.isProcessed() || !e.getReceivedTime().before(from)) {
               continue;
            }
            toDelete.add(e.getId());
        }
       
        for (long id : toDelete) {
            DBCore.getEnvelopes().remove(id);
        }   
    }
    
    // Очистка очереди
    private void queueThread() throws IOException, SQLException {
        // Two passes are used: flagged ids are gathered first, then deleted, so the holds map is
        // not changed while it is being iterated.
        List<Long> toDelete = new ArrayList<>();

        // Обходим список объектов, помеченные на удаление запоминаем
        // и потом удаляем скопом.
        for (IHold x : DBCore.getHolds().values()) {
            // Bit 0 of the flags marks a hold for deletion; for example, flags 3 is deleted and
            // flags 2 is kept.
            if ((x.getFlags() & 1) != 0) {
                toDelete.add(x.getId());
            }
        }

        // Удаляем скопом и из базы.
        for (long id : toDelete) {
            ((Hold)DBCore.getHolds().get(id)).deleteFromDB();
            // The hold is removed from the map only after its database delete succeeds. If
            // deleteFromDB throws, the remaining ids are left for the next run of this job.
            DBCore.getHolds().remove(id);
        }
    } /* private void queueThread() */



    // Проверка состояния приёмников.
    private void receiversThread() {
        // Brings each receiver's running state in line with its active setting: an active receiver
        // that is stopped is started, and an inactive receiver that is running is stopped.
        // Receivers already in the right state are left alone.
        for (IReceiver r : Receivers.getInstance().getReceiversList()) {
            if (r.isActive() && !Receivers.getInstance().isStarted(r.getName())) {
                // Приёмник сконфигурирован для работы и был остановлен.
                Receivers.getInstance().start(r.getName());
            } else if (!r.isActive() && Receivers.getInstance().isStarted(r.getName())) {
                // Приёмник обязан быть остановлен и был запущен.
                Receivers.getInstance().stop(r.getName());
            }
        }
    } /* private void receiversThread() */



    // Устройства находятся в связи.
    private synchronized void onlineThread() throws Exception 
    {   
        // Цикл обработки объектов
        Date currentTime = new Date(System.currentTimeMillis());

        // Runs once per device, and the method is synchronized. Events are generated only when the
        // device-level fault state changes, apart from the periodic DEVICE_LINK_FAIL described
        // further down.
        for(IDevice dev : DBCore.getDevices().values()) {
            // Выход на связь не смотрит заблокированные устройства
            if (dev.isBlocked()) {
                // Blocked devices are not checked, so their fault flags stay as they are.
                continue;
            }
            try
            {   // Каналы, состояние которых изменилось
                // Records the channels whose fault status changed during this pass, keyed by
                // channel type. These are preferred when choosing which channel to name in an
                // event.
                Map<ChannelType, FaultStatus> channelsChanged = new HashMap<>();
                // Starts as true and becomes false only if some channel received a packet within
                // its timeout. Channels that never received a packet, or whose timeout is 0, are
                // ignored, so a device with only such channels is treated as faulty.
                boolean fault=true;
                for (IChannel c : dev.getChannels())
                {
                    // A last-packet time of 0 means the channel has never received a packet, and a
                    // timeout of 0 means the channel is not monitored.
                    if (c.getLastPacketTime().getTime() > 0 && 
                            c.getFaultTimeout()> 0)
                    {
                        // Age of the newest packet. Example: with a 30 000 ms timeout, a packet 12
                        // 000 ms old keeps the line healthy, while one 45 000 ms old marks it
                        // faulty.
                        long chanPeriod = currentTime.getTime() - 
                                c.getLastPacketTime().getTime();
                        if (chanPeriod < c.getFaultTimeout())
                        {
                            // Линия в порядке
                            fault = false;
                            // The status is written and signalled only when it changes, so
                            // unchanged channels produce no updates.
                            if ( c.getFaultStatus()!= FaultStatus.NotFault ) 
                            {
                                // setFaultStatus returns the channel, so signalUpdate is called on
                                // that same channel.
                                c.setFaultStatus(FaultStatus.NotFault).signalUpdate();
                                channelsChanged.put(c.getType(),
                                        c.getFaultStatus());
                            }
                        }
                        else if ( c.getFaultStatus()!= FaultStatus.Fault )
                        {
                            // Линия неисправна
                            c.setFaultStatus(FaultStatus.Fault).signalUpdate();
                            channelsChanged.put(c.getType(),
                                    c.getFaultStatus());
                        }
                    }
                }

                // Если ни один канал не в порядке, устройство считается не в связи
                FaultStatus deviceChanged = null;

                // The device flag is set only on a change, and deviceChanged stays null otherwise.
                // This is what limits CHANNEL_FAIL and CHANNEL_RESTORE to one event per change.
                if (fault) 
                {
                    if (!dev.isChanFault() ) 
                    {
                        dev.setChanFault(true);
                        deviceChanged = FaultStatus.Fault;
                        Log.log("watchdog", "online-status").warn(
                                "Device ID=" + dev.getId() +
                                ": Channel fault switch to ON");
                    }
                } else {
                    if (dev.isChanFault()) {
                        dev.setChanFault(false);
                        deviceChanged = FaultStatus.NotFault;
                        Log.log("watchdog", "online-status").debug(
                                "Device ID=" + dev.getId() +
                                ": Channel fault switch to OFF");
                    }
                }

                // Picks the channel with the newest packet, looking first only at channels that
                // changed in this pass.
                Date lastActiveChanelTime = new Date(0);
                IChannel lastActiveChanel = null;
                for(IChannel c : dev.getChannels())
                {
                    if (channelsChanged.containsKey(c.getType()) &&
                            c.getLastPacketTime().getTime() > 0 &&
                            c.getLastPacketTime().after(lastActiveChanelTime))
                    {
                        lastActiveChanel = c;
                        lastActiveChanelTime = c.getLastPacketTime();
                    }
                }
                // If no changed channel has a packet time, falls back to the newest channel of any
                // kind. This is the usual case while a fault persists unchanged.
                if (lastActiveChanel == null)
                {
                    for(IChannel c : dev.getChannels())
                    {
                        if(c.getLastPacketTime().getTime() > 0 &&
                                c.getLastPacketTime().after(lastActiveChanelTime))
                        {
                            lastActiveChanel = c;
                            lastActiveChanelTime = c.getLastPacketTime();
                        }
                    }
                }
                // On a device-level change, the device is signalled and broadcast even if no
                // channel can be named.
                if (deviceChanged != null)
                {
                    dev.signalUpdate();
                    Broadcasts.getInstance().broadcast(dev);
                    // Events need a channel type for their text, so a device whose channels have
                    // never received a packet gets no event.
                    if (lastActiveChanel != null)
                    {
                        if (deviceChanged == FaultStatus.Fault)
                        {
                            // The event text is the device's link-status description followed by
                            // the channel type in parentheses.
                            IEnvelope env = new Envelope()
                                .setDevice(dev.getNumber())
                                .setEvent(Event.CHANNEL_FAIL)
                                .setEventType(Event.CHANNEL_FAIL.getType())
                                .setGenerated(true)
                                .setValue( dev.getLinkStatus().getDescription() +
                                        " (" + lastActiveChanel.getType().name() + ")")
                                .setBlocked(dev.isBlocked());
                            Envelopes.getInstance().handle(env);
                            Log.log("watchdog", "online-status").warn("Generated message: " +
                                env.toString());   
                            // Link-failure tracking starts only when the reporting channel has a
                            // link timeout; otherwise DEVICE_LINK_FAIL and DEVICE_LINK_NORMA are
                            // never raised for this fault.
                            if (lastActiveChanel.getFaultLinkTimeout() > 0){
                                linkFaultSend.put(dev.getId(), currentTime);
                            }
                        }
                        else
                        {
                            // After a restore, the device's configuration, condition and balance
                            // are queued for re-reading.
                            dev.getCommandsQueue().add(
                                new CommandDescriptor(Command.GetConfig));   //Configuration
                            dev.getCommandsQueue().add(
                                new CommandDescriptor(Command.GetCondition));
                            dev.getCommandsQueue().add(
                                new CommandDescriptor(Command.GetBalance));  //GetBalance
                            IEnvelope env = new Envelope()
                                .setDevice(dev.getNumber())
                                .setEvent(Event.CHANNEL_RESTORE)
                                .setEventType(Event.CHANNEL_RESTORE.getType())
                                .setGenerated(true)
                                .setValue( dev.getLinkStatus().getDescription() +
                                " (" + lastActiveChanel.getType().name() +
                                ")").setBlocked(dev.isBlocked());
                            Envelopes.getInstance().handle(env);
                            Log.log("watchdog", "online-status").warn(
                                "Generated message: " +
                                env.toString());  

                            // DEVICE_LINK_NORMA is raised only if link tracking was started by the
                            // matching fault. Both map entries are removed, so the next fault
                            // starts its cycle again.
                            if (linkFaultSend.containsKey(dev.getId())){
                                linkFaultSend.remove(dev.getId());
                                deviceFaultPeriodSend.remove(dev.getId());  //После возобновления связи удаляем запись таймаута об аварии канала связи
                                env = new Envelope()
                                    .setDevice(dev.getNumber())
                                    .setEvent(Event.DEVICE_LINK_NORMA)
                                    .setEventType(Event.DEVICE_LINK_NORMA.getType())
                                    .setGenerated(true)
                                    .setValue(dev.getLinkStatus().getDescription() + //Формируем сообщение о возобновлении связи с прибором
                                        " (" + lastActiveChanel.getType().name() +
                                    ")").setBlocked(dev.isBlocked());
                                Envelopes.getInstance().handle(env);
                                Log.log("watchdog", "online-status").warn(
                                "Generated message: " +
                                env.toString());  
                            }
                        }
                    }
                }
                // All of these must hold: the reporting channel has both timeouts, the device is
                // in fault, tracking was started, and the last packet is older than the link
                // timeout. Because && binds tighter than ||, the final clause reads as (already
                // sent, and the period has passed, and the period > 0) or not yet sent. Example:
                // link timeout 60 000 and the default period 480 000; the first DEVICE_LINK_FAIL
                // fires after about 61 s of silence and then repeats every 8 minutes while the
                // fault lasts. A period of 0 or less allows only the first one.
                if (lastActiveChanel != null && 
                    lastActiveChanel.getFaultTimeout()>0 &&
                    lastActiveChanel.getFaultLinkTimeout() > 0 &&
                    dev.isChanFault() && linkFaultSend.containsKey(dev.getId())&&   //находим, что есть проблемы с каналом связи, и таймаут определен
                    lastActiveChanel.getLastPacketTime().getTime() + lastActiveChanel.getFaultLinkTimeout() < //время ожидания канала истекло
                            currentTime.getTime() &&
                    (deviceFaultPeriodSend.containsKey(dev.getId()) && deviceFaultPeriodSend.get(dev.getId()).getTime() +                               //проверяем цикличность таймаута
                            Settings.getInstance().get("kros:server.device.fault.period", 480000L) < currentTime.getTime() &&
                            Settings.getInstance().get("kros:server.device.fault.period", 480000L) > 0 ||                                              //если цикличность определена, проверяем период 
                            !deviceFaultPeriodSend.containsKey(dev.getId()))){                                                                       //если сообщение ещё не отправлялось, отправляем первое
                                   
                        // The send time is recorded before the event is handled, and that time is
                        // the base for the next repeat.
                        deviceFaultPeriodSend.put(dev.getId(), currentTime);
                        IEnvelope env = new Envelope()
                                .setDevice(dev.getNumber())
                                .setEvent(Event.DEVICE_LINK_FAIL)
                                .setEventType(Event.DEVICE_LINK_FAIL.getType())
                                .setGenerated(true)
                                .setValue(dev.getLinkStatus().getDescription() +
                                        " (" + lastActiveChanel.getType().name() + ")")
                                .setBlocked(dev.isBlocked());
                            Envelopes.getInstance().handle(env);
                            Log.log("watchdog", "online-status").warn(
                                "Generated message: " +
                                env.toString());          
                }
            }
                catch(SQLException ex) 
                {
                    // A database error for one device is logged with its number, and the loop
                    // moves on to the next device. Other exceptions end this pass; the caller logs
                    // them.
                    Log.log("watchdog", "online-status").warn("Device "+dev.getNumber()+": " + ex, ex);
                }
            }
        }

    
    /**
     * While a session has update mode enabled, polls the server status every 200 ms and sends it
     * to every connected session. This continues until the update is disabled, the status reports
     * an error, or 5 minutes pass. After that, the queue and version pushes to the gate run if
     * they are due.
     */
    private void updateToWebSocket() throws InterruptedException {
        // Does nothing, including the queue and version pushes, when no WebSocket session is
        // connected.
        if (!NetFactoryGate.getInstance().getWebSockets().isEmpty()) {
            Set<Session> sess = NetFactoryGate.getInstance().getWebSockets();
            Iterator<Session> si = sess.iterator();
            while(si.hasNext()) {
                Session ss = si.next();
                SessionData sd = NetFactoryGate.getInstance().getSessionData().get(ss);
                Date updateTimer = new Date();
                // Blocks this worker for as long as the session's update flag stays set; the only
                // ways out are below.
                while(sd.getEnableUpdate()) {
                    // 300 000 ms is 5 minutes. On timeout, only the session that started the
                    // update gets the failure message.
                    if ((new Date().getTime() - updateTimer.getTime()) > 300000) {
                        sd.setEnableUpdate(false);
                        String status = "failed";
                        String desc = "Ошибка обновления сервера. Время обновления больше ожидаемого.";
                        ss.getRemote().sendStringByFuture(WebSocketToolbox.sendVersionUpdate(status, desc));
                        break;
                    }
                    
                    // Each status reading is sent to every connected session, not only to the
                    // session in update mode.
                    Set<Session> sessToWeb = NetFactoryGate.getInstance().getWebSockets();
                    Iterator<Session> siToWeb = sessToWeb.iterator();
                    while(siToWeb.hasNext()) {
                        Session ssToWeb = siToWeb.next();
                        try {
                            String resp = Root.getInstance().getServerStatus();
                            // A leading carriage return in the status text is removed before it is
                            // sent.
                            if (resp.startsWith("\r")) {
                                try {
                            resp = resp.substring(1);
                        } catch (Exception e) {
                            resp = "";
                        }
                            }
                            // A status that starts with the error prefix is sent as "failed" and
                            // clears the flag, so waiting ends after this sweep over the sessions.
                            if (resp.startsWith("ОШИБКА")) {
                                String status = "failed";
                                ssToWeb.getRemote().sendStringByFuture(WebSocketToolbox.sendVersionUpdate(status, resp));
                                sd.setEnableUpdate(false);
                            } else {
                            String status = "info";
                            ssToWeb.getRemote().sendStringByFuture(WebSocketToolbox.sendVersionUpdate(status, resp));
                        }
                        } catch (Exception ex) {
                           Log.log("WEBSocket", "WEBSocket version status sending exception...").error(ex, ex);
                        }
                    }
                    
                    // Sets the polling rate. An interrupt here propagates to the job's runner,
                    // which logs it.
                    Thread.sleep(200);
                }
            }
            
            // The queue snapshot goes to the gate when more than 5000 ms have passed since the
            // last push. This is checked only on runs where a socket is connected.
            if ((new Date().getTime() - queueTimer.getTime()) > 5000) {
                queueTimer = new Date();
                try {
                   WebSocketToolbox.sendSmthgToGate(WebSocketToolbox.sendQueue(), "WEBSocket queue sending exception..."); 
                } catch (Exception ex) {
                    Log.log("WEBSocket", "WEBSocket queue exception...").error(ex, ex);
                }
            }
            
            // 3 600 000 ms is one hour, the minimum gap between version pushes.
            if ((new Date().getTime() - versionTimer.getTime()) > 3600000) {
                versionTimer = new Date();
                try {
                    WebSocketToolbox.sendSmthgToGate(WebSocketToolbox.makeVersion(), "WEBSocket version sending exception...");
                } catch (Exception ex) {
                    Log.log("WEBSocket", "WEBSocket version exception...").error(ex, ex);
                }
            }
        }
    }
    
    private void sendDevices() {
        // Takes a snapshot of the shared set of changed device ids and then clears it, so ids
        // marked later go out on the next run.
        Set<Long> devicesForSend = new HashSet();
        devicesForSend.addAll(NetFactoryGate.getInstance().getChangedDevices());
        NetFactoryGate.getInstance().getChangedDevices().clear();
        // Each device is sent twice, once in the gate format and once in the WebArm format. Each
        // send is caught separately, so a failure in one does not stop the other.
        for(Long devID: devicesForSend) {
            try {
               WebSocketToolbox.sendSmthgToGate(WebSocketToolbox.sendDevice(DBCore.getDevices().get(devID), WebConnectType.Gate),
                       "WEBSocket device update sending exception...");
            } catch (Exception ex) {
               Log.log("WEBSocket", "WEBSocket device update exception...").error(ex, ex);
            }
            try {
                WebSocketToolbox.sendSmthgToWebArm(WebSocketToolbox.sendDevice(DBCore.getDevices().get(devID), WebConnectType.WebArm),
                        "WEBSocket device update sending exception...");
            } catch (Exception ex) {
               Log.log("WEBSocket", "WEBSocket device update exception...").error(ex, ex);
            }
        }
        devicesForSend.clear();
    }
    
    
    
    private void sendSections() {
        // Takes a snapshot of the changed section ids and clears the shared set, in the same way
        // as sendDevices.
        Set<Long> sections = new HashSet();
        sections.addAll(NetFactoryGate.getInstance().getChangedSections());
        NetFactoryGate.getInstance().getChangedSections().clear();
        // Groups section ids by their owning device. Example: sections 5 and 7 of device 2 and
        // section 9 of device 3 give {2: [5, 7], 3: [9]}.
        Map<Long, Set<Long>> sectionsForSend = new java.util.concurrent.ConcurrentHashMap();
        for(Long secID : sections) {
            if (!sectionsForSend.containsKey(DBCore.getSections().get(secID).getDeviceId())) {
                Set<Long> set = new HashSet();
                set.add(secID);
                sectionsForSend.put(DBCore.getSections().get(secID).getDeviceId(), set);
            } else {
                sectionsForSend.get(DBCore.getSections().get(secID).getDeviceId()).add(secID);
            }
        }
        if (!sectionsForSend.isEmpty()) {
            try {
               // The whole grouping goes to WebArm clients in one message.
               WebSocketToolbox.sendSmthgToWebArm(WebSocketToolbox.sendSections(sectionsForSend), "WEBSocket sections update sending exception...");
            } catch (Exception ex) {
               Log.log("WEBSocket", "WEBSocket sections update exception...").error(ex, ex);
            }         
            
            try {
                // A gate session gets a fresh section list only when its own device has changed
                // sections.
                if (!NetFactoryGate.getInstance().getWebSockets().isEmpty()) {
                    Set<Session> session = NetFactoryGate.getInstance().getWebSockets();
                    Iterator<Session> s = session.iterator();
                    while (s.hasNext()) {
                        try {
                            Session ss = s.next();
                            SessionData sd = NetFactoryGate.getInstance().getSessionData().get(ss);
                            if (sectionsForSend.containsKey(sd.getDeviceID())) {
                                ss.getRemote().sendStringByFuture(WebSocketToolbox.sendSections(sd.getDeviceID()));
                            }
                        } catch(Exception ex) {
                            Log.log("WEBSocket", "WEBSocket sections update exception...").error(ex, ex);
                        }
                    }
                }
            } catch(Exception e) {}
        }
        
        sectionsForSend.clear();
    }
    
    
    private void sendEventsForWebArm() throws SQLException{
        // Takes a snapshot of the new events and clears the shared list, so events added later go
        // out next time.
        List<Envelope> eventsForSend = new ArrayList();
        eventsForSend.addAll(NetFactoryGate.getInstance().getNewEventsForWebArm());
        NetFactoryGate.getInstance().getNewEventsForWebArm().clear();
        if (!eventsForSend.isEmpty()) {
            try {
               // All events are sent to WebArm clients as one batch before any alarms are handled.
               WebSocketToolbox.sendSmthgToWebArm(WebSocketToolbox.sendEvents(eventsForSend),
                       "WEBSocket sending envelopes update exception"); 
            } catch (Exception ex) {
               Log.log("WEBSocket", "WEBSocket envelopes update exception...").error(ex, ex);
            }
            // Alarm messages are handled only if at least one WebArm socket is connected.
            if (!NetFactoryGate.getInstance().getWebArmSockets().isEmpty()) {
                for (Envelope env : eventsForSend) {
                    // For an alarm-type event, the first entry in the device's alarm list that
                    // WebArm has not processed decides the outcome. If its id is lower than this
                    // event's id, nothing is sent; otherwise this event is sent as an alarm.
                    // Example: first unprocessed id 100 and event id 120 means no send; first
                    // unprocessed id 120 means a send.
                    if (WebSocketToolbox.getAlarmCodes().contains(env.getEventType().getCode())) {
                        for (IEnvelope envelope : EnvelopeRecord.listOfAlarmsOfDevice(WebSocketToolbox.getAlarmCodes(),
                                env.getDevice().toString())) {
                            if (!envelope.isProcessedWebArm()) {
                                if (envelope.getId() < env.getId()) {
                                    break;
                                } else {
                                    try {
                                        WebSocketToolbox.sendSmthgToWebArm(WebSocketToolbox.sendAlarm(env),
                                                "WEBSocket sending envelopes update exception");  
                                    } catch (Exception ex) {
                                        Log.log("WEBSocket", "WEBSocket envelopes update exception...").error(ex, ex);
                                    }
                                    break;
                                }
                            }
                        }
                        
                    }  
                }
            }
        }
        eventsForSend.clear();
    }
    
    private void sendEventsForGate() throws SQLException {
        // Takes a snapshot of the new gate events and clears the shared list.
        List<Envelope> eventsForSend = new ArrayList();
        eventsForSend.addAll(NetFactoryGate.getInstance().getNewEventsForGate());
        NetFactoryGate.getInstance().getNewEventsForGate().clear();
        
        if (!NetFactoryGate.getInstance().getWebSockets().isEmpty()) {
            for (Envelope env : eventsForSend) {
                Set<Session> session = NetFactoryGate.getInstance().getWebSockets();
                Iterator<Session> s = session.iterator();
                while (s.hasNext()) {
                    try {
                        Session ss = s.next();
                        SessionData sd = NetFactoryGate.getInstance().getSessionData().get(ss);
                        // An event goes only to sessions that enabled events and whose device id
                        // matches the event's device, which is looked up by number through
                        // Devices.
                        if (sd.getEnableEvents() && Devices.getInstance().get(env.getDevice()).getId() == sd.getDeviceID()) {
                            ss.getRemote().sendStringByFuture(WebSocketToolbox.sendEnvelope(env));       
                        }
                    } catch(Exception ex) {
                        // A failure for one session is logged, and sending continues with the next
                        // session.
                        Log.log("WEBSocket", "WEBSocket sending envelopes update exception").error(ex);
                    }
                }
            }
        }
        
        eventsForSend.clear();
    }
    
    private void sendFaults() throws SQLException {
        // The result is keyed "toAdd" and "toRemove", and each key holds a set of fault ids.
        Map<String, Set<Long>> faultsForSend = NetFactoryGate.getInstance().getFaultsWithCleaning();
        for(String key : faultsForSend.keySet()) {
            // With no WebArm socket connected nothing is sent, and the map is still cleared at the
            // end.
            if (!NetFactoryGate.getInstance().getWebArmSockets().isEmpty()) {
                if (key.equals("toAdd")) {
                    for (Long id : faultsForSend.get(key)) {
                        // An id that appears in both sets is skipped in both directions, so an add
                        // and a remove in the same batch cancel out. Example: id 4 in both sets
                        // produces no message.
                        if (!faultsForSend.get("toRemove").contains(id)){
                            try {
                                WebSocketToolbox.sendSmthgToWebArm(WebSocketToolbox.sendFault(id), "WEBSocket sending faults update exception");
                            } catch (Exception ex) {
                                Log.log("WEBSocket", "WEBSocket faults update exception...").error(ex, ex);
                            }
                        }
                    } 
                } else if (key.equals("toRemove")) {
                    for (Long id : faultsForSend.get(key)) {
                        // This is the mirror of the add branch: a removal is sent only for ids
                        // that are not also being added.
                        if (!faultsForSend.get("toAdd").contains(id)){
                            try {
                                WebSocketToolbox.sendSmthgToWebArm(WebSocketToolbox.removeFault(id), "WEBSocket sending faults update exception");
                            } catch (Exception ex) {
                                Log.log("WEBSocket", "WEBSocket faults update exception...").error(ex, ex);
                            }
                        }
                    }
                }
            }
        }
        // Clears the returned map once both sets have been handled.
        faultsForSend.clear();
    }
}
