package com.alipay.sofa.rpc.auth;

import com.alipay.sofa.rpc.core.request.SofaRequest;

/**
 * Service 鉴权接口
 *
 */
public interface Authenticator {

    /** SOURCE APPLICATION ID OF AUTH CONTEXT */
    String KEY_SOURCE_APP_ID           = "source.application.id";

    /** SOURCE ip OF AUTH CONTEXT */
    String KEY_SOURCE_IP               = "source.connection.ip";

    /** DEST APPLICATION ID OF AUTH CONTEXT */
    String KEY_DEST_APP_ID             = "destination.application.id";

    /** SERVICE NAME OF AUTH CONTEXT */
    String KEY_DEST_SERVICE_NAME       = "destination.service.name";

    /** METHOD NAME OF AUTH CONTEXT */
    String KEY_DEST_METHOD_NAME        = "destination.method.name";

    String HEAD_VERIFY_APP_NAME        = "rpc_auth_verify_app_name";

    /** 鉴权开关 */
    String OBSERVER_MODE               = "OBSERVER";

    /** 黑名单模式 */
    String BLACKLIST                   = "BLACKLIST";

    /** 白名单模式 */
    String WHITELIST                   = "WHITELIST";

    /** 规则分隔符 */
    String RULE_SEPARATOR              = ",";

    /** 不通过 **/
    String RESULT_FORBIDDEN            = "FORBIDDEN";

    /** 通过 **/
    String RESULT_PASS                 = "PASS";

    String IDENTITYVERIFY              = "IDENTITYVERIFY";

    boolean authenticate(SofaRequest sofaRequest);
}
