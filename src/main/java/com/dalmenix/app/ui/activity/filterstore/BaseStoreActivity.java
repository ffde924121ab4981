package com.dalmenix.app.ui.activity.filterstore;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalmenix.app.R;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.ui.activity.BaseActivity;

import javax.inject.Inject;

import rx.Subscription;

/**
 * Base for the store screens that load their content from the backend. The subclass layout is put
 * into a frame that also holds a loading view and an error view with a retry button; the subclass
 * shows and hides its own content and starts loadData itself once its views are ready.
 */
public abstract class BaseStoreActivity extends BaseActivity {

    protected Subscription mSubscription;

    @Inject NetworkManager mNetworkManager;

    private View mLoadingView;
    private View mErrorView;

    /**
     * Wraps the subclass layout in the store frame, so the subclass views stay reachable by id.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.store_base_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ViewGroup content = (ViewGroup) findViewById(R.id.store_content);
        getLayoutInflater().inflate(layoutResID, content, true);
        mLoadingView = findViewById(R.id.store_loading);
        mErrorView = findViewById(R.id.store_error);
        findViewById(R.id.store_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showLoading() {
        hideContentView();
        mErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
    }

    protected void showContent() {
        mLoadingView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        showContentView();
    }

    protected void showError() {
        hideContentView();
        mLoadingView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Called by the retry button of the error view.
     */
    protected void onRetry() {
        loadData();
    }

    /**
     * Starts loading the screen's content; it must end in showContent or showError.
     */
    protected abstract void loadData();

    protected abstract void showContentView();

    protected abstract void hideContentView();
}
