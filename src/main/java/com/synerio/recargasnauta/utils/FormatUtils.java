/*
 * Formats phone numbers with libphonenumber. A number is accepted only if it is valid, of type
 * mobile or fixed-line-or-mobile, and its calling code maps to the given country. Both methods run
 * the same checks and differ only in output, international with spaces or E.164. Any failed check
 * or parse error is logged, and the input comes back unchanged.
 */
package com.synerio.recargasnauta.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class FormatUtils {

    /**
     * The region is taken from the calling code's main region, so shared code 1 always yields
     * "US". A Canadian number with country "CA" therefore fails the region check and is returned
     * as given.
     */
    public static String formatPhoneInternational(String phone, String country) {

        Log.d(Constants.LOG_TAG, "Formatting " + phone + " with zone: " + country);

        // Null or empty input skips parsing and is returned as given.
        if (!TextUtils.isEmpty(phone)) {
            try {
                // The country is the default region, used only when the number has no leading '+'.
                Phonenumber.PhoneNumber numberProto = PhoneNumberUtil.getInstance().parse(phone, country);

                String countryInPhone = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(numberProto.getCountryCode());

                Log.d(Constants.LOG_TAG, "Region " + countryInPhone + " vs Country: " + country);

                if (countryInPhone.equalsIgnoreCase(country)) {
                    if (PhoneNumberUtil.getInstance().isValidNumber(numberProto)) {

                        PhoneNumberUtil.PhoneNumberType type = PhoneNumberUtil.getInstance().getNumberType(numberProto);
                        // FIXED_LINE_OR_MOBILE is accepted because in some regions the library
                        // can't tell the two line types apart.
                        if (type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {

                            String formatedPhoneNumber = PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                            Log.d(Constants.LOG_TAG, "Phone number formatted: " + formatedPhoneNumber);

                            return formatedPhoneNumber;
                        } else {
                            Log.e(Constants.LOG_TAG, "Phone number not *MOBILE*: " + numberProto);
                        }

                    } else {
                        Log.e(Constants.LOG_TAG, "Phone number not valid: " + numberProto);
                    }
                } else {
                    Log.e(Constants.LOG_TAG, "Region mismatch!");
                }
            } catch (Exception ex) {
                Log.e(Constants.LOG_TAG, "Error: " + ex.getLocalizedMessage(), ex);
            }
        }
        return phone;
    }

    /**
     * Same checks as formatPhoneInternational; a number that passes comes out as '+' followed by
     * digits only, with no spaces.
     */
    public static String formatPhoneE164(String phone, String country) {

        Log.d(Constants.LOG_TAG, "Formatting " + phone + " with zone: " + country);

        if (!TextUtils.isEmpty(phone)) {
            try {
                Phonenumber.PhoneNumber numberProto = PhoneNumberUtil.getInstance().parse(phone, country);

                String countryInPhone = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(numberProto.getCountryCode());

                Log.d(Constants.LOG_TAG, "Region " + countryInPhone + " vs Country: " + country);

                if (countryInPhone.equalsIgnoreCase(country)) {
                    if (PhoneNumberUtil.getInstance().isValidNumber(numberProto)) {

                        PhoneNumberUtil.PhoneNumberType type = PhoneNumberUtil.getInstance().getNumberType(numberProto);
                        if (type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {

                            String formatedPhoneNumber = PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                            Log.d(Constants.LOG_TAG, "Phone number formatted: " + formatedPhoneNumber);

                            return formatedPhoneNumber;
                        } else {
                            Log.e(Constants.LOG_TAG, "Phone number not *MOBILE*: " + numberProto);
                        }

                    } else {
                        Log.e(Constants.LOG_TAG, "Phone number not valid: " + numberProto);
                    }
                } else {
                    Log.e(Constants.LOG_TAG, "Region mismatch!");
                }
            } catch (Exception ex) {
                // Parse failures land here and fall through to return the input, e.g. text with no
                // digits, or a null country with no '+'.
                Log.e(Constants.LOG_TAG, "Error: " + ex.getLocalizedMessage(), ex);
            }
        }
        return phone;
    }
}
