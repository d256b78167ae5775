package eye.client.service.stock;

import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;

/**
 * Signs the client in to its server with the user name and password of AuthService. myAccount is
 * the signed-in account: its "account", "label" and "role" (student or professor).
 */
public class EqClientAuthService extends AuthService {
	public EyeRecord myAccount;

	/**
	 * The client's auth service, signed in; it replaces a plain AuthService. A refused sign-in is
	 * a UserException, and the next call tries again.
	 */
	public static EqClientAuthService get() {
		if (!(ServiceEnv.get().getService(AuthService.class) instanceof EqClientAuthService)) {
			ServiceUtil.replaceService(new EqClientAuthService(), false);
		}
		return ServiceUtil.requireService(EqClientAuthService.class);
	}

	public boolean isStudent() {
		return "student".equals(myAccount.get("role"));
	}

	@Override
	protected void init() {
		myAccount = ConnectionService.get().get("AccountControl/signIn", null);
	}
}
