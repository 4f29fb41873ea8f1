package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform's entry (collection) property contract.
 */
public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
