// Stand-in for com.google.android.gms.plus.People (the Google+ people API of play-services-plus,
// which no registry here serves): see Plus for what it answers.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public interface People {
    /** The signed-in user's Google+ profile, or null when there is none. */
    Person getCurrentPerson(GoogleApiClient client);
}
