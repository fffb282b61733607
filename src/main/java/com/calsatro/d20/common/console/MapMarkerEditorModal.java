/*
 * A Swing panel for creating a new map marker or editing an existing one, shown as a modal inside
 * the console. The constructor chooses the mode, then builds the form from the marker's values.
 * Text fields and combos report to one shared dirty flag, and Cancel reads that flag. OK builds a
 * fresh marker from the form and passes it to the app together with the old key, or with null when
 * creating. The description is edited in a second modal that this panel's blocker shows on top of
 * the form.
 */
package com.calsatro.d20.common.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.lf.BlockerWithModalArea;
import com.calsatro.d20.common.lf.HasFocusRequest;
import com.calsatro.d20.common.map.MapMarker;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

final class MapMarkerEditorModal extends JPanel implements HasFocusRequest {

    /**
     * Shared by all editors: each color picked with the chooser is stored here, and new markers
     * take it as their default color, starting from red.
     */
    private static Color memoryColor = Color.RED;

    protected static Color accessColorMemory() {
        return memoryColor;
    }

    private BlockerWithModalArea blocker;
    private JTextField nameField, typeField;
    private JLabel descriptionLabel;
    private JPanel colorArea;
    private JComboBox sizeCombo, styleCombo, iconCombo, layerCombo, visibilityCombo;

    private final Console_MapMarker_Abstract<?> console;
    private final MapMarker marker;
    private boolean isNew;
    private JButton okButton;
    private final CreatureLabel.CreatureLabelView topLabelView, bottomLabelView;

    MapMarkerEditorModal(Console_MapMarker_Abstract<?> console, MapMarker marker, String type, Point2D.Float position) {
        // Requires exactly one of marker and position to be non-null. Both null gives true ^ true
        // = false, which is negated to true, so it throws. A marker with no position gives false ^
        // true = true, so it passes.
        if (!(null == marker ^ null == position))
            throw new IllegalStateException("for marker and at one of them must be non null only");
        if (null == marker) {
            this.isNew = true;
            // A new marker gets the requested type, the remembered color and a placeholder
            // description, and is placed at the given point.
            this.marker = createMarker(type);
            this.marker.setX(position.x);
            this.marker.setY(position.y);
        } else {
            this.isNew = false;
            this.marker = marker;
        }

        this.setName("BackgroundLight");

        this.topLabelView = new CreatureLabel.CreatureLabelView(true);
        this.bottomLabelView = new CreatureLabel.CreatureLabelView(true);

        this.console = console;
        this.setLayout(new BorderLayout());
        // The type field is read-only whenever a type was passed in, in both create and edit mode.
        this.add(buildContent(null != type), BorderLayout.CENTER);

        // nameField is only created inside buildContent, so this call must come after the add
        // above.
        this.nameField.requestFocus();
    }

    private AbstractApp<?> app() {
        return this.console.accessApp();
    }

    private JComponent buildContent(boolean typeReadOnly) {
        final JComponent buttons = LAF.Area.clear(new FlowLayout(FlowLayout.CENTER, 2, 0));
        this.okButton = LAF.Button.ok(new OKAction());
        buttons.add(this.okButton);
        buttons.add(LAF.Button.cancel(new CancelAction()));

        final JComponent content = LAF.Area.clear(new BorderLayout(0, 2));
        content.setBorder(D20LF.Brdr.padded(4));

        String s = isNew ? "Create" : "Edit";
        content.add(LAF.Area.underlined(D20LF.L.labelCommon_Left(s + " Marker")), BorderLayout.NORTH);
        content.add(buildFields(typeReadOnly));
        content.add(buttons, BorderLayout.SOUTH);

        // The blocker wraps the whole form and also hosts the nested description editor through
        // showModal and hideModal.
        this.blocker = new BlockerWithModalArea(content, 350, 10);
        return this.blocker;
    }

    /**
     * Field initializers run before the constructor body, so this flag exists before buildFields
     * registers it on the fields and combos.
     */
    private final IsDirty dirtyFlag = new IsDirty();

