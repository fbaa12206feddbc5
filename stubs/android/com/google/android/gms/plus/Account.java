// Stand-in for com.google.android.gms.plus.Account (the Google+ account API of play-services-plus,
// which no registry here serves): see Plus for what it answers.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {
    /** The name (e-mail address) of the account the client is connected with. */
    String getAccountName(GoogleApiClient client);
}
