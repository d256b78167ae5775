package eye.service;

/**
 * Holds the signed-in user's name and password; until something sets them they come from the
 * system properties eye.user and eye.password.
 */
public class AuthService extends EyeService {
	protected String userName;
	protected String password;

	public AuthService() {
		globalService = true;
	}

	public static AuthService get() {
		return ServiceUtil.requireService(AuthService.class);
	}

	public String getPassword() {
		return password != null ? password : System.getProperty("eye.password");
	}

	public String getUserName() {
		return userName != null ? userName : System.getProperty("eye.user");
	}

	@Override
	protected void init() {
	}
}
