/*
 * Gives typed references to the main screen's views: the FrameLayout root, a host for the Flutter
 * UI, and a splash view with its Lottie animation and progress bar. inflate builds R.layout.main
 * and hands the tree to bind, which fills the private constructor once, and the fields are final.
 */
package br.com.torbevo.apps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.airbnb.lottie.LottieAnimationView;
import br.com.ibraph.uniaph.R;

/**
 * View binding of layout/main.xml, as the view binding generator writes it.
 */
public final class MainBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final FrameLayout container;
    @NonNull
    public final FrameLayout flutterUiHost;
    @NonNull
    public final LottieAnimationView splashAnimation;
    @NonNull
    public final ProgressBar splashProgressBar;
    @NonNull
    public final FrameLayout splashView;

    private MainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
                        @NonNull FrameLayout flutterUiHost, @NonNull LottieAnimationView splashAnimation,
                        @NonNull ProgressBar splashProgressBar, @NonNull FrameLayout splashView) {
        this.rootView = rootView;
        this.container = container;
        this.flutterUiHost = flutterUiHost;
        this.splashAnimation = splashAnimation;
        this.splashProgressBar = splashProgressBar;
        this.splashView = splashView;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                      boolean attachToParent) {
        View root = inflater.inflate(R.layout.main, parent, false);
        // Attaching needs a non-null parent, because a null one makes addView throw
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MainBinding bind(@NonNull View rootView) {
        // The root itself is the container view, so container and getRoot() return the same
        // FrameLayout. A root of another type throws ClassCastException.
        FrameLayout container = (FrameLayout) rootView;
        // The other four views are looked up by id under the root, and an id that isn't found
        // gives null.
        return new MainBinding((FrameLayout) rootView, container,
                rootView.findViewById(R.id.flutter_ui_host),
                rootView.findViewById(R.id.splashAnimation),
                rootView.findViewById(R.id.splashProgressBar),
                rootView.findViewById(R.id.splashView));
    }
}
