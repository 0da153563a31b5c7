package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts MicroEmulator's default device inside the test JVM, without a window and without
 * starting a MIDlet, as the emulator's headless launcher sets it up: lcdui Images, Fonts and
 * Canvases, and record stores (kept in memory), then work in plain JUnit tests.
 */
public final class TestDevice {
    private static boolean started;

    private TestDevice() {
    }

    /** Sets the device up once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        try {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(headless);
            List params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            DeviceEntry entry = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
            if (!emulator.initParams(params, entry, J2SEDevice.class)) {
                throw new IllegalStateException("MicroEmulator did not take its parameters");
            }
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("this MicroEmulator has no Headless.emulator field", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        started = true;
    }

    /** Width of the device's full screen, pixels. */
    public static int screenWidth() {
        start();
        return DeviceFactory.getDevice().getDeviceDisplay().getFullWidth();
    }

    /** Height of the device's full screen, pixels. */
    public static int screenHeight() {
        start();
        return DeviceFactory.getDevice().getDeviceDisplay().getFullHeight();
    }
}
