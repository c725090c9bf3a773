/*
 * Transmitter driver for TCP Surgard V4. It matches the four-digit driver except that object
 * numbers become eight-character fields, and the constructor sets active to false. oidToStr picks
 * decimal or hex from the context options and warns before cutting a number that does not fit.
 */
package kros.device.tr.surgard.driver;

import java.util.Map;

import kros.common.interfaces.ITransmitter;
import kros.common.toolbox.Log;
import kros.common.toolbox.SortedProperties;
import kros.device.tr.surgard.basedriver.TcpSurgardBase;

public class TRTcpSurgardV4 extends TcpSurgardBase implements ITransmitter {

    public TRTcpSurgardV4() {
        name = "TcpSurgardV4";
        description = "Трансляция данных по протоколу TCP Surgard V4";
        // Strips the keyword markers and parses the digits that remain, which gives the version
        // 1.0.7374 here.
        version = "1.0."+Integer.parseInt("$LastChangedRevision: 7374 $".replace("$LastChangedRevision:", "").replace("$", "").trim());
        protect = false;
        active = false;
        logName = "tr-"+name;
    }

    @Override
    protected String oidToStr(long oid, Map<String, Object> context) {
        SortedProperties cc = new SortedProperties(context, null);
        if (cc.get("options.decimal", false)) {
            // Keeps only the last eight decimal digits, so 123456789 becomes 23456789.
            if (oid > 99999999) {
                Log.log(cc.get("session.logName", "tr-TcpSurgardV4"), cc.get("session.logContext", "convert")).warn("Потеря разрядности! "+oid+" > 99999999");
                String s = oid+"";
                oid = Long.parseLong(s.substring(s.length()-8));
            }
            return String.format("%08d", oid);
        } else {
            // The long literal keeps the comparison and the mask 64-bit: 0x123456789 is masked to
            // 0x23456789 and printed as 23456789.
            if (oid > 0xFFFFFFFFL) {
                Log.log(cc.get("session.logName", "tr-TcpSurgardV4"), cc.get("session.logContext", "convert")).warn("Потеря разрядности! "+oid+" > 0xFFFFFFFF");
                oid = oid & 0xFFFFFFFFL;
            }
            return String.format("%08X", oid);
        }

    }
}
