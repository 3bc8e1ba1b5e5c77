/*
 * Callbacks through which the detail presenter fills the screen and hands over a dial string.
 */
package phone;

import app.page.BaseView;

public interface ContactDetailView  extends BaseView {
    void setName(String name);

    void dialNumber(String number);

    void setNote(String note);

    void setFormattedNumber(String number);

    void setLocationAndNumber(String head, String number);
}
