package com.dradato.utils;

import android.content.Context;
import android.os.Bundle;

import com.dradato.baselibrary.PapyrusBaseLibraryActivity;

/**
 * Opens the book component a dradato://navigatetocomponent/&lt;id&gt; or switchtocomponent/&lt;id&gt;
 * link names, with the link's query in the bundle ("hashMapExtra"). A switch link
 * (switchtocomponent=true in the query map) closes the screen it came from.
 */
public class NavigateToComponent {

    /**
     * Created eagerly when the class loads. The class holds no state, so one shared instance is
     * enough.
     */
    private static NavigateToComponent instance = new NavigateToComponent();

    private NavigateToComponent() {
    }

    public static NavigateToComponent getInstance() {
        return instance;
    }

    /**
     * @param component    the component's instanceId when isInstanceId is true (as links give it),
     *                     otherwise the XPath of its component element
     * @param isInstanceId whether component is an instanceId
     */
    public void navigateToComponent(Context context, String component, boolean isInstanceId, Bundle bundle) {
        if (isInstanceId) {
            // The instanceId path is the one links use. The other branch expects an XPath instead.
            PapyrusBaseLibraryActivity.startComponenetWithInstanceID(context, component, bundle);
        } else {
            // The bundle is passed through unchanged in both branches.
            PapyrusBaseLibraryActivity.startComponent(context, component, bundle, false);
        }
    }
}
