package kd.bos.dataentity;

/**
 * Stand-in for the host platform's operation options; the stand-in operations take none.
 */
public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
