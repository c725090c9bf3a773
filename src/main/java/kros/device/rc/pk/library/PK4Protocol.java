/*
 * Frames, parses and builds packets of a layered binary device protocol. Inbound, parseRawPacket
 * takes the bytes between the frame head and tail and unstuffs them. It checks an outer CRC and
 * reads a 48-bit sender and a flags byte, then tries each candidate key from an IDeviceManager to
 * decrypt, check an inner CRC and read the replacement-control header, before splitting the
 * payload into message subpackets. Outbound, bakeOutPacket(descriptor, data) applies the same
 * layers in reverse, and the make* helpers assemble subpacket lists for a PK4Device before baking.
 * Each extract step strips exactly the bytes its matching bake step adds, so both sides must
 * change together.
 */
package kros.device.rc.pk.library;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kros.common.enums.Protocol;
import kros.common.exceptions.OutOfBufferException;
import kros.common.interfaces.IConnector;
import kros.common.network.TCPConnector;
import kros.common.network.UDPConnector;
import kros.common.toolbox.Logger;
import kros.device.rc.pk.exceptions.PK4Exception;
import kros.device.rc.pk.gost28147_89.GostKey256;
import kros.device.rc.pk.gost28147_89.GostProvider;
import kros.device.rc.pk.library.packets.PK4CrcPacket;
import kros.device.rc.pk.library.packets.PK4DecryptedCrcPacket;
import kros.device.rc.pk.library.packets.PK4DecryptedPacket;
import kros.device.rc.pk.library.packets.PK4MessageSubpacket;
import kros.device.rc.pk.library.packets.PK4RawPacket;
import kros.device.rc.pk.library.packets.PK4ReplacementControlPacket;
import kros.device.rc.pk.library.packets.PK4SenderPacket;
import kros.device.rc.pk.library.packets.out.IPK4OutSubpacket;
import kros.device.rc.pk.library.packets.out.PK4ApplyTemporaryKeyOutSubpacket;
import kros.device.rc.pk.library.packets.out.PK4CommandOutSubpacket;
import kros.device.rc.pk.library.packets.out.PK4ErrorTicketOutSubpacket;
import kros.device.rc.pk.library.packets.out.PK4IpCommandOutSubpacket;
import kros.device.rc.pk.library.packets.out.PK4LegacySetDeviceIdSubpacket;
import kros.device.rc.pk.library.packets.out.PK4LegacyTempKeyOutSubpacket;
import kros.device.rc.pk.library.packets.parsed.PK4DeviceMessagePacket;
import kros.device.rc.pk.library.packets.parsed.PK4ParsedPacket;
import kros.device.rc.pk.library.pk5.PK5ErrorTicketOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandTimeSyncOutSubpacket;

public class PK4Protocol {
	/**
	 * Frame delimiters; both values are in PROHIBITED_BYTES, so stuffing guarantees they never
	 * appear inside a frame body.
	 */
	static public final byte PACKET_HEAD = (byte) 0x7E;
	static public final byte PACKET_TAIL = (byte) 0x7F;

	static public final byte[] PACKET_HEAD_BYTES = { PACKET_HEAD };
	static public final byte[] PACKET_TAIL_BYTES = { PACKET_TAIL };

	/**
	 * Escape byte written before a prohibited byte, which is then XORed with BYTESTUFF_MASK; for
	 * example 0x7E becomes 0x7D 0x3E and 0x05 becomes 0x7D 0x45.
	 */
	static public final byte BYTESTUFF_BIT = (byte) 0x7D;
	static public final byte BYTESTUFF_MASK = (byte) 0x40;
	/**
	 * Indexed by the unsigned byte value (b & 0xFF) and filled once by the static block below.
	 */
	static public final boolean PROHIBITED_BYTES[] = new boolean[256];

	final static public int PACKET_STANDBY = 0x01;
	final static public int PACKET_TEST = 0x81;
	final static public int PACKET_MESSAGE = 0x02;
	final static public int PACKET_COMMAND = 0x03;
	final static public int PACKET_ACK = 0x04;
	final static public int PACKET_ERROR = 0x05;
	final static public int PACKET_APPLY_KEY = 0x06;
	final static public int PACKET_REPEAT = 0x07;
	final static public int PACKET_DATETIME_SYNC = (0x86);
	final static public int PACKET_DATETIME_SYNC_RESPONSE = (0x87);
	final static public int PACKET_SET_KEY = (0xAD);

	/**
	 * Incoming PK5 subpacket types land in this range because extractMessageSubpackets ORs 0x70
	 * into each raw type byte.
	 */
	final static public int PACKET_PK5_RESULT = 0x70;
	final static public int PACKET_PK5_COMMAND = 0x71;
	final static public int PACKET_PK5_MESSAGE = 0x72;

	/**
	 * Version values are the flags byte masked with 0x0E (see getDeviceVersionByFlags), so each is
	 * even and fits in that mask.
	 */
	final static public int PROTOCOL_VERSION_0 = 0x00;
	final static public int PROTOCOL_VERSION_2 = 0x02;
	final static public int PROTOCOL_VERSION_4 = 0x06;
	final static public int PROTOCOL_VERSION_7 = 0x0A;
	final static public int PROTOCOL_VERSION_8 = 0x0E;

