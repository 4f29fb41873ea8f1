package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform's property contract.
 */
public interface IDataEntityProperty {

    String getName();
}
