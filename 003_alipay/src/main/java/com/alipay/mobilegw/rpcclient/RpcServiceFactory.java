/*
 * Creates a dynamic proxy for an RPC service interface. Its calls go through RpcDynamicProxy to
 * the given RpcClient, or to the shared RpcClient.instance() by default. The interface is rejected
 * unless at least one of its public methods, its own or inherited, is annotated with
 * OperationType.
 */
package com.alipay.mobilegw.rpcclient;

import com.alipay.mobilegw.adapterservice.annotation.OperationType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 构建对象
 * 
 */
public class RpcServiceFactory {
	public static <T> T getRpcService(Class<T> clazz) {
		return getRpcService(clazz, RpcClient.instance());
	}

	public static <T> T getRpcService(Class<T> clazz, RpcClient rpcClient) {
		if (!clazz.isInterface())
			throw new RuntimeException("class:" + clazz.getCanonicalName() + "is not a interface!");

		if (!containsRpcService(clazz))
			throw new RuntimeException("class:" + clazz.getCanonicalName() + "do not contains a OpertaionType service!");
		
		// The proxy implements the interface's direct superinterfaces first and the interface
		// itself last.
		List<Class<?>> clazzInterfaces = new ArrayList<Class<?>>(Arrays.asList(clazz.getInterfaces()));
		clazzInterfaces.add(clazz);
	    
		// 生成代理类的实例
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(), clazzInterfaces.toArray(new Class[clazzInterfaces.size()]), new RpcDynamicProxy(rpcClient));
	}

	/**
	 * Returns true at the first OperationType annotation found.
	 */
	private static boolean containsRpcService(Class<?> clazz) {
		Method[] methods = clazz.getMethods();
		if (methods == null)
			return false;

		for (Method method : methods) {
			Annotation[] annotations = method.getAnnotations();
			if (annotations == null)
				return false;

			for (Annotation annotation : annotations) {
				if (annotation instanceof OperationType)
					return true;
			}
		}
		return false;
	}
}
