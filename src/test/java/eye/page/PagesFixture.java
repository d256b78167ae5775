package eye.page;

import eye.client.connection.ClientConnectionService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.transfer.EyeTable;
import eye.util.LinkedEyeMap;
import eye.vodel.common.TableVodel;
import eye.vodel.page.PageVodel;

import java.io.IOException;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * A fresh stand-in server on a loopback port for each test, the client pointed at it and signed
 * in as a seeded account, pages rendered by MockRenderingService.
 */
public class PagesFixture {
   private static StubServer server;

   public static StubServer start(String user) throws IOException {
      stop();
      if (System.getProperty("eye.dir") == null || !System.getProperty("eye.dir").contains("eye-pages"))
         System.setProperty("eye.dir", Files.createTempDirectory("eye-pages").toString());
      server = new StubServer(0);
      server.start();
      String base = "http://127.0.0.1:" + server.getPort();
      System.setProperty("eye.download.url", base);
      ClientConnectionService.PLAY_URL = base;
      System.setProperty("eye.user", user);
      System.setProperty("eye.password", user + "-pw");
      PageVodel.MODE = PageVodel.Mode.mock;
      ServiceEnv.setEnv(new ServiceEnv());
      return server;
   }

   public static void stop() {
      ServiceUtil.clearEnv();
      ServiceUtil.clearGlobalServices();
      if (server != null)
         server.stop();
      server = null;
   }

   /** The first row of the table whose column holds the value, as TableView hands it to the vodel. */
   public static LinkedEyeMap<Object> row(TableVodel table, String column, Object value) {
      EyeTable rows = table.getSource().getTable();
      for (int row = 0; row < rows.getRowCount(); row++) {
         if (String.valueOf(value).equals(String.valueOf(rows.getValueAt(row, column)))) {
            LinkedEyeMap<Object> map = new LinkedEyeMap<Object>();
            for (int col = 0; col < rows.getColumnCount(); col++)
               map.put(rows.getColumnNames().get(col), rows.getValueAt(row, col));
            return map;
         }
      }
      throw new AssertionError(value + " not in " + table.getName());
   }
}
