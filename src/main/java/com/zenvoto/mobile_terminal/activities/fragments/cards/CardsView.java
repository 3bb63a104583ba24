/*
 * CardsService calls isAttached before any other method and skips the call when it returns false.
 * In every callback a null error means the call succeeded; a non-null error comes with the answer,
 * which may itself be null.
 */
package com.zenvoto.mobile_terminal.activities.fragments.cards;

import java.util.ArrayList;

import app.shared.core.model.AliasAssertResponse;
import app.shared.core.model.AliasInsertResponse;
import app.shared.core.model.ApiError;
import app.shared.core.model.Card;
import app.shared.core.model.CardsResponse;

/**
 * Receives the answers of CardsService, on the main thread.
 */
public interface CardsView {
    boolean isAttached();
    void onCardsLoaded(CardsResponse cards, ApiError error);
    void onCardDeleted(ApiError error);
    void onCardsSaved(ArrayList<Card> cardList, ApiError error);
    void onAliasInserted(AliasInsertResponse insertResponse, ApiError error);
    void onAliasAsserted(AliasAssertResponse assertInfo, ApiError error);
    void onFleetCardAsserted(AliasAssertResponse assertInfo, ApiError error);
    void onOtherCardAsserted(AliasAssertResponse assertInfo, ApiError error);
}
