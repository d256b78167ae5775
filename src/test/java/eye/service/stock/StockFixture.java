package eye.service.stock;

import eye.client.connection.ClientConnectionService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.DateUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Date;

import stubserver.StubServer;

/**
 * Starts the stand-in server (download host and client server) on a loopback port, points the
 * client at it as a known user and gives each test a fresh service env.
 */
class StockFixture {
   private static StubServer server;

   static synchronized void start() throws IOException {
      if (server == null) {
         System.setProperty("eye.dir", Files.createTempDirectory("eye-stock").toString());
         System.setProperty("eye.user", "ivan");
         System.setProperty("eye.password", "ivan-pw");
         server = new StubServer(0);
         server.start();
         String base = "http://127.0.0.1:" + server.getPort();
         System.setProperty("eye.download.url", base);
         ClientConnectionService.PLAY_URL = base;
      }
      ServiceUtil.clearGlobalServices();
      ServiceEnv.setEnv(new ServiceEnv());
   }

   static Date day(String yyyyMMdd) throws ParseException {
      return DateUtil.serverFormat.parse(yyyyMMdd);
   }
}
