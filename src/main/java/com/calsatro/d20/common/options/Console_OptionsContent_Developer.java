/*
 * Builds the Developer tab of the options console, where the user edits Chromium switches kept
 * under the "browserOptions" preference. If nothing is stored, the text area starts with a default
 * switch list. Every insert or removal in the text area writes the whole text back into the
 * preferences model. The default is written only after the user first edits the text.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

public class Console_OptionsContent_Developer extends TabbedStackContent {

    private static final Logger lg = Logger.getLogger(Console_OptionsContent_Developer.class);

    private final AbstractApp<?> _app;

    private JTextArea _browserOptions;

    public Console_OptionsContent_Developer(AbstractApp<?> app) {
        _app = app;
    }

    public String getName() {
        return "Developer";
    }

    protected JComponent buildContent() {

        _app.accessPreferences();

        Box box = Box.createVerticalBox();
        // if browser options are null
        String options = "";
        // An absent preference shows the default switches but does not store them until the text
        // changes.
        if (_app.accessPreferences().accessObject("browserOptions") == null) {
            options = "--enable-begin-frame-scheduling; --software-rendering-fps=30; --default-background-color=00000000";
        } else {
            // The cast expects a String, so any other stored type throws a ClassCastException
            // here.
            options = (String) _app.accessPreferences().accessObject("browserOptions");

        }
        _browserOptions = D20LF.T.info(options, D20LF.F.common(14f).getSize());
        _browserOptions.setEditable(true);
        _browserOptions.setLineWrap(true);
        _browserOptions.setColumns(80);
        // Plain text documents fire insertUpdate and removeUpdate for each edit, so every
        // keystroke replaces the stored value with the full current text. changedUpdate covers
        // attribute changes and writes the same value.
        _browserOptions.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                _app.accessPreferences().assignObject("browserOptions", _browserOptions.getText());
            }

            public void removeUpdate(DocumentEvent e) {
                _app.accessPreferences().assignObject("browserOptions", _browserOptions.getText());
            }

            public void changedUpdate(DocumentEvent e) {
                _app.accessPreferences().assignObject("browserOptions", _browserOptions.getText());
            }
        });

        // One column with as many equal-height rows as components added, so the labels and the
        // text area stack vertically.
        JComponent areaStack = LAF.Area.clear(new GridLayout(0, 1));
        areaStack.add(new LAF.Label().common("Chromium switches in the format of: switch; switch; switch; etc."));
        areaStack.add(new LAF.Label().common("Example: --enable-begin-frame-scheduling; --software-rendering-fps=30; --default-background-color=00000000 "));
        areaStack.add(new LAF.Label().common("Note: options added here may require a application restart before you'll see the effect"));
        areaStack.add(_browserOptions);
        // The blank label adds an empty row beneath the text area.
        areaStack.add(new LAF.Label().common(""));

        JComponent area = LAF.Area.clear();
        // Placed in NORTH so the stack keeps its preferred height rather than stretching.
        area.add(areaStack, BorderLayout.NORTH);

        box.add(area);

        box.add(Box.createVerticalStrut(4));
        return PanelFactory.newHuggingPanelN(box);
    }

}
