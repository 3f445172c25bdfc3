package com.prinolor.live.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prinolor.live.app.R;
import com.prinolor.live.app.enums.EmptyType;

public class EmptyLayout extends LinearLayout {
    private View rl_empty;
    private View ll_network;
    private View ll_empty;

    public EmptyLayout(Context context) {
        super(context);
        init();
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public View getNetworkView() {
        return ll_network;
    }

    /**
     * Both panels are hidden first so only the one matching type shows; any other type, including
     * null, leaves both hidden.
     */
    public void setCurrentType(EmptyType type) {
        ll_network.setVisibility(View.GONE);
        ll_empty.setVisibility(View.GONE);
        if (type == EmptyType.NETWORK_ERROR) {
            ll_network.setVisibility(View.VISIBLE);
        } else if (type == EmptyType.NO_DATA) {
            ll_empty.setVisibility(View.VISIBLE);
        } else if (type == EmptyType.NETWORK_ERROR_TRANSPARENT) {
            // The transparent background is not restored by later calls.
            rl_empty.setBackgroundColor(Color.TRANSPARENT);
            ll_network.setVisibility(View.VISIBLE);
        }
    }

    private void init() {
        rl_empty = View.inflate(getContext(), R.layout.view_error_layout, null);
        ll_network = rl_empty.findViewById(R.id.ll_network);
        ll_empty = rl_empty.findViewById(R.id.ll_empty);
        // A view inflated without a parent has no layout params, so it defaults to filling this
        // layout.
        ViewGroup.LayoutParams layoutParams = rl_empty.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        }
        addView(rl_empty, layoutParams);
    }

    public void addOnClickListener(OnClickListener clickListener) {
        if (rl_empty != null) {
            // Clicks anywhere on the inflated view, not only on the network panel.
            rl_empty.setOnClickListener(clickListener);
        }
    }
}
