package com.peltatro.anpr.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.peltatro.camera.util.DebugUtil;
import com.peltatro.license.ILicService;
import com.peltatro.license.LicenseError;
import com.peltatro.license.LicenseInfo;
import com.peltatro.license.LicenseResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Bound service that answers license lookups and activations over ILicService. The binder is
 * created in onCreate and handed out by onBind.
 */
public class AnprNotifyService extends Service {
	/** Product name. */
	public static final String PRODUCT_NAME = "SDTANPR";

	/** Service binder stub. */
	private LicenseServiceStub binder;

	/** Url for the ANPR activation. */
	private final String activationUrl = "https://www.license-server.example/update2/activate_license.php";
	/** Activation credentials. */
	private final String authUser = "<USERNAME>";
	/** Activation credentials. */
	private final String authPassword = "<PASSWORD>";
	private final String dataHeaderName = "LICCDATA";
	private final String resultHeaderName = "LICCRES";
	private final String errorHeaderName = "LICCERR";
	private final String typeHeaderName = "LICCTYPE";
	private final String statusHeaderName = "LICCSTATUS";
	private final String timestampHeaderName = "LICTIMESTAMP";

	public long m_nRF = 0L;

	static {
		System.loadLibrary("anprcore_jni");
	}

	// private inner class stub
	private class LicenseServiceStub extends ILicService.Stub {
		@Override
		public LicenseInfo getLicenseInfo(String productName) throws RemoteException {
			// The requested product name is not consulted. Every call reads the single stored
			// license record.
			return loadLicenseInfo();
		}

		@Override
		public LicenseResult activateLicense(String productName, String licenseKey) throws RemoteException {
			// Activation always runs for PRODUCT_NAME, whatever product name the caller passes.
			return checkLicense(licenseKey);
		}
	}

	/**
	 * Validates the key format and activates the key unless it is already activated.
	 * @param licenseKey - the key to operate on.
	 * @return result denoting either successful activation/check or failure.
	 */
	private LicenseResult checkLicense(String licenseKey) {
		// A badly formed key is answered only after a two-second pause, so repeated wrong keys
		// come back slowly. An interrupt just cuts the pause short and the result is still
		// INVALID_LICENSE_KEY.
		if (!isLicenseKeyFormatValid(licenseKey)) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return LicenseError.INVALID_LICENSE_KEY;
		}
		LicenseInfo testLicenseInfo = loadLicenseInfo();
		// The server round trip is skipped only when the stored key equals this key and is already
		// activated. A missing record, a different key or an inactive one all go on to activation.
		if (testLicenseInfo != null && testLicenseInfo.getLicenseKey().equals(licenseKey)) {
			if (testLicenseInfo.isActivated()) {
				return LicenseError.NO_ERROR;
			}
		}

