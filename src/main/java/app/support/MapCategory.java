package app.support;

import app.res.RawIdResources;

/**
 * The catalogue categories of filelist.plist (its cat_id values) and the raw resource of the
 * signature key store.
 */
public final class MapCategory {
    /** cat_id of the network maps. */
    public static final int NETWORK_MAPS = 1;

    /** The key store holding the certificate "signticket" that SignatureVerifier checks with. */
    public static final int keystore = RawIdResources.signticket;

    private MapCategory() {
    }
}
