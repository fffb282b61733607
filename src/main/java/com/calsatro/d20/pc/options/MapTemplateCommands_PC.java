/*
 * Sends map templates created on the player client to the server, tagged with the UIN of the map
 * in the PC's map view. A transport failure is only logged.
 */
package com.calsatro.d20.pc.options;

import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.template.MapTemplateCommands;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class MapTemplateCommands_PC implements MapTemplateCommands {
    private final PC _pc;

    public MapTemplateCommands_PC(PC pc) {
        _pc = pc;
    }

    @Override
    public void createTemplate(MapTemplate mapTemplate) {
        try {
            _pc.accessStub().createTemplate(mapTemplate, _pc.accessMapView().accessMap().getUIN());
            // This confirmation is shown only after the stub call returns without a
            // TransportException.
            _pc.displaySystemMessage("Template submitted.");
        } catch (TransportException e) {
            LoggingManager.warn(MapTemplateCommands_PC.class, "Failed to create template", e);
        }
    }

    @Override
    public void deleteTemplate(MapTemplate mapTemplate) {

    }

    @Override
    public boolean isActionable(MapTemplate mapTemplate) {
        return false;
    }

}
