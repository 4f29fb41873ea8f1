package kd.bos.entity;

/**
 * Stand-in for the host platform's main entity type: a bill or base data, stored under its name,
 * belonging to an app.
 */
public class MainEntityType extends EntityType {

    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
