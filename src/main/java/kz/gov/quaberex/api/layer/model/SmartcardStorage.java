package kz.gov.quaberex.api.layer.model;

import java.util.ArrayList;
import java.util.List;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;

/** A token storage and the cards of its type found in the readers. */
public class SmartcardStorage extends AllowedStorage {
    private List<Smartcard> smartcards = new ArrayList<>();

    public SmartcardStorage(Storage storage) {
        super(storage);
    }

    public void setSmartcards(List<Smartcard> smartcards) {
        this.smartcards = smartcards;
    }
}
