package kz.gov.quaberex.api.layer.model;

import kz.gov.quaberex.kalkan.Storage;

/** A storage type the user may open keys from: a keystore file type or a token type. */
public abstract class AllowedStorage {
    private final Storage storage;

    protected AllowedStorage(Storage storage) {
        this.storage = storage;
    }

    public Storage getStorage() {
        return storage;
    }
}