	final static public int[] ALLOWED_PACKETS = { PACKET_STANDBY, PACKET_TEST, PACKET_MESSAGE, PACKET_COMMAND,
			PACKET_ACK, PACKET_ERROR, PACKET_APPLY_KEY, PACKET_REPEAT, PACKET_DATETIME_SYNC,
			PACKET_DATETIME_SYNC_RESPONSE, PACKET_APPLY_KEY, };

	/**
	 * Each _OUT code is its _IN code with 0x10 set, e.g. 0x03 to 0x13; getOutProtocolType performs
	 * this mapping.
	 */
	final static public int PROTO_UNKNOWN = 0x00;
	final static public int PROTO_PPKOP_4_GSM_IN = 0x03;
	final static public int PROTO_PPKOP_4_GSM_OUT = 0x13;
	final static public int PROTO_CID_GPRS_CONVERTER_IN = 0x06;
	final static public int PROTO_CID_GPRS_CONVERTER_OUT = 0x16;
	final static public int PROTO_RIO_UOO_5_IP_IN = 0x0A;
	final static public int PROTO_RIO_UOO_5_IP_OUT = 0x1A;
	final static public int PROTO_PPKOP_4_IPGPRS_IN = 0x0B;
	final static public int PROTO_PPKOP_4_IPGPRS_OUT = 0x1B;
	final static public int PROTO_PPKOP_8_IPGPRS_IN = 0x0C;
	final static public int PROTO_PPKOP_8_IPGPRS_OUT = 0x1C;
	final static public int PROTO_PPKOP_16_IPGPRS_IN = 0x0D;
	final static public int PROTO_PPKOP_16_IPGPRS_OUT = 0x1D;
	final static public int PROTO_UOO_5_GPRS_IN = 0x0E;
	final static public int PROTO_UOO_5_GPRS_OUT = 0x1E;
	final static public int PROTO_PPKOP_4_GSM_V3_IN = 0x0F;
	final static public int PROTO_PPKOP_4_GSM_V3_OUT = 0x1F;
	final static public int PROTO_PK5_IN = 0b100000;
	final static public int PROTO_PK5_OUT = PROTO_PK5_IN | 0b10000;

	/**
	 * Only inbound codes are listed; isInputProtocolAllowed accepts a protocol type only if it
	 * appears here.
	 */
	final static public int[] ALLOWED_PROTOCOLS = { PROTO_PPKOP_4_IPGPRS_IN, PROTO_PPKOP_8_IPGPRS_IN,
			PROTO_PPKOP_16_IPGPRS_IN, PROTO_PPKOP_4_GSM_IN, PROTO_RIO_UOO_5_IP_IN, PROTO_UOO_5_GPRS_IN,
			PROTO_PPKOP_4_GSM_V3_IN, PROTO_CID_GPRS_CONVERTER_IN, PROTO_PK5_IN, };

	static public long ZONE_TYPE_ALARM_BUTTON = 6L;
	final static public int RESET_COUNTER_MAX = 0;

	public interface IDeviceManager {
		/**
		 * Returns the candidate keys; parseRawPacket tries them in list order and keeps the first
		 * one under which the inner CRC and header parse succeed.
		 */
		public List<GostKey256> getDeviceKey(PK4SenderPacket senderPacket, Map<String, Object> context)
				throws OutOfBufferException;

		public void temporaryKeyPassed(String sender, Map<String, Object> context);

		/**
		 * Receives "sender:senderControl" and the still-encrypted body; returning true makes
		 * parseRawPacket drop the packet as a duplicate and return null.
		 */
		public boolean skipProcessing(String sourceId, byte[] data);

		/**
		 * parseRawPacket reads and writes this map in place, so the implementation must return a
		 * shared, mutable map keyed by sender id.
		 */
		public Map<Long, Integer> getResetCounter();
	}

	static {
		// Bytes 0..32 plus 125, 126, 127 and 255 must be escaped on the wire.
		for (int i = 0; i < 33; i++)
			PROHIBITED_BYTES[i] = true;
		PROHIBITED_BYTES[125] = true;
		PROHIBITED_BYTES[126] = true;
		PROHIBITED_BYTES[127] = true;
		PROHIBITED_BYTES[255] = true;
	}

	/**
	 * Two passes: the first counts one extra byte per prohibited input byte to size the output
	 * exactly, the second writes escape plus masked byte.
	 */
	public static byte[] stuffBytes(byte[] d) {
		int size = 0;
		for (int pos = 0; pos < d.length; pos++) {
			byte b = d[pos];
			if (PROHIBITED_BYTES[b & 0xFF])
				size++;
			size++;
		}
		byte[] r = new byte[size];
		// i advances twice for an escaped byte; e.g. input {0x41, 0x7F} yields {0x41, 0x7D, 0x3F}.
		for (int pos = 0, i = 0; pos < d.length; pos++, i++) {
			byte b = d[pos];
			if (PROHIBITED_BYTES[b & 0xFF]) {
				r[i] = BYTESTUFF_BIT;
				i++;
				b ^= 0x40;
			}
			r[i] = b;
		}
		return r;
	}

	/**
	 * Reverses stuffBytes in two passes; the byte after each escape is always read, so input must
	 * not end on an escape byte.
	 */
	public static byte[] unstuffBytes(byte[] d) {
		int size = 0;
		for (int pos = 0; pos < d.length; pos++) {
			byte b = d[pos];
			if (BYTESTUFF_BIT == b)
				pos++;
			size++;
		}
		byte[] r = new byte[size];
		for (int pos = 0, i = 0; pos < d.length; pos++, i++) {
			byte b = d[pos];
			if (BYTESTUFF_BIT == b) {
				pos++;
				b = (byte) (d[pos] ^ BYTESTUFF_MASK);
			}
			r[i] = b;
		}
		return r;
	}