    private JComponent buildFields(boolean typeReadOnly) {
        // The labels match the components array built below by index, eight entries each, so both
        // must change together.
        String labels[] = {"Name", "Type", "Desc", "Color", "Size", "Style", "Icon", "Layer"};
        final JComponent labelComponents[] = new JComponent[labels.length];
        for (int i = 0; i < labels.length; i++)
            labelComponents[i] = D20LF.L.labelCommonRight(labels[i]);
        PanelFactory.matchSize(labelComponents);

        this.nameField = D20LF.T.field(this.marker.getName(), 16);
        // Pressing Enter in the name field clicks the OK button, which follows the same path as
        // OK.
        this.nameField.addActionListener(new ClickOKAction());
        this.nameField.getDocument().addDocumentListener(this.dirtyFlag);
        this.typeField = D20LF.T.field(this.marker.getType(), 16);
        // A read-only type field gets no Enter handler, but it keeps the dirty listener.
        if (typeReadOnly)
            this.typeField.setEditable(false);
        else
            this.typeField.addActionListener(new ClickOKAction());
        this.typeField.getDocument().addDocumentListener(this.dirtyFlag);
        this.descriptionLabel = D20LF.L.labelCommon(this.marker.getDescription(), SwingConstants.LEFT, 14);
        this.descriptionLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Borrowing the text field's border makes the clickable description label look like a
        // field.
        this.descriptionLabel.setBorder(this.nameField.getBorder());

        class ShowEditDescriptionModalAction extends AbstractAction {
            @Override
            public void actionPerformed(ActionEvent e) {
                blocker.showModal(new TextBoxen(descriptionLabel.getText()));
                // The dirty flag is set as soon as the description editor opens, whatever the user
                // then picks there.
                dirtyFlag.changed = true;
            }
        }
        new ButtonMimicAdapter(descriptionLabel, new ShowEditDescriptionModalAction());

        this.colorArea = LAF.Area.color(this.marker.getColor());
        this.colorArea.setCursor(new Cursor(Cursor.HAND_CURSOR));
        new ButtonMimicAdapter(this.colorArea, new ChangeColorAction());

        final MapMarker.Size sizes[] = MapMarker.Size.values();
        this.sizeCombo = D20LF.Spcl.combo(sizes);
        final float markerRadius = this.marker.getRadius();
        // Searches from the last size to the first and picks the first exact float match on
        // radius; with no match, the combo keeps its initial selection.
        int i = sizes.length;
        while (i-- > 0) {
            if (sizes[i].radius == markerRadius) {
                this.sizeCombo.setSelectedIndex(i);
                break;
            }
        }
        this.sizeCombo.addActionListener(this.dirtyFlag);

        final MapMarker.Style styles[] = MapMarker.Style.values();
        this.styleCombo = D20LF.Spcl.combo(styles);
        final int style = this.marker.getStyle();
        // Same reverse search, this time matching the marker's style id against each style's id.
        for (int j = styles.length; j-- > 0; ) {
            if (styles[j].id == style) {
                this.styleCombo.setSelectedIndex(j);
                break;
            }
        }
        // Added before the dirty listener, so the icon combo's enabled state follows every style
        // change.
        this.styleCombo.addActionListener(new UpdateStyleAction());
        this.styleCombo.addActionListener(this.dirtyFlag);

        this.iconCombo = D20LF.Spcl.combo(app().accessBinder_MapMarkers().getImageNames().toArray());
        this.iconCombo.setRenderer(app().accessBinder_MapMarkers().buildRenderer(this.iconCombo));
        String icon = this.marker.getIcon();
        // A marker with no icon keeps the combo's default entry.
        if (null != icon)
            this.iconCombo.setSelectedItem(icon);
        this.iconCombo.addActionListener(this.dirtyFlag);

        this.layerCombo = D20LF.Spcl.combo(new Object[]{
                new LayerWrapper(MapMarker.Layer.Above),
                new LayerWrapper(MapMarker.Layer.Below)});
        // Selection works through LayerWrapper.equals, which compares layers, so a new wrapper
        // finds the matching combo entry.
        this.layerCombo.setSelectedItem(new LayerWrapper(this.marker.getLayer()));
        this.layerCombo.addActionListener(this.dirtyFlag);

        final JComponent components[] = {this.nameField, this.typeField, this.descriptionLabel, colorArea, this.sizeCombo, this.styleCombo, this.iconCombo, this.layerCombo};

        // Sets the starting enabled state, because the style listener only fires on later changes.
        updateIconEnabled();

        final JComponent clumb = LAF.Area.clear(new BorderLayout(0, 2));
        clumb.add(D20LF.Pnl.labeled(labelComponents, components), BorderLayout.CENTER);
        clumb.add(buildLabelsPanel(), BorderLayout.SOUTH);
        return PanelFactory.newHuggingPanelN(clumb);
    }

