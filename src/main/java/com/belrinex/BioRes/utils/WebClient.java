/*
 * Extends WebViewClient with a page-load timeout and certificate pinning for two hosts. Each page
 * start schedules a main-thread check ten seconds later that replaces the content with a timeout
 * text if progress is still below 80. On an SSL error from a pinned domain, the server
 * certificate's bytes are compared with a bundled raw certificate, and the load proceeds only on
 * an exact match. All other cases fall back to the default handling, which cancels the load.
 */
package com.belrinex.BioRes.utils;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrinex.BioRes.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class WebClient extends WebViewClient {

	/**
	 * Delay before the timeout check, in seconds; it is multiplied by 1000 when posted.
	 */
	private static final byte TIME_OUT_SECONDS = 10;
	/**
	 * Threshold on WebView.getProgress, which runs from 0 to 100. A load still below it when the
	 * timer fires counts as timed out.
	 */
	private static final byte TIME_OUT_PROGRESS = 80;

	@Override
	public void onPageStarted(final WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Checks the same view whenever the timer fires, even if another navigation has
				// started since. Every page start posts its own check.
				if (view.getProgress() < TIME_OUT_PROGRESS)
					view.loadData(FlowController.currentActivity.getString(R.string.timeout), "text/plain", "UTF-8");
			}
		}, TIME_OUT_SECONDS *1000);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// The domain selects the bundled certificate to compare against. Unknown domains get the
		// default handling immediately.
		String domain = NetworkUtility.extractDomain(view.getUrl());
		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance("X.509");
			DebugUtility.log("loading cert for " + domain);

			InputStream ins = null;
            switch (domain) {
                case "api.partner.example":
                    ins = view.getContext().getResources().openRawResource(R.raw.klee);
                    break;
                case "api.vendor.example":
                    ins = view.getContext().getResources().openRawResource(R.raw.biores);
                    break;
                default:
                    super.onReceivedSslError(view, handler, error);
                    return;
            }
			// A parse failure here lands in the CertificateException branch, which also falls back
			// to the default handling.
			X509Certificate ca = (X509Certificate) cf.generateCertificate(ins);

			try {
				ins.close();
			} catch (IOException e) {
				e.printStackTrace();
				DebugUtility.logException(e);
			}
			
			SslCertificate remote = error.getCertificate();
			// These text forms are used only for the mismatch log.
			String remoteText = String.valueOf(remote);
			String localText = new SslCertificate(ca).toString();
			byte[] remoteEncoded = remote == null ? null : getEncoded(remote);
			// Compares the full encoded certificate, so a renewed server certificate stops
			// matching until the bundled file is updated.
			if (remoteEncoded != null && Arrays.equals(remoteEncoded, ca.getEncoded())) { // SSL Cert for the domain
				// matches our local cert -> it should be safe to trust it
				handler.proceed();
			} else {
				DebugUtility.logError("cert mismatch remote", remoteText);
				DebugUtility.logError("cert mismatch local", localText);
				super.onReceivedSslError(view, handler, error);
			}
		} catch (CertificateException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
			super.onReceivedSslError(view, handler, error);
		}
	}

	/**
	 * From Q on, the encoding is read from the certificate's X509Certificate. Older versions read
	 * it from the saved Bundle under the x509-certificate key, and a missing key yields null.
	 */
	private static byte[] getEncoded(SslCertificate cert) throws CertificateException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			X509Certificate x509 = cert.getX509Certificate();
			return x509 == null ? null : x509.getEncoded();
		}
		return SslCertificate.saveState(cert).getByteArray("x509-certificate");
	}
}
