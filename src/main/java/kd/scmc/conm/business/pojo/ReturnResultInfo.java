/*
 * Carries the outcome of one bill operation, as filled in by OperateExecuteHelper.
 */
package kd.scmc.conm.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作执行结果：是否成功、成功的单据主键、提示信息
 */
public class ReturnResultInfo {

    private boolean success;

    /**
     * Starts as an empty list, so the getter returns an empty list rather than null unless the
     * setter is given null. OperateExecuteHelper relies on this when it rolls back.
     */
    private List<Object> successList = new ArrayList<>();

    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<Object> successList) {
        this.successList = successList;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
