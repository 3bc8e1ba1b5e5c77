/*
 * Reformats phone numbers to international style with libphonenumber. The input comes back
 * unchanged when parsing fails or the number is invalid. Because no default region is given, only
 * numbers written with a leading plus and country code can parse.
 */
package app.media2;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import android.text.TextUtils;

import app.contact.ContactInfo;
import app.model2.User;

public final class PhoneFormatter {
    public static String formatPhoneNumber(String phone) {
        String formattedPhone = phone;
        try {
            PhoneNumberUtil manager = PhoneNumberUtil.getInstance();
            PhoneNumber request = manager.parse(phone, null);
            if (manager.isValidNumber(request)) {
                formattedPhone = manager.format(request, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (Exception e) {
            // keep the unformatted number
        }
        return formattedPhone;
    }

    public static String formatUserPhone(ContactInfo contact) {
        String phone = contact.getPhoneNumber();
        // A null or empty number is returned as it is, without being parsed.
        if (TextUtils.isEmpty(phone)) return phone;

        return formatPhoneNumber(phone);
    }

    public static String formatContactPhone(User contact) {
        String phone = contact.getPhoneNumber();
        if (TextUtils.isEmpty(phone)) return phone;

        return formatPhoneNumber(phone);
    }
}
