package eye.vodel.school;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.FilterSummaryVodel;
import eye.page.stock.PickFilterPage;
import eye.transfer.EyeType;
import eye.vodel.common.StringVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.util.Map;

/**
 * A homework: a pick filter to work on, loaded from "Homework". A professor taking it as the fake
 * student (fakeStudent) sees it as a fresh student would.
 */
public class HomeworkFilterPage extends PickFilterPage {
  public boolean fakeStudent;

  public HomeworkFilterPage() {
    setName("Homework");
    dataPath = "Homework";
  }

  @Override
  public EyeType getRecordType() {
    return EyeType.homework;
  }

  @Override
  public PageVodel newInstance() {
    HomeworkFilterPage page = (HomeworkFilterPage) super.newInstance();
    page.fakeStudent = fakeStudent;
    return page;
  }

  @Override
  protected void conf(Env env, PageVodel.Mode mode) {
    super.conf(env, mode);
    if (fakeStudent)
      env.setDataService(new FakeStudentDataService());
  }

  /** Named so that the env finds it as the page's "DataService"; an anonymous class has no name. */
  static class FakeStudentDataService extends HasAccountDataService<HomeworkFilterPage> {
    @Override
    protected Map<String, String> createArgs() {
      Map<String, String> args = super.createArgs();
      args.put("fakeStudent", "true");
      return args;
    }
  }

  @Override
  protected FilterSummaryVodel createSummary() {
    FilterSummaryVodel summary = super.createSummary();
    summary.add(new StringVodel("homework status")).setLabel("Status");
    return summary;
  }
}
