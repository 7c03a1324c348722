/*
 * Stand-in for the native library "Beatwave" behind JniInterface: an in-memory drum machine
 * engine that makes no sound, registered as a Robolectric shadow of JniInterface. It keeps the
 * song name, instrument slots, drumkit records, notes, mixer values, play clock and export
 * progress events in static fields, since the real engine is a process-wide singleton.
 */
package com.galverix.beatwave.engine;

import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import com.galverix.beatwave.jni.JniInterface;
import com.galverix.beatwave.jni.JniWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@Implements(JniInterface.class)
public class ShadowJniInterface {
	private static final String TAG = "Beatwave";
	private static final String ASSET_PREFIX = "file://android_asset/";
	private static final String NEW_INSTRUMENT = "New instrument";
	private static final int SLOTS = 21;
	private static final int COLS = 90;
	private static final int PATTERNS = 4;
	private static final int TICK_MS = 125;
	private static final int CHUNK = 64 * 1024;

	private static AssetManager assets;
	private static String songName;
	private static String[] instruments;
	// Kit records in the order they were first applied; save_song writes them back.
	private static List<Kit> kits = new ArrayList<>();
	// Note key = (pattern * SLOTS + row) * COLS + col, with the row as the engine holds it
	// (grid rows 16,17 arrive shifted to 19,20).
	private static TreeSet<Integer> notes = new TreeSet<>();
	// Song values under their key, instrument values under "index:key"; absent means 1.0f.
	private static Map<String, Float> mixer = new HashMap<>();
	private static ArrayDeque<Integer> events = new ArrayDeque<>();
	private static boolean playing;
	private static long startTime;

	static {
		newSong();
	}

	private static class Kit {
		final int first;
		final int count;
		String path;

		Kit(int first, int count, String path) {
			this.first = first;
			this.count = count;
			this.path = path;
		}
	}

	/**
	 * Starts the engine fresh. Robolectric runs many tests in one JVM, so every setup_beatwave
	 * drops whatever an earlier test left behind.
	 */
	@Implementation
	protected static void setup_beatwave(AssetManager asman, String cachedir, String libdir) {
		assets = asman;
		mixer.clear();
		events.clear();
		playing = false;
		newSong();
	}

	@Implementation
	protected static void new_song() {
		newSong();
	}

	@Implementation
	protected static void replace_instruments(int first, int count, String kitPath) {
		if (kitPath == null) {
			return;
		}
		List<String> names;
		try {
			names = readKitInstruments(kitPath);
		} catch (Exception ex) {
			Log.e(TAG, "Cannot read drumkit " + kitPath, ex);
			return;
		}
		for (int i = 0; i < count; i++) {
			int slot = first + i;
			if (slot >= 0 && slot < SLOTS) {
				instruments[slot] = i < names.size() ? names.get(i) : NEW_INSTRUMENT;
			}
		}
		for (Kit kit : kits) {
			if (kit.first == first && kit.count == count) {
				kit.path = kitPath;
				return;
			}
		}
		kits.add(new Kit(first, count, kitPath));
	}

	@Implementation
	protected static String[] get_lst_instruments(int pat) {
		return instruments.clone();
	}

	@Implementation
	protected static String[] get_lst_drumkit() {
		// The main kit, the one at slot 0, comes first.
		Set<String> names = new LinkedHashSet<>();
		for (Kit kit : kits) {
			if (kit.first == 0) {
				names.add(kitName(kit.path));
			}
		}
		for (Kit kit : kits) {
			names.add(kitName(kit.path));
		}
		return names.toArray(new String[0]);
	}

	@Implementation
	protected static void add_or_delete_inotes(int pat_idx, int col_count, int[] rows, int cols[],
			boolean middleclick) {
		for (int i = 0; i < rows.length && i < cols.length; i++) {
			int key = noteKey(pat_idx, rows[i], cols[i]);
			if (key >= 0 && !notes.remove(key)) {
				notes.add(key);
			}
		}
	}

