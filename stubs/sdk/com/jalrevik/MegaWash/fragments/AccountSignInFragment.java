// Stand-in for the sign-in screen: the same screen as AccountOverviewFragment.
package com.jalrevik.MegaWash.fragments;

public class AccountSignInFragment extends AccountOverviewFragment {
}
