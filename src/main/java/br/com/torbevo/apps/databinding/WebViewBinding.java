/*
 * Gives typed references to the web page screen's views: a LinearLayout root with a toolbar, a
 * WebView, a progress bar, a background image and an error text. inflate builds R.layout.web_view
 * and passes the tree to bind, which looks each view up by id and fills the private constructor,
 * so the fields are set once.
 */
package br.com.torbevo.apps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import br.com.ibraph.uniaph.R;

/**
 * View binding of layout/web_view.xml, as the view binding generator writes it.
 */
public final class WebViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView areaError;
    @NonNull
    public final ImageView backgroundImg;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final WebView webview;

    private WebViewBinding(@NonNull LinearLayout rootView, @NonNull TextView areaError,
                           @NonNull ImageView backgroundImg, @NonNull ProgressBar progressBar,
                           @NonNull Toolbar toolbar, @NonNull WebView webview) {
        this.rootView = rootView;
        this.areaError = areaError;
        this.backgroundImg = backgroundImg;
        this.progressBar = progressBar;
        this.toolbar = toolbar;
        this.webview = webview;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WebViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the root is inflated but not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WebViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                         boolean attachToParent) {
        // attachToParent is not passed to the inflater. The parent only shapes the root's layout
        // params, and the root is added below.
        View root = inflater.inflate(R.layout.web_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WebViewBinding bind(@NonNull View rootView) {
        // The root must be a LinearLayout, or the cast throws ClassCastException. Each lookup
        // searches the whole tree under the root.
        return new WebViewBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.areaError),
                rootView.findViewById(R.id.backgroundImg),
                rootView.findViewById(R.id.progressBar),
                rootView.findViewById(R.id.toolbar),
                rootView.findViewById(R.id.webview));
    }
}
