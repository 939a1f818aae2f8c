package zoz.reciteword.frame.dict;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import zoz.reciteword.R;
import zoz.reciteword.util.StorageHelper;

/**
 * Looks words up in the StarDict dictionaries of StorageHelper.starDictDir: each one is a .ifo
 * file with its .idx and its .dict, or .dict.dz (gzip, unpacked once into the cache folder).
 */
public class StarDictSearcher {

    private final Context context;
    private final List<StarDict> dicts = new ArrayList<>();

    private static class StarDict {
        String name;
        String sameTypeSequence;
        File dictFile;
        /** Lower-cased word → {offset, size} of its data in the .dict file. */
        Map<String, long[]> index = new HashMap<>();
    }

    public StarDictSearcher(Context context) {
        this.context = context;
    }

    /**
     * Reads the .ifo and .idx files of every dictionary in the folder. A dictionary that cannot
     * be read is left out.
     */
    public void load() {
        dicts.clear();
        File[] ifoFiles = new File(StorageHelper.starDictDir).listFiles();
        if (ifoFiles == null) {
            return;
        }
        for (File ifo : ifoFiles) {
            if (ifo.isFile() && ifo.getName().endsWith(".ifo")) {
                try {
                    dicts.add(readDict(ifo));
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns {number of dictionaries that have the word (at most max), HTML}. Without a hit the
     * HTML is a message.
     */
    public String[] search(String word, int max) {
        int found = 0;
        StringBuilder html = new StringBuilder();
        for (StarDict dict : dicts) {
            if (found >= max) {
                break;
            }
            long[] entry = dict.index.get(word.toLowerCase());
            if (entry == null) {
                continue;
            }
            try (RandomAccessFile in = new RandomAccessFile(dict.dictFile, "r")) {
                byte[] data = new byte[(int) entry[1]];
                in.seek(entry[0]);
                in.readFully(data);
                html.append("<b>").append(TextUtils.htmlEncode(dict.name)).append("</b><br>")
                        .append(toHtml(data, dict.sameTypeSequence)).append("<br>");
                found++;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (found == 0) {
            html.append(context.getString(dicts.isEmpty() ? R.string.no_stardict_file_found : R.string.no_exlain_found));
        }
        return new String[]{String.valueOf(found), html.toString()};
    }

    private StarDict readDict(File ifo) throws IOException {
        StarDict dict = new StarDict();
        Map<String, String> info = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(ifo), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    info.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
        String base = ifo.getPath().substring(0, ifo.getPath().length() - ".ifo".length());
        dict.name = info.containsKey("bookname") ? info.get("bookname") : ifo.getName();
        dict.sameTypeSequence = info.get("sametypesequence");
        dict.dictFile = new File(base + ".dict");
        if (!dict.dictFile.exists()) {
            dict.dictFile = unpack(new File(base + ".dict.dz"));
        }

        // .idx: the word in UTF-8 ending with a zero byte, then its offset (32 or 64 bits) and
        // size (32 bits), big-endian
        int offsetBytes = "64".equals(info.get("idxoffsetbits")) ? 8 : 4;
        byte[] idx = readAll(new FileInputStream(base + ".idx"));
        int pos = 0;
        while (pos < idx.length) {
            int end = pos;
            while (idx[end] != 0) {
                end++;
            }
            String word = new String(idx, pos, end - pos, "UTF-8").toLowerCase();
            pos = end + 1;
            long offset = readNumber(idx, pos, offsetBytes);
            long size = readNumber(idx, pos + offsetBytes, 4);
            pos += offsetBytes + 4;
            if (!dict.index.containsKey(word)) {
                dict.index.put(word, new long[]{offset, size});
            }
        }
        return dict;
    }

    /**
     * Unpacks a .dict.dz into the cache folder once, so entries can be read at their offsets.
     */
    private File unpack(File dz) throws IOException {
        File target = new File(context.getCacheDir(), "stardict-" + dz.getName() + "-" + dz.length() + "-" + dz.lastModified());
        if (!target.exists()) {
            File part = new File(target.getPath() + ".part");
            try (InputStream in = new GZIPInputStream(new FileInputStream(dz));
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
        }
        return target;
    }

    /**
     * Turns an entry's fields into HTML: text types (m, l, t, y…) are escaped with line breaks,
     * markup types (h, g, x) are kept; binary fields (upper-case types) are left out. Without a
     * sametypesequence each field starts with its type letter.
     */
    private static String toHtml(byte[] data, String sameTypeSequence) throws IOException {
        StringBuilder html = new StringBuilder();
        int pos = 0;
        int field = 0;
        while (pos < data.length) {
            char type;
            boolean last;
            if (!TextUtils.isEmpty(sameTypeSequence)) {
                if (field >= sameTypeSequence.length()) {
                    break;
                }
                type = sameTypeSequence.charAt(field);
                last = field == sameTypeSequence.length() - 1;
            } else {
                type = (char) data[pos++];
                last = false;
            }
            field++;
            int start = pos;
            int end;
            if (Character.isUpperCase(type)) {
                if (last) {
                    end = data.length;
                } else {
                    start = pos + 4;
                    end = start + (int) readNumber(data, pos, 4);
                }
                pos = end;
                continue;
            }
            end = start;
            while (end < data.length && !(data[end] == 0 && !last)) {
                end++;
            }
            pos = end + 1;
            String text = new String(data, start, end - start, "UTF-8");
            if (type == 'h' || type == 'g' || type == 'x') {
                html.append(text);
            } else {
                html.append(TextUtils.htmlEncode(text).replace("\n", "<br>"));
            }
            html.append("<br>");
        }
        return html.toString();
    }

    private static long readNumber(byte[] b, int pos, int bytes) {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            v = (v << 8) | (b[pos + i] & 0xff);
        }
        return v;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = input.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
