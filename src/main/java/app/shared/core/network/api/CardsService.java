/*
 * Sends the card calls through NetworkUtils.request and forwards each answer to a CardsView
 * method. Every callback first checks view.isAttached(), so an answer that arrives after the view
 * went away is dropped. Delete, select and alias assert share post, which turns a missing answer
 * or any status other than "success" into an ApiError. Loading cards and inserting an alias treat
 * only a null answer as a failure.
 */
package app.shared.core.network.api;

import android.content.Context;

import com.zenvoto.mobile_terminal.activities.fragments.cards.CardsView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.shared.core.model.AliasAssertResponse;
import app.shared.core.model.AliasInsertResponse;
import app.shared.core.model.ApiError;
import app.shared.core.model.CardsResponse;
import shared.core.app.utils.NetworkUtils;

/**
 * The user's cards on the backend. Each call answers the view on the main thread, while it is
 * attached, with an ApiError when the call failed.
 */
public class CardsService {
    /**
     * Lets post pass each call's view method the same arguments, so method references such as
     * CardsView::onAliasAsserted fit it.
     */
    private interface AssertCallback {
        void onResult(CardsView view, AliasAssertResponse response, ApiError error);
    }

    public static void getCards(Context context, CardsView view) {
        NetworkUtils.<CardsResponse>request(context, "GET", "cards", null, CardsResponse.class, cards -> {
            if (view.isAttached()) {
                view.onCardsLoaded(cards, cards == null ? new ApiError(0, "cards not loaded") : null);
            }
        });
    }

    public static void deleteCard(Context context, CardsView view, String aliasId) {
        // The delete answer itself is dropped; only the error, or null, reaches the view.
        post(context, view, "cards/delete", body("aliasId", aliasId), (v, response, error) -> v.onCardDeleted(error));
    }

    public static void assertOtherCard(Context context, CardsView view, String aliasId) {
        post(context, view, "cards/select", body("aliasId", aliasId), CardsView::onOtherCardAsserted);
    }

    /**
     * Same endpoint as assertOtherCard; only the body key differs, fleetCardId instead of aliasId.
     */
    public static void assertFleetCard(Context context, CardsView view, String fleetCardId) {
        post(context, view, "cards/select", body("fleetCardId", fleetCardId), CardsView::onFleetCardAsserted);
    }

    public static void assertAlias(Context context, CardsView view, String token, boolean isDefault) {
        Map<String, Object> body = body("token", token);
        // isDefault goes in as a Boolean beside the token, making a two-entry body.
        body.put("isDefault", isDefault);
        post(context, view, "alias/assert", body, CardsView::onAliasAsserted);
    }

    public static void insertAlias(Context context, CardsView view) {
        // The body holds the key token with a null value, not an empty map.
        NetworkUtils.<AliasInsertResponse>request(context, "POST", "alias/insert", body("token", null),
                AliasInsertResponse.class, response -> {
                    if (view.isAttached()) {
                        view.onAliasInserted(response, response == null ? new ApiError(0, "alias not inserted") : null);
                    }
                });
    }

    /**
     * Returns a mutable HashMap so callers such as assertAlias can add more entries.
     */
    private static Map<String, Object> body(String key, Object value) {
        Map<String, Object> body = new HashMap<>();
        body.put(key, value);
        return body;
    }

    private static void post(Context context, CardsView view, String path, Map<String, Object> body, AssertCallback callback) {
        NetworkUtils.<AliasAssertResponse>request(context, "POST", path, body, AliasAssertResponse.class, response -> {
            if (view.isAttached()) {
                // Objects.equals keeps a null status from throwing; a null status and any other
                // text both count as failure.
                boolean success = response != null && Objects.equals(response.getStatus(), "success");
                // The message names the path, for example "cards/select failed", so both select
                // calls give the same text.
                callback.onResult(view, response, success ? null : new ApiError(0, path + " failed"));
            }
        });
    }
}
