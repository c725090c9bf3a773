/*
 * Builds the JSON text messages sent to the gateway's web socket clients, and holds a few helpers
 * those handlers share. Each public send or remove method wraps a payload as {"action": ...,
 * "result": {...}} and returns it as a string. The private make methods fill that payload from
 * DBCore's in-memory caches, from EnvelopeRecord queries and from Settings. The class also deletes
 * a device together with its dependent cache entries, pushes finished strings to the open
 * sessions, looks up users and checks their permissions, and validates OIDs and IP addresses. The
 * static code lists are built once when the class loads and are shared by every method.
 */
package kros.gate.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import kros.common.enums.ChannelType;
import kros.common.enums.ConfiguratorDevices;
import kros.common.enums.FaultStatus;
import kros.common.enums.SensorType;
import kros.common.enums.WebConnectType;
import kros.common.interfaces.IAlarmArchive;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IExtender;
import kros.common.interfaces.IHold;
import kros.common.interfaces.IKrosGateUser;
import kros.common.interfaces.IParameter;
import kros.common.interfaces.IPhone;
import kros.common.interfaces.IReceiver;
import kros.common.interfaces.ISection;
import kros.common.interfaces.ISensor;
import kros.common.network.UDPConnector;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.server.toolbox.KeyPair;
import kros.common.toolbox.AtomTime;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.Log;
import kros.core.root.RCUdpRoot;
import kros.core.root.Root;
import kros.envelope.enums.Event;
import kros.envelope.enums.EventType;
import kros.envelope.interfaces.IEnvelope;
import kros.envelope.primitives.Envelope;
import kros.gate.factory.Devices;
import kros.gate.factory.Envelopes;
import kros.gate.factory.Receivers;
import kros.gate.primitives.EnvelopeRecord;
import kros.gate.primitives.Phone;

import org.eclipse.jetty.websocket.api.Session;

public class WebSocketToolbox {
	/**
	 * Name of the broadcast whose settings are read here; it forms keys such as
	 * "broadcast:broadcast.TestBroadcast.context.event.<code>".
	 */
	private static final String   BR_NAME       = "TestBroadcast";

	/**
	 * Written to the "type" field of each event object by makeEvent so the client can tell live
	 * events, faults, current alarms and archive entries apart.
	 */
	private static final int                EVENT_TYPE   = 0;
	private static final int                FAULT_TYPE   = 1;
	private static final int                ALARM_TYPE   = 2;
	private static final int                ARCHIVE_TYPE = 3;
	/**
	 * Holds the code of every EventType value, filled in the static block below.
	 */
	private static final List<Integer>      EVENT_CODES  = new ArrayList<Integer>();
	private static final List<Integer>      FAULT_CODES  = new ArrayList<Integer>();
	/**
	 * Alarm and sabotage codes; makeAlarms passes these to EnvelopeRecord.listOfAlarms.
	 */
	private static final List<Integer>      ALARM_CODES  = new ArrayList<Integer>();
	/**
	 * Two event codes kept out of the WebArm event lists; makeEvents(List) and the archive
	 * builders skip envelopes whose event code is in this list.
	 */
	private static final List<Integer>      WEB_ARM_FILTER  = new ArrayList<Integer>();

