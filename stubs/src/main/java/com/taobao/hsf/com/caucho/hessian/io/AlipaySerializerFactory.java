/*
 * Stand-in for the shaded hessian library's AlipaySerializerFactory (it can't be had): a thin subclass handing on to com.caucho hessian.
 */
package com.taobao.hsf.com.caucho.hessian.io;

/**
 * Serializer factory that loads classes through the given class loader.
 */
public class AlipaySerializerFactory extends SerializerFactory {

    public AlipaySerializerFactory(ClassLoader loader) {
        super(loader);
    }
}
