package com.mivorio.dev531164.app555936;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Opens links that belong to other apps: intent: links, and any link in the browser. */
final class ExternalLinkHelper
{
    /** Links written as intent: URIs name the app that shows them. */
    static boolean isExternalAppUrl(String url)
    {
        return url != null && url.startsWith("intent:");
    }

    /** Starts the app the link names; false when the link can't be read or no app takes it. */
    static boolean openInExternalApp(Activity activity, String url)
    {
        try
        {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
            return true;
        }
        catch (URISyntaxException e)
        {
            return false;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    /** Hands the link to the browser; throws ActivityNotFoundException when none can view it. */
    static void openInBrowser(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
