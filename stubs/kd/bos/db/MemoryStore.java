/*
 * Stand-in for the host platform's database: the records of each entity, kept in memory by
 * entity name and id. The service helpers read and write through it.
 */
package kd.bos.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

    private MemoryStore() {
    }

    /**
     * The stored records of entityName that all the filters match, as they are stored; no filter
     * at all matches every record.
     */
    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        return TABLES.getOrDefault(entityName, Collections.emptyMap()).values().stream()
            .filter(v -> null == filters || Arrays.stream(filters).allMatch(f -> f.matches(v, null)))
            .collect(Collectors.toList());
    }

    /**
     * Stores a copy of record under its entity and id. Its fields are merged into a record
     * already stored there, so that a partly loaded record does not wipe the others.
     */
    public static void save(DynamicObject record) {
        Map<Long, DynamicObject> table = TABLES.computeIfAbsent(record.getEntityName(), k -> new LinkedHashMap<>());
        DynamicObject stored = table.computeIfAbsent(record.getLong("id"), k -> new DynamicObject(record.getEntityName()));
        record.copyTo(stored, null);
    }

    public static void delete(String entityName, QFilter[] filters) {
        for (DynamicObject record : find(entityName, filters)) {
            TABLES.get(entityName).remove(record.getLong("id"));
        }
    }
}
