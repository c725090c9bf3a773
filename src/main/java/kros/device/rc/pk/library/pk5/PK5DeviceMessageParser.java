/*
 * Decodes a PK5 device packet into a PK4DeviceMessage. A fixed header read from offset 3 (id, time
 * in seconds, event code, status) gives the message type through ESOP. A loop then reads typed
 * fields: some go into a parameter list, others set area, zone, ext, user, ust or the timestamp on
 * the message. A switch on the code refines the type by user number or moves parameters into
 * value, balance, SIM card or source text. Whatever parameters are left are joined into one
 * string. The subpacket overload and extractDataEventsFromArray feed into or serve this same path.
 */
package kros.device.rc.pk.library.pk5;

import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kros.common.exceptions.OutOfBufferException;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.ESOP;
import kros.device.rc.pk.library.messages.PK4DeviceAliasedEntity;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.device.rc.pk.library.messages.parser.PK4DeviceMessageException;
import kros.device.rc.pk.library.packets.PK4MessageSubpacket;
import kros.envelope.enums.Event;

/**
 * Парсер сообщений от устройств для PK5.
 */
public class PK5DeviceMessageParser {

	/**
	 * Распарсить сообщение.
	 * @param packet Пакет.
	 * @return Сообщение от устройства.
	 * @throws PK4DeviceMessageException При ошибке парсинга.
	 * @throws OutOfBufferException a out of buffer exception
	 */
	public static PK4DeviceMessage parse(byte[] packet) throws PK4DeviceMessageException, OutOfBufferException {
		ByteBuffer pk5p = new ByteBuffer(packet);
		int event = Event.UNKNOWN_MESSAGE.getCode();

		pk5p.setPos(3);
		long id = pk5p.getDWord();
		// The seconds value is widened to long before multiplying by 1000. An int product would
		// overflow for current epoch values, for example 1,700,000,000 × 1000.
		Timestamp time = new Timestamp(1000 * (long) pk5p.getDWord());
		int code = pk5p.getWord();
		int status = pk5p.getByte();
		event = ESOP.fromEsop(code, status);
		PK4DeviceMessage msg = new PK4DeviceMessage(Event.getValue(event));
		msg.setTs(time);
		msg.setId(id);

		msg.setSourceCode(code);

		List<Object> params = new ArrayList<>();
		// Each field starts with a 4-byte header (type word, length word), so the loop stops when
		// fewer than 4 bytes remain. The declared length is used only by types 516 and 770; other
		// types read their own fixed width. An unrecognised type consumes nothing beyond the
		// header.
		while (pk5p.length() - pk5p.getPos() >= 4) {
			int type = pk5p.getWord();
			int len = pk5p.getWord();
			switch (type) {
			case 513: // byte
				params.add(pk5p.getByte() & 0xFF);
				break;
			case 257: // bit
				params.add(pk5p.getByte() != 0);
				break;
			case 769: // signed byte
				params.add(pk5p.getByte());
				break;
			case 1025: // unsigned 16
				params.add(pk5p.getWord() & 0xFFFF);
				break;
			case 517: // unsigned 16
				params.add(pk5p.getWord() & 0xFFFF);
				break;
			case 1281: // 16
				params.add(pk5p.getWord());
				break;
			case 258: // short string
				params.add(pk5p.getShortString());
				break;
			case 514: // string
				params.add(pk5p.getString());
				break;
			case 261: // bcd
				params.add(pk5p.getByte() & 0xFF);
				break;
			case 1542: // bcd
				params.add(pk5p.getByte());
				break;
			case 516: // 12string
				try {
					// The zero-terminated text must match "yyyy/MM/dd HH:mm:ss"; a parse failure
					// is rethrown as PK4DeviceMessageException.
					params.add(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(pk5p.getZString(len)));
				} catch (ParseException ex) {
					throw new PK4DeviceMessageException(ex);
				}
				break;
			case 770: // zstring
				params.add(pk5p.getZString(len));
				break;
			case 1026: // any
				params.add(pk5p.getRest());
				break;
			case 1793: // dword
				params.add(pk5p.getDWord());
				break;
			case 1537: // unsigned dword
				params.add(pk5p.getDWord() & 0xFFFFFFFF);
				break;
			case 773: // unsigned dword
				params.add(pk5p.getDWord() & 0xFFFFFFFF);
				break;
			case 260: // time
				params.add(new Timestamp(1000 * (long) pk5p.getDWord()));
				break;

			case 518: // area
				msg.setArea(new PK4DeviceAliasedEntity(pk5p.getByte(), ""));
				break;
			case 774: // zona
				msg.setZone(new PK4DeviceAliasedEntity(pk5p.getByte(), ""));
				break;
			case 1286: // ext
				msg.setExt(new PK4DeviceAliasedEntity(pk5p.getByte(), ""));
				break;
			case 1030: // user
				msg.setUser(new PK4DeviceAliasedEntity(pk5p.getByte(), ""));
				break;

			case 259: // area, zona, ext, user, ust
				msg.setArea(new PK4DeviceAliasedEntity(pk5p.getByte(), ""));
				msg.setZone(new PK4DeviceAliasedEntity(pk5p.getByte(), ""));
				msg.setExt(new PK4DeviceAliasedEntity(pk5p.getByte(), ""));
				msg.setUser(new PK4DeviceAliasedEntity(pk5p.getByte(), ""));

				// User number 0 means no user, so the field is cleared and the code switch below
				// treats the event as having no user.
				if (msg.getUser().getNum() == 0) {
					msg.setUser(null);
				}

				msg.setUst(new PK4DeviceAliasedEntity(pk5p.getByte(), ""));
				if (msg.getUst().getNum() == 0) {
					msg.setUst(null);
				}
				// The sixth byte of this composite field is read only to advance the position and
				// is discarded.
				pk5p.getByte();

				break;
			case 262: // timestamp
				msg.setTs(new Timestamp(1000 * (long) pk5p.getDWord()));
				break;
			case 1798: // bcd device
				params.add(pk5p.getByte());
				break;
			default:
				break;
			}
		}

		// For arm, disarm and zone-not-armed codes, user numbers up to 250 mean a real user.
		// Numbers 252–254 select a remote, SMS or plain variant and then the user is dropped. For
		// example, code 1025 with user 254 becomes AREA_ARMED_BY_REMOTE with no user. Any other
		// number above 250 keeps the ESOP-derived type and still drops the user.
		switch (code) {
			case 1025: // постановка на охрану
				if (msg.getUser() == null) {
					msg.setType(Event.AREA_ARMED);
				} else {
					if (msg.getUser().getNum() <= 250) {
						msg.setType(Event.AREA_ARMED_BY_USER);
					} else {
						switch ((int) msg.getUser().getNum()) {
							case 254:
								msg.setType(Event.AREA_ARMED_BY_REMOTE);
								break;
							case 252:
								msg.setType(Event.AREA_ARMED_BY_SMS);
								break;
							case 253:
								msg.setType(Event.AREA_ARMED);
								break;
							default:
								break;
						}
						msg.setUser(null);
					}
				}
				params.clear();
				break;
			case 147: // зона не взята под охрану
				if (msg.getUser() == null) {
					msg.setType(Event.ZONE_NOT_ARMED);
				} else {
					if (msg.getUser().getNum() <= 250) {
						msg.setType(Event.ZONE_NOT_ARMED_BY_USER);
					} else {
						switch ((int) msg.getUser().getNum()) {
							case 254:
								msg.setType(Event.ZONE_NOT_ARMED);
								break;
							case 252:
								msg.setType(Event.ZONE_NOT_ARMED_BY_SMS);
								break;
							case 253:
								msg.setType(Event.ZONE_NOT_ARMED_BY_REMOTE);
								break;
							default:
								break;
						}
						msg.setUser(null);
					}
				}
				params.clear();
				break;
			case 1300:
			case 50:
			case 51:
			case 145:
				params.clear();
				break;
			case 1286:
				// Requires at least one parameter; with an empty list, get(0) throws.
				msg.setValue("Версия ПО " + params.get(0));
				params.clear();
				break;

			case 1024: // снятие с охраны

				if (msg.getUser() == null) {
					msg.setType(Event.AREA_DISARMED);
				} else {
					if (msg.getUser().getNum() <= 250) {
						msg.setType(Event.AREA_DISARMED_BY_USER);
					} else {
						switch ((int) msg.getUser().getNum()) {
							case 254:
								msg.setType(Event.AREA_DISARMED_BY_REMOTE);
								break;
							case 252:
								msg.setType(Event.AREA_DISARMED_BY_SMS);
								break;
							case 253:
								msg.setType(Event.AREA_DISARMED);
								break;
							default:
								break;

						}
						msg.setUser(null);
					}
				}

				params.clear();
				break;
			case 289:
			case 587:
			case 588:
			case 589:
			case 1543:
			case 1542:
				if (!params.isEmpty()) {
					// The first parameter becomes the ust number through its text form, for
					// example Integer 7 → "7" → 7L; an empty list leaves the parameters untouched.
					msg.setUst(new PK4DeviceAliasedEntity(Long.parseLong(params.get(0) + ""), ""));
					params.clear();
				}
				break;
			case 2055:
				// номер SIM-карты берётся из первого параметра, являющегося числом
				for (Object param : params) {
					try {
						msg.setSimCard(Integer.parseInt(param + ""));

						break;
					} catch (NumberFormatException e) {
					}
				}
				params.clear();
				break;
			case 3622:
				// Worked example: "Баланс 120р Sim1" loses its prefix, giving "120р Sim1", then
				// becomes "120 руб. (SIM1)". Any text containing "??" is replaced entirely.
				String str = params.get(0) + "";
				if (str.contains("??")) {
					str = "Неопределено";
				}
				if (str.contains("Баланс ")) {
					str = str.replace("Баланс ", "");
				}

				if (str.contains("р Sim")) {

					str = str.replace("р Sim", " руб. (SIM") + ")";
				}
				msg.setBalance(str);

				params.clear();
				break;
			case 3891:
				msg.setBalance(params.get(0) + " руб.");
				params.clear();
				break;

			case 3890:
				msg.setValue(params.get(0) + " %");
				params.clear();
				break;
			case 3892:
				msg.setValue(params.get(0) + " руб.");
				params.clear();
				break;

			case 1301:
				msg.setValue(params.get(0) + " чел.");
				params.clear();
				break;
			case 3606:
				// Two parameters 3 and 5 give "sh3-5".
				msg.setSourceMessage("sh" + params.get(0) + "-" + params.get(1));
				params.clear();
				break;
			case 1299:
			case 3607:
				// With one parameter the result is "hm" plus it. With two, the second is appended
				// after a space. With three or more, the third is appended and the second is
				// skipped.
				msg.setSourceMessage("hm" + params.get(0) + (params.size() == 2 ? " " + params.get(1) : (params.size() > 2 ? " " + params.get(2) : "")));
				params.clear();
				break;

			default:
				break;

		}

		String str = "";
		// Code 2052 with status 0 falls through to the generic join below, as do all codes other
		// than 3632.
		if ((code == 3632) || ((code == 2052) && (status != 0))) {

			if (code == 2052) {
				switch (status) {
					case 1:
						// Status 1 reads the first parameter; other statuses besides 2 leave the
						// string empty.
						str += "start:" + params.get(0);
						break;
					case 2:
						str += "end";
						break;
					default:
						break;
				}
			}

			else {
				switch (status) {
					case 1:
						str += "start:";
						for (Object o : params) {
							// The number is appended only when the list holds exactly one element
							// and it is a Number.
							if ((o instanceof Number) && (params.size() == 1)) {
								str += o;
							}
						}
						break;
					case 2:
						str += "end";
						break;
					default:
						// Requires a first parameter plus a byte-array second parameter, such as
						// one read by type 1026.
						str += extractDataEventsFromArray(params);
						break;
				}
			}

		} else {
			// Joins the remaining parameters with single spaces, skipping empty text and "0". For
			// example, [5, "", 0, "abc"] gives "5 abc".
			for (Object o : params) {
				if (!(o + "").isEmpty() && !"0".equals((o + "").trim())) {
					if (!str.isEmpty()) {
						str += " ";
					}
					str += o + "";
				}
			}

		}

		if ((!str.isEmpty())) {
			// The check uses the ESOP-derived code from the header, so types set in the code
			// switch do not affect where the text goes.
			if (event == Event.UNKNOWN_MESSAGE.getCode()) {
				msg.setSourceMessage(str);
			} else {
				msg.setValue(str);
			}
		}
		return msg;
	}

