package com.welmevex.interfaces;

/**
 * Answers of CommonUtils.login and CommonUtils.judgeCode: onSuccess after a new login, so the
 * caller can repeat its request; onFailure when the login is lost; onReqSuccess and onReqFailure
 * for the request's own result codes.
 */
public interface ReLoginListener {

    void onSuccess();

    void onFailure();

    void onReqSuccess();

    void onReqFailure();
}
