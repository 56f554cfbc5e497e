/*
 * Builds AppDetailsPageViewModel instances for a ViewModelProvider, passing on the application and
 * application id captured at construction; any other requested class raises
 * IllegalArgumentException.
 */
package com.garrobex.ema.ui.applications;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class AppDetailsPageViewModelFactory implements ViewModelProvider.Factory {
    private final Application application;
    private final String applicationId;

    AppDetailsPageViewModelFactory(Application application, String applicationId) {
        this.application = application;
        this.applicationId = applicationId;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom is also true when modelClass is a supertype of AppDetailsPageViewModel,
        // such as ViewModel itself, so that request gets this model too.
        if (modelClass.isAssignableFrom(AppDetailsPageViewModel.class)) {
            return (T) new AppDetailsPageViewModel(application, applicationId);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");

    }
}
