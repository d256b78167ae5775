/*
 * Builds a demonstration time chart. The vodel gets today's date as both dates and fixed axis
 * labels. Its data is then filled from the YAML text of the MockTimeChartData.txt resource, using
 * the table stored under the TimeChart key; createTimeChart just delegates here.
 */
package eye.data.mock;

import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.TimeChartDatum;
import eye.service.ConnectionService;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.InputStreamUtil;
import eye.vodel.common.graph.TimeChartVodel;

public class MockTimeChart {

   public static TimeChartVodel createTimeChart() {
      return createYamlTimeChart();
   }

   public static TimeChartVodel createYamlTimeChart() {
      TimeChartVodel vodel = TimeChartVodel.createGraph("example",
            "My Example", DateUtil.getPureDate(), DateUtil.getPureDate());
      vodel.xLabel = "Example numeric axis";
      vodel.yLabel = "Example time axis";
      vodel.setLabel("Mock Time Chart");
      vodel.setName("Mock Time Chart");

      TimeChartDatum data = new TimeChartDatum();
      String mock = InputStreamUtil.loadResource("MockTimeChartData.txt");
      HasAccountDataService.get();
      data.load(vodel, (EyeTable) ConnectionService.loadYaml(mock).get("TimeChart"));

      return vodel;
   }

}
