/*
 * Picks a Charset for customer display text in two steps: forCodePage tries the given code page,
 * and only when that yields null does the locale's language choose a fixed charset. An unknown or
 * blank code page therefore never throws; it falls back.
 */
package com.bixolon.mpos.printer.property;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Encodes customer display text. A code page given as a number (437, 850, 1252, ...) or as a
 * charset name is used when Java supports it; otherwise the locale decides: Korean EUC-KR,
 * Japanese Shift_JIS, Chinese GBK, anything else ISO-8859-1.
 */
public class CodePageManager {

    /** @return text in the display's charset; null text gives an empty array */
    public static byte[] getBytes(String text, Locale locale, String codepage) {
        if (text == null) {
            return new byte[0];
        }
        Charset charset = forCodePage(codepage);
        if (charset == null) {
            // A null locale becomes an empty language and so gets ISO-8859-1.
            String lang = locale == null ? "" : locale.getLanguage();
            charset = Charset.forName("ko".equals(lang) ? "EUC-KR" : "ja".equals(lang) ? "Shift_JIS"
                    : "zh".equals(lang) ? "GBK" : "ISO-8859-1");
        }
        return text.getBytes(charset);
    }

    /** The charset a code page number or name stands for, or null. */
    private static Charset forCodePage(String codepage) {
        if (codepage == null || codepage.trim().isEmpty()) {
            return null;
        }
        String name = codepage.trim();
        String[] names = { name };
        // A 3 to 5 digit number is tried under each prefix in turn: "850" tries windows-850, then
        // IBM850, then cp850, and the first the runtime supports wins. Any other string is tried
        // once as a charset name.
        if (name.matches("\\d{3,5}")) {
            // 65001 maps to UTF-8 alone.
            names = name.equals("65001") ? new String[] { "UTF-8" }
                    : new String[] { "windows-" + name, "IBM" + name, "cp" + name };
        }
        for (String n : names) {
            // isSupported throws IllegalCharsetNameException, an IllegalArgumentException, for a
            // malformed name, so one bad candidate only moves the loop on.
            try {
                if (Charset.isSupported(n)) {
                    return Charset.forName(n);
                }
            } catch (IllegalArgumentException e) {
                // not a usable charset name: try the next
            }
        }
        return null;
    }
}
