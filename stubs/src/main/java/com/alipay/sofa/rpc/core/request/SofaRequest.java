/*
 * Stand-in for the RPC framework's request (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.core.request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An RPC request: target service, method, arguments and request props.
 */
public class SofaRequest {

    private String                    targetServiceUniqueName;

    private String                    interfaceName;

    private String                    methodName;

    private Object[]                  methodArgs   = new Object[0];

    private String                    targetAppName;

    private String                    invokeType;

    private final Map<String, Object> requestProps = new ConcurrentHashMap<String, Object>();

    public Object getRequestProp(String key) {
        return requestProps.get(key);
    }

    public void addRequestProp(String key, Object value) {
        if (key != null && value != null) {
            requestProps.put(key, value);
        }
    }

    public Map<String, Object> getRequestProps() {
        return requestProps;
    }

    public String getTargetServiceUniqueName() {
        return targetServiceUniqueName;
    }

    public void setTargetServiceUniqueName(String targetServiceUniqueName) {
        this.targetServiceUniqueName = targetServiceUniqueName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Object[] getMethodArgs() {
        return methodArgs;
    }

    public void setMethodArgs(Object[] methodArgs) {
        this.methodArgs = methodArgs;
    }

    /**
     * This stub has no setter for the target app name, so it always returns null, while the
     * framework's request class also offers setTargetAppName to fill it.
     */
    public String getTargetAppName() {
        return targetAppName;
    }

    public String getInvokeType() {
        return invokeType;
    }

    public void setInvokeType(String invokeType) {
        this.invokeType = invokeType;
    }
}
