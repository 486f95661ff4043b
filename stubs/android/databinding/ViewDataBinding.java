/*
 * Stand-in for android.databinding.ViewDataBinding, the base class of generated data bindings.
 * The data-binding runtime library is served by no registry here, so this replacement holds only
 * what the app calls: the binding's root view.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
