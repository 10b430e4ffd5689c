/*
 * Gives typed, final references to the player layout's views: a ConstraintLayout root, four area
 * views and six buttons. Both inflate overloads build the tree from R.layout.fragment_player and
 * end in bind, which looks each view up by id and passes it to the private constructor, so every
 * instance is made the same way and its fields never change afterwards. Callers keep the binding
 * and reach the views through its fields and the root through getRoot.
 */
package br.com.torbevo.apps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import br.com.ibraph.uniaph.R;

/**
 * View binding of layout/fragment_player.xml, as the view binding generator writes it.
 */
public final class FragmentPlayerBinding {
    /**
     * Private, so the root is reached only through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;
    @NonNull
    public final LinearLayout areaControl;
    @NonNull
    public final LinearLayout areaMiniPlayer;
    @NonNull
    public final View areaTouch;
    @NonNull
    public final ConstraintLayout areaVideoPlayer;
    @NonNull
    public final Button btClose;
    @NonNull
    public final Button btDismiss;
    @NonNull
    public final Button btFullscreen;
    @NonNull
    public final Button btMinimize;
    @NonNull
    public final Button btPIP;
    @NonNull
    public final Button btShare;

    /**
     * Only bind calls this constructor, and it stores each view as given.
     */
    private FragmentPlayerBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout areaControl,
                                  @NonNull LinearLayout areaMiniPlayer, @NonNull View areaTouch,
                                  @NonNull ConstraintLayout areaVideoPlayer, @NonNull Button btClose,
                                  @NonNull Button btDismiss, @NonNull Button btFullscreen,
                                  @NonNull Button btMinimize, @NonNull Button btPIP, @NonNull Button btShare) {
        this.rootView = rootView;
        this.areaControl = areaControl;
        this.areaMiniPlayer = areaMiniPlayer;
        this.areaTouch = areaTouch;
        this.areaVideoPlayer = areaVideoPlayer;
        this.btClose = btClose;
        this.btDismiss = btDismiss;
        this.btFullscreen = btFullscreen;
        this.btMinimize = btMinimize;
        this.btPIP = btPIP;
        this.btShare = btShare;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from one and is not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // The parent is passed only so the root's layout params are made for it, and attaching is
        // done by hand below.
        View root = inflater.inflate(R.layout.fragment_player, parent, false);
        // If attachToParent is true, parent must not be null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPlayerBinding bind(@NonNull View rootView) {
        // The root must be a ConstraintLayout, or the cast throws ClassCastException. findViewById
        // searches the whole tree under the root and returns null for an id it doesn't find.
        return new FragmentPlayerBinding((ConstraintLayout) rootView,
                rootView.findViewById(R.id.areaControl),
                rootView.findViewById(R.id.areaMiniPlayer),
                rootView.findViewById(R.id.areaTouch),
                rootView.findViewById(R.id.areaVideoPlayer),
                rootView.findViewById(R.id.btClose),
                rootView.findViewById(R.id.btDismiss),
                rootView.findViewById(R.id.btFullscreen),
                rootView.findViewById(R.id.btMinimize),
                rootView.findViewById(R.id.btPIP),
                rootView.findViewById(R.id.btShare));
    }
}
