/*
 * Stand-in for the RPC framework's bolt server (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.server.bolt;

import com.alipay.sofa.rpc.server.Server;

/**
 * The bolt server. The stand-in has no network layer.
 */
public class BoltServer implements Server {
}
