/*
 * Parses one Surgard frame of the form head, space, two-digit protocol, object id, R or E
 * qualifier, three-digit event, two-digit area and three-digit zone, then finds or creates the
 * matching device and forwards an envelope to the envelope handler. processPacket returns false
 * only for malformed frames; once a frame parses it returns true even if no device is obtained or
 * the event is blocked. convert maps qualifier and event code to an Event, first from "event.*"
 * entries in the context, otherwise by matching contact ids across Event.values(). Devices,
 * sections and sensors are created on demand.
 */
package kros.device.rc.surgard.ibrary;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kros.common.enums.ChannelType;
import kros.common.enums.Protocol;
import kros.common.enums.SensorType;
import kros.common.exceptions.ChannelNotFoundException;
import kros.common.exceptions.SectionNotFoundException;
import kros.common.exceptions.SensorNotFoundException;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IDeviceHandler;
import kros.common.interfaces.IEnvelopeHandler;
import kros.common.primitives.Parameter;
import kros.common.toolbox.Log;
import kros.common.toolbox.SortedProperties;
import kros.envelope.enums.Event;
import kros.envelope.interfaces.IEnvelope;
import kros.envelope.primitives.Envelope;

public class BaseProcessor {
    public static final byte PACKET_ACK = 6;
    /**
     * Length of the sample frame, 20 characters.
     */
    public static final int SURGARD_LEN = "5123 189999R96700000".length();
    /**
     * The only accepted two-digit protocol fields; checked by isValidProtocol.
     */
    public static final String[] PROTOCOLS = new String[]{"18", "98"};

    /**
     * Process packet main logic.
     */
    public static boolean processPacket(final int radix, String name, int port, final String raw, final Map<String, Object> context) throws Exception, ChannelNotFoundException {
        final String logName = "rc-" + name;
        // Trace "5123 189999R96700000": head "5123", proto "18", tail "9999R96700000", qualifier R
        // at index 4, oid 9999 in radix 10, then event 967, area 0, zone 0.
        String[] headarr = raw.split(" ");
        String head = headarr[0];
        // Also guards substring(0, 2) below against a second field shorter than two characters.
        if (4 != head.length() || headarr.length < 2 || headarr[1].length() < 2) {
            Log.log(logName, name).warn("wrong header: " + raw);
            return false;
        }
        //data

        //protocol
        String proto = headarr[1].substring(0, 2);
        if (!isValidProtocol(proto)) {
            Log.log(logName, name).warn("wrong protocol: " + raw);
            return false;
        }

        String tail = headarr[1].substring(2);
        //event type
        boolean alarm = false;
        // An R anywhere in the tail takes precedence; E is searched only when there is no R.
        int qpos = tail.lastIndexOf("R");
        if (-1 == qpos) {
            qpos = tail.lastIndexOf("E");
            alarm = true;
        }

        if (qpos < 0) {
            Log.log(logName, name).warn("wrong qualifier: " + raw);
            return false;
        }

        String qualifier = String.valueOf(tail.charAt(qpos));

        //object id
        String objIdStr = tail.substring(0, qpos);
        // The radix comes from the caller, so the same digits can give different ids, e.g. "10" is
        // 10 in radix 10 and 16 in radix 16.
        final Long oid = guessOid(objIdStr, radix);
        if (null == oid) {
            Log.log(logName, name).warn("wrong object id: " + raw);
            return false;
        }

        tail = tail.substring(qpos + 1);
        //event code
        int area, zone, eventCode = 0;
        // If fewer than eight characters follow the qualifier, substring throws and these handlers
        // return false; characters after the zone are ignored.
        try {
            eventCode = Integer.parseInt(tail.substring(0, 3), 10);
        } catch (Exception ex) {
            Log.log(logName, name).warn("wrong event: " + raw);
            return false;
        }

        try {
            area = Integer.parseInt(tail.substring(3, 5), 10);
        } catch (Exception ex) {
            Log.log(logName, name).warn("wrong area: " + raw);
            return false;
        }

        try {
            zone = Integer.parseInt(tail.substring(5, 8), 10);
        } catch (Exception ex) {
            Log.log(logName, name).warn("wrong zone: " + raw);
            return false;
        }
        //end of data

        final Date ts = new Date(System.currentTimeMillis());

        IDevice dev = null;
        Set<IDevice> list = null;
        // A failing lookup leaves list null, so control falls through to creating the device.
        try {
            list = ((IDeviceHandler) new SortedProperties(context, null).get("session.deviceHandler")).find(ChannelType.CID,
                    new Parameter("oid", oid), new Parameter("port", port), new Parameter("protocol", Protocol.TCP.name()), new Parameter("presetID", 1L));
        } catch (Exception e) {
            Log.log(logName, name).error(e, e);
        }
        if (list != null && !list.isEmpty()) {
            // With several matches, the first element from the set's iterator is used; its channel
            // port is rewritten to the port the frame arrived on.
            dev = list.iterator().next();
            try {
                dev.getChannel(ChannelType.CID).setParameter("port", port);
            } catch (ChannelNotFoundException e) {
                Log.log(logName, name).error(e, e);
            }
        } else {
            try {
                dev = ((IDeviceHandler) new SortedProperties(context, null).get("session.deviceHandler")).create(ChannelType.CID,
                        new Parameter("oid", oid), new Parameter("port", port), new Parameter("protocol", Protocol.TCP.name()), new Parameter("presetID", 1L));
            } catch (Exception e) {
                dev = null;
                Log.log(logName, name).error(e, e);
            }
        }
        if (dev == null) {
            Log.log(logName, name).warn("DEVICE NOT FOUND: port " + port + ", oid" + oid);
        } else {
            // The last packet time is refreshed even when convert then blocks the event.
            dev.getChannel(ChannelType.CID).setLastPacketTime(new Date(System.currentTimeMillis())).signalUpdate();
            IEnvelope envelope = convert(ts, qualifier, eventCode, area, zone, context);
            if (envelope != null) {
                envelope.setDevice(dev.getNumber());
                try {
                    dev.getSectionByIndex(envelope.getSection());
                } catch (SectionNotFoundException ex) {
                    // Missing sections are created only for indexes above zero.
                    if (envelope.getSection() > 0) {
                        dev.addSection().setIndex(envelope.getSection()).signalUpdate();
                    }
                }
                try {
                    dev.getSensorByIndex(envelope.getSensor());
                } catch (SensorNotFoundException ex) {
                    if (envelope.getSensor() > 0) {
                        // New sensors are registered as security sensors under the envelope's
                        // section.
                        dev.addSensor().setIndex(envelope.getSensor()).setSectionIndex(envelope.getSection()).setType(SensorType.TYPE_SECURITY).signalUpdate();
                    }
                }
                dev.signalUpdate();
                envelope.setPort(port);
                ((IEnvelopeHandler) new SortedProperties(context, null).get("session.envelopeHandler")).handle(envelope);
                Log.log(logName, name).debug("Message from " + envelope.getDevice() + ", oid= " + oid + ", tail=" + envelope.getSensor() + ", section=" + envelope.getSection() + ", ext=" + envelope.getExtender() + ", type=" + envelope.getEventType() + ", code=" + envelope.getEvent());
            } else {
                Log.log(logName, name).warn("Message from " + oid + " code " + qualifier + eventCode + " blocked");
            }
        }
        return true;
    }

