/*
 * Admin tab that asks the server for product or license statistics and lets the user open the
 * files that come back. A radio button picks one of three StatsActions, which sets the command
 * prefix, whether periods are months or quarters, and whether to confirm first. The user then
 * either ticks "Most recent" or picks a year and a period. Generate Stats turns that state into a
 * command string, sends it with invokeAdminCommand, and lists the returned files in a dialog. Each
 * button in that dialog opens a file, or the folder of the first file, with the desktop's default
 * handler.
 */
package com.calsatro.d20.common.live.content.license;

import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.live.content.AdminManagerWRP;
import com.calsatro.d20.common.live.content.TransportAwareManageArea;
import com.calsatro.d20server.communications.messages.CmdContinuation;
import com.calsatro.d20server.communications.messages.CmdContinuationPayload;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

public final class ManageStatsArea extends TransportAwareManageArea {
   private static final Logger LOGGER;
   public static final String TAB_NAME = "Generate Stats";
   /**
    * The chosen report type, read by GenerateLicenseStats when it forms the command; buildContent
    * sets it while adding the first radio, so it is not null after construction.
    */
   private StatsAction selectedAction;
   private JCheckBox mostRecentCheck;
   private JComboBox yearCombo;
   private JComboBox periodCombo;
   private JLabel periodLabel;

   public ManageStatsArea(AdminManagerWRP owner) {
      super(owner);
      this._blocker.setContent(this.buildContent());
   }

   /**
    * Makes the action current and refills the period combo for its kind: Month gives the
    * zero-padded "01" to "12", Quarter gives "1" to "4". A fresh model replaces the old one each
    * time, so switching type drops the earlier period choice and starts on the first entry. The
    * label becomes "  Month: " or "  Quarter: ", from the enum constant's name.
    */
   private void updateSelection(StatsAction action) {
      this.selectedAction = action;
      Vector newArray;
      int i;
      if (this.selectedAction.queryType == ManageStatsArea.QueryType.Month) {
         newArray = new Vector();

         for(i = 1; i <= 12; ++i) {
            newArray.add(String.format("%02d", i));
         }

         this.periodCombo.setModel(new DefaultComboBoxModel(newArray));
      } else {
         newArray = new Vector();

         for(i = 1; i <= 4; ++i) {
            newArray.add(Integer.toString(i));
         }

         this.periodCombo.setModel(new DefaultComboBoxModel(newArray));
      }

      this.periodLabel.setText("  " + this.selectedAction.queryType.toString() + ": ");
   }

   /**
    * buildYearRow has to run before the radio loop, because selecting the first action calls
    * updateSelection, which writes to periodCombo and periodLabel.
    */
   private JComponent buildContent() {
      JComponent content = LAF.Area.Floating.vertical();
      this.mostRecentCheck = LAF.Check.common(new MostRecentAction());
      JComponent yearsRow = this.buildYearRow();
      // License Stats reuses monthly periods but is the only type that asks for confirmation.
      StatsAction[] actions = new StatsAction[]{new StatsAction("Monthly Product Stats", "mgps", ManageStatsArea.QueryType.Month, false), new StatsAction("Quarterly Product Stats", "gps", ManageStatsArea.QueryType.Quarter, false), new StatsAction("License Stats", "gls", ManageStatsArea.QueryType.Month, true)};
      ButtonGroup group = new ButtonGroup();
      // the first stats type starts out selected
      boolean first = true;

      for(StatsAction action : actions) {
         JRadioButton radio = D20LF.Bttn.radio(action);
         D20LF.F.increase(radio, 8.0F);
         group.add(radio);
         content.add(radio);
         if (first) {
            radio.setSelected(true);
            // setSelected does not fire the radio's action, so the selection is applied by hand.
            this.updateSelection(action);
            first = false;
         }
      }

      content.add(Box.createVerticalStrut(5));
      content.add(this.mostRecentCheck);
      content.add(yearsRow);
      content.add(Box.createVerticalStrut(10));
      content.add(LAF.Button.common(new AbstractAction("Generate Stats") {
         public void actionPerformed(ActionEvent e) {
            // Declining the confirmation returns without sending anything.
            if (ManageStatsArea.this.selectedAction.needsConfirmation && !D20LF.Dlg.showConfirmation(ManageStatsArea.this._blocker, "It may take a long time for the Server to build this report. Do you wish to continue?")) {
               return;
            }
            new GenerateLicenseStats();
         }
      }));
      // doClick ticks the initially unticked box and fires MostRecentAction, so the area opens in
      // most-recent mode with both combos disabled; the combos must already exist.
      this.mostRecentCheck.doClick();
      return LAF.Area.Floating.both(content);
   }

