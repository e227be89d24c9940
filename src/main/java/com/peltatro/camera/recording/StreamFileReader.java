/*
 * Reads back a recorded stream. It uses a data file of size-prefixed chunks, the first an
 * FbStreamFileHeader describing the tracks and the rest FbTrackSample records, plus an optional
 * file with the suffix _.idx whose chunks map presentation times to sample positions. The
 * constructor turns the header into one MediaFormat per track number, loads the index into a
 * time-sorted map and notes where sample data begins. seekToTime and seekTrackToTime place the
 * shared data channel, and readNextSample and readSampleAt return TrackSample copies from it. Most
 * public methods are synchronized because each read moves that channel.
 */
package com.peltatro.camera.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import androidx.annotation.Nullable;

import com.peltatro.camera.util.MediaUtils;
import com.wemsoftc.video.stream.FbByteArrayValue;
import com.wemsoftc.video.stream.FbFloatValue;
import com.wemsoftc.video.stream.FbIndexEntry;
import com.wemsoftc.video.stream.FbIntegerValue;
import com.wemsoftc.video.stream.FbMediaParam;
import com.wemsoftc.video.stream.FbParamValue;
import com.wemsoftc.video.stream.FbStreamFileHeader;
import com.wemsoftc.video.stream.FbStringValue;
import com.wemsoftc.video.stream.FbTrackInfo;
import com.wemsoftc.video.stream.FbTrackSample;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/*package*/ class StreamFileReader {
    private FileInputStream   dataStream;
    private FileChannel       dataChannel;
    private FileInputStream   indexStream;
    private FileChannel       indexChannel;

    private int selectedTrack = -1;
    /**
     * Keyed by the track number stored in each header entry, not by the entry's place in the
     * header.
     */
    private final HashMap<Integer, MediaFormat> trackFormats = new HashMap<>();
    /**
     * Presentation time in µs to data-file position, kept sorted so seekToTime's scan meets times
     * in ascending order.
     */
    private final TreeMap<Long, Long> indexMap = new TreeMap<>();
    /**
     * Data channel position just after the header chunk, the fall-back seek target.
     */
    private long dataStartPos = 0;

    public interface SeekTrackInterruptListener {
        /**
         * Returning true stops seekTrackToTime at the sample with this time, even before the
         * target time.
         */
        boolean canInterrupt(long presentationTimeUs);
    }

    /**
     * Opening the data file can throw. A missing index file only leaves indexMap empty, so
     * seekToTime falls back to dataStartPos.
     */
    public StreamFileReader(String fileName) throws IOException {
        dataStream = new FileInputStream(fileName);
        dataChannel = dataStream.getChannel();
        loadHeader(dataChannel);

        try {
            indexStream = new FileInputStream(fileName + "_.idx");
            indexChannel = indexStream.getChannel();
            loadIndex(indexChannel);
        } catch (FileNotFoundException fnfe) {
            //Index file not found. But we can proceed without index.
        }

        // The index has its own channel, so the data channel is still just after the header here.
        dataStartPos = dataChannel.position();
    }

    /**
     * Reads chunks forward from filePos, or from the current position when filePos is -1, until
     * one matches. A match is not a codec config chunk, has a track number below the track count,
     * and equals targetTrackId unless that is -1; other chunks are read and skipped. It returns
     * null at end of file, on a short read, on a chunk over 64 MB or on any exception, and leaves
     * the channel wherever reading stopped. With two tracks and target 1, chunks for tracks 0, 2
     * and 1 give the third.
     */
    @Nullable
    private TrackSample readSample(int targetTrackId, long filePos){
        TrackSample result = null;
        try {
            FileChannel fileChannel = dataChannel;
            if (fileChannel == null) return null;

            if (filePos != -1) fileChannel.position(filePos);

            do {
                long chunkStartPos = fileChannel.position();

                if (fileChannel.position() >= fileChannel.size()) return null;

                int chunkSize = readChunkSize(fileChannel);
                // 64 MB upper bound for a single chunk
                if (chunkSize > 67108864) {
                    Log.e("StreamFileReader", String.format("Enormous chunk size %d. Corrupt file",chunkSize));
                    return null;
                }

                ByteBuffer bb = ByteBuffer.allocateDirect(chunkSize);
                int readed = fileChannel.read(bb);
                // After the payload read this is where the next chunk's size field starts.
                long nextChunkStart = fileChannel.position();

                bb.flip();
                if (readed != chunkSize) return null;

                FbTrackSample fbTrackSample = FbTrackSample.getRootAsFbTrackSample(bb);
                TrackSample sample = new TrackSample(fbTrackSample, chunkStartPos, nextChunkStart);
                // The flag test is equality, so only chunks whose flags are exactly the config
                // flag are skipped.
                if (sample.Flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG &&
                        (sample.Track < trackFormats.size()) &&
                        (targetTrackId == -1 || targetTrackId == sample.Track)) {
                    result = sample;
                }
            } while (result == null);
        } catch (Exception ex) {
            Log.e("StreamFileReader", "Exception steping in a file",ex);
            return null;
        }

        return result;
    }

    /**
     * Big-endian 32-bit read of the next four bytes: 00 00 01 00 gives 256.
     */
    private int readInt(ByteBuffer buffer) {
        return  ((((int)buffer.get() & 0xFF)<<24) +
                ((((int)buffer.get() & 0xFF)<<16)) +
                ((((int)buffer.get() & 0xFF)<<8)) +
                (((int)buffer.get() & 0xFF)<<0));
    }

    /**
     * Returns 0 when fewer than four bytes could be read, which callers treat as the end.
     * Otherwise it returns the big-endian length of the payload that follows.
     */
    private int readChunkSize(FileChannel chan) throws IOException{
        int result = 0;
        ByteBuffer sizeBuffer = ByteBuffer.allocateDirect(4);

        int bytesRead = chan.read(sizeBuffer);
        if (bytesRead < 4) return 0;

        sizeBuffer.flip();

        try {
            result = readInt(sizeBuffer);
        } catch (Exception ex) {
            Log.e("StreamFileReader", "Failed to read chunk size");
        }
        return  result;
    }

    /**
     * Each index chunk is one FbIndexEntry. A later entry with the same time overwrites the
     * earlier one. Reading stops at the first empty or incomplete chunk or failed read, and entries
     * read so far are kept.
     */
    private void loadIndex(FileChannel chan) {
        FbIndexEntry indexEntry = null;
        int chunkSize = 0;

        try {
            do {
                chunkSize = readChunkSize(chan);
                // A size of 0, also returned at end of file, ends loading normally.
                if (chunkSize <= 0) break;

                ByteBuffer fbBuffer = ByteBuffer.allocateDirect(chunkSize);
                int bytesRead = chan.read(fbBuffer);
                fbBuffer.flip();
                if (bytesRead < chunkSize) return;

                indexEntry = FbIndexEntry.getRootAsFbIndexEntry(fbBuffer);
                if (null == indexEntry) return;

                indexMap.put(indexEntry.presentationTimeUs(), indexEntry.filePos());
            } while (chunkSize > 0);
        } catch (IOException ioe) {
            //do nothing now
        }
    }

    /**
     * Reads the first data-file chunk as the header and fills trackFormats with one MediaFormat
     * per track entry.
     */
    private synchronized void loadHeader(FileChannel fileChannel) throws IOException{
        int chunkSize = 0;
        int readed = 0;
        FbStreamFileHeader header = null;

        chunkSize = readChunkSize(fileChannel);
        ByteBuffer fbBuffer = ByteBuffer.allocateDirect(chunkSize);
        readed = fileChannel.read(fbBuffer);
        fbBuffer.flip();

        // Nothing read leaves trackFormats empty, with no error.
        if (readed <= 0) return;

        header = FbStreamFileHeader.getRootAsFbStreamFileHeader(fbBuffer);

        int tracksCount = header.tracksLength();
        for(int trackIdx = 0; trackIdx < tracksCount; trackIdx++) {
            FbTrackInfo trackInfo = header.tracks(trackIdx);
            MediaFormat format = new MediaFormat();

            // Trick to access the internal format values map
            Map<String, Object> formatMap = null;
            try {
                // Any failure here prints the stack trace and leaves formatMap null, and loading
                // goes on.
                Method getMap = format.getClass().getDeclaredMethod("getMap");
                getMap.setAccessible(true);
                formatMap = (Map<String, Object>) getMap.invoke(format);
            } catch (NoSuchMethodException nsme) {
                nsme.printStackTrace();
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
            } catch (InvocationTargetException ite) {
                ite.printStackTrace();
            }
            //--

            int paramCount = trackInfo.mediaParamsLength();
            for(int paramIdx = 0; paramIdx < paramCount; paramIdx++) {
                FbMediaParam param = null;
                // A param that cannot be read is skipped, as is one with no key.
                try {
                    param = trackInfo.mediaParams(paramIdx);
                } catch(Exception e) {
                    continue;
                }

                if (null == param) continue;
                String key = param.key();
                if (key == null) continue;

                Object paramValObj = null;

                // value types: 1 - string, 2 - integer, 4 - float, 3 - byte array
                if (param.valueType() == FbParamValue.FbStringValue) {
                    FbStringValue str = (FbStringValue) param.value(new FbStringValue());
                    paramValObj = str.value();
                } else if (param.valueType() == FbParamValue.FbIntegerValue) {
                    FbIntegerValue intVal = (FbIntegerValue) param.value(new FbIntegerValue());
                    paramValObj = Integer.valueOf(intVal.value());
                } else if (param.valueType() == FbParamValue.FbFloatValue) {
                    FbFloatValue floatVal = (FbFloatValue) param.value(new FbFloatValue());
                    paramValObj = Float.valueOf(floatVal.value());
                } else if (param.valueType() == FbParamValue.FbByteArrayValue) {
                    FbByteArrayValue baVal = (FbByteArrayValue) param.value(new FbByteArrayValue());
                    ByteBuffer vBuf = baVal.valueAsByteBuffer();
                    // The value is copied into its own direct buffer and flipped, so the format
                    // holds readable bytes from 0 to the value length.
                    ByteBuffer arrayBuf = ByteBuffer.allocateDirect(baVal.valueLength());
                    arrayBuf.put(vBuf);
                    arrayBuf.flip();
                    paramValObj = arrayBuf;
                }

                // A param of any other value type stops the rest of this track's params, but the
                // track is still stored with those read so far.
                if (paramValObj == null) break;

                // Without access to the map, the public setters store the same values.
                if (formatMap != null) {
                    formatMap.put(key, paramValObj);
                } else {
                    MediaUtils.setValue(format, key, paramValObj);
                }
            }
            int trackId = trackInfo.track();
            trackFormats.put(trackId, format);
        }
    }

    /**
     * Closes both streams, and their channels with them; the fields keep their references.
     */
    public synchronized void release() {
        Log.d("StreamFileReader", "release >>");

        if(null != dataStream) {
            try {
                dataStream.close();
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if(null != indexStream) {
            try {
                indexStream.close();
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }

        Log.d("StreamFileReader", "release <<");
    }

    /**
     * Moves the data channel to the position of the first index entry whose time is at or after
     * timeUs, and returns that position. With no index, or no entry that late, it moves to
     * dataStartPos. Index 0→100, 2000000→5000, 4000000→9000 with timeUs 2500000 gives 9000. On an
     * IOException the chosen position is still returned.
     */
    public synchronized long seekToTime(long timeUs) {
        long playPos = dataStartPos;
        try {
            if (indexMap.size() > 0) {
                long startLookupPos = dataStartPos;

                for(Long timeKey : indexMap.keySet()) {
                    if (timeKey >= timeUs) {
                        if (indexMap.get(timeKey) == null)
                            startLookupPos = dataStartPos;
                        else
                            startLookupPos = indexMap.get(timeKey);
                        break;
                    }
                }

                playPos = startLookupPos;
            }
            dataChannel.position(playPos);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return  playPos;
    }

    /**
     * Walks samples of trackIndex forward from filePos. It returns the start of the first one
     * whose time is at or after timeUs, or at which the listener asks to stop, so readSampleAt
     * there returns that sample. filePos comes back unchanged when the end of data or a read error
     * comes first. Samples at 0, 33333 and 66666 µs with timeUs 50000 give the start of the 66666
     * µs chunk.
     */
    public synchronized long seekTrackToTime(long filePos, int trackIndex, long timeUs,
                                             SeekTrackInterruptListener interruptCallback) {
        long outPos = filePos;
        TrackSample sample;

        do {
            sample = readSample(trackIndex, outPos);
            if (sample == null) return filePos;
            if (interruptCallback != null &&
                    interruptCallback.canInterrupt(sample.PresentationTimeUs) ) {
                outPos = sample.StartPosInFile; // interrupted
                break;
            }
            if (sample.PresentationTimeUs >= timeUs) {
                outPos = sample.StartPosInFile; // reached the requested time
                break;
            }
            outPos = sample.NextChunkPosInFile; // continue with the next chunk
        } while (sample != null);

        return outPos;
    }

    public synchronized void startReading() {
        Log.d("StreamFileReader", "start >>");
        Log.d("StreamFileReader", "start <<");
    }

    /**
     * Next sample of any known track from the current channel position. I/O failures come back as
     * null, not as an exception.
     */
    public synchronized TrackSample readNextSample() throws IOException {
        return readSample(-1, -1);
    }

    public synchronized TrackSample readSampleAt(int trackId, long file_pos) throws IOException {
        return readSample(trackId, file_pos);
    }

    /**
     * Looks up by track number as returned by getTrackIds, and gives null for an unknown number.
     */
    public MediaFormat getTrackFormat(int idx) {
        return trackFormats.get(idx);
    }

    public synchronized int getTrackCount() {
        return trackFormats.size();
    }

    /**
     * Returns the map's live key set, not a copy.
     */
    public synchronized Set<Integer> getTrackIds() {
        return trackFormats.keySet();
    }

    //------------------------------------------------------------------------------

    public class TrackSample {
        public long         Offset;
        public int          Size;
        public long         PresentationTimeUs;
        public byte         Track;
        public long         Flags;
        public ByteBuffer   Data;

        public long         StartPosInFile;
        public long         NextChunkPosInFile;

        /**
         * Appends all of Data at byteBuf's position, then flips byteBuf and returns its limit,
         * which for a cleared byteBuf is the sample size. The copy advances Data's position, so a
         * second call appends nothing.
         */
        public synchronized int readSampleData(ByteBuffer byteBuf, int offset) {
            byteBuf.put(Data);
            byteBuf.flip();
            return byteBuf.limit();
        }

        public synchronized int getSampleFlags() {
            return (int)Flags;
        }

        public synchronized int getSampleSize() { return Size; }

        public synchronized long getSampleTime() { return PresentationTimeUs; }

        public synchronized int getSampleTrackId() { return Track; }

        public TrackSample(FbTrackSample fbsample, long startPos, long nextChunkPos) {
            // The track number is narrowed to a byte, so values above 127 become negative.
            Track = (byte)fbsample.track();
            Flags = fbsample.flags();
            Offset = fbsample.offset();
            Size = fbsample.size();
            PresentationTimeUs = fbsample.presentationTimeUs();
            // Sized from the stored size field. With no data vector in the chunk it stays as Size
            // zero bytes, readable from 0.
            Data = ByteBuffer.allocateDirect(Size);
            ByteBuffer vBuf = fbsample.dataAsByteBuffer();
            if (vBuf != null) {
                Data.put(vBuf);
                Data.flip();
            }
            StartPosInFile = startPos;
            NextChunkPosInFile = nextChunkPos;
        }
    }
}
