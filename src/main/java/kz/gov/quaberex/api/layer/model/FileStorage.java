package kz.gov.quaberex.api.layer.model;

import kz.gov.quaberex.kalkan.Storage;

/** A keystore file storage (PKCS12, JKS) and its path. */
public class FileStorage extends AllowedStorage {
    private final String path;

    public FileStorage(Storage storage, String path) {
        super(storage);
        this.path = path;
    }
}
