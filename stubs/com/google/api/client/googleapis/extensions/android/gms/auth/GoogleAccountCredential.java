// Stand-in for google-api-client-android's GoogleAccountCredential (same name; it takes the place of
// the library's class, which gets its OAuth token from Google Play services through GoogleAuthUtil,
// absent here). Only the members the app calls: it keeps the signed-in account and puts a token made
// on this device ("local-<account>") in each Drive request's Authorization header.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private Account selectedAccount;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        // Context and scopes are dropped; the library keeps them to request the token.
        return new GoogleAccountCredential();
    }

    public final GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        return this;
    }

    public String getToken() {
        return "local-" + selectedAccount.name;
    }

    @Override
    public void initialize(HttpRequest request) {
        // Only sets the header; the library also invalidates the token and retries once after a
        // 401.
        request.getHeaders().setAuthorization("Bearer " + getToken());
    }
}
