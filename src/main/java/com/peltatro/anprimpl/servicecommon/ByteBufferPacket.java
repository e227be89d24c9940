/*
 * Holds a byte payload in an Android MemoryFile so that it can be sent across processes as a
 * Parcelable carrying a file descriptor. The sender fills it with setData, which grows the memory
 * file when needed and hands the bytes to native code. writeToParcel then emits a version, the
 * capacity, the size and, when there is data, the descriptor. The receiver rebuilds the object
 * through CREATOR and reads the bytes out with copyDataTo. Copies go through native methods from
 * anprcommon_jni, and release or finalize closes the memory file and any received descriptor.
 */
package com.peltatro.anprimpl.servicecommon;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class ByteBufferPacket implements Parcelable {

	/**
	 * Bytes allocated in the memory file; it only grows through allocateBuffer, so after setData
	 * of 100 bytes and then 40 bytes the capacity stays 100.
	 */
	private int bufferCapacity = 0;
	/**
	 * Bytes of valid data, set from the length of the last input to setData; it can be below
	 * bufferCapacity, and a value of 0 means no descriptor is written or read.
	 */
	private int bufferSize = 0;
	private MemoryFile memoryFile = null;
	private FileDescriptor fileDescriptor = null;
	private String bufferName;

	private ParcelFileDescriptor parcelDescriptor = null; //we need a reference so that it is deleted on close

	/**
	 * Return codes of this class; copyDataTo() treats any nonzero native result as a failure.
	 */
	public static final int SUCCESS = 0;
	public static final int GENERIC_ERROR = -1;
	public static final int INVALID_PARAMETER = -2;
	public static final int ERROR_TIMEOUT = -3;

	private native int nativeWriteTo(ByteBuffer buff, int buffSize);
	private native int nativeReadFrom(ByteBuffer buff);
	private native int nativeReadFromByteArray(byte [] buff);

	static {
		// Runs when the class is initialised, so the native methods are bound before any instance
		// can call them.
		System.loadLibrary("anprcommon_jni");
	}

	/**
	 * Android's Parcel unmarshalling looks up this static field by name; createFromParcel
	 * delegates to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<ByteBufferPacket> CREATOR = new Creator<ByteBufferPacket>() {

		@Override
		public ByteBufferPacket[] newArray(int size) {
			return new ByteBufferPacket[size];
		}

		@Override
		public ByteBufferPacket createFromParcel(Parcel source) {
			return new ByteBufferPacket(source);
		}
	};

	//======================================================
	// readFromParcel
	//======================================================
	private void readFromParcel(Parcel source){
		// Reads must follow the order of writeToParcel; a version below VERSION leaves capacity
		// and size at 0 and reads no descriptor.
		int version = source.readInt(); //just for versioning
		if(version >= VERSION){
			this.bufferCapacity = source.readInt();
			this.bufferSize = source.readInt();
			// The descriptor is present only when the writer had a positive size, matching the
			// condition in writeToParcel.
			if(this.bufferSize > 0){
				// Kept in a field so that release can close it later.
				parcelDescriptor = source.readFileDescriptor();
				if(parcelDescriptor != null)
					this.fileDescriptor = parcelDescriptor.getFileDescriptor();
			}
		}
	}

	//======================================================
	// copyDataTo
	//======================================================
	public synchronized int copyDataTo(ByteBuffer directBuffer){
		// Only a direct buffer large enough for the current data is accepted; for example, with
		// bufferSize 100 a direct buffer of capacity 64 returns INVALID_PARAMETER without a native
		// call.
		if(directBuffer == null || !directBuffer.isDirect() || bufferSize <= 0 || directBuffer.capacity() < bufferSize)
			return INVALID_PARAMETER;
		return nativeWriteTo(directBuffer,bufferSize);
	}

	//======================================================
	// allocateBuffer
	//======================================================
	private void allocateBuffer(int bufferCapacity){
		// Frees any earlier memory file or received descriptor and zeroes size and capacity, so
		// the caller must set bufferSize again afterwards.
		release();

		try {
			this.bufferCapacity = bufferCapacity;
			this.memoryFile = new MemoryFile(this.bufferName, this.bufferCapacity);
			try {
				// The descriptor is fetched by reflection; if the lookup or the call fails, the
				// error is only logged and fileDescriptor stays null while memoryFile and
				// bufferCapacity remain set.
				Method method = this.memoryFile.getClass().getMethod("getFileDescriptor");
				if (method != null) {
					this.fileDescriptor = (FileDescriptor) method.invoke(this.memoryFile);
				}
			} catch (NoSuchMethodException e){
				Log.e("ByteBufferPacket", "NoSuchMethodException when setting buffer capacity", e);
			} catch (IllegalAccessException e) {
				Log.e("ByteBufferPacket", "IllegalAccessException when setting buffer capacity", e);
			} catch (IllegalArgumentException e) {
				Log.e("ByteBufferPacket", "IllegalArgumentException when setting buffer capacity", e);
			} catch (InvocationTargetException e) {
				Log.e("ByteBufferPacket", "InvocationTargetException when setting buffer capacity", e);
			}
		} catch (IOException e) {
			// If the memory file cannot be created, capacity drops back to 0, so the next setData
			// will try to allocate again.
			Log.e("ByteBufferPacket", "IOException when setting buffer capacity", e);
			this.memoryFile = null;
			this.bufferCapacity = 0;
		}
	}

	//======================================================
	// release
	//======================================================
	public synchronized void release() {
		if(this.memoryFile != null){
			this.memoryFile.close();
		}
		if(this.parcelDescriptor != null){
			try {
				this.parcelDescriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.fileDescriptor = null;
		this.memoryFile = null;
		this.bufferCapacity = 0;
		this.bufferSize = 0;
	}

	//======================================================
	// copyDataTo
	//======================================================
	public synchronized ByteBuffer copyDataTo() {
		// The result is sized to exactly bufferSize; with a size of 0 an empty buffer is returned
		// without any native call.
		ByteBuffer data = ByteBuffer.allocateDirect(bufferSize);
		if(data == null || !data.isDirect())
			return data;
		if(bufferSize <= 0)
			return data;
		// A nonzero native result clears the returned buffer's position and limit; a fresh buffer
		// has no mark to reset to.
		if(nativeWriteTo(data,bufferSize) != 0){
			data.clear();
		}
		return data;
	}

	//======================================================
	// setData
	//======================================================
	public synchronized int setData(ByteBuffer byteBuffer) {
		// Capacity, not position or limit, sets the payload size: a direct buffer of capacity 50
		// in a packet of capacity 100 reuses the file and sets bufferSize to 50. A buffer of
		// capacity 0 ends at GENERIC_ERROR, and a non-direct or null buffer returns
		// INVALID_PARAMETER.
		if(byteBuffer != null && byteBuffer.isDirect()){
			if(byteBuffer.capacity() > this.bufferCapacity)
				allocateBuffer(byteBuffer.capacity());

			this.bufferSize = byteBuffer.capacity();
			if(this.bufferSize > 0){
				return nativeReadFrom(byteBuffer);
			}
		} else
			return INVALID_PARAMETER;
		return GENERIC_ERROR;
	}

	//======================================================
	// setData
	//======================================================
	public synchronized int setData(byte[] byteBuffer) {
		if(byteBuffer == null)
			return INVALID_PARAMETER;

		// The array variant follows the same rules: it grows only when the length exceeds
		// capacity, and an empty array sets the size to 0 and returns GENERIC_ERROR.
		if(byteBuffer.length > this.bufferCapacity)
			allocateBuffer(byteBuffer.length);

		this.bufferSize = byteBuffer.length;
		if(this.bufferSize > 0){
			return nativeReadFromByteArray(byteBuffer);
		}
		return GENERIC_ERROR;
	}

	//======================================================
	// describeContents
	//======================================================
	@Override
	public int describeContents() {
		return 0;
	}

	//======================================================
	// ByteBufferPacket
	//======================================================
	public ByteBufferPacket(){
		// The nanoTime suffix gives each sender-side packet its own memory file name.
		this.bufferName = String.format("FrameBufferPacket_%d", System.nanoTime());
		this.memoryFile = null;
		this.bufferCapacity = 0;
		this.bufferSize = 0;
		this.fileDescriptor = null;
	}

	//======================================================
	// ByteBufferPacket
	//======================================================
	private ByteBufferPacket(Parcel source){
		readFromParcel(source);
	}

	/**
	 * Written first by writeToParcel and used on read as the minimum version that is accepted.
	 */
	public static final int VERSION = 1 ;

	//======================================================
	// writeToParcel
	//======================================================
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here defines the wire layout that readFromParcel reads back.
		dest.writeInt(VERSION);
		dest.writeInt(this.bufferCapacity);
		dest.writeInt(this.bufferSize);
		if(this.bufferSize > 0)
			dest.writeFileDescriptor(this.fileDescriptor);
	}

	//======================================================
	// finalize
	//======================================================
	@Override
	public void finalize(){
		// Lets garbage collection close the shared memory and the descriptor if release was never
		// called.
		release();
	}

	//======================================================
	// getBufferCapacity
	//======================================================
	public int getBufferCapacity(){
		return bufferCapacity;
	}

	public int getBufferSize(){
		return bufferSize;
	}

}
