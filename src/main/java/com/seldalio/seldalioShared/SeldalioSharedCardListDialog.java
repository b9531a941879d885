/*
 * Dialog fragment showing the saved cards list; it reports the tapped card, or null for the
 * new-card button, to a select listener and then dismisses itself. Options come through
 * constructors and setters rather than arguments, so they must be set before the dialog is shown
 * and are lost when the system recreates the fragment. For that reason onCreate dismisses a dialog
 * that has no select listener. Every dismissal, whatever its cause, is reported to the optional
 * dismiss listener after the dialog closes.
 */
package com.seldalio.seldalioShared;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.seldalio.adapters.SeldalioSharedCardsListAdapter;
import com.seldalio.common.CreditCard;

public class SeldalioSharedCardListDialog extends  DialogFragment {

    /**
     * The selection callback runs before the dialog is dismissed, so it fires before the dismiss
     * listener.
     */
    CardListSelectListener cardListSelectListener = null;
    CardListDlgDismissListener cardListDlgDismissListener = null;

    boolean canRemove = false;
    CreditCard selectedCard = null;
    boolean hideNewCard = false;
    /**
     * Read only in onCreate, where it picks between the full-screen style and the slide style.
     */
    boolean fullScreen = false;
    String dlgTitle = null;

    public interface CardListSelectListener {
        void OnCardSelected(CreditCard card);
    }

    public interface CardListDlgDismissListener {
        void OnCardListDlgDismissed();
    }

    /**
     * Used when the system recreates the fragment; it leaves the select listener null, so onCreate
     * dismisses such an instance at once.
     */
    public SeldalioSharedCardListDialog(){
        this.cardListSelectListener = null;
        this.cardListDlgDismissListener = null;
        this.canRemove = false;
        this.selectedCard = null;
    }
	
	public SeldalioSharedCardListDialog(CardListSelectListener cardListSelectListener, CardListDlgDismissListener cardListDlgDismissListener, boolean canRemove, CreditCard selectedCard) {
		this.cardListSelectListener = cardListSelectListener;
		this.cardListDlgDismissListener = cardListDlgDismissListener;
		this.canRemove = canRemove;
		this.selectedCard = selectedCard;
	}
	
	/**
	 * This form sets no dismiss listener, so onDismiss notifies nobody.
	 */
	public SeldalioSharedCardListDialog(CardListSelectListener cardListSelectListener, boolean canRemove, CreditCard selectedCard) {
		this.cardListSelectListener = cardListSelectListener;
		this.canRemove = canRemove;
		this.selectedCard = selectedCard;
	}

    public SeldalioSharedCardListDialog(CardListSelectListener cardListSelectListener, boolean canRemove, CreditCard selectedCard, boolean fullScreen) {
        this.cardListSelectListener = cardListSelectListener;
        this.canRemove = canRemove;
        this.selectedCard = selectedCard;
        this.fullScreen = fullScreen;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, so it sits in onCreate rather than
        // onCreateView.
        setStyle(STYLE_NO_TITLE, this.fullScreen ? R.style.SeldalioAppCompat_AlertDialog : R.style.ViaDialogSlide);
        // rebuilt by the system (rotation, restore) without the listener: a choice could go nowhere
        if(cardListSelectListener == null)
            dismiss();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
		
        // Inflate the dialog view
        View mainView = inflater.inflate(R.layout.card_list, container, false);
        
        final SeldalioSharedCardsListAdapter adapter = new SeldalioSharedCardsListAdapter(getActivity(), canRemove, selectedCard);

		ListView listCards = (ListView) mainView.findViewById(R.id.listPaymentCards);
		listCards.setAdapter(adapter);

		listCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Grab selected card and invoke call back then close dialog
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(cardListSelectListener != null)
					cardListSelectListener.OnCardSelected((CreditCard)adapter.getItem(arg2));
				// The dialog closes even with no select listener, and the choice is then dropped.
				getDialog().dismiss();
			}
		});

		Button buttonNewCard = (Button) mainView.findViewById(R.id.buttonPaymentNewCard);
		buttonNewCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(cardListSelectListener != null)
					cardListSelectListener.OnCardSelected(null);
				getDialog().dismiss();
			}
		});

		TextView title = (TextView) mainView.findViewById(R.id.textViewPaymentCardTitle);
		// A null title falls back to the default choose-or-new text.
		title.setText(this.dlgTitle == null ? getString(R.string.choose_or_new_card) : this.dlgTitle);
        buttonNewCard.setVisibility(hideNewCard ? View.GONE : View.VISIBLE);
		
        // Return mainView
        return mainView;
    }
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs for selections and cancellations alike, so the dismiss listener cannot tell which
		// one occurred.
		super.onDismiss(dialog);
		if(cardListDlgDismissListener != null)
			cardListDlgDismissListener.OnCardListDlgDismissed();
	}

    /**
     * Read in onCreateView, so this and setDlgTitle must be called before the view is built.
     */
    public void hideNewCardOption(){
        this.hideNewCard = true;
    }
    public void setDlgTitle(String s){
        this.dlgTitle = s;
    }
}
