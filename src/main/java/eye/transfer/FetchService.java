/*
 * Fetches web content over HTTP with one lazily built, shared Apache HTTP client, optionally
 * backed by a disk cache keyed by this instance's cache key and the URL. The GET, POST and DELETE
 * helpers all end in executeRequest, which prepares the client, registers the request with
 * HttpRequestRegistry, reads the whole body as a trimmed string or as bytes, turns non-200
 * statuses into exceptions, and unregisters and closes the request on both success and failure.
 * When a request fails on a client that already existed, a probe request decides whether the
 * client is reset before a single retry. Cached variants ask the disk cache first, and file
 * downloads stream straight to disk through a response handler.
 */
package eye.transfer;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.InputStreamUtil;
import eye.util.Interupt;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.yaml.snakeyaml.util.UriEncoder;

public class FetchService extends EyeService {
   /**
    * Namespace under which this instance stores and reads every disk cache entry; the no-argument
    * constructor keeps "fetch".
    */
   private String cacheKey = "fetch";
   /**
    * Created on demand by ensureClient and set back to null by releaseClient and doClose, so the
    * next prepareClient builds a fresh one.
    */
   private CloseableHttpClient client = null;

   public FetchService() {
      globalService = true;
   }

   public FetchService(String cacheKey) {
      this.cacheKey = cacheKey;
   }

   public static FetchService get() {
      return ServiceUtil.reqService(FetchService.class);
   }

   public static void setApacheLoggingDebug() {
   }

   public static void setApacheLoggingWarn() {
   }

   /**
    * Returns the cached body for url, or null on a miss; dateLimit and minLength go to the disk
    * cache unchanged. Interrupts are rethrown so a cancelled task stops, while any other cache
    * failure is logged and treated as a miss so callers fall back to the network.
    */
   public String checkCache(final String url, final Date dateLimit, final int minLength) {
      ServiceUtil.checkWait();
      try {
         return DiskCacheService.get().get(cacheKey, url, dateLimit, minLength);
      } catch (Throwable e) {
         if (ExceptionUtil.isInterupt(e))
            throw ExceptionUtil.wrap(e);
         Log.severe(e);
         return null;
      }
   }

   public String delete(String url) {
      return doConnect(new HttpDelete(url));
   }

   public String get(final String url) {
      return doConnect(new HttpGet(url));
   }

   /**
    * params alternate name and value, so their count must be even; an odd count fails with
    * ArrayIndexOutOfBoundsException. The first pair follows '?', later ones follow '&', and only
    * the values are formatted and encoded.
    */
   public String get(String url, Object... params) {
      for (int i = 0; i < params.length; i += 2) {
         url = (i == 0 ? url + "?" : url + "&") + params[i] + "=" + UriEncoder.encode(ObjectUtil.format(params[i + 1]));
      }
      return get(url);
   }

   public byte[] getBytes(String url) {
      return (byte[]) executeRequest(new HttpGet(url), false);
   }

   public String getCached(String url) {
      return getCached(url, null);
   }

   /**
    * A null date is handed to the cache as the age limit. On a miss the page is fetched and
    * written back, and a failing write propagates to the caller, unlike in getCachedToday.
    */
   public String getCached(String url, Date date) {
      String result = checkCache(url, date, 0);
      if (result == null) {
         result = get(url);
         putCache(url, result);
      }
      return result;
   }

   public String getCachedToday(String url) {
      return getCached(url, DateUtil.getYesterday());
   }

   /**
    * Passes yesterday as the cache's date limit. minLength goes to the lookup and is also enforced
    * on a fresh download, which throws IllegalStateException when shorter, so a short page is
    * never cached. Cache write failures are only logged because the fetched result is still
    * returned.
    */
   public String getCachedToday(final String url, final int minLength) {
      String result = checkCache(url, DateUtil.getYesterday(), minLength);
      if (result == null) {
         config("Could not find " + url + " in cache");
         result = get(url);
         if (result.length() < minLength)
            throw new IllegalStateException("Record failed to support min length of " + minLength + ":" + result + ". URL:" + url);
         try {
            putCache(url, result);
         } catch (Throwable e) {
            Log.severe(e);
         }
      } else
         fine(() -> "found " + url);
      return result;
   }

   public Document getDoc(String url) {
      return Jsoup.parse(get(url));
   }

