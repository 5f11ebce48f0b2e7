package resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

public class StreamUtils {

	public static void copyFile(File src, File dst) throws IOException {
		try (FileChannel in = new FileInputStream(src).getChannel();
				FileChannel out = new FileOutputStream(dst).getChannel()) {
			in.transferTo(0, in.size(), out);
		}
	}

	/**
	 * Copies the content of file to stream (does not close the stream)
	 */
	public static void copyFileToStream(File file, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			copyStream(in, out);
		}
	}

	/**
	 * Copies from one stream to another without flushing or closing the
	 * destination (i.e. caller needs to do that).
	 */
	public static void copyStream(InputStream src, OutputStream dst) throws IOException {
		byte[] buf = new byte[1024 * 4];
		int len;
		while ((len = src.read(buf)) != -1) {
			dst.write(buf, 0, len);
		}
	}

	/**
	 * Copies the content of stream to a file. Overwrites existing file; the
	 * given stream is not closed.
	 */
	public static void copyStreamToFile(InputStream stream, File target) throws IOException {
		try (OutputStream o = new FileOutputStream(target)) {
			copyStream(stream, o);
		}
	}
	
	/**
	 * Looks at the first two bytes without consuming them and decompresses only when they match
	 * the gzip magic number.
	 */
	public static InputStream gunzipIfNeeded(InputStream stream) throws IOException {
		PushbackInputStream pb = new PushbackInputStream(stream, 2);
		byte [] header = new byte[2];
		int len = pb.read(header);
		if (len > 0) {
			// Push back what was read so the returned stream still starts at the first byte.
			pb.unread(header, 0, len);
		}
		// With fewer than two bytes read, header[1] stays zero, so short or empty input is
		// returned unchanged.
		if( header[0] == (byte)0x1f && header[1] == (byte)0x8b) {
			return new GZIPInputStream(pb);
		} else {
			return pb;
		}
	}
	
	/** Decodes the content as UTF-8 and closes the stream */
	public static String readString(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copyStream(stream, out);
		} finally {
			stream.close();
		}

		return out.toString("utf-8");
	}

	public static byte[] sha1(InputStream stream) throws IOException {
		try {
			MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
			byte buffer[] = new byte[8192];
			int read;
			// Stops on zero as well as -1, which is the same here because read on a non-empty
			// buffer returns at least one byte before end of input.
			while ((read = stream.read(buffer)) > 0) {
				sha1Digest.update(buffer, 0, read);
			}

			return sha1Digest.digest();
		} catch (NoSuchAlgorithmException e) {
			// Null when SHA-1 is unavailable; toHex passes null through.
			return null;
		}
	}

	public static String toHex(byte[] bytes) {
		final String HEX = "0123456789abcdef";
		if (bytes == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking avoids sign extension, so 0xA7 gives "a" then "7".
			buf.append(HEX.charAt((b & 0xF0) >> 4)).append(HEX.charAt(b & 0x0F));
		}
		return buf.toString();
	}

}
