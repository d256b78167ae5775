/*
 * Checks FetchService against a local HttpServer on a free port whose handlers echo the request,
 * count visits, serve a small HTML page or answer 404. startServer clears global services and
 * points eye.dir at a new temp folder, so the disk cache and downloads land there. stopServer
 * deletes that folder and restores the old property. Each test gets a new ServiceEnv, but the
 * server, the hit counter and the cached files are shared.
 */
package eye.transfer;

import static org.junit.Assert.*;

import eye.EyeConstants;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.FileUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FetchServiceTest {
   private static HttpServer server;
   private static String base;
   /**
    * Shared across tests, so the cache test compares against the count it read at its start, not
    * an absolute number.
    */
   private static final AtomicInteger hits = new AtomicInteger();
   /**
    * The earlier eye.dir, or null if none was set; it is put back after all tests.
    */
   private static String oldDir;

   @BeforeClass
   public static void startServer() throws IOException {
      ServiceUtil.clearGlobalServices();
      oldDir = System.setProperty("eye.dir", Files.createTempDirectory("eye-fetch").toString());
      // Port 0 lets the system pick a free port, which is read back for base.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/echo", ex -> {
         String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
         // Replies with the method, the decoded query and the body, separated by spaces; a request
         // without a query shows null there.
         reply(ex, 200, ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " " + body);
      });
      server.createContext("/count", ex -> reply(ex, 200, "visit number " + hits.incrementAndGet()));
      server.createContext("/page", ex -> reply(ex, 200, "<html><head><title>Quotes</title></head><body>hi</body></html>"));
      server.createContext("/missing", ex -> reply(ex, 404, "gone"));
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
   }

   @AfterClass
   public static void stopServer() {
      server.stop(0);
      ServiceUtil.clearGlobalServices();
      FileUtils.deleteQuietly(new File(EyeConstants.getEqDir()));
      if (oldDir == null)
         System.clearProperty("eye.dir");
      else
         System.setProperty("eye.dir", oldDir);
   }

   /**
    * Sends the status with the exact byte count as length, writes the UTF-8 bytes and closes the
    * exchange to finish the reply. HttpConnectionServiceTest reuses this.
    */
   static void reply(HttpExchange ex, int status, String text) throws IOException {
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(status, bytes.length);
      ex.getResponseBody().write(bytes);
      ex.close();
   }

   @Before
   public void setUp() {
      ServiceEnv.setEnv(new ServiceEnv());
   }

   @Test
   public void getPostDeleteAndParams() {
      FetchService fetch = FetchService.get();
      // Extra arguments pair up as name and value; the space in x y shows as a space because
      // getQuery decodes it.
      assertEquals("GET a=1&b=x y", fetch.get(base + "/echo", "a", 1, "b", "x y"));
      // A POST puts the pairs in a form-encoded body, where the space becomes +.
      assertEquals("POST null k=v+w", fetch.post(base + "/echo", "k", "v w"));
      Map<String, String> params = new LinkedHashMap<String, String>();
      params.put("q", "a&b");
      assertEquals("POST q=a&b", fetch.post(base + "/echo", params));
      assertEquals("DELETE null", fetch.delete(base + "/echo"));
      assertEquals("Quotes", fetch.getDoc(base + "/page").title());
   }

   @Test
   public void cachedTodayKeepsLongRepliesOnly() {
      FetchService fetch = FetchService.get();
      String url = base + "/count";
      int before = hits.get();
      // The reply visit number N is longer than 10 characters, so it is fetched once and then
      // kept.
      String first = fetch.getCachedToday(url, 10);
      assertEquals(before + 1, hits.get());
      assertEquals(first, fetch.getCachedToday(url, 10));
      assertEquals("served from the disk cache", before + 1, hits.get());
      // A copy must be newer than now, so the server is hit again and the count in the text
      // differs.
      assertNotEquals("a limit of now needs a newer copy", first, fetch.getCached(url, new Date()));
      try {
         // The echo reply is GET null plus a space, 9 characters and below the minimum of 40, so
         // it is refused and nothing stays in the fetch cache.
         fetch.getCachedToday(base + "/echo", 40);
         fail("a reply shorter than the minimum is refused");
      } catch (IllegalStateException e) {
         assertNull(DiskCacheService.get().get("fetch", base + "/echo", null, 0));
      }
   }

   @Test
   public void downloadsAndMissingFiles() throws IOException {
      FetchService fetch = FetchService.get();
      File target = new File(EyeConstants.getEqDir(), "page.html");
      fetch.getFile(base + "/page", target.getPath());
      assertTrue(Files.readString(target.toPath()).contains("Quotes"));
      try {
         // A 404 becomes FileUtil.NotFoundException, both for a plain get and for a download.
         fetch.get(base + "/missing");
         fail();
      } catch (FileUtil.NotFoundException e) {
      }
      try {
         fetch.getFile(base + "/missing", target.getPath());
         fail();
      } catch (FileUtil.NotFoundException e) {
      }
   }
}