   public Document getDocCachedToday(String url) {
      // Requires at least 40 characters, both from the cache lookup and from a fresh download.
      return Jsoup.parse(getCachedToday(url, 40));
   }

   /**
    * Bypasses executeRequest, so a download is neither registered with HttpRequestRegistry nor
    * retried; the handler writes the body to path and returns that File.
    */
   public File getFile(String url, String path) {
      prepareClient();
      try {
         return client.execute(new HttpGet(url), new FileDownloadResponseHandler(new File(path), url));
      } catch (ClientProtocolException e) {
         throw ExceptionUtil.wrap(e);
      } catch (IOException e) {
         throw ExceptionUtil.wrap(e);
      }
   }

   public Document getHtml(final String url) {
      return Jsoup.parse(get(url));
   }

   public EyeRecord getRecordCachedToday(final String url, final int minLength) {
      return EyeRecord.load(getCachedToday(url, minLength));
   }

   public String post(final String url) {
      return doConnect(new HttpPost(url));
   }

   /**
    * Puts params into the query string of the POST URL rather than into a request body;
    * computePath does the encoding.
    */
   public String post(final String url, final Map<String, String> params) {
      String fullUrl = computePath(url, params);
      return doConnect(new HttpPost(fullUrl));
   }

   /**
    * Unlike the Map variant, sends params as a UTF-8 form-encoded body; they alternate name and
    * value, so an odd count fails with ArrayIndexOutOfBoundsException.
    */
   public String post(String url, String... params) {
      HttpPost post = new HttpPost(url);
      List<NameValuePair> nvps = new ArrayList<NameValuePair>();
      for (int i = 0; i < params.length; i += 2) {
         nvps.add(new BasicNameValuePair(params[i], params[i + 1]));
      }
      try {
         post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
         throw ExceptionUtil.wrap(e);
      }
      return doConnect(post);
   }

   /**
    * Return true if client was already created
    */
   public boolean prepareClient() {
      // The returned flag tells executeRequest whether a failure may come from a reused client, in
      // which case it probes and retries; a client built during this call is not retried.
      ServiceUtil.checkWait();
      checkForClose();
      boolean existed = client != null;
      ensureClient();
      return existed;
   }

   public void putCache(String url, String value) {
      DiskCacheService.get().put(cacheKey, url, value);
   }

   public void testCreatingClientError() {
      try {
         client.close();
      } catch (IOException e) {
         throw ExceptionUtil.wrap(e);
      }
   }

   /**
    * Runs on both the success and failure paths. The call is unregistered first, and any close
    * error is only logged so cleanup never replaces the request's own result or exception.
    */
   protected void closeRequest(HttpRequestBase request, BufferedReader rd, CloseableHttpResponse response) {
      HttpRequestRegistry.removeCall();
      try {
         if (rd != null)
            rd.close();
         if (response != null)
            response.close();
         request.releaseConnection();
      } catch (Throwable e) {
         Log.warning("While closing a call to " + request.getURI(), e);
      }
   }

   @Override
   protected void doClose() {
      super.doClose();
      // Nulls the client even if closing it fails, so a later ensureClient builds a new one
      // instead of reusing a broken instance.
      if (client != null) {
         try {
            client.close();
         } catch (Throwable e) {
            Log.info(e, "control.flow");
         }
         client = null;
      }
   }

   protected final Object executeRequest(HttpRequestBase request, boolean asString) {
      return executeRequest(request, asString, false);
   }

