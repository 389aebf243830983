/*
 * Screen built from the connect report layout and title. initViews passes rating changes to a
 * RatingChangeListener that holds this activity.
 */
package com.sino.app.anyvpn.ui;

import android.widget.RatingBar;

import com.app.fast.vpn.R;

import app.ui.BaseMvpActivity;
import app.ui.RatingChangeListener;
import app.ui.mvp.MvpPresenter;
import app.ui.mvp.MvpView;

/**
 * 连接报告与评分
 */
public class ConnectReportActivity extends BaseMvpActivity<MvpView, MvpPresenter<MvpView>> {

    public boolean rated;

    @Override
    public int getLayoutId() {
        return R.layout.activity_connect_report;
    }

    @Override
    public int getTitleRes() {
        return R.string.connect_report;
    }

    @Override
    public void initViews() {
        RatingBar ratingBar = findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this));
    }
}
