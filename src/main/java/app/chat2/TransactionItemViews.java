/*
 * Builds a list row for one transaction step group, plus static helpers for grouping steps,
 * classifying groups, styling status labels and checking whether the first step is ready.
 * bindTransactionItem inflates a full or "waiting" layout based on displayType, the factory's
 * visibility flags, status and step count. It then binds assignee or group covers, picks a status
 * text and color pair that it applies through applyTintedLabel or applyFilledLabel, and sets the
 * cover alpha. It may also show a reassign button whose popup forwards to the item listener.
 * groupByBinder produces the TransactionGroup lists that the row binder and getGroupType read, and
 * no state is kept between calls.
 */
package app.chat2;

import app.res.R;
import android.view.Menu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.action2.FeedItemHolder;
import app.interactor.AppContext;
import app.media2.BinderActionUtil;
import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.util.AppLifecycle;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Transaction;
import theme.ColorUtils;

import com.belrazo.binder.ui.action.AssigneeItemFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.ActionSummaryFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import steps.ui.TransactionStepViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TransactionItemViews {

    /**
     * Inflates one new row, binds it from transaction and transactionGroup, and appends it to
     * container, so each call with a non-null container adds exactly one view. displayType 1 shows
     * an assignee row with a label only. displayType 2 hides the cover, and other values show it;
     * in both those cases single-binder groups get a progress summary and other groups get an
     * assignee row.
     */
    public static void bindTransactionItem(final Context context,
                                           ViewGroup container,
                                           final Transaction transaction,
                                           final TransactionGroup transactionGroup,
                                           int stepsSizeOfGroup,
                                           int indexInGroup,
                                           int groupType,
                                           int displayType,
                                           AssigneeItemFactory factory,
                                           final FeedItemHolder.ItemActionListener actionItemClickListener) {

        // Nothing is inflated or added when there is no container.
        if (container == null) {
            return;
        }

        // Whether the cover is drawn dimmed
        boolean dimCover = true;

        int txStatus = transaction.getStatus();
        boolean isHalfView = false;
        View itemView = null;
        // In display type 1 the full layout is used when any factory visibility flag is set,
        // status is at least 30 or the step count is at least 20; otherwise the waiting layout is
        // used and isHalfView is set, and the separator is hidden in all three cases. Other
        // display types use the waiting layout only when stepsSizeOfGroup equals the group index
        // and status is below 30. For example, 3 and 3 with status 10 gives the waiting row.
        if (displayType == 1) {
            if (factory != null && (factory.isMeVisible() || factory.isExternalVisible() || factory.isTeamVisible())) {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_action_member, null, false);
                itemView.findViewById(R.id.v_more_action_separator).setVisibility(View.GONE);
            } else if (txStatus >= 30 || transactionGroup.getStepCount() >= 20) {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_action_member, null, false);
                itemView.findViewById(R.id.v_more_action_separator).setVisibility(View.GONE);
            } else {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_action_waiting_member, null, false);
                itemView.findViewById(R.id.v_more_action_separator).setVisibility(View.GONE);
                isHalfView = true;
            }
        } else if (factory != null && (factory.isMeVisible() || factory.isExternalVisible() || factory.isTeamVisible())) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_action_member, null, false);
        } else if (stepsSizeOfGroup == transactionGroup.getIndex() && txStatus < 30) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_action_waiting_member, null, false);
            isHalfView = true;
        } else {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_action_member, null, false);
        }

        // These two form the text and background pair passed to applyFilledLabel; the theme lookup
        // falls back to 0 when the attribute is missing.
        int colorSecondary = ColorUtils.getThemeColor(context, R.attr.colorSecondary, 0);
        int colorMain = context.getResources().getColor(R.color.label_fill);


        TextView tvStepNum = itemView.findViewById(R.id.tv_step_nums);
        MXCoverView coverView = itemView.findViewById(R.id.assignee_cover);
        TextView tvOwner = itemView.findViewById(R.id.tv_assignee_name);
        TextView tvMyself = itemView.findViewById(R.id.assignee_myself);
        TextView tvStatus = itemView.findViewById(R.id.tv_action_status);
        TextView tvDeactive = itemView.findViewById(R.id.tv_deactive);
        ImageView ivFileJumio = itemView.findViewById(R.id.iv_file_jumio);
        View idCheck = (TextView) itemView.findViewById(R.id.tv_idcheck);
        MXGroupStepsProgressView progressView = itemView.findViewById(R.id.progress_item);
        ImageView ivStatus = itemView.findViewById(R.id.iv_status);


        // The step number takes the primary color only on a waiting row of non-zero type that sits
        // at the group's current index with status below 30.
        if (isHalfView && transaction.getType() != 0 && stepsSizeOfGroup == transactionGroup.getIndex() && txStatus < 30) {
            tvStepNum.setTextColor(ColorUtils.getThemeColor(tvStepNum, R.attr.colorPrimary));
        }

        BoardCollaborator collaborator = transactionGroup.getCollaborator();

        // Display type 1 picks the label by checking the step count first (20, 30, 40), then
        // status (30, 50, 40), then the factory's external and team flags, then a fallback. For
        // example, step count 20 with type 75 and group status code 100 gives a tinted "Received".
        if(displayType == 1){
            if(factory!=null){
                factory.createAssigneeItem(collaborator, coverView, tvOwner, tvMyself,ivStatus, null);
            }else {
                ivStatus.setVisibility(AppLifecycle.hasBadge(collaborator)?View.VISIBLE:View.GONE);
                tvOwner.setText(DisplayNames.preferredName(collaborator));
                tvMyself.setVisibility(collaborator.isMyself2() ? View.VISIBLE : View.GONE);
                CoverLoader.loadItemCover(coverView, collaborator, false);
            }
            coverView.setVisibility(View.VISIBLE);
            if (transactionGroup.getStepCount() == 20) {
                if (transaction.getType() == 20) {
                    applyTintedLabel(tvStatus,AppContext.getResourceString(R.string.Complete),AppContext.getColor(R.color.m13));
                } else if (transaction.getType() == 10) {
                    applyTintedLabel(tvStatus,AppContext.getResourceString(R.string.Preparing),AppContext.getColor(R.color.m13));
                } else if (transaction.getType() == 75) {
                    if (transactionGroup.getStatusCode() == 100) {
                        applyTintedLabel(tvStatus,AppContext.getResourceString(R.string.Received),AppContext.getColor(R.color.m13));
                    } else {
                        applyTintedLabel(tvStatus,AppContext.getResourceString(R.string.Uploading),AppContext.getColor(R.color.m13));
                    }
                } else if (transaction.getType() == 40) {
                    applyTintedLabel(tvStatus,AppContext.getResourceString(R.string.Signing),AppContext.getColor(R.color.m13));
                } else if (transaction.getType() == 79) {
                    applyTintedLabel(tvStatus,AppContext.getResourceString(R.string.Task),AppContext.getColor(R.color.m13));
                } else {
                    applyTintedLabel(tvStatus,AppContext.getResourceString(R.string.Task),AppContext.getColor(R.color.m13));
                }
            } else if (transactionGroup.getStepCount() == 30) {
                // With step count 30, types 10, 75 and 78 read as a tinted Waiting, and every
                // other type reads as a filled Internal.
                if (transaction.getType() != 10 && transaction.getType() != 75 && transaction.getType() != 78) {
                    applyFilledLabel(tvStatus,AppContext.getResourceString(R.string.Internal),colorSecondary,colorMain);
                } else {
                    applyTintedLabel(tvStatus,AppContext.getResourceString(R.string.Waiting),AppContext.getColor(R.color.m11));
                }
            } else if (transactionGroup.getStepCount() == 40) {
                applyFilledLabel(tvStatus,AppContext.getResourceString(R.string.Processing),colorSecondary,colorMain);
            } else if (txStatus == 30) {
                if (transaction.getType() == 20) {
                    applyTintedLabel(tvStatus,AppContext.getResourceString(R.string.Complete),AppContext.getColor(R.color.m13));
                } else {
                    applyTintedLabel(tvStatus,AppContext.getResourceString(R.string.Preparing),AppContext.getColor(R.color.m13));
                }
            } else if (txStatus == 50) {
                applyFilledLabel(tvStatus,AppContext.getResourceString(R.string.Expired),colorSecondary,colorMain);
            } else if (txStatus == 40) {
                applyFilledLabel(tvStatus,AppContext.getResourceString(R.string.Internal),colorSecondary,colorMain);
            } else if (factory != null && factory.isExternalVisible()) {
                applyFilledLabel(tvStatus,AppContext.getResourceString(R.string.External),colorSecondary,colorMain);
            } else if (factory != null && factory.isTeamVisible()) {
                applyFilledLabel(tvStatus,AppContext.getResourceString(R.string.Processing),colorSecondary,colorMain);
            } else {
                // In the fallback the completed or action-completed text is used only for type 75;
                // other types show the lowercase task string in the primary color, and the cover
                // is not dimmed.
                int itemStatus = transactionGroup.getStatusCode();
                String status = "";
                if (itemStatus == 100) {
                    status = context.getString(R.string.Completed);
                } else {
                    status = context.getString(R.string.Action_completed);
                }
                applyTintedLabel(tvStatus,transaction.getType() == 75 ? status : AppContext.getResourceString(R.string.task),
                        ColorUtils.getThemeColor(tvStatus, R.attr.colorPrimary));
                dimCover = false;
            }

            // The file button is hidden here but can be shown again by the reassign check near the
            // end.
            if(ivFileJumio!=null)
                ivFileJumio.setVisibility(View.GONE);
            if(progressView!=null)
                progressView.setVisibility(View.GONE);
        }else {
            if (displayType == 2) {
                if(coverView!=null)
                    coverView.setVisibility(View.GONE);
            }else{
                if(coverView!=null)
                    coverView.setVisibility(View.VISIBLE);
            }

            // The step number shows indexInGroup exactly as passed.
            tvStepNum.setText(String.valueOf(indexInGroup));

            // A single-binder group is summarised by its top three member covers and its title,
            // with a progress bar in place of the label whenever the chosen status text stays
            // empty.
            if (transactionGroup.isSingleBinder()) {
                CoverLoader.loadTopThreeCovers(coverView, transactionGroup.getMembers());
                tvOwner.setText(transactionGroup.getTitle());
                tvMyself.setVisibility(View.GONE);
                ivFileJumio.setVisibility(View.VISIBLE);
                int progress = transactionGroup.getCompletedCount();
                int resColor = 0;
                int progressColor = 0;
                String status = "";
                // Checked in this order: completed, waiting, status 30, 50, 40, then the rest.
                // Completed and status 30 set progress state 100 with no label, and status 30 also
                // forces progress to the total.
                boolean isGroupCompleted = transactionGroup.isCompleted();
                if (isGroupCompleted) {
                    status = "";
                    resColor = context.getResources().getColor(R.color.m13);
                    if(progressView!=null)
                        progressView.setState(100);
                } else if (transactionGroup.isWaiting()) {
                    status = context.getString(R.string.Waiting);
                    resColor = context.getResources().getColor(R.color.m11);
                } else if (txStatus == 30) {
                    status = "";
                    resColor = context.getResources().getColor(R.color.m13);
                    if(progressView!=null)
                        progressView.setState(100);
                    progress = transactionGroup.getTotalCount();
                } else if (txStatus == 50) {
                    status = context.getString(R.string.Expired);
                    resColor = colorSecondary;
                    progressColor = colorMain;
                } else if (txStatus == 40) {
                    status = context.getString(R.string.External);
                    resColor = colorSecondary;
                    progressColor = colorMain;
                } else {
                    // In the last case the status stays empty, so the progress bar is always
                    // shown. At the current index it takes state 200; elsewhere colors are set but
                    // not used, because no label is drawn.
                    if (stepsSizeOfGroup == transactionGroup.getIndex()) {
                        if(progressView!=null)
                            progressView.setState(200);
                    } else {
                        resColor = colorSecondary;
                        progressColor = colorMain;
                    }
                }

                // An empty status shows the completed-of-total progress (for example 2 of 5)
                // instead of a label. Otherwise progressColor 0 selects the tinted style and any
                // other value the filled style.
                if (TextUtils.isEmpty(status)) {
                    if(progressView!=null) {
                        progressView.setVisibility(View.VISIBLE);
                        progressView.updateProgress(progress, transactionGroup.getTotalCount());
                    }
                } else {
                    if (tvStatus != null) {
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(status);
                        if (progressColor == 0) {
                            applyTintedLabel(tvStatus,status,resColor);
                        } else {
                            applyFilledLabel(tvStatus,status,resColor,progressColor);
                        }
                    }
                }

                // The highlight badge is skipped while progress state is 200; its background is
                // tinted by multiplication and set to alpha 26 of 255, about ten percent.
                if (transactionGroup.isHighlighted() && progressView.getState() != 200 && idCheck != null) {
                    idCheck.setVisibility(View.VISIBLE);
                    int highlightColor = context.getResources().getColor(R.color.m3);
                    Drawable idCheckDrawable = idCheck.getBackground();
                    idCheckDrawable.setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
                    idCheckDrawable.setAlpha(26);
                }

                // Only single-binder rows open the action summary when tapped.
                itemView.setOnClickListener(v -> openTransactionDetail(context, transaction, transactionGroup, stepsSizeOfGroup, v));
            }else {
                if(factory!=null){
                    factory.createAssigneeItem(collaborator, coverView, tvOwner, tvMyself,ivStatus, null);
                }else {
                    ivStatus.setVisibility(AppLifecycle.hasBadge(collaborator)?View.VISIBLE:View.GONE);
                    CoverLoader.loadItemCover(coverView, collaborator, false);
                    tvOwner.setText(DisplayNames.preferredName(collaborator));
                    tvMyself.setVisibility(collaborator.isMyself2() ? View.VISIBLE : View.GONE);
                }
                String status = "";
                int resColor = 0;
                int progressColor = 0;

                // Checked in this order: completed, waiting, status 30, 50, 40, factory external
                // flag, factory team flag, then a fallback. Only the completed, waiting and status
                // 30 branches leave progressColor 0 and get a tinted label.
                if (transactionGroup.isCompleted()) {
                    if (transaction.getType() == 20) {
                        status = context.getString(R.string.Complete);
                    } else if (transaction.getType() == 10) {
                        status = context.getString(R.string.Preparing);
                    } else if (transaction.getType() == 75) {
                        if (transactionGroup.getStatusCode() == 100) {
                            status = context.getString(R.string.Received);
                        } else {
                            status = context.getString(R.string.Uploading);
                        }
                    } else if (transaction.getType() == 79) {
                        status = context.getString(R.string.Task);
                    } else {
                        status = context.getString(R.string.Task);
                    }
                    resColor = context.getResources().getColor(R.color.m13);
                } else if (transactionGroup.isWaiting()) {
                    status = context.getString(R.string.Waiting);
                    resColor = context.getResources().getColor(R.color.m11);
                } else if (txStatus == 30) {
                    // At status 30, types 30 and 77 read Task, type 40 reads Signing, and every
                    // other type reads Preparing.
                    if (transaction.getType() != 30 && transaction.getType() != 77) {
                        if (transaction.getType() == 40) {
                            status = context.getString(R.string.Signing);
                        } else {
                            status = context.getString(R.string.Preparing);
                        }
                    } else {
                        status = context.getString(R.string.Task);
                    }
                    resColor = context.getResources().getColor(R.color.m13);
                } else if (txStatus == 50) {
                    status = context.getString(R.string.Expired);
                    resColor = colorSecondary;
                    progressColor = colorMain;
                } else if (txStatus == 40) {
                    status = context.getString(R.string.External);
                    resColor = colorSecondary;
                    progressColor = colorMain;
                } else if (factory != null && factory.isExternalVisible()) {
                    status = context.getString(R.string.External);
                    resColor = colorSecondary;
                    progressColor = colorMain;
                } else if (factory != null && factory.isTeamVisible()) {
                    status = context.getString(R.string.Processing);
                    resColor = colorSecondary;
                    progressColor = colorMain;
                } else {
                    // In the fallback the cover is not dimmed. At the current index the completed
                    // or action-completed text is kept only for type 75, and any other type is
                    // overwritten with the lowercase task string. Before that index, type 30 shows
                    // Payment, type 75 shows Completed or Payment_request depending on status code
                    // 100, and other types show About_to_start as a filled label.
                    dimCover = false;
                    if (stepsSizeOfGroup == transactionGroup.getIndex()) {
                        int payloadType = transactionGroup.getStatusCode();
                        if(payloadType==100)
                            status = context.getString(R.string.Completed);
                        else
                            status = context.getString(R.string.Action_completed);

                        if(transaction.getType()!= 75) {
                            status = context.getString(R.string.task);
                        }

                        resColor = ColorUtils.getThemeColor(tvStatus, R.attr.colorPrimary);
                    } else {
                        if(transaction.getType() == 30) {
                            status = context.getString(R.string.Payment);
                        } else if (transaction.getType() == 75) {
                            int payoutType = transactionGroup.getStatusCode();
                            if (payoutType == 100) {
                                status = context.getString(R.string.Completed);
                            } else {
                                status = context.getString(R.string.Payment_request);
                            }
                        } else {
                            status = context.getString(R.string.About_to_start);
                        }
                        resColor = colorSecondary;
                        progressColor = colorMain;
                    }
                }

                // When tvStatus is null the else branch runs, and applyFilledLabel then returns at
                // once on the null label.
                if (tvStatus != null && progressColor == 0) {
                    applyTintedLabel(tvStatus,status,resColor);
                } else {
                    applyFilledLabel(tvStatus,status,resColor,progressColor);
                }

                ivFileJumio.setVisibility(View.GONE);
            }
        }
        // This replaces whatever label was chosen above: External_wf for types other than 75, and
        // Completed or Payment_request for type 75. It also dims the cover again.
        if (factory != null && factory.isMeVisible()) {
            String status = transactionGroup.getStatusCode() == 100
                    ? context.getString(R.string.Completed)
                    : context.getString(R.string.Payment_request);
            applyFilledLabel(tvStatus,transaction.getType() != 75 ?
                            AppContext.getResourceString(R.string.External_wf) : status,
                    colorSecondary,colorMain);
            dimCover = true;
        }

        boolean hasDeactivatedOwner = false;
        // For non-single-binder rows, a disabled or external-account collaborator swaps the status
        // label for the deactivated text, with External_account taking precedence; otherwise the
        // status label is made visible again.
        if (!transactionGroup.isSingleBinder()) {
            if (collaborator != null && (collaborator.isDisabled() || collaborator.isExternalAccount())) {
                tvStatus.setVisibility(View.GONE);
                tvDeactive.setVisibility(View.VISIBLE);
                String status = AppContext.getResourceString(R.string.Deactivated);
                if (collaborator.isExternalAccount()) {
                    status = AppContext.getResourceString(R.string.External_account);
                }
                tvDeactive.setText(status);
                tvDeactive.setTextColor(ColorUtils.getThemeColor(tvDeactive, R.attr.colorSecondary));
                hasDeactivatedOwner = true;
            } else {
                tvStatus.setVisibility(View.VISIBLE);
                tvDeactive.setVisibility(View.GONE);
            }
        }

        // The cover is fully opaque only when nothing asked for dimming and the owner is active;
        // otherwise it is drawn at 0.6 alpha.
        if (!dimCover && !hasDeactivatedOwner)
            coverView.setAlpha(1.0f);
        else
            coverView.setAlpha(0.6f);

        // The Board is built from the transaction's object id to get the owner and the invite
        // check used for reassignment.
        Board binder = new Board(transaction.getObjectId());
        BoardCollaborator owner = binder.getOwner();
        // Requires a non-empty step list; groupByBinder creates a group only when it has at least
        // one step.
        Transaction.TransactionStep step = transactionGroup.getSteps().get(0);

        boolean isFromGatewayViewer = false;
        // Factory layout ids 100 and 101 turn off the reassign button.
        if(factory!=null && (factory.getLayoutId()==100 || factory.getLayoutId()==101)) {
            isFromGatewayViewer = true;
        }

        // The reassign button appears only if every condition holds. Type 78 is allowed only with
        // the exact subtype string, types 75 and 77 are excluded, and single-binder groups, hidden
        // steps and steps with a pending check are excluded. The permission check must also pass
        // for the owner, the creator and this collaborator.
        if (ivFileJumio != null && BinderUtil.isInviteRequired(binder)
                && !isFromGatewayViewer
                && !transaction.isLocked() && (transaction.getType()!= 78 || TextUtils.equals(transaction.getSubtype(), "Jumio"))
                && transaction.getType()!= 75
                && transaction.getType()!= 77
                && !transactionGroup.isSingleBinder() && !step.isHidden() && !isJumioPending(transaction)
                && BinderActionUtil.canReassignAction(owner, transaction.getCreator(), collaborator, true)) {
            ivFileJumio.setVisibility(View.VISIBLE);
            ivFileJumio.setImageResource(R.drawable.ic_action_assign);
            ivFileJumio.setOnClickListener(v -> showItemPopupMenu(context, ivFileJumio, actionItemClickListener, step, v));
        }

        // The row is added only after binding is complete.
        container.addView(itemView);
    }

    /**
     * Returns false for null, for types other than 78, or for an empty step list; otherwise
     * returns the first step's pending flag.
     */
    public static boolean isJumioPending(Transaction transaction) {
        if(transaction == null){
            return false;
        }

        if(transaction.getType() == 78 && !transaction.getSteps().isEmpty()){
            Transaction.TransactionStep step = transaction.getSteps().get(0);
            return step.isPendingJumio();
        }

        return false;
    }

    /**
     * Opens the action summary screen in a stacked activity, passing the group index and the
     * group's step count.
     */
    private static void openTransactionDetail(Context context, Transaction transaction, TransactionGroup transactionGroup, int stepsSizeInGroup, View v) {
        UiUtils.startStackActivity(context, Navigator.getActivityClass(8), ActionSummaryFragment.class.getName(),
                ActionSummaryFragment.newInstance(transaction, transactionGroup.getIndex(), stepsSizeInGroup),
                ActionSummaryFragment.class.getSimpleName());
    }

    /**
     * Returns 0 for a null or empty list and 1 for a single group, whatever its size. Otherwise it
     * returns 3 when every group has one step, 2 when none has exactly one, and 4 for a mix; for
     * example, step counts [1, 3] give 4.
     */
    public static int getGroupType(List<TransactionGroup> groups) {
        int stepSubSize1Count = 0;
        int stepSubSizeBigThan1Count = 0;
        int groupType = 0;
        if(groups!=null && !groups.isEmpty()){
            if(groups.size()==1)
                return 1;
            for (TransactionGroup group : groups) {
                if(group.getSteps().size()==1)
                    stepSubSize1Count++;
                else
                    stepSubSizeBigThan1Count++;
            }
            if(stepSubSize1Count == groups.size())
                groupType = 3;
            else if(stepSubSizeBigThan1Count==groups.size())
                groupType = 2;
            else
                groupType = 4;
        }

        return groupType;
    }

    /**
     * Id 2022 is the only item added by showItemPopupMenu; true is returned for any item, so the
     * click is always consumed.
     */
    private static boolean onMenuItemClick(FeedItemHolder.ItemActionListener actionItemClickListener,Transaction.TransactionStep step,MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == 2022) {
            if (actionItemClickListener != null) {
                actionItemClickListener.onFileSelected(step);
            }
        }
        return true;
    }

    /**
     * Builds a one-item popup anchored to the reassign button and routes its selection to the
     * listener with this step.
     */
    private static void showItemPopupMenu(Context context, ImageView imageView, FeedItemHolder.ItemActionListener actionItemClickListener, Transaction.TransactionStep step, View v) {
        PopupMenu popupMenu = new PopupMenu(context, imageView);
        popupMenu.getMenu().add(Menu.NONE, 2022, Menu.NONE, R.string.Reassign);
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            return TransactionItemViews.onMenuItemClick(actionItemClickListener, step, menuItem);
        });
        popupMenu.show();
    }

    /**
     * When grouping, steps are bucketed by order number converted to a string, and the keys list
     * keeps first-seen order, which the HashMap alone would not. Each key takes the first
     * BinderInfo whose binder id string equals it, or null. For example, order numbers 5, 7, 5
     * give group 5 with the first and third steps, then group 7. Without grouping, each step
     * becomes its own group with a null binder.
     */
    public static List<TransactionGroup> groupByBinder(List<Transaction.BinderInfo> binders, List<Transaction.TransactionStep> results, boolean groupByBinder) {
        List<TransactionGroup> groupSteps = new ArrayList<>();
        if (groupByBinder) {
            ArrayList<String> keys = new ArrayList<String>();
            HashMap<String, List<Transaction.TransactionStep>> binderStepsMap = new HashMap<>(); // <binder, actions>
            for (Transaction.TransactionStep step:results) {
                int groupId = step.getOrderNumber();
                if (binderStepsMap.containsKey(String.valueOf(groupId))) {
                    binderStepsMap.get(String.valueOf(groupId)).add(step);
                } else {
                    ArrayList<Transaction.TransactionStep> steps = new ArrayList<>();
                    steps.add(step);
                    binderStepsMap.put(String.valueOf(groupId), steps);
                    keys.add(String.valueOf(groupId));
                }
            }

            for (String key : keys) {
                Transaction.BinderInfo binder = null;
                if(binders!=null) {
                    Iterator<Transaction.BinderInfo> iterator = binders.iterator();
                    while (iterator.hasNext()) {
                        Transaction.BinderInfo info = iterator.next();
                        if (TextUtils.equals(String.valueOf(info.getBinderId()), key)) {
                            binder = info;
                            break;
                        }
                    }
                }

                // parseInt cannot fail here, because every key came from String.valueOf of an int.
                groupSteps.add(new TransactionGroup(Integer.parseInt(key), binder, binderStepsMap.get(key)));
            }
        } else {
            for (int index = 0; index < results.size(); index++) {
                Transaction.TransactionStep transactionStep = results.get(index);
                groupSteps.add(new TransactionGroup(transactionStep.getOrderNumber(), null, Collections.singletonList(transactionStep)));
            }
        }
        return groupSteps;
    }

    /**
     * Sets text and background to the same color, with the background alpha at (int)(255 * 0.1),
     * which is 25. The background must be a GradientDrawable or the cast throws, and mutate()
     * keeps the color change off drawables that share its state.
     */
    public static void applyTintedLabel(TextView label,String text,int color){
        if (label == null)
            return;
        label.setVisibility(View.VISIBLE);
        label.setText(text);
        label.setTextColor(color);
        GradientDrawable gradientDrawable = (GradientDrawable) label.getBackground().mutate();
        gradientDrawable.setColor(color);
        gradientDrawable.setAlpha((int)(255 * 0.1));
    }

    /**
     * Draws text in color1 on a fully opaque color2 background, and has the same GradientDrawable
     * requirement as applyTintedLabel.
     */
    public static void applyFilledLabel(TextView label,String text,int color1,int color2){
        if (label == null)
            return;
        label.setVisibility(View.VISIBLE);
        label.setText(text);
        label.setTextColor(color1);
        GradientDrawable gradientDrawable = (GradientDrawable) label.getBackground().mutate();
        gradientDrawable.setColor(color2);
        gradientDrawable.setAlpha(255);
    }

    /**
     * Only a detail with status 10 can return true. firstStepGroupId becomes the order number of
     * the first step whose status is 0, 10 or 50. lastStepGroupId holds the 1-based position of
     * the recorded step assigned to me, and stepGroupId holds that step's order number.
     */
    public static boolean isFirstStepCompleted(Transaction detail) {
        if(detail.getStatus() == 10){
            List<Transaction.TransactionStep> steps = detail.getSteps();
            if(steps.isEmpty()){
                return false;
            }
            int firstStepGroupId = Integer.MIN_VALUE;
            int lastStepGroupId = Integer.MIN_VALUE;
            int nextStepNo = 0;
            int stepGroupId = Integer.MIN_VALUE;
            // Resetting to 0 lets the check after the loop, which needs at least 1, reject a list
            // with no step assigned to me.
            lastStepGroupId = 0;
            for(Transaction.TransactionStep s : steps){
                nextStepNo++;
                int stepStatus = s.getStepStatus();
                if(stepStatus == 0 || stepStatus == 10 || stepStatus == 50) {
                    if(firstStepGroupId == Integer.MIN_VALUE || firstStepGroupId == s.getOrderNumber()) {
                        firstStepGroupId = s.getOrderNumber();
                    }
                }
                BoardCollaborator c = s.getAssignee();
                if(c != null && TransactionStepViews.isAssigneeMe(c)) {
                    if(stepGroupId == Integer.MIN_VALUE) {
                        stepGroupId = s.getOrderNumber();
                        lastStepGroupId = nextStepNo;
                    } else {
                        Transaction.TransactionStep stepNext = steps.get(lastStepGroupId - 1);
                        int nextStatus = stepNext.getStepStatus();
                        if(nextStatus == 20 || nextStatus == 30 || nextStatus == 40) {
                            stepGroupId = s.getOrderNumber();
                            lastStepGroupId = nextStepNo;
                        }
                    }
                }
            }

            // For example, with step A (order 1, status 10, mine) and step B (order 2, status 0),
            // both ids are 1 and the position is 1, so A's status 10 returns true.
            if(stepGroupId == firstStepGroupId && lastStepGroupId >= 1) {
                Transaction.TransactionStep step0 = steps.get(lastStepGroupId - 1);
                int stepStatus = step0.getStepStatus();
                return stepStatus == 10
                        || stepStatus == 50
                        || stepStatus == 0;
            }
        }
        return false;
    }
}
