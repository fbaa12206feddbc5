// Stand-in for com.google.android.gms.plus.model.people.Person (a Google+ profile, play-services-plus,
// which no registry here serves): the profile fields DummyActivity shows.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getDisplayName();

    String getNickname();

    String getTagline();

    Image getImage();

    interface Image {
        String getUrl();
    }
}
