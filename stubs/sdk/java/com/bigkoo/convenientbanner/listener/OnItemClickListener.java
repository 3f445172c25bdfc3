// Stand-in for ConvenientBanner's page click listener (small working replacement, not the library).
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
