/*
 * Holds the custom defense settings: an enabled flag and three names, together with the Swing view
 * that edits them. One instance is kept in the application preferences under PREF_KEY, and access
 * creates it there on first use. buildContent_Initial creates the text fields and attaches
 * writers, so every keystroke copies the trimmed text into a name field and notifies change
 * listeners. The enabled checkbox flips the flag, makes the fields editable or read-only, and
 * notifies listeners as well.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * <p>The intent of this MVC is to store the 'state' of the custom
 * defense preferences and to offer means to input them along with
 * change listener support so other code can be notified when the
 * custom fields change.</p>
 */
public class CustomDefenseMVC extends D20AbstractMVC {

	public static final String PREF_KEY = CustomDefenseMVC.class.getName();

	/**
	 * Lazily creates the instance and registers it in the preferences, so later calls with the
	 * same preferences model return that same object and its state.
	 */
	public static CustomDefenseMVC access(AbstractApp app) {
		D20PreferencesModel prefs = app.accessPreferences();
		
		CustomDefenseMVC mvc = (CustomDefenseMVC)prefs.accessObject(PREF_KEY);
		if(null == mvc) {
			mvc = new CustomDefenseMVC();
			prefs.assignObject(PREF_KEY, mvc);
		}
		
		return mvc;
	}
	
	/**
	 * Disabled by default, and the three names start as Custom1, Custom2 and Custom3 until they
	 * are edited or set.
	 */
	private boolean enabled = false;
	private String custom1 = "Custom1";
	private String custom2 = "Custom2";
	private String custom3 = "Custom3";
	
	/**
	 * Marked transient so the Swing fields are left out of Java serialization of this object; they
	 * exist only after buildContent_Initial.
	 */
	private transient JTextField custom1Field;
	private transient JTextField custom2Field;
	private transient JTextField custom3Field;
	
	/**
	 * Callers get null rather than an empty array while the feature is off, and otherwise the
	 * three names in order 1, 2, 3.
	 */
	public String[] accessNames() {
		if(enabled)
			return new String[]{this.custom1, this.custom2, this.custom3};
		else
			return null;
	}
	
	private class ToggleEnabledAction extends AbstractAction {
		private ToggleEnabledAction() {
			super("Custom Defense");
		}

		/**
		 * The fields must already exist, because updateFieldStates dereferences them.
		 */
		public void actionPerformed(ActionEvent ae) {
			enabled = !enabled;
			updateFieldStates();
			notifyChangeListeners();
		}
	}
	
	/**
	 * Setting both editable and enabled leaves the text visible but greyed out and unchangeable
	 * while the feature is off.
	 */
	private void updateFieldStates() {
		custom1Field.setEditable(enabled);
		custom2Field.setEditable(enabled);
		custom3Field.setEditable(enabled);
		
		custom1Field.setEnabled(enabled);
		custom2Field.setEnabled(enabled);
		custom3Field.setEnabled(enabled);
	}
	
	@Override
	protected JComponent buildContent_Initial() {
		// Only an enabled state needs selecting, since the checkbox starts unchecked.
		JCheckBox boxToggleEnabled = D20LF.Bttn.check(new ToggleEnabledAction());
		if(this.enabled) {
			boxToggleEnabled.setSelected(true);
		}
		
		this.custom1Field = D20LF.T.field(this.custom1, 14);
		this.custom2Field = D20LF.T.field(this.custom2, 14);
		this.custom3Field = D20LF.T.field(this.custom3, 14);
		
		// Each writer registers itself on its field's document in the constructor, so no reference
		// is kept. Trimming stores "  Dodge " as "Dodge" but leaves the field text as typed.
		new CustomWriter(this.custom1Field) {
			protected void write() {
				custom1 = custom1Field.getText().trim();
			}
		};
		
		new CustomWriter(this.custom2Field) {
			protected void write() {
				custom2 = custom2Field.getText().trim();
			}
		};
		
		new CustomWriter(this.custom3Field) {
			protected void write() {
				custom3 = custom3Field.getText().trim();
			}
		};
		
		// Runs after the fields exist, to match their state to the stored enabled flag.
		updateFieldStates();
		
		JComponent fieldsPanel = D20LF.Pnl.labeled(new String[]{"Custom 1", "Custom 2", "Custom 3"},
				new JComponent[]{this.custom1Field, this.custom2Field, this.custom3Field});
		fieldsPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
		
		JComponent root = PanelFactory.newClearPanel();
		root.add(boxToggleEnabled, BorderLayout.NORTH);
		root.add(fieldsPanel, BorderLayout.CENTER);
		return root;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getCustom3() {
		return custom3;
	}

	public String getCustom2() {
		return custom2;
	}

	public String getCustom1() {
		return custom1;
	}

	/**
	 * Setters change only the stored values; they neither update the text fields nor notify
	 * listeners.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setCustom3(String custom3) {
		this.custom3 = custom3;
	}

	public void setCustom2(String custom2) {
		this.custom2 = custom2;
	}

	public void setCustom1(String custom1) {
		this.custom1 = custom1;
	}

	private abstract class CustomWriter extends ContentChangedAdapter {
		
		private CustomWriter(JTextField text) {
			text.getDocument().addDocumentListener(this);
		}
		
		protected abstract void write();
		
		/**
		 * <p>This path is where we copy the field's data
		 * into the main fields on the MVC;  we then approach
		 * locations that have been notified to this MVC and
		 * tell them to do their own business.</p>
		 */
		protected final void recognizeChange() {
			// The text is copied before listeners are notified, so a listener that saves
			// preferences stores the new value.
			write();
			
			notifyChangeListeners();
		}
	}
}
