package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A form body: key/value pairs in order, a key may repeat. Posted as
 * application/x-www-form-urlencoded.
 */
public class Form implements Serializable {
    private final ArrayList<String[]> pairs = new ArrayList<>();

    /** A form with a's pairs then b's; either may be null. */
    public static Form concat(Form a, Form b) {
        Form form = new Form();
        for (Form part : new Form[]{a, b}) {
            if (part != null) {
                form.pairs.addAll(part.pairs);
            }
        }
        return form;
    }

    /** Adds a pair; a null value is sent empty. */
    public void addKeyValuePair(String key, String value) {
        pairs.add(new String[]{key, value == null ? "" : value});
    }

    /** The body as UTF-8 "k1=v1&k2=v2", each part URL-encoded. */
    public byte[] toByteArray() {
        StringBuilder body = new StringBuilder();
        for (String[] pair : pairs) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(encode(pair[0])).append('=').append(encode(pair[1]));
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
