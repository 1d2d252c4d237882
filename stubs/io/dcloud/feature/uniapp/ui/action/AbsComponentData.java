// Stand-in for uni-app's host (not served by any registry): the attributes a component is created with.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
    private final String mRef;

    public AbsComponentData(String ref) {
        mRef = ref;
    }

    public String getRef() {
        return mRef;
    }
}
