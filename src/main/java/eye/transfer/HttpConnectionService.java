package eye.transfer;

import eye.service.ConnectionService;
import eye.service.ServiceUtil;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.UserException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Talks to the server over HTTP: records go out as YAML text, replies come back as records, and
 * the user name and password ride along as query parameters.
 */
public class HttpConnectionService extends ConnectionService {

   /** set while a call on the event thread is expected, so that it is not warned about */
   public static boolean SUPRESS_EVENT_THREAD_WARNING;

   private CloseableHttpClient client;

   public static HttpConnectionService get() {
      return (HttpConnectionService) ConnectionService.get();
   }

   /** keyValues go as the query */
   @Override
   public EyeRecord get(String action, Map<String, String> keyValues) {
      return execute(action, new HttpGet(computeUrl(action, keyValues)));
   }

   /** POSTs the yaml as the body, params as the query */
   @Override
   public EyeRecord put(String action, String yaml, Map<String, String> params) {
      HttpPost post = new HttpPost(computeUrl(action, params));
      post.setEntity(new StringEntity(yaml, ContentType.create("text/plain", StandardCharsets.UTF_8)));
      return execute(action, post);
   }

   @Override
   protected void doClose() {
      if (client == null)
         return;
      try {
         client.close();
      } catch (IOException e) {
         throw ExceptionUtil.wrap(e);
      }
   }

   @Override
   protected void init() {
      super.init();
      client = HttpClientBuilder.create().build();
   }

   private String computeUrl(String action, Map<String, String> params) {
      ready();
      Map<String, String> query = new LinkedHashMap<String, String>();
      if (params != null)
         query.putAll(params);
      if (getUserName() != null)
         query.put("user", getUserName());
      if (getPassword() != null)
         query.put("password", getPassword());
      StringBuilder url = new StringBuilder(getAddress() + "/" + action);
      for (Map.Entry<String, String> e : query.entrySet()) {
         url.append(url.indexOf("?") == -1 ? "?" : "&");
         url.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append("=").append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
      }
      return url.toString();
   }

   /**
    * A reply other than 200 fails with its body; a reply record with an error entry becomes a
    * UserException. A call aborted by closing the service is an Interupt.
    */
   private EyeRecord execute(String action, HttpRequestBase request) {
      if (!SUPRESS_EVENT_THREAD_WARNING)
         ServiceUtil.checkWait();
      String body;
      int status;
      HttpRequestRegistry.addCall(request);
      try (CloseableHttpResponse response = client.execute(request)) {
         body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
         status = response.getStatusLine().getStatusCode();
      } catch (IOException e) {
         if (isClosed() || request.isAborted())
            throw new Interupt(e);
         throw new RuntimeException("While calling " + getAddress() + "/" + action, e);
      } finally {
         HttpRequestRegistry.removeCall();
      }
      if (status != 200)
         throw new RuntimeException("Failed with HTTP error code : " + status + " using " + getAddress() + "/" + action + ":\n" + body);
      EyeRecord record = EyeRecord.load(body);
      Object error = record.get("error");
      if (error != null)
         throw new UserException(error.toString());
      return record;
   }
}
