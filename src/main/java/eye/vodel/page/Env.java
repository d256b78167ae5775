package eye.vodel.page;

import eye.service.ServiceEnv;
import eye.vodel.service.DataService;

/** The service env of a running page: its services, its page and its data service. */
public class Env extends ServiceEnv {
  public final PageVodel page;
  private boolean closed;

  public Env(PageVodel page) {
    this.page = page;
  }

  /** The current env when it is a page's, else null. */
  public static Env get() {
    ServiceEnv env = ServiceEnv.get();
    return env instanceof Env ? (Env) env : null;
  }

  /** The current page's data service, or null when no page is running. */
  public static DataService getDataService() {
    Env env = get();
    return env == null ? null : env.getService(DataService.class);
  }

  /** The current page; throws when no page is running. */
  public static PageVodel getPage() {
    return get().page;
  }

  @Override
  public void close() {
    closed = true;
    super.close();
  }

  public boolean isClosed() {
    return closed;
  }

  /** Registers and starts the page's data service, replacing any earlier one. */
  public void setDataService(DataService dataService) {
    DataService old = getService(DataService.class);
    if (old != null) {
      removeService(old);
      old.close();
    }
    putService(dataService);
    dataService.start(this);
  }
}
