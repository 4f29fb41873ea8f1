package kd.bos.dataentity.metadata;

import java.util.Collection;

/**
 * Stand-in for the host platform's entity type contract.
 */
public interface IDataEntityType {

    String getName();

    Collection<? extends IDataEntityProperty> getProperties();
}
