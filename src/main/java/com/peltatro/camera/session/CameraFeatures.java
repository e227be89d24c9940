/*
 * Gathers one camera's capabilities into lists and numbers: preview, JPEG and thumbnail sizes,
 * flash, focus, ISO and scene modes, preview frame-rate ranges, focal length, sensor size and the
 * half-angle tangents of the field of view. The legacy constructor parses the flattened
 * `Camera.Parameters` string one "key=value" pair at a time. The camera2 constructor reads
 * `CameraCharacteristics` keys instead. The two paths fill different subsets of the fields;
 * anything a path does not touch keeps its default of 0, false or an empty list. Getters expose
 * the results without further computation.
 */
package com.peltatro.camera.session;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import com.peltatro.camera.util.ArrayStringSplitter;
import com.peltatro.camera.util.CamSize;
import com.peltatro.camera.util.DebugUtil;
import com.peltatro.camera.util.IntRange;

import java.util.ArrayList;

public class CameraFeatures {
	//preview sizes
	private ArrayList<CamSize> previewSizes = new ArrayList<>();
	//picture sizes for jpeg
	private ArrayList<CamSize> jpegSizes = new ArrayList<>();
	//thumbnail sizes for jpeg
	private ArrayList<CamSize> jpegThumbSizes = new ArrayList<>();
	/**
	 * Flash modes as legacy `Camera.Parameters` strings. The camera2 path builds them by mapping
	 * each auto-exposure mode to one of these strings.
	 */
	private ArrayList<String> flashModeValues = new ArrayList<>();
	private ArrayList<String> focusModeValues = new ArrayList<>();
	/**
	 * ISO, focus, scene and frame-rate lists are filled only by the legacy parameter parser. After
	 * the camera2 constructor they stay empty.
	 */
	private ArrayList<String> isoValues = new ArrayList<>();
	private ArrayList<String> sceneModeValues = new ArrayList<>();
	private ArrayList<IntRange> previewFrameRateRangeValues = new ArrayList<>();
	//focal length
	private float focalLength;
	//sensor physical size
	private float sensorWidth;
	private float sensorHeight;
	//tan(fov_h/2) where fov_h is a horizontal angle-of-view of a camera
	private float hFovTanBy2;
	//tan(fov_v/2) where fov_v is a vertical angle-of-view of a camera
	private float vFovTanBy2;
	/**
	 * Set only from `FLASH_INFO_AVAILABLE` in the camera2 path, so the legacy path leaves it
	 * false.
	 */
	private boolean flashSupported; 

	public float getHFOVTanBy2() { return hFovTanBy2; }
	public float getVFOVTanBy2() { return vFovTanBy2; }
	
	/**
	 * Each array getter builds a new array with `toArray`, so callers cannot change the stored
	 * lists through it. The two `ArrayList` getters below return the stored lists themselves.
	 */
	public CamSize[] getJpegSizes() { return jpegSizes.toArray(new CamSize[jpegSizes.size()]);	}
	public CamSize[] getJpegThumbSizes() { return jpegThumbSizes.toArray(new CamSize[jpegThumbSizes.size()]); }
	public CamSize[] getPreviewSizes() { return previewSizes.toArray(new CamSize[previewSizes.size()]); }
	public String[] getFlashModeValues() { return flashModeValues.toArray(new String[flashModeValues.size()]); }
	public String[] getFocusModeValues() { return focusModeValues.toArray(new String[focusModeValues.size()]); }
	public String[] getIsoValues() { return isoValues.toArray(new String[isoValues.size()]);	}
	public ArrayList<String> getSceneModeValues() { return sceneModeValues; }
	public ArrayList<IntRange> getPreviewFrameRateRangeValues() { return previewFrameRateRangeValues; }
	public boolean isFlashSupported() { return flashSupported; }
	public float getFocalLength() { return focalLength; }
	
	/**
	 * The legacy path takes its data from the text form of the parameters.
	 */
	public CameraFeatures(Camera.Parameters p) {
		parseParams(p.flatten());
	}
	
