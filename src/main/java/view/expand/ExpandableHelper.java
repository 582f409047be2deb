/*
 * Tracks whether a view that implements ExpandableView is expanded, along with an id hint for its
 * expanded component. Both values are saved to and restored from a Bundle. After an expanded state
 * is restored, it asks a parent CoordinatorLayout to re-evaluate the views that depend on this
 * one.
 */
package view.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.IdRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * 负责View的展开和折叠控制
 */
public final class ExpandableHelper {

    private final View view;
    private boolean expanded = false;
    @IdRes
    private int expandedComponentIdHint = 0;

    public ExpandableHelper(ExpandableView expandableView) {
        // The ExpandableView passed in must also be a View, or this cast throws
        // ClassCastException.
        this.view = (View) expandableView;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @IdRes
    public int getExpandedComponentIdHint() {
        return expandedComponentIdHint;
    }

    public void onRestoreInstanceState(Bundle state) {
        // Missing keys fall back to collapsed and hint 0. Only a restored expanded state notifies
        // the parent.
        this.expanded = state.getBoolean("expanded", false);
        this.expandedComponentIdHint = state.getInt("expandedComponentIdHint", 0);
        if (expanded) {
            notifyCoordinator();
        }
    }

    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putBoolean("expanded", this.expanded);
        state.putInt("expandedComponentIdHint", this.expandedComponentIdHint);
        return state;
    }

    /**
     * 通知父容器CoordinatorLayout
     */
    private void notifyCoordinator() {
        ViewParent parent = view.getParent();
        // Only a direct CoordinatorLayout parent is notified. With no parent or any other parent
        // type, nothing happens.
        if (parent instanceof CoordinatorLayout) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) parent;
            coordinatorLayout.dispatchDependentViewsChanged(view);
        }
    }

    public void setExpandedComponentIdHint(@IdRes int expandedComponentIdHint) {
        this.expandedComponentIdHint = expandedComponentIdHint;
    }
}
