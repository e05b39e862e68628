/*
 * Registers exactly one native module, a Session built on the context React Native supplies, and
 * no view managers, so the package contributes no native UI components.
 */
package com.fenretia.anytime;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands the "Session" module to React Native. The app's runtime loads this package and makes its
 * modules reachable from JavaScript.
 */
public class SessionPackage implements ReactPackage
{
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context)
    {
        // Every call builds a fresh Session. The tests find it in this list by its name "Session".
        return Collections.singletonList(new Session(context));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context)
    {
        return Collections.emptyList();
    }
}
