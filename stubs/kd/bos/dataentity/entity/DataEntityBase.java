// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.dataentity.entity;

/** Base of data entities: a primary key. */
public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
