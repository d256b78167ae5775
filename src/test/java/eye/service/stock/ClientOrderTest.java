/*
 * Checks ClientOrder construction and validation against StockFixture's ticker data, which setUp
 * starts before each test. It covers orders built from a symbol, an old symbol or a ticker id,
 * orders built from a row map as tables hold them, and cash orders, plus the rules tying order
 * type to the sign of the share count.
 */
package eye.service.stock;

import static eye.service.stock.StockFixture.day;
import static org.junit.Assert.*;

import eye.util.LinkedEyeMap;
import eye.util.ValidationException;

import org.junit.Before;
import org.junit.Test;

/** Orders from a symbol or id, from a row map, cash orders and order types. */
public class ClientOrderTest {

   @Before
   public void setUp() throws Exception {
      StockFixture.start();
   }

   @Test
   public void fromSymbolOrId() {
      // HWP is an old symbol that resolves to the HPQ ticker id, and with no portfolio given the
      // order's portfolio is "test".
      ClientOrder bySymbol = new ClientOrder("HWP", 10, 20.5);
      assertEquals("an old symbol gives the ticker's id", "s-HPQ-2O2", bySymbol.getTickerId());
      assertEquals("test", bySymbol.getPortfolio());
      assertEquals("HP Inc", bySymbol.getCompany());
      assertEquals("s-RTX-5NO", new ClientOrder("s-RTX-5NO", -5, 80).getTickerId());
      // Positive shares infer BOUGHT.
      bySymbol.inferType();
      assertEquals(OrderType.BOUGHT, bySymbol.getOrderType());
   }

   @Test
   public void fromRowMap() throws Exception {
      LinkedEyeMap<Object> row = new LinkedEyeMap<Object>();
      row.put("order-id", 7L);
      row.put("order-type", "SHORTED");
      row.put("ticker-id", "s-KO-1B8");
      row.put("shares", -5);
      row.put("price", 30.0);
      row.put("date", day("2021-06-01"));
      row.put("portfolio", "Simulator");
      ClientOrder o = new ClientOrder(row);
      assertEquals(7, o.getId());
      assertEquals(OrderType.SHORTED, o.getOrderType());
      assertEquals(-5, o.getShares(), 0);
      o.validate();
      o.ensureBuyingPower();
      // A short of -5 shares at 30: -(-5 × 30) = 150 added to buying power.
      assertEquals("a short sale brings cash in", 150, o.getBuyingPowerChange(), 0);
      // Without a portfolio entry the row constructor throws IllegalStateException.
      row.remove("portfolio");
      try {
         new ClientOrder(row);
         fail();
      } catch (IllegalStateException e) {
      }
   }

   @Test
   public void cashOrders() throws Exception {
      // A cash order for 500 has type CASH, is not a ticker order, and raises buying power by the
      // full amount.
      ClientOrder cash = new ClientOrder(500, day("2021-06-01"), "Simulator");
      assertEquals(OrderType.CASH, cash.getOrderType());
      assertFalse(OrderType.isTicker(cash));
      cash.validate();
      cash.ensureBuyingPower();
      assertEquals(500, cash.getBuyingPowerChange(), 0);
      StringBuilder sb = new StringBuilder();
      cash.toPrettyString("", sb);
      assertTrue(sb.toString(), sb.toString().startsWith("2021-06-01 CASH"));
   }

   @Test
   public void orderTypeMustFitShares() {
      // Negative shares with BOUGHT fail validation while SOLD fits. An unknown name such as
      // GIFTED is taken by setOrderType and only fails when getOrderType converts it.
      ClientOrder o = new ClientOrder("KO", -5, 30);
      o.setOrderType("BOUGHT");
      try {
         o.validate();
         fail();
      } catch (ValidationException e) {
      }
      o.setOrderType(OrderType.SOLD.name());
      o.validate();
      o.setOrderType("GIFTED");
      try {
         o.getOrderType();
         fail();
      } catch (IllegalArgumentException e) {
      }
   }
}