	/**
	 * The last two bytes are the outer CRC in big-endian order; everything before them is passed
	 * on as the CRC-covered data.
	 */
	public static PK4CrcPacket extractCrcPacket(PK4RawPacket packet) throws PK4Exception {
		int arrlen = packet.getData().length;
		if (arrlen < 2) {
			throw new PK4Exception("wrong PK4RawPacket length: " + arrlen, packet);
		}

		byte[] data = new byte[arrlen - 2];
		System.arraycopy(packet.getData(), 0, data, 0, arrlen - 2);

		byte arrcrc[] = new byte[2];
		System.arraycopy(packet.getData(), arrlen - 2, arrcrc, 0, 2);
		ByteBuffer wrapped = ByteBuffer.wrap(arrcrc);
		// Masking keeps the CRC unsigned, so 0xF00D reads as 61453 instead of a negative short.
		int crc = (int) (wrapped.getShort() & 0x0000FFFF);

		return new PK4CrcPacket(data, crc);
	}

	/**
	 * Layout: 6-byte sender id, 1 flags byte, then the encrypted body; fewer than 7 bytes is
	 * rejected.
	 */
	public static PK4SenderPacket extractSenderPacket(PK4CrcPacket packet, int port, Protocol protocol)
			throws PK4Exception {
		int arrlen = packet.getData().length;
		if (arrlen < 7) {
			throw new PK4Exception("wrong PK4CrcPacket length: " + arrlen, packet);
		}

		byte[] data = new byte[arrlen - 7];
		System.arraycopy(packet.getData(), 7, data, 0, arrlen - 7);

		byte[] arrsender = new byte[8];
		// Copying 6 bytes to offset 2 of a zeroed 8-byte buffer makes getLong return the id as an
		// unsigned 48-bit big-endian value.
		System.arraycopy(packet.getData(), 0, arrsender, 2, 6);
		ByteBuffer wrapped = ByteBuffer.wrap(arrsender);
		long sender = (long) wrapped.getLong();
		// The flags byte is sign-extended here; callers mask it, e.g. getDeviceVersionByFlags
		// keeps only 0x0E.
		int flags = packet.getData()[6];

		return new PK4SenderPacket(packet, data, sender, port, protocol, flags);
	}

	/**
	 * Needs at least 8 encrypted bytes; after decryption the last byte describes the layout of the
	 * plaintext.
	 */
	public static PK4DecryptedPacket extractDecryptedPacket(PK4SenderPacket packet, GostKey256 key)
			throws PK4Exception, Exception {
		if (packet.getData().length < 8) {
			throw new PK4Exception("wrong PK4SenderPacket length: " + packet.getData().length, packet);
		}

		byte[] decrypted = GostProvider.decrypt256(packet.getData(), key);
		int arrlen = decrypted.length;
		if (arrlen < 2) {
			throw new PK4Exception("wrong PK4SenderPacket decryted length: " + arrlen, packet);
		}

		// High nibble is the sender's version and low nibble the count of leading noise bytes;
		// tail 0x23 means version 2 with 3 noise bytes.
		byte tail = decrypted[arrlen - 1];
		int version = (int) ((tail >>> 4) & 0x0F);
		int noiseBytes = (int) (tail & 0x0F);
		if ((noiseBytes < 1) || (noiseBytes > 8)) {
			throw new PK4Exception("wrong PK4SenderPacket noise bytes count: " + noiseBytes, packet);
		}

		int datalen = arrlen - noiseBytes - 1;
		if (datalen < 0) {
			throw new PK4Exception("wrong PK4SenderPacket length with noise: " + datalen, packet);
		}

		byte[] data = new byte[datalen];
		// Noise occupies the first noiseBytes positions and the tail the last one, so the data is
		// everything in between.
		System.arraycopy(decrypted, noiseBytes, data, 0, datalen);

		return new PK4DecryptedPacket(packet, data, version, noiseBytes, key.fromGostKey());
	}

	/**
	 * Splits the decrypted data into body and a trailing big-endian inner CRC; the key is carried
	 * forward so the caller can record which key worked.
	 */
	public static PK4DecryptedCrcPacket extractDecryptedCrcPacket(PK4DecryptedPacket packet)
			throws PK4Exception, Exception {
		int arrlen = packet.getData().length;
		if (arrlen < 2) {
			throw new PK4Exception("wrong PK4DecryptedPacket length: " + packet.getData().length, packet);
		}

		byte[] data = new byte[arrlen - 2];
		System.arraycopy(packet.getData(), 0, data, 0, arrlen - 2);

		byte arrcrc[] = new byte[2];
		System.arraycopy(packet.getData(), arrlen - 2, arrcrc, 0, 2);
		ByteBuffer wrapped = ByteBuffer.wrap(arrcrc);
		int crc = (int) (wrapped.getShort() & 0x0000FFFF);

		return new PK4DecryptedCrcPacket(packet, data, crc, packet.getKey());
	}

