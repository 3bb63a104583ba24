/*
 * Only its status string is read; CardsService treats exactly "success" as success.
 */
package app.shared.core.model;

/**
 * Answer to an alias assert or a card selection.
 */
public class AliasAssertResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}
