package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * Test helper: gives MIDlet.getAppProperty the attributes of a JAD file, the way
 * MicroEmulator's --propertiesjad does for a run, by putting them in front of the
 * emulator that MIDletBridge asks (everything else goes to the wrapped emulator).
 */
public class AppProperties implements MicroEmulator {
   private final MicroEmulator emulator;
   public final Properties properties = new Properties();

   private AppProperties(MicroEmulator emulator) {
      this.emulator = emulator;
   }

   /** Installs the attributes of the given JAD file (later calls replace them) and returns them. */
   public static synchronized Properties install(String jadFile) throws IOException {
      MicroEmulator current = MIDletBridge.getMicroEmulator();
      // An installed wrapper is reused rather than wrapped again, so one uninstall always gets
      // back to the real emulator.
      AppProperties installed = current instanceof AppProperties ? (AppProperties) current : new AppProperties(current);
      // Attributes from a previous install are dropped, not merged.
      installed.properties.clear();
      BufferedReader reader = new BufferedReader(new FileReader(jadFile));
      try {
         String line;
         while ((line = reader.readLine()) != null) {
            int colon = line.indexOf(':');
            if (colon > 0) {
               installed.properties.setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
         }
      } finally {
         reader.close();
      }
      // A new wrapper is only put in front once the whole file was read.
      MIDletBridge.setMicroEmulator(installed);
      return installed.properties;
   }

   /** Puts the emulator back as it was before install. */
   public static synchronized void uninstall() {
      MicroEmulator current = MIDletBridge.getMicroEmulator();
      // Does nothing when no wrapper is in front.
      if (current instanceof AppProperties) {
         MIDletBridge.setMicroEmulator(((AppProperties) current).emulator);
      }
   }

   public String getAppProperty(String key) {
      String value = properties.getProperty(key);
      // A JAD attribute wins; any other key is asked of the wrapped emulator.
      return value != null ? value : emulator.getAppProperty(key);
   }

   public RecordStoreManager getRecordStoreManager() { return emulator.getRecordStoreManager(); }
   public Launcher getLauncher() { return emulator.getLauncher(); }
   public InputStream getResourceAsStream(String name) { return emulator.getResourceAsStream(name); }
   public void notifyDestroyed(MIDletContext context) { emulator.notifyDestroyed(context); }
   public void destroyMIDletContext(MIDletContext context) { emulator.destroyMIDletContext(context); }
   public int checkPermission(String permission) { return emulator.checkPermission(permission); }
   public boolean platformRequest(String url) { return emulator.platformRequest(url); }
}
