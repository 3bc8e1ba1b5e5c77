/*
 * Outcome callbacks for the reset presenter. showServerInfo receives null when a server lookup
 * fails.
 */
package app.account;

import app.model2.Group2;
import app.page.BaseView;
import protocol.ResponseData;

public interface ResetPasswordView extends BaseView {
    void showResetError(int errCode, String message);

    void showResetSuccess();

    void showServerInfo(Group2 config);

    void showTokenResetError(int errCode, String message);

    void showPasswordRule(ResponseData rule);
}
