// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQMessage): no queue manager can run on
// these machines, so this stand-in message is what the stand-in queues of InMemoryQueueManager
// store and hand back.
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * A message: the descriptor fields (inherited from MQMD, with MQMsg2's accessors), named
 * properties, and data.
 *
 * Data: writeString appends the text (UTF-8) to the data; readLine reads from the data offset,
 * which starts at 0 and which setDataOffset moves, up to the next line feed or the end.
 */
public class MQMessage extends MQMsg2 {

	/** Named properties in the order they were set. */
	private Map<String, Object> properties = new LinkedHashMap<String, Object>();

	private byte[] data = new byte[0];

	private int dataOffset;

	private static final long ID_PREFIX = new Random().nextLong();

	private static final AtomicLong ID_COUNTER = new AtomicLong();

	public MQMessage() {
	}

	/** Appends the text to the message data. */
	public void writeString(String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(data);
		// Always UTF-8 here; the real writeString converts to the code set in characterSet.
		out.write(text.getBytes(StandardCharsets.UTF_8));
		data = out.toByteArray();
	}

	/**
	 * Reads the data from the data offset up to the next line feed (or the end) and moves the
	 * offset past it.
	 *
	 * @throws EOFException when the offset is at the end of the data
	 */
	public String readLine() throws IOException {
		if (dataOffset >= data.length) {
			throw new EOFException("no more data in the message");
		}
		int end = dataOffset;
		while (end < data.length && data[end] != '\n') {
			end++;
		}
		// Only a line feed ends a line, dropping a carriage return before it, and bytes are read
		// as UTF-8; the real readLine also ends at a lone carriage return and converts from
		// characterSet.
		int lineEnd = end > dataOffset && data[end - 1] == '\r' ? end - 1 : end;
		String line = new String(data, dataOffset, lineEnd - dataOffset, StandardCharsets.UTF_8);
		dataOffset = end < data.length ? end + 1 : end;
		return line;
	}

	/**
	 * Moves the point readLine reads from, in bytes from the start of the data.
	 *
	 * @throws EOFException for an offset outside the data
	 */
	public void setDataOffset(int offset) throws IOException {
		if (offset < 0 || offset > data.length) {
			throw new EOFException("offset " + offset + " is outside the " + data.length + " bytes of data");
		}
		dataOffset = offset;
	}

	/**
	 * The names of the properties that match: the exact name, or, for a pattern ending in '%',
	 * every name starting with what comes before it ("%" matches all).
	 */
	public Enumeration<String> getPropertyNames(String pattern) {
		List<String> names = new ArrayList<String>();
		if (pattern != null) {
			boolean prefix = pattern.endsWith("%");
			String stem = prefix ? pattern.substring(0, pattern.length() - 1) : pattern;
			for (String name : properties.keySet()) {
				if (prefix ? name.startsWith(stem) : name.equals(stem)) {
					names.add(name);
				}
			}
		}
		return Collections.enumeration(names);
	}

	/** The names of all properties. */
	public Enumeration<String> getPropertyNames() {
		return Collections.enumeration(new ArrayList<String>(properties.keySet()));
	}

	/** The property as text, or null when the message has no such property. */
	public String getStringProperty(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	public void setStringProperty(String name, String value) {
		properties.put(name, value);
	}

	/** The property value, or null when the message has no such property. */
	public Object getObjectProperty(String name) {
		return properties.get(name);
	}

	public void setObjectProperty(String name, Object value) {
		properties.put(name, value);
	}

	public void deleteProperty(String name) {
		properties.remove(name);
	}

	public void clearProperties() {
		properties.clear();
	}

	/**
	 * The copy of this message a queue keeps: the same descriptor, properties and data, with a
	 * 24-byte message id (a new unique one when this message's is all zeros), a 24-byte
	 * correlation id, the put time when none is set and this process's user when the user id is
	 * blank. This message is left as it is.
	 */
	MQMessage copyForPut() {
		MQMessage stored = new MQMessage();
		stored.copyFrom(this);
		stored.messageId = isUnset(messageId) ? newMessageId() : to24(messageId);
		stored.correlationId = to24(correlationId);
		if (stored.userId == null || stored.userId.trim().length() == 0) {
			stored.userId = System.getProperty("user.name", "");
		}
		if (stored.putDateTime == null) {
			stored.putDateTime = new GregorianCalendar();
		}
		return stored;
	}

	/**
	 * After stored (from copyForPut) was put: this message gets its put time and user id, and
	 * with withId its message id.
	 */
	void afterPut(MQMessage stored, boolean withId) {
		userId = stored.userId;
		putDateTime = (GregorianCalendar) stored.putDateTime.clone();
		if (withId) {
			messageId = stored.messageId.clone();
		}
	}

	/** Replaces this message's descriptor, properties and data with those of other. */
	void copyFrom(MQMessage other) {
		messageId = other.messageId == null ? null : other.messageId.clone();
		correlationId = other.correlationId == null ? null : other.correlationId.clone();
		replyToQueueName = other.replyToQueueName;
		report = other.report;
		userId = other.userId;
		persistence = other.persistence;
		priority = other.priority;
		expiry = other.expiry;
		putDateTime = other.putDateTime == null ? null : (GregorianCalendar) other.putDateTime.clone();
		format = other.format;
		feedback = other.feedback;
		messageType = other.messageType;
		properties = new LinkedHashMap<String, Object>(other.properties);
		data = other.data.clone();
		dataOffset = 0;
	}

	/**
	 * What a get with this message takes: a stored MQMessage whose message id equals this
	 * message's when that is set, or the first stored MQMessage when it is not.
	 */
	Predicate<Object> matcher() {
		// Only the message id is matched; a real get by default also matches the correlation id.
		final byte[] wanted = isUnset(messageId) ? null : to24(messageId);
		return stored -> stored instanceof MQMessage
				&& (wanted == null || Arrays.equals(to24(((MQMessage) stored).messageId), wanted));
	}

	private static boolean isUnset(byte[] id) {
		if (id == null) {
			return true;
		}
		for (byte b : id) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	/** The id as 24 bytes: a shorter one padded with zeros, a longer one cut. */
	private static byte[] to24(byte[] id) {
		return id == null ? new byte[24] : Arrays.copyOf(id, 24);
	}

	/** 24 bytes no other message of this process gets: a per-process prefix, the time and a count. */
	private static byte[] newMessageId() {
		byte[] id = new byte[24];
		long[] parts = { ID_PREFIX, System.currentTimeMillis(), ID_COUNTER.incrementAndGet() };
		for (int p = 0; p < 3; p++) {
			for (int i = 0; i < 8; i++) {
				id[p * 8 + i] = (byte) (parts[p] >>> (56 - 8 * i));
			}
		}
		return id;
	}
}
