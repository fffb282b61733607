/*
 * Carries out map-template commands for the DM on the map currently shown in the DM's map view.
 * Adding or deleting a template changes that map's template collection and then refreshes in a
 * fixed order: the map-template console under "Game Tools", a broadcast of game and map, and a
 * repaint of the map view. The static createTemplate lets callers add a template to a given map
 * without an instance. isActionable reports every template as actionable.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.template.MapTemplateCommands;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;

public class MapTemplateCommands_DM implements MapTemplateCommands {

    private final DM dm;

    public MapTemplateCommands_DM(DM dm) {
        this.dm = dm;
    }

    private DMMapModel currentMap() {
        // The cast requires the map view to be showing a DMMapModel; any other map type throws
        // ClassCastException.
        return (DMMapModel) dm.accessMapView().accessMap();
    }

    @Override
    public void createTemplate(MapTemplate template) {
        createTemplate(this.dm, currentMap(), template);
    }

    @Override
    public void deleteTemplate(MapTemplate template) {
        currentMap().getTemplates().remove(template);
        // currentMap() is read again here, so the refresh targets whatever map is shown after the
        // removal.
        refreshTemplates(this.dm, currentMap());
    }

    @Override
    public boolean isActionable(MapTemplate template) {
        return true;
    }

    public static void createTemplate(DM dm, DMMapModel map, MapTemplate template) {
        map.getTemplates().add(template);
        refreshTemplates(dm, map);
    }

    private static void refreshTemplates(DM dm, DMMapModel map) {
        // The console is updated before the broadcast and the repaint, so all three reflect the
        // same template list.
        dm.accessMenu().accessTools("Game Tools").accessConsole(Console_MapTemplate.class).updateTemplates(map);
        dm.broadcastGameAndMap();
        dm.accessMapView().refresh();
    }
}