	/**
	 * Layout: 6-byte sender control id, 4-byte label, 1-byte protocol type, then the payload; at
	 * least 11 bytes are required.
	 */
	public static PK4ReplacementControlPacket extractReplacementControlPacket(PK4DecryptedCrcPacket packet)
			throws PK4Exception {
		int arrlen = packet.getData().length;
		if (arrlen < 11) {
			throw new PK4Exception("wrong PK4DecryptedCrcPacket length: " + arrlen, packet);
		}

		byte[] arrsender = new byte[8];
		System.arraycopy(packet.getData(), 0, arrsender, 2, 6);
		ByteBuffer wrapped = ByteBuffer.wrap(arrsender);
		long sender = (long) wrapped.getLong();

		ByteBuffer labelWrapped = ByteBuffer.wrap(packet.getData());
		// The label is read as an unsigned 32-bit big-endian value from offset 6.
		long label = (long) 0x00000000FFFFFFFFL & labelWrapped.getInt(6);

		int type = (int) (0x00FF & packet.getData()[10]);

		byte[] data = new byte[arrlen - 11];
		System.arraycopy(packet.getData(), 11, data, 0, arrlen - 11);

		return new PK4ReplacementControlPacket(packet, data, sender, label, type);
	}

	/**
	 * PK5 payloads are a run of length-prefixed subpackets ended by a zero length or the buffer
	 * end; other protocols start with a one-byte subpacket count.
	 */
	public static List<PK4MessageSubpacket> extractMessageSubpackets(PK4ReplacementControlPacket packet) {
		List<PK4MessageSubpacket> list = new ArrayList<>();

		ByteBuffer buffer = ByteBuffer.wrap(packet.getData());

		if (packet.getProtocolType() == PROTO_PK5_IN) {
			while (buffer.position() < buffer.limit()) {
				// The 2-byte size, type and 4-byte id are only peeked: the position is reset
				// afterwards so each subpacket's data includes its own header, and size counts the
				// whole subpacket.
				int pos = buffer.position();
				byte[] ui = new byte[2];
				buffer.get(ui);
				int size = 0x0000FFFF & (int) Toolbox.unpackWord(ui);
				// The 0x70 bits are ORed in, so raw type 0x02 becomes 0x72 (PACKET_PK5_MESSAGE).
				int type = 0x70 | 0x000000FF & (int) buffer.get();
				ui = new byte[4];
				buffer.get(ui);
				long id = (long) 0x00000000FFFFFFFF & (long) Toolbox.unpackDWord(ui);
				buffer.position(pos);
				// A zero size is treated as the end of the list, so trailing zero bytes are
				// ignored.
				if (size == 0) {
					break;
				}

				byte[] data = null;
				if (size > 0) {
					data = new byte[size];
					buffer.get(data);
				}

				PK4MessageSubpacket p = new PK4MessageSubpacket(data, type, (int) id);
				p.setRaw(packet);
				list.add(p);
			}
		} else {
			// The count byte is unsigned, so up to 255 subpackets can follow.
			int subpacketCount = (int) (0x000000FF & (int) buffer.get());

			for (int i = 0; i < subpacketCount; i++) {
				PK4MessageSubpacket p = extractMessageSubpacket(buffer);
				p.setRaw(packet);
				list.add(p);
			}
		}

		return list;
	}

	/**
	 * Reads length, type and marker bytes, then the data; the buffer is left just past this
	 * subpacket for the next call.
	 */
	private static PK4MessageSubpacket extractMessageSubpacket(ByteBuffer buffer) {
		int size = (0x000000FF & (int) buffer.get());
		// The stored length is one more than the data length: a length of 5 reads 4 data bytes,
		// while 0 or 1 gives null data.
		if (size > 0) {
			size--;
		}
		int type = (int) (0x000000FF & (int) buffer.get());
		int marker = (int) (0x000000FF & (int) buffer.get());

		byte[] data = null;
		if (size > 0) {
			data = new byte[size];
			buffer.get(data);
		}

		return new PK4MessageSubpacket(data, type, marker);
	}

	public static int calcCrc16(byte[] bytes) {
		return Crc16.calc(bytes);
	}

	/**
	 * The optional "session.protocolMode" context entry (case-insensitive) narrows the check:
	 * "pk5" allows only PROTO_PK5_IN, "pk4" allows all but it; otherwise only ALLOWED_PROTOCOLS
	 * membership decides.
	 */
	public static boolean isInputProtocolAllowed(int proto, Map<String, Object> context) {
		if (context.containsKey("session.protocolMode")
				&& "pk5".equals(context.get("session.protocolMode").toString().toLowerCase())) {
			if (proto != PROTO_PK5_IN) {
				return false;
			}
		} else if (context.containsKey("session.protocolMode")
				&& "pk4".equals(context.get("session.protocolMode").toString().toLowerCase())) {
			if (proto == PROTO_PK5_IN) {
				return false;
			}
		}

		for (int p : ALLOWED_PROTOCOLS) {
			if (p == proto)
				return true;
		}
		return false;
	}

