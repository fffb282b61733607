/*
 * Marketplace session built on GMLive. It signs in as the DM's license holder and uses a
 * caller-supplied connection listener instead of building its own. A download is recognized by
 * refreshing the DM's content view.
 */
package com.calsatro.d20.dm.dlc.jfx;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.transport2.client.ConnectionListener;
import com.calsatro.transport2.common.exceptions.TransportException;

final class MarketplaceLive extends GMLive {
    private final ConnectionListener connectionListener;

    MarketplaceLive(DM dm, ConnectionListener connectionListener) {
        super(dm);
        this.connectionListener = connectionListener;
        assignUser(dm.peekLicenseHolder());
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    public void handleNewLicensePurchased(LicenseDetails details) throws TransportException {
        throw new UnsupportedOperationException("license purchase not supported");
    }

    @Override
    protected ConnectionListener buildConnectionListener() {
        return this.connectionListener;
    }

    @Override
    public void recognizeProductDownloaded(ProductMetaData product) {
        peekDM().accessMyContent().refresh();
    }
}
