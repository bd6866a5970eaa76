package de.sydetra.s_chip.mobile.android;

/**
 * A provider that shows no view of its own: started without an anchor, it only opens a card
 * session on the current activity.
 */
public abstract class ViewlessProvider extends AbstractProvider.ProviderBase {
    static final String NAME = ViewlessProvider.class.getSimpleName();
}
