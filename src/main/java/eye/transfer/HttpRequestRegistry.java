package eye.transfer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * The HTTP calls in progress, one per thread, so that clearing the services can abort them.
 */
public class HttpRequestRegistry {
   private static final Map<Thread, HttpRequestBase> CALLS = new ConcurrentHashMap<Thread, HttpRequestBase>();

   public static void addCall(HttpRequestBase request) {
      CALLS.put(Thread.currentThread(), request);
   }

   /** aborts every call in progress */
   public static void clear() {
      for (Thread thread : CALLS.keySet()) {
         HttpRequestBase request = CALLS.remove(thread);
         if (request != null)
            request.abort();
      }
   }

   /** the current thread's call has ended */
   public static void removeCall() {
      CALLS.remove(Thread.currentThread());
   }
}
