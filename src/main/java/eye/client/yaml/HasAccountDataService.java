package eye.client.yaml;

import eye.service.ConnectionService;
import eye.swing.PageWorker;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.DataService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Data service of pages that belong to an account: besides load and save, eager actions on the
 * page's controller ("<dataPath>/<action>") and deletes.
 */
public class HasAccountDataService<P extends PageVodel> extends DataService {

	/** this client's id, sent with its loads, updates and saves; dropped when the global services are cleared */
	public static String CLIENT_UPDATE_ID;

	/** The current page's data service. */
	public static HasAccountDataService<?> get() {
		return (HasAccountDataService<?>) Env.getDataService();
	}

	/** Params from key, value, key, value...; null values left out. */
	public Map<String, String> createLocalArgs(Object... keysAndValues) {
		Map<String, String> args = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) {
				args.put((String) keysAndValues[i], keysAndValues[i + 1].toString());
			}
		}
		return args;
	}

	/** Deletes an item of the given type in the background, then runs after. */
	public void deleteItem(EyeType type, long id, Runnable after) {
		new PageWorker() {
			@Override
			protected void doInBackground() {
				doEagerAction("delete", null, createLocalArgs("type", type.name(), "id", id));
			}

			@Override
			protected void done() {
				after.run();
			}
		};
	}

	/** Calls "<dataPath>/<action>" now, with the record (or an empty one) and args as params. */
	public EyeRecord doEagerAction(String action, EyeRecord record, Map<String, String> args) {
		return ConnectionService.get().put(page.dataPath + "/" + action, record == null ? new EyeRecord() : record, args);
	}

	@Override
	protected Map<String, String> createArgs() {
		if (CLIENT_UPDATE_ID == null) {
			CLIENT_UPDATE_ID = UUID.randomUUID().toString();
		}
		Map<String, String> args = super.createArgs();
		args.put("client", CLIENT_UPDATE_ID);
		return args;
	}
}
