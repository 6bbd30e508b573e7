/*
 * Parses an Alipay payment answer once, in the constructor, splitting it on ";" and keeping the
 * braced values of resultStatus and result; memo and any other key are dropped.
 */
package com.welmevex.utils;

import android.text.TextUtils;

/**
 * The answer of an Alipay payment, "resultStatus={..};memo={..};result={..}", split into its
 * values. resultStatus "9000" means paid, "8000" still being processed.
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String part : rawResult.split(";")) {
            // Tested before result, because "resultStatus" also starts with "result".
            if (part.startsWith("resultStatus")) {
                resultStatus = getValue(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = getValue(part, "result");
            }
        }
    }

    private String getValue(String content, String key) {
        String prefix = key + "={";
        // The last "}" ends the value, so "result={a}" gives "a"; a part without the prefix or the
        // closing brace gives null.
        int end = content.lastIndexOf("}");
        if (!content.startsWith(prefix) || end < prefix.length()) {
            return null;
        }
        return content.substring(prefix.length(), end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
