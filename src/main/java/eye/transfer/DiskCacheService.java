package eye.transfer;

import eye.EyeConstants;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.util.ExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HexFormat;

/**
 * Text cache on disk under the client's directory: a folder per cacheKey, a file per url hash. An
 * entry's age is its file's modification time.
 */
public class DiskCacheService extends EyeService {
   private File dir;

   public DiskCacheService() {
      globalService = true;
   }

   public static DiskCacheService get() {
      return ServiceUtil.requireService(DiskCacheService.class);
   }

   /**
    * The stored text if it was written after dateLimit (null accepts any age) and has at least
    * minLength characters, else null.
    */
   public String get(String cacheKey, String url, Date dateLimit, int minLength) {
      File file = getFile(cacheKey, url);
      if (!file.exists() || (dateLimit != null && file.lastModified() <= dateLimit.getTime())) {
         fine(() -> "no fresh entry for " + url);
         return null;
      }
      try {
         String value = Files.readString(file.toPath());
         return value.length() < minLength ? null : value;
      } catch (IOException e) {
         throw ExceptionUtil.wrap(e);
      }
   }

   /** written to a temporary file first, so that a reader never sees half an entry */
   public void put(String cacheKey, String url, String value) {
      File file = getFile(cacheKey, url);
      try {
         Files.createDirectories(file.getParentFile().toPath());
         File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
         Files.writeString(temp.toPath(), value);
         Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException e) {
         throw ExceptionUtil.wrap(e);
      }
   }

   @Override
   protected void init() {
      dir = new File(EyeConstants.getEqDir() + "/cache");
   }

   private File getFile(String cacheKey, String url) {
      ready();
      try {
         byte[] hash = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
         return new File(dir, cacheKey + "/" + HexFormat.of().formatHex(hash));
      } catch (NoSuchAlgorithmException e) {
         throw ExceptionUtil.wrap(e);
      }
   }
}
