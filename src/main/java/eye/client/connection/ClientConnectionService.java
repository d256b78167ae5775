package eye.client.connection;

import eye.transfer.HttpConnectionService;

/**
 * The client's connection to its server, whose address is the program's first argument.
 */
public class ClientConnectionService extends HttpConnectionService {

	public static String PLAY_URL;

	@Override
	protected String computeAddress() {
		return PLAY_URL;
	}
}