	/**
	 * Распарсить сообщение.
	 * @param subpacket Субпакет.
	 * @return Сообщение от устройства (указанный тип).
	 * @throws PK4DeviceMessageException При ошибке парсинга.
	 * @throws OutOfBufferException the out of buffer exception
	 */
	public static PK4DeviceMessage parse(PK4MessageSubpacket subpacket) throws PK4DeviceMessageException,
			OutOfBufferException {
		// Parsing relies only on the subpacket's raw data bytes.
		byte[] packet = subpacket.getData();
		return parse(packet);
	}

	/**
	 * Returns the first parameter's text immediately followed, with no separator, by a JSON object
	 * decoded from the byte array. The array is read in order: seconds, id dword, event word, then
	 * part, zona, user, ext and state bytes.
	 */
	private static String extractDataEventsFromArray(List<Object>params) throws OutOfBufferException {
		StringBuilder result = new StringBuilder();
		result.append(params.get(0));
		ByteBuffer by = new ByteBuffer((byte[]) params.get(1));
		Date d = new Date((long) by.getDWord() * 1000);
		JsonObject jsonMessage = new JsonObject();

		SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
		// Both formatters use GMT so date and time do not depend on the server's default time
		// zone.
		formatDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		formatTime.setTimeZone(TimeZone.getTimeZone("GMT"));

		jsonMessage.addProperty("date", formatDate.format(d));
		jsonMessage.addProperty("time", formatTime.format(d));
		jsonMessage.addProperty("id", by.getDWord() + "");
		jsonMessage.addProperty("event", by.getWord() + "");
		jsonMessage.addProperty("part", by.getByte() + "");
		jsonMessage.addProperty("zona", by.getByte() + "");
		jsonMessage.addProperty("user", by.getByte() + "");

		int ext = by.getByte();
		int state = by.getByte();

		// When state bit 0x20 is set, the ext byte is reported as "rnet" and "ext" is forced to
		// "0"; otherwise the reverse.
		if ((state & 0x20) == 0x20) {
			jsonMessage.addProperty("rnet", ext + "");
			jsonMessage.addProperty("ext", "0");
		} else {
			jsonMessage.addProperty("rnet", "0");
			jsonMessage.addProperty("ext", ext + "");
		}

		jsonMessage.addProperty("state", state + "");

		result.append(jsonMessage.toString());
		return result.toString();
	}

}
