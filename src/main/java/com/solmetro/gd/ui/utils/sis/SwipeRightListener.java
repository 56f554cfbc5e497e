package com.solmetro.gd.ui.utils.sis;

public interface SwipeRightListener {
    void onSwipeRight();
}
