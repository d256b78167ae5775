/*
 * Tests the sell button in the treemap popup of a portfolio page against a stub server. A
 * brokerage subclass lets the test open or close the market through a static flag. The page is run
 * and given a PortfolioView as its widget, and the popup is built on the map's widget. Selecting a
 * held row and rebuilding the popup shows the button disabled or enabled, and clicking it sells
 * the position and replaces the page with a reloaded one.
 */
package eye.swing.folio;

import static org.junit.Assert.*;

import eye.page.PagesFixture;
import eye.page.folio.PortfolioPage;
import eye.service.ServiceUtil;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.PositionService;
import eye.swing.EyeButton;
import eye.swing.SwingRenderingService;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Container;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The treemap popup of a portfolio position, against the stand-in server. */
public class PortfolioMapPopupTest {

   /** The simulator, with the market open or closed as the test says. */
   public static class TestBrokerageService extends SimBrokerageService {
      /**
       * Static so the test can change it after the service is registered, between two popup
       * builds.
       */
      static boolean open;

      @Override
      public boolean canBuyOrSell() {
         return open;
      }
   }

   @After
   public void tearDown() {
      PagesFixture.stop();
   }

   private static EyeButton sellButton(PortfolioMapPopup popup) {
      // doBegin rebuilds the panel, so each call reflects the current flag and selection; the
      // first EyeButton found depth-first is returned, or null if there is none.
      popup.doBegin();
      return find(popup.panel);
   }

   private static EyeButton find(Container c) {
      for (Component child : c.getComponents()) {
         EyeButton b = child instanceof EyeButton ? (EyeButton) child : child instanceof Container ? find((Container) child) : null;
         if (b != null)
            return b;
      }
      return null;
   }

   /** A held position's popup sells it, then the page reloads; disabled with its tooltip when the market is closed. */
   @Test
   public void popupSellsHeldPosition() throws Exception {
      PagesFixture.start("stuart");
      ServiceUtil.replaceService(new TestBrokerageService(), true);
      PortfolioPage page = new PortfolioPage();
      page.setRecordId(101);
      page.run();
      // The popup needs the page to have a view; this one only sets its vodel to the page.
      page.setWidget(new PortfolioView() {
         {
            vodel = page;
         }
      });
      PortfolioMapPopup popup = new PortfolioMapPopup(new SwingRenderingService().ensureWidget(page.backtest.map));
      page.backtest.map.setValue(PagesFixture.row(page.backtest.map, "Ticker", "HPQ"), false);

      TestBrokerageService.open = false;
      EyeButton sell = sellButton(popup);
      assertTrue(sell.getText(), sell.getText().startsWith("Sell ") && sell.getText().endsWith("(HPQ)?"));
      assertFalse(sell.isEnabled());
      assertEquals("Cannot sell when the market is closed", sell.getToolTipText());

      TestBrokerageService.open = true;
      sell = sellButton(popup);
      assertTrue(sell.isEnabled());
      sell.doClick();
      assertNull(PositionService.get().getPosition("s-HPQ-2O2"));
      // Flushes the event queue so that the reload set off by the sale has replaced the current
      // page.
      SwingUtilities.invokeAndWait(() -> {
      });
      PortfolioPage reloaded = (PortfolioPage) Env.getPage();
      assertNotSame(page, reloaded);
      assertEquals("sold", PagesFixture.row(reloaded.backtest.map, "Ticker", "HPQ").get("End_Type"));

      page.backtest.map.setValue(PagesFixture.row(page.backtest.map, "Ticker", "XOM"), false);
      // A row for a different ticker gets no sell button.
      assertNull(sellButton(popup));
   }
}
