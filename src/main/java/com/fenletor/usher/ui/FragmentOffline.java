package com.fenletor.usher.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.fenletor.usher.R;
import com.fenletor.usher.common.OfflineWebview;

/**
 * Shows the offline queue page that OfflineWebview writes to local storage.
 */
public class FragmentOffline extends Fragment {

    public FragmentOffline() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offline, container, false);

        WebView webView = view.findViewById(R.id.webview_offline);
        // The offline page is a local file path, so it is loaded through the file scheme.
        webView.loadUrl("file://" + OfflineWebview.getInstance().getWebViewURL());

        return view;
    }
}
