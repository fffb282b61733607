/*
 * Swing action labelled "Recenter Map Here" that, when fired, asks the map console view to refocus
 * on the point captured at construction, passing -1 as the second argument.
 */
package com.calsatro.d20.common.map.action;

import com.calsatro.d20.common.map.GenericMapConsoleView;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class MapRecenterAction extends AbstractAction {
    private GenericMapConsoleView view;
    private Point p;

    public MapRecenterAction(GenericMapConsoleView view, Point p) {
        super("Recenter Map Here");
        this.view = view;
        this.p = p;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        view.refocusMap(p, -1);
    }
}
