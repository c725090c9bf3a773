/*
 * Gathers a snapshot of runtime status (license, tariff, device and queue counts, receivers and
 * broadcasts) from Root and DBCore, and renders it as a Russian-language text report. refresh()
 * rebuilds the snapshot into the protected fields and returns this, so a caller can chain new
 * KrosStatus().refresh().toString(). toString() only reads those fields, so it reports the
 * defaults (zero counts, empty names, epoch dates) until refresh() has run.
 */
package kros.core.stat;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kros.common.enums.ChannelType;
import kros.common.interfaces.IBroadcast;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IHold;
import kros.common.interfaces.IReceiver;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Interval;
import kros.core.root.Root;
import kros.envelope.interfaces.IEnvelope;

public class KrosStatus {
    
    protected int devicesCount = 0;
    protected int devicesOnline = 0;
    protected int queueIn = 0;
    protected int queueOut = 0;
    
    protected List<Map<String, Object>> receivers = new ArrayList<>();
    protected List<Map<String, Object>> broadcasts = new ArrayList<>();
    
    protected String licenseName = "";
    protected Date licenseExpired = new Timestamp(0L);
    protected Date licenseGenerated  = new Timestamp(0L);
    protected Date licenseActivated = new Timestamp(0L);

    protected String tariffName = "";
    protected int tariffPeriod = 0;
    protected int tariffDevices = 0;
    
    /**
     * The lists and counters are rebuilt on every call. License and tariff fields are overwritten
     * only when Root has a key or tariff, so otherwise they keep their previous or default values.
     */
    public KrosStatus refresh() throws SQLException {
        
        receivers.clear();
            
        List<Map<String, Object>> rArray = new ArrayList<>();
        for(IReceiver r:Root.getInstance().getReceivers()) {
            // Only active, non-protected receivers are listed, so the receiver count in the report
            // can be lower than the number Root holds.
            if(r.isActive() && !r.isProtected()) {
                Map<String, Object> b = new HashMap<>();
                b.put("name", r.getName());
                b.put("description", r.getDescription());
                b.put("channel", r.getChannelType().name());
                b.put("ports", Interval.collapseInterval(r.getPorts()));
                b.put("protocol", r.getProtocol().name());
                receivers.add(b);
            }
        }
        
        broadcasts.clear();
            
        List<Map<String, Object>> bArray = new ArrayList<>();
        for(IBroadcast br:Root.getInstance().getBroadcasts()) {
            Map<String, Object> b = new HashMap<>();
            b.put("name", br.getName());
            b.put("active", br.isActive());
            b.put("transmitter", br.getTransmitter().getName());
            b.put("lastPacket", br.getLastPacket());
            int cnt = 0;
            // Counts the unprocessed holds belonging to this broadcast by name, scanning all holds
            // once per broadcast.
            for(IHold x:DBCore.getHolds().values())
                if(x.getBroadcastName().equals(br.getName()) && !x.isProcessed()) cnt++;
            b.put("queue", cnt);
            broadcasts.add(b);
        }
        
        devicesCount = DBCore.getDevices().size();
        
        int onlineCount = 0;
        // A PK4 channel counts as online when its last packet is newer than its fault timeout;
        // e.g. timeout 60000 ms and last packet 30000 ms ago gives 30000 < 60000, so it is
        // counted.
        for(IChannel c:DBCore.getChannels().values())
            if(c.getType() == ChannelType.PK4 && System.currentTimeMillis() - c.getLastPacketTime().getTime() < c.getFaultTimeout()) onlineCount++;
        devicesOnline = onlineCount;
        
        // Outgoing queue is every unprocessed hold across all broadcasts.
        queueOut = 0;
        for(IHold x:DBCore.getHolds().values())
            if(!x.isProcessed()) queueOut++;
        
        // Incoming queue is every unprocessed envelope.
        queueIn = 0;
        for(IEnvelope x:DBCore.getEnvelopes().values())
            if(!x.isProcessed()) queueIn++;
        
        if(Root.getInstance().getLicenseKey()!=null) {
            licenseName = Root.getInstance().getLicenseKey().getOwnerName();
            licenseGenerated = Root.getInstance().getLicenseKey().getGenerated();
            licenseExpired = Root.getInstance().getLicenseKey().getExpired();
            licenseActivated = Root.getInstance().getLicenseActivated();
        }

        if(Root.getInstance().getTariff()!=null) {
            tariffName = Root.getInstance().getTariff().getName();
            tariffDevices = Root.getInstance().getTariff().getDevices();
            tariffPeriod = Root.getInstance().getTariff().getPeriod();
        }
        
        return this;
        
    }
        
    @Override
    public String toString() {
        
        String text;
        text = "                Лицензия: " + licenseName + "\n";
        text += "    Дата выдачи лицензии: " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(licenseGenerated) + "\n";
        text += "          Дата активации: " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(licenseActivated) + "\n";
        // An expiry at epoch zero, which is also the field's default, is shown as "no limit"
        // instead of a date.
        text += "          Дата окончания: " + (licenseExpired.getTime()==0 ? "Без ограничений" : new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(licenseExpired)) + "\n";
        text += "                   Тариф: " + tariffName + "\n";
        // A tariff period of 0 is shown as "no limit"; any other value is shown in days.
        text += "       Ограничение срока: " + (tariffPeriod==0 ? "Без ограничений" : tariffPeriod + " дней") + "\n";
        text += "Допустимое к-во приборов: " + tariffDevices + "\n";
        
        text += "\n";
        text += "          Всего приборов: " + devicesCount + "\n";
        text += "         Из них на связи: " + devicesOnline + "\n";
        text += "        Входящая очередь: " + queueIn + " пакетов\n";
        text += "       Исходящая очередь: " + queueOut + " пакетов\n";
        
        text += "\n";
        text += "\tВсего приемников: " + receivers.size() + "\n";
            
        // Each receiver entry uses the map keys written in refresh(), so renaming a key there
        // breaks this line.
        if(receivers.size()>0) {
            for(Map<String, Object> b:receivers) {
                text += "\n\tДрайвер приемник: " + b.get("name") + ", Канал: " + b.get("channel") + ", Протокол: " + b.get("protocol") + ", Порты: " + b.get("ports") + ", Описание: " + b.get("description");
            }
            text += "\n";
        }
            
        text += "\n";
        text += "\tВсего трансляций: " + broadcasts.size() + "\n";
            
        if(broadcasts.size()>0) {
            for(Map<String, Object> b:broadcasts) {
                // The queue count was stored as an Integer, so converting it through its string
                // form gives a whole number; e.g. 3 becomes "3", then 3.0, and prints as 3.
                Double x = Double.parseDouble(b.get("queue") + "");
                try {
                    // lastPacket is turned into a string and parsed with an ISO-like pattern, then
                    // reformatted for display. If parsing fails, the stack trace goes to stderr
                    // and this broadcast's line is left out while the loop continues.
                    text += "\n\tТранслятор: " + b.get("name") + ", Драйвер передатчик: " + b.get("transmitter") + ", Активен: " + b.get("active") + ", Размер очереди: " + x.intValue() + " пакетов, Последний пакет: " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(b.get("lastPacket")+""));
                } catch (ParseException ex) {
                    ex.printStackTrace(System.err);
                }
            }
        }
            
        text += "\n";  
        return text;
        
    }
    
}
