package com.peltatro.camera.capture;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import com.peltatro.camera.capture.exif.SdExifInterface;
import com.peltatro.camera.capture.exif.SdExifOutputStream;
import com.peltatro.camera.util.DebugUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Holds one captured frame as a direct ByteBuffer plus orientation, field-of-view and Exif
 * metadata.
 */
public class HighResImage {
	private ByteBuffer mImageData;
	private int mImageFormat = 0;
	private int mImageDataStride = 0;
	// Additional metadata about the image
	private SdExifInterface mExiffInt = new SdExifInterface();
	private float mYaw, mPitch;
	private int mImgWidth, mImgHeight;
	private float mFocalLenght, mHFOVTanBy2, mVFOVTanBy2;

	public HighResImage() {
	};

	/**
	 * Create instance of HighResImage on top of passed instance of Image.
	 * 
	 * @param image
	 *            instance of Image
	 */
	@TargetApi(21)
	public HighResImage(Image image) {
		if (image != null) {
			Image.Plane[] imagePlanes = image.getPlanes();
			if (imagePlanes != null && imagePlanes[0].getBuffer() != null
					&& imagePlanes[0].getBuffer().capacity() != 0) {
				ByteBuffer imageData = imagePlanes[0].getBuffer();
				mImageDataStride = imagePlanes[0].getRowStride();
				// A separate direct buffer is copied so the data survives after the source Image
				// is closed.
				mImageData = ByteBuffer.allocateDirect(imageData.capacity());
				mImageData.put(imageData);
				// Flip leaves position 0 and limit at the copied length, ready for Exif reading
				// and saving.
				mImageData.flip();
				mImageFormat = image.getFormat();

				if (mImageFormat == ImageFormat.JPEG) {
					try {
						// Load Exif attributes associated with image (if any)
						mExiffInt.readExif(mImageData);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Width and height are taken from the Image even when its buffer was empty and no data
			// was copied.
			mImgWidth = image.getWidth();
			mImgHeight = image.getHeight();
		}
	}

	public HighResImage(Bitmap bmp) {
		if (bmp == null)
			return;

		if (bmp.isRecycled()) {
			return;
		}

		// Compressing a copy leaves the caller's bitmap untouched; the copy is recycled in
		// finally, unless createBitmap handed back the caller's own immutable bitmap.
		Bitmap bmpCopy = null;
		ByteArrayOutputStream jpegData = null;
		try {
			jpegData = new ByteArrayOutputStream();
			bmpCopy = Bitmap.createBitmap(bmp);
			// Quality 10 of 100 gives a small, heavily compressed JPEG.
			bmpCopy.compress(Bitmap.CompressFormat.JPEG, 10, jpegData);

			mImageData = ByteBuffer.allocateDirect(jpegData.size());
			if (mImageData != null) {
				// The buffer is not flipped, so its position stays at the end; saveToFileDirect
				// resets position before writing.
				mImageData.put(jpegData.toByteArray());

				mImgWidth = bmp.getWidth();
				mImgHeight = bmp.getHeight();
				mImageFormat = ImageFormat.JPEG;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (jpegData != null) {
				try {
					jpegData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bmpCopy != null && bmpCopy != bmp) {
				try {
					bmpCopy.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Format stays 0, so saveAsJpeg returns true without writing this data. A null array throws.
	 */
	public HighResImage(byte[] data) {
		mImageData = ByteBuffer.allocateDirect(data.length);
		mImageData.put(data);
	}

	/***
	 * Returns capacity of allocated image buffer memory
	 */
	public int getCapacity() {
		// Throws NullPointerException when no image data was loaded.
		return mImageData.capacity();
	}

	/***
	 * Returns EXIFF interface used for recording all the exif attributes for
	 * the current frame
	 */
	public SdExifInterface getExiffInterface() {
		return mExiffInt;
	}

	/***
	 * Returns focal lenght of image
	 */
	public float getFocalLenght() {
		return mFocalLenght;
	}

	/***
	 * Get tangent of half of the horizontal field of view
	 * 
	 * @return the tangent of half of the horizontal field of view (i.e. closer
	 *         to 0, the narrower the angle)
	 */
	public float getHFOV() {
		return mHFOVTanBy2;
	}

	/***
	 * Returns image height in pixels.
	 */
	public int getHeight() {
		return mImgHeight;
	}

	/***
	 * Returns image format.
	 */
	public int getImageFormat() {
		return mImageFormat;
	}

	/***
	 * Returns device pitch
	 */
	public float getPitch() {
		return mPitch;
	}

	/**
	 * Gets the stride. It's the row stride in bytes of the associated image
	 * plane.
	 * 
	 * @return 0, if the stride is unknown. Otherwise, it returns a positive
	 *         integer.
	 */
	public int getStride() {
		return mImageDataStride;
	}

	/**
	 * Returns preview thumbnail.
	 */
	public Bitmap getThumbnail() {
		return mExiffInt.getThumbnailBitmap();
	}

	/***
	 * Get tangent of half of the vertical field of view
	 * 
	 * @return the tangent of half of the vertical field of view (i.e. closer to
	 *         0, the narrower the angle)
	 */
	public float getVFOV() {
		return mVFOVTanBy2;
	}

	/***
	 * Returns image width in pixels.
	 */
	public int getWidth() {
		return mImgWidth;
	}

	/***
	 * Returns device yaw.
	 */
	public float getYaw() {
		return mYaw;
	}

	/***
	 * Load image data from JPEG file on FS.
	 * 
	 * @param JpegFile
	 *            JPEG file handle.
	 * @return True if a file was given. False if the file is null
	 */
	public boolean loadFromJpeg(File JpegFile) {
		if (JpegFile == null)
			return false;
		FileChannel chan = null;
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(JpegFile);
			chan = stream.getChannel();
			chan.position(0);
			// The cast to int limits files to about 2 GB; chan.size() is the full file length.
			mImageData = ByteBuffer.allocateDirect((int) chan.size());
			chan.read(mImageData);
			mImageData.flip();
			chan.close();
			stream.close();
			mImageFormat = ImageFormat.JPEG;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs even if reading failed, in which case mImageData may be null or left from a
		// previous load.
		try {
			// Load Exif attributes associated with image (if any)
			mExiffInt.readExif(mImageData);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Check if width/height can be retrieved from exiff attributes
		if (mImgWidth == 0) {
			// Retrive from exiff tags
			Integer value = mExiffInt
					.getTagIntValue(SdExifInterface.TAG_IMAGE_WIDTH);
			if (value != null)
				mImgWidth = value.intValue();
		}
		// Check if width/height can be retrieved from exiff attributes
		if (mImgHeight == 0) {
			// Retrive from exiff tags
			Integer value = mExiffInt
					.getTagIntValue(SdExifInterface.TAG_IMAGE_LENGTH);
			if (value != null)
				mImgHeight = value.intValue();
		}
		// Returns true whenever a file was given, even if reading it failed.
		return true;
	}

	/***
	 * Save the image buffer data as JPEG file.
	 * 
	 * @param JpegFilePath
	 *            full path and filename of output JPEG file.
	 * @return True on success or if the image is not JPEG. False if the image
	 *         data is invalid or writing fails
	 */
	public boolean saveAsJpeg(String JpegFilePath) {
		// Verify that image data is valid
		if (mImageData == null) {
			DebugUtil.logE("Invalid image data");
			return false;
		}

		// Non-JPEG formats are not written and still report success.
		switch (mImageFormat) {
		case ImageFormat.JPEG:
			return saveToFileDirect(JpegFilePath);
		}
		return true;
	}

	private boolean saveToFileDirect(String fileName) {
		boolean ret = true;
		SdExifOutputStream stream = null;
		try {
			// Direct save as JPEG
			// Get EXIFF Stream on top of a data file
			stream = mExiffInt.getExifWriterStream(fileName);
			// Write data into file
			mImageData.position(0);
			stream.write(mImageData);
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// If the Exif writer cannot open the file, the raw bytes are saved without Exif
			// instead.
			ret = saveToFileDirectNoExiff(fileName);
		} catch (IOException e) {
			ret = false;
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					// Close file after writing
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	private boolean saveToFileDirectNoExiff(String fileName) {
		boolean ret = true;
		FileChannel chan = null;
		try {
			// Direct save as JPEG (without EXIF interface)
			FileOutputStream stream = new FileOutputStream(fileName, false);
			// Get file channel
			chan = stream.getChannel();
			// Write data into file
			mImageData.position(0);
			chan.write(mImageData);
			chan.close();
			stream.close();
		} catch (FileNotFoundException e) {
			ret = false;
			e.printStackTrace();
		} catch (IOException e) {
			ret = false;
			e.printStackTrace();
		} finally {
			if (chan != null) {
				try {
					// Close file after writing
					chan.close();
				} catch (IOException e) {
					ret = false;
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Allows users to directly set jpeg data
	 */
	public void setJpegData(byte[] jpegData) {
		mImageData = ByteBuffer.allocateDirect(jpegData.length);
		// Position is left at the end, not flipped, before readExif receives the buffer.
		mImageData.put(jpegData);
		mImageFormat = ImageFormat.JPEG;
		try {
			// Load Exif attributes associated with image (if any)
			mExiffInt.readExif(mImageData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/***
	 * Set focal lenght of image
	 * 
	 * @param focalLenght
	 *            focal lenght
	 */
	public void setFocalLenght(float focalLenght) {
		mFocalLenght = focalLenght;
	}

	/***
	 * Set tangent (tan()of half of horizontal field of view
	 * 
	 * @param HFOVtanby2
	 *            tangent of half horizontal field of view.
	 */
	public void setHFOVTanBy2(float HFOVtanby2) {
		mHFOVTanBy2 = HFOVtanby2;
	}

	/***
	 * Set device pitch angle
	 * 
	 * @param pitch
	 *            device pitch
	 */
	public void setPitch(float pitch) {
		mPitch = pitch;
	}

	/***
	 * Set tangent (tan()of half of vertical field of view
	 * 
	 * @param VFOVtanby2
	 *            tangent of half vertical field of view.
	 */
	public void setVFOVTanBy2(float VFOVtanby2) {
		mVFOVTanBy2 = VFOVtanby2;
	}

	/***
	 * Set device yaw angle
	 * 
	 * @param yaw
	 *            device yaw
	 */
	public void setYaw(float yaw) {
		mYaw = yaw;
	}

	/**
	 * Updates this object with a new image data
	 * 
	 * @param image
	 *            The new image data
	 */
	@TargetApi(21)
	public void updateImage(Image image) {
		if (image != null) {
			Image.Plane[] imagePlanes = image.getPlanes();
			if (imagePlanes != null && imagePlanes[0].getBuffer() != null
					&& imagePlanes[0].getBuffer().capacity() != 0) {
				ByteBuffer imageData = imagePlanes[0].getBuffer();
				// Reuses the existing buffer; it must already be at least as large as the source
				// or put throws BufferOverflowException. The cache checks this before calling.
				mImageData.clear();
				mImageData.put(imageData);
				mImageData.flip();

				// Format is not updated from the new image; the cache only reuses instances whose
				// format already matches.
				if (mImageFormat == ImageFormat.JPEG) {
					try {
						// Load Exif attributes associated with image (if any)
						mExiffInt.readExif(mImageData);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
