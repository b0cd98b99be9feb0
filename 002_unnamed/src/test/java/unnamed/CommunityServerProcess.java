package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Test helper: runs the stand-in community server (stubs/CommunityServer.java at the repo
 * root) as a child JVM on a free loopback port, and keeps what it prints.
 */
public class CommunityServerProcess {
   private final Process process;
   private final StringBuffer output = new StringBuffer();
   /** The address the server prints, e.g. http://127.0.0.1:PORT/community. */
   public final String url;

   public CommunityServerProcess() throws IOException {
      // Without a basedir property the path is taken from the working directory.
      String basedir = System.getProperty("basedir", System.getProperty("user.dir"));
      File source = new File(basedir, "../stubs/CommunityServer.java");
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      // The java launcher runs the source file directly; error output is merged, so a startup
      // error shows up as the first line.
      process = new ProcessBuilder(java, source.getPath(), "0").redirectErrorStream(true).start();
      final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
      String first = reader.readLine();
      // A first line without an address (or none, if the process exited) kills the server and
      // fails here with that line.
      if (first == null || first.indexOf("http://") < 0) {
         process.destroy();
         throw new IOException("community server did not start: " + first);
      }
      url = first.substring(first.indexOf("http://")).trim();
      // Drains the rest of the output so the child never blocks on a full pipe; as a daemon it
      // never keeps the test JVM alive.
      Thread pump = new Thread() {
         public void run() {
            try {
               String line;
               while ((line = reader.readLine()) != null) {
                  output.append(line).append('\n');
               }
            } catch (IOException ignored) {
            }
         }
      };
      pump.setDaemon(true);
      pump.start();
   }

   /** What the server printed after its first line (one line per request). */
   public String output() {
      return output.toString();
   }

   public void stop() throws InterruptedException {
      process.destroy();
      // Waits until the process has really ended before the next test runs.
      process.waitFor();
   }
}
