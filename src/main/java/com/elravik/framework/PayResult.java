/*
 * Pulls the resultStatus and result values out of PayTask's raw answer; memo is dropped, and a
 * missing key reads as null.
 */
package com.elravik.framework;

/**
 * PayTask's answer: resultStatus={...};memo={...};result={...}
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        resultStatus = getValue(rawResult, "resultStatus");
        result = getValue(rawResult, "result");
    }

    private static String getValue(String rawResult, String key) {
        // Splits only where the next "key={" starts, so ';' inside a value stays.
        for (String part : rawResult.split(";(?=\\w+=\\{)")) {
            if (part.startsWith(key + "={") && part.endsWith("}")) {
                // Drops the key, the "={" and the closing brace: result={a=1;b=2} gives a=1;b=2.
                return part.substring(key.length() + 2, part.length() - 1);
            }
        }
        return null;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
