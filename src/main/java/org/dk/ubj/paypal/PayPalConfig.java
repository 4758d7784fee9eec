/*
 * Holds PayPal settings in public fields: language, mode, flags, endpoint and web addresses, and
 * API credentials that start empty. The language index is worked out once, when the object is
 * built, from the device's default locale.
 */
package org.dk.ubj.paypal;

import java.util.Locale;

public final class PayPalConfig
{
    public int defaultLanguage;
    public int languageIndex;
    public int mode;
    public int flags;
    public String endpointUrl;
    public String webUrl;
    public String apiUser;
    public String apiPassword;

    public PayPalConfig()
    {
        defaultLanguage = 22;
        languageIndex = findLanguageIndex();  // language taken from the default Locale
        mode = 2;
        flags = 0;
        endpointUrl = "https://www.paypal.com";
        webUrl = "https://www.paypal.com";
        apiUser = "";
        apiPassword = "";
    }
    
    // Index of the default locale in PayPalActivity.localeCodes, or 20 if none matches
    private static int findLanguageIndex()
    {
        int index = 20;

        // The key is language and country joined by an underscore, such as en_US, and it must
        // match an entry exactly; a locale with no country gives a key like en_, which keeps the
        // fallback of 20 unless that exact entry exists.
        String currentLocale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        for (int i = 0; i < PayPalActivity.localeCodes.length; i++) {
            if (PayPalActivity.localeCodes[i].equals(currentLocale)) {
                index = i;
                break;
            }
        }

        return index;
    }
}
