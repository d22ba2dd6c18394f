/*
 * Stand-in for the host platform: the base of every record, which knows its primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    /**
     * 主键值
     */
    public abstract Object getPkValue();
}
