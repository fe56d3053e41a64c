// Stand-in for the host platform's ORM: the base of every data entity.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
