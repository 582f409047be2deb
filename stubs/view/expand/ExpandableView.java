// Stand-in for material's com.google.android.material.expandable.ExpandableWidget: the view type
// ExpandableHelper wraps; none of its members is called.
package view.expand;

public interface ExpandableView {
}
