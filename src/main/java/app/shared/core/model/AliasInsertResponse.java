/*
 * Read-only status, token and redirect URL; CardsService.insertAlias passes it to the view and
 * judges success only by the answer being non-null.
 */
package app.shared.core.model;

/**
 * Answer to an alias insert: the token and the page where the user enters the card.
 */
public class AliasInsertResponse {
    private String status;
    private String token;
    private String redirectUrl;

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
