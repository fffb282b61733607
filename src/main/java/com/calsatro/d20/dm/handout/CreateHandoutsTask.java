/*
 * Blocker task that turns each handout template into a stored handout and opens it on the DM's
 * tabletop. For each template in order, it renames the template to a name not yet used in its
 * module, adds a StoredHandoutReference for it, refreshes the handout library table and scrolls it
 * to the top. It then uses runWait to find or create the handout's gump on the event thread, so
 * each gump is handled before the next template starts. A UserVisibleException stops the loop and
 * is shown as an error on the blocker view.
 */
package com.calsatro.d20.dm.handout;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.handout.HandoutGump;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.handout.Console_HandoutLibrary;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

public class CreateHandoutsTask extends BlockerControl {
    private final DM _dm;

    private final List<HandoutTemplate> _templates;

    private final BlockerView _view;

    public CreateHandoutsTask(final DM dm, List<HandoutTemplate> templates, BlockerView bv) {
        super("CreateHandoutTask", "Creating...", bv, false);
        this._dm = dm;
        this._templates = templates;
        this._view = bv;
        startThread();
    }

    protected void work() {
        try {
            // Fails if run on the event thread; the steps below block, including the runWait call.
            D20LF.throwIfEventThread();

            for (HandoutTemplate template : _templates) {
                String newName = determineUniqueName(template);
                // The template object itself is renamed before it is stored, so the caller's
                // template carries the new name.
                template.setName(newName);

                final StoredHandoutReference reference = new StoredHandoutReference(template);
                _dm.addStoredHandout(reference);

                // The table is refreshed after each handout, not once at the end of the batch.
                Console_HandoutLibrary hc = _dm.accessMenu().accessLibrary().accessConsole(Console_HandoutLibrary.class);
                hc.updateTable();
                hc.scrollToTopOfTable();

                SwingSafe.runWait(new SafeRunnable("Console_HandoutLibrary.addDMHandout") {
                    public void safeRun() {
                        HandoutIdentifier handoutID = new HandoutIdentifier(reference);
                        TabletopAndGumpView tabletop = _dm.accessTabletop();
                        // Looks up an existing gump by the handout's identifier; if none is found
                        // a new HandoutGump is built, and either way the gump is passed to
                        // demandGump.
                        TabletopGump gump = tabletop.retrieveGump(new HandoutGump.Fido(handoutID));
                        if (null == gump) {
                            HandoutGump handoutGump = new HandoutGump(_dm, handoutID);
                            tabletop.demandGump(handoutGump);
                        } else
                            tabletop.demandGump(gump);
                    }
                });
            }
        } catch (UserVisibleException e) {
            // Handouts added before the failing template stay added.
            D20LF.Dlg.showError(_view, e);
        }
    }

    /**
     * Tries the template's name, then "name (1)", "name (2)" and so on, up to "name (99)", then
     * throws. Example: with "Map" and "Map (1)" already stored in the same module, the first pass
     * rejects "Map", the second rejects "Map (1)", and the third returns "Map (2)".
     */
    private String determineUniqueName(HandoutTemplate template) throws UserVisibleException {
        String newName = template.getName();
        String goodName = newName;
        final String targetModule = template.getModule();

        List existingHandouts = _dm.accessStoredHandouts();
        int attempts = 0;
        while (attempts++ < 100) {
            boolean uniqueName = true;

            for (Object handout1 : existingHandouts) {
                StoredHandoutReference handout = (StoredHandoutReference) handout1;
                String handoutModule = handout.getModule();
                // Only an exact, case-sensitive match on both name and module counts as a clash,
                // so the same name in another module is allowed.
                if (handout.getName().equals(goodName) && handoutModule.equals(targetModule)) {
                    uniqueName = false;
                    break;
                }
            }

            if (uniqueName) return goodName;

            goodName = newName + " ("
                    + Integer.toString(attempts)
                    + ")";
        }
        throw new UserVisibleException("Gave up trying to find unique name");
    }
}
