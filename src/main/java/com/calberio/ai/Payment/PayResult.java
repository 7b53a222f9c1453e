package com.calberio.ai.Payment;

import java.util.Map;

/**
 * The map that Alipay's PayTask.payV2 returns, read by its three keys: resultStatus (the status
 * code, "9000" when paid), result (the signed result string) and memo (the message to show).
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultCode() {
        return resultStatus;
    }

    public String getResultMessage() {
        return memo;
    }

    public String getResultInfo() {
        return result;
    }
}
