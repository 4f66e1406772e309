package com.tencent.ysdk.module.user;

/** Stand-in for the app store's sign-in and billing SDK (not served here, not rebuilt). */
public interface UserListener {
    void OnLoginNotify(UserLoginRet ret);

    void OnWakeupNotify(WakeupRet ret);

    void OnRelationNotify(UserRelationRet ret);
}