	@Implementation
	protected static boolean save_song(String path) {
		if (path == null) {
			return false;
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<song>\n");
			out.write("\t<name>" + escape(songName) + "</name>\n");
			for (Kit kit : kits) {
				out.write("\t<drumkit first=\"" + kit.first + "\" count=\"" + kit.count + "\" path=\""
						+ escape(kit.path) + "\"/>\n");
			}
			for (int key : notes) {
				out.write("\t<note pattern=\"" + key / COLS / SLOTS + "\" row=\"" + key / COLS % SLOTS
						+ "\" col=\"" + key % COLS + "\"/>\n");
			}
			out.write("</song>\n");
			return true;
		} catch (IOException ex) {
			Log.e(TAG, "Cannot save song " + path, ex);
			return false;
		}
	}

	@Implementation
	protected static short[] load_song(String path) {
		String name = "";
		List<Kit> loadedKits = new ArrayList<>();
		List<Integer> loadedNotes = new ArrayList<>();
		try (InputStream in = open(path)) {
			XmlPullParser parser = newParser(in);
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev != XmlPullParser.START_TAG || parser.getDepth() != 2) {
					continue;
				}
				if ("name".equals(parser.getName())) {
					name = parser.nextText();
				} else if ("drumkit".equals(parser.getName())) {
					loadedKits.add(new Kit(intAttr(parser, "first"), intAttr(parser, "count"),
							parser.getAttributeValue(null, "path")));
				} else if ("note".equals(parser.getName())) {
					loadedNotes.add(noteKey(intAttr(parser, "pattern"), intAttr(parser, "row"),
							intAttr(parser, "col")));
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Cannot load song " + path, ex);
			return new short[] { -1 };
		}
		newSong();
		songName = name;
		for (Kit kit : loadedKits) {
			replace_instruments(kit.first, kit.count, kit.path);
		}
		for (int key : loadedNotes) {
			if (key >= 0) {
				notes.add(key);
			}
		}
		// Encoded as Song.updateNotes decodes them: 18 rows per pattern, rows 19,20 back to 16,17.
		TreeSet<Integer> encoded = new TreeSet<>();
		for (int key : notes) {
			int row = key / COLS % SLOTS;
			encoded.add(key / COLS / SLOTS * 1620 + (row >= 19 ? row - 3 : row) * COLS + key % COLS);
		}
		short[] result = new short[encoded.size() + 1];
		int i = 0;
		for (int value : encoded) {
			result[i++] = (short) value;
		}
		result[i] = -1;
		return result;
	}

	@Implementation
	protected static String get_song_name() {
		return songName;
	}

	@Implementation
	protected static void set_song_name(String name) {
		songName = name;
	}

	@Implementation
	protected static void start_song() {
		playing = true;
		startTime = SystemClock.uptimeMillis();
	}

	@Implementation
	protected static void stop_song() {
		playing = false;
	}

	@Implementation
	protected static int get_tick_column() {
		return playing ? (int) (playedSteps() % COLS) : -1;
	}

	@Implementation
	protected static int get_first_playing_pattern() {
		return playing ? (int) (playedSteps() / COLS % PATTERNS) : -1;
	}

