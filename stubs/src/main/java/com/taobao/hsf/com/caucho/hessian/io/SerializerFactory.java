/*
 * Stand-in for the shaded hessian library's SerializerFactory (it can't be had): a thin subclass handing on to com.caucho hessian.
 */
package com.taobao.hsf.com.caucho.hessian.io;

/**
 * Hessian serializer factory.
 */
public class SerializerFactory extends com.caucho.hessian.io.SerializerFactory {

    public SerializerFactory() {
        super();
    }

    public SerializerFactory(ClassLoader loader) {
        super(loader);
    }
}
