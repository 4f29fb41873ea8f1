package kd.bos.entity.operate.result;

/**
 * Stand-in for the host platform's operation error: which bill failed and why.
 */
public class OperateErrorInfo {

    private Object pkValue;
    private String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return pkValue + ": " + message;
    }
}
