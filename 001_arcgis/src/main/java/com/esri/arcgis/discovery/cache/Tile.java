/*
 * Wraps tile bytes as an InputStream that reads either from a stream or straight from a file
 * channel, and carries a content type, length and last-modified time. The constructor used fixes
 * channelBacked, and that flag routes every read, skip, mark, reset, available and close call to
 * the stream or to the channel. For channel reads, remainingLength counts down from contentLength
 * and caps how much can be read or skipped. The content type can be replaced later by a signature
 * check, either on a channel read into offset zero or through calculateContentType using the four
 * header bytes kept by the range constructor.
 */
package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.util.Args;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class Tile extends InputStream {

	private String contentType = null;
	/**
	 * First four content bytes. Only the range constructor fills this; the other constructors
	 * leave it empty.
	 */
	private byte[] header = new byte[0];
	private InputStream stream = null;
	private FileChannel channel = null;
	/**
	 * Set only by the RandomAccessFile constructor. In that case stream stays null and the channel
	 * carries the data.
	 */
	private boolean channelBacked = false;
	private long contentLength = 0L;
	/**
	 * Bytes still readable from the channel. Stream-backed tiles do not use it.
	 */
	private long remainingLength = 0L;
	private long lastModifiedDateTime = 0L;

	/**
	 * The stream is kept as given, and contentLength is stored as passed without being checked
	 * against what the stream yields.
	 */
	public Tile(InputStream stream, String contentType, long contentLength, long lastModifiedDateTime) {
		Args.checkForNull(stream, contentType);
		this.stream = stream;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	/**
	 * A negative contentLength leaves both length fields at 0, so the first read returns -1; for
	 * example, -1 gives remainingLength 0. Reads start at the channel's current position.
	 */
	public Tile(RandomAccessFile file, long contentLength, String contentType, long lastModifiedDateTime) {
		Args.checkForNull(file, contentType);
		this.channel = file.getChannel();
		this.channelBacked = true;
		if(contentLength >= 0L) {
			this.contentLength = contentLength;
			this.remainingLength = this.contentLength;
		}
		this.contentType = contentType;
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	public Tile(CacheRandomAccessFile file, String contentType, long lastModifiedDateTime) {
		Args.checkForNull(file, contentType);
		byte[] buffer = new byte[0];
		try {
			// Loads the whole file into memory and closes it at once, so later reads do not touch
			// the file. An IOException surfaces as an unchecked RuntimeException.
			buffer = file.read();
			file.close();
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
		this.stream = new ByteArrayInputStream(buffer);
		this.contentType = contentType;
		this.contentLength = buffer.length;
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	public Tile(CacheRandomAccessFile file, long start, long nbyte, String contentType)
		throws IOException  {
		Args.checkForNull(file, contentType);
		byte[] buffer = new byte[0];
		try {
			// Reads the range bounded by start and start+nbyte; for example, start 100 and nbyte
			// 50 pass 100 and 150.
			buffer = file.read(start, start+nbyte);
			file.close();
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
		this.stream = new ByteArrayInputStream(buffer);
		// copyOfRange pads with zero bytes when fewer than four were read, so header always has
		// length 4 here.
		this.header = Arrays.copyOfRange(buffer, 0, 4);
		// Length is the requested nbyte, not buffer.length.
		this.contentLength = nbyte;
		this.contentType = contentType;
		this.lastModifiedDateTime = file.lastModified();
	}

	/* Methods */
	public long getLastModifiedDateTime() {
		return this.lastModifiedDateTime;
	}

	public void setLastModifiedDateTime(long lastModifiedDateTime) {
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	public String getContentType() {
		return this.contentType;
	}

	public long getContentLength() {
		return this.contentLength;
	}

	/* InputStream implementation*/

	@Override
	public int read() throws IOException {
		try {
			if (!this.channelBacked) {
				return this.stream.read();
			} else if (this.remainingLength > 0L) {
				// Channel-backed tiles have no stream; read a single byte from the channel
				ByteBuffer single = ByteBuffer.allocate(1);
				if (this.channel.read(single) <= 0) return -1;
				this.remainingLength--;
				// Masking maps the signed byte into 0-255; for example, 0x89 held as -119 returns
				// 137. This way only the end of data yields -1.
				return single.get(0) & 0xFF;
			} else return -1;
		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public int read(byte[] b) throws IOException, NullPointerException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException, NullPointerException {
		try {
			if (!this.channelBacked)
				return this.stream.read(b, off, len);
		} catch (IOException e) {
			throw e;
		}
		// Clamps the request to what is left; for example, 300 left and len 1024 reads at most
		// 300. With nothing left, len becomes 0, the channel reads 0 bytes, and the call returns
		// -1.
		if (this.remainingLength <= len) len = (int) this.remainingLength;
		ByteBuffer[] buffer = new ByteBuffer[] { ByteBuffer.wrap(b, off, len) };
		// Suck bytes out of the channel
		long bytesRead = this.channel.read(buffer);
		// The type check runs only for reads that fill b from index 0, so it inspects the first
		// bytes of that buffer. It replaces the type only when the current type matches the table
		// entry.
		if (off == 0) {
			if (this.contentType.equalsIgnoreCase(strings[5])) {
				// Check the first four bytes of content for the PNG signature
				if ((b[0] == (byte) 0x89) && (b[1] == (byte) 0x50) && (b[2] == (byte) 0x4E)
				&& (b[3] == (byte) 0x47)) this.contentType = strings[4];
				// Otherwise fall back to the other content type
				else this.contentType = strings[3];
			}
		}
		// Only positive counts reduce remainingLength; a read of 0 or end of channel returns -1.
		if (bytesRead > 0L) this.remainingLength -= bytesRead;
		return ((int) bytesRead > 0) ? (int) bytesRead : -1;
	}

	@Override
	public int available() throws IOException {
		try {
			if (!this.channelBacked) return this.stream.available();
		} catch (IOException e) {
			throw e;
		}
		// Channel-backed tiles report all remaining bytes as available.
		return (int) this.remainingLength;
	}

	@Override
	public void close() throws IOException {
		try {
			if (this.channelBacked) this.channel.close();
			else {
				super.close();
				this.stream.close();
			}
		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public synchronized void mark(int readlimit) {
		try {
			// Channel-backed tiles ignore mark, which matches markSupported returning false for
			// them.
			if (!this.channelBacked) this.stream.mark(readlimit);
		} catch (RuntimeException e) {
			throw e;
		}
	}

	@Override
	public boolean markSupported() {
		try {
			if (this.channelBacked) return false;
		} catch (RuntimeException e) {
			throw e;
		}
		return this.stream.markSupported();
	}

	@Override
	public synchronized void reset() throws IOException {
		try {
			// Channel-backed tiles rewind to the file's start rather than to a mark.
			if (this.channelBacked) this.channel.position(0L);
			else this.stream.reset();
		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public long skip(long n) throws IOException {
		try {
			if (!this.channelBacked) return this.stream.skip(n);
			// Requests above Integer.MAX_VALUE fail. Other requests are capped at remainingLength;
			// for example, skipping 500 with 200 left moves the position by 200 and returns 200.
			if (n > Integer.MAX_VALUE) throw new IOException(strings[2]);
		} catch (IOException e) {
			throw e;
		}
		n = Math.min(n, this.remainingLength);
		this.channel.position(this.channel.position() + n);
		this.remainingLength -= n;
		return n;
	}

	public FileChannel getFileChannel() {
		return this.channel;
	}

	/**
	 * Uses only header, so it suits tiles from the range constructor, whose header holds four
	 * bytes. It compares them with the PNG signature 0x89 'P' 'N' 'G' and picks one of two table
	 * entries.
	 */
	public void calculateContentType() {
		try {
			if ((this.header[0] == (byte) 0x89) && (this.header[1] == (byte) 0x50) && (this.header[2] == (byte) 0x4E)
			&& (this.header[3] == (byte) 0x47)) this.contentType = strings[1];
			else this.contentType = strings[0];
		} catch (RuntimeException e) {
			throw e;
		}
	}

	private static final String strings[];

	// Decodes the XOR-encoded string table
	static {
		// Uses the same position-mod-5 XOR scheme as the other tables, with masks 22, 124, 70, 103
		// and 118. Interning makes equal results share one instance.
		String encoded[] = { "\177\021\047\000\023\071\026\066\002\021", "\177\021\047\000\023\071\014\050\000", "", "\177\021\047\000\023\071\026\066\002\021", "\177\021\047\000\023\071\014\050\000", "\177\021\047\000\023\071\014\050\000" };
		String data[] = new String[6];
		for(int index = 0; index < data.length; index++) {
			char chars[] = encoded[index].toCharArray();
			for(int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch(pos % 5) {
				case 0:
					mask = 22;
					break;
				case 1:
					mask = 124;
					break;
				case 2:
					mask = 70;
					break;
				case 3:
					mask = 103;
					break;
				default:
					mask = 118;
					break;
				}
				chars[pos] = (char)(chars[pos] ^ mask);
			}
			data[index] = (new String(chars)).intern();
		}
		strings = data;
	}
}
