package br.com.obvirex.sdk;

import android.support.v4.app.Fragment;

/**
 * Fragment base: loading and messages go to the BaseActivity that holds it.
 */
public abstract class BaseFragment extends Fragment {

    public abstract void loadData();

    public void showLoading() {
        if (getActivity() != null) ((BaseActivity) getActivity()).showLoading();
    }

    public void hideLoading() {
        if (getActivity() != null) ((BaseActivity) getActivity()).hideLoading();
    }

    public void toast(String message) {
        if (getActivity() != null) ((BaseActivity) getActivity()).toast(message);
    }
}