		return performActivation(licenseKey);
	}

	/**
	 * Launch activation http request.
	 * @param licenseKey - the key to operate on.
	 * @return result denoting either successful activation or failure.
	 */
	private LicenseResult performActivation(String licenseKey) {
		// check for valid serial
		boolean serialAssigned = false;
		try {
			if (Build.class.getField("SERIAL") != null) {
				String serialId = Build.SERIAL;
				serialAssigned = true;
			}
		} catch (Exception e) {
		}

		String androidSecureDeviceId = "";
		try {
			androidSecureDeviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}

		// prepare request head
		byte[] bHead = encodeRequest(licenseKey, PRODUCT_NAME);
		// The encoded bytes are appended directly to the activation URL, so they must form valid
		// URL text in the platform default charset.
		String sHead = new String(bHead);

		// make a connection
		URL url = null;
		try {
			url = new URL(activationUrl + sHead);
			// prepare an authenticator for the https activation over SSL
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(authUser, authPassword.toCharArray());
				}
			});
		} catch (MalformedURLException e) {
			return new LicenseResult(LicenseError.HTTP_ERROR.getResult(), e.getMessage());
		}

		HttpURLConnection urlDirConn = null;
		try {
			// Opening the connection does not contact the server yet. The request is sent by the
			// first getHeaderField call below, so network failures surface inside the following
			// try.
			urlDirConn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			return LicenseError.CONNECTION_IS_BROKEN;
		} catch (Exception e) {
			return new LicenseResult(LicenseError.HTTP_ERROR.getResult(), e.getMessage());
		}

		if (urlDirConn != null) {
			// process information got from the server
			try {
				String resHeaderName = urlDirConn.getHeaderField(resultHeaderName);
				// A missing or empty result header is reported as server not available, not as a
				// key error.
				if (resHeaderName == null || resHeaderName.isEmpty()) {
					// Log wrong connection results
					DebugUtil.logD("License mAnprResult is wrong. " + resHeaderName + "Url: " + activationUrl+sHead);
					LicenseResult serverResult = LicenseError.SERVER_NOT_AVAILABLE;

					// make sure the data package is empty
					try {
						InputStream instr = urlDirConn.getInputStream();
						// available() counts only bytes readable without blocking, so this drains
						// what has already arrived, not necessarily the whole body.
						while (instr.available() > 0) {
							int bite = instr.read();
						}
						instr.close();
					} catch (java.io.IOException ex) {
						ex.printStackTrace();
					}

					urlDirConn.disconnect();
					return serverResult;
				}
				String errDescriptionValue = "";
				String dataValue = "";
				String typeValue = "";
				String statusValue = "";
				long expiryTs = 0;
				String timestampValue = "";
				int licType = 0;
				int status = 0;

				// "0" is the only result code that carries license data. Any other code takes its
				// description from the error header instead.
				if (resHeaderName.equals("0")) {
					dataValue = urlDirConn.getHeaderField(dataHeaderName);
					typeValue = urlDirConn.getHeaderField(typeHeaderName);
					statusValue = urlDirConn.getHeaderField(statusHeaderName);
					timestampValue = urlDirConn.getHeaderField(timestampHeaderName);

					try {
						// A missing or non-numeric header falls back to 0 instead of failing the
						// activation.
						licType = new Integer(typeValue);
					} catch (Exception e) {
						licType = 0;
					}

					try {
						status = new Integer(statusValue);
					} catch (Exception e) {
						status = 0;
					}

					try {
						// The header holds seconds and is stored as milliseconds, e.g. 3600
						// becomes 3600000. A missing header leaves 0.
						expiryTs = 1000 * (new Long(timestampValue));
					} catch (Exception e) {
						expiryTs = 0;
					}

					// Only these license types can be accepted
					if (licType == 141 ||
							licType == 161 ||
							licType == 431 ||
							licType == 181) {
						// Only the listed types are saved. Any other type leaves storage untouched
						// and is reported as result -6 with status 4.
						AnprGlobalStorage.saveActivationInfo(this, licenseKey, licType, status, dataValue, expiryTs);
					} else {
						// reject this license type
						status = 4;
						resHeaderName = "-6";
						errDescriptionValue = "(-6) Invalid License Type";
					}
				} else {
					errDescriptionValue = urlDirConn.getHeaderField(errorHeaderName);
				}
				LicenseResult mAnprResult;

				try {
					mAnprResult = new LicenseResult();
					// A result header that is not an integer throws here, and the response is then
					// reported as GENERIC_ERROR.
					mAnprResult.setResult(new Integer(resHeaderName));
					mAnprResult.setErrorDesc(errDescriptionValue);
					mAnprResult.getLicenseInfo().setLicenseStatus(status);
					mAnprResult.getLicenseInfo().setLicenseType(licType);
					mAnprResult.getLicenseInfo().setLicenseExpiryTs(expiryTs);
				} catch (Exception e) {
					LicenseResult invalidKeyResult = LicenseError.INVALID_LICENSE_KEY;
					invalidKeyResult.getLicenseInfo().setLicenseStatus(2);
					invalidKeyResult.getLicenseInfo().setLicenseType(0);
					invalidKeyResult.getLicenseInfo().setLicenseExpiryTs(0);
					mAnprResult = LicenseError.GENERIC_ERROR;
				}

				// The stream is drained and the connection closed on every exit path, including
				// the rethrow below.
				try {
					// make sure the data package is empty
					InputStream instr = urlDirConn.getInputStream();
					while (instr.available() > 0) {
						int bite = instr.read();
					}
					instr.close();
				} catch (java.io.IOException ex) {
					ex.printStackTrace();
				}

				urlDirConn.disconnect();
				return mAnprResult;
			} catch (Throwable th) {
				// make sure the data package is empty
				try {
					InputStream instr = urlDirConn.getInputStream();
					while (instr.available() > 0) {
						int bite = instr.read();
					}
					instr.close();
				} catch (java.io.IOException ex) {
					ex.printStackTrace();
				}

				urlDirConn.disconnect();
				// Rethrown after cleanup so the caller still sees the original failure.
				throw th;
			}
		}
		return LicenseError.GENERIC_ERROR;
	}

	/**
	 * Performs the extremely simple check.
	 * @param licenseKey - the key to operate on.
	 * @return false if key is apparently wrong, true otherwise.
	 */
	private boolean isLicenseKeyFormatValid(String licenseKey) {
		// Null and empty keys are always rejected. The literal "TRIAL" skips the layout check.
		if (licenseKey != null && !licenseKey.isEmpty()) {
			// trial key is accepted as is
			if(licenseKey.equals("TRIAL") == true) {
				return true;
			}

			// do some trivial check
			if ((licenseKey.length() >= 41) && (licenseKey.length() <= 41)) {
				// length matches
				// check positions of the dashes
				// 5, 11, 17, 23, 29, 35
				int dashIndex = licenseKey.indexOf('-', 1);
				dashIndex = licenseKey.indexOf('-', dashIndex + 1);
				dashIndex = licenseKey.indexOf('-', dashIndex + 1);
				dashIndex = licenseKey.indexOf('-', dashIndex + 1);
				dashIndex = licenseKey.indexOf('-', dashIndex + 1);
				dashIndex = licenseKey.indexOf('-', dashIndex + 1);

				// the dashes have to be at the positions above
				// and the key has to start with "SDT"
				if (   licenseKey.indexOf('-')       == 5
						&& licenseKey.indexOf('-', 6)  == 11
						&& licenseKey.indexOf('-', 12) == 17
						&& licenseKey.indexOf('-', 18) == 23
						&& licenseKey.indexOf('-', 24) == 29
						&& licenseKey.indexOf('-', 30) == 35
						&& licenseKey.indexOf('S') == 0
						&& licenseKey.indexOf('D') == 1
						&& licenseKey.indexOf('T') == 2) {
				    return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// create binder stub
		binder = new LicenseServiceStub();
	}

	/**
     * Loads license info from AnprGlobalStorage.
     * @return license information from the storage.
     */
    private LicenseInfo loadLicenseInfo() {
		return AnprGlobalStorage.getLienseInfo(this);
	}

	/**
	 * Encodes the activation request for the given license key and product name.
	 * @param license - key or ID.
	 * @param product - product reference.
	 * @return encoded request data.
	 */
	private native byte[] _a1(String license, String product);

	/**
	 * Encodes the activation request through the native encoder.
	 * @param info - license key.
	 * @param productType - product name.
	 * @return encoded request data.
	 */
	private byte[] encodeRequest(final String info, final String productType) {
		return _a1(info, productType);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
}
