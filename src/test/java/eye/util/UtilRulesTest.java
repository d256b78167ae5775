/*
 * Checks rules of small utilities: the words and numbers BooleanUtil accepts, ExceptionUtil's
 * wrapping and cause handling, the suggestions LinkedEyeMap.require makes for a missing key, and
 * how BeanModel sets fields by name. Bean is a minimal BeanModel with fields of several
 * visibilities and its own setList. That lets the last test tell the general set path from the
 * list hook.
 */
package eye.util;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilRulesTest {

	/**
	 * set reaches even the private name field, as the test shows.
	 */
	public static class Bean implements BeanModel {
		private String name;
		public String code;
		public Double empty;
		List<Number> values;

		@Override
		public void setList(Field field, List<Number> list) throws IllegalAccessException {
			// Keeps a new list of only the first element; a list with no elements makes subList(0,
			// 1) throw.
			doSet(field, new ArrayList<Number>(list.subList(0, 1)));
		}
	}

	@Test
	public void booleans() {
		assertTrue(BooleanUtil.isTrue("Yes"));
		// isTrue takes yes-like words but not the number 1.
		assertFalse(BooleanUtil.isTrue(1));
		assertEquals(Boolean.FALSE, BooleanUtil.toBooleanObject(0));
		// 0 is false, and 2 is neither, so null.
		assertNull(BooleanUtil.toBooleanObject(2));
		assertFalse(BooleanUtil.toBoolean("OFF"));
		// An empty string falls back to the given default.
		assertTrue(BooleanUtil.toBoolean("", true));
		try {
			BooleanUtil.toBoolean("maybe");
			fail();
		} catch (UtilException e) {
			assertTrue(e.getMessage().contains("maybe"));
		}
	}

	@Test
	public void exceptions() {
		IOException io = new IOException("disk");
		// A checked exception is wrapped as the cause of a runtime one; a runtime exception comes
		// back as is.
		RuntimeException wrapped = ExceptionUtil.wrap(io);
		assertSame(io, wrapped.getCause());
		UserException user = new UserException("bad input", true);
		assertSame(user, ExceptionUtil.wrap(user));
		RuntimeException chain = new RuntimeException("outer", new IllegalStateException(new NullPointerException()));
		// Each link adds its message. The IllegalStateException built from a cause takes that
		// cause's toString as its message, and the NullPointerException, having no message, shows
		// its simple name.
		assertEquals("outer caused by java.lang.NullPointerException caused by NullPointerException", ExceptionUtil.getExtendedMessage(chain));
		assertTrue(ExceptionUtil.getRootCause(chain) instanceof NullPointerException);
		assertNotNull(ExceptionUtil.getCause(chain, IllegalStateException.class));
		assertTrue(ExceptionUtil.isExpected(user));
		// The flag given at construction decides whether a UserException counts as expected.
		assertFalse(ExceptionUtil.isExpected(new UserException("server down", false)));
		assertTrue(ExceptionUtil.isInterupt(new Interupt("closed")));
		try {
			ExceptionUtil.checkForDuplicates(Arrays.asList("a", "b"), "b");
			fail();
		} catch (UtilException e) {
		}
		try {
			// with -ea the swallowed exception is rethrown
			ExceptionUtil.throwWhenAssert(io);
			fail();
		} catch (RuntimeException e) {
			assertSame(io, e.getCause());
		}
	}

	@Test
	public void requireSuggestsKeys() {
		LinkedEyeMap<Object> map = new LinkedEyeMap<>();
		map.put("price", 3.5);
		map.put("Price-Change", null);
		map.put("shares", 10);
		assertEquals(10.0, map.requireDouble("shares"), 0);
		try {
			// Matching ignores case, and the message suggests the stored spelling.
			map.require("PRICE-change");
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("'Price-Change' "));
		}
		try {
			map.require("pric");
			fail();
		} catch (IllegalStateException e) {
			// A partial name lists the nearby keys instead of every key.
			assertTrue(e.getMessage(), e.getMessage().contains("price' ") && e.getMessage().contains("Price-Change' "));
			assertFalse(e.getMessage().contains("all keys"));
		}
		try {
			map.require("volume");
			fail();
		} catch (IllegalStateException e) {
			// With no nearby key, all keys are listed in insertion order.
			assertTrue(e.getMessage(), e.getMessage().endsWith("all keys:[price, Price-Change, shares]"));
		}
	}

	@Test
	public void beanModelSetsAndRequires() {
		Bean bean = new Bean();
		bean.set("name", "IBM");
		bean.set("values", Arrays.asList(1, 2, 3));
		bean.set("code", "X");
		assertEquals("IBM", bean.name);
		// The list passes through Bean.setList, so only its first element is kept.
		assertEquals(Arrays.asList(1), bean.values);
		assertEquals("X", bean.<String>require("code"));
		try {
			// A field holding null fails require.
			bean.require("empty");
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			bean.set("missing", 1);
			fail();
		} catch (IllegalStateException e) {
		}
	}
}
