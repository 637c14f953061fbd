/*
 * Shows the profile screen without a toolbar, calls navigateTo with 2, and puts a new
 * ProfileFragment in the fragment container. The Screen goes only to restoreScreen, and the
 * fragment is added without it.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.ProfileFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class ProfileActivity extends ScreenActivity
{
	private ProfileFragment profileFragment;

	@Override
	public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle)
	{
		setContentView(R.layout.activity_fragment_container);
		hideToolbar();
		navigateTo(2);
		restoreScreen(screen);
		if (findViewById(R.id.fragment_container) != null) {
			try {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// The fragment from an earlier bind is removed in the same transaction that adds
				// its replacement.
				if (profileFragment != null) {
					ft.remove(profileFragment);
				}
				ft.add(R.id.fragment_container, profileFragment = new ProfileFragment());
				ft.commit();
			}
			catch (Exception e){
				e.printStackTrace();
				profileFragment = null;
			}
		}
	}
}
