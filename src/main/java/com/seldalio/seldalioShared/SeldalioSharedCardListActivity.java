/*
 * Activity listing saved payment cards, set up by boolean extras and an optional preselected card
 * from its starting intent. A tapped card either goes through a make-default prompt or is returned
 * at once, depending on the flags, and the new-card button returns a null card. Results go back as
 * RESULT_FIRST_USER with the SEL_CARD and NEW_CARD extras, or as RESULT_CANCELED on back.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.adapters.SeldalioSharedCardsListAdapter;
import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;

import java.util.List;

public class SeldalioSharedCardListActivity extends FragmentActivity{

	boolean canRemove = false;
	boolean hideNewCard = false;
	boolean promptMakeDefault = false;
	boolean bookMode = false;
	
	CreditCard selectedCard = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the layout
		setContentView(R.layout.card_list);


		// Grab the details
		this.canRemove = getIntent().getBooleanExtra("CAN_REMOVE", canRemove);
		this.hideNewCard = getIntent().getBooleanExtra("HIDE_NEW_CARD", hideNewCard);
		this.promptMakeDefault = getIntent().getBooleanExtra("PROMPT_MAKE_DEFAULT", promptMakeDefault);
        this.bookMode = getIntent().getBooleanExtra("BOOK_MODE", bookMode);

		// Initially selected card
		try{
			// A missing extra yields null, and a failure to read or cast it is also treated as no
			// selection.
			this.selectedCard = (CreditCard) getIntent().getSerializableExtra("SEL_CARD");
		}
		catch(Exception ex){
			this.selectedCard = null;
		}
		
		final SeldalioSharedCardsListAdapter adapter = new SeldalioSharedCardsListAdapter(this, canRemove, selectedCard);

		ListView listCards = (ListView) findViewById(R.id.listPaymentCards);
		listCards.setAdapter(adapter);

		listCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
					CreditCard card = (CreditCard) adapter.getItem(arg2);

					// promptMakeDefault wins over bookMode; when neither is set, a tap returns
					// nothing and the list stays open.
					if(promptMakeDefault)
						promptMakeDefaultAndFinish(card);
					else if(bookMode)
						finishWithCard(true, card);
			}
		});

		Button buttonNewCard = (Button) findViewById(R.id.buttonPaymentNewCard);
		buttonNewCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A null card marks the new-card request; finishWithCard turns it into NEW_CARD
				// true.
				finishWithCard(true, (CreditCard)null);
			}
		});
		
		buttonNewCard.setVisibility(hideNewCard ? View.GONE : View.VISIBLE);

		TextView title = (TextView) findViewById(R.id.textViewPaymentCardTitle);
		
		// In book mode the title keeps the layout's own text.
		if(!bookMode) title.setText(getString(R.string.card_list));
	}

	private void finishWithCard(boolean confirmed, CreditCard card) {
		// Create new intent
		Intent intent = new Intent();

		if (confirmed) {
			// Set the extra
			intent.putExtra("SEL_CARD", card);
			// NEW_CARD is true exactly when no card was passed, so the caller can tell a new-card
			// request from a selection.
			intent.putExtra("NEW_CARD", card == null);
		}

		// Set the result and finish
		setResult(confirmed ? RESULT_FIRST_USER : RESULT_CANCELED, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back returns RESULT_CANCELED with no data intent.
		setResult(RESULT_CANCELED);
        finish();
	}

	private void promptMakeDefaultAndFinish(final CreditCard card){
		// Grab current default
		CreditCard def = com.seldalio.conf.DefaultSettings.getInstance().getSettings().getDefaultCard();
		// True if card is selected and def is either null or no match
		
		boolean prompt =  (card != null && (def == null || def.pan.compareTo(card.pan) != 0));

		
		// Prompts only for a non-null card when there is no default or the default's PAN differs,
		// compared with compareTo; a card with the default's PAN skips the dialog.
		if(prompt) {
			SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.set_as_def_payment_type) ,null, 
					SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
					
						dlg.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
						
						@Override
						public void onAlertDialogDone(int request, int buttons, int result) {
							// The card becomes default only on Yes; in book mode it is returned
							// whichever button was pressed.
							if(result == SeldalioSharedAlertDialogFragment.ALERT_YES)
								setDefaultCard(card);
							
							if(bookMode)
								finishWithCard(true, card);
						}
					});
			dlg.show(getSupportFragmentManager(), null);
		} else {
            // Without a prompt, outside book mode the activity stays open.
            if (bookMode)
            	finishWithCard(true, card);
        }
	}
	
	private void setDefaultCard(CreditCard card){
		// All cards
		List<CreditCard> list = com.seldalio.conf.DefaultSettings.getInstance().getSettings().cards;
		// Each stored card whose PAN equals the chosen one, ignoring case, becomes default and
		// every other card is cleared, so one default remains when PANs are unique.
		if(list != null) for(CreditCard cc : list)
			cc.isDefault = cc.pan.equalsIgnoreCase(card.pan);
		
		// Called once after the loop, on the same settings singleton whose card list was changed.
		com.seldalio.conf.DefaultSettings.getInstance().update();
	}
}