	static {
		for(EventType type: EventType.values()) {
			EVENT_CODES.add(type.getCode());
		}
		ALARM_CODES.add(EventType.ALARM.getCode());
		ALARM_CODES.add(EventType.SABOTAGE.getCode());
		FAULT_CODES.add(EventType.FAULT.getCode());
		WEB_ARM_FILTER.add(20602);
		WEB_ARM_FILTER.add(10307);
	}

	
	/**
	 * Wraps a text as {"action":"error","result":{"description":text}}; sendInfo below has the
	 * same shape with action "info".
	 */
	public static String sendError(String error) {
		final JsonObject result = new JsonObject();
		result.addProperty("description", error);
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "error");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendInfo(String info) {
		final JsonObject result = new JsonObject();
		result.addProperty("description", info);
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "info");
		resp.add("result", result);
		return resp.toString();
	}

	/**
	 * Sends one device as action "update", while sendNewDevice uses "add" for the same payload, so
	 * the client can tell a change from a new entry.
	 */
	public static String sendDevice(IDevice d, WebConnectType type) {
		final JsonObject result = new JsonObject();
		result.add("device", makeDeviceInfo(d, type));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "update");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendNewDevice(IDevice d, WebConnectType type) {
		final JsonObject result = new JsonObject();
		result.add("device", makeDeviceInfo(d, type));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendDevices(WebConnectType type) {
		final JsonObject result = new JsonObject();
		result.add("devices", makeDevicesInfo(type));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}

	/**
	 * Builds one object per cached device and sorts them by the string form of "ident", so the
	 * client receives devices in a stable order whatever the cache's iteration order is.
	 */
	private static JsonArray makeDevicesInfo(WebConnectType type) {
		List<JsonObject> arrayOfJsonObject = new ArrayList<JsonObject>();
		final JsonArray req = new JsonArray();
		DBCore.getDevices().values().forEach( d -> {
			arrayOfJsonObject.add(makeDeviceInfo(d, type));
		});
		Collections.sort(arrayOfJsonObject, (o1, o2) ->
		(o1.get("ident").getAsString().compareTo(o2.get("ident").getAsString())));
		for (int i = 0; i < arrayOfJsonObject.size(); i++) {
			req.add(arrayOfJsonObject.get(i));
		}
		return req;
	}
	
	/**
	 * Any exception while building is logged and the object built so far is returned, so a bad
	 * device can yield a partial or empty object instead of breaking the whole list.
	 */
	private static JsonObject makeDeviceInfo(IDevice d, WebConnectType type) {
		final JsonObject resp = new JsonObject();
		try {
			Object ident = null;
			IChannel chCID = null;
			IChannel ch = null;
			// Russian "no data"; it is kept as the number when the CID channel or its "oid"
			// parameter cannot be read.
			String in = "нет данных";
			String description = d.getDescription();
			// A description of exactly "_" is sent as an empty string.
			if (description.equals("_")) {
				description = "";
			}
			// Reading the channels is best effort: if a channel is missing, the exception is
			// swallowed. ident then stays null and is sent as the text "null", and the number
			// keeps its default. ident is set before the oid is read, so a failure on the oid
			// alone keeps the ident.
			try {
				chCID = d.getChannel(ChannelType.CID);
				ch = d.getChannel(ChannelType.PK4);
				// The six-byte id6 parameter of the PK4 channel is written in reversed byte order
				// and shown as formatted hex.
				ident = new ByteBuffer().reverse(true).put6Word((Long)ch.getParameter("id6")).toHexFormated();
				in = makeOid(String.valueOf(chCID.getParameter("oid")));
			} catch (Exception e) {
			}
			Double balance = 0.0;
				// Scans every cached phone; if several belong to this device, the balance of the
				// last one found wins. The second SIM entry below always carries a balance of 0.0.
				for(IPhone ph: DBCore.getDevicePhones().values()) {
					if (ph.getParentId() == d.getId()) {
						balance = ph.getBalance();
					}
				}
			final JsonObject sim1 = new JsonObject();
			sim1.addProperty("simNumber", 1);
			sim1.addProperty("balance", balance);
			final JsonObject sim2 = new JsonObject();
			sim2.addProperty("simNumber", 2);
			sim2.addProperty("balance", 0.0);
			final JsonArray phones = new JsonArray();
			phones.add(sim1);
			phones.add(sim2);
			// Channel name and the Russian condition label are added only for WebArm connections;
			// other clients get neither field.
			if (type.equals(WebConnectType.WebArm)) {
				resp.addProperty("channel", "UdpPK4Jupiter");
				resp.addProperty("condition", getRusCondition(d.getConditionID()));
			}
			resp.addProperty("deviceID", d.getId());
			resp.addProperty("alarmStatus", String.valueOf(d.getAlarmStatus()));
			resp.addProperty("faultStatus", String.valueOf(d.getFaultStatus()));
			resp.addProperty("guardStatus", String.valueOf(d.getGuardStatus()));
			resp.addProperty("number",      in);
			// configurator is true only when the device is not in fault and its type, upper-cased,
			// appears in ConfiguratorDevices; a faulty device always gets false.
			resp.addProperty("configurator", Boolean.valueOf(d.getFaultStatus().equals(FaultStatus.NotFault)?ConfiguratorDevices.getDevices().contains(d.getType().toUpperCase()):false));
			resp.addProperty("ident",       String.valueOf(ident));
			resp.addProperty("imei", d.getImei());
			resp.addProperty("type", d.getType());
			resp.addProperty("linkStatus", String.valueOf(d.getLinkStatus()));
			resp.addProperty("description", description);
			String firmwareVersion = d.getFirmwareVersion();
			// Removes one leading comma, or else one trailing comma, never both. For example
			// ",1.2," becomes "1.2," and "1.2," becomes "1.2".
			if (!firmwareVersion.equals("")) {
				if (d.getFirmwareVersion().charAt(0) == ',') {
					firmwareVersion = firmwareVersion.substring(1);
				} else if (firmwareVersion.charAt(d.getFirmwareVersion().length() - 1) == ',') {
					firmwareVersion = firmwareVersion.substring(0, d.getFirmwareVersion().length() - 1);
				}
			}
			resp.addProperty("firmwareVersion", firmwareVersion);
			resp.add("phones", phones);
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket response creating exception").error(ex, ex);
		}
		return resp;
	}
	
	/**
	 * Three overloads: all devices (action "add"), one device's sections (action "add"), or
	 * selected sections per device (action "update").
	 */
	public static String sendSections() throws Exception {
		final JsonObject result = new JsonObject();
		result.add("sections", makeSections());
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendSections(Long deviceID) throws Exception {
		final JsonObject result = new JsonObject();
		result.add("sections", makeSections(deviceID));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendSections(Map<Long, Set<Long>> sectionsMap) throws Exception {
		final JsonObject res = new JsonObject();
		res.add("sections", makeSections(sectionsMap));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "update");
		resp.add("result", res);
		return resp.toString();
	}
	
	/**
	 * Gives one object per device, keyed by section id with an extra "deviceID" field. Devices
	 * without sections are left out.
	 */
	private static JsonArray makeSections() throws Exception {
		JsonArray obj = new JsonArray();
		for (IDevice dev: DBCore.getDevices().values()) {
			JsonObject secObj = new JsonObject();
			for (ISection sec: dev.getSections()) {
				secObj.add(String.valueOf(sec.getId()),makeSection(sec));
			}
			if (!dev.getSections().isEmpty()) {
				secObj.addProperty("deviceID", dev.getId());
				obj.add(secObj);
			}
		}
		return obj;
	}
	
	/**
	 * Unlike the overload above, the object has no "deviceID" field and is not wrapped in an
	 * array.
	 */
	private static JsonObject makeSections(Long deviceID) throws Exception {
		IDevice dev = DBCore.getDevices().get(deviceID);
		JsonObject secObj = new JsonObject();
		for (ISection sec: dev.getSections()) {
			secObj.add(String.valueOf(sec.getId()),makeSection(sec));
		}
		return secObj;
	}
	
	/**
	 * Each map entry gives one object of the listed section ids plus "deviceID". An entry with an
	 * empty set still yields an object holding only the deviceID.
	 */
	private static JsonArray makeSections(Map<Long, Set<Long>> sectionsMap) throws Exception {
		JsonArray obj = new JsonArray();
		for (Long devID: sectionsMap.keySet()) {
			JsonObject secObj = new JsonObject();
			for(Long secID: sectionsMap.get(devID)) {
				secObj.add(String.valueOf(secID), makeSection(DBCore.getSections().get(secID)));
			}
			secObj.addProperty("deviceID", devID);
			obj.add(secObj);
		}
		return obj;
	}

	/**
	 * Scans the whole sensor cache and keeps sensors whose section index and device id match the
	 * section. The section id is not compared. Sensors of placeholder types (unknown, skip,
	 * reserved, not defined) are left out.
	 */
	private static JsonObject makeSection(ISection sec) {
		JsonArray senArray = new JsonArray();
		JsonObject secObj = new JsonObject();
		for (ISensor sen: DBCore.getSensors().values()) {
			if (sen.getSectionIndex() == sec.getIndex() && sen.getDeviceId() == sec.getDeviceId() &&
					!sen.getType().equals(SensorType.UNKNOWN) && !sen.getType().equals(SensorType.TYPE_SKIP) && 
					!sen.getType().equals(SensorType.TYPE_RESERVED) && !sen.getType().equals(SensorType.TYPE_UNKNOWN) &&
					!sen.getType().equals(SensorType.TYPE_NOT_DEF)) {
				JsonObject senObj = new JsonObject();
				senObj.addProperty("sensorID", sen.getId());
				senObj.addProperty("index", sen.getIndex());
				senObj.addProperty("description", sen.getDescription());
				senObj.addProperty("status", sen.getStatus().toString());
				senObj.addProperty("type", sen.getType().getDescription());
				senArray.add(senObj);
			}
		}
		secObj.add("sensors", senArray);
		secObj.addProperty("sectionID", sec.getId());
		secObj.addProperty("index", sec.getIndex());
		secObj.addProperty("description", sec.getDescription());
		secObj.addProperty("alarmStatus", sec.getAlarmStatus().toString());
		secObj.addProperty("guardStatus", sec.getGuardStatus().toString());
		secObj.addProperty("faultStatus", sec.getFaultStatus().toString());
		return secObj;
	}
	
	/**
	 * Tells clients a device is gone; only the id is sent, and the client is expected to drop its
	 * entry.
	 */
	public static String removeDevice(Long id) {
		final JsonObject end = new JsonObject();
		end.addProperty("deviceID", id);
		final JsonObject result = new JsonObject();
		result.add("device", end);
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "delete");
		resp.add("result", result);
		return resp.toString();
	}
	
	/**
	 * Removes the device from the device and number caches, then removes its sections, sensors,
	 * extenders, phones, device pairs and channels, then the channels' parameters, and finally
	 * deletes it through Devices. In each pass the ids are collected first and removed afterwards,
	 * so no cache map is changed while it is being iterated.
	 */
	public static void deleteDevice(IDevice dev) throws SQLException {
		DBCore.getDevices().remove(dev.getId());
		DBCore.getDeviceNumbers().remove(dev.getNumber());
		List<Object> toDelete = new ArrayList<>();
		for(ISection sec: DBCore.getSections().values()) {
			if (sec.getDeviceId() == dev.getId()) {
				toDelete.add(sec.getId());
			}
		}
		for(Object id: toDelete) {
			DBCore.getSections().remove(id);
		}
		toDelete.clear();
		for(ISensor sen: DBCore.getSensors().values()) {
			if (sen.getDeviceId() == dev.getId()) {
				toDelete.add(sen.getId());
			}
		}
		for(Object id: toDelete) {
			DBCore.getSensors().remove(id);
		}
		toDelete.clear();
		for(IExtender ext: DBCore.getExtenders().values()) {
			if (ext.getDeviceId() == dev.getId()) {
				toDelete.add(ext.getId());
			}
		}
		for(Object id: toDelete) {
			DBCore.getExtenders().remove(id);
		}
		toDelete.clear();
		for(IPhone ph: DBCore.getDevicePhones().values()) {
			if (ph.getParentId() == dev.getId()) {
				// The phone id is read through the concrete Phone class, so each phone in this
				// cache must be a Phone or the cast fails.
				toDelete.add(((Phone) ph).getId());
			}
		}
		for(Object id: toDelete) {
			DBCore.getDevicePhones().remove(id);
		}
		toDelete.clear();
		// Device pairs are keyed by KeyPair, so the keys whose mapped device matches are collected
		// instead of ids.
		for(KeyPair kp: DBCore.getDevicePairs().keySet()) {
			IDevice dvc = DBCore.getDevicePairs().get(kp);
			if (dvc.getId() == dev.getId()) {
				toDelete.add(kp);
			}
		}
		for(Object id: toDelete) {
			DBCore.getDevicePairs().remove(id);
		}
		toDelete.clear();
		for(IChannel ch: DBCore.getChannels().values()) {
			if (ch.getDeviceId() == dev.getId()) {
				toDelete.add(ch.getId());
			}
		}
		for(Object id: toDelete) {
			DBCore.getChannels().remove(id);
		}
		// toDelete still holds the removed channel ids at this point; any parameter whose parent
		// id is among them is removed. For that reason the clear is done only after this pass.
		List<Long> toDeleteParam = new ArrayList<>();
		for(IParameter par: DBCore.getChannelParameters().values()) {
			if (toDelete.contains(par.getParentId())) {
				toDeleteParam.add(par.getId());
			}
		}
		for(Object id: toDeleteParam) {
			DBCore.getChannelParameters().remove(id);
		}
		toDelete.clear();
		toDeleteParam.clear();
		// Runs after every cache removal above; if any earlier step throws, this call and the log
		// line are not reached.
		Devices.delete(dev.getId());
		Log.log("watchdog", "online-status").warn("Прибор "+ dev.getNumber() +"удален.");
	}

	public static String sendEnvelopes(SessionData sd) throws SQLException {
		final JsonObject result = new JsonObject();
		result.add("events", makeEnvelopes(sd));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendEnvelope(IEnvelope env) {
		final JsonObject result = new JsonObject();
		result.add("event", makeEnvelope(env));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}

	/**
	 * A code is sent to the query as filtered when the first comma-separated field of its
	 * broadcast setting is "true". The setting defaults to the event's own
	 * "blocked,contactId,message", and the number of rows is capped by webarm.events.amount (1000
	 * by default).
	 */
	private static JsonArray makeEnvelopes(SessionData sd) throws SQLException {
		JsonArray array = new JsonArray();
		int eventsLimit = Settings.getInstance().get("webarm.events.amount", 1000);
		List<Integer> filter = new ArrayList<>();
		for(Event event : Event.values()) {
			String[] x = Settings.getInstance().get("broadcast:broadcast." + BR_NAME + ".context.event." + event.getCode(),
					event.isBlocked()+","+event.getContactId()+","+event.getMessage()).split(",");
			if (Boolean.parseBoolean(x[0])) {
				filter.add(event.getCode());
			}
		}
		for (IEnvelope env: EnvelopeRecord.listOfDeviceWithFilterWithLimit(sd.getEnvIdent(), filter, eventsLimit)) {
			try {
				// Keeps envelopes whose device string starts with the session's 14-character
				// ident. If the device string is shorter than 14 characters, substring throws and
				// the catch below compares the whole device string with the session's device id
				// instead.
				if (env.getDevice().toString().substring(0, 14).equals(sd.getEnvIdent())) {
					array.add(makeEnvelope(env));
				}
			} catch (Exception e) {
			    if (env.getDevice().equals(String.valueOf(sd.getDeviceID()))) {
			        array.add(makeEnvelope(env));
                }
			}
		}
		return array;
	}

	/**
	 * Builds the point as optional extender, then section:sensor, with values of zero or less
	 * shown as 0. For example a radio extender 2, section 3 and sensor -1 give "Р2/3:0". With no
	 * extender, section 5 and sensor 7 give "5:7". "Р" marks radio extenders and "П" all others.
	 */
	private static JsonObject makeEnvelope(IEnvelope env) {
		String point = "";
		String message = "";
		final String extenderString = env.isRadioExtender() ? "Р" : "П";
		final JsonObject resp = new JsonObject();
		try {
			point = (env.getExtender() > 0 ? extenderString + env.getExtender() + "/" : "")
			        + (env.getSection() > 0 ? env.getSection() : 0) + ":" + (env.getSensor() > 0 ? env.getSensor() : 0);
			// A non-null value is appended to the event message after one space.
			if (env.getValue() != null) {
				message = env.getEvent().getMessage() + " " + env.getValue();
			} else {
				message = env.getEvent().getMessage();
			}
			resp.addProperty("envelopeID",      env.getId());
			resp.addProperty("point",           point);
			resp.addProperty("time",            env.getReceivedTime().getTime());
			resp.addProperty("message",         message);
			resp.addProperty("backgroundColor", rgbToHex(env.getEvent().getBgColor()));
			resp.addProperty("color", 			rgbToHex(env.getEvent().getColor()));
		} catch (Exception ex) {
			Log.log("WEBSocket", "Envelope creating exception...").error(ex, ex);
		}
		return resp;
	}
	
	/**
	 * Recent envelopes for devices known to the number cache, up to webarm.events.amount (1000 by
	 * default), with WEB_ARM_FILTER passed to the query.
	 */
	private static JsonArray makeEvents() throws SQLException {
		final JsonArray array = new JsonArray();
		// WebArm фильтр
		int eventsLimit = Settings.getInstance().get("webarm.events.amount", 1000);
		for (IEnvelope env: EnvelopeRecord.listWithLimit(eventsLimit, DBCore.getDeviceNumbers().keySet(), WEB_ARM_FILTER)) {
			array.add(makeEvent(env, EVENT_TYPE));
		}
		return array;
	}
	
	/**
	 * Archive events between two dates, with WEB_ARM_FILTER passed to the query; every entry is
	 * typed as a live event.
	 */
	private static JsonArray makeEvents(Date d1, Date d2) throws SQLException {
		final JsonArray array = new JsonArray();
		for (IEnvelope env: EnvelopeRecord.listBetweenTwoDatesWithFilter(d1, d2, WEB_ARM_FILTER)) {
			array.add(makeEvent(env, EVENT_TYPE));
		}
		return array;
	}
	
	/**
	 * Reverses the caller's list in place, so the caller sees it reversed afterwards. Envelopes
	 * from devices missing from the number cache, or with a code in WEB_ARM_FILTER, are dropped.
	 */
	private static JsonArray makeEvents(List<Envelope> events) throws SQLException {
		final JsonArray array = new JsonArray();
		Collections.reverse(events);
		for (Envelope env: events) {
			if (DBCore.getDeviceNumbers().containsKey(env.getDevice().toString())
					&& !WEB_ARM_FILTER.contains(env.getEvent().getCode())) {
				// добавляем только события известных приборов, не входящие в фильтр WebArm
				array.add(makeEvent(env, EVENT_TYPE));
			}
		}
		return array;
	}
	
	/**
	 * Sends at most one alarm per device: the first unprocessed one listOfAlarms returns for each
	 * known device number. The set records the numbers already sent.
	 */
	private static JsonArray makeAlarms() throws SQLException {
		final JsonArray array = new JsonArray();
		Set<String> setOfDeviceNumbers = new HashSet<>();
		for (IEnvelope env: EnvelopeRecord.listOfAlarms(ALARM_CODES)) {
			if (DBCore.getDeviceNumbers().containsKey(env.getDevice().toString())
			        && !env.isProcessedWebArm()
					&& !setOfDeviceNumbers.contains(env.getDevice().toString())) {
				array.add(makeEvent(env, ALARM_TYPE));
				setOfDeviceNumbers.add(env.getDevice().toString());
			}
		}
		return array;
	}
	
	/**
	 * For each device whose status is Fault, only the first envelope from listOfFaults is sent;
	 * the loop breaks after it. Devices with no fault envelope add nothing.
	 */
	private static JsonArray makeFaults() throws SQLException {
		final JsonArray array = new JsonArray();
		for (IDevice dev: DBCore.getDevices().values()) {
			if (dev.getFaultStatus().equals(FaultStatus.Fault)) {
				for (IEnvelope env: EnvelopeRecord.listOfFaults(dev.getNumber(), FAULT_CODES)) {
					array.add(makeEvent(env, FAULT_TYPE));
					break;
				}
			}
		}
		return array;
	}
	
	/**
	 * Returns an empty object when the device has no fault envelope; otherwise the first one
	 * returned.
	 */
	private static JsonObject makeFault(Long id) throws SQLException {
		JsonObject obj = new JsonObject();
		IDevice dev = DBCore.getDevices().get(id);
		for (IEnvelope env: EnvelopeRecord.listOfFaults(dev.getNumber(), FAULT_CODES)) {
			obj = makeEvent(env, FAULT_TYPE);
			break;
		}
		return obj;
	}
	
	/**
	 * Used by the event, alarm, fault and archive lists alike; only the "type" value differs. The
	 * point string is built the same way as in makeEnvelope.
	 */
	private static JsonObject makeEvent(IEnvelope env, int type) {
		String point = "";
		String message = "";
		Long devID = -1L;
		final JsonObject resp = new JsonObject();
		final String extenderString = env.isRadioExtender() ? "Р" : "П";
		try {
			point = (env.getExtender() > 0 ? extenderString + env.getExtender() + "/" : "")
			        + (env.getSection() > 0 ? env.getSection() : 0) + ":"
			        + (env.getSensor() > 0 ? env.getSensor() : 0);
			if (env.getValue() != null) {
				message = env.getEvent().getMessage() + " " + env.getValue();
			} else {
				message = env.getEvent().getMessage();
			}
			// deviceID stays -1 when the envelope's device number is not in the cache, because the
			// failed lookup is swallowed.
			try {
				devID = DBCore.getDeviceNumbers().get(env.getDevice().toString()).getId();
			} catch (Exception e) {
			}
			resp.addProperty("deviceID", devID);
			resp.addProperty("condition", getRusCondition(env.getDeviceCondition()));
			resp.addProperty("envelopeID",      env.getId());
			// "in" combines the point and the device number, for example "5:7 1234".
			resp.addProperty("in",              point + " " + env.getDevice().toString());
			resp.addProperty("time",            env.getReceivedTime().getTime());
			resp.addProperty("event",           message);
			resp.addProperty("backgroundColor", rgbToHex(env.getEvent().getBgColor()));
			resp.addProperty("color",           rgbToHex(env.getEvent().getColor()));
			resp.addProperty("type",            type);
		} catch (Exception ex) {
			Log.log("WEBSocket", "Envelope creating exception...").error(ex, ex);
		}
		return resp;
	}

	public static String sendEvents() throws SQLException {
		final JsonObject result = new JsonObject();
		result.add("events", makeEvents());
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	/**
	 * Uses action "addNew", not "add", so the client can tell newly arrived events from the
	 * initial list.
	 */
	public static String sendEvents(List<Envelope> events) throws SQLException {
		final JsonObject result = new JsonObject();
		result.add("events", makeEvents(events));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "addNew");
		resp.add("result", result);
		return resp.toString();
	}
	
	/**
	 * Dated archives go under "eventsArchive", not "events".
	 */
	public static String sendEvents(Date d1, Date d2) throws SQLException {
		final JsonObject result = new JsonObject();
		result.add("eventsArchive", makeEvents(d1, d2));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendAlarms() throws SQLException {
		final JsonObject result = new JsonObject();
		result.add("alarms", makeAlarms());
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendAlarm(IEnvelope env) throws SQLException {
		final JsonObject result = new JsonObject();
		result.add("alarm", makeEvent(env,ALARM_TYPE));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	/**
	 * Tells clients to drop the alarm with this envelope id, using action "abort".
	 */
	public static String removeAlarm(Long id) {
		final JsonObject end = new JsonObject();
		end.addProperty("envelopeID", id);
		final JsonObject result = new JsonObject();
		result.add("alarm", end);
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "abort");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendFaults() throws SQLException {
		final JsonObject result = new JsonObject();
		result.add("faults", makeFaults());
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendFault(Long id) throws SQLException {
		final JsonObject result = new JsonObject();
		result.add("fault", makeFault(id));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	/**
	 * Fault removal is keyed by device id, while alarm removal is keyed by envelope id.
	 */
	public static String removeFault(Long id) {
		final JsonObject end = new JsonObject();
		end.addProperty("deviceID", id);
		final JsonObject result = new JsonObject();
		result.add("fault", end);
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "delete");
		resp.add("result", result);
		return resp.toString();
	}
	
	/**
	 * Looks the archive record up by id in DBCore and sends its events. sendNotAbortedAlarmArchive
	 * below does the same for an alarm that has no abort time yet.
	 */
	public static String sendAlarmArchive(long alarmArchiveID) throws SQLException {
		final JsonObject result = new JsonObject();
		result.add("alarmArchive", makeAlarmsArchive(DBCore.getAlarmArchive().get(alarmArchiveID)));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendNotAbortedAlarmArchive(long envelopeID) throws SQLException {
		final JsonObject result = new JsonObject();
		result.add("alarmArchive", makeNotAbortedAlarmArchive(EnvelopeRecord.getSingleEnvelope(envelopeID)));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendAlarmsArchive(String devNumber) throws SQLException {
		final JsonObject result = new JsonObject();
		result.add("alarmsArchive", makeAlarmsArchive(devNumber));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendAlarmsArchive(Date d1, Date d2) throws SQLException {
		final JsonObject result = new JsonObject();
		result.add("alarmsArchive", makeAlarmsArchive(d1, d2));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	/**
	 * Collects the archive records of one device, then copies them out back to front, so the
	 * client gets them in the reverse of the cache's iteration order.
	 */
	private static JsonArray makeAlarmsArchive(String devNumber) throws SQLException {
		final JsonArray array = new JsonArray();
		for (IAlarmArchive aa: DBCore.getAlarmArchive().values()) {
			if (aa.getDeviceNumber().equals(devNumber)) {
				JsonObject obj = makeEvent(EnvelopeRecord.getSingleEnvelope(aa.getEnvelopeId()), ALARM_TYPE);
				obj.addProperty("alarmArchiveID", aa.getId());
				obj.addProperty("user", aa.getUser());
				array.add(obj);
			}
		}
		final JsonArray req = new JsonArray();
		for (int i = array.size() - 1; i >= 0; i--) {
			req.add(array.get(i));
		}
		return req;
	}
	
	/**
	 * A record is kept when its span overlaps [d1, d2]: it starts before d1 and ends after d1, or
	 * lies strictly inside, or starts before d2 and ends after d2. All comparisons are strict, so
	 * a record starting exactly at d1 and ending before d2 matches none of them.
	 */
	private static JsonArray makeAlarmsArchive(Date d1, Date d2) throws SQLException {
		ArrayList<JsonObject> arrayOfJsonObject = new ArrayList<JsonObject>();
		for (IAlarmArchive aa: DBCore.getAlarmArchive().values()) {
			if ( (aa.getStartTime().before(d1) && aa.getAbortTime().after(d1)) ||
				 (aa.getStartTime().after(d1) && aa.getAbortTime().before(d2)) ||
				 (aa.getStartTime().before(d2) && aa.getAbortTime().after(d2))) {
				JsonObject obj = makeEvent(EnvelopeRecord.getSingleEnvelope(aa.getEnvelopeId()), ALARM_TYPE);
				obj.addProperty("alarmArchiveID", aa.getId());
				obj.addProperty("user", aa.getUser());
				arrayOfJsonObject.add(obj);
			}
		}
		// Sorts on the string form of the millisecond time, then the loop below copies the list
		// from the end, so the greatest string comes first.
		Collections.sort(arrayOfJsonObject, (o1, o2) ->
		(o1.get("time").getAsString().compareTo(o2.get("time").getAsString())));
		final JsonArray req = new JsonArray();
		for (int i = arrayOfJsonObject.size() - 1; i >= 0; i--) {
			req.add(arrayOfJsonObject.get(i));
		}
		return req;
	}

	/**
	 * Lists the device's events between the record's start and abort times, skips WEB_ARM_FILTER
	 * codes and marks each one with ARCHIVE_TYPE.
	 */
	private static JsonObject makeAlarmsArchive(IAlarmArchive aa) throws SQLException {
		JsonObject obj = new JsonObject();
		JsonArray arr = new JsonArray();
		for (Envelope env: EnvelopeRecord.listBetweenTwoDatesOfDevice(aa.getStartTime(), aa.getAbortTime(), aa.getDeviceNumber())) {
			if (!WEB_ARM_FILTER.contains(env.getEvent().getCode())) {
				arr.add(makeEvent(env, ARCHIVE_TYPE));
			}
		}
		obj.addProperty("alarmArchiveID", aa.getId());
		obj.addProperty("user", aa.getUser());
		obj.add("events",arr);
		return obj;
	}

	/**
	 * For an alarm that is still open, events run from the alarm's received time up to now.
	 * alarmArchiveID is -1 and user is "-", since no archive record exists yet.
	 */
	private static JsonObject makeNotAbortedAlarmArchive(IEnvelope alarm) throws SQLException {
		JsonObject obj = new JsonObject();
		JsonArray arr = new JsonArray();
		for (Envelope env: EnvelopeRecord.listBetweenTwoDatesOfDevice(alarm.getReceivedTime(), AtomTime.currentTime(), alarm.getDevice().toString())) {
			if (!WEB_ARM_FILTER.contains(env.getEvent().getCode())) {
				arr.add(makeEvent(env, ARCHIVE_TYPE));
			}
		}
		obj.addProperty("alarmArchiveID", -1);
		obj.addProperty("user", "-");
		obj.add("events", arr);
		return obj;
	}
	
	/**
	 * "in" is the size of the incoming envelope queue, and "out" counts holds not yet processed.
	 * The same figures, with the device count, are also written to the queue log.
	 */
	public static String sendQueue() {
		int counter = 0;
		for (IHold x: DBCore.getHolds().values()) {
			if (!x.isProcessed()) {
				counter++;
			}
		}
		final JsonObject end = new JsonObject();
		end.addProperty("in", Envelopes.getInstance().getQueueSize());
		end.addProperty("out", counter);
		final JsonObject result = new JsonObject();
		result.add("queuing", end);
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "update");
		resp.add("result", result);
		Log.log("queue", "Devices amount").info(DBCore.getDevices().size() + ", IN: " + Envelopes.getInstance().getQueueSize() + ", OUT: " + counter);
		return resp.toString();
	}

	public static String sendVersionUpdate(String status, String str) {
		final JsonObject end = new JsonObject();
		end.addProperty(status, str);
		final JsonObject result = new JsonObject();
		result.add("version", end);
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "update");
		resp.add("result", result);
		return resp.toString();
	}
	
	/**
	 * The available version is asked for only when the server is registered. The request goes to
	 * the local UdpRoot receiver's first port with a one-second timeout; the request word, buffer
	 * size and reply offsets are the ones used below.
	 */
	public static String makeVersion() {
		String version = Root.getInstance().getCurrentServerRelease();
		String str = "";
		boolean reg = false;
		reg = Root.getInstance().isRegistered();
		if (reg) {
			try {
				IReceiver rc = Receivers.getInstance().getReceiver("UdpRoot");
				ByteBuffer packet = new ByteBuffer().putWord(0x0300);
				ByteBuffer response = new ByteBuffer();
				try (UDPConnector udp = new UDPConnector("localhost", rc.getPorts()[0], 1000)) {
					RCUdpRoot.send(true, udp, packet);
					int parts = 1;
					int pos = 0;
					// ответ может приходить несколькими частями
					do {
						ByteBuffer resp = new ByteBuffer(udp.recv(0x19000));
						resp.setPos(8);
						pos = resp.getByte();
						parts = resp.getByte();
						response.append(resp.getRest());
					} while (pos + 1 < parts);
				}
				// The leading word of the joined reply is skipped before the version string is
				// read.
				response.getWord();
				str = response.getString();
			} catch(IOException ex) {
				try {
					str = Root.getInstance().requestLastServerRelease("gate", null)[0];
				} catch(Exception ex1) {
					Log.log("WEBSocket", "WEBSocket getting version exception").error(ex1);
				}
			} catch (Exception ex) {
				Log.log("WEBSocket", "WEBSocket getting version exception").error(ex);
			}
			// Plain String comparison: if the running version sorts at or after the available one,
			// nothing is offered. For example "1.5" against "1.4" clears it. An empty str is
			// always cleared as long as version is non-empty.
			if (version.compareTo(str) >= 0) {
				str = "";
			}
		}
		final JsonObject end = new JsonObject();
		end.addProperty("version", version);
		end.addProperty("available", str);
		end.addProperty("registered", reg);
		final JsonObject result = new JsonObject();
		result.add("version", end);
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "get");
		resp.add("result", result);
		return resp.toString();
	}
	
	/**
	 * Queues the text asynchronously on every gate session. A failure on one session is logged
	 * under the given label and does not stop delivery to the rest.
	 */
	public static void sendSmthgToGate(String str, String exception) {
		if (!NetFactoryGate.getInstance().getWebSockets().isEmpty()) {
			Set<Session> sssns = NetFactoryGate.getInstance().getWebSockets();
			Iterator<Session> s = sssns.iterator();
			while(s.hasNext()) {
				try {
					Session ss = s.next();
					ss.getRemote().sendStringByFuture(str);
				} catch (Exception ex) {
					Log.log("WEBSocket", exception).error(ex, ex);
				}
			}
		}
	}
	
	//WEB ARM
	public static void sendSmthgToWebArm(String str, String exception) {
		if (!NetFactoryGate.getInstance().getWebArmSockets().isEmpty()) {
			Set<Session> sssns = NetFactoryGate.getInstance().getWebArmSockets();
			Iterator<Session> s = sssns.iterator();
			while(s.hasNext()) {
				try {
					Session ss = s.next();
					// Only WebArm sessions that have a user mapping in getSessionUser receive the
					// text; other open sessions are skipped.
					if(NetFactoryGate.getInstance().getSessionUser().containsKey(ss)) {
						ss.getRemote().sendStringByFuture(str);
					}
				} catch (Exception ex) {
					Log.log("WEBSocket", exception).error(ex, ex);
				}
			}
		}
	}
	
	public static String sendUsers() {
		final JsonObject result = new JsonObject();
		result.add("users", makeUsers());
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	public static String sendUser(IKrosGateUser user) {
		final JsonObject result = new JsonObject();
		result.add("user", makeUser(user));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}
	
	/**
	 * Deleted users and users with an empty login are left out of the list.
	 */
	private static JsonArray makeUsers() {
		final JsonArray array = new JsonArray();
		for (IKrosGateUser user: DBCore.getUsers().values()) {
			if (!user.isDeleted() && !user.getLogin().isEmpty()) {
				array.add(makeUser(user));
			}
		}
		return array;
	}

	/**
	 * Permission ids 1 to 4 become the flags editDevice, editNetwork, editUser and updateServer. A
	 * flag is present only when true, so clients must treat a missing flag as false. The password
	 * is always sent empty.
	 */
	private static JsonObject makeUser(IKrosGateUser user) {
		final JsonObject res = new JsonObject();
		res.addProperty("root", user.isSuperUser());
		if (user.getPermissions().contains(1L)) {
			res.addProperty("editDevice", true);
		}
		if (user.getPermissions().contains(2L)) {
			res.addProperty("editNetwork", true);
		}
		if (user.getPermissions().contains(3L)) {
			res.addProperty("editUser", true);
		}
		if (user.getPermissions().contains(4L)) {
			res.addProperty("updateServer", true);
		}
		res.addProperty("webArmUser", user.isWebArmUser());
		res.addProperty("userID", user.getId());
		res.addProperty("login", user.getLogin());
		res.addProperty("name", user.getName());
		res.addProperty("lastActivity", user.getLastActivity().getTime());
		res.addProperty("created", user.getCreated().getTime());
		res.addProperty("password", "");
		return res;
	}
	
	/**
	 * Stamps the current time and persists it through user.update(), so every call writes to
	 * storage.
	 */
	public static void setLastUserActivity(IKrosGateUser user) {
		user.setLastActivity(AtomTime.currentTime());
		user.update();
	}
	
	/**
	 * Returns the first user whose login matches exactly and case-sensitively, or null when none
	 * does. Deleted users are not skipped.
	 */
	public static IKrosGateUser findUserByLogin(String login) {
		for (IKrosGateUser user: DBCore.getUsers().values()) {
			if (user.getLogin().equals(login)) {
				return user;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first user whose token equals the given one, or null.
	 */
	public static IKrosGateUser findUserByToken(String token) {
		for (IKrosGateUser user: DBCore.getUsers().values()) {
			if (user.getToken().equals(token)) {
				return user;
			}
		}
		return null;
	}
	
	public static String sendBroadcastEvents() throws IOException {
		final JsonObject result = new JsonObject();
		result.add("codes",      makeBroadcastEvents());
		result.addProperty("tableName", Settings.getInstance().get("kros:server.table.name", ""));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "get");
		resp.add("result", result);
		return resp.toString();
	}

	/**
	 * Each event's setting is split on commas into blocked, contactId and message. A fourth part
	 * is joined back into the message, so "false,101,Door, open" gives "Door, open"; any parts
	 * after the fourth are dropped. A value with fewer than three parts is logged and the code is
	 * left out of the table.
	 */
	private static JsonArray makeBroadcastEvents() throws IOException {
		final JsonArray resp = new JsonArray();
		for(Event event : Event.values()) {
			String[] x = Settings.getInstance().get("broadcast:broadcast." + BR_NAME + ".context.event." + event.getCode(),
					event.isBlocked()+","+event.getContactId()+","+event.getMessage()).split(",");
			if (x.length > 3) {
				x[2] = x[2] + ", " + x[3];
			}
			if (x.length > 2) {
				JsonObject result = new JsonObject();
				result.addProperty("code",            event.getCode());
				result.addProperty("contactID",       x[1]);
				result.addProperty("message",         x[2]);
				result.addProperty("blocked",         Boolean.parseBoolean(x[0]));
				result.addProperty("backgroundColor", rgbToHex(event.getBgColor()));
				result.addProperty("color", 		  rgbToHex(event.getColor()));
				resp.add(result);
			} else {
				Log.log("WEBSocket", "Таблица перекодировки").error("Сообщение " + event.getCode() + " проигнорировано");
			}
		}
		return resp;
	}
	
	public static String sendBroadcastUpdateStatus(String res) {
		final JsonObject result = new JsonObject();
		result.addProperty("codes", res);
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "get");
		resp.add("result", result);
		return resp.toString();
	}

	public static String sendStartMenu(boolean enabled, String dir) {
		final JsonObject result = new JsonObject();
		result.add("startMenu", makeStartMenu(enabled, dir));
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "add");
		resp.add("result", result);
		return resp.toString();
	}

	/**
	 * When enabled, lists the ".xml" file names in dir without the extension, for example
	 * "main.xml" gives "main". When disabled the directory is not read and names is empty.
	 */
	private static JsonObject makeStartMenu(boolean enabled, String dir) {
		JsonObject menu = new JsonObject();
		JsonArray listOfNames = new JsonArray();
		if (enabled) {
			for (String s: new File(dir).list()) {
				if (s.endsWith(".xml")) {
					listOfNames.add(new JsonPrimitive(s.split(".xml")[0]));
				}
			}
		}
		menu.addProperty("enabled", enabled);
		menu.add("names", listOfNames);
		return menu;
	}

	/**
	 * The caller picks the action, and the result carries the TestBroadcast connection settings
	 * plus the given receiver UDP ports.
	 */
	public static String sendGateData(String action, String udp) {
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", action);
		resp.add("result", makeGateData(udp));
		return resp.toString();
	}
	
	private static JsonObject makeGateData(String rcUdpPorts) {
		final JsonObject result = new JsonObject();
		// The port setting is stored as text and parsed here, with "30000" as the default.
		result.addProperty("port",    Long.parseLong(Settings.getInstance().get("broadcast:broadcast." + BR_NAME + ".context.connect.port", "30000")));
		result.addProperty("testPeriod", Settings.getInstance().get("broadcast:broadcast." + BR_NAME + ".context.options.period", 0L));
		result.addProperty("IP",      Settings.getInstance().get("broadcast:broadcast." + BR_NAME + ".context.connect.address", "127.0.0.1"));
		result.addProperty("UDP",     rcUdpPorts);
		result.addProperty("decimal", Boolean.valueOf(Settings.getInstance().get("broadcast:broadcast." + BR_NAME + ".context.options.decimal", false)));
		// surgardV4 is true only when the active transmitter is exactly "TcpSurgardV4"; the
		// default "TcpSurgard" gives false.
		result.addProperty("surgardV4", Boolean.valueOf(Settings.getInstance().get("broadcast:broadcast." + BR_NAME + ".active.transmitter", "TcpSurgard").equals("TcpSurgardV4")));
		// These fault times are stored in milliseconds and sent in seconds, for example the
		// default 120000 is sent as 120.
		result.addProperty("channelFaultTime",   Settings.getInstance().get("kros:server.channel.fault.time", 120000L)/1000 );
		result.addProperty("deviceFaultTime",    Settings.getInstance().get("kros:server.device.fault.time", 480000L)/1000 );
		result.addProperty("deviceFaultPeriod",  Settings.getInstance().get("kros:server.device.fault.period", 480000L)/1000 );
		// The PIN is the "id_cert" entry of the remote cache parsed as a long, or 0 when that
		// entry is absent.
		result.addProperty("PIN", DBCore.getRemoteCache().get("id_cert") != null ? Long.parseLong(DBCore.getRemoteCache().get("id_cert").toString()) : 0L);
		return result;
	}

	public static String sendTransmitterStatus(boolean status) {
		final JsonObject resp = new JsonObject();
		final JsonObject transmitterStatus = new JsonObject();
		final JsonObject state = new JsonObject();
		state.addProperty("connected", status);
		transmitterStatus.add("transmitterStatus", state);
		resp.addProperty("action", "update");
		resp.add("result", transmitterStatus);
		return resp.toString();
	}
	
	/**
	 * Reports configuration progress for a device: percent done plus a result string.
	 */
	public static String sendGetConfig(Long deviceID, float amount, String res) {
		final JsonObject end = new JsonObject();
		end.addProperty("deviceID", deviceID);
		end.addProperty("percent",  amount);
		end.addProperty("success",  res);
		final JsonObject result = new JsonObject();
		result.add("config", end);
		final JsonObject resp = new JsonObject();
		resp.addProperty("action", "get");
		resp.add("result", result);
		return resp.toString();
	}

	/**
	 * Drops the alpha byte and left-pads to six hex digits. For example blue (0,0,255) gives 0xff,
	 * "ff" is padded with "0000", and the result is "#0000ff".
	 */
	public static String rgbToHex(Color color) {
        String bgColor = Integer.toHexString(color.getRGB() & 0xffffff);
        if (bgColor.length() < 6) {
        	bgColor = "000000".substring(0, 6 - bgColor.length()) + bgColor;
        }
        return "#" + bgColor;
    }
	
	/**
	 * Maps condition ids 2, 5, 4, 6 and 11 to the Russian labels alarm, disarmed, armed, fault and
	 * partially armed. Any other id gives "unknown".
	 */
	private static String getRusCondition(int conditionID) {
		switch (conditionID) {
			case 2:
				return "Тревога";
			case 5:
				return "Снят";
			case 4:
				return "Взят";
			case 6:
				return "Неисправность";
			case 11:
				return "Взят частично";
		}
		return "Неизвестно";
	}
	
	/**
	 * Turns an object number typed by a user into its decimal form, using the same decimal option
	 * as makeOid. In hex mode "ff" becomes "255" and "10000" (above ffff) throws IOException. In
	 * decimal mode the text is returned as is if not above 65535, so "70000" throws. Text that
	 * does not parse throws NumberFormatException.
	 */
	public static String checkOid(String oid) throws IOException {
		String newOid;
		boolean decType = Settings.getInstance().get("broadcast:broadcast." + BR_NAME + ".context.options.decimal", false);
		if (!decType) {
			if (Long.parseLong(oid, 16) > Long.parseLong("ffff", 16)) {
				throw new IOException();
			}
			newOid = String.valueOf(Long.parseLong(oid,16));
		} else {
			if (Long.parseLong(oid) > 65535) {
				throw new IOException();
			}
			newOid = oid;
		}
		return newOid;
	}
	
	/**
	 * In hex mode a stored decimal oid is shown in hex, for example "255" becomes "ff"; in decimal
	 * mode it is returned unchanged.
	 */
	public static String makeOid(String oid) throws IOException {
		boolean decType = Settings.getInstance().get("broadcast:broadcast." + BR_NAME + ".context.options.decimal", false);
		if (!decType) {
			return Long.toHexString(Long.parseLong(oid));
		}
		return oid;
	}

	public static boolean checkIP(String ip) {
		if (ip == null || ip.isEmpty()) {
			return false;
		}
		if (ip.equals("localhost")) {
			return true;
		} else {
			ip = ip.trim();
		    if (ip.length() < 6 || ip.length() > 15) {
		    	return false;
		    }
			try {
				Pattern pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
				Matcher matcher = pattern.matcher(ip);
				return matcher.matches();
			} catch (PatternSyntaxException ex) {
				return false;
			}
		}
	}

	/**
	 * The inverse of makeUser's flags: each flag present and true adds its id from 1 to 4. Missing
	 * or false flags add nothing.
	 */
	public static Set<Long> getPermissionsList(JsonObject permissions) {
		Set<Long> res = new HashSet<>();
		if (permissions.has("editDevice") && permissions.get("editDevice").getAsBoolean()) {
			res.add(1L);
		}
		if (permissions.has("editNetwork") && permissions.get("editNetwork").getAsBoolean()) {
			res.add(2L);		
		}
		if (permissions.has("editUser") && permissions.get("editUser").getAsBoolean()) {
			res.add(3L);		
		}
		if (permissions.has("updateServer") && permissions.get("updateServer").getAsBoolean()) {
			res.add(4L);		
		}
		return res;
	}

	/**
	 * A super user passes every check. config, updateDevice and deleteDevices need permission 1,
	 * network and codes need 2, users needs 3, and version needs 4. Any request not listed here is
	 * allowed.
	 */
	public static boolean checkPermissions(IKrosGateUser user, String request) {
		if (user.isSuperUser()) {
			return true;
		}
		switch (request) {	
		case "config":
			if (user.getPermissions().contains(1L)) {
				return true;
			} else {
				return false;
			}		
		case "updateDevice":
			if (user.getPermissions().contains(1L)) {
				return true;
			} else {
				return false;
			}
		case "users":
			if (user.getPermissions().contains(3L)) {
				return true;
			} else {
				return false;
			}
		case "network":		
			if (user.getPermissions().contains(2L)) {
				return true;
			} else {
				return false;
			}
		case "codes":		
			if (user.getPermissions().contains(2L)) {
				return true;
			} else {
				return false;
			}
		case "version":		
			if (user.getPermissions().contains(4L)) {
				return true;
			} else {
				return false;
			}
		case "deleteDevices":
			if (user.getPermissions().contains(1L)) {
				return true;
			} else {
				return false;
			}
		default:
			return true;
		}
	}

	/**
	 * These getters return the shared static lists themselves, so a caller that changes one
	 * changes it for every method in this class.
	 */
	public static List<Integer> getAlarmCodes() {
		return ALARM_CODES;
	}

	public static List<Integer> getFaultCodes() {
		return FAULT_CODES;
	}

	public static List<Integer> getEventCodes() {
		return EVENT_CODES;
	}

	public static List<Integer> getWebArmFilter() {
		return WEB_ARM_FILTER;
	}
}
