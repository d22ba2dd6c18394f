/*
 * Stand-in for the treasury base module: the letter-of-credit product types, each with its id
 * (a numeric string), its code and its document's entity.
 */
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {

    /**
     * 信用证
     */
    LC_LETTER("2101", "lc_letter", "lc_lettercredit"),
    /**
     * 到单
     */
    LC_ARRIVAL("2102", "lc_arrival", "lc_arrival"),
    /**
     * 交单
     */
    LC_PRESENT("2103", "lc_present", "lc_present"),
    /**
     * 福费廷
     */
    LC_FORFAIT("2104", "lc_forfait", "lc_forfait");

    private final String id;

    private final String value;

    private final String entity;

    ProductTypeEnum(String id, String value, String entity) {
        this.id = id;
        this.value = value;
        this.entity = entity;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getEntity() {
        return entity;
    }
}
