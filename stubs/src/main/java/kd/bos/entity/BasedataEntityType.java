package kd.bos.entity;

/**
 * Stand-in for the host platform's base data type. The masterid type tells whether the record is
 * its own master (1) or business information pointing at a master (2).
 */
public class BasedataEntityType extends MainEntityType {

    private final int masteridType;

    public BasedataEntityType(String name, int masteridType) {
        super(name);
        this.masteridType = masteridType;
    }

    public int getMasteridType() {
        return masteridType;
    }
}
