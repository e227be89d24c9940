/*
 * Writes encoded media into a data file as length-prefixed FlatBuffers records, and writes
 * positions of video key frames into a companion index file at path + "_.idx". Tracks are
 * registered with addTrack. start then writes one header record that describes every registered
 * track and its format parameters, and writeSample appends one record per sample. When a sample
 * belongs to the video track and its flags equal exactly the key-frame flag, writeSample also adds
 * an index entry holding the presentation time and the data-file position where that sample's
 * record begins. Every record goes through writeBuffer, which puts a 4-byte big-endian length in
 * front of it, and release closes both streams.
 */
package com.peltatro.camera.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.google.flatbuffers.FlatBufferBuilder;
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

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class StreamFileWriter {

    /**
     * Starts at -1 so that the pre-increment in addTrack hands out 0 first, then 1, 2 and so on.
     */
    private int lastTrackId = -1;
    /**
     * Keyed by track id and read once by start to build the header; HashMap iteration order
     * decides the order of tracks in the header, which need not follow the ids.
     */
    private HashMap<Integer, MediaFormat> trackFormats = new HashMap<>();
    /**
     * Set to the first track added with isVideo true; while it stays -1, no index entries are ever
     * written.
     */
    private int videoTrackId = -1;
    /**
     * Every sample record is built starting in this 1024-byte direct buffer, reused from one
     * sample to the next.
     */
    private final ByteBuffer headerBuffer = ByteBuffer.allocateDirect(1024);
    private final ByteBuffer indexBuffer = ByteBuffer.allocateDirect(256);
    private long dataOffset = 0L;
    private long indexOffset = 0L;
    private FileChannel dataChannel;
    private FileOutputStream dataStream;
    private FileChannel indexChannel;
    private FileOutputStream indexStream;

    /**
     * Opens the data file at path and the index file at path + "_.idx"; both streams are opened
     * without append, so existing files are truncated.
     */
    public StreamFileWriter(String path) throws FileNotFoundException {
        dataStream = new FileOutputStream(path);
        dataChannel = dataStream.getChannel();
        indexStream = new FileOutputStream(path + "_.idx");
        indexChannel = indexStream.getChannel();
    }

    /**
     * Turns one track's MediaFormat into an FbTrackInfo holding a vector of key/value parameters.
     * The value type is picked from the runtime class: String, Integer, Float, byte[] or
     * ByteBuffer. Any other class, such as Long, is logged and left out. Every key and value
     * object is created in the builder before createFbMediaParam, because FlatBuffers cannot build
     * strings or vectors while a table is being built.
     */
    @SuppressWarnings("unchecked")
    private int buildTrackInfo(FlatBufferBuilder builder, int trackId, MediaFormat format){
        Map<String, Object> params = null;
        try {
            // Reads the format's internal key map by reflection; if that fails, the keys and
            // values are read through the public API below.
            Method method = format.getClass().getDeclaredMethod("getMap");
            method.setAccessible(true);
            params = (Map<String, Object>)method.invoke(format);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Falls back to the public-API reader when reflection failed or returned no map.
        if (params == null) params = MediaUtils.getValues(format);
        // Sized for every key; slots for values that are left out remain unused and are cut off
        // before the vector is built.
        int[] paramArr = new int[params.size()];
        int paramArrIndex = 0;
        for (String key : params.keySet()){
            int currentKey = builder.createString(key);
            int currentValue = -1;
            // value type tags: 0 none, 1 string, 2 integer, 3 byte array, 4 float
            int valueType = FbParamValue.NONE;
            if (params.get(key) instanceof String){
                currentValue = FbStringValue.createFbStringValue(builder, builder.createString((CharSequence) params.get(key)));
                valueType = FbParamValue.FbStringValue;
            }else if (params.get(key) instanceof Integer){
                currentValue = FbIntegerValue.createFbIntegerValue(builder, (Integer)params.get(key));
                valueType = FbParamValue.FbIntegerValue;
            }else if (params.get(key) instanceof Float){
                currentValue = FbFloatValue.createFbFloatValue(builder, (Float)params.get(key));
                valueType = FbParamValue.FbFloatValue;
            }else if (params.get(key) instanceof byte[]){
                currentValue = FbByteArrayValue.createFbByteArrayValue(
                        builder, FbByteArrayValue.createValueVector(builder, (byte[])params.get(key)));
                valueType = FbParamValue.FbByteArrayValue;
            }else if (params.get(key) instanceof ByteBuffer){
                currentValue = FbByteArrayValue.createFbByteArrayValue(
                        builder, FbByteArrayValue.createValueVector(builder, (ByteBuffer)params.get(key)));
                valueType = FbParamValue.FbByteArrayValue;
            }
            // currentValue stays -1 only when no type branch matched, because the builder's
            // offsets for created objects are non-negative.
            if (currentValue >= 0){
                paramArr[paramArrIndex] = FbMediaParam.createFbMediaParam(builder,
                        currentKey, (byte)valueType, currentValue);
                paramArrIndex++;
            }else{
                Log.w("StreamFileWriter", String.format("Cannot write parameter: %s {%s}", key, params.get(key).getClass()));
            }
        }
        // Only the slots filled above are passed on; skipped values leave none.
        return FbTrackInfo.createFbTrackInfo(builder, trackId,
                FbTrackInfo.createMediaParamsVector(builder, Arrays.copyOf(paramArr, paramArrIndex)));
    }

    /**
     * Encodes length as 4 big-endian bytes; for example, 300 (0x12C) becomes 00 00 01 2C.
     */
    private ByteBuffer encodeLength(int length){
        ByteBuffer result = ByteBuffer.allocate(4);
        result.put((byte) (0xFF & (length >>> 24)));
        result.put((byte) (0xFF & (length >>> 16)));
        result.put((byte) (0xFF & (length >>> 8)));
        result.put((byte) (0xFF & (length >>> 0)));
        // After the four puts the position is 4; moving it back to 0 with the limit still at 4
        // makes a channel write send all four bytes.
        result.position(result.position() - 4);
        return result;
    }

    /**
     * Builds an FbIndexEntry from the timestamp and data-file offset in the reused indexBuffer and
     * writes it as one length-prefixed record.
     */
    private void writeIndexEntry(FileChannel channel, long ts, long offset){
        FlatBufferBuilder builder = new FlatBufferBuilder(indexBuffer);
        int entry = FbIndexEntry.createFbIndexEntry(builder, ts, offset);
        builder.finish(entry);

        ByteBuffer bufferToSave = builder.dataBuffer();
        // FlatBuffers fills its buffer from the end backwards, and offset() is the size of the
        // finished data. For example, capacity 256 and offset 24 give position 232, so exactly
        // those 24 bytes remain to be written.
        bufferToSave.position(bufferToSave.capacity() - builder.offset());

        writeBuffer(channel, bufferToSave);
    }

    /**
     * Writes the byte count between position and limit as a 4-byte prefix, then those bytes, and
     * returns the payload bytes written, prefix not counted.
     */
    private int writeBuffer(FileChannel channel, ByteBuffer buffer){
        int bytesWritten = 0;
        // release sets dataChannel to null; a write to a null channel does nothing and returns 0.
        if (channel == null){
            return bytesWritten;
        }
        try {
            long position = channel.position();
            channel.write(encodeLength(buffer.limit() - buffer.position()));
            position = channel.position();
            bytesWritten = channel.write(buffer);
        } catch (IOException e) {
            // Passed on, so a failed write (a full disk, for example) is reported, not lost.
            throw new RuntimeException(e);
        }
        return bytesWritten;
    }

    /**
     * Records the format under the next id and returns that id. Tracks must be added before start,
     * because start reads trackFormats once when it builds the header.
     */
    public synchronized int addTrack(MediaFormat trackFormat, boolean isVideo){
        Log.d("StreamFileWriter", String.format("Adding Track with id = %d", ++lastTrackId));
        trackFormats.put(lastTrackId, trackFormat);
        if (this.videoTrackId == -1 && isVideo){
            this.videoTrackId = lastTrackId;
        }
        return lastTrackId;
    }

    /**
     * Closing each FileOutputStream also closes its channel. The stream fields are then set to
     * null, so a second call skips them.
     */
    public synchronized void release(){
        Log.d("StreamFileWriter", "release >>");
        if (dataStream != null){
            try {
                dataStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dataStream = null;
            dataChannel = null;
        }
        if (indexStream != null){
            try{
                indexStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            indexStream = null;
        }
        Log.d("StreamFileWriter", "release <<");
    }

    /**
     * Writes the header record that describes all registered tracks. It is the first record in the
     * data file only if it runs before any writeSample, and writeSample does not check this.
     */
    public synchronized void start(){
        Log.d("StreamFileWriter", "start >>");
        FlatBufferBuilder builderStart = new FlatBufferBuilder();
        int ptr = 0;
        // One slot per registered track; the loop fills every slot, because it walks the same map.
        int[] trackInfoArray = new int[trackFormats.size()];
        for (int trackId : trackFormats.keySet()){
            trackInfoArray[ptr++] = buildTrackInfo(builderStart, trackId, trackFormats.get(trackId));
        }
        int tracksVector = FbStreamFileHeader.createTracksVector(builderStart, trackInfoArray);
        // Create a `FbStreamFileHeader`:
        int fileHeader = FbStreamFileHeader.createFbStreamFileHeader(builderStart, tracksVector);
        builderStart.finish(fileHeader);

        ByteBuffer bufferToSave = builderStart.dataBuffer();
        bufferToSave.position(bufferToSave.capacity() - builderStart.offset());

        FbStreamFileHeader loaded = FbStreamFileHeader.getRootAsFbStreamFileHeader(bufferToSave);
        int tracks = loaded.tracksLength();
        // The position is set again to the start of the finished data, so the write covers exactly
        // the header bytes.
        bufferToSave.position(bufferToSave.capacity() - builderStart.offset());
        writeBuffer(dataChannel, bufferToSave);
        Log.d("StreamFileWriter", "start <<");
    }

    /**
     * Appends one sample record with the sample bytes and the BufferInfo fields. The track id is
     * cast to byte, so an id of 128 is stored as -128.
     */
    public synchronized void writeSample(int trackId, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo){
        FlatBufferBuilder builder = new FlatBufferBuilder(headerBuffer);
        // The sample bytes go into a vector before the table is started, because FlatBuffers
        // cannot build vectors inside a table.
        int data = FbTrackSample.createDataVector(builder, byteBuf);
        int trackSample = FbTrackSample.createFbTrackSample(builder, (byte) trackId, bufferInfo.flags, bufferInfo.offset, bufferInfo.presentationTimeUs, bufferInfo.size, data);
        builder.finish(trackSample);

        ByteBuffer bufferToSave = builder.dataBuffer();
        bufferToSave.position(bufferToSave.capacity() - builder.offset());
        // The position is read before the write, so an index entry points at the record's length
        // prefix; if the read fails, the offset stays 0.
        long fileOffset = 0;
        try {
            fileOffset = dataChannel.position();
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeBuffer(dataChannel, bufferToSave);
        // Flags are compared with ==, so a key frame that carries any other flag as well
        // (KEY_FRAME | END_OF_STREAM, for example) gets no index entry.
        if (trackId == this.videoTrackId && bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME){
            writeIndexEntry(indexChannel, bufferInfo.presentationTimeUs, fileOffset);
        }
    }

}
