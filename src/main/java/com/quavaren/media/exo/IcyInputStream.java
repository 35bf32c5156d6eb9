package com.quavaren.media.exo;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes out the ICY metadata a Shoutcast/Icecast server puts into the audio after every
 * icy-metaint bytes (a length byte, times 16, then text such as "StreamTitle='A - B';") and reports
 * each block that has a StreamTitle. A block is read whole however the network splits it.
 */
public class IcyInputStream extends FilterInputStream {

	public interface IcyMetadataListener {
		/**
		 * @param meta the StreamTitle
		 * @param icecastMap every key='value' pair of the block
		 */
		void onMetadataReceived(String meta, Map<String, String> icecastMap);
	}

	/**
	 * A value ends at the "';" followed by the next key or the end, so quotes inside titles stay.
	 */
	private static final Pattern PATTERN_PAIR = Pattern.compile("(\\w+)='(.*?)';(?=\\w+='|$)", Pattern.DOTALL);

	private final int _metaInt;
	private final IcyMetadataListener _listener;
	private int _bytesUntilMetadata;

	public IcyInputStream(InputStream in, int metaInt, IcyMetadataListener listener) {
		super(in);
		_metaInt = metaInt;
		_listener = listener;
		_bytesUntilMetadata = metaInt;
	}

	@Override
	public int read() throws IOException {
		byte[] buffer = new byte[1];
		return read(buffer, 0, 1) == -1 ? -1 : buffer[0] & 0xff;
	}

	/**
	 * Reads audio only, never past the next metadata block.
	 */
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (_bytesUntilMetadata == 0) {
			if (!readMetadata()) {
				return -1;
			}
			_bytesUntilMetadata = _metaInt;
		}
		int read = in.read(buffer, offset, Math.min(length, _bytesUntilMetadata));
		if (read > 0) {
			_bytesUntilMetadata -= read;
		}
		return read;
	}

	/**
	 * Skips by reading, so metadata is still taken out.
	 */
	@Override
	public long skip(long count) throws IOException {
		byte[] buffer = new byte[4096];
		long skipped = 0;
		while (skipped < count) {
			int read = read(buffer, 0, (int) Math.min(buffer.length, count - skipped));
			if (read < 0) {
				break;
			}
			skipped += read;
		}
		return skipped;
	}

	/**
	 * @return false at the end of the stream
	 */
	private boolean readMetadata() throws IOException {
		int length = in.read();
		if (length < 0) {
			return false;
		}
		byte[] block = new byte[length * 16];
		int filled = 0;
		while (filled < block.length) {
			int read = in.read(block, filled, block.length - filled);
			if (read < 0) {
				return false;
			}
			filled += read;
		}
		if (block.length > 0) {
			// trim() also drops the NUL padding of the block
			Matcher matcher = PATTERN_PAIR.matcher(new String(block, StandardCharsets.UTF_8).trim());
			Map<String, String> values = new HashMap<>();
			while (matcher.find()) {
				values.put(matcher.group(1), matcher.group(2));
			}
			String title = values.get("StreamTitle");
			if (title != null) {
				_listener.onMetadataReceived(title, values);
			}
		}
		return true;
	}
}
