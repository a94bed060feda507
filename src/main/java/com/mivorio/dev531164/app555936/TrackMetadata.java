package com.mivorio.dev531164.app555936;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.MpegFrame;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The tags of an MP3 file (ID3v2, else ID3v1) and the header of its first MPEG frame, read from
 * the file's bytes with mp3agic. Absent values are empty strings and zeros.
 */
public class TrackMetadata {
    /** How far past the ID3v2 tag the first frame header is looked for. */
    private static final int FRAME_SEARCH_BYTES = 8192;

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    /** Bits per second of the first frame. */
    public int bitrate;
    public boolean stereo;
    /** Hz. */
    public int sampleRate;
    /** MPEG version ("1.0", "2.0", "2.5") and layer ("I", "II", "III"). */
    public String version = "";
    public String layer = "";
    /** Estimated from size and bitrate, as "m:ss"; empty when either is unknown. */
    public String duration = "";
    /** Bytes of the whole file; -1 when unknown. */
    public long size = -1;

    /** Where the audio starts: after the ID3v2 tag. */
    private int audioStart;

    /** True when any of title, artist, album or year is set. */
    public boolean hasTags() {
        return title.length() > 0 || artist.length() > 0 || album.length() > 0 || year.length() > 0;
    }

    /**
     * Reads a file from its start. With a known length (or -1), the ID3v1 tag at the end is read
     * when there is no ID3v2 tag, by reading on to the end.
     */
    public static TrackMetadata read(InputStream in, long length) throws IOException {
        TrackMetadata metadata = readHead(in);
        metadata.size = length;
        if (!metadata.hasTags() && length >= ID3v1Tag.TAG_LENGTH) {
            // The last 128 bytes: those already read into head, then the rest of the stream.
            long tailStart = length - ID3v1Tag.TAG_LENGTH;
            byte[] tail = new byte[ID3v1Tag.TAG_LENGTH];
            int have = 0;
            for (int i = 0; i < metadata.head.length && have < tail.length; i++) {
                if (metadata.audioStart + i >= tailStart) {
                    tail[have++] = metadata.head[i];
                }
            }
            long skip = tailStart - (metadata.audioStart + metadata.head.length);
            while (skip > 0) {
                long skipped = in.skip(skip);
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        throw new IOException("File ends early");
                    }
                    skipped = 1;
                }
                skip -= skipped;
            }
            System.arraycopy(readFully(in, tail.length - have), 0, tail, have, tail.length - have);
            metadata.readId3v1(tail);
        }
        metadata.computeDuration();
        return metadata;
    }

    /** The bytes read from audioStart on, in search of the first frame. */
    private byte[] head;

    /** Reads the ID3v2 tag, if any, and the first frame header after it. */
    static TrackMetadata readHead(InputStream in) throws IOException {
        TrackMetadata metadata = new TrackMetadata();
        byte[] header = readFully(in, 10);
        byte[] search;
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            int tagLength = 10 + ((header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | (header[9] & 0x7f));
            if ((header[5] & 0x10) != 0) {
                tagLength += 10;
            }
            byte[] tag = new byte[tagLength];
            System.arraycopy(header, 0, tag, 0, 10);
            System.arraycopy(readFully(in, tagLength - 10), 0, tag, 10, tagLength - 10);
            metadata.audioStart = tagLength;
            try {
                AbstractID3v2Tag id3 = ID3v2TagFactory.createTag(tag);
                metadata.title = text(id3.getTitle());
                metadata.artist = text(id3.getArtist());
                metadata.album = text(id3.getAlbum());
                metadata.year = text(id3.getYear());
                metadata.genre = text(id3.getGenreDescription());
            } catch (NoSuchTagException e) {
                // Not an ID3v2 tag after all.
            } catch (UnsupportedTagException e) {
                // A tag version mp3agic cannot read.
            } catch (InvalidDataException e) {
                // A damaged tag: the other sources still apply.
            }
            search = readUpTo(in, FRAME_SEARCH_BYTES);
        } else {
            byte[] rest = readUpTo(in, FRAME_SEARCH_BYTES - 10);
            search = new byte[10 + rest.length];
            System.arraycopy(header, 0, search, 0, 10);
            System.arraycopy(rest, 0, search, 10, rest.length);
            metadata.audioStart = 0;
        }
        metadata.head = search;
        metadata.readFrameHeader(search);
        return metadata;
    }

    /** Takes the values of an ID3v1 tag (the last 128 bytes of a file) that are still empty. */
    void readId3v1(byte[] last128) {
        try {
            ID3v1Tag id3 = new ID3v1Tag(last128);
            if (title.length() == 0) title = text(id3.getTitle());
            if (artist.length() == 0) artist = text(id3.getArtist());
            if (album.length() == 0) album = text(id3.getAlbum());
            if (year.length() == 0) year = text(id3.getYear());
            if (genre.length() == 0) genre = text(id3.getGenreDescription());
        } catch (NoSuchTagException e) {
            // The file has no ID3v1 tag.
        }
    }

    private void readFrameHeader(byte[] data) {
        for (int i = 0; i + 4 <= data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0) {
                try {
                    MpegFrame frame = new MpegFrame(data[i], data[i + 1], data[i + 2], data[i + 3]);
                    bitrate = frame.getBitrate() * 1000;
                    sampleRate = frame.getSampleRate();
                    version = frame.getVersion();
                    layer = frame.getLayer();
                    stereo = !MpegFrame.CHANNEL_MODE_MONO.equals(frame.getChannelMode());
                    return;
                } catch (InvalidDataException e) {
                    // A false sync: look further.
                }
            }
        }
    }

    void computeDuration() {
        if (size > audioStart && bitrate > 0) {
            duration = TimeFormatter.format((int) ((size - audioStart) * 8000L / bitrate));
        }
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }

    static byte[] readFully(InputStream in, int count) throws IOException {
        byte[] data = new byte[count];
        int read = 0;
        while (read < count) {
            int n = in.read(data, read, count - read);
            if (n < 0) {
                throw new IOException("File ends after " + read + " of " + count + " bytes");
            }
            read += n;
        }
        return data;
    }

    private static byte[] readUpTo(InputStream in, int count) throws IOException {
        byte[] data = new byte[count];
        int read = 0;
        int n;
        while (read < count && (n = in.read(data, read, count - read)) >= 0) {
            read += n;
        }
        if (read == count) {
            return data;
        }
        byte[] shorter = new byte[read];
        System.arraycopy(data, 0, shorter, 0, read);
        return shorter;
    }
}
