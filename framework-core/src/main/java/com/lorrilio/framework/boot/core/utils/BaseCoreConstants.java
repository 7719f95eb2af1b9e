/*
 * Groups string constants into nested classes by use: session attribute names, cache key templates
 * and log context key names.
 */
package com.lorrilio.framework.boot.core.utils;

/**
 * Constants定义规范：
 * 全部使用大写Word,Word.Word.Word.方式，如：BASE.MODEL.CONSTANTs
 * 基础包使用BASE.MODEL.*** //如cache
 * 业务包使用：CORE.MODEL.*,CORE.MODEL.SUBMODEL.***（无subModel也可）
 */
public class BaseCoreConstants {

    /**
     * The login random entry's stored value is USER_LOGIN_RANDOM, which differs from its field
     * name.
     */
    public static class SESSION_KEY {
        /**
         * 登录成功的用户，存入session
         */
        public static final String LOGIN_USER_IN_SESSION_KEY = "LOGIN_USER_IN_SESSION_KEY";

        /**
         * 用户权限
         */
        public static final String USER_MENUITEM_IN_SESSION_KEY = "USER_MENUITEM_IN_SESSION_KEY";

        /**
         * 登录时的随机数
         */
        public static final String LOGIN_RANDOM = "USER_LOGIN_RANDOM";
    }

    /**
     * Templates for String.format. For example, formatting CODES_IN_CACHE_KEY with "sys" gives
     * "sys.CODES_IN_CACHE_KEY".
     */
    public static class BASE_CACHE_KEY {
        public static final String CODES_IN_CACHE_KEY = "%s.CODES_IN_CACHE_KEY";
        public static final String VALUE_IN_CACHE_KEY = "%s.VALUE_IN_CACHE_KEY";
        public static final String CSSZ_IN_CACHE_KEY = "%s.CSSZ_IN_CACHE_KEY";
    }

    /**
     * 日志铺码创建参数常量
     */
    public static class MDCK {
        /**
         * Each value equals its own field name.
         */
        public static final String userId = "userId";
        public static final String requestId = "requestId";
        public static final String other = "other";
    }

}
