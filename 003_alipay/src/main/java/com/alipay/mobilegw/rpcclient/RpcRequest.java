/*
 * Holds one call's operation, arguments, expected return type and transport choices;
 * RpcClient.execute0 reads isUseHttpGet and isVersion2 to pick the codec.
 */
package com.alipay.mobilegw.rpcclient;

import com.alipay.mobilegw.adapterservice.annotation.DataType;
import com.google.protobuf.MessageLite;

import java.lang.reflect.Type;

/**
 * 请求
 * 
 */
public class RpcRequest {
	private String operationType;
	private Object[] args;
	private Type returnType;
	private boolean signCheck; //是否执行签名验证
	/**
	 * Left at 0 unless set. Any value other than 2 leads to RpcV1Codec, unless the request is
	 * protobuf or uses GET.
	 */
	private int rpcVersion;
	private DataType.Type dataType;
	private String bizTargetHost;
	private boolean useHttpGet;
	
	public boolean isUseHttpGet() {
		return useHttpGet;
	}

	public void setUseHttpGet(boolean useHttpGet) {
		this.useHttpGet = useHttpGet;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}

	public Object[] getArgs() {
		return args;
	}

	public void setArgs(Object[] args) {
		this.args = args;
	}

	public Type getReturnType() {
		return returnType;
	}

	public void setReturnType(Type returnType) {
		this.returnType = returnType;
	}

	public boolean isSignCheck() {
		return signCheck;
	}

	public void setSignCheck(boolean signCheck) {
		this.signCheck = signCheck;
	}

    public int getRpcVersion() {
        return rpcVersion;
    }

    public void setRpcVersion(int version) {
        this.rpcVersion = version;
    }

    /**
     * Protobuf requests count as version 2 whatever rpcVersion says; for example, rpcVersion 1
     * with a single MessageLite argument still selects RpcV2Codec.
     */
    public boolean isVersion2() {
        if ( rpcVersion == 2 ) {
            return true;
        } else if ( isProtobuf() ) {
            return true;
        }
        return false;
    }

    public boolean isProtobuf() {
        // True when the only argument is a MessageLite or the data type is declared PROTOBUF; two
        // MessageLite arguments without the declaration do not count.
        return (getArgs() != null && getArgs().length == 1 && getArgs()[0] instanceof MessageLite) || (dataType == DataType.Type.PROTOBUF);
    }

    public DataType.Type getDataType() {
        return dataType;
    }

    public void setDataType(DataType.Type dataType) {
        this.dataType = dataType;
    }

    public String getBizTargetHost() {
        return bizTargetHost;
    }

    public void setBizTargetHost(String bizTargetHost) {
        this.bizTargetHost = bizTargetHost;
    }
}
