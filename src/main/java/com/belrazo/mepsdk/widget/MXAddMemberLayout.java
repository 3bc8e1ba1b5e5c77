package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.ContactInfo;
import app.res.R;
import ui.invite.ContactListController;

import java.util.ArrayList;
import java.util.List;

/**
 * The members picked so far on an add-member page, one tappable name each, and a contacts button.
 * Tapping a name drops the member from the page's contact list too; the contacts button tells the
 * page's listener.
 */
public class MXAddMemberLayout extends LinearLayout {

    /** Told when the contacts button is tapped. */
    public interface OnContactsListener {
        void onContactsRequested();
    }

    private final LinearLayout chipsView;
    private final List<ContactInfo> contacts = new ArrayList<>();
    private OnContactsListener contactsListener;
    private ContactListController controller;

    public MXAddMemberLayout(Context context) {
        this(context, null);
    }

    public MXAddMemberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        chipsView = new LinearLayout(context);
        chipsView.setOrientation(HORIZONTAL);
        scroll.addView(chipsView);
        addView(scroll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView contactsButton = new TextView(context);
        contactsButton.setText(R.string.add_member_contacts);
        contactsButton.setPadding(16, 16, 16, 16);
        contactsButton.setOnClickListener(v -> {
            if (contactsListener != null) {
                contactsListener.onContactsRequested();
            }
        });
        addView(contactsButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnContactsListener(OnContactsListener listener) {
        this.contactsListener = listener;
    }

    public void setContactListController(ContactListController controller) {
        this.controller = controller;
    }

    /**
     * Shows the contact; a contact already shown is dropped when it comes back unselected.
     */
    public void addContact(ContactInfo contact) {
        if (contact == null) {
            return;
        }
        int index = indexOf(contact);
        if (index >= 0) {
            if (!contact.isSelected()) {
                contacts.remove(index);
                chipsView.removeViewAt(index);
            }
            return;
        }
        contacts.add(contact);
        TextView chip = new TextView(getContext());
        chip.setText(contact.getDisplayName());
        chip.setPadding(16, 16, 16, 16);
        chip.setOnClickListener(this::onChipClick);
        chipsView.addView(chip);
    }

    private void onChipClick(View chip) {
        int index = chipsView.indexOfChild(chip);
        if (index < 0) {
            return;
        }
        ContactInfo contact = contacts.remove(index);
        chipsView.removeViewAt(index);
        if (controller != null) {
            controller.removeSelectedItem(contact);
        }
    }

    private int indexOf(ContactInfo contact) {
        Object item = contact.getItem();
        for (int i = 0; i < contacts.size(); i++) {
            Object shown = contacts.get(i).getItem();
            if (shown == item || (shown != null && shown.equals(item))) {
                return i;
            }
        }
        return -1;
    }

    /** Drops the listener and the contact list; the page is going away. */
    public void release() {
        contactsListener = null;
        controller = null;
    }
}
