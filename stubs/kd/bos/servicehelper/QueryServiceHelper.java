/*
 * Stand-in for the host platform: flat queries over the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * Flat rows holding exactly the named fields, under the names given, with references as their
     * ids. Where a field or a condition names entry.x, each matching entry row gives its own row,
     * as a join would.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        QFilter[] conditions = null == filters ? new QFilter[0] : filters;
        String entryName = Arrays.stream(fields).filter(v -> v.contains("."))
            .map(v -> v.substring(0, v.indexOf('.'))).findFirst()
            .orElseGet(() -> Arrays.stream(conditions).map(QFilter::getEntryName)
                .filter(Objects::nonNull).findFirst().orElse(null));
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject record : MemoryStore.find(entityName, filters)) {
            List<DynamicObject> rows = Collections.singletonList(record);
            if (null != entryName) {
                // Read without getDynamicObjectCollection, which would add an empty entry to the
                // stored record.
                Object entry = record.get(entryName);
                rows = entry instanceof DynamicObjectCollection ? (DynamicObjectCollection) entry
                    : Collections.emptyList();
            }
            for (DynamicObject row : rows) {
                if (!Arrays.stream(conditions).allMatch(v -> v.matches(record, row))) {
                    continue;
                }
                DynamicObject flat = result.addNew();
                for (String field : fields) {
                    Object value = field.contains(".") ? row.get(field.substring(field.indexOf('.') + 1))
                        : record.get(field);
                    flat.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        return result;
    }
}