	/**
	 * Returns null for an unframed input, a duplicate packet or a null parse result, and throws
	 * PK4Exception when a CRC, length, key or protocol check fails.
	 */
	public static PK4ParsedPacket parseRawPacket(Logger log, byte[] raw, int port, Protocol protocol,
			IDeviceManager deviceManager, Map<String, Object> context, IConnector c)
			throws PK4Exception, Exception {
		byte[] packet;
		// With a connector the input is a wire read and must be deframed; the first head byte and
		// the first tail byte found bound the frame.
		if (null != c) {
			int headPos = BinaryScan.indexOf(raw, PACKET_HEAD_BYTES);
			int tailPos = BinaryScan.indexOf(raw, PACKET_TAIL_BYTES);
			if (headPos < 0 || tailPos < 0) {
				log.warn("PK4PROTOCOL: headPos:" + headPos + ", tailPos:" + tailPos + " (< 0)");
				return null;
			}

			// A tail before the head gives a negative size, e.g. head at 5 and tail at 2 gives -4,
			// and the input is dropped with a warning.
			int size = tailPos - headPos - 1;
			if (size < 1) {
				log.warn("PK4PROTOCOL: size:" + size + " (< 1)");
				return null;
			}

			byte[] bytes = new byte[tailPos - headPos - 1];
			System.arraycopy(raw, headPos + 1, bytes, 0, bytes.length);
			packet = PK4Protocol.unstuffBytes(bytes);
		} else {
			// Without a connector the input is taken as an already unstuffed frame body.
			packet = raw;
		}

		PK4RawPacket rawPacket = new PK4RawPacket(packet);

		PK4CrcPacket crcPacket = extractCrcPacket(rawPacket);

		// The outer CRC covers sender id, flags and ciphertext, so corruption is rejected before
		// any decryption is attempted.
		int calcedCrc = calcCrc16(crcPacket.getData());
		if (crcPacket.getCrc() != calcedCrc) {
			throw new PK4Exception("PK4CrcPacket: wrong crc", crcPacket);
		}

		PK4SenderPacket senderPacket = extractSenderPacket(crcPacket, port, protocol);

		try {
			PK4DecryptedPacket decryptedPacket = null;
			PK4DecryptedCrcPacket decryptedCrcPacket = null;
			PK4ReplacementControlPacket replacementControlPacket = null;
			GostKey256 acceptedKey = null;

			// Collects only the version and a masked placeholder per key tried, for the failure
			// messages below.
			String keys = "\n\tProtocol " + PK4Protocol.getDeviceVersionByFlags(senderPacket.getFlags());
			// A PK4Exception from one key moves on to the next; any other exception leaves the
			// loop and reaches the outer catch.
			for (GostKey256 key : deviceManager.getDeviceKey(senderPacket, context)) {
				keys += "\n\tKEY ***";
				try {
					decryptedPacket = PK4Protocol.extractDecryptedPacket(senderPacket, key);

					decryptedCrcPacket = PK4Protocol.extractDecryptedCrcPacket(decryptedPacket);

					int decryptedCrc = PK4Protocol.calcCrc16(decryptedCrcPacket.getData());

					if (decryptedCrcPacket.getDecryptedCrc() != decryptedCrc) {
						throw new PK4Exception("PK4DecryptedCrcPacket: wrong decrypted data crc",
								decryptedCrcPacket);
					}

					replacementControlPacket = PK4Protocol.extractReplacementControlPacket(decryptedCrcPacket);

					acceptedKey = key;
					break;
				} catch (PK4Exception e) {
					// this key does not fit, try the next one
				}
			}

			Map<Long, Integer> rc = deviceManager.getResetCounter();
			// replacementControlPacket is set only on the success path, whereas decryptedPacket
			// may be left over from a key that failed a later check.
			if ((null != decryptedPacket) && (null != replacementControlPacket)) {
				// A successful decode clears any pending reset-counter state for this sender.
				rc.remove(senderPacket.getSender());
				if (deviceManager.skipProcessing(
						senderPacket.getSender() + ":" + replacementControlPacket.getSenderControl(),
						senderPacket.getData())) {
					log.warn("PK4PROTOCOL: " + senderPacket.getSender() + ":"
							+ replacementControlPacket.getSenderControl() + " duplicate packet ingnored");
					return null;
				}

				if (!PK4Protocol.isInputProtocolAllowed(replacementControlPacket.getProtocolType(), context)) {
					throw new PK4Exception("PK4ReplacementControlPacket: unsupported protocol: "
							+ Integer.toHexString(replacementControlPacket.getProtocolType()), replacementControlPacket);
				}

				PK4ParsedPacket pp = parseDeviceMessagePacket(replacementControlPacket, acceptedKey);

				if (pp == null) {
					log.warn("PK4PROTOCOL: parseDeviceMessagePacket returns NULL");
				}

				return pp;
			} else {
				// session key reset requested by the device: answer with a test packet under the id-derived key
				if ((senderPacket.getFlags() & 8) != 0) {
					// A positive counter for the sender skips the reply and is decremented, so
					// that many reset requests go unanswered.
					if (rc.containsKey(senderPacket.getSender()) && (rc.get(senderPacket.getSender()) > 0)) {
						rc.put(senderPacket.getSender(), rc.get(senderPacket.getSender()) - 1);
						throw new PK4Exception("PK5: Session key reset SKIP" + keys);
					}

					// Descriptor with sender and hw both set to the sender id, flags and version
					// 129, label 0, protocol 0; in bakeDecrytedPacket version 129 leaves 0x10 in
					// the tail's high nibble, and since 129 >= PROTOCOL_VERSION_2 the hw field is
					// written.
					PK4PacketDescriptor pd = new PK4PacketDescriptor(senderPacket.getSender(),
							senderPacket.getSender(), 129, 129, 0L, 0, GostKey256.fromId6(senderPacket.getSender()));
					PK4OutPacket out = bakeOutPacket(pd, new byte[] { 0 });
					byte[] data = out.getData();
					try {
						Thread.sleep(150);

						// Only UDP and TCP connectors are written to; for any other type nothing
						// is sent, but the counter is still set.
						if (c instanceof UDPConnector) {
							((UDPConnector) c).send(data, data.length);
						} else if (c instanceof TCPConnector) {
							((TCPConnector) c).writeData(data, data.length);
						}
						// Zero leaves the next reset request answered again unless a positive
						// value is stored elsewhere.
						rc.put(senderPacket.getSender(), 0);
					} catch (Exception ex) {
						throw ex;
					}
					// Thrown even after the reply is sent, so the caller gets no parsed packet for
					// this input.
					throw new PK4Exception("PK5: Session key reset" + keys);
				}

				throw new PK4Exception("No one key was accepted" + keys);
			}
		} catch (Exception e) {
			// Every failure, including the PK4Exceptions thrown above, is rewrapped with the
			// sender id in hex.
			throw new PK4Exception("sender: " + Toolbox.toHex(Toolbox.packId6(senderPacket.getSender())), e);
		}
	}

