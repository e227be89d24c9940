/*
 * Fixed set of LicenseResult values used as error codes. NO_ERROR has code 0, and the others take
 * consecutive codes from 77000 in declaration order, so GENERIC_ERROR is 77000 and
 * CONNECTION_IS_BROKEN is 77005. Inserting or reordering a line shifts every later code.
 */
package com.peltatro.license;

public class LicenseError
{
    public static final LicenseResult CONNECTION_IS_BROKEN;
    public static final LicenseResult GENERIC_ERROR;
    public static final LicenseResult HTTP_ERROR;
    public static final LicenseResult INVALID_LICENSE_KEY;
    public static final LicenseResult NO_ERROR;
    public static final LicenseResult PRODUCT_IS_NOT_SUPPORTED;
    public static final LicenseResult SERVER_NOT_AVAILABLE;
    /**
     * Counter used only while the static block runs.
     */
    private static int nextCode;
    
    static {
        LicenseError.nextCode = 77000;
        NO_ERROR = new LicenseResult(0, "No error");
        GENERIC_ERROR = new LicenseResult(LicenseError.nextCode++, "Generic error");
        PRODUCT_IS_NOT_SUPPORTED = new LicenseResult(LicenseError.nextCode++, "Unsupported product");
        INVALID_LICENSE_KEY = new LicenseResult(LicenseError.nextCode++, "Invalid license key");
        HTTP_ERROR = new LicenseResult(LicenseError.nextCode++, "Http error");
        SERVER_NOT_AVAILABLE = new LicenseResult(LicenseError.nextCode++, "Unable to complete licenseKey activation. Licensing server is not accessible.");
        CONNECTION_IS_BROKEN = new LicenseResult(LicenseError.nextCode++, "Unable to complete licenseKey activation. Check internet connection.");
    }
}
