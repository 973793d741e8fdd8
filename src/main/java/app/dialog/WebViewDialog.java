/*
 * Loads the URL from its arguments into an embedded WebView with JavaScript enabled and turns what
 * the page does into a callback to the host activity. A download started by the page sends its URL
 * to onDownloadRequested, and a load error calls onPageError. In both cases the dialog then
 * cancels itself. The loading view stays visible until onPageFinished hides it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.utils.LoadingView;

import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;

public class WebViewDialog extends DialogFragment {

    public interface WebViewDialogListener {
        void onDownloadRequested(String url);

        void onPageError();
    }

    /**
     * Host activity, cast in onAttach; the WebView callbacks call it without a null check.
     */
    public WebViewDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_web_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // getArguments() must be non-null here, and the "url" key holds the page to load.
        String url = getArguments().getString("url");
        if (url == null) {
            dismiss();
        }

        WebView webView = view.findViewById(R.id.webViewDownload);
        LoadingView loadingView = view.findViewById(R.id.loadingViewWebView);
        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The url parameter here is the download's address, which shadows the outer page URL and
        // may differ from it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                listener.onDownloadRequested(url);
                getDialog().cancel();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload is called for failed subresource requests as well as the main
                // page, so any failing resource also reports an error and closes the dialog.
                super.onReceivedError(view, request, error);
                listener.onPageError();
                getDialog().cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the loading view when a page finishes, whether or not the load succeeded.
                loadingView.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl(url);

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the WebViewDialogListener so we can send events to the host
            listener = (WebViewDialog.WebViewDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement WebViewDialogListener");
        }
    }
}