   /**
    * retried is false on the first attempt and true on the single retry and on the probe request,
    * which keeps the recovery path from recursing more than one level.
    */
   protected Object executeRequest(HttpRequestBase request, boolean asString, boolean retried) {
      boolean clientExisted = prepareClient();
      BufferedReader rd = null;
      CloseableHttpResponse response = null;
      try {
         HttpRequestRegistry.addCall(request);
         response = client.execute(request);
         rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
         Object result;
         if (asString) {
            // The whole body is read before the status is checked so an error message can include
            // the server's response text.
            result = InputStreamUtil.toString(response.getEntity().getContent(), true).trim();
         } else {
            result = InputStreamUtil.getBytesFromInputStream(response.getEntity().getContent());
         }
         int statusCode = response.getStatusLine().getStatusCode();
         // A 404 becomes FileUtil.NotFoundException and is rethrown below without any retry; other
         // non-200 codes become a RuntimeException carrying the URI and body.
         if (statusCode != 200) {
            if (statusCode == 404)
               throw new FileUtil.NotFoundException(request.getURI() + " not found");
            throw new RuntimeException("Failed with HTTP error code : " + statusCode + " using " + request.getURI() + ":\n" + result);
         }
         closeRequest(request, rd, response);
         return result;
      } catch (Throwable e) {
         closeRequest(request, rd, response);
         if (e instanceof FileUtil.NotFoundException)
            throw ExceptionUtil.wrap(e);
         // Recovery runs once, and only for a client that existed before this call. A probe
         // request checks connectivity, and a failing probe or one returning fewer than 40
         // characters resets the client. The original request is then repeated with retried set to
         // true; a successful probe keeps the client but still retries.
         if (clientExisted && !retried) {
            try {
               // probe a known site to tell a broken connection from a stale client
               String result = (String) executeRequest(new HttpGet("http://www.yahoo.com"), true, true);
               if (result.length() < 40) {
                  throw new RuntimeException("Sorry, something has gone wrong with your internet connection or our ability to access it.");
               }
            } catch (Throwable e1) {
               // If the service was closed meanwhile, the failure is reported as an Interupt
               // instead of rebuilding the client.
               if (isClosed())
                  throw new Interupt(e1);
               info("resetting client " + request.getURI() + " because of " + e.getClass().getSimpleName() + ":" + e.getMessage());
               releaseClient();
            }
            return executeRequest(request, asString, true);
         }
         // UserException passes through unchanged; any other failure is wrapped by
         // ExceptionUtil.wrap.
         if (e instanceof UserException)
            throw (UserException) e;
         throw ExceptionUtil.wrap(e);
      }
   }

   @Override
   protected void init() {
   }

   private String computePath(String url, Map<String, String> params) {
      StringBuilder path = new StringBuilder();
      path.append(url);
      if (params != null) {
         boolean first = true;
         for (Map.Entry<String, String> param : params.entrySet()) {
            if (first) {
               path.append("?");
               first = false;
            } else
               path.append("&");
            try {
               path.append(param.getKey() + "=" + URLEncoder.encode(param.getValue(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
               throw ExceptionUtil.wrap(e);
            }
         }
      }
      return path.toString();
   }

   private String doConnect(HttpRequestBase request) {
      return (String) executeRequest(request, true);
   }

   /**
    * Builds the client with a pooled connection manager, a fixed browser-like user agent, the
    * standard cookie spec and LaxRedirectStrategy, which follows redirects for POST and DELETE as
    * well as GET.
    */
   private void ensureClient() {
      if (client == null) {
         HttpClientBuilder cb = HttpClientBuilder.create();
         cb.setConnectionManager(new PoolingHttpClientConnectionManager());
         cb.setUserAgent("Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0");
         RequestConfig rc = RequestConfig.custom().setCookieSpec("standard").build();
         cb.setDefaultRequestConfig(rc);
         cb.setRedirectStrategy(new LaxRedirectStrategy());

         client = cb.build();
      }
   }

   /**
    * Unlike doClose, this sends close failures to ServiceEnv.adminReport. The field is cleared
    * either way so prepareClient builds a new client.
    */
   private void releaseClient() {
      if (client != null) {
         try {
            client.close();
         } catch (Throwable e) {
            ServiceEnv.adminReport(e);
         }
         client = null;
      }
   }

   /**
    * Response handler for getFile. Non-200 statuses throw before anything is written: a 404 maps
    * to FileUtil.NotFoundException, and other codes report the trimmed body. A 200 body is copied
    * to target, which is returned.
    */
   static class FileDownloadResponseHandler implements ResponseHandler<File> {

      private final File target;
      private String requestUrl;

      public FileDownloadResponseHandler(File target, String requestUrl) {
         this.target = target;
         this.requestUrl = requestUrl;
      }

      @Override
      public File handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
         int statusCode = response.getStatusLine().getStatusCode();
         if (statusCode != 200) {
            if (statusCode == 404)
               throw new FileUtil.NotFoundException(requestUrl + " not found");
            String content = InputStreamUtil.toString(response.getEntity().getContent()).trim();
            throw new RuntimeException("Failed with HTTP error code : " + statusCode + " using " + requestUrl + " content " + content);

         }

         InputStream source = response.getEntity().getContent();
         FileUtils.copyInputStreamToFile(source, this.target);
         return this.target;
      }
   }
}
