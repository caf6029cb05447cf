/*
 * Base for fragments: it keeps the Context from onAttach on in mContext, and a log tag taken from
 * the runtime subclass's simple name.
 */
package com.velrotro.gpms365;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: keeps the context it is attached to and a log tag.
 */
public abstract class BaseFragment extends Fragment {

    protected final String TAG = getClass().getSimpleName();
    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
