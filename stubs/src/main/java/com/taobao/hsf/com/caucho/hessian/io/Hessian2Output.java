/*
 * Stand-in for the shaded hessian library's Hessian2Output (it can't be had): a thin subclass handing on to com.caucho hessian.
 */
package com.taobao.hsf.com.caucho.hessian.io;

import java.io.OutputStream;

/**
 * Hessian 2 writer.
 */
public class Hessian2Output extends com.caucho.hessian.io.Hessian2Output {

    public Hessian2Output(OutputStream os) {
        super(os);
    }
}
