package system.services.ncc.entersoft;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

public class CustomWebViewClient extends WebViewClient {
    Context context;
    public CustomWebViewClient(Context context)
    {
        this.context=context;
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Also matches "https".
        if (url.startsWith("http")) {
            // 일반적인 Web url로 redirect 되는 경우에는 현재의 시스템의 WebView에 의해 열리도록 하고, 아래 코드는 skip 합니다.
            return false;
        }

        Intent intent = null;
        final PackageManager packageManager = context.getPackageManager();
        // intent로 요청을 받을 경우, 해당 intent가 packageManager에서 인식되는 것인지 검사하고, 인식되는 경우에는 처리 가능한 APP을 통해 intent를 수행시키도록 합니다.
        try {
            intent = Intent.parseUri(url, 0);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector makes resolution go by action, data and
            // categories alone, so only activities that declare the BROWSABLE category can match.
            intent.setComponent(null);
            intent.setSelector(null);

            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                view.getContext().startActivity(intent);
                return true;
            }
        }

        if (url.startsWith("intent:")) {
            try {
                // URI_INTENT_SCHEME parses the "intent:" form, whose extras carry
                // browser_fallback_url and whose package names the target app.
                Intent excepIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                excepIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                excepIntent.setComponent(null);
                excepIntent.setSelector(null);
                if (excepIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(excepIntent);
                    return true;
                }
                String packageName = excepIntent.getPackage();
                String fallbackUrl = excepIntent.getStringExtra("browser_fallback_url");
                // 혹시 웹 Fallback URL이 설정되어 있으면 해당 위치를 Browsing 합니다.
                if (URLUtil.isNetworkUrl(fallbackUrl)) {
                    view.loadUrl(fallbackUrl);
                    return true;
                }
                // 웹 Fallback URL이 없을 경우에는 packagename을 참조해서 Play store로 이동시킵니다.
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + packageName));
                if (packageName != null && intent.resolveActivity(packageManager) != null) {
                    context.startActivity(intent);
                }
                // Returns true even when nothing handles the store link, so the WebView never
                // tries to load the "intent:" URL itself.
                return true;
            } catch (URISyntaxException ex) {
                // 문법 오류가 발생한 경우입니다.
            }
        }

        // Any non-http URL that no app resolves is swallowed here rather than handed to the
        // WebView.
        return true;
    }
}
