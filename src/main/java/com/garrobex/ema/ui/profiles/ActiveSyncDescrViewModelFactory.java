/*
 * Creates ActiveSyncDescrViewModel with the Application, title and profile type that its
 * constructor takes, values a ViewModelProvider cannot supply by itself.
 */
package com.garrobex.ema.ui.profiles;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ActiveSyncDescrViewModelFactory implements ViewModelProvider.Factory {
    private final Application application;
    private final String title;
    private final String profileType;

    ActiveSyncDescrViewModelFactory(Application application, String title, String profileType) {
        this.application = application;
        this.title = title;
        this.profileType = profileType;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Accepts the view model's class or any supertype of it; every other class throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(ActiveSyncDescrViewModel.class)) {
            return (T) new ActiveSyncDescrViewModel(application, title, profileType);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

}
