/*
 * Serves bundled stock reference data (code tables, text and HTML templates) as strings read from
 * resources beside this class. Most getters load through InputStreamUtil directly. The rest go
 * through getResource, whose DATA_DEBUG branch reads from ./shared/eye/data/stock/ instead.
 * getResourceUrl exposes the same choice as a URL string. get() looks the service up in the
 * current ServiceEnv rather than constructing one.
 */
package eye.data.stock;

import eye.EyeConstants;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.util.FileUtil;
import eye.util.InputStreamUtil;

import java.io.File;
import java.net.MalformedURLException;

public class StockData extends EyeService {

   /**
    * Chooses between the source folder and the classpath; every assignment in this class sets it
    * to false, so the classpath branch is the one reached.
    */
   private static boolean DATA_DEBUG = false;

   public static String adrCodes() {
      return InputStreamUtil.loadResource(StockData.class, "adr.tsv");
   }

   public static String countryCodes() {
      return InputStreamUtil.loadResource(StockData.class, "country.tsv");
   }

   public static String dowCodes() {
      return InputStreamUtil.loadResource(StockData.class, "dow.tsv");
   }

   public static String exchangeCodes() {
      return InputStreamUtil.loadResource(StockData.class, "exchange.tsv");
   }

   public static StockData get() {
      return ServiceEnv.get().requireService(StockData.class);
   }

   public static String getDisclaimer() {
      return InputStreamUtil.loadResource(StockData.class, "disclaimer.txt");
   }

   public static String getMProps() {
      return InputStreamUtil.loadResource(StockData.class, "mprops.tsv");
   }

   public static String getOperatorDescriptions() {
      return StockData.getResource("op-desc.html");
   }

   public static String getProps() {
      return InputStreamUtil.loadResource(StockData.class, "props.tsv");
   }

   /**
    * Resets the flag before testing it, so each call reads the resource named by path relative to
    * this class's package.
    */
   public static String getResource(String path) {
      DATA_DEBUG = false;
      if (DATA_DEBUG) {
         return FileUtil.load("./shared/eye/data/stock/" + path);
      } else {
         return InputStreamUtil.loadResource(StockData.class, path);
      }
   }

   /**
    * When the flag is set, builds a file: URL for the source copy, reporting a malformed URL to
    * admin and returning null; otherwise returns the external form of the class-relative resource
    * URL.
    */
   public static String getResourceUrl(String path) {
      if (DATA_DEBUG) {
         File file = new File("./shared/eye/data/stock/" + path);
         assert file.exists();
         try {
            return file.toURI().toURL().toString();
         } catch (MalformedURLException e) {
            ServiceEnv.adminReport(e);
            return null;
         }
      } else {
         // Class.getResource returns null for a missing resource, so an unknown path fails here
         // with a NullPointerException.
         return StockData.class.getResource(path).toExternalForm();
      }
   }

   public static String getSpecialVars() {
      return StockData.getResource("special-vars.tsv");
   }

   public static String getSymbolMapping() {
      return StockData.getResource("symbol-mapping.tsv");
   }

   public static String getTerms() {
      return StockData.getResource("terms.txt");
   }

   public static String getUserDict() {
      return StockData.getResource("UserDictionary_en.txt");
   }

   public static String optionableCodes() {
      return InputStreamUtil.loadResource(StockData.class, "optionable.tsv");
   }

   public static String sandpCodes() {
      return InputStreamUtil.loadResource(StockData.class, "s_and_p.tsv");
   }

   public static String sicCodes1() {
      return InputStreamUtil.loadResource(StockData.class, "sic_1_dig.tsv");
   }

   public static String sicCodes2() {
      return InputStreamUtil.loadResource(StockData.class, "sic_2_dig.tsv");
   }

   public static String sicCodes3() {
      return InputStreamUtil.loadResource(StockData.class, "sic_3_dig.tsv");
   }

   public static String sicCodes4() {
      return InputStreamUtil.loadResource(StockData.class, "sic_4_dig.tsv");
   }

   public static String starIndexIndustry() {
      return InputStreamUtil.loadResource(StockData.class, "index-industry.tsv");
   }

   public static String starIndustry() {
      return InputStreamUtil.loadResource(StockData.class, "star-industry.tsv");
   }

   public static String starSector() {
      return InputStreamUtil.loadResource(StockData.class, "star-sector.tsv");
   }

   public static String tickerTemplate() {
      return InputStreamUtil.loadResource(StockData.class, "ticker-template.html");
   }

   public static String tickerTemplateCss() {
      return StockData.getResource("ticker-template.css");
   }

   /**
    * Data folder under the directory from EyeConstants.getEqDir(), computed once when the class
    * initialises.
    */
   public static File dir = new File(EyeConstants.getEqDir() + "/data");

   @Override
   protected void init() {
      // Service start-up forces resources to come from the classpath.
      DATA_DEBUG = false;
   }

}