	private static PK4ParsedPacket parseDeviceMessagePacket(PK4ReplacementControlPacket packet, GostKey256 acceptedKey) {
		List<PK4MessageSubpacket> list = extractMessageSubpackets(packet);
		return new PK4DeviceMessagePacket(list, packet, acceptedKey);
	}

	/**
	 * Builds the layers in the reverse order of parseRawPacket, each step wrapping the previous
	 * output, ending with the stuffed, framed bytes ready to send.
	 */
	public static PK4OutPacket bakeOutPacket(PK4PacketDescriptor descriptor, byte[] data) throws Exception {
		byte[] replacementControl = bakeReplacementControlPacket(descriptor, data);
		byte[] decryptedWithCrc = bakeDecryptedWithCrcPacket(descriptor, replacementControl);
		byte[] decrypted = bakeDecrytedPacket(descriptor, decryptedWithCrc);
		byte[] encrypted = bakeEncrytedPacket(descriptor, decrypted);
		byte[] senderControl = bakeSenderControlPacket(descriptor, encrypted);
		byte[] encryptedWithCrc = bakeEncryptedWithCrcPacket(descriptor, senderControl);
		byte[] byteStuffed = bakeByteStuffedPacket(descriptor, encryptedWithCrc);
		return new PK4OutPacket(descriptor, byteStuffed);
	}

	/**
	 * For version PROTOCOL_VERSION_2 and above the hw id is written as sender control, otherwise
	 * the sender id; isIdentControlPassed checks the same split.
	 */
	private static byte[] bakeReplacementControlPacket(PK4PacketDescriptor descriptor, byte[] data) {
		ByteBuffer r = ByteBuffer.wrap(new byte[data.length + 11]);

		ByteBuffer sender = ByteBuffer.wrap(new byte[8]);
		if (descriptor.getVersion() >= PROTOCOL_VERSION_2) {
			sender.putLong(descriptor.getHw());
		} else {
			sender.putLong(descriptor.getSender());
		}
		r.put(sender.array(), 2, 6);
		// Only the low 32 bits of the label are written.
		r.putInt((int) descriptor.getLabel());
		r.put((byte) descriptor.getProtocol());
		r.put(data);
		return r.array();
	}

	/**
	 * The CRC is appended big-endian, matching the getShort read in extractDecryptedCrcPacket.
	 */
	private static byte[] bakeDecryptedWithCrcPacket(PK4PacketDescriptor descriptor, byte[] data) {
		ByteBuffer r = ByteBuffer.wrap(new byte[data.length + 2]);
		int crc = Crc16.calc(data);
		r.put(data);
		r.putShort((short) crc);
		return r.array();
	}

	/**
	 * Noise pads data plus tail to a multiple of 8: 20 data bytes give 21 & 7 = 5 and 3 noise
	 * bytes (24 total), while 15 give 0 and 8 noise bytes, keeping the count within the 1..8 that
	 * decryption accepts.
	 */
	private static byte[] bakeDecrytedPacket(PK4PacketDescriptor descriptor, byte[] data) {
		int randSize = 8 - ((data.length + 1) & 7);
		ByteBuffer r = ByteBuffer.wrap(new byte[data.length + randSize + 1]);
		byte[] randomBytes = new byte[randSize];
		for (int i = 0; i < randomBytes.length; i++) {
			randomBytes[i] = (byte) (Math.random() * 255);
		}
		r.put(randomBytes);
		r.put(data);
		// Version goes in the high nibble and the noise count in the low one, e.g. version 0x0A
		// with 3 noise bytes gives tail 0xA3.
		int tail = (descriptor.getVersion() << 4 & 0x000000F0) + randomBytes.length;
		r.put((byte) tail);
		return r.array();
	}

	private static byte[] bakeEncrytedPacket(PK4PacketDescriptor descriptor, byte[] data) throws Exception {
		byte[] encrypted = GostProvider.encrypt256(data, descriptor.getKey());
		return encrypted;
	}