	@Implementation
	protected static void export_song(String name, int sample_rate, int options) {
		int bytesPerSample = options / 8;
		if (sample_rate <= 0 || bytesPerSample <= 0) {
			Log.e(TAG, "Cannot export " + name + ": bad format " + sample_rate + "/" + options);
			return;
		}
		int blockAlign = 2 * bytesPerSample;
		long frames = (long) sample_rate * PATTERNS * COLS * TICK_MS / 1000;
		long dataSize = frames * blockAlign;
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(name))) {
			ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataSize))
					.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
					.putShort((short) 1).putShort((short) 2).putInt(sample_rate)
					.putInt(sample_rate * blockAlign).putShort((short) blockAlign).putShort((short) options)
					.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataSize);
			out.write(header.array());
			byte[] silence = new byte[CHUNK];
			if (options == 8) {
				Arrays.fill(silence, (byte) 0x80);
			}
			for (long left = dataSize; left > 0; left -= CHUNK) {
				out.write(silence, 0, (int) Math.min(left, CHUNK));
			}
		} catch (IOException ex) {
			Log.e(TAG, "Cannot export song " + name, ex);
			return;
		}
		events.addAll(Arrays.asList(25, 50, 75, 100));
	}

	@Implementation
	protected static void consume_event() {
		Integer value = events.poll();
		if (value != null) {
			JniWrapper.jniFireEvent("EVENT_PROGRESS", value);
		}
	}

	@Implementation
	protected static void stop_export_song() {
		events.clear();
	}

	@Implementation
	protected static float[] get_song_mixer(String[] keys) {
		return readMixer("", keys);
	}

	@Implementation
	protected static void change_song_mixer(String[] keys, float[] fx) {
		writeMixer("", keys, fx);
	}

	@Implementation
	protected static float[] get_instrument_mixer(int knob, String[] paramnames) {
		return readMixer(knob + ":", paramnames);
	}

	@Implementation
	protected static void change_instrument_mixer(int knob, String[] keys, float[] fx) {
		writeMixer(knob + ":", keys, fx);
	}

	private static void newSong() {
		songName = "Untitled";
		instruments = new String[SLOTS];
		Arrays.fill(instruments, NEW_INSTRUMENT);
		kits.clear();
		notes.clear();
	}

	/** Key of a note, or -1 when the position is outside the grid the engine holds. */
	private static int noteKey(int pattern, int row, int col) {
		if (pattern < 0 || row < 0 || row >= SLOTS || col < 0 || col >= COLS) {
			return -1;
		}
		return (pattern * SLOTS + row) * COLS + col;
	}

	private static int intAttr(XmlPullParser parser, String attr) {
		return Integer.parseInt(parser.getAttributeValue(null, attr));
	}

	private static long playedSteps() {
		return Math.max(0, SystemClock.uptimeMillis() - startTime) / TICK_MS;
	}

	/** Opens an asset for "file://android_asset/..." paths, a plain file otherwise. */
	private static InputStream open(String path) throws IOException {
		if (path.startsWith(ASSET_PREFIX)) {
			return assets.open(path.substring(ASSET_PREFIX.length()));
		}
		return new FileInputStream(path);
	}

	private static XmlPullParser newParser(InputStream in) throws XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		return parser;
	}

	/** The name child of every instrument element of kitPath/drumkit.xml, in document order. */
	private static List<String> readKitInstruments(String kitPath) throws Exception {
		List<String> names = new ArrayList<>();
		try (InputStream in = open(kitPath + "/drumkit.xml")) {
			XmlPullParser parser = newParser(in);
			int instrumentDepth = -1;
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev == XmlPullParser.START_TAG && "instrument".equals(parser.getName())) {
					instrumentDepth = parser.getDepth();
				} else if (ev == XmlPullParser.START_TAG && "name".equals(parser.getName())
						&& parser.getDepth() == instrumentDepth + 1) {
					names.add(parser.nextText().trim());
				} else if (ev == XmlPullParser.END_TAG && "instrument".equals(parser.getName())) {
					instrumentDepth = -1;
				}
			}
		}
		return names;
	}

	private static String kitName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	private static float[] readMixer(String prefix, String[] keys) {
		float[] result = new float[keys.length];
		for (int i = 0; i < keys.length; i++) {
			Float value = mixer.get(prefix + keys[i]);
			result[i] = value != null ? value : 1.0f;
		}
		return result;
	}

	private static void writeMixer(String prefix, String[] keys, float[] fx) {
		for (int i = 0; i < keys.length && i < fx.length; i++) {
			mixer.put(prefix + keys[i], fx[i]);
		}
	}
}
