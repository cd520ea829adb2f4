package com.pririzo.loginlib;

/**
 * 保存登录令牌，HTTPTools 从这里读取 token 请求头
 */
public final class YHLogin {
    private static final YHLogin instance = new YHLogin();

    private volatile String token;

    private YHLogin() {
    }

    public static YHLogin getInstance() {
        return instance;
    }

    /**
     * Null until the app sets a token.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