   /**
    * Creates yearCombo, periodCombo and periodLabel in one left-aligned row; periodCombo stays
    * empty until updateSelection fills it.
    */
   private JComponent buildYearRow() {
      Calendar now = Calendar.getInstance();
      // Years are listed from the current one down to 2000 inclusive, newest first.
      int yearCurrent = now.get(Calendar.YEAR);
      Vector vector = new Vector();

      for(int yearIndx = yearCurrent; yearIndx >= 2000; --yearIndx) {
         vector.add(yearIndx);
      }

      this.yearCombo = D20LF.Spcl.combo(vector);
      this.periodCombo = D20LF.Spcl.combo();
      JComponent row = Box.createHorizontalBox();
      row.add(LAF.Label.common("Year: "));
      row.add(this.yearCombo);
      this.periodLabel = LAF.Label.common("");
      row.add(this.periodLabel);
      row.add(this.periodCombo);
      return LAF.Area.Hugging.left(row);
   }

   private boolean isMostRecent() {
      return this.mostRecentCheck.isSelected();
   }

   static {
      LOGGER = Logger.getLogger(ManageStatsArea.class);
   }

   private class OpenTargetAction extends AbstractAction {
      private final File target;

      OpenTargetAction(Icon icon, File target) {
         this(target.getName(), icon, target);
      }

      OpenTargetAction(String title, Icon icon, File target) {
         super(title);
         this.target = target;
         this.putValue("SmallIcon", icon);
      }

      public void actionPerformed(ActionEvent e) {
         try {
            Desktop.getDesktop().open(this.target);
         } catch (Exception ex) {
            D20LF.Dlg.showError(ManageStatsArea.this._blocker, "Failed to open location", ex);
         }

      }
   }

   /**
    * Needs a non-empty list, since the first file's parent folder backs the bottom button. A
    * single file button is added with no constraint, which BorderLayout puts in the center. Two or
    * more buttons go in a vertically scrolling list, with fixHeight applied at 500 and the dialog
    * made resizable.
    */
   private class StatResultWRP extends D20OKReadyPanel {
      StatResultWRP(List<File> payloadTargets) {
         File folder = payloadTargets.get(0).getParentFile();
         this.setLayout(new BorderLayout(0, 4));
         this.add(LAF.Label.dialog("Click to open a downloaded file"), "North");
         boolean buildList = payloadTargets.size() > 1;
         if (buildList) {
            JComponent list = LAF.Area.clear(new VerticalFlowLayout(VerticalFlowLayout.MIDDLE));

            for(File paylodTarget : payloadTargets) {
               list.add(this.createFileButton(paylodTarget));
            }

            this.add(LAF.Area.sPane(LAF.Area.Hugging.top(list), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "Center");
         } else {
            this.add(this.createFileButton(payloadTargets.get(0)));
         }

         this.add(LAF.Button.common(ManageStatsArea.this.new OpenTargetAction("Open Containing Folder", LAF.Icons.loadFolder(), folder)), "South");
         if (buildList) {
            PanelFactory.fixHeight(this, 500);
            this.setResizable(true);
         }

      }

      private JComponent createFileButton(File outputTarget) {
         JButton button = LAF.Button.common(ManageStatsArea.this.new OpenTargetAction(LAF.Icons.loadFile(), outputTarget));
         button.setHorizontalAlignment(JButton.LEFT);
         return button;
      }

      public String getTitle() {
         return "Generated Stats Results";
      }
   }

