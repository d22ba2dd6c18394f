/*
 * Stand-in for the host platform: removes records from the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /**
     * Removes the records of entityName that the filters match; no filter at all matches every
     * record.
     */
    public static void delete(String entityName, QFilter[] filters) {
        MemoryStore.delete(entityName, filters);
    }
}
