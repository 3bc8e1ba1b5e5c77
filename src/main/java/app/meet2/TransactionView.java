/*
 * Declares what TransactionPresenter calls on its screen, beyond FeedView: attachment lists,
 * step-list refresh signals, id-based item updates and removals, the looked-up transaction,
 * conflict errors and a header refresh.
 */
package app.meet2;

import app.action2.FeedView;

import java.util.List;

import app.meet.CreateMeetRequest;
import app.meet.TimeSlot;

import app.contact.ContactInfo;

import app.model2.Folder;
import app.model2.Transaction;
import app.model2.UserBinder;

public interface TransactionView extends FeedView {
	void showAttachments(List<Folder> attachments);

	void onStepsUpdated(List<Transaction.TransactionStep> steps);

	void showTransactionObject(Transaction transaction);

	/**
	 * The list can be null when the event payload had no target.
	 */
	void showUpdatedIds(List<Long> listNumber);

	void showDeletedIds(List<Long> listNumber);

	void showStepsChanged(List<Transaction.TransactionStep> steps);

	void showConflictError();

	void refreshHeader();

	void showTransactionData(CreateMeetRequest request, List<TimeSlot> timeSlots, UserBinder selectedReference, boolean editable, boolean includeSelf, List<ContactInfo> participants, boolean notifyParticipants);

	void showStepsAdded(List<Transaction.TransactionStep> steps);
}
