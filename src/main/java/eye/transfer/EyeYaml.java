/*
 * Converts records to and from YAML text using SnakeYAML. Loading parses into plain maps, lists
 * and scalars, then toRecord and toValue walk that tree, making each mapping with both "columns"
 * and "rows" an EyeTable and every other mapping a nested EyeRecord. Dumping goes the other way
 * through RecordRepresenter, which writes the same mapping layout, so a dumped record loads back
 * with the same shape. Each instance holds separate SnakeYAML objects for loading and dumping.
 */
package eye.transfer;

import eye.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.DumperOptions.FlowStyle;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * The YAML form of records: a record is a mapping, a mapping with "columns" and "rows" is a
 * table, dates are yyyy-MM-dd strings. Plain dates in the text stay strings when loaded.
 */
public class EyeYaml {
   private final Yaml loader;
   private final Yaml dumper;

   public EyeYaml() {
      LoaderOptions loaderOptions = new LoaderOptions();
      DumperOptions dumperOptions = new DumperOptions();
      dumperOptions.setDefaultFlowStyle(FlowStyle.BLOCK);
      // The timestamp resolver is never registered, so yyyy-MM-dd scalars load as strings and are
      // later turned into dates by EyeTable for DateOnly columns.
      Resolver noTimestamps = new Resolver() {
         @Override
         public void addImplicitResolver(Tag tag, Pattern regexp, String first, int limit) {
            if (!Tag.TIMESTAMP.equals(tag)) {
               super.addImplicitResolver(tag, regexp, first, limit);
            }
         }
      };
      // SafeConstructor builds only standard maps, lists and scalars, which is all toValue
      // expects.
      loader = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions,
            loaderOptions, noTimestamps);
      dumper = new Yaml(new RecordRepresenter(dumperOptions), dumperOptions);
   }

   public String dumpRecord(EyeRecord record) {
      return dumper.dump(record);
   }

   public EyeRecord loadRecord(String yaml) {
      Object data = loader.load(yaml);
      // An empty document loads as null and becomes an empty record.
      if (data == null) {
         return new EyeRecord();
      }
      if (!(data instanceof Map)) {
         throw new IllegalArgumentException("A record must be a YAML mapping, not: " + yaml);
      }
      return toRecord((Map<?, ?>) data);
   }

   /**
    * The key is passed only so a table without a "name" entry can be named after it; tables inside
    * lists get a null name that way.
    */
   private Object toValue(Object data, String key) {
      if (data instanceof Map) {
         Map<?, ?> map = (Map<?, ?>) data;
         return map.containsKey("columns") && map.containsKey("rows") ? toTable(map, key) : toRecord(map);
      }
      if (data instanceof List) {
         List<Object> list = new ArrayList<Object>();
         for (Object item : (List<?>) data) {
            list.add(toValue(item, null));
         }
         return list;
      }
      return data;
   }

   private EyeRecord toRecord(Map<?, ?> map) {
      EyeRecord record = new EyeRecord();
      for (Map.Entry<?, ?> e : map.entrySet()) {
         String key = String.valueOf(e.getKey());
         record.put(key, toValue(e.getValue(), key));
      }
      return record;
   }

   private EyeTable toTable(Map<?, ?> map, String key) {
      EyeTable table = new EyeTable();
      // An explicit "name" entry wins over the mapping's key.
      table.setName(map.containsKey("name") ? String.valueOf(map.get("name")) : key);
      table.useIndex = Boolean.TRUE.equals(map.get("index"));
      List<?> types = (List<?>) map.get("types");
      List<?> columns = (List<?>) map.get("columns");
      for (int col = 0; col < columns.size(); col++) {
         // Types are optional; when present there must be one per column, and each must be a
         // constant of EyeType or valueOf throws.
         Object type = types == null ? null : types.get(col);
         table.addColumn(String.valueOf(columns.get(col)), type == null ? null : EyeType.valueOf(type.toString()));
      }
      // A table whose "rows" is empty in the text still gets its columns, with no rows.
      if (map.get("rows") != null) {
         for (Object row : (List<?>) map.get("rows")) {
            List<?> cells = (List<?>) row;
            Object[] values = new Object[cells.size()];
            for (int col = 0; col < values.length; col++) {
               values[col] = toValue(cells.get(col), null);
            }
            // addRow checks the cell count against the columns and converts each cell to its
            // column's type.
            table.addRow(values);
         }
      }
      // The index, if wanted, is built only after all rows are in.
      table.init();
      return table;
   }

   /** Writes records and tables as plain mappings, rows as flow lists and dates as yyyy-MM-dd. */
   private static class RecordRepresenter extends Representer {
      RecordRepresenter(DumperOptions options) {
         super(options);
         representers.put(EyeRecord.class, data -> representMapping(Tag.MAP, (Map<?, ?>) data, FlowStyle.BLOCK));
         representers.put(EyeTable.class, data -> representMapping(Tag.MAP, toMap((EyeTable) data), FlowStyle.BLOCK));
         representers.put(Object[].class, data -> representSequence(Tag.SEQ, Arrays.asList((Object[]) data), FlowStyle.FLOW));
         // A multi-representer also covers subclasses of Date.
         multiRepresenters.put(Date.class, data -> representScalar(Tag.STR, DateUtil.serverFormat.format((Date) data)));
      }

      private static Map<String, Object> toMap(EyeTable table) {
         Map<String, Object> map = new LinkedHashMap<String, Object>();
         if (table.getName() != null) {
            map.put("name", table.getName());
         }
         if (table.useIndex) {
            map.put("index", true);
         }
         // Types are written only when some column has one, which loads back as a table with no
         // types.
         if (table.getColumnTypes().stream().anyMatch(type -> type != null)) {
            map.put("types", table.getColumnTypes().stream().map(type -> type == null ? null : type.name()).toArray());
         }
         map.put("columns", table.getColumnNames().toArray());
         map.put("rows", table.allRows());
         return map;
      }
   }
}
