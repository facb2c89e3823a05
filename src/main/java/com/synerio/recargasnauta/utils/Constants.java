/*
 * Holds the fixed values the utilities share: ad and analytics identifiers, preference keys, HTTP
 * header names, and server address prefixes built from char arrays when the class loads.
 * ClientUtils adds a script name to kRDC_S to form a request URL. Many fields are public but not
 * final, so any code can reassign them at run time, which changes every later request or
 * preference access.
 */
package com.synerio.recargasnauta.utils;

public class Constants {

    public static final String MOPUB_AD_UNIT = "YOUR_MOPUB_AD_UNIT";
    public static final String MOPUB_AD_UNIT_TEST = "YOUR_MOPUB_AD_UNIT_TEST";

    public static String LOG_TAG = "com.synerio";

    public static final String kADCOLONY_APP_ID = "YOUR_ADCOLONY_APP_ID";
    public static final String kADCOLONY_ZONE_ID = "YOUR_ADCOLONY_ZONE_ID";

    public static final String kADMOB_ADUNIT_ID = "YOUR_ADMOB_ADUNIT_ID";

    // Identificador del proyecto de Google Cloud Messaging
    public static final String kSENDER_ID = "com.synerio.SENDER_ID";
    /**
     * Preference keys under which storeRegistrationId saves the push token and the app version
     * code.
     */
    public static final String kPROPERTY_REG_ID = "recargasnauta_registration_id";
    public static final String kPROPERTY_APP_VERSION = "recargasnauta_appVersion";

    public static final String kGA_ANALYTICS_ID = "YOUR_GA_ANALYTICS_ID";

    // Datos para identificar el cliente
    public static String kRDC = String.valueOf(new char[]{
            'T', 'o', 'p',
            'u', 'p', 'S',
            'e', 'r', 'v',
            'i', 'c', 'e'
    });

    /**
     * Used as a prefix: uploadToken appends "client_push.php" to it.
     */
    public static String kRDC_S = String.valueOf(new char[]{
            'h', 't', 't', 'p', 's',
            ':', '/', '/',
            'w', 'w', 'w',
            '.',
            't', 'o', 'p', 'u', 'p',
            '-', 's', 'e', 'r', 'v', 'i', 'c', 'e',
            '.',
            'e', 'x', 'a', 'm', 'p', 'l', 'e', '/',
            'm', 'o', 'b', 'i', 'l', 'e', '/',
            'm', 'o', 'b', 'i', 'l', 'e', '_'
    });

    public static String kRDC_S2 = String.valueOf(new char[]{
            'h', 't', 't', 'p', 's',
            ':', '/', '/',
            'w', 'w', 'w',
            '.',
            't', 'o', 'p', 'u', 'p',
            '-', 's', 'e', 'r', 'v', 'i', 'c', 'e',
            '.',
            'e', 'x', 'a', 'm', 'p', 'l', 'e', '/'
    });

    // Key
    public static String kRDC_CK = String.valueOf(new char[]{
            'Y', 'O', 'U', 'R', '_',
            'K', 'E', 'Y'
    });

    // Claves de preferencias y headers
    public static String kPREFERENCES = "recargasnauta_prefs";
    public static String kTOKEN = "token";
    public static String kBALANCE = "send_balance";
    public static String kNAME = "name";
    public static String kMOBILE = "mobile";
    public static String kLIKE_REQUIRED = "like_required";
    public static String kSALDO = "saldo_sms";
    /**
     * Preference key that clientHeaders reads for the token header; if nothing is stored under it,
     * the header is an empty string.
     */
    public static String kTOKEN_KEY = "recargadobleacuba_identifier_for_vendor";

    /**
     * Header names that clientHeaders fills with the timestamp, token, package name and device
     * digest.
     */
    public static String kHEADER_TIMESTAMP = "X-Recargadobleacuba-Timestamp";
    public static String kHEADER_TOKEN = "X-Recargadobleacuba-Token";
    public static String kHEADER_APP = "X-Recargadobleacuba-App";
    public static String kHEADER = "X-Recargadobleacuba";

}
