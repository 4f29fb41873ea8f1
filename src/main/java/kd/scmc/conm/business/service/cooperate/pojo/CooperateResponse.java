/*
 * Reports the outcome of a collaboration sync as a success flag, a message and per-bill details.
 */
package kd.scmc.conm.business.service.cooperate.pojo;

import java.util.Map;

/**
 * 协同响应：默认成功，失败时带提示信息及明细（单据与其错误信息）
 */
public class CooperateResponse {

    /**
     * Starts as true, so a response that is never marked failed reports success.
     */
    private boolean success = true;

    private String msg;

    /**
     * Stays null until the setter is called.
     */
    private Map<Object, String> detail;

    public boolean isSuccess() {
        return success;
    }

    /**
     * Takes a Boolean that is unboxed into the field, so passing null throws NullPointerException.
     */
    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Map<Object, String> getDetail() {
        return detail;
    }

    public void setDetail(Map<Object, String> detail) {
        this.detail = detail;
    }
}
