/*
 * Checks how DoubleVodel parses text, formats its value plainly and as a percent, treats NaN and
 * empty input as no value, and reports text it cannot parse as an expected user error.
 */
package eye.vodel.common;

import static org.junit.Assert.*;

import eye.util.UserException;

import org.junit.Test;

public class DoubleVodelTest {

  @Test
  public void parsesAndFormats() {
    DoubleVodel vodel = new DoubleVodel("w", "Weight");
    vodel.setValue(vodel.parse("1234.56789"), true);
    assertEquals(1234.56789, vodel.getValue(), 0);
    // Formatting rounds to four decimals: 1234.56789 becomes 1234.5679.
    assertEquals("1234.5679", vodel.formatValue());
    assertEquals(1.0, vodel.getStep(), 0);
    vodel.percent = true;
    vodel.setValue(12.5, false);
    // With percent on, 12.5 shows as 12.5% with no scaling.
    assertEquals("12.5%", vodel.formatValue());
  }

  @Test
  public void nanAndEmptyAreNoValue() {
    DoubleVodel vodel = new DoubleVodel("w", "Weight", 3);
    // NaN is stored as no value at all, so getValue is null and the edit text is empty.
    vodel.setValue(Double.NaN, false);
    assertNull(vodel.getValue());
    assertEquals("", vodel.formatValueForEdit());
    assertNull(vodel.parse(""));
    vodel.setRecordValue(7);
    assertEquals(7.0, vodel.getValue(), 0);
    // NaN given as record text also clears the value.
    vodel.setRecordValue("NaN");
    assertNull(vodel.getValue());
  }

  @Test
  public void badTextIsAnExpectedUserError() {
    try {
      new DoubleVodel().parse("12abc");
      fail();
    } catch (UserException e) {
      assertTrue(e.getMessage().contains("12abc"));
      assertTrue(UserException.isExpected(e));
    }
  }
}