    public static IEnvelope convert(final Date ts, String qualifier, int eventCode, int area, int zone, final Map<String, Object> context) {
        Envelope e = new Envelope();
        e.setTime(ts);

        Event cv = null;
        // eventCode is an int, so leading zeros are lost: code 070 with qualifier E gives the key
        // "event.E70" and contact id "E70".
        if (!context.containsKey("event." + qualifier + eventCode)) {
            for (Event ev : Event.values()) {
                if ((qualifier + eventCode).equals(ev.getContactId())) {
                    cv = ev;
                    break;
                }
            }
        } else {
            // The override value reads "enabled,eventNumber,message"; with fewer than three fields
            // an ArrayIndexOutOfBoundsException leaves convert and processPacket.
            String[] event = ((String) context.get("event." + qualifier + eventCode)).split(",");
            cv = Event.getValue(Integer.parseInt(event[1]));
            if (cv != null) {
                // These setters act on the object returned by Event.getValue, so the override
                // stays on it for later calls.
                cv.setBlocked(!Boolean.parseBoolean(event[0]));
                cv.setContactId(qualifier + eventCode);
                cv.setMessage(event[2]);
            }
        }

        if (cv != null) {
            // Unknown or blocked events yield null, which processPacket logs as blocked without
            // calling the envelope handler.
            if (!cv.isBlocked()) {
                e.setEvent(cv);
                e.setEventType(cv.getType());
                e.setSection(area);

                // For GUARD events the zone field carries the user number; otherwise it is the
                // sensor, except SIM_CARD, where it becomes the value "SIM" followed by the zone.
                switch (e.getEventType()) {
                    case GUARD:
                        e.setUser(zone);
                        break;
                    default:
                        if (e.getEvent() == Event.SIM_CARD) {
                            e.setValue("SIM" + zone);
                        } else {
                            e.setSensor(zone);
                        }
                        break;
                }
            } else {
                e = null;
            }
        } else {
            e = null;
        }
        return e;
    }

    public static boolean isValidProtocol(final String protocol) {
        for (String s : PROTOCOLS) {
            if (s.equals(protocol)) {
                return true;
            }
        }
        return false;
    }

    protected static Long guessOid(final String s, int radix) {
        try {
            // Any parse failure, such as a non-digit or a value beyond the long range, returns
            // null instead of throwing.
            return Long.parseLong(s, radix);
        } catch (Exception e) {
            return null;
        }
    }

}