   /**
    * Command examples: Monthly Product Stats in most-recent mode gives "mgps lm". Quarterly for
    * quarter 2 of a chosen year YYYY gives "gps YYYY-Qtr2". License Stats for month 03 gives "gls
    * YYYY-03".
    */
   private class GenerateLicenseStats extends AdminCmdLogic {
      private GenerateLicenseStats() {
         super();
      }

      protected void performLogic() {
         try {
            StringBuilder cmd = new StringBuilder(ManageStatsArea.this.selectedAction.commandPrefix);
            cmd.append(' ');
            if (ManageStatsArea.this.isMostRecent()) {
               cmd.append('l');
               cmd.append(ManageStatsArea.this.selectedAction.queryType.code);
            } else {
               cmd.append(ManageStatsArea.this.yearCombo.getSelectedItem().toString()).append('-');
               if (ManageStatsArea.this.selectedAction.queryType == ManageStatsArea.QueryType.Quarter) {
                  cmd.append("Qtr");
               }

               cmd.append(ManageStatsArea.this.periodCombo.getSelectedItem().toString());
            }

            CmdContinuation continuation = ManageStatsArea.this.invokeAdminCommand(cmd.toString()).getContinuation();
            // A null continuation is treated as an unrecognized command. Any other continuation is
            // cast to CmdContinuationPayload, and a different type throws into the catch below,
            // which shows the generic failure message.
            if (null != continuation) {
               CmdContinuationPayload payload = (CmdContinuationPayload)continuation;
               List<File> payloadTargets = payload.resolveResponsePayloads();
               // A null or empty file list gets the support message, because StatResultWRP needs
               // at least one file.
               if (payloadTargets != null && !payloadTargets.isEmpty()) {
                  StringBuilder sb = new StringBuilder("================================\n");

                  for(File paylodTarget : payloadTargets) {
                     sb.append("Response Payload file saved: " + paylodTarget.getAbsolutePath() + "\r\n");
                  }

                  sb.append("================================\n");
                  ManageStatsArea.LOGGER.debug(sb.toString());
                  (new StatResultWRP(payloadTargets)).showDialog(ManageStatsArea.this._blocker);
               } else {
                  D20LF.Dlg.showError(ManageStatsArea.this._blocker, "A file was not generated. Please contact Support");
               }
            } else {
               D20LF.Dlg.showError(ManageStatsArea.this._blocker, "That command was not recognized. Please make sure you are using a valid time period.");
            }
         } catch (Exception ex) {
            D20LF.Dlg.showError(ManageStatsArea.this._blocker, "Failed to Generate Stats.\nPlease make sure you have closed any previously opened reports.", ex);
         }

      }
   }

   /**
    * The check's selection has already toggled when this runs, so the combos are enabled only
    * while "Most recent" is unticked.
    */
   private class MostRecentAction extends AbstractAction {
      MostRecentAction() {
         super("Most recent");
      }

      public void actionPerformed(ActionEvent e) {
         boolean selected = !ManageStatsArea.this.isMostRecent();
         ManageStatsArea.this.yearCombo.setEnabled(selected);
         ManageStatsArea.this.periodCombo.setEnabled(selected);
      }
   }

   /**
    * One report type: the prefix that starts the server command, its period kind, and whether to
    * confirm before sending. Choosing its radio makes it the current selection.
    */
   private class StatsAction extends AbstractAction {
      private final String commandPrefix;
      private final ManageStatsArea.QueryType queryType;
      private final boolean needsConfirmation;

      StatsAction(String name, String commandPrefix, ManageStatsArea.QueryType type, boolean needsConfirmation) {
         super(name);
         this.commandPrefix = commandPrefix;
         this.queryType = type;
         this.needsConfirmation = needsConfirmation;
      }

      public void actionPerformed(ActionEvent e) {
         ManageStatsArea.this.updateSelection(this);
      }
   }

   /**
    * code is the letter appended after 'l' in most-recent commands, so Month gives "lm" and
    * Quarter gives "lq".
    */
   private static enum QueryType {
      Month('m'),
      Quarter('q');

      private final char code;
      private static final ManageStatsArea.QueryType[] ALL;

      private QueryType(char code) {
         this.code = code;
      }

      static {
         ALL = new ManageStatsArea.QueryType[]{Month, Quarter};
      }
   }
}
