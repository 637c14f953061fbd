/*
 * Shows the contact-us screen under a fixed title: each bindScreen call sets the layout, replaces
 * any fragment it added earlier with a new one and passes the screen to that fragment.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.ContactUsFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class ContactUsActivity extends ScreenActivity
{
    private ContactUsFragment contactUsFragment;

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle)
    {
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(getString(R.string.all_contactustitle));
        navigateHome();
        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null)
        {
            try
            {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (contactUsFragment != null)
                {
                    transaction.remove(contactUsFragment);
                }

                contactUsFragment = new ContactUsFragment();

                transaction.add(R.id.fragment_container, contactUsFragment);
                transaction.commitAllowingStateLoss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // If the transaction throws, the field is cleared so the screen is not bound to a
                // fragment that was never added.
                contactUsFragment = null;
            }
        }

        if (contactUsFragment != null)
        {
            // The transaction is committed asynchronously, so this binding reaches the fragment
            // before it is attached.
            contactUsFragment.bindScreen(screen);
        }
    }
}