	/**
	 * Writes the plaintext 6-byte sender id and the flags byte ahead of the ciphertext, as
	 * extractSenderPacket expects.
	 */
	private static byte[] bakeSenderControlPacket(PK4PacketDescriptor descriptor, byte[] data) {
		ByteBuffer r = ByteBuffer.wrap(new byte[data.length + 7]);
		ByteBuffer sender = ByteBuffer.wrap(new byte[8]);
		sender.putLong(descriptor.getSender());
		r.put(sender.array(), 2, 6);
		int flags = descriptor.getFlags();
		r.put((byte) flags);
		r.put(data);
		return r.array();
	}

	/**
	 * The outer CRC covers sender id, flags and ciphertext and is appended big-endian.
	 */
	private static byte[] bakeEncryptedWithCrcPacket(PK4PacketDescriptor descriptor, byte[] data) {
		ByteBuffer r = ByteBuffer.wrap(new byte[data.length + 2]);
		int crc = Crc16.calc(data);
		r.put(data);
		r.putShort((short) crc);
		return r.array();
	}

	/**
	 * Stuffs first, then adds head and tail, so the delimiters are the only unescaped 0x7E and
	 * 0x7F bytes.
	 */
	private static byte[] bakeByteStuffedPacket(PK4PacketDescriptor descriptor, byte[] data) {
		byte[] stuffed = PK4Protocol.stuffBytes(data);
		ByteBuffer r = ByteBuffer.wrap(new byte[stuffed.length + 2]);
		r.put(PK4Protocol.PACKET_HEAD);
		r.put(stuffed);
		r.put(PK4Protocol.PACKET_TAIL);
		return r.array();
	}

	/**
	 * Version 0 frames must repeat the sender id in the sender control field; all other versions
	 * must carry the device's id as sender and its hw id as sender control.
	 */
	public static boolean isIdentControlPassed(PK4Device device, PK4ParsedPacket packet) {
		switch (packet.getRaw().getVersion()) {
		case PROTOCOL_VERSION_0:
			return (packet.getRaw().getSenderControl() == packet.getRaw().getSender());
		case PROTOCOL_VERSION_2:
		case PROTOCOL_VERSION_4:
		case PROTOCOL_VERSION_7:
		case PROTOCOL_VERSION_8:
		default:
			return (device.getIdLong() == packet.getRaw().getSender())
					&& (device.getHwLong() == packet.getRaw().getSenderControl());
		}
	}

	/**
	 * Throws for any code not listed, so replies can only be built for known inbound protocols.
	 */
	static private int getOutProtocolType(int protocolType) throws PK4Exception {
		switch (protocolType) {
		case PROTO_UNKNOWN:
			return PROTO_UNKNOWN;
		case PROTO_PPKOP_4_GSM_IN:
			return PROTO_PPKOP_4_GSM_OUT;
		case PROTO_CID_GPRS_CONVERTER_IN:
			return PROTO_CID_GPRS_CONVERTER_OUT;
		case PROTO_RIO_UOO_5_IP_IN:
			return PROTO_RIO_UOO_5_IP_OUT;
		case PROTO_PPKOP_4_IPGPRS_IN:
			return PROTO_PPKOP_4_IPGPRS_OUT;
		case PROTO_PPKOP_8_IPGPRS_IN:
			return PROTO_PPKOP_8_IPGPRS_OUT;
		case PROTO_PPKOP_16_IPGPRS_IN:
			return PROTO_PPKOP_16_IPGPRS_OUT;
		case PROTO_UOO_5_GPRS_IN:
			return PROTO_UOO_5_GPRS_OUT;
		case PROTO_PPKOP_4_GSM_V3_IN:
			return PROTO_PPKOP_4_GSM_V3_OUT;
		case PK4Protocol.PROTO_PK5_IN:
			return PROTO_PK5_OUT;
		}
		throw new PK4Exception("Unknown inbound protocol: " + protocolType);
	}

	/**
	 * Keeps bits 1 to 3 of the flags; flags 0x0B give 0x0A, which is PROTOCOL_VERSION_7.
	 */
	static public int getDeviceVersionByFlags(int flags) {
		return flags & 0x0E;
	}

	/**
	 * Reuses the received flags and version with the device's temporary label; for PK5, parsed
	 * must be a PK4DeviceMessagePacket, since it is cast to read the subpackets.
	 */
	static public PK4OutPacket makeErrorTicketOutPacket(int protocol, PK4Device device, PK4ParsedPacket parsed)
			throws Exception {
		PK4PacketDescriptor pd = new PK4PacketDescriptor(device.getIdLong(), device.getHwLong(),
				parsed.getRaw().getFlags(), parsed.getRaw().getVersion(), device.getTemporaryLabel(),
				getOutProtocolType(protocol), device.getKey());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The PK5 ticket carries the marker of the first received subpacket, or a newly emitted
		// marker when none arrived.
		if (getOutProtocolType(protocol) == PROTO_PK5_OUT) {
			baos.write(new PK5ErrorTicketOutSubpacket(
					(((PK4DeviceMessagePacket) (parsed)).getSubpackets().size() > 0
							? (long) ((PK4MessageSubpacket) (((PK4DeviceMessagePacket) (parsed)).getSubpackets().get(0)))
									.getMarker()
							: device.emitSubpacketMarker()))
					.compile());
		} else {
			// Non-PK5 payloads start with the subpacket count, here 1.
			baos.write(1);
			baos.write(new PK4ErrorTicketOutSubpacket().compile());
		}

		return bakeOutPacket(pd, baos.toByteArray());

	}

