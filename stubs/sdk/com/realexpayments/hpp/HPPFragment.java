// Stand-in for the Realex hosted payment page fragment: a line with the amount and currency and a
// Pay button. Pay declines unless HPPManager.setTestResultPaid(true) was called; then it posts the
// payment details to the request producer URL, posts the producer's answer to the response
// consumer URL, and builds the listener's result from the consumer's reply. Not the real library.
package com.realexpayments.hpp;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HPPFragment extends Fragment {

    static final String ARG_HPP_URL = "com.realexpayments.hpp.HPP_URL";
    static final String ARG_PRODUCER_URL = "com.realexpayments.hpp.PRODUCER_URL";
    static final String ARG_CONSUMER_URL = "com.realexpayments.hpp.CONSUMER_URL";
    static final String ARG_MERCHANT_ID = "com.realexpayments.hpp.MERCHANT_ID";
    static final String ARG_ACCOUNT = "com.realexpayments.hpp.ACCOUNT";
    static final String ARG_AMOUNT = "com.realexpayments.hpp.AMOUNT";
    static final String ARG_CURRENCY = "com.realexpayments.hpp.CURRENCY";
    static final String ARG_SUPPLEMENTARY_DATA = "com.realexpayments.hpp.SUPPLEMENTARY_DATA";

    private static final int TIMEOUT_MILLIS = 15000;

    private Button payButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView amountText = new TextView(getActivity());
        // The stub never loads the hosted payment page named by ARG_HPP_URL; it shows only the
        // amount, the currency and a Pay button, where the real fragment shows the Realex hosted
        // payment page for the payer to fill in.
        amountText.setText(arguments.getString(ARG_AMOUNT) + " " + arguments.getString(ARG_CURRENCY));
        layout.addView(amountText);

        payButton = new Button(getActivity());
        payButton.setText("Pay");
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay();
            }
        });
        layout.addView(payButton);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        payButton = null;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void pay() {
        Activity activity = getActivity();
        if (!(activity instanceof HPPManagerListener))
            throw new IllegalStateException("The activity hosting the payment page must implement HPPManagerListener");
        final HPPManagerListener listener = (HPPManagerListener) activity;

        if (!HPPManager.isTestResultPaid()) {
            listener.hppManagerFailedWithError(new HPPError("Payment declined"));
            return;
        }

        final Class<?> resultType = resultType(activity.getClass());
        final Bundle arguments = getArguments();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        payButton.setEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String consumerReply = null;
                Exception failure = null;
                try {
                    String producerReply = postJson(arguments.getString(ARG_PRODUCER_URL), paymentRequest(arguments).toString());
                    // The producer must answer with JSON; it is passed on unchanged.
                    new JSONObject(producerReply);
                    // The producer's reply goes straight to the response consumer here. In the
                    // real flow, the hosted page takes the producer's request and the payer's card
                    // details, and the consumer gets the page's own response instead.
                    consumerReply = postJson(arguments.getString(ARG_CONSUMER_URL), producerReply);
                } catch (Exception e) {
                    failure = e;
                }
                final String reply = consumerReply;
                final Exception error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (payButton != null)
                            payButton.setEnabled(true);
                        if (error != null) {
                            listener.hppManagerFailedWithError(toHppError(error));
                            return;
                        }
                        Object result;
                        try {
                            result = createResult(resultType, reply);
                        } catch (Exception e) {
                            listener.hppManagerFailedWithError(toHppError(e));
                            return;
                        }
                        listener.hppManagerCompletedWithResult(result);
                    }
                });
            }
        }).start();
    }

    @SuppressWarnings("unchecked")
    private static JSONObject paymentRequest(Bundle arguments) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("merchantId", arguments.getString(ARG_MERCHANT_ID));
        request.put("account", arguments.getString(ARG_ACCOUNT));
        request.put("amount", arguments.getString(ARG_AMOUNT));
        request.put("currency", arguments.getString(ARG_CURRENCY));
        JSONObject supplementary = new JSONObject();
        Map<String, String> data = (Map<String, String>) arguments.getSerializable(ARG_SUPPLEMENTARY_DATA);
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet())
                supplementary.put(entry.getKey(), entry.getValue());
        }
        request.put("supplementaryData", supplementary);
        return request;
    }

    private static String postJson(String url, String body) throws IOException, HPPError {
        if (url == null)
            throw new HPPError("No URL set for the payment request");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new HPPError("Payment server at " + url + " answered HTTP " + status);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    // The T of the HPPManagerListener<T> that the activity class (or a superclass) implements.
    private static Class<?> resultType(Class<?> activityClass) {
        for (Class<?> c = activityClass; c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == HPPManagerListener.class) {
                    Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                    if (argument instanceof Class)
                        return (Class<?>) argument;
                    if (argument instanceof ParameterizedType)
                        return (Class<?>) ((ParameterizedType) argument).getRawType();
                    return null;
                }
            }
        }
        return null;
    }

    private static Object createResult(Class<?> resultType, String reply) throws Exception {
        if (resultType == null)
            throw new HPPError("The activity does not name the result type of HPPManagerListener");
        Constructor<?> constructor = resultType.getConstructor(String.class);
        try {
            return constructor.newInstance(reply);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw (cause instanceof Exception) ? (Exception) cause : e;
        }
    }

    private static HPPError toHppError(Exception e) {
        if (e instanceof HPPError)
            return (HPPError) e;
        String message = e.getLocalizedMessage();
        return new HPPError((message == null) ? e.getClass().getSimpleName() : message);
    }
}
