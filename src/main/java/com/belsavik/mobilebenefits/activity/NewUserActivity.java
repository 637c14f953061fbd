/*
 * Shows the new-user screen by hosting a fresh NewUserFragment in the fragment container and
 * passing it the Screen given to bindScreen. Each bind swaps out the previous fragment for a new
 * one. The Screen reaches the fragment only if the transaction went through.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.NewUserFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class NewUserActivity extends ScreenActivity
{
	private NewUserFragment newUserFragment;

	@Override
	public void bindScreen(Screen s, boolean restoringFromSavedInstanceStateBundle)
	{
		setContentView(R.layout.activity_fragment_container);
		configureToolbar(getString(R.string.newuser_title), false, true);
		navigateHome();
		restoreScreen(s);
		// If the layout lacks the container, the transaction is skipped and any fragment from an
		// earlier bind keeps the field, so that fragment is the one bound below.
		if (findViewById(R.id.fragment_container) != null) {
			try {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				if (newUserFragment != null) {
					ft.remove(newUserFragment);
				}
				ft.add(R.id.fragment_container, newUserFragment = new NewUserFragment());
				ft.commit();
				// Attached now, so the fragment has its context when it takes the screen below.
				getSupportFragmentManager().executePendingTransactions();
			}
			catch (Exception e){
				e.printStackTrace();
				// Clearing the field after a failed transaction makes the null check below skip
				// binding.
				newUserFragment = null;
			}
		}
		if (newUserFragment != null) {
			newUserFragment.bindScreen(s);
		}
	}
}
