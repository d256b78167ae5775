package eye.page.stock;

/**
 * How the client signs in. It signs in to its own server with the user name and password that
 * AuthService holds; USE_TRADE_KING (program argument "tradeking" or -Dtradeking.login=default)
 * records the wish to sign in through an outside brokerage instead, which this client does not have.
 */
public class LoginPage {
   public static boolean USE_TRADE_KING;
}
