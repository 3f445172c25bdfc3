// Stand-in for ConvenientBanner's holder factory (small working replacement, not the library).
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<VH extends Holder> {
    VH createHolder();
}
