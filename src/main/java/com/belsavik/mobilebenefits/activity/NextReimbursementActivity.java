/*
 * Shows the next-reimbursement screen by putting a new NextReimbursementFragment in the fragment
 * container, with the toolbar titled from the Screen. The Screen is then passed to that fragment
 * unless the transaction threw.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.NextReimbursementFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class NextReimbursementActivity extends ScreenActivity
{
	private NextReimbursementFragment nextReimbursementFragment;

	@Override
	public void bindScreen(Screen s, boolean restoringFromSavedInstanceStateBundle)
	{
		setContentView(R.layout.activity_fragment_container);
		setToolbarTitle(s.title);
		navigateHome();
		restoreScreen(s);
		if (findViewById(R.id.fragment_container) != null) {
			try {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				if (nextReimbursementFragment != null) {
					ft.remove(nextReimbursementFragment);
				}
				ft.add(R.id.fragment_container, nextReimbursementFragment = new NextReimbursementFragment());
				// commit() only schedules the transaction, so the fragment gets the Screen below
				// before the manager has attached it.
				ft.commit();
			}
			catch (Exception e){
				e.printStackTrace();
				// With the field cleared, the bind below is skipped for a failed transaction.
				nextReimbursementFragment = null;
			}
		}
		if(nextReimbursementFragment != null)
			nextReimbursementFragment.bindScreen(s);
	}
}
