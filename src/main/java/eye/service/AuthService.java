package eye.service;

/**
 * The signed-in user's name and password, from the system properties eye.user and eye.password.
 */
public class AuthService extends EyeService {
	public AuthService() {
		globalService = true;
	}

	public static AuthService get() {
		return ServiceUtil.requireService(AuthService.class);
	}

	public String getPassword() {
		return System.getProperty("eye.password");
	}

	public String getUserName() {
		return System.getProperty("eye.user");
	}

	@Override
	protected void init() {
	}
}
