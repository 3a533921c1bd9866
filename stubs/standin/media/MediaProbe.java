// Shared helper of the media stand-ins (ijkplayer and ExoPlayer 2.x are not served): reads a media
// source's duration and picture size from its container headers with plain Java, without decoding.
// Understood: WAV (RIFF fmt/data), MP4/M4A/MOV (mvhd, tkhd), MP3 (Xing/Info/VBRI frame count, else
// constant bitrate over the byte length) and HLS playlists (sum of #EXTINF; no #EXT-X-ENDLIST = live,
// duration 0; a master playlist is followed to its first variant). An MP4 whose moov box comes after
// its media data is read through to it. Anything else is reported as an IOException, which the
// players turn into their error callback.
package standin.media;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class MediaProbe {

    /** What the headers say: duration in ms (0 = unknown end, e.g. a live playlist), picture size or 0. */
    public static final class Info {
        public final long durationMs;
        public final int width;
        public final int height;

        public Info(long durationMs, int width, int height) {
            this.durationMs = durationMs;
            this.width = width;
            this.height = height;
        }
    }

    private MediaProbe() {
    }

    /** A path or URL as given to a player's setDataSource(String). */
    public static Info probe(Context context, String source) throws IOException {
        if (source == null || source.isEmpty()) throw new IOException("no data source");
        if (source.contains("://")) return probe(context, Uri.parse(source));
        return probe(context, Uri.fromFile(new File(source)));
    }

    public static Info probe(Context context, Uri uri) throws IOException {
        return probe(context, uri, 0);
    }

    private static Info probe(Context context, Uri uri, int depth) throws IOException {
        long[] length = {-1};
        try (InputStream s = new BufferedInputStream(open(context, uri, length), 64 * 1024)) {
            byte[] head = new byte[12];
            s.mark(16);
            int n = readUpTo(s, head, 12);
            s.reset();
            if (n >= 12 && tag(head, 0, "RIFF") && tag(head, 8, "WAVE")) return wav(s, length[0]);
            if (n >= 8 && (tag(head, 4, "ftyp") || tag(head, 4, "moov") || tag(head, 4, "mdat")
                    || tag(head, 4, "free") || tag(head, 4, "skip") || tag(head, 4, "wide"))) return mp4(s);
            if (n >= 7 && tag(head, 0, "#EXTM3U")) return hls(context, uri, s, depth);
            if (n >= 3 && (tag(head, 0, "ID3") || ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0))) {
                return mp3(s, length[0]);
            }
            throw new IOException("unsupported media format: " + uri);
        }
    }

    private static InputStream open(Context context, Uri uri, long[] length) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code >= 400) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
            length[0] = conn.getContentLength();
            return conn.getInputStream();
        }
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            File file = new File(uri.getPath());
            length[0] = file.length();
            return new FileInputStream(file);
        }
        if (context == null) throw new IOException("no context to open " + uri);
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uri);
        return in;
    }

    // ---- WAV ----

    private static Info wav(InputStream s, long length) throws IOException {
        skipFully(s, 12);
        long offset = 12;
        long byteRate = 0;
        while (true) {
            byte[] h = new byte[8];
            readFully(s, h, 8);
            offset += 8;
            long size = le32(h, 4);
            if (tag(h, 0, "fmt ")) {
                byte[] fmt = new byte[(int) Math.min(size, 64)];
                readFully(s, fmt, fmt.length);
                skipFully(s, size - fmt.length + (size & 1));
                if (fmt.length >= 12) byteRate = le32(fmt, 8);
            } else if (tag(h, 0, "data")) {
                if ((size == 0 || size == 0xFFFFFFFFL) && length > offset) size = length - offset;
                if (byteRate <= 0) throw new IOException("WAV without fmt chunk");
                return new Info(size * 1000 / byteRate, 0, 0);
            } else {
                skipFully(s, size + (size & 1));
            }
            offset += size + (size & 1);
        }
    }

    // ---- MP4 / MOV ----

    private static Info mp4(InputStream s) throws IOException {
        long[] found = new long[4]; // timescale, duration, width, height
        walkBoxes(s, -1, found);
        if (found[0] <= 0) throw new IOException("MP4 without movie header");
        return new Info(found[1] * 1000 / found[0], (int) found[2], (int) found[3]);
    }

    /** Walks boxes within limit bytes (-1 = to the end); returns true once the moov box was read. */
    private static boolean walkBoxes(InputStream s, long limit, long[] found) throws IOException {
        long used = 0;
        while (limit < 0 || used + 8 <= limit) {
            byte[] h = new byte[8];
            int n = readUpTo(s, h, 8);
            if (n < 8) return false;
            long size = be32(h, 0);
            long header = 8;
            if (size == 1) {
                byte[] big = new byte[8];
                readFully(s, big, 8);
                size = (be32(big, 0) << 32) | be32(big, 4);
                header = 16;
            } else if (size == 0) {
                if (limit < 0) return false; // runs to the end of the file
                size = limit - used;
            }
            long payload = size - header;
            if (payload < 0) throw new IOException("broken MP4 box");
            String type = new String(h, 4, 4, StandardCharsets.ISO_8859_1);
            if (type.equals("moov")) {
                walkBoxes(s, payload, found);
                return true;
            } else if (type.equals("trak")) {
                walkBoxes(s, payload, found);
            } else if (type.equals("mvhd") || type.equals("tkhd")) {
                byte[] b = new byte[(int) Math.min(payload, 128)];
                readFully(s, b, b.length);
                skipFully(s, payload - b.length);
                boolean v1 = b.length > 0 && b[0] == 1;
                if (type.equals("mvhd")) {
                    if (v1 && b.length >= 32) {
                        found[0] = be32(b, 20);
                        found[1] = (be32(b, 24) << 32) | be32(b, 28);
                    } else if (!v1 && b.length >= 20) {
                        found[0] = be32(b, 12);
                        found[1] = be32(b, 16);
                    }
                } else {
                    int at = v1 ? 88 : 76;
                    if (b.length >= at + 8 && found[2] == 0) {
                        found[2] = be32(b, at) >> 16;
                        found[3] = be32(b, at + 4) >> 16;
                    }
                }
            } else {
                skipFully(s, payload);
            }
            used += size;
        }
        return false;
    }

    // ---- MP3 ----

    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // V1 L1
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // V1 L2
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // V1 L3
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // V2 L1
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},         // V2 L2/L3
    };

    private static Info mp3(InputStream s, long length) throws IOException {
        long start = 0;
        byte[] id3 = new byte[10];
        s.mark(16);
        if (readUpTo(s, id3, 10) == 10 && tag(id3, 0, "ID3")) {
            long size = ((id3[6] & 0x7F) << 21) | ((id3[7] & 0x7F) << 14) | ((id3[8] & 0x7F) << 7) | (id3[9] & 0x7F);
            if ((id3[5] & 0x10) != 0) size += 10;
            skipFully(s, size);
            start = 10 + size;
        } else {
            s.reset();
        }
        // the first frame header within 64 KiB
        int scan = 64 * 1024;
        byte[] window = new byte[scan];
        s.mark(scan + 64);
        int n = readUpTo(s, window, scan);
        s.reset();
        int at = -1;
        for (int i = 0; i + 2 < n; i++) {
            if ((window[i] & 0xFF) == 0xFF && (window[i + 1] & 0xE0) == 0xE0
                    && ((window[i + 1] >> 3) & 3) != 1 && ((window[i + 1] >> 1) & 3) != 0
                    && ((window[i + 2] & 0xFF) >> 4) != 0 && ((window[i + 2] & 0xFF) >> 4) != 15
                    && ((window[i + 2] >> 2) & 3) != 3) {
                at = i;
                break;
            }
        }
        if (at < 0) throw new IOException("no MP3 frame found");
        skipFully(s, at);
        start += at;
        byte[] f = new byte[64]; // header, longest side info, Xing/VBRI fields
        int got = readUpTo(s, f, f.length);
        int version = (f[1] >> 3) & 3; // 3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5
        int layer = (f[1] >> 1) & 3;   // 3 = I, 2 = II, 1 = III
        boolean v1 = version == 3;
        boolean mono = ((f[3] & 0xFF) >> 6) == 3;
        int sampleRate = new int[]{44100, 48000, 32000}[(f[2] >> 2) & 3] >> (v1 ? 0 : version == 2 ? 1 : 2);
        int kbps = BITRATES[v1 ? 3 - layer : (layer == 3 ? 3 : 4)][(f[2] & 0xFF) >> 4];
        long samplesPerFrame = layer == 3 ? 384 : layer == 2 ? 1152 : (v1 ? 1152 : 576);
        int xing = 4 + (v1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
        if (got >= xing + 12 && (tag(f, xing, "Xing") || tag(f, xing, "Info")) && (be32(f, xing + 4) & 1) != 0) {
            return new Info(be32(f, xing + 8) * samplesPerFrame * 1000 / sampleRate, 0, 0);
        }
        if (got >= 36 + 18 && tag(f, 36, "VBRI")) {
            return new Info(be32(f, 36 + 14) * samplesPerFrame * 1000 / sampleRate, 0, 0);
        }
        if (length <= start) throw new IOException("MP3 of unknown length");
        return new Info((length - start) * 8 / kbps, 0, 0);
    }

    // ---- HLS ----

    private static Info hls(Context context, Uri uri, InputStream s, int depth) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = s.read(buf)) > 0 && out.size() < 4 * 1024 * 1024) out.write(buf, 0, n);
        String[] lines = new String(out.toByteArray(), StandardCharsets.UTF_8).split("\r?\n");
        double seconds = 0;
        boolean ended = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                int width = 0, height = 0;
                int r = line.indexOf("RESOLUTION=");
                if (r >= 0) {
                    String[] wh = line.substring(r + 11).split("[,x]");
                    try {
                        width = Integer.parseInt(wh[0].trim());
                        height = Integer.parseInt(wh[1].trim());
                    } catch (RuntimeException ignored) {
                        width = height = 0;
                    }
                }
                for (int j = i + 1; j < lines.length; j++) {
                    String variant = lines[j].trim();
                    if (variant.isEmpty() || variant.startsWith("#")) continue;
                    if (depth >= 3) throw new IOException("HLS playlists nest too deep");
                    Info inner = probe(context, resolve(uri, variant), depth + 1);
                    return new Info(inner.durationMs, width != 0 ? width : inner.width, height != 0 ? height : inner.height);
                }
                throw new IOException("HLS master playlist without variants");
            } else if (line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                if (comma >= 0) value = value.substring(0, comma);
                try {
                    seconds += Double.parseDouble(value.trim());
                } catch (NumberFormatException e) {
                    throw new IOException("bad #EXTINF: " + line);
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        return new Info(ended ? Math.round(seconds * 1000) : 0, 0, 0);
    }

    private static Uri resolve(Uri base, String ref) {
        if (ref.contains("://")) return Uri.parse(ref);
        return Uri.parse(java.net.URI.create(base.toString()).resolve(ref).toString());
    }

    // ---- bytes ----

    private static boolean tag(byte[] b, int at, String t) {
        if (b.length < at + t.length()) return false;
        for (int i = 0; i < t.length(); i++) if (b[at + i] != (byte) t.charAt(i)) return false;
        return true;
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }

    private static long be32(byte[] b, int at) {
        return (b[at] & 0xFFL) << 24 | (b[at + 1] & 0xFFL) << 16 | (b[at + 2] & 0xFFL) << 8 | (b[at + 3] & 0xFFL);
    }

    private static int readUpTo(InputStream s, byte[] b, int len) throws IOException {
        int got = 0;
        while (got < len) {
            int n = s.read(b, got, len - got);
            if (n < 0) break;
            got += n;
        }
        return got;
    }

    private static void readFully(InputStream s, byte[] b, int len) throws IOException {
        if (readUpTo(s, b, len) < len) throw new EOFException("media header cut short");
    }

    private static void skipFully(InputStream s, long n) throws IOException {
        while (n > 0) {
            long k = s.skip(n);
            if (k <= 0) {
                if (s.read() < 0) throw new EOFException("media header cut short");
                k = 1;
            }
            n -= k;
        }
    }
}
