package com.garrobex.ema.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Pages of the 2FA home screen: the quick auth page when quick auth is enabled and the pre-auth
 * page when pre-auth is enabled, both only once the 2FA profile is assigned.
 */
public class HomePagerAdapter extends FragmentStatePagerAdapter {

    private final List<Supplier<Fragment>> pages = new ArrayList<>();

    public HomePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void update(String quickAuthInterval, boolean profileAssigned, boolean quickAuthEnabled,
                       boolean otpEnabled, boolean preAuthEnabled) {
        pages.clear();
        if (profileAssigned) {
            if (quickAuthEnabled) {
                pages.add(HomeBb2faQuickAuthFragment::new);
            }
            if (preAuthEnabled) {
                pages.add(HomePreAuthFragment::new);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return pages.get(position).get();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // The page set changes with each update, so every page is rebuilt.
        return POSITION_NONE;
    }
}
