package androidx.lifecycle.runtime;

/**
 * IDs for specific views.
 */
public abstract class R$id {
    /**
     * Not final, so callers read this field at runtime instead of inlining it.
     */
    public static int view_tree_lifecycle_owner = 2131099734;
}
