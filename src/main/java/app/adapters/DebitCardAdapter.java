/*
 * Builds one list row per debit card, showing the cardholder, a masked card number and the status
 * next to fixed captions. getView inflates item_debitcards for the requested position and reads
 * the card from the array given to the constructor. Every label and value is coloured through the
 * shared ColorManager.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.DebitCardDto;

import app.intents.ColorManager;

public class DebitCardAdapter extends ArrayAdapter<DebitCardDto> {

    /**
     * The same array is also handed to the superclass, and getView indexes this field by position.
     */
    private final DebitCardDto[] cards;
    private final Context context;
    private final ColorManager styler;

    public DebitCardAdapter(Context context, DebitCardDto[] cards, ColorManager styler) {
        super(context, R.layout.item_debitcards, cards);
        this.cards = cards;
        this.context = context;
        this.styler = styler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_debitcards, parent, false);

        DebitCardDto card = cards[position];

        TextView cardholderLabelView = rowView.findViewById(R.id.textview_debitcards_cardholderlabel);
        // Captions come from string resources, so every row shows the same three labels.
        cardholderLabelView.setText(context.getString(R.string.debitcards_cardholderlabel));
        styler.applyBodyColor(cardholderLabelView);

        TextView cardNumberLabelView = rowView.findViewById(R.id.textview_debitcards_cardnumberlabel);
        cardNumberLabelView.setText(context.getString(R.string.debitcards_cardnumberlabel));
        styler.applyBodyColor(cardNumberLabelView);

        TextView statusLabelView = rowView.findViewById(R.id.textview_debitcards_statuslabel);
        statusLabelView.setText(context.getString(R.string.debitcards_statuslabel));
        styler.applyBodyColor(statusLabelView);

        TextView cardholderValueView = rowView.findViewById(R.id.textview_debitcards_cardholdervalue);
        // The cardholder name is shown exactly as the DTO holds it.
        cardholderValueView.setText(card.cardholderName);
        styler.applyBodyColor(cardholderValueView);

        // Only the last four digits of the card number are shown
        TextView cardNumberValueView = rowView.findViewById(R.id.textview_debitcards_cardnumbervalue);
        // cardNumber needs at least four characters, since substring(length - 4) keeps the last
        // four: "4000123412345678" becomes "x5678". A shorter or null number throws.
        cardNumberValueView.setText(String.format("x%s", card.cardNumber.substring(card.cardNumber.length() - 4)));
        styler.applyBodyColor(cardNumberValueView);

        TextView statusValueView = rowView.findViewById(R.id.textview_debitcards_statusvalue);
        // The status text is shown exactly as it arrives, without mapping.
        statusValueView.setText(card.cardStatus);
        styler.applyBodyColor(statusValueView);

        return rowView;
    }
}
