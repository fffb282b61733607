/*
 * Shows one user's read-only username and email above a scrollable list of their licenses, with
 * one LicenseRecordDetailArea per license, or "No Licenses" when the list is empty. Its Create
 * License button asks a CreateLicenseWRP dialog for a command and runs it as an auto-committed
 * admin command under the tab's blocker. It then re-runs the username lookup, so the tab rebuilds
 * the view with fresh data.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.content.product.LiveProductCommandException;
import com.calsatro.d20.laf.BlockerControl;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

final class UserRecordDetailArea extends JComponent {
	private static final Logger LOG = Logger.getLogger(UserRecordDetailArea.class);



	private final ManageLicensesArea _area;

	private final UserRecord _record;



	UserRecordDetailArea(ManageLicensesArea area, UserRecord record) {
		_area = area;
		_record = record;

		String[] labels = new String[] { "Username", "Email" };
		String[] fieldStrings = new String[] { record._username, record._email };

		JComponent licensesPanel = Box.createVerticalBox();
		{
			licensesPanel.setBorder(D20LF.Brdr.padded(4));

			JComponent headerBar = LAF.Area.clear();
			{
				headerBar.add(D20LF.F.increase(LAF.Label.left("Licenses"), 4.0F), BorderLayout.WEST);

				headerBar.add(LAF.Button.common(new CreateLicenseAction()), BorderLayout.EAST);

				headerBar.setBorder(D20LF.Brdr.padded(0, 0, 4, 0));
			}
			licensesPanel.add(headerBar);

			// Each license panel is followed by a 4-pixel strut to space the entries.
			List<LicenseRecord> licenses = record.getLicenses();
			if (licenses.isEmpty())
				licensesPanel.add(LAF.Label.common("No Licenses"));
			else
				for (LicenseRecord lr : licenses) {
					licensesPanel.add(new LicenseRecordDetailArea(area, record, lr));
					licensesPanel.add(Box.createVerticalStrut(4));
				}
		}

		setLayout(new BorderLayout(0, 2));
		{
			add(D20LF.Pnl.labeled(labels, buildFields(fieldStrings)), BorderLayout.NORTH);

			add(LAF.Area.sPane(LAF.Area.Hugging.top(licensesPanel), 20, 31));
		}
	}

	private JTextComponent[] buildFields(String[] fields) {
		JTextComponent[] components = new JTextComponent[fields.length];

		// Fills the array from the end. Each field keeps the index of its string, so it lines up
		// with the label at the same index.
		for (int i = components.length; i-- > 0;) {
			JTextField komp = LAF.Text.field(10);
			komp.setText(fields[i]);
			komp.setEditable(false);
			components[i] = komp;
		}

		return components;
	}

	private class CreateLicenseAction extends AbstractAction {
		CreateLicenseAction() {
			super("Create License...");
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			CreateLicenseWRP create = new CreateLicenseWRP();
			create.showDialog(UserRecordDetailArea.this);
			if (!create.isCancelled()) {
				try {
					// Building the command can throw LiveProductCommandException, which is shown
					// as an error and sends nothing.
					final String cmdStr = create.declareCommand(_record);

					// Its constructor calls startThread, so creating the instance in the line
					// below is what starts the work, under the blocker taken from _area.
					class CreateLicenseLogic extends BlockerControl {
						CreateLicenseLogic() {
							super(CreateLicenseLogic.class, "Creating License...", _area.peekBlocker());
							startThread();
						}

						@Override
						protected void work() {
							try {
								_area.invokeAdminCommandAutoCommit(cmdStr);
								// Re-running the lookup replaces this panel in the tab with a new
								// detail view that includes the new license.
								_area.forceUsernameLookup(_record);
							} catch (Exception e) {
								D20LF.Dlg.showError(_area, "Failed to create License", e);
							}
						}
					}
					new CreateLicenseLogic();
				} catch (LiveProductCommandException lpce) {
					D20LF.Dlg.showError(UserRecordDetailArea.this, lpce);
				}
			}
		}
	}

}
