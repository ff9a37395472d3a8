package com.googlecode.bribenor.stardict;

import com.jcraft.jzlib.ZInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a StarDict dictionary: path.ifo (read by the constructor), path.idx, path.dict or the
 * dictzip path.dict.dz, and path.syn (read by load()). Words sort and match as StarDict orders
 * them: ASCII letters ignoring case first, then by their exact text.
 *
 * Besides the standard .ifo keys, three optional ones are read: lang=src-dst sets the source and
 * target language, order=n the order bonus, main=... marks a dictionary whose data others share,
 * and maindict=id names the main dictionary whose .dict this one's index points into.
 */
public class StarDict {
	private static final int SUGGESTIONS = 20;
	private static final int PARTIAL_MATCHES = 10;

	/** Source and target language. */
	public String C, D;
	/** Order bonus added to the default order. */
	public int E;
	/** Non-null for a main dictionary. */
	public String H;
	/** Id of the main dictionary whose data this one reads. */
	public String I;
	/** The main dictionary, once linked. */
	public StarDict J;
	/** Path without extension. */
	public String w;

	private String title, id, sameTypeSequence;
	private int wordCount, synWordCount, offsetBits = 32;
	private String[] words;
	private long[] offsets;
	private int[] sizes;
	private SynReader syn;
	private RandomAccessFile data;
	private DictZip dictZip;

	public StarDict() {
	}

	public StarDict(String path, boolean memoryMapped) {
		w = path;
		id = new File(path).getName();
		Map<String, String> info = readInfo(new File(path + ".ifo"));
		title = info.get("bookname");
		wordCount = parseInt(info.get("wordcount"));
		synWordCount = parseInt(info.get("synwordcount"));
		if (info.containsKey("idxoffsetbits")) {
			offsetBits = parseInt(info.get("idxoffsetbits"));
		}
		sameTypeSequence = info.get("sametypesequence");
		String lang = info.get("lang");
		if (lang != null && lang.indexOf('-') > 0) {
			C = lang.substring(0, lang.indexOf('-'));
			D = lang.substring(lang.indexOf('-') + 1);
		}
		E = parseInt(info.get("order"));
		H = info.get("main");
		I = info.get("maindict");
	}

