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

import androidx.appcompat.app.AlertController;

import com.ixrivan.imaiosdicomviewer.R;
import com.ixrivan.imaiosdicomviewer.utils.LoadingView;

import k.n.d.c;

/**
 * Shows the page at the "url" argument. A download request or a load error is reported to the
 * host, which must implement WebViewDialogListener.
 */
public class WebViewDialog extends c {

    public interface WebViewDialogListener {
        void onDownloadRequested(String url);

        void onPageError();
    }

    public WebViewDialogListener listener;

    @Override
    public Dialog u0(Bundle savedInstanceState) {
        View view = h0().getLayoutInflater().inflate(R.layout.dialog_web_view, null);
        k.b.k.g.a builder = new k.b.k.g.a(d());

        String url = j_3.getString("url");
        if (url == null) {
            i0.cancel();
        }

        WebView webView = view.findViewById(R.id.webViewDownload);
        LoadingView loadingView = view.findViewById(R.id.loadingViewWebView);
        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // This url is the download's own URL, and it shadows the page url above.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                listener.onDownloadRequested(url);
                i0.cancel();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                listener.onPageError();
                i0.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The loading indicator is hidden only once a page finishes loading.
                loadingView.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl(url);

        AlertController.b params = builder.a;
        params.s = view;
        params.r = 0;
        params.t = false;

        return builder.a();
    }

    @Override
    public void E(final Context context) {
        super.E(context);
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
