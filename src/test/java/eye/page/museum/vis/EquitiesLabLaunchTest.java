/*
 * Exercises three of EquitiesLab's entry points: main opening the window on a display,
 * launchNewCopy starting a new JVM, and the default uncaught-exception handler that main installs.
 * The shared events list collects both log records, through a handler added to Log, and user
 * reports, through RecordingRenderingService, so one list shows the order in which an exception
 * was logged and reported. tearDown removes the log handler, disposes any window on the event
 * thread and stops the fixture.
 */
package eye.page.museum.vis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eye.client.connection.ClientConnectionService;
import eye.page.PagesFixture;
import eye.page.stock.HoldingPage;
import eye.swing.S;
import eye.swing.common.table.TableView;
import eye.util.Interupt;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.logging.handler.JavaLoggingHandler;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockRenderingService;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/** The client's start in a window, its copy and its uncaught-exception routing. */
public class EquitiesLabLaunchTest {
   /**
    * Static so that the nested rendering service, which holds no reference to the test instance,
    * can append to it. Log entries read as level, category, then the message or the throwable's
    * simple class name.
    */
   static final List<String> events = new ArrayList<String>();
   private final JavaLoggingHandler logHandler = new JavaLoggingHandler() {
      @Override
      public void publish(String category, Level level, String msg, Throwable t) {
         events.add(level + " " + category + " " + (t == null ? msg : t.getClass().getSimpleName()));
      }
   };

   /** Records the user's reports. */
   public static class RecordingRenderingService extends MockRenderingService {
      @Override
      public void report(CharSequence s) {
         events.add("report " + s);
      }
   }

   @After
   public void tearDown() throws Exception {
      Log.impl.getHandlers().remove(logHandler);
      // Disposing on the event dispatch thread and waiting for it keeps Swing calls off the test
      // thread, and clearing S.root stops the next test from seeing a stale window.
      if (S.root != null)
         SwingUtilities.invokeAndWait(S.root::dispose);
      S.root = null;
      PagesFixture.stop();
   }

   /** With a display: the window shows the holdings page with the account's portfolios. */
   @Test
   public void startOpensTheWindowWithTheHoldings() throws Exception {
      // Skipped rather than failed on headless machines.
      Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
      PagesFixture.start("stuart");
      // Switches from the fixture's mock mode to swing so that main builds real widgets.
      PageVodel.MODE = PageVodel.Mode.swing;
      EquitiesLab.main(new String[] { ClientConnectionService.PLAY_URL });
      // Polls up to 200 times at 50 ms, about 10 seconds, for the root window to exist and be
      // showing.
      for (int i = 0; i < 200 && (S.root == null || !S.root.isShowing()); i++)
         Thread.sleep(50);
      // Running an empty task on the event thread and waiting for it flushes the Swing work queued
      // before it, so the page and table are built before the asserts.
      SwingUtilities.invokeAndWait(() -> {
      });
      HoldingPage page = (HoldingPage) Env.getPage();
      assertEquals(page.getLabel(), S.root.getTitle());
      TableView<?> portfolios = (TableView<?>) page.portfolios.getWidget();
      assertTrue(portfolios.isShowing());
      assertEquals("Stuart Class Portfolio", portfolios.tableWidget.getRowAsMap(0).get("label"));
   }

   /** The same java gets the class path, a usable command line and the same arguments. */
   @Test
   public void launchNewCopyRunsTheSameJavaClassPathAndArguments() throws Exception {
      // Builds a fake java home whose bin/java is a shell script that writes CLASSPATH and then
      // each argument in brackets to command.txt.
      File home = Files.createTempDirectory("fake-java-home").toFile(), out = new File(home, "command.txt");
      File java = new File(home, "bin/java");
      java.getParentFile().mkdirs();
      // The script writes to a .part file and renames it, so the polling loop below only sees the
      // file once it is complete. The brackets make an empty argument visible as [].
      Files.writeString(java.toPath(), "#!/bin/sh\n{ echo \"$CLASSPATH\"; for a in \"$@\"; do echo \"[$a]\"; done; } > "
            + out + ".part && mv " + out + ".part " + out + "\n");
      assertTrue(java.setExecutable(true));
      String realHome = System.getProperty("java.home");
      EquitiesLab.ARGS = new String[] { "http://127.0.0.1:1", "tradeking" };
      // launchNewCopy takes java from java.home, so pointing that at the fake home makes it run
      // the script; the finally block restores the real value even if the launch throws.
      System.setProperty("java.home", home.getPath());
      try {
         EquitiesLab.launchNewCopy();
      } finally {
         System.setProperty("java.home", realHome);
      }
      for (int i = 0; i < 200 && !out.exists(); i++)
         Thread.sleep(50);
      List<String> lines = Files.readAllLines(out.toPath());
      // The child gets the class path through the CLASSPATH environment variable, and it must
      // equal this JVM's java.class.path.
      assertEquals(System.getProperty("java.class.path"), lines.get(0));
      List<String> args = lines.subList(1, lines.size());
      assertFalse("java takes an empty argument for the class name: " + args, args.contains("[]"));
      // Arguments after the main class name must equal ARGS exactly, and everything before it must
      // be an option starting with -.
      int main = args.indexOf("[" + EquitiesLab.class.getName() + "]");
      assertEquals(Arrays.asList("[http://127.0.0.1:1]", "[tradeking]"), args.subList(main + 1, args.size()));
      for (String option : args.subList(0, main)) {
         assertTrue(option, option.startsWith("[-"));
         // substring(20, length - 1) strips "[-Dswing.defaultlaf=", which is 20 characters, and
         // the closing bracket, leaving a class name that must load and be a LookAndFeel.
         if (option.startsWith("[-Dswing.defaultlaf="))
            assertTrue(LookAndFeel.class.isAssignableFrom(Class.forName(option.substring(20, option.length() - 1))));
      }
   }

   /** The handler that main installs routes each kind of uncaught exception its own way. */
   @Test
   public void uncaughtExceptionsAreRouted() throws Exception {
      PagesFixture.start("stuart");
      EquitiesLab.main(new String[] { ClientConnectionService.PLAY_URL });
      // Registering and starting the recording service in the env makes user reports land in
      // events.
      RecordingRenderingService rendering = new RecordingRenderingService();
      Env.get().putService(rendering);
      rendering.start(Env.get());
      // Drops anything main's start-up added before the log handler begins recording.
      events.clear();
      Log.addLogHandler(logHandler);
      Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
      handler.uncaughtException(Thread.currentThread(), new Interupt("stop"));
      handler.uncaughtException(Thread.currentThread(), new RuntimeException(new Interupt("inner")));
      handler.uncaughtException(Thread.currentThread(), new UserException("Pick a portfolio first"));
      // A bare Interupt is logged at CONFIG under control.flow. One wrapped in a RuntimeException
      // is logged SEVERE with no category, and the logged throwable is the inner Interupt, not the
      // wrapper. A UserException enters the handler at INFO and its message goes to the user as a
      // report.
      assertEquals(Arrays.asList("CONFIG control.flow Interupt", "SEVERE null Interupt",
            "INFO control.flow Entered uncaught exception handler", "report Pick a portfolio first"), events);
      events.clear();
      // Any other exception enters the handler at INFO and is then logged SEVERE with no category.
      handler.uncaughtException(Thread.currentThread(), new IllegalStateException("bug"));
      assertEquals(Arrays.asList("INFO control.flow Entered uncaught exception handler",
            "SEVERE null IllegalStateException"), events);
   }
}
