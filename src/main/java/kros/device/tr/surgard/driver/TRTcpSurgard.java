/*
 * Transmitter driver for the TCP Surgard protocol. The constructor fills in the inherited identity
 * fields. oidToStr turns an object number into a four-character field, in decimal or hex depending
 * on the context options, and logs a warning when it has to cut a number that is too large.
 */
package kros.device.tr.surgard.driver;

import java.util.Map;

import kros.common.interfaces.ITransmitter;
import kros.common.toolbox.Log;
import kros.common.toolbox.SortedProperties;
import kros.device.tr.surgard.basedriver.TcpSurgardBase;

public class TRTcpSurgard extends TcpSurgardBase implements ITransmitter {

    public TRTcpSurgard() {
        name = "TcpSurgard";
        description = "Трансляция данных по протоколу TCP Surgard";
        // Strips the keyword markers and parses the digits that remain, which gives the version
        // 1.0.7374 here.
        version = "1.0."+Integer.parseInt("$LastChangedRevision: 7374 $".replace("$LastChangedRevision:", "").replace("$", "").trim());
        protect = false;
        active = true;
        logName = "tr-"+name;
    }

    @Override
    protected String oidToStr(long oid, Map<String, Object> context) {
        SortedProperties cc = new SortedProperties(context, null);
        if (cc.get("options.decimal", false)) {
            // Keeps only the last four decimal digits, so 123456 is logged and then sent as 3456.
            if (oid > 9999) {
                Log.log(cc.get("session.logName", "tr-TcpSurgard"), cc.get("session.logContext", "convert")).warn("Потеря разрядности! "+oid+" > 9999");
                String s = oid+"";
                oid = Long.parseLong(s.substring(s.length()-4));
            }
            return String.format("%04d", oid);
        } else {
            // Masks to the low 16 bits, so 0x12345 becomes 2345; %04X zero-pads and prints
            // upper-case hex digits.
            if (oid > 0xFFFF) {
                Log.log(cc.get("session.logName", "tr-TcpSurgard"), cc.get("session.logContext", "convert")).warn("Потеря разрядности! "+oid+" > 0xFFFF");
                oid = oid & 0xFFFF;
            }
            return String.format("%04X", oid);
        }
    }
}
