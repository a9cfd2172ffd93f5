/*
 * Stand-in for the shaded hessian library's Hessian2Input (it can't be had): a thin subclass handing on to com.caucho hessian.
 */
package com.taobao.hsf.com.caucho.hessian.io;

import java.io.InputStream;

/**
 * Hessian 2 reader.
 */
public class Hessian2Input extends com.caucho.hessian.io.Hessian2Input {

    public Hessian2Input(InputStream is) {
        super(is);
    }
}
