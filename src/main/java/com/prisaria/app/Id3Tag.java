/*
 * Parses the artist, album and year an audio file carries in its ID3v2 header or its 128-byte
 * ID3v1 trailer. read() loads the 10-byte header and the whole tag body into memory and hands it
 * to readV2, which walks the frames and feeds text frames through assign(). Only when that yields
 * no value does read() go on to the file's end for ID3v1. Every read loop checks the thread's
 * interrupt flag so a cancelled loader stops promptly.
 */
package com.prisaria.app;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;

/**
 * Artist, album and year of an audio file, read from its ID3v2 tag (v2.2, v2.3, v2.4) or, failing
 * that, from its ID3v1 tag in the last 128 bytes. A missing value is an empty string.
 */
final class Id3Tag {
    String artist = "";
    String album = "";
    String year = "";

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    /**
     * Reads the tag of a file from its start.
     *
     * @param in     the file's bytes, from the first one; not closed here
     * @param length the file's length in bytes, or -1 when unknown (then the stream is read to its
     *               end for the ID3v1 tag)
     * @return the tag, or null when the file has neither an ID3v2 nor an ID3v1 tag with a value
     */
    static Id3Tag read(InputStream in, long length) throws IOException {
        Id3Tag tag = new Id3Tag();
        byte[] header = new byte[10];
        int got = readFully(in, header, 0, header.length);
        long pos = got;
        // The header must be complete and begin with ID3; byte 3 is then the major version, byte 5
        // the flags and bytes 6 to 9 the sync-safe size of the body after the header.
        if ((got == 10) && (header[0] == 'I') && (header[1] == 'D') && (header[2] == '3')) {
            // A sync-safe size is at most 2^28-1, so the buffer is bounded near 256 MB; a stream
            // that ends early leaves zeros, which end the frame walk.
            byte[] body = new byte[syncSafe(header, 6)];
            // pos counts the bytes consumed so far, so the ID3v1 skip below starts after the v2
            // tag.
            pos += readFully(in, body, 0, body.length);
            tag.readV2(header[3], header[5], body);
            if (tag.hasValue()) {
                return tag;
            }
        }
        // ID3v1: the last 128 bytes
        byte[] last = new byte[128];
        int lastLen;
        if (length >= 0) {
            if (length - pos < 128) {
                return null;
            }
            // E.g. length 5000 with 1034 bytes already read: skip 5000-128-1034 = 3838 bytes, then
            // read the last 128.
            skipFully(in, length - 128 - pos);
            lastLen = readFully(in, last, 0, 128);
        } else {
            // unknown length: keep the last 128 bytes read up to the end
            byte[] buf = new byte[8192];
            lastLen = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                checkInterrupted();
                // Keeps only as much of the previous tail as the new chunk leaves room for: with
                // lastLen 128 and n 50, keep is 78, last[50..128) moves to the front and the
                // chunk's 50 bytes follow.
                int keep = Math.min(lastLen, 128 - Math.min(n, 128));
                System.arraycopy(last, lastLen - keep, last, 0, keep);
                int take = Math.min(n, 128);
                System.arraycopy(buf, n - take, last, keep, take);
                lastLen = keep + take;
            }
        }
        // ID3v1 layout: TAG at 0, title 30 bytes at 3, artist 30 at 33, album 30 at 63, year 4 at
        // 93; the title is not used.
        if ((lastLen == 128) && (last[0] == 'T') && (last[1] == 'A') && (last[2] == 'G')) {
            tag.artist = latin1(last, 33, 30);
            tag.album = latin1(last, 63, 30);
            tag.year = latin1(last, 93, 4);
            if (tag.hasValue()) {
                return tag;
            }
        }
        return null;
    }

    private boolean hasValue() {
        return (artist.length() > 0) || (album.length() > 0) || (year.length() > 0);
    }

    /** Reads the frames of an ID3v2 tag body (the bytes after the 10-byte header). */
    private void readV2(int version, int flags, byte[] body) {
        int end = body.length;
        // Header flag 0x80 is unsynchronisation and 0x40 an extended header; for v2.4
        // unsynchronisation is undone per frame through frame flag 0x02 below.
        if ((version < 4) && ((flags & 0x80) != 0)) {
            // v2.2/v2.3: the whole tag is unsynchronised
            end = unsync(body, 0, end);
        }
        int p = 0;
        if ((version >= 3) && ((flags & 0x40) != 0) && (end >= 4)) {
            // extended header: v2.3 size excludes its own 4 bytes, v2.4 size includes them
            p = (version == 3) ? 4 + int32(body, 0) : syncSafe(body, 0);
        }
        final int idLen = (version == 2) ? 3 : 4;
        final int headLen = (version == 2) ? 6 : 10;
        // The walk ends at a zero byte, which starts the padding after the last frame, at a frame
        // header that would pass end, or when an extended-header size made p negative.
        while ((p >= 0) && (p + headLen <= end) && (body[p] != 0)) {
            String id = new String(body, p, idLen, ISO_8859_1);
            int size;
            int frameFlags = 0;
            if (version == 2) {
                size = ((body[p + 3] & 0xff) << 16) | ((body[p + 4] & 0xff) << 8) | (body[p + 5] & 0xff);
            } else {
                // v2.4 frame sizes are sync-safe, v2.3 sizes plain 32-bit; byte 9 is the second
                // flag byte, holding the format flags.
                size = (version == 4) ? syncSafe(body, p + 4) : int32(body, p + 4);
                frameFlags = body[p + 9] & 0xff;
            }
            int start = p + headLen;
            // A size past the tag's end means a damaged tag, so the walk stops rather than reading
            // out of bounds.
            if ((size < 0) || (start + size > end)) {
                break;
            }
            p = start + size;
            // Compression and encryption are 0x08 and 0x04 in v2.4, 0x80 and 0x40 in v2.3; such
            // frames are skipped, not decoded, and p was already advanced past them.
            if ((frameFlags & (version == 4 ? 0x0c : 0xc0)) != 0) {
                // compressed or encrypted
                continue;
            }
            int dataStart = start;
            int dataEnd = start + size;
            if (version == 4) {
                if ((frameFlags & 0x01) != 0) {
                    // data length indicator
                    dataStart += 4;
                }
                if ((frameFlags & 0x02) != 0) {
                    byte[] frame = new byte[Math.max(0, dataEnd - dataStart)];
                    System.arraycopy(body, dataStart, frame, 0, frame.length);
                    dataEnd = unsync(frame, 0, frame.length);
                    assign(id, text(frame, 0, dataEnd));
                    continue;
                }
            }
            assign(id, text(body, dataStart, dataEnd));
        }
    }

    private void assign(String id, String value) {
        // v2.3/v2.4 ids and their three-letter v2.2 forms map to the same field; any other frame
        // is ignored.
        if ("TPE1".equals(id) || "TP1".equals(id)) {
            artist = value;
        } else if ("TALB".equals(id) || "TAL".equals(id)) {
            album = value;
        } else if ("TYER".equals(id) || "TYE".equals(id) || ("TDRC".equals(id) && (year.length() == 0))) {
            // TDRC is a timestamp such as 2004-05-12; its year is the first four digits
            year = (value.length() > 4) ? value.substring(0, 4) : value;
        }
    }

    /** The first string of a text frame: an encoding byte, then the text. */
    private static String text(byte[] b, int start, int end) {
        if (end <= start) {
            return "";
        }
        String charset;
        // Encoding byte: 0 or unknown is ISO-8859-1, 1 UTF-16 with byte-order mark, 2 UTF-16BE, 3
        // UTF-8.
        switch (b[start]) {
            case 1:
                charset = "UTF-16";
                break;
            case 2:
                charset = "UTF-16BE";
                break;
            case 3:
                charset = "UTF-8";
                break;
            default:
                charset = "ISO-8859-1";
                break;
        }
        String s = new String(b, start + 1, end - start - 1, Charset.forName(charset));
        int nul = s.indexOf('\0');
        return ((nul >= 0) ? s.substring(0, nul) : s).trim();
    }

    private static String latin1(byte[] b, int off, int len) {
        int end = off;
        while ((end < off + len) && (b[end] != 0)) {
            end++;
        }
        return new String(b, off, end - off, ISO_8859_1).trim();
    }

    /** Removes the 0x00 after each 0xFF in place; returns the new end. */
    private static int unsync(byte[] b, int start, int end) {
        int out = start;
        for (int i = start; i < end; i++) {
            b[out++] = b[i];
            // E.g. FF 00 E0 becomes FF E0 and the new end is 2; only a 0x00 directly after 0xFF is
            // removed.
            if (((b[i] & 0xff) == 0xff) && (i + 1 < end) && (b[i + 1] == 0)) {
                i++;
            }
        }
        return out;
    }

    private static int syncSafe(byte[] b, int off) {
        // Seven bits per byte: 00 00 02 01 gives 2<<7 | 1 = 257.
        return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14) | ((b[off + 2] & 0x7f) << 7) | (b[off + 3] & 0x7f);
    }

    private static int int32(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            checkInterrupted();
            int n = in.read(b, off + total, len - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        byte[] buf = null;
        while (count > 0) {
            checkInterrupted();
            long n = in.skip(count);
            // skip() may return 0 before the end; reading tells a true end (-1, EOFException) from
            // a stream that merely will not skip.
            if (n <= 0) {
                // some streams do not skip; read instead
                if (buf == null) {
                    buf = new byte[8192];
                }
                n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n == -1) {
                    throw new EOFException();
                }
            }
            count -= n;
        }
    }

    /** A cancelled loader's thread is interrupted; stop reading then. */
    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
        }
    }
}
