package com.belrazo.mepsdk.timeline;

import android.content.Context;

import com.belrazo.mepsdk.account.AccountManager;

import app.media2.BinderActionUtil;
import app.model2.AccountEntity;
import app.model2.UserBinder;

/**
 * What a conversation offers on the timeline: whether it can be marked a favourite there, and
 * whether that needs a premium account (a basic one is told to upgrade).
 */
public final class TimelineFeature {

    private TimelineFeature() {
    }

    /** A loaded conversation that is not archived can be marked a favourite. */
    public static boolean canToggleNotify(UserBinder binder) {
        return binder != null && !binder.isArchive();
    }

    /** The current account is not premium, or there is none. */
    public static boolean isPremiumRequired() {
        AccountEntity account = AccountManager.getInstance().getCurrentAccount();
        return account == null || !account.isPremium();
    }

    public static void showUpgradeDialog(Context context) {
        BinderActionUtil.showUpgradeAlert(context);
    }
}