    private JComponent buildLabelsPanel() {
        JComponent labels = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
        this.topLabelView.refresh(this.marker.getTopLabel());
        this.bottomLabelView.refresh(this.marker.getBottomLabel());
        labels.add(this.topLabelView);
        labels.add(this.bottomLabelView);
        // The visibility combo is created here, and buildMarker reads it later.
        return D20LF.Pnl.labeled(new String[]{"Visibility", "Top Label", "Bottom Label"}, new JComponent[]{buildVisibilityCombo(this.marker), topLabelView, bottomLabelView});
    }

    private void updateIconEnabled() {
        // Treats the combo index as the style id, just as buildMarker stores the selected index as
        // the style.
        final boolean iconSelected = styleCombo.getSelectedIndex() == MapMarker.Style.ICON.id;
        this.iconCombo.setEnabled(iconSelected);
    }

    private JComponent buildVisibilityCombo(MapMarker marker) {
        this.visibilityCombo = D20LF.Spcl.combo(new String[]{"Marker is visible", "Marker is invisible"});
        // Index 0 means visible and index 1 means invisible; buildMarker reads it back as index 0
        // meaning visible.
        this.visibilityCombo.setSelectedIndex(marker.isVisible() ? 0 : 1);
        return this.visibilityCombo;
    }

    private static MapMarker createMarker(String type) {
        final MapMarker marker = new MapMarker();
        marker.setType(type);
        marker.setColor(accessColorMemory());
        marker.assignDescription("No description");

        return marker;
    }

    private MapMarker buildMarker() throws UserVisibleException {
        // A new object is built instead of changing the original, so the original stays as it was
        // if validation throws, and its key can still find the stored marker.
        MapMarker result = new MapMarker();

        final String name = this.nameField.getText().trim();
        // A trimmed empty name puts focus back on the field and throws; OKAction catches this,
        // shows the error, and keeps the editor open.
        if (name.isEmpty()) {
            this.nameField.requestFocus();
            throw new UserVisibleException("Enter a name and try again.");
        }
        result.setName(name);
        result.setType(this.typeField.getText().trim());
        result.assignDescription(this.descriptionLabel.getText());
        result.setColor(this.colorArea.getBackground());
        result.setVisible(this.visibilityCombo.getSelectedIndex() == 0);
        result.setRadius(((MapMarker.Size) this.sizeCombo.getSelectedItem()).radius);
        result.setStyle(this.styleCombo.getSelectedIndex());
        String icon = (String) this.iconCombo.getSelectedItem();
        if (null != icon)
            result.setIcon(icon);
        // The position cannot be edited here; it comes from the marker this editor was opened
        // with.
        result.setX(this.marker.getX());
        result.setY(this.marker.getY());
        result.setLayer(((LayerWrapper) this.layerCombo.getSelectedItem()).layer);

        // Each label view commits its edits onto the new marker's current label, and the result is
        // stored back.
        result.setTopLabel(this.topLabelView.commit(result.getTopLabel()));
        result.setBottomLabel(this.bottomLabelView.commit(result.getBottomLabel()));
        return result;
    }

    @Override
    public JComponent focusRequester() {
        return this.nameField;
    }

    /**
     * Wraps a layer for the combo, showing for example "Paint Above Creatures", with equality by
     * layer only.
     */
    private static class LayerWrapper {
        private final MapMarker.Layer layer;

        LayerWrapper(MapMarker.Layer layer) {
            this.layer = layer;
        }

        @Override
        public String toString() {
            return "Paint " + this.layer + " Creatures";
        }

        @Override
        public boolean equals(Object other) {
            return this.layer == ((LayerWrapper) other).layer;
        }
    }

