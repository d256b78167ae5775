/*
 * Client entry point. main records the arguments, may take the first as the connection URL and
 * switch on the TradeKing login, and sets up client logging. It then logs the JVM arguments,
 * locale and time zone, installs a default exception handler and runs a HoldingPage. launchNewCopy
 * starts another JVM with fixed VM options, the same classpath and the saved arguments, so main
 * must run first to set ARGS. The nested handler sorts uncaught throwables into silent, logged,
 * user-reported and admin-reported cases.
 */
package eye.page.museum.vis;

import eye.client.connection.ClientConnectionService;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.ClientLogging;
import eye.vodel.page.Env;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class EquitiesLab extends HoldingPage {

   private static final class EyeUncaughtExceptionHandler implements
         Thread.UncaughtExceptionHandler {

      @Override
      public void uncaughtException(Thread t, Throwable e) {
         try {
            // An Interupt is only logged at config level on control.flow, not reported.
            if (e instanceof Interupt) {
               Log.config(e, "control.flow");
               return;
            }

            // A directly wrapped Interupt goes to the admin report instead.
            if (e.getCause() instanceof Interupt) {
               ServiceEnv.adminReport(e.getCause());
               return;
            }
            Log.info("Entered uncaught exception handler", "control.flow");

            Throwable root = ExceptionUtil.getRootCause(e);

            // A root cause of unsupported translucency is dropped silently.
            if (root instanceof UnsupportedOperationException
                  && StringUtil.safeContains(root.getMessage(), "TRANSLUCENT")) {
               // unsupported translucency is ignored
               return;
            }

            // This message is logged rather than reported: the full throwable at config level,
            // otherwise just the text.
            if (e.getMessage() != null
                  && e.getMessage().contains(
                        "component must be showing on the screen "
                              + "to determine its location")) {
               if (Log.isConfig("control.flow")) {
                  Log.config(e, "control.flow");
               } else {
                  Log.info(e.getMessage(), "control.flow");
               }
            } else if (Env.get().getService(AuthService.class).isReady() == false) {
               Log.warning(e);
            } else if (e instanceof UserException) {
               ServiceEnv.report(e);
            } else {
               ServiceEnv.adminReport(e);
            }
         } catch (Throwable e2) {
            ServiceEnv.report(e);
         }
      }
   }

   public static void launchNewCopy() {
      String VM_ARGS = "-noverify  -Xshare:off  -Xms30m -Xmx512m -ea"
            + "   -Dawt.useSystemAAFontSettings=on"
            + "   -Dswing.aatext=true -XX:-OmitStackTraceInFastThrow"
            + "  -Dswing.defaultlaf=de.javasoft.plaf.synthetica.SyntheticaBlueLightLookAndFeel";

      String javaBin = System.getProperty("java.home") + File.separator + "bin"
            + File.separator + "java";
      String classpath = System.getProperty("java.class.path");
      String className = EquitiesLab.class.getName();

      List<String> command = new ArrayList<String>();
      command.add(javaBin);
      // Splitting on runs of spaces turns the option string into separate arguments; the string
      // starts with a non-space, so no empty first entry appears.
      command.addAll(Arrays.asList(VM_ARGS.split(" +")));
      command.add(className);
      // ARGS is null until main has run, and Arrays.asList on null throws.
      command.addAll(Arrays.asList(ARGS));

      ProcessBuilder builder = new ProcessBuilder(command);
      Map<String, String> env = builder.environment();

      // The classpath is passed through the CLASSPATH environment variable rather than a -cp
      // option.
      env.put("CLASSPATH", classpath);

      try {
         // The child process is started but neither waited on nor read from.
         builder.start();
      } catch (IOException e) {
         Log.severe(e);
      }
   }

   public static String[] ARGS;

   public static void main(String[] args) {
      ARGS = args;
      // The first argument, when present, becomes the play URL, even if it is "tradeking".
      if (args.length > 0) {
         ClientConnectionService.PLAY_URL = args[0];
      }
      if (args.length > 0) {
         for (String arg : args) {
            if ("tradeking".equals(arg)) {
               LoginPage.USE_TRADE_KING = true;
               break;
            }
         }
      }
      ClientLogging.setupForClient();

      // Setting the system property tradeking.login to "default" also turns the TradeKing login
      // on.
      if (System.getProperty("tradeking.login", "optional").equals("default")) {
         LoginPage.USE_TRADE_KING = true;
      }

      RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
      List<String> jvmArgs = bean.getInputArguments();

      Log.info("Starting client with vm args:" + jvmArgs + "\n"
            + Locale.getDefault().getDisplayName() + ", "
            + TimeZone.getDefault().getDisplayName());

      // Installed before the page runs, so failures on any thread reach the handler.
      Thread.setDefaultUncaughtExceptionHandler(new EyeUncaughtExceptionHandler());
      new HoldingPage().run();

   }
}
