/*
 * Mutable holder for a publish judgment: a success flag that starts false and a cell string that
 * defaults to "all" until set, both rendered by toString.
 */
package com.alipay.sofa.rpc.api.ldc;

public class LdcPublishJudgeResult {

    private boolean success;

    private String  cell = "all";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    @Override
    public String toString() {
        return "LdcPublishJudgeResult{" + "success=" + success + ", cell='" + cell + '\'' + '}';
    }
}