	private static int parseInt(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, String> readInfo(File ifo) {
		Map<String, String> info = new HashMap<String, String>();
		try {
			for (String line : new String(Files.readAllBytes(ifo.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					info.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	/** Title. */
	public String k() {
		return title;
	}

	public void w(String title) {
		this.title = title;
	}

	/** Id: the file name without extension. */
	public String l() {
		return id;
	}

	/** Word count. */
	public int n() {
		return wordCount;
	}

	/** Links this dictionary to the main dictionary whose data it reads; null unlinks it. */
	public void I(StarDict main) {
		J = main;
	}

	/** Loads the index, opens the data and the synonyms. */
	public synchronized void b() {
		if (words != null || w == null) {
			return;
		}
		try {
			byte[] idx = Files.readAllBytes(new File(w + ".idx").toPath());
			List<String> w1 = new ArrayList<String>();
			List<Long> o1 = new ArrayList<Long>();
			List<Integer> s1 = new ArrayList<Integer>();
			int pos = 0;
			while (pos < idx.length) {
				int end = pos;
				while (end < idx.length && idx[end] != 0) {
					end++;
				}
				w1.add(new String(idx, pos, end - pos, StandardCharsets.UTF_8));
				pos = end + 1;
				long offset = 0;
				for (int i = 0; i < offsetBits / 8; i++) {
					offset = offset << 8 | (idx[pos++] & 0xFF);
				}
				int size = 0;
				for (int i = 0; i < 4; i++) {
					size = size << 8 | (idx[pos++] & 0xFF);
				}
				o1.add(offset);
				s1.add(size);
			}
			offsets = new long[o1.size()];
			sizes = new int[s1.size()];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = o1.get(i);
				sizes[i] = s1.get(i);
			}
			File plain = new File(w + ".dict");
			File dz = new File(w + ".dict.dz");
			if (plain.exists()) {
				data = new RandomAccessFile(plain, "r");
			} else if (dz.exists()) {
				dictZip = new DictZip(dz);
			}
			File synFile = new File(w + ".syn");
			if (synFile.exists() && synWordCount > 0) {
				File xoft = new File(w + ".syn.xoft");
				if (!xoft.exists()) {
					writeSynOffsets(synFile, xoft);
				}
				syn = new SynReader(synFile.getPath(), synWordCount);
			}
			words = w1.toArray(new String[0]);
			wordCount = words.length;
		} catch (IOException e) {
			e.printStackTrace();
			A();
		}
	}

	/** Unloads the index and closes the files. */
	public synchronized void A() {
		words = null;
		offsets = null;
		sizes = null;
		try {
			if (data != null) {
				data.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (syn != null) {
			syn.close();
		}
		data = null;
		dictZip = null;
		syn = null;
	}

	/** Writes the 4-byte offset of each .syn entry (word, NUL, 4-byte word index), as SynReader reads them. */
	private static void writeSynOffsets(File synFile, File xoft) throws IOException {
		byte[] bytes = Files.readAllBytes(synFile.toPath());
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(xoft)));
		try {
			int pos = 0;
			while (pos < bytes.length) {
				out.writeInt(pos);
				while (bytes[pos] != 0) {
					pos++;
				}
				pos += 5;
			}
		} finally {
			out.close();
		}
	}

	/** StarDict's word order: ASCII letters ignoring case, then the exact text. */
	static int compareWords(String a, String b) {
		int n = Math.min(a.length(), b.length());
		for (int i = 0; i < n; i++) {
			int ca = asciiLower(a.charAt(i)), cb = asciiLower(b.charAt(i));
			if (ca != cb) {
				return ca - cb;
			}
		}
		return a.length() - b.length();
	}

	private static char asciiLower(char c) {
		return c >= 'A' && c <= 'Z' ? (char) (c + 32) : c;
	}

	private static String asciiLower(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			sb.append(asciiLower(s.charAt(i)));
		}
		return sb.toString();
	}

	/** The first index whose word does not sort before the given one. */
	private int lowerBound(String word) {
		int low = 0, high = words.length;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (compareWords(words[mid], word) < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	/** Index of the word, or -(insertion point) - 1 when the dictionary lacks it or is not loaded. */
	public int q(String word) {
		if (words == null || word == null) {
			return -1;
		}
		int index = lowerBound(word);
		if (index < words.length && compareWords(words[index], word) == 0) {
			return index;
		}
		return -index - 1;
	}

	/** Whether the dictionary has the word, as a headword or a synonym. */
	public boolean r(String word) {
		return q(word) >= 0 || !synonymIndexes(word).isEmpty();
	}

	/** Indexes of the headwords that have the given synonym. */
	private List<Integer> synonymIndexes(String word) {
		List<Integer> result = new ArrayList<Integer>();
		if (syn == null || words == null || word == null) {
			return result;
		}
		int index = syn.findIndex(word);
		Location location = new Location();
		while (index >= 0 && index < synWordCount) {
			String found = syn.readWord(index, location);
			if (found == null || compareWords(found, word) != 0) {
				break;
			}
			if (location.offset >= 0 && location.offset < words.length) {
				result.add(location.offset);
			}
			index++;
		}
		return result;
	}

	/** The headwords equal to the word; with synonyms, also the headwords that have it as a synonym. */
	public List<String> i(String word, boolean withSynonyms) {
		List<String> result = new ArrayList<String>();
		int index = q(word);
		while (index >= 0 && index < words.length && compareWords(words[index], word) == 0) {
			result.add(words[index++]);
		}
		if (withSynonyms) {
			for (int synonym : synonymIndexes(word)) {
				if (!result.contains(words[synonym])) {
					result.add(words[synonym]);
				}
			}
		}
		return result;
	}

	/** Suggestions: headwords that start with the text. */
	public List<String> h(String prefix) {
		return startingWith(prefix, SUGGESTIONS);
	}

	/** Partial matches: phrases that start with the word. */
	public List<String> y(String word) {
		return word == null ? new ArrayList<String>() : startingWith(word + " ", PARTIAL_MATCHES);
	}

	private List<String> startingWith(String prefix, int limit) {
		List<String> result = new ArrayList<String>();
		if (words == null || prefix == null || prefix.length() == 0) {
			return result;
		}
		String lower = asciiLower(prefix);
		for (int index = lowerBound(prefix); index < words.length && result.size() < limit; index++) {
			if (!asciiLower(words[index]).startsWith(lower)) {
				break;
			}
			result.add(words[index]);
		}
		return result;
	}

	/** The raw meaning: the text fields of the word's entries, or of its synonym's; null if none. */
	public String d(String word) {
		if (words == null || word == null) {
			return null;
		}
		List<Integer> indexes = new ArrayList<Integer>();
		int index = q(word);
		while (index >= 0 && index < words.length && compareWords(words[index], word) == 0) {
			indexes.add(index++);
		}
		if (indexes.isEmpty()) {
			indexes = synonymIndexes(word);
		}
		StringBuilder sb = new StringBuilder();
		for (int i : indexes) {
			String text = readEntry(offsets[i], sizes[i]);
			if (text != null) {
				sb.append(sb.length() > 0 ? "\n" : "").append(text);
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/** The meaning to show: plain-text entries are escaped and keep their line breaks. */
	public String e(String word) {
		String meaning = d(word);
		if (meaning == null || sameTypeSequence == null || !sameTypeSequence.matches("[mtylk]+")) {
			return meaning;
		}
		return meaning.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}

	private String readEntry(long offset, int size) {
		byte[] bytes;
		try {
			StarDict source = J != null ? J : this;
			bytes = source.readData(offset, size);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (bytes == null) {
			return null;
		}
		if (sameTypeSequence != null && sameTypeSequence.length() == 1) {
			return Character.isLowerCase(sameTypeSequence.charAt(0)) ? new String(bytes, StandardCharsets.UTF_8) : null;
		}
		// Fields: a type letter each (unless sametypesequence gives them), then NUL-terminated text
		// for lower-case types or a 4-byte size and data for upper-case ones; the last field of a
		// sametypesequence entry has neither.
		List<String> texts = new ArrayList<String>();
		int pos = 0, field = 0;
		while (pos < bytes.length) {
			boolean last = sameTypeSequence != null && field == sameTypeSequence.length() - 1;
			char type = sameTypeSequence != null ? sameTypeSequence.charAt(field) : (char) bytes[pos++];
			field++;
			if (Character.isLowerCase(type)) {
				int end = pos;
				while (end < bytes.length && (last || bytes[end] != 0)) {
					end++;
				}
				texts.add(new String(bytes, pos, end - pos, StandardCharsets.UTF_8));
				pos = end + 1;
			} else if (last) {
				break;
			} else {
				int size2 = pos + 4 <= bytes.length
						? (bytes[pos] & 0xFF) << 24 | (bytes[pos + 1] & 0xFF) << 16 | (bytes[pos + 2] & 0xFF) << 8 | (bytes[pos + 3] & 0xFF) : 0;
				pos += 4 + size2;
			}
			if (sameTypeSequence != null && field >= sameTypeSequence.length()) {
				break;
			}
		}
		return texts.isEmpty() ? null : String.join("\n", texts);
	}

	private synchronized byte[] readData(long offset, int size) throws IOException {
		if (data != null) {
			byte[] bytes = new byte[size];
			data.seek(offset);
			data.readFully(bytes);
			return bytes;
		}
		return dictZip != null ? dictZip.read(offset, size) : null;
	}

	/**
	 * A .dict.dz file: gzip whose extra field "RA" lists the compressed size of each chunk, each
	 * chunk inflating on its own to the chunk length. Without it, the whole file is inflated once.
	 */
	private static class DictZip {
		private final File file;
		private int chunkLength;
		private long[] chunkStarts;
		private byte[] whole;

		DictZip(File file) throws IOException {
			this.file = file;
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				byte[] header = new byte[10];
				in.readFully(header);
				if ((header[0] & 0xFF) != 0x1f || (header[1] & 0xFF) != 0x8b) {
					throw new IOException("not a gzip file: " + file);
				}
				int flags = header[3];
				long pos = 10;
				int[] chunkSizes = null;
				if ((flags & 4) != 0) {
					int extraLength = Short.reverseBytes(in.readShort()) & 0xFFFF;
					pos += 2 + extraLength;
					byte[] extra = new byte[extraLength];
					in.readFully(extra);
					ByteArrayInputStream bytes = new ByteArrayInputStream(extra);
					DataInputStream fields = new DataInputStream(bytes);
					while (bytes.available() >= 4) {
						int si1 = fields.read(), si2 = fields.read();
						int length = Short.reverseBytes(fields.readShort()) & 0xFFFF;
						if (si1 == 'R' && si2 == 'A') {
							fields.readShort();
							chunkLength = Short.reverseBytes(fields.readShort()) & 0xFFFF;
							chunkSizes = new int[Short.reverseBytes(fields.readShort()) & 0xFFFF];
							for (int i = 0; i < chunkSizes.length; i++) {
								chunkSizes[i] = Short.reverseBytes(fields.readShort()) & 0xFFFF;
							}
						} else {
							fields.skipBytes(length);
						}
					}
				}
				if ((flags & 8) != 0) {
					pos += skipString(in);
				}
				if ((flags & 16) != 0) {
					pos += skipString(in);
				}
				if ((flags & 2) != 0) {
					in.skipBytes(2);
					pos += 2;
				}
				if (chunkSizes != null) {
					chunkStarts = new long[chunkSizes.length + 1];
					chunkStarts[0] = pos;
					for (int i = 0; i < chunkSizes.length; i++) {
						chunkStarts[i + 1] = chunkStarts[i] + chunkSizes[i];
					}
				} else {
					whole = inflate(in, Integer.MAX_VALUE);
				}
			} finally {
				in.close();
			}
		}

		private static int skipString(InputStream in) throws IOException {
			int count = 1;
			while (in.read() > 0) {
				count++;
			}
			return count;
		}

		private static byte[] inflate(InputStream raw, int max) throws IOException {
			ZInputStream in = new ZInputStream(raw, true);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while (out.size() < max && (n = in.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}

		byte[] read(long offset, int size) throws IOException {
			byte[] result = new byte[size];
			if (whole != null) {
				System.arraycopy(whole, (int) offset, result, 0, size);
				return result;
			}
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				int done = 0;
				while (done < size) {
					int chunk = (int) ((offset + done) / chunkLength);
					int within = (int) ((offset + done) % chunkLength);
					byte[] compressed = new byte[(int) (chunkStarts[chunk + 1] - chunkStarts[chunk])];
					raf.seek(chunkStarts[chunk]);
					raf.readFully(compressed);
					byte[] plain = inflate(new ByteArrayInputStream(compressed), chunkLength);
					int n = Math.min(size - done, plain.length - within);
					if (n <= 0) {
						throw new IOException("dictzip chunk too short");
					}
					System.arraycopy(plain, within, result, done, n);
					done += n;
				}
			} finally {
				raf.close();
			}
			return result;
		}
	}
}
