/*
 * Stand-in for the host platform: a query condition, "=" or "in", joined to others by and. A
 * property is a field name, or entry.x for field x of the rows of the entry collection entry.
 * Values compare by value: a reference by its id, and numbers whatever their type.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /**
     * The entry collection that a condition of this filter names, or null when all name header
     * fields.
     */
    public String getEntryName() {
        int dot = property.indexOf('.');
        if (dot > 0) {
            return property.substring(0, dot);
        }
        return ands.stream().map(QFilter::getEntryName).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * Whether every condition holds for record. A condition on entry.x is tested on row where one
     * is given (an entry row joined to record), else on each entry row of record, any of which may
     * match.
     */
    public boolean matches(DynamicObject record, DynamicObject row) {
        int dot = property.indexOf('.');
        boolean match;
        if (dot < 0) {
            match = test(record.get(property));
        } else if (null != row) {
            match = test(row.get(property.substring(dot + 1)));
        } else {
            Object rows = record.get(property.substring(0, dot));
            match = rows instanceof Collection && ((Collection<?>) rows).stream()
                .anyMatch(v -> test(((DynamicObject) v).get(property.substring(dot + 1))));
        }
        return match && ands.stream().allMatch(v -> v.matches(record, row));
    }

    private boolean test(Object fieldValue) {
        Collection<?> values = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
        return values.stream().anyMatch(v -> same(fieldValue, v));
    }

    private static boolean same(Object a, Object b) {
        Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
        }
        return Objects.equals(x, y);
    }
}
