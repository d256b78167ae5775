/*
 * Runs ConnectionService, as built for a client, against a local HttpServer under /Folio/ that
 * returns each record with the method and query it saw. The credentials come from system
 * properties set once for the class. PLAY_URL is set before each test, and tearDown clears the
 * environment and global services so the next ConnectionService.get builds a connection for the
 * current address. The tests cover a POST and a GET round trip, how an error reply and a server
 * failure surface, and the flavor and address.
 */
package eye.transfer;

import static org.junit.Assert.*;

import eye.client.connection.ClientConnectionService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.UserException;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpConnectionServiceTest {
   private static HttpServer server;

   /** a stand-in server action: echoes the record it got, adding the method and query it saw */
   @BeforeClass
   public static void startServer() throws IOException {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/Folio/", ex -> {
         String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
         String query = ex.getRequestURI().getQuery();
         // A path ending in fail answers 200 with an error: line, and one ending in crash answers
         // 500. Any other echoes the body with method and query appended; the query is quoted so
         // even null stays text.
         if (ex.getRequestURI().getPath().endsWith("fail"))
            FetchServiceTest.reply(ex, 200, "error: No such portfolio\n");
         else if (ex.getRequestURI().getPath().endsWith("crash"))
            FetchServiceTest.reply(ex, 500, "boom");
         else
            FetchServiceTest.reply(ex, 200, body + "\nmethod: " + ex.getRequestMethod() + "\nquery: '" + query + "'\n");
      });
      server.start();
      System.setProperty("eye.user", "stuart");
      System.setProperty("eye.password", "pw&1");
   }

   @AfterClass
   public static void stopServer() {
      server.stop(0);
      System.clearProperty("eye.user");
      System.clearProperty("eye.password");
   }

   @Before
   public void setUp() {
      // A static field, so it is reset before each test; flavorAndAddress points it elsewhere.
      ClientConnectionService.PLAY_URL = "http://127.0.0.1:" + server.getAddress().getPort();
      ServiceEnv.setEnv(new ServiceEnv());
   }

   @After
   public void tearDown() {
      // Clearing both lets the next ConnectionService.get create a new connection instead of
      // reusing one built for an old address.
      ServiceUtil.clearEnv();
      ServiceUtil.clearGlobalServices();
   }

   @Test
   public void putAndGetRecords() {
      assertTrue(ConnectionService.get() instanceof ClientConnectionService);
      EyeRecord record = new EyeRecord();
      record.set("name", "Growth");
      EyeTable holdings = new EyeTable();
      holdings.setName("holdings");
      holdings.addColumn("symbol", EyeType.String);
      holdings.addColumn("shares", EyeType.Float);
      holdings.addRow("HPQ", 100.0);
      record.add(holdings);

      // The reply is the sent record read back, so the table survives the trip with its typed
      // values.
      EyeRecord reply = ConnectionService.get().put("Folio/save", record, Collections.singletonMap("mode", "new"));
      assertEquals("Growth", reply.get("name"));
      assertEquals("POST", reply.get("method"));
      // The given parameters come first, then user and password from the system properties.
      assertEquals("mode=new&user=stuart&password=pw&1", reply.get("query"));
      EyeTable back = (EyeTable) reply.get("holdings");
      assertEquals("HPQ", back.getValueAt(0, "symbol"));
      assertEquals(100.0, back.getDoubleAt(0, "shares"), 0);

      // HttpConnectionService.get talks to the same server and sends a GET.
      reply = HttpConnectionService.get().get("Folio/load", Collections.singletonMap("id", "7"));
      assertEquals("GET", reply.get("method"));
      assertEquals("id=7&user=stuart&password=pw&1", reply.get("query"));
   }

   @Test
   public void errorsBecomeExceptions() {
      ConnectionService connection = ConnectionService.get();
      try {
         connection.get("Folio/fail", null);
         fail();
      } catch (UserException e) {
         // The error: prefix is dropped, and the rest becomes the UserException message.
         assertEquals("No such portfolio", e.getMessage());
      }
      try {
         connection.get("Folio/crash", null);
         fail();
      } catch (RuntimeException e) {
         // A 500 is a plain runtime failure, not a user error, and its message names the status.
         assertFalse(e instanceof UserException);
         assertTrue(e.getMessage().contains("500"));
      }
   }

   @Test
   public void flavorAndAddress() {
      ConnectionService connection = ConnectionService.get();
      assertTrue("no flavor yet counts as prod", connection.isProd());
      ClientConnectionService.PLAY_URL = "http://localhost:1";
      // getAddress then reports the PLAY_URL set just above.
      connection.resetFlavor(ConnectionService.Flavor.localhost);
      assertTrue(connection.isLocalHost());
      assertFalse(connection.isProd());
      assertEquals("http://localhost:1", connection.getAddress());
   }
}
