package kd.bos.entity;

/**
 * Stand-in for the host platform's entry type: the row type of an entry collection.
 */
public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
