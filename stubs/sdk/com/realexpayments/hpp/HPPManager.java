// Stand-in for the Realex hosted payment page manager: collects the payment details and makes a
// plain payment page fragment. There is no billing, so a payment is declined unless a test has
// called setTestResultPaid(true). Not the real library.
package com.realexpayments.hpp;

import android.app.Fragment;
import android.os.Bundle;

import java.util.LinkedHashMap;

public class HPPManager {

    private static volatile boolean testResultPaid;

    private String hppURL;
    private String hppRequestProducerURL;
    private String hppResponseConsumerURL;
    private String merchantId;
    private String account;
    private String amount;
    private String currency;
    private final LinkedHashMap<String, String> supplementaryData = new LinkedHashMap<>();

    // Test hook: true makes the page's Pay button go through the producer and consumer URLs
    // instead of declining. App code must never call it.
    public static void setTestResultPaid(boolean paid) {
        testResultPaid = paid;
    }

    static boolean isTestResultPaid() {
        return testResultPaid;
    }

    public void setHppURL(String hppURL) {
        this.hppURL = hppURL;
    }

    public void setHppRequestProducerURL(String hppRequestProducerURL) {
        this.hppRequestProducerURL = hppRequestProducerURL;
    }

    public void setHppResponseConsumerURL(String hppResponseConsumerURL) {
        this.hppResponseConsumerURL = hppResponseConsumerURL;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setSupplementaryData(String key, String value) {
        supplementaryData.put(key, value);
    }

    public Fragment newInstance() {
        Bundle arguments = new Bundle();
        arguments.putString(HPPFragment.ARG_HPP_URL, hppURL);
        arguments.putString(HPPFragment.ARG_PRODUCER_URL, hppRequestProducerURL);
        arguments.putString(HPPFragment.ARG_CONSUMER_URL, hppResponseConsumerURL);
        arguments.putString(HPPFragment.ARG_MERCHANT_ID, merchantId);
        arguments.putString(HPPFragment.ARG_ACCOUNT, account);
        arguments.putString(HPPFragment.ARG_AMOUNT, amount);
        arguments.putString(HPPFragment.ARG_CURRENCY, currency);
        arguments.putSerializable(HPPFragment.ARG_SUPPLEMENTARY_DATA, new LinkedHashMap<>(supplementaryData));
        HPPFragment fragment = new HPPFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
