package com.belrazo.binder.ui.flow.transaction.detail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.BinderTransactionVO;

import parcel.ParcelUtils;

/**
 * A transaction's detail page (the transaction pager, named by class) in a stack activity, opened
 * by the ids of the binder and the transaction, as a link names them.
 */
public class TransactionDetailActivity extends MXStackActivity {

    private static final String DETAIL_FRAGMENT = "app.binder.transaction.TransactionPagerFragment";

    public static Intent createIntent(Context context, String binderId, String transactionId) {
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.setObjectId(binderId);
        vo.setItemId(transactionId);
        Bundle args = new Bundle();
        args.putParcelable(BinderTransactionVO.class.getSimpleName(), ParcelUtils.wrap(vo));
        Intent intent = new Intent(context, TransactionDetailActivity.class);
        intent.putExtra("primary_fragment_clazz", DETAIL_FRAGMENT);
        intent.putExtra("primary_fragment_args", args);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
