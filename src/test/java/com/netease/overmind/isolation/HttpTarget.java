package com.netease.overmind.isolation;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * A service that makes one outgoing call with the client its first argument names, to the URL in its second.
 */
public class HttpTarget {

    public static void main(String[] args) throws Exception {
        call(args[0], args[1]);
    }

    static void call(String client, String url) throws Exception {
        switch (client) {
            case "okhttp":
                new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().close();
                break;
            default:
                throw new IllegalArgumentException(client);
        }
    }
}
