package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.transfer.EyeType;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * A page of a record that belongs to an account: running it signs the client in, its data
 * service is a HasAccountDataService and its summary vodel comes first.
 */
public abstract class HasAccountPage<S extends Vodel> extends PageVodel {

   public S summary;

   /** The type of the page's records. */
   public abstract EyeType getRecordType();

   @Override
   protected void conf(Env env, PageVodel.Mode mode) {
      super.conf(env, mode);
      EqClientAuthService.get();
      env.setDataService(new HasAccountDataService<HasAccountPage<S>>());
   }

   protected abstract S createSummary();

   @Override
   protected void createScaffold() {
      super.createScaffold();
      summary = add(createSummary());
   }
}
