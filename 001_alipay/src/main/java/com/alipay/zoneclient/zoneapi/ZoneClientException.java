/*
 * Runtime exception carrying an optional int return code and an optional message. toString prints
 * a line separator followed by the message when one was supplied, and otherwise prints only the
 * code.
 */
package com.alipay.zoneclient.zoneapi;

/**
 * 异常类
 * 
 */
public class ZoneClientException extends RuntimeException {

    private static final long serialVersionUID = -5594523787772561521L;

    //返回码
    private int               code;

    /**
     * This field is set only by constructors that take a message. A cause-only or code-only
     * exception leaves it null, even though super may derive its own message from the cause.
     */
    private String            message;

    //行分隔符
    private static final String lineSeparator = System.getProperty("line.separator");

    public ZoneClientException() {
        super();
    }

    public ZoneClientException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
    }

    public ZoneClientException(String message) {
        super(message);
        this.message = message;
    }

    public ZoneClientException(Throwable cause) {
        super(cause);
    }

    public ZoneClientException(int code) {
        super();
        this.code = code;
    }

    public ZoneClientException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.message = message;
    }

    public ZoneClientException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public ZoneClientException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    @Override
    public String toString() {
        // When a message is present, toString shows neither the class name nor the code. For
        // example, new ZoneClientException(500) prints "500", while the no-argument constructor
        // prints "0".
        if (message != null) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(lineSeparator);
            strBuilder.append("描述信息：");
            strBuilder.append(message);
            return strBuilder.toString();
        } else {
            return String.valueOf(code);
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
