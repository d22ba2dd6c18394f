/*
 * Stand-in for the host platform: one record of a named entity, holding named values. A reference
 * field may hold the referenced record or just its id; getDynamicObject reads either as a record.
 * Entry collections hold rows that are records themselves.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject extends DataEntityBase {

    private final String entityName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return null == value ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return null == value ? 0L : ((Number) value).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (null == value) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    /**
     * A reference held as its id reads as a record that holds only that id; null or 0 is no
     * reference.
     */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (null == value || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0L) {
            return null;
        }
        DynamicObject reference = new DynamicObject(null);
        reference.set("id", value);
        return reference;
    }

    /**
     * The named entry collection, made empty when absent.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /**
     * Copies the id and the named fields (every field, where names is null) into target, and
     * returns it. Entry rows are copied, referenced records are shared.
     */
    public DynamicObject copyTo(DynamicObject target, Collection<String> names) {
        values.forEach((name, value) -> {
            if (null == names || names.contains(name) || "id".equals(name)) {
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = new DynamicObjectCollection();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        rows.add(row.copyTo(new DynamicObject(row.getEntityName()), null));
                    }
                    value = rows;
                }
                target.set(name, value);
            }
        });
        return target;
    }
}
