/*
 * Loads a page into a SignageWebView whose address joins two saved preferences with a slash. Each
 * preference falls back to its string-resource default when unset.
 */
package com.fenletor.usher.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenletor.common.widget.SignageWebView
import com.fenletor.usher.R
import com.fenletor.usher.common.ConfigManager

class FragmentClientWebView: Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mainView = inflater.inflate(R.layout.fragment_client_webview, container, false)

        val webview_client = mainView.findViewById<SignageWebView>(R.id.webview_client)
        val configManager = ConfigManager.getInstance(activity)

        // Example: a server value "host" and a path "page" give "host/page". Nothing trims
        // slashes, so "host/" gives "host//page".
        val client_url = configManager.getConfigPref().getString(
            getString(R.string.pref_server_ip),
            getString(R.string.def_server_ip)
        ) + "/" + configManager.getConfigPref().getString(
            getString(R.string.pref_client_webview),
            getString(R.string.def_client_webview)
        )

        webview_client.loadUrl(client_url)

        return mainView
    }

}
