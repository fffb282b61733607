/*
 * Gives the plugin system a factory whose list holds one new D20SRDAddOn.
 */
package com.ralvavia.plugin.srd.d20srd;

import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.calsatro.common.plugin.Factory;

import java.util.Collections;
import java.util.List;

public class CommandFactoryImpl implements Factory<SRDPlugin> {

    @Override
    public List<SRDPlugin> getPlugins() {
        // The returned list cannot be modified, and each call creates a new add-on.
        return Collections.singletonList(new D20SRDAddOn());
    }

}
