/*
 * Shows the pre-login info screen with a fixed toolbar title. It puts a new PreLoginInfoFragment
 * in the fragment container, replacing any fragment from an earlier bind, and hands it the Screen
 * if the transaction did not throw.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.PreLoginInfoFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class PreLoginInfoActivity extends ScreenActivity
{
	private PreLoginInfoFragment preLoginInfoFragment;

	@Override
	public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle)
	{
		setContentView(R.layout.activity_fragment_container);
		setToolbarTitle(getString(R.string.prelogininfo_title));
		navigateHome();
		restoreScreen(screen);
		if (findViewById(R.id.fragment_container) != null) {
			try {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// A repeated bind removes the old fragment in the same transaction, so only one
				// stays in the container.
				if (preLoginInfoFragment != null) {
					ft.remove(preLoginInfoFragment);
				}
				ft.add(R.id.fragment_container, preLoginInfoFragment = new PreLoginInfoFragment());
				ft.commit();
			}
			catch (Exception e){
				e.printStackTrace();
				// Once the field is null, the fragment is not bound below.
				preLoginInfoFragment = null;
			}
		}
		if(preLoginInfoFragment != null)
			preLoginInfoFragment.bindScreen(screen);
	}
}