    private class ChangeColorAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The dialog is modal, so this call blocks until it closes; Cancel gives null.
            Color result = JColorChooser.showDialog(MapMarkerEditorModal.this, "Choose Template Color", colorArea.getBackground());
            // Null means the chooser was cancelled, and nothing changes; a chosen color also
            // becomes the default for the next new marker.
            if (null != result) {
                dirtyFlag.changed = true;
                memoryColor = result;
                colorArea.setBackground(memoryColor);
            }
        }
    }

    /**
     * The nested description editor. It is shown inside this panel's blocker, its OK writes the
     * text back to the description label, and its Cancel only hides it.
     */
    private class TextBoxen extends JPanel implements HasFocusRequest {

        private final JTextArea textArea;

        private TextBoxen(String text) {
            // Null becomes empty text so the caret position below is valid.
            if (null == text)
                text = "";
            this.setName("BackgroundLight");

            this.textArea = D20LF.T.info(text, 20);
            // Puts the caret after the last character so typing continues the text.
            this.textArea.setCaretPosition(text.length());

            JComponent buttons = LAF.Area.clear(new FlowLayout(FlowLayout.CENTER, 2, 0));
            buttons.add(LAF.Button.ok(new OKAction()));
            buttons.add(LAF.Button.cancel(new CancelAction()));

            this.setLayout(new BorderLayout());
            this.setBorder(D20LF.Brdr.padded(2));
            this.add(D20LF.L.labelCommon_Left("Edit Description"), BorderLayout.NORTH);
            this.add(LAF.Area.sPane(this.textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
            this.add(buttons, BorderLayout.SOUTH);
        }

        @Override
        public JComponent focusRequester() {
            return this.textArea;
        }

        private class CancelAction extends AbstractAction {
            @Override
            public void actionPerformed(ActionEvent e) {
                blocker.hideModal();
            }
        }

        private class OKAction extends AbstractAction {
            @Override
            public void actionPerformed(ActionEvent e) {
                // buildMarker later reads this label text as the marker's description.
                descriptionLabel.setText(textArea.getText());
                blocker.hideModal();
            }
        }
    }

    private class UpdateStyleAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            updateIconEnabled();
        }
    }

    /**
     * Registered both as a document listener and as a combo action listener; once set, changed is
     * never cleared.
     */
    private static class IsDirty extends ContentChangedAdapter {
        private boolean changed = false;

        @Override
        protected void recognizeChange() {
            this.changed = true;
        }
    }

    private class ClickOKAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Goes through the OK button so Enter and a click take the same OKAction path.
            okButton.doClick();
        }
    }

    private class CancelAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            final String s = isNew ? "Discard this Marker?" : "Any changes to this Marker will be lost. Continue?";
            // With nothing changed the editor closes without asking; otherwise it closes only if
            // the user confirms.
            if (!dirtyFlag.changed || D20LF.Dlg.showConfirmation(MapMarkerEditorModal.this, s))
                console.hideModal();
        }
    }

    private class OKAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // A validation failure from buildMarker skips the rest and reaches the outer
                // catch.
                final MapMarker result = buildMarker();
                if (isNew) {
                    // The selection memory is set to the new marker's key before the app applies
                    // the change.
                    console.setSelectionMemory(result.buildKey());
                    app().modifyMapMarker(null, result);
                } else {
                    try {
                        console.setSelectionMemory(result.buildKey());
                        // Replaces the stored marker found by the original key. If the app rejects
                        // this, the user is offered a create instead. Declining still falls
                        // through to hideModal below, so the edit is dropped.
                        app().modifyMapMarker(marker.buildKey(), result);
                    } catch (UserVisibleException uve) {
                        if (D20LF.Dlg.showConfirmation(MapMarkerEditorModal.this, "This Marker is no longer valid to be updated.  Create it instead?")) {
                            console.setSelectionMemory(result.buildKey());
                            app().modifyMapMarker(null, result);
                        }
                    }
                }
                console.hideModal();
            } catch (Exception e2) {
                D20LF.Dlg.showError(MapMarkerEditorModal.this, "Failed to apply", e2);
            }
        }
    }

}
