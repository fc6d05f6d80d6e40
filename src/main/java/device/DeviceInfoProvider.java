/*
 * Gives callers one static entry point to the device description, always asking
 * DevicesUtils.getDeviceInfo with the flag false.
 */
package device;

import com.common.common.utils.DevicesUtils;

/**
 * The device's description: brand, model and OS version.
 */
public class DeviceInfoProvider {
    public static String getDeviceInfo() {
        return DevicesUtils.getDeviceInfo(false);
    }
}