	/**
	 * The camera2 path takes its data from the characteristics of a single camera.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)	
	public CameraFeatures(CameraCharacteristics chars) {
		loadCharacteristics(chars);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void loadCharacteristics(CameraCharacteristics chars) {
		// With null input every field keeps its default: zero floats, false and empty lists.
		if (chars == null)
			return;

		//get focals
		float[] fl = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
		if (fl != null) {
			// Only the first listed focal length is used, even when the lens reports several.
			if (fl.length > 0) {
				//in case real optics present
				this.focalLength = fl[0];
			}
		}
		
		//get sensor size physical
		SizeF phSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
		this.sensorWidth = phSize.getWidth();
		this.sensorHeight = phSize.getHeight();
		
		//calculate hFov and vFov tangents
		// fov = 2 * arctan(sensorWidth/2 / focalLength)
		if (focalLength > 0) {
			//in case real optics present
			this.hFovTanBy2 = (sensorWidth/2) / focalLength; 
			// Both tangents follow tan(fov/2) = (sensor side / 2) / focal length. For example, a
			// 4.8 × 3.6 mm sensor with a 4.0 mm lens gives 0.6 and 0.45. Without a focal length
			// both stay 0. This step must come after the focal length is read.
			this.vFovTanBy2 = (sensorHeight/2) / focalLength; 
		}
		//read all available flash modes
		readFlashAndAeModes(chars);
		//read preview sizes
		readPreviewSizes(chars);
		//read jpeg picture sizes
		readJpegSizes(chars);		
		//read thumbnail sizes for jpeg
		readThumbnailSizes(chars);		
	}
	
	/**
	 * Splits on ';' and hands each "key=value" chunk to parseParam. The search starts one past
	 * startIdx, so an empty chunk is never produced.
	 */
	private void parseParams(String flatString) {
		// Returning here also skips the sensor-size step at the end, so both sensor sizes stay 0.
		if (flatString == null || flatString.isEmpty())
			return;
		
		int startIdx = 0;
		int endIdx = flatString.indexOf(";", 1);

		// Trace for "a=1;b=2": `endIdx` is 3, so "a=1" is parsed, then `startIdx` becomes 4. The
		// next search finds no ';', which ends the loop, and the tail "b=2" is parsed below. With
		// a trailing ';' the tail is empty, and `parseParam` ignores it.
		while (startIdx >= 0 && endIdx > 0 && endIdx > startIdx) {
			String param = flatString.substring(startIdx, endIdx);
			parseParam(param);
			startIdx = endIdx+1;
			endIdx = flatString.indexOf(";", startIdx+1);
		}
		// flatten() leaves no ';' after the last parameter
		if (startIdx >= 0 && endIdx < 0)
			parseParam(flatString.substring(startIdx));
		//calculate physical sensor size
		this.sensorWidth = 2 * (float) Math.tan(Math.toRadians(hFovTanBy2/2)) * this.focalLength;
		this.sensorHeight = 2 * (float) Math.tan(Math.toRadians(vFovTanBy2/2)) * this.focalLength;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)	
	private void readFlashAndAeModes(CameraCharacteristics chars) {
		// auto exposure modes
		int[] ae = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
		// Each recognised AE mode adds one flash string, in the order the device reports them.
		// Modes outside the five listed add nothing.
		if (ae != null) {
			for (int i = 0; i < ae.length; i++) {
				switch (ae[i]) {
					case CameraMetadata.CONTROL_AE_MODE_OFF:
						flashModeValues.add(Camera.Parameters.FLASH_MODE_OFF);
						break;
					case CameraMetadata.CONTROL_AE_MODE_ON:
						flashModeValues.add(Camera.Parameters.FLASH_MODE_ON);
						break;
					case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
						flashModeValues.add(Camera.Parameters.FLASH_MODE_AUTO);
						break;
					case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
						flashModeValues.add(Camera.Parameters.FLASH_MODE_TORCH);
						break;
					case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
						flashModeValues.add(Camera.Parameters.FLASH_MODE_RED_EYE);
						break;
				}
			}
		}
		
		//flash availability
		Boolean flashAvailable = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
		// A missing key counts as no flash.
		this.flashSupported = (flashAvailable != null)? flashAvailable : false;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void readJpegSizes(CameraCharacteristics chars) {
		StreamConfigurationMap scMap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (scMap == null)
			return;

		// If JPEG output is unsupported, the size list stays empty.
		if (!scMap.isOutputSupportedFor(ImageFormat.JPEG)) {
			DebugUtil.logE("Jpeg format is not supported");
			return;
		}
		Size[] sizes = null;
		// On Android M and later, the high-resolution JPEG sizes are tried first. The standard
		// list is used only if that list is null or empty, so the two lists are never merged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			sizes = scMap.getHighResolutionOutputSizes(ImageFormat.JPEG);
			if (sizes == null || sizes.length == 0)
				sizes = scMap.getOutputSizes(ImageFormat.JPEG);
		} else {
			sizes = scMap.getOutputSizes(ImageFormat.JPEG);
		}
		if (sizes == null || sizes.length <= 0)
			return;
		for (Size size : sizes)
			jpegSizes.add(new CamSize(size.getWidth(), size.getHeight()));
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void readThumbnailSizes(CameraCharacteristics chars) {

		// Thumbnail sizes come from their own characteristics key and do not depend on the stream
		// configuration map.
		Size[] sizes = chars.get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
		if (sizes == null || sizes.length <= 0)
			return;
		for (Size size : sizes)
			jpegThumbSizes.add(new CamSize(size.getWidth(), size.getHeight()));
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void readPreviewSizes(CameraCharacteristics chars) {
		StreamConfigurationMap scMap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (scMap == null)
			return;

		// Preview sizes are the `YUV_420_888` output sizes. If that format is unsupported, the
		// list stays empty.
		if (!scMap.isOutputSupportedFor(ImageFormat.YUV_420_888))
			return;

		Size[] sizes = scMap.getOutputSizes(ImageFormat.YUV_420_888);
		if (sizes == null || sizes.length <= 0)
			return;
		for (Size size : sizes)
			previewSizes.add(new CamSize(size.getWidth(), size.getHeight()));
	}

	private void parseParam(String param) {
		if (param == null || param.isEmpty())
			return;

		// The split is at the first '=', so a value may itself contain '='. For example,
		// "focal-length=4.2" gives key "focal-length" and value "4.2".
		int eqIdx = param.indexOf("=");
		String key = param.substring(0, eqIdx);
		String val = param.substring(eqIdx+1);

		Log.d("CameraParametersDesc", String.format("Key = %s; Content = %s", key, val));
		
		// A repeated key replaces the earlier list rather than adding to it. Keys not listed here
		// are only logged.
		if (key.equals("preview-size-values")) {
			previewSizes = ArrayStringSplitter.splitToCamSize(val, ",");
		} else if (key.equals("flash-mode-values")) {
			flashModeValues = ArrayStringSplitter.splitToStrings(val, ",");
		} else if (key.equals("focus-mode-values")) {
			focusModeValues = ArrayStringSplitter.splitToStrings(val, ",");
		} else if (key.equals("iso-values")) {
			isoValues = ArrayStringSplitter.splitToStrings(val, ",");
		} else if (key.equals("scene-mode-values")) {
			sceneModeValues = ArrayStringSplitter.splitToStrings(val, ",");
		} else if (key.equals("preview-fps-range-values")) {
			previewFrameRateRangeValues = ArrayStringSplitter.splitToIntRanges(val, ",");
		} else if (key.equals("focal-length") ) {
			// If the value does not parse, the stack trace is printed and the previous value (0 by
			// default) is kept.
			try {
				focalLength = Float.parseFloat(val);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (key.equals("horizontal-view-angle")) {		
			try {
				float fov = Float.parseFloat(val);
				// The value is in degrees. For example, a 60° angle gives tan(30°), about 0.577.
				hFovTanBy2 = (float)Math.tan(Math.toRadians(fov / 2));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}			
		} else if (key.equals("vertical-view-angle")) {		
			try {
				float fov = Float.parseFloat(val);
				vFovTanBy2 = (float)Math.tan(Math.toRadians(fov / 2));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}			
		}
	}
}
