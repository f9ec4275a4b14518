/*
 * A growable big-endian byte buffer with one cursor, `position`, and an end mark, `limit`, used
 * for both writing and reading. Each write calls ensureCapacity first, which grows the array when
 * needed and resets limit to the full array length. flip() then sets limit to the written length
 * and rewinds, so the same bytes can be read back. Each read checks limit - position and throws
 * IllegalStateException("underflow") when too few bytes remain. Strings are a two-byte unsigned
 * byte count followed by one- to three-byte UTF-8-style sequences.
 */
package unnamed;

public final class ByteBuffer implements Asset {
	/**
	 * Backing array; ensureCapacity replaces it with a larger one, so an array obtained earlier
	 * from getData stops reflecting later writes after a growth.
	 */
	public byte[] data;
	/**
	 * End of the usable region: the array length after construction, reset or growth, and the
	 * written length after flip.
	 */
	public int limit;
	public int position;

	public ByteBuffer() {
		this(20);
	}

	public ByteBuffer(int capacity) {
		this(new byte[capacity]);
	}

	/**
	 * Wraps the given array as is, with all of it readable from position 0.
	 */
	public ByteBuffer(byte[] initData) {
		position = 0;
		this.data = initData;
		limit = this.data.length;
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static short readShortFrom(byte[] bytes) {
		// Big-endian from the first two bytes; masking the second byte stops sign extension, e.g.
		// {0x01, 0xFF} gives 0x01FF = 511 rather than -1.
		return (short) (bytes[0] << 8 | bytes[1] & 255);
	}

	public final byte[] getData() {
		return this.data;
	}

	public final int length() {
		return this.data.length;
	}

	public final void reset() {
		position = 0;
		limit = this.data.length;
	}

	/**
	 * Grows only when position + additional exceeds the array, to the larger of that need and 1.75
	 * times the old length. E.g. length 20, position 18, additional 4: need 22, 20*175/100 = 35,
	 * so the new array has 35 bytes. Because limit is reset to the new length, a limit set by flip
	 * is discarded on growth.
	 */
	public final void ensureCapacity(int additional) {
		int needed;
		if ((needed = position + additional) > this.data.length) {
			int max = Math.max(needed, this.data.length * 175 / 100);
			byte[] old = this.data;
			this.data = new byte[max];
			System.arraycopy(old, 0, this.data, 0, old.length);
			limit = this.data.length;
		}
	}

	public final void flip() {
		limit = position;
		position = 0;
	}

	public final void readFully(byte[] buffer) {
		readBytes(buffer, 0, buffer.length);
	}

	public final void readBytes(byte[] buffer, int offset, int length) {
		if (limit - position >= length) {
			System.arraycopy(data, position, buffer, offset, length);
			skip(length);
		} else {
			throw new IllegalStateException("underflow");
		}
	}

	public final boolean readBoolean() {
		if (limit - position > 0) {
			if (data[position++] != 0) {
				return true;
			}

			return false;
		}

		throw new IllegalStateException("underflow");
	}

	public final byte readByte() {
		if (limit - position > 0) {
			return data[position++];
		}

		throw new IllegalStateException("underflow");
	}

	public final int readInt() {
		if (limit - position >= 4) {
			// The first byte is not masked, so its sign fills the top bits and the result comes
			// out signed; the other three are masked to 0..255.
			return data[position++] << 24 | (data[position++] & 255) << 16 | (data[position++] & 255) << 8 | data[position++] & 255;
		} else {
			throw new IllegalStateException("underflow");
		}
	}

	public final long readLong() {
		if (limit - position >= 8) {
			int high = readInt();
			int low = readInt();
			// The low half is masked so a negative low int does not set the upper 32 bits, e.g.
			// high 1, low -1 gives 0x00000001FFFFFFFF.
			return (long) high << 32 | (long) low & 4294967295L;
		} else {
			throw new IllegalStateException("underflow");
		}
	}

	public final short readShort() {
		if (limit - position >= 2) {
			return (short) (data[position++] << 8 | data[position++] & 255);
		} else {
			throw new IllegalStateException("underflow");
		}
	}

	public final String readString() {
		int length;
		// The two-byte length prefix is consumed before the check, so a failed read still moves
		// position by 2.
		if ((length = readUnsignedShort()) > remaining()) {
			throw new IllegalStateException("underflow");
		} else if (length == 0) {
			return "";
		} else {
			// Decodes straight from the backing array, then advances past the bytes.
			String s = decodeUtf8(data, position, length);
			skip(length);
			return s;
		}
	}

	public final short readUnsignedByte() {
		if (limit - position > 0) {
			return (short) (data[position++] & 255);
		} else {
			throw new IllegalStateException("underflow");
		}
	}

	public final int readUnsignedShort() {
		if (limit - position >= 2) {
			return (data[position++] << 8 | data[position++] & 255) & 65535;
		} else {
			throw new IllegalStateException("underflow");
		}
	}

	public final int getPosition() {
		return position;
	}

	public final void setPosition(int position) {
		// position may equal limit, meaning nothing remains, but may not pass it.
		if (position >= 0 && position <= limit) {
			this.position = position;
		} else {
			throw new IllegalArgumentException("Illegal position");
		}
	}

	public final void writeBytes(byte[] bytes) {
		writeBytesRange(bytes, 0, bytes.length);
	}

	public final void writeAllFrom(Asset input) {
		writeFrom(input, input.remaining());
	}

	public final void writeFrom(Asset input, int length) {
		// Copies at most what input still has. A ByteBuffer source is copied directly from its
		// array and then advanced; any other Asset is read into a temporary array first.
		int min = Math.min(length, input.remaining());
		if (input instanceof ByteBuffer) {
			ByteBuffer buf = (ByteBuffer) input;
			writeBytesRange(buf.data, buf.position, min);
			buf.skip(min);
		} else {
			byte[] bs = new byte[min];
			input.readFully(bs);
			writeBytes(bs);
		}

	}

	public final void writeBytesRange(byte[] data, int offset, int length) {
		ensureCapacity(length);
		// After ensureCapacity this branch fails only when limit is below the array length, as
		// after flip.
		if (limit - position >= length) {
			System.arraycopy(data, offset, this.data, position, length);
			skip(length);
		} else {
			throw new IllegalStateException("overflow");
		}
	}

	public final void writeBoolean(boolean value) {
		writeByte((byte) (value ? 1 : 0));
	}

	public final void writeByte(byte value) {
		ensureCapacity(1);
		if (limit - position > 0) {
			data[position++] = value;
		} else {
			throw new IllegalStateException("overflow");
		}
	}

	public final void writeInt(int value) {
		ensureCapacity(4);
		if (limit - position >= 4) {
			data[position++] = (byte) (value >> 24);
			data[position++] = (byte) (value >> 16);
			data[position++] = (byte) (value >> 8);
			data[position++] = (byte) value;
		} else {
			throw new IllegalStateException("overflow");
		}
	}

	public final void writeLong(long value) {
		ensureCapacity(8);
		if (limit - position >= 8) {
			writeInt((int) (value >> 32));
			writeInt((int) value);
		} else {
			throw new IllegalStateException("overflow");
		}
	}

	public final void writeShort(short value) {
		ensureCapacity(2);
		if (limit - position >= 2) {
			data[position++] = (byte) (value >> 8);
			data[position++] = (byte) value;
		} else {
			throw new IllegalStateException("overflow");
		}
	}

	public final void writeString(String str) {
		int len;
		// Four bytes per char is an upper bound on the encoded size; a null string is written as
		// zero length.
		byte[] bs = new byte[(len = str == null ? 0 : str.length()) << 2];
		int n = 0;
		for (int i = 0; i < len && str != null; i++) {
			char ch;
			// Chars below 128 take one byte, below 2048 two, the rest three, e.g. 'é' (0xE9)
			// becomes 0xC3 0xA9.
			if ((ch = str.charAt(i)) >= '\0' && ch < 128) {
				bs[n++] = (byte) ch;
			} else if (ch > 127 && ch < 2048) {
				bs[n++] = (byte) (ch >>> 6 | 192);
				bs[n++] = (byte) (ch & 63 | 128);
			} else if (ch > 2047 && ch < 65536) {
				bs[n++] = (byte) (ch >>> 12 | 224);
				bs[n++] = (byte) (ch >>> 6 & 63 | 128);
				bs[n++] = (byte) (ch & 63 | 128);
			} else if (ch > '\uffff' && ch < 1048575) {
				bs[n++] = (byte) 63;
			}
		}

		// The limit applies to encoded bytes, not chars; the prefix is written as a short but read
		// back by readUnsignedShort as 0..65535.
		if (n <= 65535) {
			writeShort((short) n);
			writeBytesRange(bs, 0, n);
		} else {
			throw new IllegalArgumentException("string too long");
		}
	}

	public final int remaining() {
		return limit - position;
	}

	public final void skip(int length) {
		// Moves through setPosition, which throws IllegalArgumentException if the new position
		// would pass limit.
		ensureCapacity(length);
		setPosition(position + length);
	}

	public final byte[] remainingBytes() {
		// Copies position..limit without moving position.
		byte[] bs = new byte[remaining()];
		System.arraycopy(data, position, bs, 0, remaining());
		return bs;
	}

	/**
	 * The lead byte's high bits pick the sequence length: 0xxxxxxx one byte, 110xxxxx two,
	 * 1110xxxx three; continuation bytes contribute their low six bits. Every char uses at least
	 * one byte, so `length` chars is always enough room, and n counts the chars produced. E.g. C3
	 * A9 gives (3 << 6) | 0x29 = 0xE9.
	 */
	private static String decodeUtf8(byte[] bytes, int offset, int length) {
		char[] cs = new char[length];
		int end = offset + length;
		int n = 0;

		while (offset < end) {
			int c;
			if (((c = bytes[offset++] & 255) & 128) == 0) {
				cs[n++] = (char) c;
			} else if ((c & 224) == 192) {
				cs[n++] = (char) ((c & 31) << 6 | bytes[offset++] & 63);
			} else if ((c & 240) == 224) {
				cs[n++] = (char) ((c & 15) << 12 | (bytes[offset++] & 63) << 6 | bytes[offset++] & 63);
			} else {
				// four-byte sequences and invalid lead bytes become '?'
				if ((c & 248) == 240) {
					// Skips the three continuation bytes, so a four-byte sequence yields a single
					// '?'.
					offset += 3;
				}

				cs[n++] = '?';
			}
		}

		return new String(cs, 0, n);
	}
}
