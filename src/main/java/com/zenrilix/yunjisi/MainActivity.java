/*
 * Registers the payment and export plugins before super.onCreate, which builds the Capacitor
 * bridge, so that JavaScript can reach both.
 */
package com.zenrilix.yunjisi;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AlipayPlugin.class);
        registerPlugin(MemorialExportPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