	/**
	 * With no parsed packet the device's own flags, version, current label and protocol are used;
	 * replying to a parsed packet copies its flags, version and protocol and emits a new label.
	 */
	static private PK4PacketDescriptor bakePacketDescriptor(PK4Device device, PK4ParsedPacket parsed)
			throws PK4Exception {
		PK4PacketDescriptor pd = new PK4PacketDescriptor(device.getIdLong(), device.getHwLong(),
				(null == parsed) ? device.getFlags() : parsed.getRaw().getFlags(),
				(null == parsed) ? device.getVersion() : parsed.getRaw().getVersion(),
				(null == parsed) ? device.getCurrentLabel() : device.emitNewLabel(),
				getOutProtocolType((null == parsed) ? device.getProtocolType() : parsed.getRaw().getProtocolType()),
				device.getKey());

		return pd;
	}

	/**
	 * Returns null for an empty list; other failures are wrapped in PK4Exception.
	 */
	static public PK4OutPacket bakeOutPacket(PK4Device device, PK4ParsedPacket parsed, List<IPK4OutSubpacket> packets)
			throws PK4Exception {
		if (packets.size() < 1)
			return null;

		PK4PacketDescriptor pd = bakePacketDescriptor(device, parsed);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Non-PK5 payloads are prefixed with the count modulo 256, so the list must hold fewer
		// than 256 subpackets.
		if (device.getProtocolType() != PK4Protocol.PROTO_PK5_IN) {
			baos.write(packets.size() & 255);
		}
		try {
			for (IPK4OutSubpacket p : packets) {
				// When several subpackets carry markers, the last one written wins as the
				// descriptor's command marker.
				if (p instanceof PK4CommandOutSubpacket) {
					pd.setCommandMarker(((PK4CommandOutSubpacket) p).getMarker());
				} else if (p instanceof PK4ApplyTemporaryKeyOutSubpacket) {
					pd.setCommandMarker(((PK4ApplyTemporaryKeyOutSubpacket) p).getMarker());
				} else if (p instanceof PK5CommandTimeSyncOutSubpacket) {
					pd.setCommandMarker(((PK5CommandTimeSyncOutSubpacket) p).getMarker());
				}
				baos.write(p.compile());
			}
			return bakeOutPacket(pd, baos.toByteArray());
		} catch (Exception e) {
			throw new PK4Exception(e);
		}
	}

	/**
	 * Rejects null or blank commands and sends a single command subpacket with a newly emitted
	 * marker.
	 */
	static public PK4OutPacket makeCommandOutPacket(PK4Device device, String command) throws PK4Exception {
		if ((null == command) || (command.trim().length() < 1))
			throw new PK4Exception("zero length output command");

		List<IPK4OutSubpacket> list = new ArrayList<IPK4OutSubpacket>();
		list.add(new PK4CommandOutSubpacket(device.emitSubpacketMarker(), command));

		return bakeOutPacket(device, null, list);
	}

	/**
	 * Wraps an already built subpacket; only null is rejected here.
	 */
	public static PK4OutPacket makeIpCommandOutPacket(PK4Device device, IPK4OutSubpacket command) throws PK4Exception {
		if (null == command)
			throw new PK4Exception("zero length output command");

		List<IPK4OutSubpacket> list = new ArrayList<IPK4OutSubpacket>();
		list.add(command);

		return bakeOutPacket(device, null, list);
	}

	/**
	 * Like makeCommandOutPacket but with an IP command subpacket.
	 */
	static public PK4OutPacket makeIpCommandOutPacket(PK4Device device, String command) throws PK4Exception {
		if ((null == command) || (command.trim().length() < 1))
			throw new PK4Exception("zero length output command");

		List<IPK4OutSubpacket> list = new ArrayList<IPK4OutSubpacket>();
		list.add(new PK4IpCommandOutSubpacket(device.emitSubpacketMarker(), command));

		return bakeOutPacket(device, null, list);
	}

	/**
	 * The 32-byte key is sent as four 8-byte chunks numbered 1 to 4, followed by an "ec" command
	 * subpacket; every subpacket takes a new marker.
	 */
	public static PK4OutPacket makeSetKeyOutPacket(PK4Device device, byte[] newKey) throws PK4Exception {
		if ((null == newKey) || (newKey.length != 32))
			throw new PK4Exception("invalid key length");

		List<IPK4OutSubpacket> list = new ArrayList<IPK4OutSubpacket>();
		for (int i = 0; i < 4; i++) {
			byte[] chunk = new byte[8];
			System.arraycopy(newKey, i * 8, chunk, 0, 8);
			list.add(new PK4LegacyTempKeyOutSubpacket(device.emitSubpacketMarker(), i + 1, chunk));
		}
		list.add(new PK4CommandOutSubpacket(device.emitSubpacketMarker(), "ec"));

		return bakeOutPacket(device, null, list);
	}

	/**
	 * Sends one subpacket carrying the device's own id.
	 */
	public static PK4OutPacket makeApplyKeyOutPacket(PK4Device device) throws PK4Exception {
		List<IPK4OutSubpacket> list = new ArrayList<IPK4OutSubpacket>();
		list.add(new PK4LegacySetDeviceIdSubpacket(device.emitSubpacketMarker(), device.getIdLong()));

		return bakeOutPacket(device, null, list);
	}

}
