package com.quaridor.ccmd.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.quaridor.scriveneroil.R;

import app.action.ActionDispatcher;
import app.action.UiHelper;
import app.api.DeepLinkHandler;
import app.data.ConfigRegistry;
import app.data.DataStore;
import app.data.JsonData;
import errors.IgnoredSignal;
import location.CoreLocationManager;

public class WebComponent extends UiElement
{
	/**
	 * Created in buildView; render dereferences it, so buildView must run before render.
	 */
	private WebView webView;
	// no initializer: loadActions runs from the super constructor, before field initializers
	public List<JsonData> callbackActions;

	public class JsBridge
	{
		private Context context;
		private UiElement owner;

		public JsBridge(Context c, UiElement o)
		{
			context = c;
			owner = o;
		}

		@JavascriptInterface
		public void receiveMessage(String message)
		{
			// A quoted string, as JSON.stringify produces for a plain string, is unwrapped by
			// parsing it as a JSON value, so "\"hi\"" becomes hi; objects and arrays stay as JSON
			// text.
			if (message.length() >= 2 && message.startsWith("\"") && message.endsWith("\""))
				message = new JsonData("{\"message\":" + message + "}").getStringOrEmpty("message");
			JsonData d = new JsonData();
			d.putString("message", message);
			// Saved before dispatching so the CALLBACK actions can read the message from the data
			// store.
			DataStore.getInstance().saveData("WebCallBackData", d);
			ActionDispatcher.handleEvent(owner, "CALLBACK", getActivity(), view.getView());
		}
	}

	public class CcmdWebViewClient extends WebViewClient
	{
		private Context context;
		private String scheme;
		private ProgressDialog loadingDialog;

		public CcmdWebViewClient(Context context)
		{
			this.context = context;
			// Read once per client and used by handleUri as a literal prefix.
			scheme = ConfigRegistry.getConfigValue("ccmdScheme");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			if (!((Activity) context).isFinishing())
			{
				// Forwards every message event posted on window.parent to the bridge's
				// receiveMessage as a JSON string.
				view.loadUrl("javascript:" + "(function() {" + "window.parent.addEventListener ('message', function(event) { Android.receiveMessage(JSON.stringify(event.data));});"
						+ "})()");
				// A new dialog opens only when none is showing, so repeated page starts do not
				// stack dialogs; onPageFinished dismisses it and clears the field.
				if (loadingDialog == null || !loadingDialog.isShowing())
				{
					loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.web_element_loading));
				}

			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			try
			{
				// Returning true stops the WebView from loading the URL; false lets it load
				// normally.
				return handleUri(request.getUrl());
			}
			catch (IgnoredSignal e)
			{
				return false;
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			try
			{
				return handleUri(Uri.parse(url));
			}
			catch (IgnoredSignal e)
			{
				return false;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			if (loadingDialog != null && loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}

		private boolean handleUri(Uri uri)
		{
			// The prefix check is case-sensitive and requires the URI to be at least as long as
			// the scheme; URIs that match go to the deep-link handler instead of the WebView.
			if (uri != null && !TextUtils.isEmpty(scheme) && uri.toString().length() >= scheme.length())
			{
				if (TextUtils.substring(uri.toString(), 0, scheme.length()).equals(scheme))
				{
					DeepLinkHandler.getInstance().handleDeepLink(getActivity(), "", uri, null);
					return true;
				}
				else if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))
				{
					// Only links to the play.google.com host leave the app through an ACTION_VIEW
					// intent; other http(s) URLs load inside the WebView.
					if (uri.getHost().equalsIgnoreCase("play.google.com"))
					{
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
						return true;
					}
				}
			}

			return false;
		}
	}

	public class CcmdWebChromeClient extends WebChromeClient
	{
		private CcmdActivity activity;

		public CcmdWebChromeClient(CcmdActivity caller)
		{
			activity = caller;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			try
			{
				CoreLocationManager.showGeolocationPrompt(activity,origin, callback);

			}
			catch (IgnoredSignal e)
			{

			}
		}
	}

	public WebComponent(JsonData initialData, UiElement parent)
	{
		super(initialData, parent);
		setup(initialData);
	}

	@Override
	public View buildView(CcmdActivity activity, JsonData initialData)
	{
		setActivity(activity);
		webView = new WebView(activity);
		view = new SwipeableView(webView, this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new CcmdWebViewClient(activity));
		webView.setWebChromeClient(new CcmdWebChromeClient(activity));
		// Geolocation permission data is kept under the activity's files directory.
		webView.getSettings().setGeolocationDatabasePath(activity.getFilesDir().getPath());
		webView.loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'width=device-width');");
		JsBridge bridge = new JsBridge(activity, this);
		// The name must match the `Android` object that the script injected in onPageStarted
		// calls.
		webView.addJavascriptInterface(bridge, "Android");
		webView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int KeyCode, KeyEvent event)
			{
				try
				{
					// Acting only on ACTION_DOWN handles each back press once; with no history it
					// returns false, so the key passes on to the activity.
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						WebView webView = (WebView) v;

						switch (KeyCode)
						{
						case KeyEvent.KEYCODE_BACK:
							if (webView.canGoBack())
							{
								webView.goBack();
								return true;
							}
							break;
						}
					}
				}
				catch (IgnoredSignal e)
				{

				}
				return false;
			}
		});
		sendUpdate(initialData);
		return this.view.getView();
	}

	@Override
	public void render()
	{
		String url = "";
		if (!TextUtils.isEmpty(getBinding()))
		{
			try
			{
				// A binding that parses as a URL is used directly; otherwise it is treated as a
				// data-store key, and an empty stored value leaves the URL empty.
				new URL(getBinding());
				url = getBinding();
			}
			catch (MalformedURLException e)
			{
				String keyToFind = UiHelper.resolvePathIndexes(getDataKey(), getBinding());
				if (!TextUtils.isEmpty(DataStore.getInstance().getValue(keyToFind)))
					url = DataStore.getInstance().getValue(keyToFind);
			}

		}
		else if (!TextUtils.isEmpty(this.value))
			url = this.value;

		// An empty URL leaves the WebView unchanged.
		if (!TextUtils.isEmpty(url))
		{
			try
			{
				// plain http pages are opened outside the app
				if (url.startsWith("http://"))
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getActivity().setPendingAction(null);
					getActivity().startActivity(i);
				}
				else
				{
					// Parsing validates the text; text that is not a URL falls through to the
					// catch below.
					URL generalUrl = new URL(url);
					webView.loadUrl(generalUrl.toString());
				}
			}
			catch (MalformedURLException exception)
			{
				// Content that is not a URL is loaded as base64-encoded HTML.
				webView.loadData(url, "text/html", "base64");
			}
		}
	}

	private void setup(JsonData initialData)
	{

	}

	@Override
	protected void loadActions(JsonData data)
	{
		super.loadActions(data);
		// Reset on every load, so the list is empty unless `"callBackActions"` is present and
		// holds an array.
		callbackActions = new ArrayList<JsonData>();
		if (data.hasKey("callBackActions"))
		{
			if (data.isArray("callBackActions"))
			{
				List<JsonData> disabledClickActions = data.getDataList("callBackActions");
				callbackActions = disabledClickActions;
			}
		}
	}

	@Override
	public List<JsonData> getActions(String event)
	{
		try
		{
			// Event names match regardless of case; names other than CALLBACK fall through to the
			// parent's lookup.
			switch (event.toUpperCase())
			{
			case "CALLBACK":
				return callbackActions;

			}
			return super.getActions(event);
		}
		catch (IgnoredSignal e)
		{
			return null;
		}
	}
}
