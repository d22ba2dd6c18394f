/*
 * Stand-in for the treasury base module: loads records from the in-memory store.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class TmcDataServiceHelper {

    /**
     * Copies of the records that the filters match, each holding its id and the named fields
     * only. A change to a copy reaches the store only once it is saved.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<String> fields = Arrays.asList(selectProperties.split(","));
        return MemoryStore.find(entityName, filters).stream()
            .map(v -> v.copyTo(new DynamicObject(entityName), fields)).toArray(DynamicObject[]::new);
    }
}
