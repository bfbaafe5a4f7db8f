// Stand-in for Crashlytics' CustomEvent: an event with a name.
package com.crashlytics.android.answers;

public class CustomEvent {
    private final String name;

    public CustomEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "CustomEvent(" + name + ")";
    }
}
