/*
 * Builds one shared MicroEmulator Common for the tests, lazily and only on the first call. It uses
 * a headless emulator context whose display, input method and fonts are fixed instances, then
 * hands Common the command-line style parameters and the device entry. Every later call returns
 * the same object, so tests in one JVM share a single emulated device.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: wires MicroEmulator's device (display, fonts, in-memory RMS) into a plain test JVM;
 * the device is the 240x320 resizable one, which reports pointer and motion events (touch). */
public class Phone {
   private static Common common;

   /**
    * Synchronized so that two first calls at once still build only one Common; once built, later
    * calls skip setup entirely.
    */
   public static synchronized Common init() {
      if (common == null) {
         // Set before any AWT-backed emulator object below is created, so that AWT can run without
         // a screen.
         System.setProperty("java.awt.headless", "true");
         EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            // Fields initialise in declaration order, so anything this constructor reads back
            // through the context sees dc and im set but fm still null.
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            // A name without a leading slash resolves against this class's package.
            public InputStream getResourceAsStream(String n) { return Phone.class.getResourceAsStream(n); }
            // Always refuses, so no platform request is ever carried out.
            public boolean platformRequest(String u) { return false; }
         };
         common = new Common(ctx);
         List<String> p = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
         common.initParams(p, new DeviceEntry("Resizable device", null, "org/microemu/device/resizable/device.xml", true, false),
               J2SEDevice.class);
      }
      return common;
   }
}
