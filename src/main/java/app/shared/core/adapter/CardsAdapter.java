/*
 * Binds a list of Card objects to rows of the item_card layout, one row per card in list order.
 * The screen passes a listener once and hands the cards over through setCards. Each bind reads the
 * card's number, type, expiry and selected flag, and attaches click handlers that give that same
 * Card back to the listener. The adapter keeps no selection state of its own, so a changed
 * selection shows only after new cards are set.
 */
package app.shared.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvoto.hecfuel.R;

import java.util.ArrayList;

import app.shared.core.model.Card;

/**
 * Card rows: number, type, expiry and selection. A tap selects the card; its delete button asks
 * for deletion.
 */
public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardHolder> {
    public interface OnCardActionListener {
        void onCardSelected(Card card);
        void onCardDeleteRequested(Card card);
    }

    private final Context context;
    private final OnCardActionListener listener;
    /**
     * Starts empty so getItemCount returns 0 before the first setCards.
     */
    private ArrayList<Card> cards = new ArrayList<>();

    public CardsAdapter(Context context, OnCardActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setCards(ArrayList<Card> cards) {
        // Keeps the caller's list itself, not a copy, so later changes to it appear only on the
        // next notify.
        this.cards = cards;
        // Redraws every row because the new list may differ anywhere.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(context).inflate(R.layout.item_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        Card card = cards.get(position);
        holder.number.setText(card.getCardNumber());
        holder.type.setText(card.getCardType());
        // The month is passed as a String and the year as an int, in that order, to the
        // card_expiry format.
        holder.expiry.setText(context.getString(R.string.card_expiry, card.getExpiryMonth(), card.getExpiryYear()));
        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
        // are selected.
        holder.selected.setVisibility(card.isSelected() ? View.VISIBLE : View.INVISIBLE);
        // Listeners are set on every bind because a recycled holder would otherwise keep the
        // previous card's handlers.
        holder.itemView.setOnClickListener(v -> listener.onCardSelected(card));
        holder.delete.setOnClickListener(v -> listener.onCardDeleteRequested(card));
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView type;
        final TextView expiry;
        final View selected;
        final View delete;

        CardHolder(View view) {
            super(view);
            number = view.findViewById(R.id.card_number_tv);
            type = view.findViewById(R.id.card_type_tv);
            expiry = view.findViewById(R.id.card_expiry_tv);
            selected = view.findViewById(R.id.card_selected_tv);
            delete = view.findViewById(R.id.card_delete_bt);
        }
    }
}
